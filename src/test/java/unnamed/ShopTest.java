/*
 * Drives the shop, smithy and forge through the emulator by key presses and checks gold, held
 * counts, item fields and the message each action shows. The helpers build on each other: enter
 * places the player one cell left of a place and steps right into it, shopMode, smithy, upgrade
 * and recipe press the keys that reach one panel, and pick moves the focus to an item before
 * confirming. Game state is static and shared by every test, so inWorld resets gold, inventory and
 * catalog before each one, on the single game that start opens.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shop (screen 7), smithy (6) and forge (8), entered from the world's S, B and F cells. */
public class ShopTest {
    /**
     * Starts one game for the whole class; every test reuses it, which is why inWorld must undo
     * what the last test changed.
     */
    @BeforeClass
    public static void start() {
        Emu.newGame(0);
    }

    /** Each test starts in the world with 5000 gold, the equipped kit, 5 ore, 3 Wood and 3 Hide. */
    @Before
    public void inWorld() {
        // Backs out of whatever screen or nested panel the last test left open; the cap of eight
        // presses keeps a stuck screen from looping, and awaitScreen then fails the test if the
        // world was not reached.
        for (int i = 0; i < 8 && Game.screen != 3; i++) Emu.key(Emu.BACK);
        Emu.awaitScreen(3);
        Game.gold = 5000;
        // Walks from the end so removeItem does not shift the indices still to visit; it keeps
        // only Gear whose equipped is 0 or more.
        for (int i = Game.inventory.getCount() - 1; i >= 0; i--) {
            if (!(Game.inventory.get(i) instanceof Gear) || ((Gear) Game.inventory.get(i)).equipped < 0) Game.inventory.removeItem(i);
        }
        // Exactly 5 ore, which the smithy tests count down from, e.g. one repaired point leaves 4.
        give(20, 0, 5);
        // The catalog is refilled with three each of kind 21 levels 0 and 1, so the catalog test
        // can rely on entry 0 being level 0 and entry 1 level 1.
        Game.itemCatalog.items.removeAllElements();
        give(Game.itemCatalog, 21, 0, 3);
        give(Game.itemCatalog, 21, 1, 3);
    }

    /** Steps right onto cell (x, y), as a player does. */
    private static void enter(int x, int y, int screen) {
        Game.playerX = (byte) (x - 1);
        Game.playerY = (byte) y;
        Emu.key(Emu.RIGHT);
        Emu.awaitScreen(screen);
    }

    private static Item2 give(int kind, int level, int n) {
        return give(Game.inventory, kind, level, n);
    }

    private static Item2 give(Inventory to, int kind, int level, int n) {
        // A new item per call, so pick can find it by identity; the count is cast to byte, so n
        // above 127 would wrap.
        Item2 it = Item2.create((byte) kind, (byte) level, true, false);
        to.add(it, (byte) n);
        return it;
    }

    private static int held(int kind, int level) {
        // The tests expect -1 here for an item no longer held, e.g. a chip used by an upgrade.
        return Game.inventory.countOf((byte) kind, (byte) level);
    }

    /** Waits for the message (some results are made by the next paint), then checks its text. */
    private static void says(final Widget w, ResourceFile f, int i) {
        Emu.await("a message", new Emu.Cond() { public boolean ok() { return w.child instanceof MessageScreen; } });
        // Comparing as Strings makes a failure print both texts rather than two array references.
        assertEquals(new String(f.get(i)), new String(((MessageScreen) w.child).data));
    }

    /** Moves the focus of a list (down) or a grid (right) to it, then confirms. */
    private static void pick(Widget w, Item2 it) {
        // An ItemPanel is a grid stepped with RIGHT; anything else is cast to ItemListScreen and
        // stepped with DOWN.
        boolean grid = w instanceof ItemPanel;
        for (int i = 0; i < 28 && (grid ? ((ItemPanel) w).itemAt(w.selected) : ((ItemListScreen) w).itemAt(w.selected)) != it; i++) {
            Emu.key(grid ? Emu.RIGHT : Emu.DOWN);
        }
        // FIRE comes even if 28 presses never reached the item, so a missing item shows up in a
        // later assertion, not here.
        Emu.key(Emu.FIRE);
    }

    private static ShopPanel shopMode(int mode) {
        // Needs the shop menu on screen: FIRE, mode DOWN presses and FIRE open the mode's panel,
        // which is then the menu's child.
        Emu.key(Emu.FIRE);
        for (int i = 0; i < mode; i++) Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        return (ShopPanel) ShopMenu.instance.child;
    }

