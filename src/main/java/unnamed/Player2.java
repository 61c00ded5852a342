/*
 * Holds the hero's stats, skill levels and status, and derives everything else in recalculate(),
 * which the constructor, startKit, useItem, markChanged and read all call after changing its
 * inputs. Items are not stored here but looked up in Game.inventory each time, and cities in
 * Game.cities, so recalculate must run again after those change before attack, defense and the HUD
 * unit slots catch up. save and load handle the shared collections before the player record, in
 * the same order both ways, while serialize carries only the player record.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The hero (Game.player). Skills are numbered as SkillMenu shows them: 1..skillSplit-1 mastery
 * tiers (tier i has i+1 steps), then the combat skills (HUD codes 1..7), then four passives
 * (life, mana, defense, speed). Equipment is the Gear of Game.inventory whose equipped field
 * names a slot; the derived values follow recalculate().
 */
public final class Player2 {
    /** Per class: the first combat skill, which is also the number of mastery rows. */
    public static byte[] skillSplit = {4, 4, 5};
    /** Per class: first passive skill minus skillSplit. */
    public static byte[] skillSplitOffset = {7, 6, 6};
    /** Per class: starting STR, WIS, AGI, VIT, LUK. */
    private static final byte[][] BASE = {{8, 3, 5, 7, 4}, {5, 4, 8, 5, 6}, {3, 9, 5, 4, 5}};
    /**
     * Item kind of each class's starting weapon, indexed by cls.
     */
    private static final byte[] KIT_WEAPON = {0, 4, 3};
    /**
     * Body colour drawPortrait uses, indexed by cls.
     */
    private static final int[] COLORS = {0xB03030, 0x30A040, 0x3050C0};

    /** 1 idle, 2 moving, 6 busy, 7 dead. */
    public byte state = 1;
    /**
     * Turns left; collect and useUnit clear them, and write stores each as one byte.
     */
    public int poisonTurns;
    public int burnTurns;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int exp;
    public int expMax;
    public byte level = 1;
    public int points;
    public int tokens;
    public int strength;
    public int wisdom;
    public int agility;
    public int vitality;
    public int luck;
    /** Equipment bonus per stat: STR, WIS, AGI, VIT, LUK. */
    public int[] bonuses = new int[5];
    public int attack;
    public int defense;
    public int speed;
    public int rank;
    public int loyalty;
    /** The highest mastery tier open at this level. */
    public byte highestTier;
    public int currentCityIndex;
    public City capital;
    /**
     * Rebuilt by recalculate from the capital's unit types.
     */
    public Display unitSlots = new Display();
    private byte cls;
    /**
     * Levels indexed by skill number: index 0 is unused, then the mastery tiers, the combat skills
     * and the four passives.
     */
    private byte[] skills;

    /** The HUD's unit slots (codes 10+): icon and cooldown of each slot of the capital. */
    public static final class Display {
        public byte[] images = new byte[4];
        /**
         * 1 is also the value recalculate gives a slot that holds no unit.
         */
        public short[] maxCooldowns = {1, 1, 1, 1};
    }

    /** A level-1 hero of class cls (0..2) with no items. */
    public Player2(int cls) {
        this.cls = (byte) cls;
        strength = BASE[cls][0];
        wisdom = BASE[cls][1];
        agility = BASE[cls][2];
        vitality = BASE[cls][3];
        luck = BASE[cls][4];
        // Class 0 gets 4 + 7 + 4 = 15 entries, class 1 gets 4 + 6 + 4 = 14 and class 2 gets 5 + 6
        // + 4 = 15.
        skills = new byte[skillSplit[cls] + combatCount() + 4];
        // The first combat skill starts at level 1, and getCount opens it from hero level 1
        // because 1 + 3 * 0 = 1.
        skills[skillSplit[cls]] = 1;
        // recalculate runs before hp and mp are filled, because it clamps them to the new maxima
        // and they start at 0.
        recalculate();
        hp = maxHp;
        mp = maxMp;
    }

