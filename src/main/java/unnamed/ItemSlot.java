/*
 * A plain record of one monster. The constructor starts it at full life with state 1 and fixes its
 * level, cell and shared Info, leaving life, maxLife and state open for other code to change.
 */
package unnamed;

/**
 * A monster of the world, as the HUD popup shows it: its kind (info), its life (life of
 * maxLife), its level and its state (7 once slain). x and y are its cell.
 */
public final class ItemSlot {

    /** What the monsters of one level share: the name and the colour of the popup mark. */
    public static final class Info {
        public final byte[] name;
        /** Index into GameScreen's popup palette. */
        public final int colorIndex;

        public Info(byte[] name, int colorIndex) {
            this.name = name;
            this.colorIndex = colorIndex;
        }
    }

    public final Info info;
    public int state;
    public int life;
    public int maxLife;
    public final int level;
    public final int x;
    public final int y;

    public ItemSlot(Info info, int level, int life, int x, int y) {
        this.info = info;
        this.level = level;
        this.life = life;
        // maxLife keeps the starting value, so a new monster shows as life of life.
        this.maxLife = life;
        this.state = 1;
        this.x = x;
        this.y = y;
    }
}
