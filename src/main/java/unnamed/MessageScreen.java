/*
 * Modal text dialog whose height is set from the line count of its text wrapped at 184 pixels.
 * Confirm or key code 8 closes it with code 0. In scrolling mode it takes every key and never
 * closes itself, and a single line grows and shrinks by up to three bytes each frame as a waiting
 * animation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageScreen extends Widget {
    
    public int height;
    
    public byte[] data;
    
    public int lineCount;
    
    public int scrollOffset;
    
    public boolean scrolling;
    
    public MessageScreen(final Widget parent, final byte[] data) {
        super(parent, (byte) 0);
        this.data = null;
        this.lineCount = FontRenderer.lineCount(data, 184);
        this.data = data;
        // Each line takes 10 pixels, with 4 pixels between lines and 12 pixels of padding; three
        // lines give 12+30+8 = 50.
        this.height = 12 + 10 * this.lineCount + 4 * (this.lineCount - 1);
        this.scrolling = false;
    }
    
    public MessageScreen(final Widget parent, final byte[] data, final boolean scrolling) {
        super(parent, (byte) 0);
        this.data = null;
        this.lineCount = FontRenderer.lineCount(data, 184);
        this.data = data;
        this.height = 12 + 10 * this.lineCount + 4 * (this.lineCount - 1);
        this.scrolling = scrolling;
    }
    
    public boolean handlePointer(final int action, final int keyCode) {
        if (dispatchPointer(action, keyCode)) {
            return true;
        }
        // A scrolling message takes every key without closing, so its parent has to remove it.
        if (this.scrolling) {
            return true;
        }
        if ((keyCode == 53) || (action == 8) || (keyCode == 8)) {
            this.parent.closeChild(0);
        }
        return true;
    }


    public void update(int n, final int n2) {
        final Graphics g = GameCanvas.graphics;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The text column starts 8 pixels inside a 200-pixel box centred on the screen; the
        // incoming x argument is ignored.
        n = (GameCanvas.screenWidth - 200 >> 1) + 8;
        final int n3 = Widget.drawDialog(g, this.height, 0) + 6;
        g.setColor(0xFFFFFF);
        if (this.lineCount == 1) {
            if (this.scrolling) {
                // The offset counts 0 to 100 and wraps. Its value mod 4 decides how many trailing
                // bytes are dropped, and the dirty flag forces the next frame.
                ++this.scrollOffset;
                if (this.scrollOffset > 100) {
                    this.scrollOffset = 0;
                }
                this.dirty = true;
                // trim up to three trailing bytes so the text animates while waiting
                final byte[] array = new byte[this.data.length - this.scrollOffset % 4];
                // The left start is 2.5 pixels per byte left of centre, fixed from the full
                // length, so trimming bytes does not move the text. For 10 bytes it starts 25
                // pixels left of centre, plus 2.
                final int n4 = (this.data.length << 1) + (this.data.length >> 1);
                System.arraycopy(this.data, 0, array, 0, array.length);
                FontRenderer.drawText(g, GameCanvas.centerX - n4 + 2, n3, array, (byte)0);
            } else {
                FontRenderer.drawTextAligned(g, GameCanvas.centerX, n3, this.data, (byte)0, (byte)1);
            }
        } else {
            FontRenderer.drawTextBox(g, n, n3, 184, (byte)1, this.data);
        }
    }

}