    /**
     * The new-game kit: the class's weapon and a cap (equipped), potions, ore and a recipe in
     * Game.inventory, wood and hide in Game.itemCatalog, and a capital in Game.cities.
     */
    public void startKit() {
        Inventory inv = Game.inventory;
        Gear weapon = (Gear) Item2.create(KIT_WEAPON[cls], (byte) 0, true, false);
        inv.add(weapon, (byte) 1);
        // Equipping only sets the slot number on the stored item; 3 is the slot equippedWeapon
        // reads.
        weapon.equipped = 3;
        Gear cap = (Gear) Item2.create((byte) 5, (byte) 0, true, false);
        inv.add(cap, (byte) 1);
        cap.equipped = 1;
        inv.add(Item2.create((byte) 22, (byte) 0, true, false), (byte) 3);
        inv.add(Item2.create((byte) 20, (byte) 0, true, false), (byte) 5);
        inv.add(Item2.create((byte) 23, (byte) 0, true, false), (byte) 1);
        Game.itemCatalog.add(Item2.create((byte) 21, (byte) 0, true, false), (byte) 3);
        Game.itemCatalog.add(Item2.create((byte) 21, (byte) 1, true, false), (byte) 3);
        Game.cities.addElement(new City(true));
        // capital must point at the new city before recalculate, so the HUD unit slots fill from
        // it; hp and mp are refilled afterwards because the kit raises the maxima.
        selectCity(0);
        recalculate();
        hp = maxHp;
        mp = maxMp;
    }

    private int combatCount() {
        // Class 0 has seven combat skills and the others six; this fixes the length of skills and
        // where the passives start.
        return cls == 0 ? 7 : 6;
    }

    /** Level of skill s, or -1 while it is locked. */
    public byte getCount(int s) {
        int split = skillSplit[cls];
        // Index 0 and anything past the array are never valid skills.
        if (s <= 0 || s >= skills.length) {
            return -1;
        }
        if (s < split) {
            // Mastery tier s opens only once highestTier reaches it.
            return s > highestTier ? -1 : skills[s];
        }
        // Combat skill k (counting from 0) opens at level 1 + 3k, so the third one, k = 2, opens
        // at level 7; passives are never locked.
        if (s < split + combatCount() && level < 1 + 3 * (s - split)) {
            return -1;
        }
        return skills[s];
    }

    /** Highest level of skill s. */
    public byte getCost(int s) {
        int split = skillSplit[cls];
        if (s < split) {
            // Tier i has i + 1 steps, so tier 3 caps at 4; combat skills cap at 5 and passives at
            // 3.
            return (byte) (s + 1);
        }
        return (byte) (s < split + combatCount() ? 5 : 3);
    }

    /** Raises skill s one level (the caller has spent the token). */
    public void useItem(byte s) {
        // A locked skill gives -1 and fails the first test, so nothing changes for it.
        if (getCount(s) >= 0 && getCount(s) < getCost(s)) {
            skills[s]++;
            recalculate();
        }
    }

    /** Cooldown of combat skill icon (HUD code icon + 1); higher levels cool faster. */
    public short cooldownOf(byte icon) {
        // Icon 2 at skill level 3 gives 4 + 4 - 3 = 5; a locked skill (-1) adds one more, and the
        // result never drops below 2.
        return (short) Math.max(2, 4 + 2 * icon - getCount(skillSplit[cls] + icon));
    }

    public Gear equippedAt(byte slot) {
        Inventory inv = Game.inventory;
        // Linear scan; if two gear items share a slot, the first found wins.
        for (int i = 0; i < inv.getCount(); i++) {
            Item2 it = inv.get(i);
            if (it instanceof Gear && ((Gear) it).equipped == slot) {
                return (Gear) it;
            }
        }
        return null;
    }

    /** The weapon (slot 3). */
    public Gear equippedWeapon() {
        return equippedAt((byte) 3);
    }

