/*
 * Checks the item model through Inventory and Item2 alone, with no screen or connection. It covers
 * how stacks merge and fill the room, and how counts and indices report absence with -1 or null.
 * It also covers how equipped slots map to inventory positions, and how every item class
 * round-trips through its bytes. Each test builds its own Inventory, so no state passes between
 * them. The casts on make()'s result rely on Item2.create returning the subclass that fits the
 * kind.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModelTest {

    /**
     * Builds an item of the given kind and level, with create's two flags fixed as true and false;
     * callers cast the result, so a kind that gives another class fails at the cast.
     */
    private static Item2 make(int kind, int level) {
        return Item2.create((byte) kind, (byte) level, true, false);
    }

    @Test
    public void stacksMergeAndRoomIsCounted() {
        Inventory inv = new Inventory();
        // Two adds of the same kind and level merge: 3 + 4 gives one entry of 7.
        inv.add(make(22, 0), (byte) 3);
        inv.add(make(22, 0), (byte) 4);
        assertEquals(1, inv.getCount());
        assertEquals(7, inv.get(0).count);
        // With 7 held, 92 more fit and 93 do not, so a stack tops out at 7 + 92 = 99.
        assertTrue(inv.canAdd((byte) 22, (byte) 0, 92));
        assertFalse(inv.canAdd((byte) 22, (byte) 0, 93));
        // Kind 0 does not stack: adding 2 raises the entry count from 1 to 3, one entry per unit.
        inv.add(make(0, 0), (byte) 2);
        assertEquals(3, inv.getCount());
        // Fills the remaining room with single units of kind 5 until getCount reaches
        // Inventory.ROOM.
        while (inv.getCount() < Inventory.ROOM) {
            inv.add(make(5, 0), (byte) 1);
        }
        // A full room refuses kind 5 and kind 20, which would need a new entry, yet still accepts
        // kind 22, which merges into its stack of 7.
        assertFalse(inv.canAdd((byte) 5, (byte) 0, 1));
        assertFalse(inv.canAdd((byte) 20, (byte) 0, 1));
        assertTrue(inv.canAdd((byte) 22, (byte) 0, 1));
    }

    @Test
    public void useAndCountOfGiveMinusOneForNone() {
        Inventory inv = new Inventory();
        // An empty inventory reports -1 from both lookups, not 0.
        assertEquals(-1, inv.countOf((byte) 20, (byte) 0));
        assertEquals(-1, inv.indexOfKey((byte) 20, (byte) 0));
        inv.add(make(21, 0), (byte) 1);
        inv.add(make(20, 0), (byte) 5);
        assertEquals(5, inv.countOf((byte) 20, (byte) 0));
        // Index 1, because the kind 21 entry was added first and holds index 0.
        assertEquals(1, inv.indexOfKey((byte) 20, (byte) 0));
        inv.use((byte) 20, (byte) 0, (byte) 2);
        assertEquals(3, inv.countOf((byte) 20, (byte) 0));
        // Using the last 3 of 3 removes the entry, so the count lookup goes back to -1 and only
        // the kind 21 entry remains.
        inv.use((byte) 20, (byte) 0, (byte) 3);
        assertEquals(-1, inv.countOf((byte) 20, (byte) 0));
        assertEquals(1, inv.getCount());
        // removeItem takes an index and an amount; taking the single unit at index 0 empties the
        // inventory.
        inv.removeItem(0, 1);
        assertEquals(0, inv.getCount());
    }

    @Test
    public void getOutOfRangeIsNull() {
        Inventory inv = new Inventory();
        inv.add(make(20, 0), (byte) 1);
        // With one entry only index 0 is valid, so both neighbours give null; getList with level
        // -1 gives null too.
        assertNull(inv.get(-1));
        assertNull(inv.get(1));
        assertNull(inv.getList((byte) 23, (byte) -1));
    }

    @Test
    public void defaultIdsFollowEquippedSlots() {
        Inventory inv = new Inventory();
        inv.add(make(22, 0), (byte) 1);
        Gear sword = (Gear) make(0, 0);
        Gear cap = (Gear) make(5, 0);
        inv.add(sword, (byte) 1);
        inv.add(cap, (byte) 1);
        // equipped holds the slot an item sits in; equippedIndices turns this around, giving for
        // each slot the inventory index or -1.
        sword.equipped = 3;
        cap.equipped = 1;
        // Seven slots: slot 3 holds the sword at index 1, slot 1 the cap at index 2, and the rest
        // -1.
        assertArrayEquals(new byte[] {-1, 2, -1, 1, -1, -1, -1}, inv.equippedIndices());
    }

    @Test
    public void everyItemClassSurvivesItsBytes() {
        ArmorItem sword = (ArmorItem) Item2.create((byte) 0, (byte) 1, true, true);
        sword.durability = 2;
        sword.enchantA = 3;
        // A slotLevels entry holds two numbers packed into one byte by NumberDraw.combine.
        sword.slotLevels[1] = (byte) NumberDraw.combine(2, 7);
        sword.count = 1;
        Item helm = (Item) make(5, 2);
        helm.durability = 4;
        Attributes ring = (Attributes) Item2.create((byte) 11, (byte) 2, true, true);
        Recipe recipe = (Recipe) make(23, 1);
        recipe.count = 2;
        Item2 potion = make(22, 1);
        potion.count = 42;
        Item2[] all = {sword, helm, ring, recipe, potion};
        // For each class, the encoding must fit in 127 bytes, start with the big-endian itemId,
        // decode to the same class and re-encode to the same bytes.
        for (int i = 0; i < all.length; i++) {
            byte[] b = all[i].toBytes();
            // 127 is the most a signed length byte can carry, and OnlineTest's put() writes the
            // length in one byte.
            assertTrue(b.length <= 127);
            assertEquals(all[i].itemId, NumberDraw.readInt(b, 0));
            Item2 copy = Item2.fromBytes(b);
            assertSame(all[i].getClass(), copy.getClass());
            assertArrayEquals(b, copy.toBytes());
            // The price is recomputed on decoding, so it must equal calcPrice of the original.
            assertEquals(Item2.calcPrice(all[i]), copy.price);
            // Dropping the final byte must make fromBytes give null rather than a partial item.
            byte[] cut = new byte[b.length - 1];
            System.arraycopy(b, 0, cut, 0, cut.length);
            assertNull(Item2.fromBytes(cut));
        }
        byte[] unknown = potion.toBytes();
        // Byte 5 is overwritten with 99, a value that makes decoding give null.
        unknown[5] = 99;
        assertNull(Item2.fromBytes(unknown));
    }

    @Test
    public void priceFollowsState() {
        // Each change of state must raise calcPrice above the value before it: first durability,
        // then a slot level, then enchantB.
        ArmorItem sword = (ArmorItem) make(0, 0);
        int base = Item2.calcPrice(sword);
        sword.durability = 3;
        int repaired = Item2.calcPrice(sword);
        assertTrue(repaired > base);
        sword.slotLevels[0] = (byte) NumberDraw.combine(0, 4);
        int stoned = Item2.calcPrice(sword);
        assertTrue(stoned > repaired);
        sword.enchantB = 1;
        assertTrue(Item2.calcPrice(sword) > stoned);
    }
}
