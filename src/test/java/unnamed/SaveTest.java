/*
 * Walks new game, continue and saving through key presses in the emulator, then compares game
 * fields, slot summaries and saved file bytes. The tests run in name order and share the running
 * game. title(), inWorld() and newGameIn() bring the game to the title menu or the world from
 * wherever the previous test left it, judging by Game.screen (2 title, 3 world, 5 in-game menu).
 * state() captures the parts of a game that saving must keep, and file() reads a slot's saved
 * bytes, so comparisons work at both levels.
 */
package unnamed;

import static org.junit.Assert.*;

import com.braberex.io.XFile;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Hashtable;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, continue and saving, driven by keys from the title menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    @Test
    public void a_newGameAsksBeforeOverwritingThenPicksAClass() {
        title();
        // Slot 0 needs a save, so that choosing it asks before overwriting.
        if (Game.saveSlots[0] == null) {
            newGameIn(0, 0);
            title();
        }
        byte[] before = (byte[]) Game.saveSlots[0].clone();
        row(0);
        Emu.key(Emu.FIRE);
        ActionPanel p = (ActionPanel) MainMenu.instance.child;
        // The new-game row opens the panel in mode 10 with slot 0 selected.
        assertEquals(10, p.mode);
        assertEquals(0, p.selected);
        Emu.key(Emu.FIRE);
        assertTrue(p.child instanceof OptionMenu);
        // Over a filled slot, the question opens with row 1 selected, so one FIRE declines.
        assertEquals(1, p.child.selected);
        Emu.key(Emu.FIRE);
        assertNull(p.child);
        assertEquals(10, p.mode);
        // Declining leaves the save untouched and the panel still in mode 10.
        assertArrayEquals(before, Game.saveSlots[0]);
        // FIRE asks again, UP moves to row 0 and FIRE accepts, which moves the panel to mode 11.
        Emu.keys(Emu.FIRE, Emu.UP, Emu.FIRE);
        assertEquals(11, p.mode);
        Emu.keys(Emu.RIGHT, Emu.RIGHT);
        // Two RIGHTs give selected 2, whose name is text entry 1 + 2.
        assertEquals("Mage", new String(Resources.textFile.get(1 + p.selected)));
        Emu.key(Emu.FIRE);
        Emu.awaitScreen(3);
        // The class chosen, 2, ends up as the difficulty and as the first summary byte.
        assertEquals(2, Game.difficulty);
        assertEquals(2, Game.saveSlots[0][0]);
        assertEquals(300, Game.gold);
        assertEquals(1, Game.cities.size());
        assertNotNull(Game.player.equippedWeapon());
    }

    @Test
    public void b_continueSkipsEmptySlotsAndRestoresTheSaveAfterARestart() throws Exception {
        title();
        if (Game.saveSlots[0] == null) {
            newGameIn(0, 0);
            title();
        }
        // Slot 1 never gets a save here, so continue has an empty slot to skip.
        newGameIn(2, 1);
        killRat();
        byte[] saved = save();
        byte[] summary = Game.saveSlots[2];
        // UP moves off the spot, and killRat then carries on from below the next rat, so the live
        // state differs from the save.
        Emu.keys(Emu.UP, Emu.UP, Emu.UP);
        killRat();
        assertFalse(java.util.Arrays.equals(saved, state()));
        // As after a restart: only the record store holds the saves.
        Field f = XFile.class.getDeclaredField("store");
        f.setAccessible(true);
        ((Hashtable) f.get(null)).clear();
        Game.saveSlots = new byte[3][];
        title();
        assertArrayEquals(summary, Game.saveSlots[2]);
        assertNull(Game.saveSlots[1]);
        row(1);
        Emu.key(Emu.FIRE);
        ActionPanel p = (ActionPanel) MainMenu.instance.child;
        // Continue starts on slot 0; RIGHT skips the empty slot 1 to reach 2 and then wraps to 0,
        // and LEFT wraps back to 2.
        assertEquals(0, p.selected);
        Emu.key(Emu.RIGHT);
        assertEquals(2, p.selected);
        Emu.key(Emu.RIGHT);
        assertEquals(0, p.selected);
        Emu.key(Emu.LEFT);
        assertEquals(2, p.selected);
        Emu.key(Emu.FIRE);
        Emu.awaitScreen(3);
        // The loaded game matches the state taken right after saving, not the one after the later
        // kill.
        assertArrayEquals(saved, state());
    }

    @Test
    public void c_slotSummaryShowsTitleGoldScoreAndTier() {
        inWorld();
        // Level 13 with 99 gold gives title entry 17, gold byte 0 and tier 1. Level 14 with 5000
        // gives entry 28, 50 and tier 1. Level 30 with 99999 gives 999, capped to 127, and tier 3.
        int[][] cases = {{13, 99}, {14, 5000}, {30, 99999}};
        for (int i = 0; i < cases.length; i++) {
            int lv = cases[i][0];
            Game.player.level = (byte) lv;
            Game.gold = cases[i][1];
            Game.session.commit();
            byte[] s = Game.saveSlots[Game.slotIndex];
            // s[1] is stored one below the text index: levels below 14 use entry lv + 4, and 14
            // and above use entry 28.
            assertArrayEquals(Resources.textFile.get(lv >= 14 ? 28 : lv + 4), Resources.textFile.get(s[1] + 1));
            assertEquals(Math.min(cases[i][1] / 100, 127), s[2]);
            assertEquals(Game.clearCount, s[3]);
            assertEquals(lv / 10, s[4]);
        }
    }

    @Test
    public void d_saveThenLoadGivesTheSameGame() throws IOException {
        inWorld();
        Gear weapon = Game.player.equippedWeapon();
        // Each change touches a different part of the save: a weapon slot level, a new item, a
        // city count, a quick key, clearCount and tokens.
        weapon.slotLevels[2] = (byte) NumberDraw.combine(1, 7);
        Game.inventory.add(Item2.create((byte) 11, (byte) 1, true, true), (byte) 1);
        ((City) Game.cities.elementAt(0)).counts[2] = 3;
        Game.actionMenu.assignQuickKey(1, 2, false);
        Game.clearCount = 2;
        Game.player.tokens = 4;
        Game.session.commit();
        byte[] written = file();
        // The in-memory game is wiped, so loadSlot must restore all of it from the file.
        Game.gold = 0;
        Game.clearCount = 0;
        Game.inventory = new Inventory();
        Game.cities.removeAllElements();
        Game.player = new Player2(0);
        Game.session.loadSlot(false);
        assertEquals(2, Game.clearCount);
        assertEquals(4, Game.player.tokens);
        Game.session.commit();
        // Committing the reloaded game writes the same bytes, so nothing was lost or changed in
        // the round trip.
        assertArrayEquals(written, file());
    }

    /** To the title menu: boots, or leaves the world by the in-game menu's Title row. */
    private static void title() {
        if (Game.screen == 3) {
            // From the world: in-game menu row 7, then FIRE, DOWN and FIRE, a check that
            // MainMenu2's top menu selects row 0, then FIRE to leave.
            menuRow(7);
            Emu.keys(Emu.FIRE, Emu.DOWN, Emu.FIRE);
            assertEquals(0, top(MainMenu2.instance).selected);
            Emu.key(Emu.FIRE);
        } else if (Game.screen != 2) {
            Emu.toTitleMenu();
        }
        Emu.awaitScreen(2);
    }

    /** Saves by the in-game menu's Save row and goes back to the world; the state saved. */
    private static byte[] save() throws IOException {
        menuRow(7);
        Emu.keys(Emu.FIRE, Emu.FIRE);
        // Captured after the save keys but before leaving the menu, so it is the state just saved.
        byte[] saved = state();
        Emu.keys(Emu.FIRE, Emu.BACK, Emu.BACK);
        Emu.awaitScreen(3);
        return saved;
    }

    private static void inWorld() {
        // A new game is started only when not already in the world, so a game left there by an
        // earlier test is reused.
        if (Game.screen != 3) {
            title();
            newGameIn(0, 0);
        }
    }

    /** From the title menu: a new game of class cls in slot, overwriting a save there. */
    private static void newGameIn(int slot, int cls) {
        row(0);
        Emu.key(Emu.FIRE);
        for (int i = 0; i < slot; i++) Emu.key(Emu.RIGHT);
        Emu.key(Emu.FIRE);
        // A filled slot asks first; UP then FIRE picks row 0 and overwrites.
        if (top(MainMenu.instance) instanceof OptionMenu) Emu.keys(Emu.UP, Emu.FIRE);
        for (int i = 0; i < cls; i++) Emu.key(Emu.RIGHT);
        Emu.key(Emu.FIRE);
        Emu.awaitScreen(3);
    }

    /** From the start cell, to the rat at (10, 5) of the first map, or on from below the next one. */
    private static void killRat() {
        // The walk of five right, five down and four right is made only from the start cell (1,
        // 1); then UP and up to 20 FIREs until the gold rises.
        if (Game.playerX == 1 && Game.playerY == 1) {
            Emu.keys(Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.DOWN, Emu.DOWN, Emu.DOWN,
                    Emu.DOWN, Emu.DOWN, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT);
        }
        Emu.key(Emu.UP);
        int gold = Game.gold;
        for (int i = 0; i < 20 && Game.gold == gold; i++) Emu.key(Emu.FIRE);
        assertTrue(Game.gold > gold);
    }

    private static void row(int r) {
        // At most 10 DOWNs; if row r is never reached, the loop just ends.
        for (int i = 0; i < 10 && MainMenu.instance.selected != r; i++) Emu.key(Emu.DOWN);
    }

    private static void menuRow(int r) {
        // BACK opens the in-game menu, screen 5, before the row is chosen.
        Emu.key(Emu.BACK);
        Emu.awaitScreen(5);
        for (int i = 0; i < 10 && MainMenu2.instance.selected != r; i++) Emu.key(Emu.DOWN);
    }

    private static Widget top(Widget w) {
        while (w.child != null) w = w.child;
        return w;
    }

    /** Gold, place, level and exp, then items, storage, cities and the player's record. */
    private static byte[] state() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeInt(Game.gold);
        // Difficulty, map, position and level as single bytes, then exp and the player's own save
        // record.
        out.write(new byte[] {Game.difficulty, Game.mapIndex, Game.playerX, Game.playerY, Game.player.level});
        out.writeInt(Game.player.exp);
        Game.player.save(out);
        return b.toByteArray();
    }

    private static byte[] file() throws IOException {
        // The slot's save file, "/sav" plus the slot index, opened with mode 1; available() sizes
        // the read.
        XFile f = new XFile("/sav" + Game.slotIndex, 1);
        byte[] b = new byte[f.available()];
        f.read(b, 0, b.length);
        return b;
    }
}
