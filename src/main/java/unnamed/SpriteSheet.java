/*
 * Pairs one layout byte array with the images of one folder, both read once in the constructor.
 * draw hands both to GameScreen.drawImages, reading the layout from byte 0. The g argument is not
 * passed on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: a layout resource in the form GameScreen.drawImages reads (frames of four parts, each
 * part a list of images with offsets) over one folder of images.
 */
public final class SpriteSheet {

    private final byte[] data;

    private final Image[] images;

    /**
     * Both resources are read here, so building a sheet costs the whole load.
     */
    public SpriteSheet(String dataPath, String imagePath) {
        data = Resources.readBytes(dataPath);
        images = new ImageLoader(imagePath).loadAll();
    }

    /**
     * Draws part (1-based) of frame at (x, y); g is the frame's Graphics, which drawImages reads
     * from GameCanvas.graphics. A frame past the last draws nothing.
     */
    public void draw(Graphics g, byte frame, byte part, int x, int y) {
        GameScreen.drawImages(data, 0, (byte) 0, (byte) 0, images, false, frame, part, x, y);
    }
}
