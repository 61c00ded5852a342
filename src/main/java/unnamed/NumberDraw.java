/*
 * A tiny bitmap digit font drawn pixel by pixel with fillRect, plus one shared Random and byte
 * helpers for big-endian ints and joining arrays. The methods are static and independent of each
 * other.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Small numbers in a 3x5 pixel digit font, plus the byte and random helpers the screens share.
 */
public final class NumberDraw {

    /**
     * Rows of each glyph, top first, 3 bits per row with bit 2 the left pixel: digits 0..9, then '-'.
     */
    private static final byte[][] GLYPHS = {
        {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
        {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7},
        {0, 0, 7, 0, 0}
    };

    private static final Random random = new Random();

    /**
     * Draws value in white with y as the top; anchor 4 puts x at the left edge, 1 at the centre and
     * 8 at the right edge. Digits advance 4 px, so n characters are 4n-1 px wide. The caller's colour
     * is restored afterwards. style 0 (white) is the only style.
     */
    public static void drawNumber(Graphics g, int value, int x, int y, int anchor, int style) {
        String text = String.valueOf(value);
        // For -12 the text is three characters, 11 px wide; centred at x 100, it starts at 95.
        int width = 4 * text.length() - 1;
        // Only HCENTER and RIGHT shift x; LEFT and any other anchor leave x as the left edge.
        if (anchor == Graphics.HCENTER) {
            x -= width / 2;
        } else if (anchor == Graphics.RIGHT) {
            x -= width;
        }
        int previous = g.getColor();
        // The number clips to itself, as a digit strip drawn cell by cell would, so it shows beside
        // a narrower clip (Widget.drawRightBadge draws its left value outside the arrow's clip), and
        // leaves the whole screen open, as the text InfoPanel draws after that badge needs.
        g.setClip(x, y, width, 5);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Every character from String.valueOf of an int is a digit or a leading minus, so the
            // index stays within the table.
            byte[] rows = GLYPHS[c == '-' ? 10 : c - '0'];
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 3; col++) {
                    // 4 >> col gives masks 4, 2 and 1 for the left, middle and right columns.
                    if ((rows[row] & (4 >> col)) != 0) {
                        g.fillRect(x + col, y + row, 1, 1);
                    }
                }
            }
            x += 4;
        }
        // This sets the full screen, not the clip the caller had.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(previous);
    }

    /**
     * A uniform whole number from lo to hi, both included.
     */
    public static int randomBetween(int lo, int hi) {
        // nextInt needs a positive bound, so hi must not be below lo, and hi - lo + 1 must not
        // overflow.
        return lo + random.nextInt(hi - lo + 1);
    }

    /**
     * The 4 bytes at off as a big-endian int.
     */
    public static int readInt(byte[] b, int off) {
        // The & 255 stops sign extension: bytes 0, 0, 1, -1 read as 511.
        return (b[off] & 255) << 24 | (b[off + 1] & 255) << 16 | (b[off + 2] & 255) << 8 | (b[off + 3] & 255);
    }

    /**
     * Writes v big-endian into the 4 bytes at off.
     */
    public static void writeInt(int v, byte[] b, int off) {
        // The unsigned shifts and the byte cast keep just the needed 8 bits of each part.
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    /**
     * A new array holding a followed by b.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Packs a whole part and a 4-bit fraction into one value: (hi << 4) | (lo & 15).
     */
    public static int combine(int hi, int lo) {
        // Only the low 4 bits of lo count: hi 3 with lo 18 gives 48 | 2 = 50.
        return hi << 4 | (lo & 15);
    }
}
