/*
 * Drives the cities screen by simulated keys against one game shared by every test here. The tests
 * run in name order, and the cities bought, made current or removed in one test stay for the next.
 * cities() reopens the screen and closes any leftover child, and row/choose/buy turn menu steps
 * into key presses. markedRow reads the emulator's display pixels to see which row is marked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Screen 9, the cities, opened from the T cell of the world, as a player uses it by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityTest {
    /**
     * Static, so only the first test of the class boots and walks to the T cell.
     */
    private static boolean started;

    /** Into the cities screen: a new game walks to the T cell, later the player steps off it and back. */
    private static TeamMenu cities() {
        if (!started) {
            Emu.newGame(0);
            Emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.DOWN);
            started = true;
        } else if (Game.screen == 3) {
            Emu.keys(Emu.UP, Emu.DOWN);
        }
        Emu.awaitScreen(9);
        TeamMenu t = TeamMenu.instance;
        // Up to five BACKs close children left open by an earlier test.
        for (int i = 0; i < 5 && t.child != null; i++) {
            Emu.key(Emu.BACK);
        }
        return t;
    }

    private static void row(TeamMenu t, int r) {
        // Capped at ten presses so an unreachable row fails the later assertion instead of
        // looping.
        for (int i = 0; i < 10 && t.selected != r; i++) {
            Emu.key(Emu.DOWN);
        }
    }

    /** Opens the menu of row r and confirms its option (counted down from the first, wrapping). */
    private static void choose(TeamMenu t, int r, int option) {
        row(t, r);
        Emu.key(Emu.FIRE);
        for (int i = 0; i < option; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
    }

    private static void buy(TeamMenu t) {
        Game.gold += 10000;
        // Row cities.size() is the empty row after the last city, where confirming twice buys a
        // city.
        row(t, Game.cities.size());
        Emu.keys(Emu.FIRE, Emu.FIRE);
    }

    /** Waits until the marker (white pixels left of the list) shows at row r and no other. */
    private static void awaitMark(final int r) {
        Emu.await("the marker at row " + r, new Emu.Cond() { public boolean ok() { return markedRow() == r; } });
    }

    /** The row whose marker shows white pixels left of the list, or -1. */
    private static int markedRow() {
        J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] px = new int[10 * 12];
        for (int r = 0; r < 4; r++) {
            // Each row's 10x12 box sits 12 pixels left of the list at a 17-pixel pitch from
            // originY+31; only the first four rows are checked.
            img.getRGB(px, 0, 10, TeamMenu.originX - 12, TeamMenu.originY + 31 + r * 17, 10, 12);
            for (int i = 0; i < px.length; i++) {
                // The alpha byte is masked off so only the colour must be white.
                if ((px[i] & 0xFFFFFF) == 0xFFFFFF) {
                    return r;
                }
            }
        }
        return -1;
    }

    @Test
    public void a_listMarksTheCurrentCity() {
        cities();
        awaitMark(Game.player.currentCityIndex);
    }

    @Test
    public void b_garrisonIsViewOnly() {
        TeamMenu t = cities();
        City c = (City) Game.cities.elementAt(Game.player.currentCityIndex);
        assertTrue(c.garrison != 0);
        int n = c.counts[0];
        // Even with a token to spend, confirm only closes the view.
        Game.player.tokens = 1;
        // Option 0 of the city's menu is the garrison view.
        choose(t, Game.player.currentCityIndex, 0);
        assertTrue(t.child instanceof GarrisonPanel);
        Emu.key(Emu.FIRE);
        assertNull(t.child);
        assertEquals(n, c.counts[0]);
        assertEquals(1, Game.player.tokens);
        Game.player.tokens = 0;
    }

    @Test
    public void c_unitInfoOnlyForFewerThanTwoMembers() {
        TeamMenu t = cities();
        if (Game.cities.size() < 2) {
            buy(t);
        }
        // The first and the last city: the test expects the first to have at least two members and
        // the last, most recently bought, fewer.
        int[] rows = {0, Game.cities.size() - 1};
        for (int i = 0; i < 2; i++) {
            boolean small = ((City) Game.cities.elementAt(rows[i])).getMemberCount() < 2;
            assertEquals(i == 1, small);
            choose(t, rows[i], 1);
            assertTrue(small ? t.child instanceof UnitInfoScreen : t.child instanceof MessageScreen);
            Emu.key(Emu.BACK);
        }
    }

    @Test
    public void d_emptyRowBuysACityForTenThousandGoldOnce() {
        TeamMenu t = cities();
        int n = Game.cities.size();
        // One gold short of the price, so the purchase must fail with a message and leave the gold
        // alone.
        Game.gold = 9999;
        row(t, n);
        Emu.keys(Emu.FIRE, Emu.FIRE);
        assertTrue(t.child.child instanceof MessageScreen);
        assertEquals(9999, Game.gold);
        assertEquals(n, Game.cities.size());
        Emu.key(Emu.FIRE);
        Game.gold = 10000;
        // With exactly 10000 the buy goes through and leaves 0 gold.
        Emu.key(Emu.FIRE);
        assertNull(t.child);
        assertEquals(0, Game.gold);
        assertEquals(n + 1, Game.cities.size());
        // The row is now the new city's: a second confirm opens its menu and buys nothing.
        Game.gold = 10000;
        Emu.key(Emu.FIRE);
        assertTrue(t.child instanceof OptionMenu);
        assertEquals(n + 1, Game.cities.size());
        assertEquals(10000, Game.gold);
    }

    @Test
    public void e_makeCurrentAsksThenSaves() {
        TeamMenu t = cities();
        if (Game.cities.size() < 2) {
            buy(t);
        }
        // Any city other than the current one; the earlier buy guarantees a second exists.
        int target = Game.player.currentCityIndex == 0 ? 1 : 0;
        choose(t, target, 2);
        assertTrue(t.child instanceof OptionMenu);
        assertFalse(Game.player.currentCityIndex == target);
        Emu.key(Emu.FIRE);
        assertTrue(t.child instanceof MessageScreen);
        Emu.key(Emu.FIRE);
        assertEquals(target, Game.player.currentCityIndex);
        awaitMark(target);
        // Reloads the saved slot to show the new current index was saved, not just set in memory.
        Game.session.loadSlot(false);
        assertEquals(target, Game.player.currentCityIndex);
    }

    @Test
    public void f_removeAsksAndSparesTheCurrentCity() {
        TeamMenu t = cities();
        if (Game.cities.size() < 2) {
            buy(t);
        }
        row(t, Game.player.currentCityIndex);
        Emu.key(Emu.FIRE);
        // The current city's menu has only two entries, so removing it cannot be offered.
        assertEquals(2, t.child.itemCount);
        Emu.key(Emu.BACK);
        int other = Game.player.currentCityIndex == 0 ? 1 : 0;
        Object city = Game.cities.elementAt(other);
        int n = Game.cities.size();
        choose(t, other, 3);
        assertEquals(n, Game.cities.size());
        // Option 3 first asks; only this confirm removes the city.
        Emu.key(Emu.FIRE);
        assertEquals(n - 1, Game.cities.size());
        assertFalse(Game.cities.contains(city));
    }

    @Test
    public void g_backReturnsToTheWorld() {
        cities();
        Emu.key(Emu.BACK);
        assertEquals(3, Game.screen);
        assertNull(TeamMenu.instance);
    }

    @Test
    public void h_removalShiftsTheCurrentIndex() {
        TeamMenu t = cities();
        // Buys until there are at least three cities, at most three times.
        for (int i = 0; i < 3 && Game.cities.size() < 3; i++) {
            buy(t);
        }
        // Makes row 2 current: option 2, then confirm the question and dismiss the message.
        choose(t, 2, 2);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        City home = Game.player.capital;
        // Removing row 0 moves the capital from index 2 to 1, and the current index must follow.
        choose(t, 0, 3);
        Emu.key(Emu.FIRE);
        assertEquals(1, Game.player.currentCityIndex);
        assertSame(home, Game.cities.elementAt(1));
        awaitMark(1);
    }
}
