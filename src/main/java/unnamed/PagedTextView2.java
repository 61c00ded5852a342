/*
 * Splits the notice into pages when it is built: FontRenderer.lineCount gives the wrapped line
 * total, itemCount holds the page count and selected holds the current page, which handleUpDownKey
 * moves. Each update works out the byte range of the current page again with fitLength and draws
 * only that range inside the dialog. Keys go first to any open child through dispatchPointer, and
 * only keys it does not take reach back, confirm and the arrows here. Answers from the yes/no
 * child come back through onCommand.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The server's notice in a centred dialog, eight lines a page, wrapped at 184 px as in
 * MessageScreen; up/down turn the pages. Closing reports StartMenu's command 12: 0 keeps the
 * session, anything else leaves it. A notice of type 7 (mustAgree) must be agreed to: confirm asks
 * yes or no, and back declines.
 */
public final class PagedTextView2 extends Widget {

    public byte[] text;

    public boolean mustAgree;

    public int lines;

    public int height;

    public PagedTextView2(Widget parent, byte[] text, boolean mustAgree) {
        super(parent, (byte) 0);
        this.text = text;
        this.mustAgree = mustAgree;
        int total = FontRenderer.lineCount(text, 184);
        // Rounds up: 17 lines give (17 + 7) / 8 = 3 pages, 16 lines give 2, and an empty notice
        // gives 0.
        this.itemCount = (byte) ((total + 7) / 8);
        // The dialog is sized for at most one full page, so a short notice gets a smaller box: 5
        // lines give a height of 14 * 5 + 8 = 78.
        this.lines = total < 8 ? total : 8;
        // 14 px per line plus 8 of padding, as in MessageScreen, and a row for the page badge.
        this.height = 14 * this.lines + 8 + (this.itemCount > 1 ? 10 : 0);
    }

    public boolean handlePointer(int action, int keyCode) {
        if (dispatchPointer(action, keyCode)) {
            return true;
        }
        if (keyCode == 8) {
            // Back sends 1 when agreement is required, so declining leaves the session; otherwise
            // it sends 0, which keeps it.
            this.parent.onCommand((byte) 12, (byte) (this.mustAgree ? 1 : 0));
            return true;
        }
        if (action == 8 || keyCode == 53) {
            if (this.mustAgree) {
                // Action 8 and key 53 both confirm; the question opens as a child with command 12,
                // so its answer arrives through onCommand below.
                showOptions((byte) 12, 2, new byte[][]{ServerConnection.strings.get(14)});
            } else {
                this.parent.onCommand((byte) 12, (byte) 0);
            }
            return true;
        }
        handleUpDownKey(action, keyCode);
        return true;
    }

    /**
     * The answer to the agreement goes on to StartMenu as it is; back on the question returns to
     * the text.
     */
    public void onCommand(byte command, byte result) {
        closeChild(result);
        if (result != -1) {
            this.parent.onCommand(command, result);
        }
    }

    public void update(int x, int y) {
        Graphics g = GameCanvas.graphics;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int left = (GameCanvas.screenWidth - 200 >> 1) + 8;
        int top = drawDialog(g, this.height, 0);
        // The page runs from the bytes that fill the earlier pages to those that fill this one;
        // colour bytes before it still apply.
        int start = FontRenderer.fitLength(this.text, 0, 184, this.selected * 8);
        int end = FontRenderer.fitLength(this.text, 0, 184, (this.selected + 1) * 8);
        g.setColor(0xFFFFFF);
        FontRenderer.drawGlyphs(g, left, top + 6, 184, 1, this.text, start, 0, end - start);
        if (this.itemCount > 1) {
            drawRightBadge(g, left + 184, top + this.height - 10, this.selected + 1, this.itemCount);
        }
    }
}
