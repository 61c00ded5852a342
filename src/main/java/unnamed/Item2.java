/*
 * Loads the item data file once into an ordered list and a table keyed by kind and level, then
 * builds items from it. create picks the subclass by kind, fills the shared fields, lets the
 * subclass's init read its values and prices the result with calcPrice. loadAll turns every line
 * that names a shop list into a template. toBytes and fromBytes carry an item as a fixed header
 * followed by whatever writeState and readState add, and fromBytes rebuilds from the template
 * before reading that state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An inventory entry, shop template or server item, keyed by (kind, level). The item data file
 * /t/items has one line per key: "kind level shop price values...,Name,Description", where shop
 * is the ShopMenu list (mode*5+category, -1 none) and the values depend on the kind.
 */
public class Item2 {
    public byte[] name;
    public byte[] description;
    public byte kind;
    public byte level;
    public int count = 1;
    public int price;
    public int itemId;

    /** Data lines in file order, each {int[] numbers, byte[] name, byte[] description}. */
    private static Vector rows;
    private static Hashtable byKey;

    /** The data line of a key, or null when the file has none. */
    static Object[] row(int kind, int level) {
        // Loads on the first call only; every later call just looks up the key, so the file is
        // read once per run.
        if (rows == null) {
            rows = new Vector();
            byKey = new Hashtable();
            ResourceFile file = new ResourceFile("/t/items");
            for (int i = 0; i < file.size(); i++) {
                String line = new String(file.get(i));
                // Everything before the first comma is the numbers; a line with no comma is
                // skipped.
                int a = line.indexOf(',');
                if (a < 0) {
                    continue;
                }
                // The name ends at the second comma and the description takes the rest of the
                // line, commas included.
                int b = line.indexOf(',', a + 1);
                Vector parts = new Vector();
                String numbers = line.substring(0, a).trim();
                int start = 0;
                // Splits on single spaces and skips the empty tokens that repeated spaces leave,
                // so "5  3 -1 40" gives {5, 3, -1, 40}.
                while (start < numbers.length()) {
                    int end = numbers.indexOf(' ', start);
                    if (end < 0) {
                        end = numbers.length();
                    }
                    if (end > start) {
                        parts.addElement(numbers.substring(start, end));
                    }
                    start = end + 1;
                }
                int[] v = new int[parts.size()];
                for (int k = 0; k < v.length; k++) {
                    v[k] = Integer.parseInt((String) parts.elementAt(k));
                }
                // With no second comma the name runs to the end of the line and the description is
                // null, the same as for an empty description.
                String text = b < 0 ? "" : line.substring(b + 1);
                Object[] r = {v, line.substring(a + 1, b < 0 ? line.length() : b).getBytes(),
                        text.length() == 0 ? null : text.getBytes()};
                rows.addElement(r);
                // The key puts kind in the high bits and the level's low byte below it, so kind 5
                // level 3 gives 1283. A repeated key stays twice in rows, but lookups find the
                // later line.
                byKey.put(new Integer(v[0] << 8 | v[1] & 255), r);
            }
        }
        return (Object[]) byKey.get(new Integer(kind << 8 | level & 255));
    }

    /** The numbers of a key's data line: kind, level, shop, price, then the kind's values. */
    static int[] stats(int kind, int level) {
        // An unknown key has no row, so this throws NullPointerException rather than returning
        // null.
        return (int[]) row(kind, level)[0];
    }

    /**
     * A new item of that key, of the class its kind needs, or null for an unknown key. fresh gives
     * it a new itemId (a bought or made item); rolled rolls its rarity, element and bonuses (a
     * crafted item). Templates and copies pass false for both.
     */
    public static Item2 create(byte kind, byte level, boolean fresh, boolean rolled) {
        Object[] r = row(kind, level);
        if (r == null) {
            return null;
        }
        Item2 it;
        // Kind ranges choose the class: 0 to 4 ArmorItem, 5 to 10 Item, 11 and 12 Attributes, 23
        // Recipe, and any other kind a plain Item2.
        if (kind <= 4) {
            it = new ArmorItem();
        } else if (kind <= 10) {
            it = new Item();
        } else if (kind <= 12) {
            it = new Attributes();
        } else if (kind == 23) {
            it = new Recipe();
        } else {
            it = new Item2();
        }
        it.kind = kind;
        it.level = level;
        it.name = (byte[]) r[1];
        it.description = (byte[]) r[2];
        // init runs after kind, level and the texts are set, and the price only after init,
        // because calcPrice reads the state init fills.
        it.init((int[]) r[0], rolled);
        if (fresh) {
            // The range starts at 1, so a fresh item never gets 0, the itemId that templates and
            // copies keep until it is set.
            it.itemId = NumberDraw.randomBetween(1, 0x7ffffffe);
        }
        it.price = calcPrice(it);
        return it;
    }

