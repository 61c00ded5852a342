/*
 * Holds the rolled stats of one equippable item and saves them in a fixed byte order. init always
 * takes the required level from v[4] and rolls only when asked: first rarity, then element, then
 * one bonus draw per rarity level. writeState and readState must list fields in the same order.
 * equipped is saved by Inventory beside the entry, and requiredLevel is not among the saved
 * fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An item the player can equip. bonuses and slotLevels run STR, WIS, AGI, VIT, LUK; a slot level
 * is set by a stone (kinds 13..17) as NumberDraw.combine(times, fraction).
 */
public class Gear extends Item2 {
    public int rarity;
    public int element;
    public int power;
    public byte[] bonuses = new byte[5];
    public byte[] slotLevels = new byte[5];
    /** The equip slot 0..6 holding this item, or -1. */
    public byte equipped = -1;
    /** The player level needed to equip it. */
    public int requiredLevel;

    void init(int[] v, boolean rolled) {
        requiredLevel = v[4];
        if (rolled) {
            int r = NumberDraw.randomBetween(0, 19);
            // r below 10 gives rarity 0, 10..15 gives 1, 16..18 gives 2, and anything higher gives
            // 3.
            rarity = r < 10 ? 0 : r < 16 ? 1 : r < 19 ? 2 : 3;
            element = NumberDraw.randomBetween(0, 9) < 6 ? 0 : NumberDraw.randomBetween(1, 5);
            for (int i = 0; i < rarity; i++) {
                // Each pass adds one draw to a stat picked at random, so one stat can gain from
                // several passes.
                bonuses[NumberDraw.randomBetween(0, 4)] += NumberDraw.randomBetween(1, 3);
            }
        }
    }

    void writeState(DataOutputStream out) throws IOException {
        out.writeByte(rarity);
        out.writeByte(element);
        // writeShort keeps only the low 16 bits, and readShort reads them back signed.
        out.writeShort(power);
        out.write(bonuses);
        out.write(slotLevels);
    }

    void readState(DataInputStream in) throws IOException {
        rarity = in.readByte();
        element = in.readByte();
        power = in.readShort();
        in.readFully(bonuses);
        in.readFully(slotLevels);
    }
}
