/*
 * Starts the application, and keeps one frame loop thread running on whichever canvas is current.
 * MainCanvas is shown first. finishLoading then hands over to GameScreen, and the loop keeps
 * working on that canvas from its next frame. Each frame paints the canvas, starts any world load
 * that is waiting, and sleeps whatever is left of frameDelay. pauseApp and startApp only set and
 * clear the paused flag, and the loop checks that flag on every frame. The settings go through a
 * fixed five-byte record, and loadSettings and saveSettings must keep the same byte order.
 */
package unnamed;

import com.braberex.io.XFile;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows MainCanvas, then GameScreen, and runs the frame loop on the current
 * canvas: repaint, serviceRepaints, then a sleep of frameDelay ms. It also holds the settings
 * (saved in the file /cfg) and the host flags the canvases read.
 */
public class AppHost extends MIDlet implements Runnable {

    /**
     * The settings record is five bytes, in this order: volume, music, sound, theme and vibrate.
     */
    private static final String SETTINGS = "/cfg";
    /** Frame delay (ms) while a menu is open over the game or the title. */
    private static final int MENU_DELAY = 50;

    public static AppHost instance;
    /** The trial check: nothing sets it. */
    public static boolean registered;
    /** True from beginLoading to finishLoading; MainCanvas ignores keys meanwhile. */
    public static boolean busy;
    /** True from the end of a world load to its first world frame (Game.setup). */
    public static boolean loaded;
    /** True between pauseApp and startApp; GameScreen ignores keys meanwhile. */
    public static boolean paused;
    public static boolean musicOn = true;
    public static boolean sound = true;
    public static boolean vibrate;
    public static byte theme;
    public static byte volumeLevel;
    public static byte nextPhase;
    public static byte savedPhase;

    private Display display;
    /**
     * This is volatile because the application thread switches it in finishLoading while the loop
     * thread reads it every frame.
     */
    private volatile Canvas canvas;
    private volatile boolean running;
    /**
     * frameDelay is the sleep target in use now. worldDelay remembers the world rate, so that
     * onMenuClosed can restore it after onMenuOpened has forced MENU_DELAY.
     */
    private int frameDelay = MENU_DELAY;
    private int worldDelay = MENU_DELAY;

    public AppHost() {
        instance = this;
    }

    protected void startApp() {
        // Only the first start creates the display, shows MainCanvas and starts the loop thread.
        // Every later start only wakes the app from a pause.
        if (display == null) {
            display = Display.getDisplay(this);
            canvas = MainCanvas.getInstance();
            display.setCurrent(canvas);
            running = true;
            new Thread(this).start();
        } else if (paused) {
            paused = false;
            // Returning to a game in progress brings up the game's pause instead of continuing
            // play. Any other canvas gets onResume, and the cast assumes that canvas is a
            // GameCanvas.
            if (canvas == GameScreen.instance) {
                GameScreen.instance.pauseGame();
            } else {
                ((GameCanvas) canvas).onResume();
            }
        }
    }

    protected void pauseApp() {
        paused = true;
        SoundPlayer.stopPlayer();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    /** Leaves the application (the title menu's quit row). */
    public void exit() {
        // Clearing running stops the loop after its current sleep, before the platform is told the
        // app has ended.
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * The frame loop. A world load queued by load mode 2 (Game.nextLoad) is started here once
     * mode 2's thread has finished (GameScreen.loadMode back to -1).
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                // The canvas is read once into a local, so a switch made during the frame cannot
                // split the repaint and serviceRepaints across two canvases.
                Canvas c = canvas;
                c.repaint();
                c.serviceRepaints();
                GameScreen screen = GameScreen.instance;
                // A queued load starts only after this frame has been painted and while no load is
                // running. nextLoad is cleared first, so each request starts exactly once.
                if (Game.nextLoad != 0 && screen != null && screen.loadMode == -1) {
                    byte mode = Game.nextLoad;
                    Game.nextLoad = 0;
                    screen.startLoading(mode, true);
                }
            }
            // The wait is frameDelay minus the time the frame took. With 50 ms and a 35 ms frame
            // it sleeps 15 ms. A 60 ms frame gives -10, and the loop still sleeps 1 ms so that
            // other threads get a turn.
            long wait = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Both delays are set, so the new rate also survives the next menu close.
     */
    public void setFrameDelay(int ms) {
        frameDelay = ms;
        worldDelay = ms;
    }

    /** End of a frame: replays a key release held back during the frame. */
    public void afterPaint() {
        ((GameCanvas) canvas).releaseKey();
    }

    public void beginLoading() {
        busy = true;
    }

    /**
     * End of the engine load (MainCanvas's loader thread): GameScreen takes over from MainCanvas
     * and the intro (screen 10) starts; it ends in load mode 1 and the title menu.
     */
    public void finishLoading() {
        GameScreen screen = GameScreen.getInstance();
        // The intro draws the hero's name; a game (title menu) makes the real one.
        Game.player = new Player2(0);
        // MainCanvas releases its images and its instance reference, so nothing from the engine
        // load stays reachable.
        MainCanvas.instance.releaseImages();
        MainCanvas.instance = null;
        screen.frame = 0;
        Game.screen = 10;
        SoundPlayer.playCached((byte) 16, false);
        // The loop's canvas is switched before the display is, and busy is cleared last, so
        // MainCanvas keeps ignoring keys until the handover is complete.
        canvas = screen;
        display.setCurrent(screen);
        busy = false;
    }

    /** Before every load: frees what the last screen dropped. */
    public void prepare() {
        System.gc();
    }

    /** A menu opened: menus run at the slower menu frame rate. */
    public void onMenuOpened() {
        frameDelay = MENU_DELAY;
    }

    /** Back to the world from a menu: the world frame rate again, and the menu's memory freed. */
    public void onMenuClosed() {
        frameDelay = worldDelay;
        System.gc();
    }

    /** Reads the settings saveSettings() saved: volume, music, sound, theme, vibrate. */
    public void loadSettings() {
        // Half the player's maximum volume is the default. It stays in place if the settings file
        // cannot be read.
        volumeLevel = (byte) (SoundPlayer.maxVolume / 2);
        try {
            XFile file = new XFile(SETTINGS, 1);
            byte[] b = new byte[5];
            file.read(b, 0, 5);
            volumeLevel = b[0];
            musicOn = b[1] != 0;
            sound = b[2] != 0;
            theme = b[3];
            vibrate = b[4] != 0;
        } catch (IOException e) {
            // no settings saved yet: the defaults stay
        }
        // The volume is applied to the player whether it came from the file or from the default.
        SoundPlayer.setVolume(volumeLevel);
    }

    /** Saves the settings (called when the options panel closes). */
    public void saveSettings() throws IOException {
        // Mode 2 opens the file for writing, in the same way loadSettings opens it for reading
        // with mode 1.
        XFile file = new XFile(SETTINGS, 2);
        // The bytes must keep the order that loadSettings reads them in. Each flag is stored as 1
        // or 0.
        byte[] b = {volumeLevel, (byte) (musicOn ? 1 : 0), (byte) (sound ? 1 : 0), theme,
                (byte) (vibrate ? 1 : 0)};
        file.write(b, 0, b.length);
        file.close();
    }

    public void setTheme(byte t) {
        theme = t;
    }
}
