/*
 * Loads the image sets in stages and stores them partly in its own fields and partly in Resources
 * statics. Each loader sets GameCanvas.loadProgress to a fixed checkpoint rather than adding to
 * it, so the bar climbs 40, 80, 100 only when the player, HUD and world loaders run in that order.
 * The unload methods only null references, so the images are freed once nothing else holds them.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Resources.sprites: the image sets of the load modes (GameScreen.advanceState): 1 the title menu,
 * 2 the player and the HUD, 3 the world. Each loader raises GameCanvas.loadProgress.
 */
public final class SpriteBank {

    /** 12x12 cells side by side: cell n at x = 12n (the skills). */
    public Image lifeStrip;
    /** 12x12 icons of the unit types. */
    public Image[] unitIcons;
    /** HUD panel: 0 life half, 1 edge, 2 slot frame, 3 item frame, 4 mana half. */
    public Image[] hudParts;
    public Image lockIcon;

    /** Title menu: its logos and the class preview. */
    public void loadSprites() {
        Resources.logos = new ImageLoader("/img/title").loadAll();
        Resources.engine.sprites = new SpriteSheet("/img/selspr", "/img/sel");
        // The menu load is one step, so it jumps straight to 100.
        GameCanvas.loadProgress = 100;
    }

    /** Drops the title menu's sprites when a game starts. */
    public void unloadMenus() {
        // Also clears the logos, as releaseTitle does, so calling both is harmless.
        Resources.logos = null;
        Resources.engine.sprites = null;
    }

    /** Drops the start screen's title logos (the intro is over). */
    public void releaseTitle() {
        Resources.logos = null;
    }

    /** Drops the splash shown under the logo at start. */
    public void releaseIntro() {
        Resources.splashImages = null;
    }

    public void loadPlayerSprites() {
        lifeStrip = Resources.image("lifeStrip");
        unitIcons = new ImageLoader("/img/unit").loadAll();
        lockIcon = Resources.image("lockIcon");
        // First of three game-load checkpoints, followed by 80 in loadHudSprites.
        GameCanvas.loadProgress = 40;
    }

    public void loadHudSprites() {
        hudParts = new ImageLoader("/img/hud").loadAll();
        Resources.statusIcons = new ImageLoader("/img/status").loadAll();
        Resources.fillImage = Resources.image("fillImage");
        Resources.barImage = Resources.image("barImage");
        Resources.panelImage = Resources.image("panelImage");
        // Running this before loadPlayerSprites would let the bar fall back to 40.
        GameCanvas.loadProgress = 80;
    }

    /** The world is drawn as plain cells, with no sprite sheet to read, so this ends the bar. */
    public void loadWorldSprites() {
        GameCanvas.loadProgress = 100;
    }
}
