/*
 * Builds a city's unit slots from its grade and unit set. settle derives every total from the
 * counts: progress, capacity, food and the slot icons. The constructor, refreshSlot and read all
 * end in settle, so the derived fields always match the counts. Only the name, grade, garrison,
 * types and counts are saved. Everything else is rebuilt on read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A city of Game.cities. Its garrison is one of five unit sets (garrison 1..5, set garrison-1
 * holding unit types 4*set .. 4*set+3); a Capital (cityType 0) has four slots, a Town three and an
 * Outpost two (the rest are -1). Units are added with tokens; food, progress and the slot icons
 * follow the counts.
 */
public final class City {
    private static final String[] NAMES = {"Aldmoor", "Brightwater", "Coldfell", "Dunmere",
            "Eastwatch", "Fairholm", "Greyhaven", "Highcliff"};

    public byte[] name;
    public int garrison;
    public byte[] types = new byte[4];
    public byte[] counts = new byte[4];
    /** Cells of the 7-px icon sheet, one per slot, showing how full it is. */
    public byte[] icons = new byte[4];
    public int food;
    public int progress;
    public int progressMax;
    private byte grade;

    /**
     * home: the first city of a new game, a Capital with the unit set of the player's class and
     * two units; otherwise a bought Town or Outpost of a random set, empty.
     */
    public City(boolean home) {
        // A home city takes the set of the player's class. A bought city draws one of the five
        // sets at random.
        int set = home ? Game.difficulty : NumberDraw.randomBetween(0, 4);
        // The grade is 0 for the home city, and 1 or 2 for a bought one.
        grade = (byte) (home ? 0 : NumberDraw.randomBetween(1, 2));
        garrison = set + 1;
        name = NAMES[NumberDraw.randomBetween(0, NAMES.length - 1)].getBytes();
        for (int i = 0; i < 4; i++) {
            // Slots below 4 - grade get the types of the set in order, and the rest are -1. Set 2
            // at grade 1 gives types 8, 9, 10 and -1.
            types[i] = (byte) (i < 4 - grade ? set * 4 + i : -1);
            // A home city starts with one unit in each of its first two slots.
            counts[i] = (byte) (home && i < 2 ? 1 : 0);
        }
        settle();
    }

    /** 0 Capital, 1 Town, 2 Outpost (MainMenu2.menuText 50 + cityType). */
    public int cityType() {
        return grade;
    }

    /** Units of that type a slot can hold. */
    public byte capacityOf(byte type) {
        // The first type of a set holds 5 units and the last holds 2. For example, type 9 holds 5
        // - 1 = 4.
        return (byte) (5 - type % 4);
    }

    /** Slots that hold at least one unit. */
    public int getMemberCount() {
        int n = 0;
        for (int i = 0; i < 4; i++) {
            if (types[i] >= 0 && counts[i] > 0) {
                n++;
            }
        }
        return n;
    }

    /** Recomputes the slot's icon from its count. */
    public void updateSlot(byte slot) {
        // Icon cells run from 3 for an empty slot to 7 for a full one, and an unused slot shows
        // cell 0. Two units in a slot that holds 4 give 3 + 8/4 = 5.
        icons[slot] = (byte) (types[slot] < 0 ? 0 : 3 + counts[slot] * 4 / capacityOf(types[slot]));
    }

    /** Recomputes the city's totals after a slot changed, and the player's if it is the capital. */
    public void refreshSlot(byte slot) {
        settle();
        if (Game.player.capital == this) {
            Game.player.recalculate();
        }
    }

    /**
     * Recomputes every icon, then sums the units held and the room in the slots that are in use.
     */
    private void settle() {
        progress = 0;
        progressMax = 0;
        for (byte i = 0; i < 4; i++) {
            updateSlot(i);
            if (types[i] >= 0) {
                progress += counts[i];
                progressMax += capacityOf(types[i]);
            }
        }
        // Each grade step above Capital costs 10 food, and each unit adds 5. A Town with 3 units
        // has 10*3 + 5*3 = 45 food.
        food = 10 * (4 - grade) + 5 * progress;
    }

    public void write(DataOutputStream out) throws IOException {
        // The name is stored as a length byte followed by its bytes. read takes the length as
        // unsigned, so names up to 255 bytes survive a save.
        out.writeByte(name.length);
        out.write(name);
        out.writeByte(grade);
        out.writeByte(garrison);
        out.write(types);
        out.write(counts);
    }

    public void read(DataInputStream in) throws IOException {
        name = new byte[in.readUnsignedByte()];
        in.readFully(name);
        grade = in.readByte();
        garrison = in.readByte();
        in.readFully(types);
        in.readFully(counts);
        // Food, progress and icons are not stored. They are rebuilt from the counts just read.
        settle();
    }
}