    public void equip(byte slot, Gear gear) {
        if (gear != null) {
            // Nothing is recomputed here; markChanged must follow before the new stats show.
            gear.equipped = slot;
        }
    }

    public void unequip(byte slot) {
        Gear gear = equippedAt(slot);
        if (gear != null) {
            // -1 is the mark recalculate skips, since it counts only equipped >= 0.
            gear.equipped = -1;
        }
    }

    public void markChanged() {
        recalculate();
    }

    /** Units of that kind held in Game.inventory. */
    public int countItem(byte kind) {
        Inventory inv = Game.inventory;
        int n = 0;
        for (int i = 0; i < inv.getCount(); i++) {
            // Adds up the stack counts, so one kind held in several entries is counted together.
            if (inv.get(i).kind == kind) {
                n += inv.get(i).count;
            }
        }
        return n;
    }

    public void selectCity(int i) {
        currentCityIndex = i;
        // Vector.elementAt throws if i is outside Game.cities.
        capital = (City) Game.cities.elementAt(i);
    }

    /** Follows the capital to its new index after another city was removed. */
    public void onCitiesChanged() {
        // indexOf gives -1 if the capital is gone; recalculate then matches no city, so capital
        // becomes null and the HUD slots empty.
        currentCityIndex = Game.cities.indexOf(capital);
    }

    /**
     * Recomputes what follows from level, stats, skills, equipment and cities: bonuses, attack,
     * defense, speed, maxHp, maxMp, expMax, rank, loyalty, highestTier, capital and the HUD units.
     */
    public void recalculate() {
        int weapon = 0;
        int armor = 0;
        int atk = 0;
        int def = 0;
        int hpBonus = 0;
        int spBonus = 0;
        for (int s = 0; s < 5; s++) {
            bonuses[s] = 0;
        }
        Inventory inv = Game.inventory;
        // inv may still be null before the game's collections exist; the loop then adds no gear.
        for (int i = 0; inv != null && i < inv.getCount(); i++) {
            Item2 it = inv.get(i);
            if (it instanceof Gear && ((Gear) it).equipped >= 0) {
                Gear g = (Gear) it;
                for (int s = 0; s < 5; s++) {
                    // A socket level above 0 adds (level >> 4) + 1: level 37 adds 2 + 1 = 3 to
                    // that stat, on top of the gear's own bonus.
                    bonuses[s] += g.bonuses[s] + (g.slotLevels[s] > 0 ? (g.slotLevels[s] >> 4) + 1 : 0);
                }
                if (g instanceof ArmorItem) {
                    // An ArmorItem adds the mean of its attack range: 6..11 adds (6 + 11) / 2 = 8.
                    weapon += (((ArmorItem) g).minAttack() + ((ArmorItem) g).maxAttack()) / 2;
                } else if (g instanceof Item) {
                    armor += ((Item) g).grade();
                } else {
                    Attributes a = (Attributes) g;
                    atk += a.attack;
                    def += a.defense;
                    hpBonus += a.hp;
                    spBonus += a.sp;
                }
            }
        }
        int split = skillSplit[cls];
        // A tier opens every 8 levels, capped at the last mastery tier: level 17 with a split of 4
        // gives min(3, 1 + 2) = 3.
        highestTier = (byte) Math.min(split - 1, 1 + level / 8);
        int mastery = 0;
        // highestTier is set first because getCount reads it in this loop; locked tiers count 0
        // instead of -1.
        for (int s = 1; s < split; s++) {
            mastery += Math.max(0, getCount(s));
        }
        // The four passives sit at the end of skills: life, mana, defense and speed at passive +
        // 0..3.
        int passive = skills.length - 4;
        attack = (strength + bonuses[0]) * 2 + weapon + atk + mastery * 2;
        defense = vitality + bonuses[3] + armor + def + mastery + skills[passive + 2] * 2;
        speed = (agility + bonuses[2]) * 2 + (luck + bonuses[4]) / 2 + skills[passive + 3] * 2;
        // A new class-0 hero gets 40 + 8 + 7 * 5 = 83 before gear and passives.
        maxHp = 40 + level * 8 + (vitality + bonuses[3]) * 5 + hpBonus + skills[passive] * 10;
        maxMp = 10 + level * 4 + (wisdom + bonuses[1]) * 4 + spBonus + skills[passive + 1] * 8;
        // Level 1 needs 100 exp and level 2 needs 250.
        expMax = 50 * level * level + 50;
        // Keeps current hp and mp within the new maxima, for example when gear comes off.
        hp = Math.min(hp, maxHp);
        mp = Math.min(mp, maxMp);

        Vector cities = Game.cities;
        // capital is found again by index, so it follows currentCityIndex; an index past the end
        // leaves it null.
        capital = null;
        int units = 0;
        for (int c = 0; cities != null && c < cities.size(); c++) {
            City city = (City) cities.elementAt(c);
            if (c == currentCityIndex) {
                capital = city;
            }
            for (int i = 0; i < 4; i++) {
                // Only slots with a unit type count toward loyalty.
                if (city.types[i] >= 0) {
                    units += city.counts[i];
                }
            }
        }
        // Each city beyond the first adds 3 to rank: level 5 with three cities gives 11.
        rank = level + (cities == null || cities.size() < 1 ? 0 : 3 * (cities.size() - 1));
        loyalty = 40 + 2 * units;
        for (int i = 0; i < 4; i++) {
            byte type = capital == null ? -1 : capital.types[i];
            unitSlots.images[i] = type < 0 ? 0 : type;
            // Type 6 gives a cooldown of 20 + 4 * 2 = 28; empty slots get image 0 and cooldown 1.
            unitSlots.maxCooldowns[i] = (short) (type < 0 ? 1 : 20 + 4 * (type % 4));
        }
    }

