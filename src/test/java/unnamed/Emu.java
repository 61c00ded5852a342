/*
 * Runs the game inside MicroEmulator's headless host for the tests. boot starts the host once,
 * toTitleMenu and newGame press through the menus, and every key goes through the host's event
 * queue. settle waits until the event thread has caught up, so each test step sees the game state
 * after its key. A failure on that thread is kept in eventFailure and turned into a test failure
 * at the next settle.
 */
package unnamed;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

import javax.microedition.lcdui.Display;

/** Test helper: boots the game once per run in MicroEmulator's headless host and drives it by keys. */
final class Emu {
    /**
     * Key codes handed to keyPressed/keyReleased as they stand.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    interface Cond { boolean ok(); }

    /** What ended the host's event thread, if anything did: no key can reach the game after it. */
    static volatile Throwable eventFailure;

    private Emu() { }

    /** Starts AppHost in the host, as `org.microemu.app.Headless` does for a person, and waits for its first frame. */
    static synchronized void boot() {
        // Runs once per JVM: AppHost.instance stays set, so later calls return at once.
        if (AppHost.instance != null) return;
        System.setProperty("java.awt.headless", "true");
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                // Only failures on the event dispatcher thread are kept, since those stop key
                // delivery; all failures are still printed.
                if (t.getName().startsWith(EventDispatcher.EVENT_DISPATCHER_NAME)) eventFailure = e;
                e.printStackTrace();
            }
        });
        // The host starts on its own thread so this thread can poll until the MIDlet and its
        // display exist.
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "unnamed.AppHost" });
            }
        }).start();
        await("the MIDlet to start", new Cond() { public boolean ok() { return AppHost.instance != null && display() != null; } });
    }

    /** Boots and goes through the splash, the title and the intro to the title menu (screen 2). */
    static void toTitleMenu() {
        boot();
        // Waits past frame 30 of the title so the two confirms land on the title and not during
        // the splash.
        await("the title", new Cond() { public boolean ok() { return MainCanvas.instance != null && MainCanvas.instance.frame > 30; } });
        key(FIRE);
        key(FIRE);
        awaitScreen(2);
    }

    /** From the title menu: a new game of class cls in slot 0 (its second answer: yes, overwrite), into the world. */
    static void newGame(int cls) {
        toTitleMenu();
        key(FIRE);
        key(FIRE);
        // The overwrite question appears only when slot 0 holds a save; UP then FIRE picks its
        // second answer.
        if (Game.saveSlots[0] != null) keys(UP, FIRE);
        for (int i = 0; i < cls; i++) key(RIGHT);
        key(FIRE);
        awaitScreen(3);
    }

    static DisplayAccess display() {
        // Null until the host has a MIDlet running, which boot's wait relies on.
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A key press and release through the host's event queue, each handled before it returns, then a frame. */
    static void key(int code) {
        display().keyPressed(code);
        // Settling between press and release keeps the game from seeing both in one pass of its
        // queue.
        settle();
        display().keyReleased(code);
        settle();
        frames(1);
    }

    /** Waits until the host's event thread has handled everything queued so far. */
    static void settle() {
        final boolean[] done = { false };
        // callSerially runs this on the event thread after what is already queued, so done marks
        // that the queue has drained.
        Display.getDisplay(AppHost.instance).callSerially(new Runnable() {
            public void run() { synchronized (done) { done[0] = true; done.notifyAll(); } }
        });
        long end = System.currentTimeMillis() + 10000;
        synchronized (done) {
            while (!done[0] && eventFailure == null && System.currentTimeMillis() < end) {
                // Waking every 50 ms lets a failure or the 10-second limit end the wait.
                try { done.wait(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
        }
        if (eventFailure != null) throw new AssertionError("a key handler failed: " + eventFailure);
        if (!done[0]) throw new AssertionError("the host's event thread stopped");
    }

    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) key(codes[i]);
    }

    static void frames(int n) {
        // One frame is taken as 60 ms.
        try { Thread.sleep(60L * n); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    static void await(String what, Cond c) {
        // Polls once per frame for up to 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            frames(1);
        }
    }

    static void awaitScreen(final int screen) {
        await("screen " + screen, new Cond() { public boolean ok() { return Game.screen == screen; } });
    }
}
