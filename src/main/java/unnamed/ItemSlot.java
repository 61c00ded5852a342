package unnamed;

/**
 * A monster of the world, as the HUD popup shows it: its kind (info), its life (charges of
 * maxCharges), its level (iconIndex) and its state (7 once slain). x and y are its cell.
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
    public int charges;
    public int maxCharges;
    public final int iconIndex;
    public final int x;
    public final int y;

    public ItemSlot(Info info, int level, int life, int x, int y) {
        this.info = info;
        this.iconIndex = level;
        this.charges = life;
        this.maxCharges = life;
        this.state = 1;
        this.x = x;
        this.y = y;
    }
}