    /**
     * Key 0: picks up the find the player faces (Game.takeFind); with none there, drinks the
     * HUD's quick-use potion.
     */
    public void collect() {
        // The potion is used only when takeFind reports that nothing was picked up.
        if (Game.takeFind()) {
            return;
        }
        Item2 it = Game.inventory.getCurrent();
        if (it != null) {
            // Of the values used, index 4 restores hp, index 5 restores mp, and bits 1 and 2 of
            // index 6 clear poison and burns.
            int[] v = Item2.stats(it.kind, it.level);
            hp = Math.min(maxHp, hp + v[4]);
            mp = Math.min(maxMp, mp + v[5]);
            if ((v[6] & 1) != 0) {
                poisonTurns = 0;
            }
            if ((v[6] & 2) != 0) {
                burnTurns = 0;
            }
            // One unit of that kind and level leaves the inventory after its effect applies.
            Game.inventory.use(it.kind, it.level, (byte) 1);
        }
    }

    /**
     * Calls on the units of capital slot `slot` (HUD codes 10+): by type they restore life, mana,
     * or cure poison and burns, more with more units. Starts the cooldown of the keys holding it.
     */
    public void useUnit(byte slot) {
        City c = capital;
        if (c == null || c.types[slot] < 0 || c.counts[slot] < 1) {
            return;
        }
        // The effect grows with unit count and level: 3 units at level 9 give n = 3 * (2 + 2) =
        // 12, so a type with type % 3 == 0 heals 36.
        int n = c.counts[slot] * (2 + level / 4);
        // type % 3 picks the effect: 0 life, 1 mana, anything else clears both conditions with a
        // smaller heal.
        switch (c.types[slot] % 3) {
            case 0:
                hp = Math.min(maxHp, hp + n * 3);
                break;
            case 1:
                mp = Math.min(maxMp, mp + n * 2);
                break;
            default:
                poisonTurns = 0;
                burnTurns = 0;
                hp = Math.min(maxHp, hp + n);
        }
        // The slot's keys are HUD codes 10 + slot; the cooldown is the one recalculate derived for
        // it.
        Game.setCooldown(10 + slot, unitSlots.maxCooldowns[slot]);
        GameScreen.dirty = true;
    }

