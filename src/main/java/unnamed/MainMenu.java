/*
 * Draws the title screen and acts on its five rows. update paints the background, logo and
 * captions, and paintOverlay the focus box. handlePointer opens the panel for the chosen row as
 * the child.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The title menu (screen 2): 0 new game, 1 continue, 2 options, 3 quit, 4 online; the labels
 * are /t/com 0..4. Continue and online need a save and are greyed without one.
 */
public final class MainMenu extends Widget {

    public static MainMenu instance;

    public MainMenu() {
        super(null, (byte) 5);
        this.animated = true;
    }

    /** Drops the menu when a game starts. */
    public static void release() {
        instance = null;
    }

    /** Repaints the whole menu, background included, and any open panel. */
    public void reload() {
        invalidateChildren();
    }

    /** Paints the menu (or the panel open over it) for this frame, framed panels at the menu origin. */
    public void update() {
        // Integer halving of the free space: on a 240 by 320 screen the origin is (60, 101).
        paint(GameCanvas.screenWidth - 120 >> 1, GameCanvas.screenHeight - 117 >> 1);
    }

    private int rowY(int row) {
        // 16 px per row, starting 14 above the centre: with centerY 160, row 0 is at 146 and row 4
        // at 210.
        return GameCanvas.centerY - 14 + 16 * row;
    }

    public void update(int x, int y) {
        Graphics g = GameCanvas.graphics;
        drawBackground(g);
        if (Resources.logos != null) {
            // Anchor 33 is HCENTER|BOTTOM, so the logo's bottom centre sits 10 px above the first
            // row.
            g.drawImage(Resources.logos[1], GameCanvas.centerX, rowY(0) - 10, 33);
        }
        for (int i = 0; i < 5; i++) {
            int color = 8355711;
            // The selected row stays white even when it is a greyed choice.
            if (i == selected) {
                color = 0xffffff;
            } else if ((i == 1 || i == 4) && Game.saveCount == 0) {
                color = 0x404040;
            }
            g.setColor(color);
            FontRenderer.drawTextAligned(g, GameCanvas.centerX, rowY(i) + 2, Resources.commonText.get(i), 0, 1);
        }
    }

    public void paintOverlay(int x, int y) {
        drawFocusRect(GameCanvas.centerX - 45, rowY(selected), 90, 15);
    }

    public boolean handlePointer(int action, int keyCode) {
        if (dispatchPointer(action, keyCode)) {
            return true;
        }
        if (action != 8 && keyCode != 53) {
            // Any key other than confirm only moves the selection, and its result is passed back.
            return handleUpDownKey(action, keyCode);
        }
        switch (selected) {
            case 0:
                child = new ActionPanel(this, (byte) 10);
                break;
            case 1:
                // Without a save, continue and online open nothing, yet the redraw below still
                // runs.
                if (Game.saveCount > 0) {
                    child = new ActionPanel(this, (byte) 1);
                }
                break;
            case 2:
                child = new OptionsMenu(this, false);
                break;
            case 3:
                AppHost.instance.exit();
                break;
            case 4:
                if (Game.saveCount > 0) {
                    child = new ActionPanel(this, (byte) 4);
                }
                break;
        }
        GameScreen.instance.requestRedraw();
        return true;
    }
}
