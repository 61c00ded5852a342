package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shows a script line by line, each line revealed a byte a frame: a person's scene (screen 4,
 * a text box above the HUD, a key a line, then back to the world) and the pages of the ending
 * (screen 12, drawn by drawScene).
 */
public final class MenuScreen {

    public static final MenuScreen instance = new MenuScreen();
    /** The line shown (never empty while a script runs). */
    public static byte[] line;
    public static ResourceFile script;

    /**
     * A single space, used for empty lines so each line has at least one byte to reveal.
     */
    private static final byte[] BLANK = {32};
    private static int page;
    private static int shown;
    /** A person's scene runs. */
    private static boolean active;
    /** The line the text position was worked out for, and that position. */
    private static byte[] laidOut;
    private static int textX;

    /** Starts the scene in the script resource at path (screen 4). */
    public void start(String path) {
        script = new ResourceFile(path);
        active = true;
        show(0);
    }

    /** Starts the ending's pages (screen 12): no page yet, the first one comes at once. */
    public static void startEnding(ResourceFile stage) {
        script = stage;
        active = false;
        page = -1;
        line = BLANK;
        // Counted as already read, so the first isFinished call moves straight to page 0 and
        // returns true.
        shown = line.length;
    }

    private static void show(int p) {
        page = p;
        line = script.get(p);
        if (line.length == 0) {
            line = BLANK;
        }
        shown = 0;
    }

    /** A scene runs, so the world takes no attack key. */
    public boolean isBusy() {
        return active;
    }

    /** Works out where the line is drawn, once per line: centred when it fits, else wrapped. */
    public void prepare() {
        layout();
    }

    private static void layout() {
        // Compared by reference: a line is measured once while the same array stays current. A 150
        // px line on a 240 px screen starts at 120 - 75 = 45; a line wider than 224 px starts at 8
        // and wraps.
        if (laidOut != line) {
            laidOut = line;
            int width = FontRenderer.measureWidth(line);
            textX = width <= GameCanvas.screenWidth - 16 ? GameCanvas.centerX - width / 2 : 8;
        }
    }

    /** One more byte of the line shows. */
    public void tick() {
        if (shown < line.length) {
            shown++;
        }
    }

    /** The scene's text box, above the HUD. */
    public void draw(Graphics g) {
        int w = GameCanvas.screenWidth;
        int top = GameScreen.panelY - 48;
        // Opens the whole screen first, so a clip left by earlier drawing cannot cut the box.
        g.setClip(0, 0, w, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(2, top, w - 4, 46);
        g.setColor(0xdcc364);
        g.drawRect(2, top, w - 5, 45);
        g.setColor(0xffffff);
        FontRenderer.drawGlyphs(g, textX, top + 5, w - 16, 0, line, 0, 0, shown);
    }

    /**
     * The ending's current page, y shifted by dy; one more byte of it shows each frame.
     */
    public static void drawScene(Graphics g, byte dy) {
        layout();
        if (shown < line.length) {
            shown++;
        }
        g.setColor(0xffffff);
        FontRenderer.drawGlyphs(g, textX, GameCanvas.centerY + 30 + dy, GameCanvas.screenWidth - 16,
                0, line, 0, 0, shown);
    }

    /**
     * Whether the ending's page has been read: if it is still being revealed, it shows whole
     * and the answer is false; otherwise the next page starts and the answer is true.
     */
    public static boolean isFinished() {
        if (shown < line.length) {
            shown = line.length;
            return false;
        }
        show(page + 1);
        return true;
    }

    /** A key in a scene shows the whole line, or the next one; after the last, the world. */
    public static void handleKey(int action, int keyCode) {
        if (!active) {
            return;
        }
        // The first key completes a half-shown line; only a later key advances.
        if (shown < line.length) {
            shown = line.length;
        } else if (page + 1 < script.size()) {
            show(page + 1);
        } else {
            // Past the last line the scene ends, and the shared state is cleared before switching
            // to screen 3.
            active = false;
            script = null;
            line = null;
            Game.setScreen(3);
        }
    }
}
