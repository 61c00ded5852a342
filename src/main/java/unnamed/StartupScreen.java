/*
 * Lazily created singleton menu placed in a 120×117 area at the screen centre. `load` reads a
 * resource file and opens an option list with sender 4. `onCommand` opens one of two upgrade
 * screens, or closes on cancel or on any other sender. `close` drops the singleton and the
 * resources and returns the game to screen 3, so the next `getInstance` builds a new menu.
 */
package unnamed;

public class StartupScreen extends Widget {

    public ResourceFile resources;

    public static int originX;

    public static int originY;

    public static StartupScreen instance;

    /**
     * The origin is computed only when the instance is created, so a later screen-size change does
     * not move it until `close` clears the singleton.
     */
    public static final StartupScreen getInstance() {
        if (instance == null) {
            instance = new StartupScreen();
            originX = (GameCanvas.screenWidth - 120 >> 1);
            originY = (GameCanvas.screenHeight - 117 >> 1);
        }
        return instance;
    }

    public StartupScreen() {
        super(null, (byte) 2);
    }

    /**
     * Any exception during loading is swallowed, leaving the menu with no child and no resources.
     */
    public void load() {
        try {
            this.resources = new ResourceFile("/t/rf");
            GameScreen.instance.requestRedraw();
            this.child = new OptionMenu(this, (byte) 4, (byte)2, this.resources.get(0, 1, 2));
        } catch (final Exception ex) {}
    }

    public void close() {
        instance = null;
        this.resources = null;
        Game.setScreen(3);
        AppHost.instance.onMenuClosed();
        GameScreen.dirty = true;
    }

    public boolean handlePointer(final int action, final int keyCode) {
        if (dispatchPointer(action, keyCode)) {
            return true;
        }
        if (keyCode == 8) {
            this.close();
            return true;
        }
        return handleGridVerticalKey(action, keyCode);
    }

    /**
     * For sender 4, code -1 is cancel and closes the menu, 0 opens one upgrade screen, and any
     * other code opens the second one.
     */
    public void onCommand(final byte sender, final byte code) {
        super.onCommand(sender, code);
        if (sender == 4) {
            if (code == -1) {
                this.close();
            } else if (code == 0) {
                this.child = new UpgradeScreen(this);
            } else {
                this.child = new UpgradeScreen3(this);
            }
        } else {
            this.close();
        }
    }

    public void redraw() {
        this.paint(StartupScreen.originX, StartupScreen.originY);
    }

    public void update(final int n, final int n2) {
    }

}
