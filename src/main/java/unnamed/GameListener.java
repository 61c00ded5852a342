package unnamed;

/**
 * Shared constants of the game's canvases and widgets.
 */
public interface GameListener {

    /** Colours of the save-slot tiers 0..2 (bronze, silver, gold). */
    int[] tierColors = {0xCD7F32, 0xC0C0C0, 0xFFD700};
}
