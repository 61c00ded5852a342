/*
 * Base full-screen canvas that records the display size and centre in static fields shared by
 * every screen, and draws the splash and the loading animation. `drawLoading` is meant to be
 * called once per frame: the static `loadStep` counter moves it from a striped wipe to a labelled
 * frame and then to an animated progress bar. `setLoading` resets or advances that counter, and
 * subclasses override the empty `onUpdate` and `onResume` hooks.
 */
package unnamed;

import com.braberex.lcdui.XDisplay;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends Canvas
{
    public static int screenWidth;

    public static int screenHeight;

    public static int centerX;

    public static int centerY;

    public boolean keyHeld;

    public int heldKey;

    public byte loadMode;

    public void onUpdate() {
    }

    public void onResume() {
    }

    /**
     * Runs in full-screen mode before reading the size, so the static dimensions and centre are
     * set for all screens as soon as the first canvas exists.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
        GameCanvas.screenWidth = XDisplay.width;
        GameCanvas.screenHeight = XDisplay.height;
        GameCanvas.centerX = GameCanvas.screenWidth >> 1;
        GameCanvas.centerY = GameCanvas.screenHeight >> 1;
        this.keyHeld = false;
        this.heldKey = 0;
        this.loadMode = -1;
    }
    
    /**
     * Clears the held flag and sends one synthetic `keyReleased` for the remembered key; zeroing
     * `heldKey` afterwards keeps a second call from releasing it twice.
     */
    public final void releaseKey() {
        this.keyHeld = false;
        if (this.heldKey != 0) {
            this.keyReleased(this.heldKey);
            this.heldKey = 0;
        }
    }
    
    public final void drawSplash(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The anchors are MIDP constants: 33 is HCENTER|BOTTOM, so the logo sits just above the
        // text line below it; 20 is TOP|LEFT and 17 is HCENTER|TOP.
        g.drawImage(Resources.logos[1], GameCanvas.centerX, GameCanvas.centerY + 3, 33);
        g.setColor(0xFFFFFF);
        FontRenderer.drawTextAligned(g, GameCanvas.centerX, GameCanvas.centerY + 2 + 3, "V.1.0.2".getBytes(), (byte)0, (byte)1);
        g.drawImage(Resources.logos[2], 5, 5, 20);
        g.drawImage(Resources.logos[0], GameCanvas.centerX, GameCanvas.screenHeight - 26, 17);
    }
    
    public static int loadProgress = 0;
    
    public static int loadStep = 0;

    /**
     * Steps 0 to 2 each blacken one 4-pixel stripe per 12-pixel band, at offsets 0, 4 and 8, so
     * three frames cover the screen. Step 3 draws the label and frame, and later steps animate the
     * dots and bar.
     */
    public final void drawLoading(final Graphics g, final int n, final boolean b) {
        if (GameCanvas.loadStep == 3) {
            if (b) {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            g.setColor(14663551);
            FontRenderer.drawText(g, GameCanvas.centerX - 48, n - 12, Resources.commonText.get(38), (byte)0);
            g.drawLine(GameCanvas.centerX - 50, n, GameCanvas.centerX + 48, n);
            g.fillRect(GameCanvas.centerX - 51, n + 1, 2, 2);
            g.fillRect(GameCanvas.centerX + 48, n + 1, 2, 2);
            g.setColor(10452799);
            g.drawLine(GameCanvas.centerX - 50, n + 5, GameCanvas.centerX + 48, n + 5);
            g.fillRect(GameCanvas.centerX - 51, n + 3, 2, 2);
            g.fillRect(GameCanvas.centerX + 48, n + 3, 2, 2);
        }
        if (GameCanvas.loadStep > 3) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0);
            g.fillRect(GameCanvas.centerX + 23, n - 12, 18, 10);
            g.setColor(14663551);
            // The dot count is `loadStep % 4`, so steps 5, 6, 7 and 8 show one, two, three and
            // zero dots.
            FontRenderer.drawText(g, GameCanvas.centerX + 23, n - 12, "...".substring(0, GameCanvas.loadStep % 4).getBytes(), (byte)0);
            g.setColor(14655295);
            // The bar width is 95 pixels scaled by progress capped at 100; for example, progress
            // 50 gives 95*50/100 = 47.
            g.fillRect(GameCanvas.centerX - 48, n + 2, 95 
                    * ((GameCanvas.loadProgress < 100) ? GameCanvas.loadProgress : 100) / 100, 1);
            g.setColor(16777087);
            g.fillRect(GameCanvas.centerX - 48, n + 3, 95 
                    * ((GameCanvas.loadProgress < 100) ? GameCanvas.loadProgress : 100) / 100, 1);
        } else if (GameCanvas.loadStep < 3) {
            g.setColor(0);
            // Rounds up to whole bands, so a 320-pixel screen gets 27 bands and the last partial
            // band is covered too.
            int n2 = (GameCanvas.screenHeight + 11) / 12;
            while (--n2 >= 0) {
                g.fillRect(0, n2 * 12 + GameCanvas.loadStep * 4, GameCanvas.screenWidth, 4);
            }
        }
        // After step 100 the counter goes back to 4, which keeps the bar phase running without
        // repeating the wipe or frame steps.
        if (GameCanvas.loadStep < 100) {
            ++GameCanvas.loadStep;
        } else {
            GameCanvas.loadStep = 4;
        }
    }

    public static Graphics graphics;

    /**
     * With true, jumps straight to the frame step unless the counter is already past it. With
     * false, clears both progress and step so the next frames start with the wipe.
     */
    public final void setLoading(final boolean b) {
        AppHost.instance.prepare();
        if (b) {
            if (GameCanvas.loadStep < 3) {
                GameCanvas.loadStep = 3;
            }
        } else {
            GameCanvas.loadProgress = 0;
            GameCanvas.loadStep = 0;
        }
    }

}
