package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start, title menu, options, sound, pause and quit, run in the host as a person would. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    static Object field(Object o, Class c, String name) {
        try {
            // The field is looked up on c, not on o's runtime class, so a field of a superclass
            // needs that class passed; o is null for a static field.
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the host's Player under SoundPlayer, SoundPlayer2 and AudioClipImpl is playing. */
    static boolean musicPlaying() {
        // Follows SoundPlayer's static player to its clip and the clip's MMAPI Player; a null
        // Player or any state other than STARTED counts as not playing.
        Object clip = field(field(null, SoundPlayer.class, "player"), SoundPlayer2.class, "clip");
        Player p = (Player) field(clip, com.skt.m.AudioClipImpl.class, "player");
        return p != null && p.getState() == Player.STARTED;
    }

    static byte canvasState() {
        // The canvas keeps its state in a private Byte; the waits below treat 2 as the splash and
        // 1 as the title.
        return ((Byte) field(MainCanvas.instance, MainCanvas.class, "state")).byteValue();
    }

    @Test
    public void a_startRunsSplashTitleLoadAndIntroToTheTitleMenu() {
        Emu.boot();
        // boot returns before the canvas exists, so the test waits for its instance.
        Emu.await("the splash", new Emu.Cond() { public boolean ok() { return MainCanvas.instance != null; } });
        assertEquals(2, canvasState());
        Emu.key(Emu.FIRE);
        assertTrue(MainCanvas.instance.frame < 30);
        assertEquals("no skip before frame 30", 2, canvasState());
        // Without a key the splash moves on by itself after 100 frames (a key after 30 skips it: Emu.toTitleMenu).
        final int[] last = { 0 };
        // Keeps the last frame seen in state 2 while waiting for state 1, so the check after can
        // show how long the splash stayed up.
        Emu.await("the title", new Emu.Cond() {
            public boolean ok() {
                int f = MainCanvas.instance.frame;
                if (canvasState() == 2) last[0] = f;
                return canvasState() == 1;
            }
        });
        assertTrue("the splash stays to frame 90", last[0] >= 90);
        Emu.await("the title music", new Emu.Cond() { public boolean ok() { return musicPlaying(); } });
        Emu.key(Emu.FIRE);
        // FIRE on the title passes through screen 10 to screen 2; loadProgress must have reached
        // 100 by then.
        Emu.awaitScreen(10);
        Emu.awaitScreen(2);
        assertTrue(GameCanvas.loadProgress >= 100);
        Emu.await("the title music again", new Emu.Cond() { public boolean ok() { return musicPlaying(); } });
        MainMenu menu = MainMenu.instance;
        assertEquals(0, menu.selected);
        // '8' moves down like DOWN, 0 to 1 to 2; then UP and '2' move up, 2 to 1 to 0, and the
        // last UP wraps to 4, the last of five rows.
        Emu.keys(Emu.DOWN, '8');
        assertEquals(2, menu.selected);
        Emu.keys(Emu.UP, '2', Emu.UP);
        assertEquals("up wraps to the last row", 4, menu.selected);
    }

    @Test
    public void b_optionsChangeWrapAndAreReadAgain() throws Exception {
        MainMenu menu = MainMenu.instance;
        // At most five presses, so a wrong start cannot loop.
        for (int i = 0; i < 5 && menu.selected != 2; i++) Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        assertTrue(menu.child instanceof OptionsMenu);
        byte volume = AppHost.volumeLevel;
        // Seven RIGHT presses return to the starting volume, which the test takes as a cycle of
        // seven levels.
        for (int i = 0; i < 7; i++) Emu.key(Emu.RIGHT);
        assertEquals("seven steps wrap", volume, AppHost.volumeLevel);
        // LEFT goes down to 0 and one RIGHT then sets 1, the level loadSettings must read back.
        for (int i = 0; i < 10 && AppHost.volumeLevel != 0; i++) Emu.key(Emu.LEFT);
        assertFalse("volume 0 stops the music", musicPlaying());
        Emu.key(Emu.RIGHT);
        Emu.await("the music back", new Emu.Cond() { public boolean ok() { return musicPlaying(); } });
        // Each DOWN moves one row: music off, sound off then on again (playing effect 2), theme
        // wrapping from 0 to 3 with LEFT, vibrate on.
        Emu.keys(Emu.DOWN, Emu.RIGHT);
        assertFalse(AppHost.musicOn);
        assertFalse("music off stops it", musicPlaying());
        Emu.keys(Emu.DOWN, Emu.RIGHT);
        assertFalse(AppHost.sound);
        Emu.key(Emu.RIGHT);
        assertSame("sound on plays effect 2", SoundPlayer.effectCache[2], field(null, SoundPlayer.class, "current"));
        Emu.keys(Emu.DOWN, Emu.LEFT);
        assertEquals("theme wraps from 0 to 3", 3, AppHost.theme);
        Emu.keys(Emu.DOWN, Emu.RIGHT);
        assertTrue(AppHost.vibrate);
        Emu.key(Emu.BACK);
        assertNull(menu.child);
        assertEquals(2, menu.selected);
        // The statics are overwritten first, so the values asserted after loadSettings can only
        // come from what leaving the options stored.
        AppHost.theme = 0;
        AppHost.vibrate = false;
        AppHost.musicOn = true;
        AppHost.instance.loadSettings();
        assertEquals(3, AppHost.theme);
        assertTrue(AppHost.vibrate);
        assertFalse(AppHost.musicOn);
        assertEquals(1, AppHost.volumeLevel);
        // FIRE reopens the options, '6' turns music back on as RIGHT does, and '5' closes the menu
        // as BACK did.
        Emu.keys(Emu.FIRE, Emu.DOWN, '6', '5');
        assertTrue("5 closes too", AppHost.musicOn && menu.child == null);
    }

    @Test
    public void c_resumeShowsThePauseSplashUntilAKey() throws Exception {
        // Music on alone does not restart the music (b); a volume step does.
        Emu.keys(Emu.FIRE, Emu.RIGHT, Emu.BACK);
        Emu.await("the title music", new Emu.Cond() { public boolean ok() { return musicPlaying(); } });
        // Calls the MIDlet's lifecycle methods directly through MicroEmulator's MIDletAccess
        // rather than by any key.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(AppHost.paused);
        assertFalse("pause stops the music", musicPlaying());
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse(AppHost.paused);
        Emu.await("resume starts the music", new Emu.Cond() { public boolean ok() { return musicPlaying(); } });
        // A few frames let the resumed game draw; the pause splash must be up, and any key, here
        // '7', clears it and stays on screen 2.
        Emu.frames(5);
        assertTrue(GameScreen.showSplash);
        Emu.key('7');
        assertFalse(GameScreen.showSplash);
        assertEquals(2, Game.screen);
    }

    @Test
    public void d_quitEndsTheMidlet() {
        // The focus is still on row 2 from b and c, so one DOWN reaches row 3.
        Emu.key(Emu.DOWN);
        assertEquals(3, MainMenu.instance.selected);
        // The last key ends the MIDlet, so nothing waits for its handling.
        Emu.display().keyPressed(Emu.FIRE);
        // Waits until the bridge's current MIDlet is no longer this instance, then reads the
        // private running flag, which must be false.
        Emu.await("the MIDlet to end", new Emu.Cond() {
            public boolean ok() { return MIDletBridge.getCurrentMIDlet() != AppHost.instance; }
        });
        assertFalse((Boolean) field(AppHost.instance, AppHost.class, "running"));
    }
}
