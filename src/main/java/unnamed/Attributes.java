/*
 * Builds a ring or charm from its data row, scaling the four bonuses by rarity and deriving a
 * power rating from them. The bonuses are saved as shorts after the fields of Gear.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A ring or charm (kinds 11, 12): flat attack, defense, life (hp) and mana (sp), raised by a
 * quarter per rarity step when crafted. Data values: level needed, attack, defense, hp, sp.
 */
public class Attributes extends Gear {
    public int attack;
    public int defense;
    public int hp;
    public int sp;

    void init(int[] v, boolean rolled) {
        super.init(v, rolled);
        // Each value is multiplied by (4 + rarity) / 4 in integer arithmetic. At rarity 2 a base
        // attack of 10 becomes 10*6/4 = 15. At rarity 0 the values are unchanged.
        int scale = 4 + rarity;
        attack = v[5] * scale / 4;
        defense = v[6] * scale / 4;
        hp = v[7] * scale / 4;
        sp = v[8] * scale / 4;
        // Life and mana count a fifth as much as attack and defense. For example, 15 attack, 6
        // defense, 30 hp and 20 sp at rarity 2 gives 15+6+10+8 = 39.
        power = attack + defense + (hp + sp) / 5 + 4 * rarity;
    }

    /**
     * These are written as shorts in the same order readState reads them.
     */
    void writeState(DataOutputStream out) throws IOException {
        super.writeState(out);
        out.writeShort(attack);
        out.writeShort(defense);
        out.writeShort(hp);
        out.writeShort(sp);
    }

    void readState(DataInputStream in) throws IOException {
        super.readState(in);
        attack = in.readShort();
        defense = in.readShort();
        hp = in.readShort();
        sp = in.readShort();
    }
}
