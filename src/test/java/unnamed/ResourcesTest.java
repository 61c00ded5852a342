/*
 * Checks the resource, number and text helpers by drawing into Pixels, a Graphics that records
 * only the bounding box of what was filled and the colour used. drawNumber is checked for its
 * anchors and for putting the caller's colour back. fitLength is checked against drawGlyphs, so
 * that a line measured to fit is drawn without wrapping. Byte order is checked through writeInt
 * and readInt at offsets, including writes that overlap.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import org.junit.Test;

/** ResourceFile past either end, NumberDraw's byte order, where drawNumber puts its digits, and where text wraps. */
public class ResourcesTest {

    /** Records the span of the pixels drawn and the colour they were drawn in. */
    static class Pixels extends Graphics {
        /**
         * color starts at 0x123456 so a test can see whether drawing put the caller's colour back;
         * drawColor stays -1 until a fill, and the bounds start at extremes so the first fill sets
         * them.
         */
        int color = 0x123456, drawColor = -1, minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;

        public void setColor(int rgb) {
            color = rgb;
        }

        public int getColor() {
            return color;
        }

        public void fillRect(int x, int y, int w, int h) {
            drawColor = color;
            minX = Math.min(minX, x);
            // Bounds are inclusive: a fill of width w at x covers x to x + w - 1.
            maxX = Math.max(maxX, x + w - 1);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y + h - 1);
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            // Only the start point is recorded, so a line counts as one pixel.
            fillRect(x1, y1, 1, 1);
        }
    }

    @Test
    public void entriesPastEitherEndAreEmptyNotNull() {
        ResourceFile texts = new ResourceFile("/t/com");
        // get past either end of "/t/com" gives an empty array, not null.
        assertEquals(0, texts.get(-1).length);
        assertEquals(0, texts.get(texts.size()).length);
    }

    @Test
    public void intsAreBigEndian() {
        byte[] b = new byte[6];
        // At offset 1 the int fills bytes 1 to 4, most significant byte first.
        NumberDraw.writeInt(0x01020304, b, 1);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 0}, b);
        // -2 at offset 2 overwrites bytes 2 to 5 with FF FF FF FE.
        NumberDraw.writeInt(-2, b, 2);
        assertArrayEquals(new byte[] {0, 1, -1, -1, -1, -2}, b);
        assertEquals(-2, NumberDraw.readInt(b, 2));
        // Reading at offset 1 joins 01 with three FF bytes: 0x01FFFFFF.
        assertEquals(0x01FFFFFF, NumberDraw.readInt(b, 1));
    }

    /** Three characters are 4*3-1 = 11 px wide and 5 px tall, from y down. */
    private static Pixels draw(int value, int anchor) {
        Pixels g = new Pixels();
        NumberDraw.drawNumber(g, value, 50, 10, anchor, 0);
        // Digits are drawn white, and the colour set before the call is restored afterwards.
        assertEquals(0xFFFFFF, g.drawColor);
        assertEquals(0x123456, g.color);
        assertEquals(10, g.minY);
        assertEquals(14, g.maxY);
        return g;
    }

    @Test
    public void digitsAreThreeByFiveAtFourPixelAdvance() {
        // -80 is three characters, a minus and two digits, so LEFT starts at x and covers 50 to
        // 60.
        Pixels left = draw(-80, Graphics.LEFT);
        assertEquals(50, left.minX);
        assertEquals(60, left.maxX);
        // RIGHT ends just left of x: 50 - 11 = 39, through 49.
        Pixels right = draw(808, Graphics.RIGHT);
        assertEquals(39, right.minX);
        assertEquals(49, right.maxX);
        // HCENTER subtracts half the width rounded down: 50 - 5 = 45, through 55.
        Pixels centre = draw(888, Graphics.HCENTER);
        assertEquals(45, centre.minX);
        assertEquals(55, centre.maxX);
    }

    /** The bytes fitLength gives one line are drawn by drawGlyphs on one line (rows 18..29 from y 20). */
    @Test
    public void fitLengthKeepsToTheWidthThatDrawingWraps() {
        // The font must be loaded before anything is measured.
        FontRenderer.load();
        byte[] text = "WWWWWWWWWW".getBytes();
        // W is 10 px wide: three fit in 35 px, a fourth does not.
        int n = FontRenderer.fitLength(text, 0, 35, 1);
        assertEquals(3, n);
        Pixels g = new Pixels();
        FontRenderer.drawGlyphs(g, 0, 20, 35, 0, text, 0, 0, n);
        // All pixels stay above y 32, so the three W's were drawn on the first line without a
        // wrap.
        assertTrue(g.maxY < 20 + 12);
    }
}
