/*
 * Builds a weapon from its data row. The attack range is derived from that row and from state that
 * is saved with the item. writeState and readState add sockets and the two enchant levels after
 * the fields of Item, in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A weapon (kinds 0..4): an attack range raised by durability and the two enchants, with a
 * modifier and sockets rolled when crafted.
 */
public class ArmorItem extends Item {
    public int sockets;
    /** Level + 1 of the kind 18 enchant applied, 0 none. */
    public byte enchantA;
    /** Level + 1 of the kind 19 enchant applied, 0 none. */
    public byte enchantB;
    int top;

    void init(int[] v, boolean rolled) {
        super.init(v, rolled);
        top = v[6];
        // The power rating is the top of the range plus 4 per rarity step. For example, top 12 at
        // rarity 2 gives 20.
        power = top + 4 * rarity;
        if (rolled) {
            // Only a crafted (rolled) weapon draws a modifier between -1 and 5 and between 0 and
            // rarity sockets.
            modifier = NumberDraw.randomBetween(-1, 5);
            sockets = NumberDraw.randomBetween(0, rarity);
        }
    }

    /** The top of the attack range. */
    public short maxAttack() {
        // With top 12, durability 3, enchantA 1 and enchantB 2, the top is 12+3+2+6 = 23. The
        // bottom uses base instead of top and leaves out enchantB, so a base of 8 gives 8+3+2 =
        // 13.
        return (short) (top + durability + enchantA * 2 + enchantB * 3);
    }

    /** The bottom of the attack range. */
    public short minAttack() {
        return (short) (base + durability + enchantA * 2);
    }

    /**
     * Each of the three extra fields is written as one byte after the Item fields, so readState
     * must read them in the same order.
     */
    void writeState(DataOutputStream out) throws IOException {
        super.writeState(out);
        out.writeByte(sockets);
        out.writeByte(enchantA);
        out.writeByte(enchantB);
    }

    void readState(DataInputStream in) throws IOException {
        super.readState(in);
        sockets = in.readByte();
        enchantA = in.readByte();
        enchantB = in.readByte();
    }
}
