/*
 * init copies the stat array v: ingredient pairs come from indexes 4..9 and the result from 10 and
 * 11.
 */
package unnamed;

/**
 * A recipe (kind 23): up to three ingredient keys (unused slots -1, last), the key it makes, and
 * its own key as the cost that crafting uses up. The description has one ';' line per ingredient.
 */
public class Recipe extends Item2 {
    public byte[] ids = new byte[3];
    public byte[] levels = new byte[3];
    public byte resultId;
    public byte resultLevel;
    public byte costId;
    public byte costLevel;

    void init(int[] v, boolean rolled) {
        for (int i = 0; i < 3; i++) {
            ids[i] = (byte) v[4 + i * 2];
            levels[i] = (byte) v[5 + i * 2];
        }
        resultId = (byte) v[10];
        resultLevel = (byte) v[11];
        // The cost is the recipe itself, so kind and level must already be set when init runs;
        // crafting uses up this same kind and level.
        costId = kind;
        costLevel = level;
    }
}
