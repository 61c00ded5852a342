/*
 * Tests the in-game menu through keys against one game started once for the class, with the tests
 * run in name order. inWorld returns to the world before each test and clears points, tokens and
 * quick keys, so a test sets the state it needs itself. open maps a menu row to key presses and
 * returns the panel it opened. Some tests change the player, gear or cities and put them back at
 * the end, so later tests start from the same equipment.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** The in-game menu (screen 5, back in the world) and its eight panels, by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() {
        Emu.newGame(0);
    }

    /** Each test starts in the world with no points, tokens or quick keys. */
    @Before
    public void inWorld() {
        // Up to eight BACKs leave any panels and the menu.
        for (int i = 0; i < 8 && Game.screen != 3; i++) Emu.key(Emu.BACK);
        Emu.awaitScreen(3);
        Game.player.points = 0;
        Game.player.tokens = 0;
        // All four quick keys unset, so a test's assignment shows at a known index.
        Game.quickKeys = new byte[] {-1, -1, -1, -1};
    }

    /** Back in the world opens the menu; the row is chosen with down and confirmed. */
    private static Widget open(int row) {
        Emu.key(Emu.BACK);
        Emu.awaitScreen(5);
        for (int i = 0; i < row; i++) Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        // The panel the confirm opened, or null if it opened none.
        return MainMenu2.instance.child;
    }

    private static byte[] text(int i) {
        return MainMenu2.menuText.get(i);
    }

    private static String shown(Widget w) {
        // Throws ClassCastException when the panel's child is not a message, which fails the test.
        return new String(((MessageScreen) w.child).data);
    }

    /** True when the screen shows something other than black in the w x h box at (x, y). */
    private static boolean drawn(int x, int y, int w, int h) {
        J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, x, y, w, h);
        // Any pixel whose colour, with alpha masked off, is not black counts as drawn.
        for (int i = 0; i < px.length; i++) if ((px[i] & 0xFFFFFF) != 0) return true;
        return false;
    }

    private static Item2 give(int kind, int level) {
        Item2 it = Item2.create((byte) kind, (byte) level, true, false);
        // Quantity 1 is added, and the item is returned so the test can compare identity.
        Game.inventory.add(it, (byte) 1);
        return it;
    }

    @Test
    public void aStatsSpendPointsOnceEachAndDerivedValuesFollow() {
        Player2 p = Game.player;
        p.points = 2;
        int str = p.strength, vit = p.vitality, atk = p.attack, maxHp = p.maxHp;
        Widget w = open(0);
        assertTrue(w instanceof StatsPanel);
        // The first FIRE spends a point on the first row, then DOWN and FIRE spend the second one
        // on the next row.
        Emu.key(Emu.FIRE);
        Emu.keys(Emu.DOWN, Emu.FIRE);
        assertEquals(0, p.points);
        assertEquals(str + 1, p.strength);
        assertEquals(vit + 1, p.vitality);
        assertTrue(p.attack > atk && p.maxHp > maxHp);
        // Without points the panel only shows: confirm closes it and spends nothing.
        Emu.key(Emu.FIRE);
        assertNull(MainMenu2.instance.child);
        assertEquals(str + 1, p.strength);
    }

    @Test
    public void bInventoryGridShowsTheItemsAndTheirDetails() {
        Widget w = open(1);
        // Two RIGHTs select the third cell, inventory index 2.
        Emu.keys(Emu.RIGHT, Emu.RIGHT, Emu.FIRE);
        assertSame(Game.inventory.get(2), ((ItemSlot2) w.child).item);
        Emu.key(Emu.BACK);
        assertNull(w.child);
    }

    @Test
    public void cEquipmentListsEquipsClearsInspectsAndRefuses() {
        Player2 p = Game.player;
        // Kept so the weapon can be put back at the end.
        Gear sword = p.equippedAt((byte) 3);
        Item2 axe = give(1, 0);
        give(0, 1);                                      // Long Sword: level 4
        Item2 blade = give(0, 3);                         // Rune Blade: level 12 and a stone
        Widget w = open(2);
        Emu.keys(Emu.FIRE, Emu.FIRE);                    // slot 0 (cloak): nothing fits
        assertEquals(new String(text(42)), shown(w));
        Emu.key(Emu.FIRE);
        Emu.keys(Emu.DOWN, Emu.FIRE, Emu.FIRE);          // slot 3: the weapons
        ItemPanel list = (ItemPanel) w.child;
        // The weapon slot lists four entries.
        assertEquals(4, list.slots.length);
        Emu.keys(Emu.RIGHT, Emu.RIGHT, Emu.FIRE);
        // The third entry is refused with text 69 and nothing is equipped.
        assertEquals(new String(text(69)), shown(w));
        // Dismisses, reopens the list, moves to the axe and equips it.
        Emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        assertSame(axe, p.equippedAt((byte) 3));
        // The replaced weapon is marked unequipped with -1.
        assertEquals(-1, sword.equipped);
        Emu.keys(Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        assertSame(axe, ((ItemSlot2) w.child).item);
        Emu.key(Emu.BACK);
        p.level = 12;
        Emu.keys(Emu.FIRE, Emu.FIRE, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.FIRE);
        // Even at level 12 the blade is still refused, now with text 59.
        assertEquals(new String(text(59)), shown(w));
        Emu.key(Emu.FIRE);
        give(13, 0);
        Emu.keys(Emu.FIRE, Emu.FIRE, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.FIRE);
        // After give(13, 0), the same choice equips the blade.
        assertSame(blade, p.equippedAt((byte) 3));
        Emu.keys(Emu.FIRE, Emu.DOWN, Emu.FIRE);          // clear
        assertNull(p.equippedAt((byte) 3));
        // Leaving asks whether to keep the changes; FIRE keeps them and closes the panel.
        Emu.keys(Emu.BACK, Emu.FIRE);                    // keep
        assertNull(MainMenu2.instance.child);
        p.equip((byte) 3, sword);
        p.level = 1;
        // Restores the sword and level 1 and recomputes the derived stats for later tests.
        p.recalculate();
    }

    @Test
    public void dEquipmentBackUndoesWithOneItemASlot() {
        Player2 p = Game.player;
        Gear cap = p.equippedAt((byte) 1);
        Gear helm = (Gear) give(5, 0);
        Widget w = open(2);
        Emu.keys(Emu.RIGHT, Emu.FIRE, Emu.FIRE);         // slot 1: the caps
        ItemPanel list = (ItemPanel) w.child;
        // Steps right until the list entry holding the helm's inventory index is selected, at most
        // ten times.
        for (int i = 0; i < 10 && list.slots[i] != Game.inventory.items.indexOf(helm); i++) Emu.key(Emu.RIGHT);
        Emu.key(Emu.FIRE);
        assertSame(helm, p.equippedAt((byte) 1));
        assertEquals(-1, cap.equipped);
        // Back offers a choice; DOWN picks undo, which puts the cap back.
        Emu.keys(Emu.BACK, Emu.DOWN, Emu.FIRE);          // undo
        assertNull(MainMenu2.instance.child);
        assertSame(cap, p.equippedAt((byte) 1));
        assertEquals(-1, helm.equipped);
    }

    @Test
    public void eSkillsRaiseWithATokenShowInfoAndTakeAQuickKey() {
        Player2 p = Game.player;
        p.tokens = 1;
        SkillMenu w = (SkillMenu) open(3);
        assertTrue(w.leftSide);
        Emu.keys(Emu.FIRE, Emu.DOWN, Emu.FIRE);          // mastery 1: upgrade only
        // With mastery at 1 the list offers only the upgrade.
        assertEquals(1, ((OptionMenu) w.child).itemCount);
        Emu.key(Emu.FIRE);
        assertEquals(1, p.getCount(1));
        assertEquals(0, p.tokens);
        // With no token left, confirm opens no list.
        Emu.key(Emu.FIRE);                               // no token left: no list
        assertNull(w.child);
        Emu.keys(Emu.RIGHT, Emu.FIRE);                   // a passive: its info
        assertTrue(w.child instanceof ItemIconView);
        Emu.keys(Emu.BACK, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.RIGHT);
        assertFalse(w.leftSide);
        Emu.keys(Emu.FIRE, Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.FIRE); // first skill: set key 3
        // The first skill's code, 1, lands at quick key index 1.
        assertEquals(1, Game.quickKeys[1]);
    }

    @Test
    public void fGarrisonAddsAUnitWithATokenShowsInfoAndTakesAQuickKey() {
        City c = Game.player.capital;
        Game.player.tokens = 1;
        int n = c.counts[0];
        Widget w = open(4);
        Emu.keys(Emu.FIRE, Emu.FIRE);                    // upgrade
        assertEquals(n + 1, c.counts[0]);
        assertEquals(0, Game.player.tokens);
        // After the upgrade, info is the first entry.
        Emu.keys(Emu.FIRE, Emu.FIRE);                    // info, now the first entry
        assertTrue(w.child instanceof ItemIconView);
        Emu.keys(Emu.BACK, Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE); // key 9
        // The garrison code 10 is stored at index 3.
        assertEquals(10, Game.quickKeys[3]);
        // Restores the garrison count for later tests.
        c.counts[0] = (byte) n;
    }

    @Test
    public void gMovingAQuickKeyCodeClearsItsOldKey() {
        // Assigning code 2 to index 1 must clear index 0, which held it.
        Game.actionMenu.assignQuickKey(0, 2, false);
        Game.actionMenu.assignQuickKey(1, 2, false);
        assertArrayEquals(new byte[] {-1, 2, -1, -1}, Game.quickKeys);
    }

    @Test
    public void hInfoShowsEntriesTwoPagesAndLevelSuffix() throws Exception {
        // owned is private, so reflection is needed to mark entries 5 and 9.
        Field f = Game.class.getDeclaredField("owned");
        f.setAccessible(true);
        byte[] owned = (byte[]) f.get(null);
        owned[5] = 1;                                    // the hunting log, which counts kills
        owned[9] = 1;
        Game.playerX = 20;                               // beside the level-1 monster at (21, 1)
        Game.playerY = 1;
        Emu.key(Emu.RIGHT);
        // Attacks with up to ten confirms until the kill gives experience.
        for (int i = 0; i < 10 && Game.player.exp == 0; i++) Emu.key(Emu.FIRE);
        InfoPanel w = (InfoPanel) open(5);
        // Two entries, one for each owned index set above.
        assertEquals(2, w.itemCount);
        Field line = InfoPanel.class.getDeclaredField("lineOne");
        line.setAccessible(true);
        assertTrue(new String((byte[]) line.get(w)).endsWith("(1/15)"));
        assertTrue(w.expanded);
        // The expanded entry must draw something in this box.
        assertTrue(drawn(MainMenu2.originX - 28, MainMenu2.originY + 36, 176, 56));
        Emu.key(Emu.DOWN);
        assertFalse(w.expanded);
        Emu.key(Emu.RIGHT);
        assertEquals(1, w.selected);
        assertTrue(w.expanded);
    }

    @Test
    public void iStockShowsTheCatalogGrid() {
        Widget w = open(6);
        Emu.keys(Emu.RIGHT, Emu.FIRE);
        assertSame(Game.itemCatalog.get(1), ((ItemSlot2) w.child).item);
    }

    @Test
    public void zExitSavesShowsOptionsAndReturnsToTitle() {
        Game.gold = 4321;
        Widget w = open(7);
        Emu.key(Emu.FIRE);
        assertEquals(new String(text(70)), shown(w));
        // The exit saves at once; byte 2 of the slot must read 43 for 4321 gold.
        assertEquals(43, Game.saveSlots[Game.slotIndex][2]);
        Emu.keys(Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        // The options menu is opened from the game, not from the title.
        assertTrue(((OptionsMenu) w.child).fromGame);
        boolean music = AppHost.musicOn;
        // DOWN and RIGHT flip the music setting; BACK returns to the exit panel with its third row
        // still selected.
        Emu.keys(Emu.DOWN, Emu.RIGHT, Emu.BACK);
        assertEquals(!music, AppHost.musicOn);
        assertEquals(2, w.selected);
        // Answering no closes the question and stays in the menu (screen 5).
        Emu.keys(Emu.UP, Emu.FIRE, Emu.RIGHT, Emu.FIRE); // no
        assertNull(w.child);
        assertEquals(5, Game.screen);
        // Yes goes back to the title menu, screen 2.
        Emu.keys(Emu.FIRE, Emu.FIRE);                    // yes
        Emu.awaitScreen(2);
    }
}