    /** The hero's name, centred on x (the intro). */
    public void drawLabel(int x, int y) {
        Graphics g = GameCanvas.graphics;
        g.setColor(0xFFFFFF);
        FontRenderer.drawTextAligned(g, x, y, Resources.textFile.get(0), 1, 1);
    }

    /** A small figure in the class colour standing on (x, y); frame 1 shuts its eyes. */
    public void drawPortrait(int x, int y, int frame) {
        Graphics g = GameCanvas.graphics;
        g.setColor(COLORS[cls]);
        g.fillRect(x - 7, y - 14, 14, 14);
        g.setColor(0xF0C8A0);
        // The head sits above the body square, which ends at y.
        g.fillArc(x - 5, y - 25, 10, 10, 0, 360);
        g.setColor(0);
        if (frame == 0) {
            g.fillRect(x - 3, y - 21, 2, 2);
            g.fillRect(x + 1, y - 21, 2, 2);
        } else {
            g.drawLine(x - 3, y - 20, x + 2, y - 20);
        }
    }

    /** The player's record (level, stats, skills, home city), sent to the server after login. */
    public byte[] serialize() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // Only the player record is written, without items or cities.
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // a byte array stream does not fail
        }
        return bytes.toByteArray();
    }

    /** Writes the game's items, storage, cities and this player. */
    public void save(DataOutputStream out) throws IOException {
        Game.inventory.write(out);
        Game.itemCatalog.write(out);
        out.writeByte(Game.cities.size());
        for (int i = 0; i < Game.cities.size(); i++) {
            ((City) Game.cities.elementAt(i)).write(out);
        }
        write(out);
    }

    /** Replaces Game.inventory's, Game.itemCatalog's and Game.cities' contents and this player. */
    public void load(DataInputStream in) throws IOException {
        // Reads in exactly the order save writes.
        Game.inventory.read(in);
        Game.itemCatalog.read(in);
        // Cities are cleared first, so loading replaces the list rather than adding to it.
        Game.cities.removeAllElements();
        int n = in.readByte();
        for (int i = 0; i < n; i++) {
            City city = new City(false);
            city.read(in);
            Game.cities.addElement(city);
        }
        // The player record comes last, and read ends with recalculate, so derived values reflect
        // the loaded items and cities.
        read(in);
    }

    private void write(DataOutputStream out) throws IOException {
        // The field order here must match read exactly.
        out.writeByte(cls);
        out.writeByte(level);
        out.writeInt(exp);
        out.writeShort(points);
        out.writeShort(tokens);
        out.writeShort(strength);
        out.writeShort(wisdom);
        out.writeShort(agility);
        out.writeShort(vitality);
        out.writeShort(luck);
        out.writeShort(hp);
        out.writeShort(mp);
        out.writeByte(poisonTurns);
        out.writeByte(burnTurns);
        // The length goes first so read can size skills for whichever class was saved.
        out.writeByte(skills.length);
        out.write(skills);
        out.writeByte(currentCityIndex);
    }

    private void read(DataInputStream in) throws IOException {
        cls = in.readByte();
        level = in.readByte();
        exp = in.readInt();
        points = in.readShort();
        tokens = in.readShort();
        strength = in.readShort();
        wisdom = in.readShort();
        agility = in.readShort();
        vitality = in.readShort();
        luck = in.readShort();
        hp = in.readShort();
        mp = in.readShort();
        poisonTurns = in.readByte();
        burnTurns = in.readByte();
        // cls was read before this, so later skillSplit lookups match the loaded array.
        skills = new byte[in.readByte()];
        in.readFully(skills);
        currentCityIndex = in.readByte();
        // A loaded hero always starts idle, whatever state it was in.
        state = 1;
        recalculate();
    }
}