    /** Sets the kind's values from its data line (v[4] onward). */
    void init(int[] v, boolean rolled) {
    }

    /**
     * The price from the item's state: the data price, raised by rarity, bonuses, stones,
     * durability and enchants.
     */
    public static int calcPrice(Item2 it) {
        int p = stats(it.kind, it.level)[3];
        if (it instanceof Gear) {
            Gear g = (Gear) it;
            // Each step adds to the running total, so later steps scale earlier ones. Data price
            // 100 with rarity 2 gives 200, a bonus of 1 adds 50, and a stone level of 0x23 adds
            // (2+1)*300. Durability 4 then adds 4/10 of the 1150 so far, giving 1610.
            p += p * g.rarity / 2;
            // bonuses and slotLevels must each hold at least five entries.
            for (int s = 0; s < 5; s++) {
                p += g.bonuses[s] * 50;
                if (g.slotLevels[s] > 0) {
                    p += ((g.slotLevels[s] >> 4) + 1) * 300;
                }
            }
            if (it instanceof Item) {
                p += p * ((Item) it).durability / 10;
            }
            if (it instanceof ArmorItem) {
                ArmorItem a = (ArmorItem) it;
                p += (a.enchantA + a.enchantB) * 250 + a.sockets * 100;
            }
        }
        return p;
    }

    /** Fills ShopMenu.itemLists (15 lists, mode*5+category) with the templates the data lists. */
    public static void loadAll() {
        Vector[] lists = new Vector[15];
        for (int i = 0; i < 15; i++) {
            lists[i] = new Vector();
        }
        // Called only so that the file gets loaded; its result is ignored.
        row(0, 0);
        for (int i = 0; i < rows.size(); i++) {
            int[] v = (int[]) ((Object[]) rows.elementAt(i))[0];
            // v[2] is the list index, -1 for none, and must be below 15.
            if (v[2] >= 0) {
                lists[v[2]].addElement(create((byte) v[0], (byte) v[1], false, false));
            }
        }
        ShopMenu.itemLists = lists;
    }

    /**
     * The item written by toBytes, or null for an unknown key or data too short.
     */
    public static Item2 fromBytes(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int id = in.readInt();
            byte kind = in.readByte();
            byte level = in.readByte();
            // Starts from the template for the key, then overwrites the id, the count and the
            // class's state with what was stored.
            Item2 it = create(kind, level, false, false);
            if (it == null) {
                return null;
            }
            it.itemId = id;
            it.count = in.readInt();
            it.readState(in);
            // Recomputed because the stored state can differ from the template's, and the price
            // depends on it.
            it.price = calcPrice(it);
            return it;
        } catch (IOException e) {
            return null;
        }
    }

    /** itemId (first, as the server matches it), kind, level, count, then the class's state. */
    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // The same order fromBytes reads: int id, byte kind, byte level, int count, then the
            // subclass state. Changing one side breaks the other.
            out.writeInt(itemId);
            out.writeByte(kind);
            out.writeByte(level);
            out.writeInt(count);
            writeState(out);
        } catch (IOException e) {
            // a byte array stream does not fail
        }
        return bytes.toByteArray();
    }

    /**
     * A hook for subclasses to append their fields after the header. Each calls super first, as
     * Item does, and readState must read the fields back in the same order.
     */
    void writeState(DataOutputStream out) throws IOException {
    }

    void readState(DataInputStream in) throws IOException {
    }
}
