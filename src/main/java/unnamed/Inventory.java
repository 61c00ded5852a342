/*
 * Tracks entries in a Vector whose indices are shared with the grids and with selected. For that
 * reason, every removal goes through removeItem, which shifts selected down or clears it. Kinds
 * above 12 merge by (kind, level), and lower kinds take one entry per unit. add does not test room
 * itself; canAdd is that test. write and read use the same format: a count, then for each entry
 * its equip slot, length and bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A table of items (Game.inventory, Game.itemCatalog). Gear takes one entry per unit; other kinds
 * stack by (kind, level) up to STACK. ROOM entries fit the 7x4 grids. selected is the HUD's
 * quick-use entry (a potion, kind 22), -1 when none.
 */
public final class Inventory {
    public static final int ROOM = 28;
    public static final int STACK = 99;

    public Vector items = new Vector();
    public byte selected = -1;

    /** True when the kind is kept in Game.inventory, false for Game.itemCatalog (trade goods). */
    public static boolean isCardId(byte kind) {
        // Only kind 21 maps to false.
        return kind != 21;
    }

    private static boolean stacks(int kind) {
        // Kinds up to 12 never stack, so each unit is its own entry.
        return kind > 12;
    }

    public int getCount() {
        return items.size();
    }

    /** Entry i, or null when i is out of range. */
    public Item2 get(int i) {
        // This also covers selected == -1, so getCurrent returns null when nothing is selected.
        return i < 0 || i >= items.size() ? null : (Item2) items.elementAt(i);
    }

    /** Indices of the entries of kind k1 or k2, or null when there are none. */
    public byte[] getList(byte k1, byte k2) {
        byte[] found = new byte[items.size()];
        int n = 0;
        for (int i = 0; i < items.size(); i++) {
            byte k = get(i).kind;
            if (k == k1 || k == k2) {
                found[n++] = (byte) i;
            }
        }
        if (n == 0) {
            return null;
        }
        byte[] list = new byte[n];
        System.arraycopy(found, 0, list, 0, n);
        return list;
    }

    /** Index of the first entry of that key, or -1. */
    public byte indexOfKey(byte kind, byte level) {
        for (int i = 0; i < items.size(); i++) {
            Item2 it = get(i);
            if (it.kind == kind && it.level == level) {
                return (byte) i;
            }
        }
        return -1;
    }

    /** Units held of that key, or -1 when none. */
    public byte countOf(byte kind, byte level) {
        int n = 0;
        for (int i = 0; i < items.size(); i++) {
            Item2 it = get(i);
            if (it.kind == kind && it.level == level) {
                n += it.count;
            }
        }
        // Sums every entry of the key and clamps at 127 so the total fits a byte; an absent key
        // gives -1, not 0.
        return n == 0 ? -1 : (byte) Math.min(n, 127);
    }

    /** True when n more units of that key fit: in its stack, or in free entries. */
    public boolean canAdd(byte kind, byte level, int n) {
        if (stacks(kind)) {
            int i = indexOfKey(kind, level);
            if (i >= 0) {
                // A stack of 95 takes 4 more (99) but not 5 (100).
                return get(i).count + n <= STACK;
            }
            // A new stack needs a free entry.
            return items.size() < ROOM && n <= STACK;
        }
        // Gear needs one entry per unit: with 26 entries, 2 fit but 3 (29) do not.
        return items.size() + n <= ROOM;
    }

    /** Adds n units of it: onto the stack of its key, or as new entries (one per unit of gear). */
    public void add(Item2 it, byte n) {
        if (stacks(it.kind)) {
            int i = indexOfKey(it.kind, it.level);
            if (i >= 0) {
                get(i).count += n;
                return;
            }
            it.count = n;
            items.addElement(it);
            return;
        }
        // Count is fixed at 1 before the snapshot is taken. Each extra unit is rebuilt from those
        // bytes, so every entry is a separate object.
        it.count = 1;
        byte[] copy = it.toBytes();
        items.addElement(it);
        for (int k = 1; k < n; k++) {
            items.addElement(Item2.fromBytes(copy));
        }
    }

    /** Takes n units of that key, dropping entries that reach 0. */
    public void use(byte kind, byte level, byte n) {
        // i is not advanced after a removal, because the next entry shifts into i. With 5 taken
        // from entries of 3 and 4, the first is dropped and the second keeps 2. Asking for more
        // than is held takes everything there is.
        for (int i = 0; i < items.size() && n > 0; ) {
            Item2 it = get(i);
            if (it.kind == kind && it.level == level) {
                int take = Math.min(n, it.count);
                n -= take;
                it.count -= take;
                if (it.count <= 0) {
                    removeItem(i);
                    continue;
                }
            }
            i++;
        }
    }

    public void removeItem(int i) {
        items.removeElementAt(i);
        // Dropping an entry before the selected one moves selected down one to keep it on the same
        // item. Dropping the selected entry clears it.
        if (selected > i) {
            selected--;
        } else if (selected == i) {
            selected = -1;
        }
    }

    /** Takes n units off entry i, dropping it at 0. */
    public void removeItem(int i, int n) {
        Item2 it = get(i);
        it.count -= n;
        if (it.count <= 0) {
            removeItem(i);
        }
    }

    public void setCount(int i, int n) {
        get(i).count = n;
    }

    /** Selects the next quick-use entry after the selected one, wrapping; -1 when none. */
    public void selectNextPotion() {
        int size = items.size();
        // From selected -1, k = 1 starts at index 0. k = size comes back to the current entry, so
        // a lone potion stays selected. An empty table skips the loop and leaves -1.
        for (int k = 1; k <= size; k++) {
            int i = (selected + k) % size;
            if (get(i).kind == 22) {
                selected = (byte) i;
                return;
            }
        }
        selected = -1;
    }

    public Item2 getCurrent() {
        return get(selected);
    }

    /** For each equip slot 0..6, the index of the entry equipped there, or -1. */
    public byte[] equippedIndices() {
        byte[] ids = {-1, -1, -1, -1, -1, -1, -1};
        for (int i = 0; i < items.size(); i++) {
            Item2 it = get(i);
            if (it instanceof Gear && ((Gear) it).equipped >= 0) {
                // If two gear entries name the same slot, the later index wins.
                ids[((Gear) it).equipped] = (byte) i;
            }
        }
        return ids;
    }

    /** Each entry as its equip slot, then its length-prefixed bytes. */
    public void write(DataOutputStream out) throws IOException {
        out.writeShort(items.size());
        for (int i = 0; i < items.size(); i++) {
            Item2 it = get(i);
            out.writeByte(it instanceof Gear ? ((Gear) it).equipped : -1);
            byte[] b = it.toBytes();
            // The length is one byte, read back unsigned, so only lengths up to 255 round-trip.
            out.writeByte(b.length);
            out.write(b);
        }
    }

    /** Replaces the entries with those write stored; unknown keys are dropped. */
    public void read(DataInputStream in) throws IOException {
        items.removeAllElements();
        // Old indices no longer hold, so the selection is cleared.
        selected = -1;
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            byte slot = in.readByte();
            byte[] b = new byte[in.readUnsignedByte()];
            in.readFully(b);
            // Unreadable entries are skipped, so the new indices can be fewer than n. The stored
            // slot is applied only to gear.
            Item2 it = Item2.fromBytes(b);
            if (it != null) {
                if (it instanceof Gear) {
                    ((Gear) it).equipped = slot;
                }
                items.addElement(it);
            }
        }
    }
}
