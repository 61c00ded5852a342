/*
 * Gear that also carries durability, a modifier and charges. init fills the extra fields from the
 * data line after the Gear part. writeState and readState append durability, modifier and charges
 * after the Gear state in one fixed order, so the two must change together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Gear with durability: the smith raises durability toward maxDurability, and each point adds to
 * the item's stat. Data values: level needed, stat, (top stat), maxDurability, charges,
 * requirement.
 */
public class Item extends Gear {
    public byte durability;
    public byte maxDurability;
    public int rank;
    /** -1 none, 0..5 a modifier label. */
    public int modifier = -1;
    /** Above 0: a special item (EquipScreen decides by class who may equip it). */
    public byte requirement;
    /** Uses left (a staff's charges); 0 for other items. */
    public int charges;
    int base;

    void init(int[] v, boolean rolled) {
        super.init(v, rolled);
        base = v[5];
        maxDurability = (byte) v[7];
        charges = v[8];
        requirement = (byte) v[9];
        // These lines run after super.init has run, so they read requiredLevel and rarity as it
        // left them. Halving truncates, so level 7 gives rank 3, and base 12 with rarity 2 gives
        // power 20.
        rank = requiredLevel / 2;
        power = base + 4 * rarity;
    }

    /** The main stat: the data stat plus durability. */
    public int grade() {
        return base + durability;
    }

    void writeState(DataOutputStream out) throws IOException {
        super.writeState(out);
        out.writeByte(durability);
        out.writeByte(modifier);
        out.writeShort(charges);
    }

    void readState(DataInputStream in) throws IOException {
        super.readState(in);
        durability = in.readByte();
        modifier = in.readByte();
        charges = in.readShort();
    }
}
