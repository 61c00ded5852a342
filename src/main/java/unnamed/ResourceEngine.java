/*
 * Splits loading in two: prepare fills only the splash and title sets that are still null, so
 * repeated calls load nothing, while initialize replaces everything it loads. initialize raises
 * GameCanvas.loadProgress in quarters as each group finishes, so the value shows how far loading
 * has got. Texts come first, then images, read through Resources.image or ImageLoader folders.
 */
package unnamed;

/**
 * Resources.engine: prepare() loads the splash and title images before the first paint (again
 * later, it keeps them); initialize() loads the texts and menu images on the loading thread.
 */
public final class ResourceEngine {

    /** The class preview of the new-game screen: frame 0, part 1..3 for class 0..2. */
    public SpriteSheet sprites;

    public void prepare() {
        if (Resources.splashImages == null) {
            Resources.splashImages = new ImageLoader("/img/splash").loadAll();
        }
        if (Resources.logos == null) {
            Resources.logos = new ImageLoader("/img/title").loadAll();
        }
    }

    public void initialize() {
        Resources.textFile = new ResourceFile("/t/tf");
        Resources.labels = new ResourceFile("/t/lb");
        // socketLabels and labels are the same object, so both read one file.
        Resources.socketLabels = Resources.labels;
        Resources.file = new ResourceFile("/t/inf");
        // Each step is set after its group, so 100 appears only once every image has loaded.
        GameCanvas.loadProgress = 25;
        Resources.iconSheet = Resources.image("iconSheet");
        Resources.tile = Resources.image("tile");
        Resources.images = new ImageLoader("/img/frame").loadAll();
        Resources.arrowImage = Resources.image("arrowImage");
        Resources.badgeImage = Resources.image("badgeImage");
        Resources.coinImage = Resources.image("coinImage");
        Resources.toggleImages = new ImageLoader("/img/toggle").loadAll();
        Resources.iconStrip = Resources.image("iconStrip");
        GameCanvas.loadProgress = 50;
        Resources.cityIcon = Resources.image("cityIcon");
        Resources.goldIcon = Resources.image("goldIcon");
        Resources.barIcon = Resources.image("barIcon");
        Resources.staminaIcon = Resources.image("staminaIcon");
        Resources.armorIcon = Resources.image("armorIcon");
        Resources.attackIcon = Resources.image("attackIcon");
        Resources.defenseIcon = Resources.image("defenseIcon");
        Resources.coinIcon = Resources.image("coinIcon");
        Resources.loyaltyIcon = Resources.image("loyaltyIcon");
        GameCanvas.loadProgress = 75;
        Resources.slotIcon = Resources.image("slotIcon");
        Resources.slotIcons = Resources.image("slotIcons");
        Resources.iconImage = Resources.image("iconImage");
        Resources.pips = new ImageLoader("/img/pip").loadAll();
        Resources.starImages = new ImageLoader("/img/star").loadAll();
        Resources.iconHp = Resources.image("iconHp");
        Resources.iconMp = Resources.image("iconMp");
        Resources.iconGold = Resources.image("iconGold");
        Resources.emptyIcon = Resources.image("emptyIcon");
        GameCanvas.loadProgress = 100;
    }
}