    /** The smithy with it picked and the focus on Repair. */
    private static UpgradeScreen2 smithy(Item it) {
        enter(5, 2, 6);
        Emu.keys(Emu.FIRE, Emu.FIRE);
        UpgradeScreen2 s = UpgradeScreen2.instance;
        // Two FIREs from the smithy's entry reach its item list; the DOWN after the pick is what
        // puts the focus on Repair for repair's FIRE.
        pick(s.child, it);
        Emu.key(Emu.DOWN);
        return s;
    }

    /** Repairs with the next roll (1..100) set. */
    private static void repair(int roll) throws Exception {
        // The roll is drawn from a private static Random in NumberDraw, reached by reflection.
        Field f = NumberDraw.class.getDeclaredField("random");
        f.setAccessible(true);
        // Searches for the first seed whose first nextInt(100) + 1 equals roll; a roll outside
        // 1..100 never matches, so the loop would not end.
        long seed = 0;
        while (new Random(seed).nextInt(100) + 1 != roll) seed++;
        ((Random) f.get(null)).setSeed(seed);
        Emu.key(Emu.FIRE);
    }

    /** The forge's upgrade with it (if any) picked and the focus on the material row. */
    private static UpgradeScreen upgrade(Item it) {
        enter(2, 6, 8);
        // Three FIREs from the forge's entry reach the upgrade screen; with null nothing is
        // picked, which refusals uses to read the message shown on opening.
        Emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE);
        UpgradeScreen u = (UpgradeScreen) StartupScreen.instance.child;
        if (it != null) {
            pick(u.child, it);
            Emu.key(Emu.DOWN);
        }
        return u;
    }

    private static UpgradeScreen3 recipe(Item2 r) {
        enter(2, 6, 8);
        // DOWN then FIRE from the forge reaches the UpgradeScreen3 the cast expects, where upgrade
        // presses FIRE three times; a null r picks nothing.
        Emu.keys(Emu.DOWN, Emu.FIRE);
        UpgradeScreen3 c = (UpgradeScreen3) StartupScreen.instance.child;
        if (r != null) pick(c.child, r);
        return c;
    }

    @Test
    public void shopSellsOnePieceInModesZeroAndOneWithFiveTabsEach() {
        enter(2, 2, 7);
        for (int mode = 0; mode < 2; mode++) {
            ShopPanel p = shopMode(mode);
            // From tab 0 five RIGHT presses visit 1, 2, 3, 4 and back to 0, which t % 5 matches;
            // every tab must list something.
            for (int t = 1; t <= 5; t++) {
                Emu.key(Emu.RIGHT);
                assertEquals(t % 5, p.category);
                assertTrue(p.listSize > 0);
            }
            // LEFT from tab 0 wraps to the last tab, 4.
            Emu.key(Emu.LEFT);
            assertEquals("left wraps", 4, p.category);
            if (mode == 0) {
                // In mode 0 the first entry of tab 4 is bought with two FIREs; gold must drop by
                // exactly its price and one must be held.
                Item2 first = (Item2) ShopMenu.itemLists[4].elementAt(0);
                Emu.keys(Emu.FIRE, Emu.FIRE);
                says(p, ShopMenu.store, 20);
                assertEquals(5000 - first.price, Game.gold);
                assertEquals(1, held(first.kind, first.level));
                // FIRE dismisses the message and BACK leaves the panel, so the next loop pass can
                // open mode 1 from the shop menu.
                Emu.keys(Emu.FIRE, Emu.BACK);
            }
        }
    }

    @Test
    public void shopSellsAQuantityOfGoodsFromOneToNinetyNine() {
        // With 1000 gold, 99 of the item cannot be paid for; message 18 after confirming 99 is the
        // same one refusals gets with 10 gold.
        Game.gold = 1000;
        enter(2, 2, 7);
        ShopPanel p = shopMode(2);
        // Mode 2 has a single tab, so LEFT stays on 0.
        Emu.key(Emu.LEFT);
        assertEquals("one tab", 0, p.category);
        // Seven DOWN presses reach the eighth row, the ore that the purchase below adds to the 5
        // already held.
        for (int i = 0; i < 7; i++) Emu.key(Emu.DOWN);
        Emu.keys(Emu.FIRE, Emu.FIRE, Emu.LEFT);
        QuantityPanel q = (QuantityPanel) p.child;
        // The quantity starts at 1 and ten UP presses must land on 99, the top of the range in the
        // test's name.
        assertEquals(1, q.selected);
        for (int i = 0; i < 10; i++) Emu.key(Emu.UP);
        assertEquals(99, q.selected);
        Emu.key(Emu.FIRE);
        says(p, ShopMenu.store, 18);
        // After the refusal the keys buy a quantity of 12 ore: 1000 - 12 * 50 = 400 gold and 5 +
        // 12 = 17 ore.
        Emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE, Emu.UP, Emu.RIGHT, Emu.FIRE);
        assertEquals("12 ore at 50", 400, Game.gold);
        assertEquals(17, held(20, 0));
    }

    @Test
    public void catalogRowOpensTheTradeListOrSaysThereIsNothing() {
        enter(2, 2, 7);
        ShopMenu m = ShopMenu.instance;
        // DOWN reaches the shop menu's second row (selected 1 after returning); the keys then sell
        // two of the three catalog Wood at half of 20 each, 5000 + 2 * 10 = 5020.
        Emu.keys(Emu.DOWN, Emu.FIRE, Emu.FIRE, Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        assertTrue(m.child instanceof ItemSlotMenu);
        assertEquals("two Wood at half of 20", 5020, Game.gold);
        assertEquals(1, Game.itemCatalog.get(0).count);
        Emu.keys(Emu.FIRE, Emu.BACK);
        assertTrue(m.child == null && m.selected == 1);
        // With entry 1 removed only the Wood, count 1, is left, and confirming the row now shows
        // message 23 instead of the list.
        Game.itemCatalog.removeItem(1);
        Emu.key(Emu.FIRE);
        says(m, ShopMenu.store, 23);
    }

    @Test
    public void smithyRepairsOnePointForOreAndGold() throws Exception {
        Item axe = (Item) give(1, 0, 1);
        UpgradeScreen2 s = smithy(axe);
        // Roll 100, the highest, still repairs this new axe; one point costs 100 gold and one ore,
        // 5000 - 100 and 5 - 1.
        repair(100);
        says(s, s.strings, 9);
        assertEquals(1, axe.durability);
        assertEquals(4900, Game.gold);
        assertEquals(4, held(20, 0));
    }

    @Test
    public void forgeUpgradesPaysAndSaves() {
        Item axe = (Item) give(1, 0, 1);
        Item2 chip = give(13, 0, 1);
        UpgradeScreen u = upgrade(axe);
        Emu.key(Emu.FIRE);
        pick(u.child, chip);
        // The slot's old array is kept so the check below proves the upgrade saved by storing a
        // new array, not by writing into the old one.
        byte[] saved = Game.saveSlots[Game.slotIndex];
        Emu.keys(Emu.DOWN, Emu.FIRE);
        says(u, u.text, 14);
        assertEquals(4, axe.slotLevels[0]);
        assertEquals(4000, Game.gold);
        // The chip is used up: one held, none left.
        assertEquals(-1, held(13, 0));
        assertNotSame(saved, Game.saveSlots[Game.slotIndex]);
        assertEquals(40, Game.saveSlots[Game.slotIndex][2]);
    }

    @Test
    public void forgeMakesARecipeForItsIngredientsAnd1000GoldNot999() {
        final UpgradeScreen3 c = recipe(give(23, 0, 1));
        // count 2 with both slots at 0 or more is how the screen shows both ingredients held.
        assertTrue("both held", c.count == 2 && c.slots[0] > -1 && c.slots[1] > -1);
        // 999 is one short of the 1000 cost and gives message 12; with 1000 the recipe is made and
        // gold ends at exactly 0.
        Game.gold = 999;
        Emu.key(Emu.FIRE);
        says(c, c.store, 12);
        Game.gold = 1000;
        Emu.keys(Emu.FIRE, Emu.FIRE);
        // Making the recipe runs over frames, so the test waits for stage 4 instead of checking at
        // once.
        Emu.await("the recipe made", new Emu.Cond() { public boolean ok() { return c.stage == 4; } });
        assertEquals(0, Game.gold);
        assertEquals(1, held(8, 0));
        assertEquals(-1, held(23, 0));
        // One catalog Wood is used, 3 - 1 = 2, the recipe is gone and item kind 8 is held; one
        // more FIRE then returns to the world.
        assertEquals(2, Game.itemCatalog.countOf((byte) 21, (byte) 0));
        Emu.key(Emu.FIRE);
        assertEquals(3, Game.screen);
    }

    @Test
    public void costsPerLevelAndAnEnchant() {
        Item axe = (Item) give(1, 0, 1);
        axe.durability = 3;
        UpgradeScreen2 s = smithy(axe);
        // Across the tests the next point's number sets its price: point 1 costs 1 ore and 100
        // gold, point 4 (durability 3) costs 4 and 400, point 5 costs 5 and 500.
        assertEquals("ore", 4, s.nextCount);
        assertEquals(400, s.costValue);
        Emu.key(Emu.BACK);
        // Each material replaces the last and the cost follows it: chip levels 0, 1, 2 at 1000,
        // 5000, 10000, kind 18 at 3000; only kind 18 is applied, so 5000 - 3000 = 2000.
        Item2[] m = {give(13, 0, 1), give(13, 1, 1), give(13, 2, 1), give(18, 0, 1)};
        int[] cost = {1000, 5000, 10000, 3000};
        UpgradeScreen u = upgrade(axe);
        for (int i = 0; i < m.length; i++) {
            Emu.key(Emu.FIRE);
            pick(u.child, m[i]);
            assertEquals(cost[i], u.cost);
        }
        Emu.keys(Emu.DOWN, Emu.FIRE);
        says(u, u.text, 14);
        assertEquals(1, ((ArmorItem) axe).enchantA);
        assertEquals(2000, Game.gold);
        assertEquals(-1, held(18, 0));
    }

    @Test
    public void repairFailsWhenTheRollPassesTheThreshold() throws Exception {
        Item axe = (Item) give(1, 0, 1);
        // Durability 4 makes the next point the fifth, which the test's message says succeeds only
        // on rolls up to 50; the extra 5 ore give 10, enough to pay 5 twice.
        axe.durability = 4;
        give(20, 0, 5);
        UpgradeScreen2 s = smithy(axe);
        repair(51);
        says(s, s.strings, 12);
        // A failure still takes 500 gold and 5 ore and clears selectedItem, so the axe must be
        // picked again before the second try.
        assertTrue("4/5 fails above 50", axe.durability == 4 && s.selectedItem == null);
        assertEquals(4500, Game.gold);
        assertEquals(5, held(20, 0));
        Emu.keys(Emu.FIRE, Emu.UP, Emu.FIRE);
        pick(s.child, axe);
        Emu.key(Emu.DOWN);
        repair(50);
        says(s, s.strings, 9);
        assertEquals(5, axe.durability);
    }

    @Test
    public void refusals() {
        Game.gold = 10;
        enter(2, 2, 7);
        ShopPanel p = shopMode(0);
        Emu.keys(Emu.FIRE, Emu.FIRE);
        // Ten gold buys nothing in mode 0, giving message 18 as in the quantity test.
        says(p, ShopMenu.store, 18);
        while (Game.inventory.getCount() < Inventory.ROOM) give(1, 0, 1);
        Game.gold = 5000;
        Emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE);
        says(p, Resources.commonText, 7);
        // Called directly to reset the state between the shop and smithy halves of this test.
        inWorld();
        Game.inventory.removeItem(Game.inventory.getCount() - 1);
        enter(5, 2, 6);
        UpgradeScreen2 s = UpgradeScreen2.instance;
        Emu.keys(Emu.FIRE, Emu.FIRE);
        says(s, s.strings, 13);
        Item axe = (Item) give(1, 0, 1);
        Emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE, Emu.DOWN, Emu.FIRE);
        says(s, s.strings, 10);
        give(20, 0, 5);
        // 99 gold is one short of the 100 the new axe's first point costs, so message 11 follows
        // now that ore is held.
        Game.gold = 99;
        Emu.keys(Emu.FIRE, Emu.FIRE);
        says(s, s.strings, 11);
        Emu.keys(Emu.FIRE, Emu.BACK);
        // The axe is marked equipped only for the forge's opening message and set back to -1
        // before the next keys.
        axe.equipped = 3;
        UpgradeScreen u = upgrade(null);
        says(u, u.text, 10);
        axe.equipped = -1;
        Emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE, Emu.DOWN, Emu.FIRE);
        says(u, u.text, 11);
        Item2 chip = give(13, 0, 1);
        Emu.keys(Emu.FIRE, Emu.FIRE);
        pick(u.child, chip);
        Emu.keys(Emu.DOWN, Emu.FIRE);
        says(u, u.text, 12);
        inWorld();
        UpgradeScreen3 c = recipe(null);
        // With no recipe picked message 17 shows, and the test checks that FIRE then returns to
        // the world.
        says(c, c.store, 17);
        Emu.key(Emu.FIRE);
        assertEquals("any key leaves", 3, Game.screen);
    }
}
