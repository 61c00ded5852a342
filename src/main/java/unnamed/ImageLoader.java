/*
 * Turns a folder's consecutively numbered PNG resources into an array of images, in number order.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the numbered images of a resource folder: path/0.png, path/1.png, ... up to the first one
 * that is missing.
 */
public final class ImageLoader {

    private final String path;

    public ImageLoader(String path) {
        this.path = path;
    }

    public Image[] loadAll() {
        Vector found = new Vector();
        byte[] data;
        // The next name comes from found.size(), so a gap in the numbering ends the scan. A folder
        // without 0.png yields an empty array.
        while ((data = Resources.readBytes(path + "/" + found.size() + ".png")) != null) {
            found.addElement(Image.createImage(data, 0, data.length));
        }
        Image[] images = new Image[found.size()];
        found.copyInto(images);
        return images;
    }
}
