/*
 * Holds every loaded resource in static fields; ResourceEngine and SpriteBank fill them, and the
 * screens read them directly. Only readBytes and image read anything here. The sprite tables start
 * empty but sized so that lookups by index 0..15 (or 0..127 in frameSets) land in an existing
 * slot, while their image arrays have length 0.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The game's shared texts, images and sprite tables. engine loads the start-up set, sprites the
 * sets each load mode needs. A single image is /img/name.png; an Image[] is an ImageLoader folder.
 */
public final class Resources {

    /** /t/com: titles, prompts, option names and captions of the menus. */
    public static ResourceFile commonText;
    public static ResourceFile trialText;
    /** Hero name (0), class names (1..3) and rank titles (4..21, 28). */
    public static ResourceFile textFile;
    /** Item detail labels; entries 0..7 are the socket counts. */
    public static ResourceFile labels;
    public static ResourceFile socketLabels;
    /** Five records per record-book entry: icon mark, two lines, bonus digits, a second page. */
    public static ResourceFile file;
    public static ResourceFile stageRef;

    public static Image iconSheet, tile, arrowImage, badgeImage, coinImage, cityIcon, goldIcon, barIcon;
    public static Image staminaIcon, armorIcon, attackIcon, defenseIcon, coinIcon, loyaltyIcon;
    public static Image slotIcon, slotIcons, iconImage, iconStrip, fillImage, barImage, panelImage;
    public static Image iconHp, iconMp, iconGold, emptyIcon;
    public static Image[] images, toggleImages, pips, starImages, statusIcons, logos, splashImages;

    // Sprite tables for GameScreen.drawImages. The world is drawn without art, so each holds no
    // frames (a frame count of 0 draws nothing) and the image sets stay empty.
    public static byte[] frameData = {0};
    /**
     * 128 entries, all 0.
     */
    public static int[] frameSets = new int[128];
    public static Image[][] frameImages = new Image[0][];
    /**
     * 16 by 16 slots, each null.
     */
    public static byte[][][] spriteData = new byte[16][16][];
    public static Image[][] spriteImages = new Image[0][];
    public static byte[][][] spriteIndex = new byte[16][16][];
    public static Image[][] spriteIndexImages = new Image[0][];
    /** Two back-to-back layout tables, both empty. */
    public static byte[] layoutData = {0, 0};
    public static Image[] layoutImages = new Image[0];
    public static byte[] iconData = {0};
    public static Image[] iconImages = new Image[0];
    /**
     * 16 rows of 16 zero bytes.
     */
    public static byte[][] itemSprites = new byte[16][16];
    /** [0] is the frame count of iconData's animation. */
    public static byte[] spriteFrames = {1};

    /**
     * Created with the class, so engine and sprites exist before any loading starts.
     */
    public static final ResourceEngine engine = new ResourceEngine();
    public static final SpriteBank sprites = new SpriteBank();

    /**
     * The whole resource at path, or null when there is none.
     */
    public static byte[] readBytes(String path) {
        // getResourceAsStream returns null for a missing path, which becomes the null result.
        InputStream in = Resources.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            // Reads 512-byte chunks until read returns -1.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // A read failure also yields null, the same as a missing resource.
            return null;
        } finally {
            // The stream is closed on every path; a failing close is ignored.
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    static Image image(String name) {
        byte[] data = readBytes("/img/" + name + ".png");
        return Image.createImage(data, 0, data.length);
    }
}
