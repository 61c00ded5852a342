/*
 * A singleton in-game menu with eight options in a 120x117 box centred on the screen. getInstance
 * creates it and fixes the origin. loadResources must run before update, because drawing reads
 * menuText, and unload clears the texts and the singleton so the next getInstance builds a fresh
 * one. Up and down pick a row, fire opens that option as a child widget, and back leaves through
 * Game.setScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MainMenu2 extends Widget {

    public static MainMenu2 instance;
    public static int originX;
    public static int originY;
    public ResourceFile skillText;
    public static ResourceFile menuText;
    public static ResourceFile unitText;
    /**
     * Index of the option last opened by openSubScreen.
     */
    public static byte lastOption = 0;
    /**
     * Set by updateHasTokens; true only when Game.player.tokens is positive.
     */
    public static boolean hasTokens = false;

    public static final MainMenu2 getInstance() {
        if (MainMenu2.instance == null) {
            MainMenu2.instance = new MainMenu2();
            // Centres the box: on a 240-pixel-wide screen, (240 - 120) >> 1 gives 60.
            MainMenu2.originX = (GameCanvas.screenWidth - 120 >> 1);
            MainMenu2.originY = (GameCanvas.screenHeight - 117 >> 1);
        }

        return MainMenu2.instance;
    }

    public void loadResources() {
        // Each file loads only when missing. The skill file belongs to this instance and is named
        // by Game.difficulty; the other two are static and shared with TeamMenu and StartMenu.
        if (MainMenu2.menuText == null) {
            MainMenu2.menuText = new ResourceFile("/t/gm");
        }

        if (this.skillText == null) {
            // The skill file name ends in the class index, e.g. "/t/sk1" for class 1.
            this.skillText = new ResourceFile(new StringBuffer().append("/t/sk").append(Game.difficulty).toString());
        }

        if (MainMenu2.unitText == null) {
            MainMenu2.unitText = new ResourceFile("/t/bsk");
        }

        this.updateHasTokens();
        AppHost.instance.onMenuOpened();
    }

    public void updateHasTokens() {

        if (Game.player.tokens > 0) {
            MainMenu2.hasTokens = true;
        } else {
            MainMenu2.hasTokens = false;
        }

    }

    public boolean getHasTokens() {
        return MainMenu2.hasTokens;
    }

    /**
     * Dropping the references and calling System.gc lets the text files be reclaimed;
     * GameScreen.dirty is set once the menu is gone.
     */
    public void unload(final boolean flag) {
        this.selected = 0;
        MainMenu2.menuText = null;
        this.skillText = null;
        MainMenu2.unitText = null;
        if (this.child != null) {
            this.child = null;
        }

        MainMenu2.instance = null;
        System.gc();
        AppHost.instance.onMenuClosed();
        GameScreen.dirty = true;
    }

    public MainMenu2() {
        super(null, (byte) 8);
    }

    public final void show() {
        this.paint(MainMenu2.originX, MainMenu2.originY);
    }

    @Override
    public void update(final int x, final int y) {
        // Nothing is drawn while a child is open.
        if (this.child != null) {
            return;
        }
        final Graphics g = GameCanvas.graphics;
        // The frame is the fixed 120x117 box: a fill, edge lines, 8-pixel black strips at top and
        // bottom, and an icon near each corner.
        g.setClip(x, y, 120, 117);
        g.setColor(6970180);
        g.fillRect(x, y, 120, 117);
        g.setColor(10193521);
        g.drawLine(x + 1, y, x + 1, y + 117);
        g.drawLine(x + 120 - 2, y, x + 120 - 2, y + 117);
        g.setColor(4009755);
        g.fillRect(x, y + 8, 120, 2);
        g.fillRect(x, y + 117 - 8 - 2, 120, 2);
        g.drawLine(x, y, x, y + 117);
        g.drawLine(x + 120 - 1, y, x + 120 - 1, y + 117);
        g.setColor(0);
        g.fillRect(x, y, 120, 8);
        g.fillRect(x, y + 117 - 8, 120, 8);
        Widget.drawIcon(g, (byte) 2, x + 4, y + 13);
        Widget.drawIcon(g, (byte) 2, x + 120 - 4 - 7, y + 13);
        Widget.drawIcon(g, (byte) 2, x + 4, y + 117 - 7 - 13);
        Widget.drawIcon(g, (byte) 2, x + 120 - 4 - 7, y + 117 - 7 - 13);
        g.setClip(x, y, 120, 117);
        int barX = GameCanvas.centerX - 40;
        int rowY = GameCanvas.centerY - 48;

        // Eight 11-pixel bars at a 12-pixel pitch, starting 48 above the centre, span 96 pixels
        // and fit inside the 117-pixel box.
        for (int i = 0; i < 8; ++i) {
            g.fillRect(barX, rowY, 80, 11);
            rowY += 12;
        }

        g.setColor(8355711);
        rowY = GameCanvas.centerY - 48;

        for (int i = 0; i < 8; ++i) {
            // Unselected rows use labels 5 to 12 in grey, and the selected row is drawn in white
            // from labels 13 to 20. For example, selected 3 draws entry 16 at centerY - 12.
            if (i != this.selected) {
                FontRenderer.drawTextAligned(g, GameCanvas.centerX, rowY, MainMenu2.menuText.get(5 + i), 0, 1);
            }

            rowY += 12;
        }

        g.setColor(16777215);
        rowY = GameCanvas.centerY - 48 + 12 * this.selected;
        FontRenderer.drawTextAligned(g, GameCanvas.centerX, rowY, MainMenu2.menuText.get(13 + this.selected), 0, 1);
    }

    @Override
    public boolean handlePointer(final int action, final int keyCode) {
        if (this.dispatchPointer(action, keyCode)) {
            return true;
        }
        // The back key leaves the menu through screen 7.
        if (keyCode == 8) {
            Game.setScreen((byte) 7, (byte) 0);
            return true;
        }
        // Keys other than fire or 5 go to up/down navigation, which reports whether it handled
        // them.
        if (action != 8 && keyCode != 53) {
            return this.handleUpDownKey(action, keyCode);
        }
        return this.openSubScreen();
    }

    /**
     * Each row index opens its own child widget and requests a redraw. An index outside 0 to 7
     * returns false, though lastOption has already been overwritten.
     */
    public boolean openSubScreen() {
        MainMenu2.lastOption = this.selected;
        switch (this.selected) {
        case 0:
            this.child = new StatsPanel(this);
            break;
        case 1:
            this.child = new InventoryGrid2(this, Game.inventory, true);
            break;
        case 2:
            this.child = new EquipScreen(this);
            break;
        case 3:
            this.child = new SkillMenu(this);
            break;
        case 4:
            this.child = new GarrisonPanel(this, Game.player.capital, true);
            break;
        case 5:
            this.child = new InfoPanel(this);
            break;
        case 6:
            this.child = new InventoryGrid(this, false);
            break;
        case 7:
            this.child = new ExitScreen(this);
            break;
        default:
            return false;
        }

        GameScreen.instance.requestRedraw();
        return true;
    }
}
