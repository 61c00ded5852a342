/*
 * Draws byte-encoded text onto an LCDUI Graphics using bitmap fonts read by load(). Bytes with the
 * high bit set are taken in pairs as a composed Hangul syllable 9 pixels wide, and other bytes
 * index proportional 12-row glyphs whose advances come from charWidths. Color-code bytes switch
 * the Graphics color instead of being drawn, and ';' forces a line break. drawGlyphs word-wraps
 * with 14-pixel line spacing, and fitLength, lineCount, measureWidth and wordWidth measure text
 * with the same width rules so callers can page and align it. All state is static, and nothing is
 * drawn until load() has set ready.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class FontRenderer
{
    /**
     * Set only at the end of load(); drawGlyphs returns without drawing while it is false.
     */
    public static boolean ready;
    /**
     * When false, color-code bytes are measured and drawn as ordinary characters instead of
     * changing the color.
     */
    public static boolean colorEnabled;
    /**
     * Composition table indexed by the two-byte code; each entry is a big-endian 16-bit value that
     * packs three 5-bit indices.
     */
    private static byte[] glyphTable;
    /**
     * Parallel to specialColors: the byte at index i selects the color at index i, so both arrays
     * must keep the same length and order.
     */
    private static final byte[] specialChars;
    private static final int[] specialColors;
    /**
     * Initial, vowel and coda bitmaps of 10 bytes each, one byte per 8-pixel row; vowel parts
     * start at 1600 and coda parts at 2480.
     */
    private static byte[] hangulBitmaps;
    private static byte[] englishBitmaps5;
    /**
     * Map the three 5-bit fields of a glyphTable entry to part indices; each row has 31 entries,
     * sized in the static block and filled by load().
     */
    private static byte[][] hangulCodeTables;
    private static byte[][] hangulVowelTables;
    private static byte[][] hangulFinalTables;
    private static byte[] finalJamoIndex;
    /**
     * 12 rows of 2 bytes per character, starting at (code - 32) * 24; the top bit of each 16-bit
     * row is the leftmost column.
     */
    static byte[] engGlyphs12;
    /**
     * Advance width per character code minus 32; drawGlyphs draws one column fewer than this.
     */
    static byte[] charWidths;
    /**
     * Number of leading columns to skip in each 16-bit glyph row.
     */
    static byte[] charOffsets;

    public static void drawText(Graphics g, int x, int y, byte[] text, int color)
    {
        // A maxWidth of 1000 pixels keeps ordinary strings on one line.
        drawGlyphs(g, x, y, 1000, color, text, 0, 0, text.length);
    }

    public static void drawTextBox(Graphics g, int x, int y, int maxWidth, int color, byte[] text)
    {
        drawGlyphs(g, x, y, maxWidth, color, text, 0, 0, text.length);
    }

    // align 1 centers, 4 keeps x as the left edge, anything else puts x at the right edge
    public static void drawTextAligned(Graphics g, int x, int y, byte[] text, int color, int align)
    {
        int width;
        width = measureWidth(text);

        switch (align)
        {
            case 1:
                width /= 2;
                break;
            case 4:
                width = 0;
                break;
        }

        // Example: for text 60 pixels wide, align 1 starts drawing at x - 30 and any align other
        // than 1 or 4 starts at x - 60.
        drawGlyphs(g, x - width, y, 1000, color, text, 0, 0, text.length);
    }

    public static void drawString(Graphics g, String s, int x, int y, int align)
    {
        // Passes 0 as the color, but glyphs are drawn in the color already set on g until a color
        // code in s changes it.
        drawTextAligned(g, x, y, s.getBytes(), 0, align);
    }

    /**
     * Bytes from startIdx to startIdx + extra are laid out without drawing, then bytes up to
     * startIdx + count are drawn from where that layout left the pen. Example: startIdx 0, extra
     * 10 and count 12 draw only bytes 10 and 11. Bytes before startIdx are scanned only for color
     * codes, so g ends up in the color in force at that point. The color argument is overwritten
     * by each lookup and is never passed to g.
     */
    public static void drawGlyphs(Graphics g, int drawX, int drawY, int maxWidth, int color, byte[] text, int startIdx, int extra, int count)
    {
        if (!ready)return;

        int startLeft = startIdx;
        int lineX = drawX;
        int lineY = drawY;
        byte[] glyph = new byte[32];
        int lineWidth = 0;

        // apply the color codes that come before the drawn part
        int i;
        for (i = 0; i < startIdx; ++i)
        {
            color = colorCode(text[i], text, i);
            if ((color != -1) && (colorEnabled))
            {
                g.setColor(color);
            }
        }

        // lay out the skipped characters without drawing them
        while (startLeft < startIdx + extra)
        {
            if ((text[startLeft] & 128) != 0)
            {
                // A Hangul pair needs 8 pixels to fit but advances 9; when it does not fit, the
                // line wraps and the same pair is tried again on the new line.
                if (lineWidth + 8 > maxWidth)
                {
                    lineWidth = 0;
                    lineX = drawX;
                    lineY += 14;
                }
                else
                {
                    startLeft += 2;
                    lineWidth += 9;
                }
            }
            else
            {
                color = colorCode(text[startLeft], text, startLeft);
                if ((color != -1) && (colorEnabled))
                {
                    g.setColor(color);
                    ++startLeft;
                }
                else
                {
                    // A space at the start of a line is dropped so wrapped lines do not begin
                    // indented.
                    if ((lineWidth == 0) && (text[startLeft] == 32))
                    {
                        ++startLeft;
                    }
                    else
                    {
                        // Breaks before a whole word that would overflow a non-empty line; a word
                        // wider than the whole line then fails this test at width 0 and is split
                        // character by character below.
                        if ((atWordStart(text, startLeft, startIdx)) &&
                                (lineWidth > 0) && (lineWidth + wordWidth(text, startLeft, maxWidth) > maxWidth))
                        {
                            lineWidth = 0;
                            lineX = drawX;
                            lineY += 14;
                        }
                        else if ((lineWidth + charWidths[(text[startLeft] - 32)] > maxWidth) || (text[startLeft] == 59))
                        {
                            lineWidth = 0;
                            lineX = drawX;
                            lineY += 14;
                            if (text[startLeft] == 59) ++startLeft;
                        }
                        else
                        {
                            lineWidth += charWidths[(text[startLeft] - 32)];
                            ++startLeft;
                        }
                    }
                }
            }
        }

        // Drawing resumes at the pen position reached by the undrawn layout.
        int penX = lineX + lineWidth;
        while ((startLeft < text.length) && (startLeft < startIdx + count))
        {
            // rowA and rowB walk the pixels of the current glyph from its top-left corner.
            int rowA = penX;
            int rowB = lineY;
            int cursor;

            if ((text[startLeft] & 128) != 0)
            {
                if (lineWidth + 8 > maxWidth)
                {
                    lineWidth = 0;
                    penX = drawX;
                    lineY += 14;
                }
                else
                {
                    // two-byte Hangul code to its entry in the composition table
                    int entry = ((byte) (text[(startLeft++)] & 255) - -80) * 188 + ((byte) (text[(startLeft++)] & 255) - -95) * 2;
                    // The lead byte read as signed plus 80 and the trail byte plus 95 give row and
                    // column; for example, bytes 0xB0 0xA1 give entry 0, and each lead byte spans
                    // 188 table bytes, 94 pairs.
                    int pageAndOffset = ((glyphTable[entry] & 255) << 8) | (glyphTable[entry + 1] & 255);
                    // Bits 10-14 select the initial, bits 5-9 the vowel and bits 0-4 the coda,
                    // each passed through its hangulCodeTables row.
                    byte initial = hangulCodeTables[0][((pageAndOffset & 31744) >> 10)];
                    boolean hasCoda = false;
                    byte vowel = hangulCodeTables[1][((pageAndOffset & 992) >> 5)];
                    byte coda = hangulCodeTables[2][(pageAndOffset & 31)];
                    if (coda != 0)
                    {
                        hasCoda = true;
                    }
                    // The bitmap set for each part depends on the other parts: codaSet on the
                    // vowel, vowelSet on the initial, initialSet on the vowel, and the last two
                    // also on whether a coda exists.
                    byte codaSet = finalJamoIndex[vowel];
                    byte vowelSet = hangulFinalTables[(hasCoda ? 1 : 0)][initial];
                    byte initialSet = hangulVowelTables[(hasCoda ? 1 : 0)][vowel];
                    // Initial part: 10 bytes at set * 200 + initial * 10; the vowel and coda parts
                    // are ORed over it.
                    System.arraycopy(hangulBitmaps, 0 + initialSet * 20 * 10 + initial * 10, glyph, 0, 10);

                    if (vowel != 0)
                    {
                        // Example: vowelSet 1 with vowel 3 reads bytes 1850 to 1859.
                        int bitmapOffset = 1600 + vowelSet * 22 * 10 + vowel * 10;
                        for (cursor = 0; cursor < 10; ++cursor)
                        {
                            glyph[cursor] |= hangulBitmaps[(bitmapOffset + cursor)];
                        }
                    }

                    if (coda != 0)
                    {
                        // Coda sets hold 28 bitmaps of 10 bytes; for example, codaSet 2 with coda
                        // 1 reads from 3050.
                        int bitmapOffset = 2480 + codaSet * 28 * 10 + coda * 10;
                        for (cursor = 0; cursor < 10; ++cursor)
                        {
                            glyph[cursor] |= hangulBitmaps[(bitmapOffset + cursor)];
                        }
                    }

                    // Each set bit is plotted as a one-pixel line, most significant bit leftmost,
                    // over 10 rows of 8 columns.
                    for (cursor = 0; cursor < 10; ++cursor)
                    {
                        for (int bit = 0; bit < 8; ++bit)
                        {
                            if (((glyph[cursor] << bit & 128) != 0))
                            {
                                g.drawLine(rowA, rowB, rowA, rowB);
                            }
                            ++rowA;
                        }

                        rowA = penX;
                        ++rowB;
                    }

                    penX += 9;
                    lineWidth += 9;
                }
            }
            else
            {
                color = colorCode(text[startLeft], text, startLeft);
                if ((color != -1) && (colorEnabled))
                {
                    g.setColor(color);
                    ++startLeft;
                }
                else
                {
                    if ((lineWidth == 0) && (text[startLeft] == 32))
                    {
                        ++startLeft;
                    }
                    else if ((atWordStart(text, startLeft, startIdx)) && (lineWidth > 0) && (lineWidth + wordWidth(text, startLeft, maxWidth) > maxWidth))
                    {
                        lineWidth = 0;
                        penX = drawX;
                        lineY += 14;
                    }
                    else
                    {
                        // Draws the character only if it fits and is not ';'; otherwise the line
                        // wraps and a ';' is consumed.
                        if ((lineWidth + charWidths[(text[startLeft] - 32)] <= maxWidth) && (text[startLeft] != 59))
                        {
                            int ch = text[(startLeft++)] - 32;
                            byte leftOffset = charOffsets[ch];
                            int glyphWidth = charWidths[ch] - 1;
                            // Each character occupies 24 bytes of engGlyphs12.
                            cursor = ch * 24;
                            for (int row = 0; row < 12; ++row)
                            {
                                int bits = ((engGlyphs12[cursor] & 255) << 8) | (engGlyphs12[(cursor + 1)] & 255);

                                for (int col = 0; col < glyphWidth; ++col)
                                {
                                    // Column col is bit 15 - (leftOffset + col) of the row; for
                                    // example, leftOffset 2 starts at bit 13.
                                    if ((bits >>> 15 - (leftOffset + col) & 1) != 0)
                                    {
                                        // Latin glyphs are plotted 2 pixels above drawY, while
                                        // Hangul rows start at drawY.
                                        g.drawLine(rowA, rowB - 2, rowA, rowB - 2);
                                    }
                                    ++rowA;
                                }

                                rowA = penX;
                                ++rowB;
                                cursor += 2;
                            }

                            byte advance = charWidths[ch];
                            penX += advance;
                            lineWidth += advance;
                        }
                        else
                        {
                            lineWidth = 0;
                            penX = drawX;
                            lineY += 14;
                            if (text[startLeft] == 59) ++startLeft;
                        }
                    }
                }
            }
        }
    }

    // Number of bytes from offset that fit into the given number of lines.
    public final static int fitLength(byte[] seq, int offset, int maxWidth, int lines)
    {
        int line = 0;
        int currentWidth = 0;
        // Position just after the last space on the current line, or -1; an overflow rewinds pos
        // here so the unfinished word moves to the next line.
        int breakAt = -1;
        int pos = offset;

        while ((line < lines) && (pos < seq.length))
        {
            byte currentChar = seq[pos];
            // Leading spaces are skipped without width, as in drawGlyphs.
            if ((currentChar == 32) && (currentWidth == 0))
            {
                ++pos;
            }
            else if ((currentChar & 128) != 0)
            {
                if (currentWidth + 8 <= maxWidth)
                {
                    currentWidth += 9;
                    pos += 2;
                }
                else
                {
                    if (breakAt != -1)
                    {
                        pos = breakAt;
                    }
                    ++line;
                    currentWidth = 0;
                    breakAt = -1;
                }
            }
            else if (isSeparator(seq[pos]))
            {
                // Color-code bytes and ';' take no width here regardless of colorEnabled; ';' also
                // ends the line.
                if (currentChar == 59)
                {
                    ++line;
                    currentWidth = 0;
                    breakAt = -1;
                }
                ++pos;
            }
            else if (currentWidth + charWidths[currentChar - 32] <= maxWidth)
            {
                if (currentChar == 32)
                {
                    // Example: a space at pos 5 sets breakAt to 6, so if a later character
                    // overflows, counting resumes at 6 on the next line.
                    breakAt = pos + 1;
                }
                currentWidth += charWidths[currentChar - 32];
                ++pos;
            }
            else
            {
                if (breakAt != -1)
                {
                    pos = breakAt;
                }
                ++line;
                currentWidth = 0;
                breakAt = -1;
            }
        }

        // Returns 0 when lines is 0.
        return pos - offset;
    }

    /**
     * Counts bytes from origin through the second visible character at or after origin +
     * lookAhead, including any spaces and separators between them, or to the end of seq if fewer
     * exist; a Hangul pair counts as one character. Example: for "a b" with origin 0 and lookAhead
     * 0 it returns 3.
     */
    public final static int nextWordLength(byte[] seq, int origin, int lookAhead)
    {
        int i = origin + lookAhead;
        boolean hasWord = false;

        while (i < seq.length)
        {
            if ((seq[i] == 32) || (isSeparator(seq[i])))
            {
                ++i;
            } else {
                if ((seq[i] & 128) != 0)
                {
                    if (hasWord)
                    {
                        return i + 2 - origin;
                    }
                    hasWord = true;
                    i += 2;
                }
                else {
                    if (hasWord)
                    {
                        return i + 1 - origin;
                    }
                    hasWord = true;
                    ++i;
                }
            }
        }

        return seq.length - origin;
    }

    // Number of lines the text needs at the given width.
    public final static int lineCount(byte[] text, int maxWidth)
    {
        // Tries 0, 1, 2 and more lines, rescanning from the start each time, until fitLength
        // covers the whole text; empty text gives 0.
        int i = 0;
        int j = fitLength(text, 0, maxWidth, i);

        while (j < text.length)
        {
            ++i;
            j = fitLength(text, 0, maxWidth, i);
        }

        return i;
    }

    /**
     * Hangul pairs count 9 and bytes outside charWidths count 6. Color bytes count 0 while
     * colorEnabled, as drawGlyphs draws them.
     */
    public final static int measureWidth(byte[] text)
    {
        int totalW = 0;

        int i = 0;
        while (i < text.length)
        {
            if ((text[i] & 128) != 0)
            {
                totalW += 9;
                i += 2;
            } else if ((colorEnabled) && (colorCode(text[i], text, i) != -1)) {
                ++i;
            } else {
                int ch = text[(i++)] - 32;
                if ((ch >= 0) && (ch < charWidths.length))
                {
                    // Widths are read unsigned.
                    totalW += charWidths[ch] & 255;
                }
                else
                {
                    totalW += 6;
                }
            }
        }

        return totalW;
    }

    private final static boolean isSeparator(byte c)
    {
        // ';' counts as a separator along with every color-code byte.
        if (c == 59) return true;
        for (int i = 0; i < specialChars.length; ++i) {
            if (c == specialChars[i]) return true;
        }
        return false;
    }

    private final static int colorFor(byte c)
    {
        // Returns -1 for bytes that have no color; every color in the table is positive, so -1
        // cannot be mistaken for one.
        for (int i = 0; i < specialChars.length; ++i)
            if (c == specialChars[i]) return specialColors[i];
        return -1;
    }

    public final static void load()
    {
        glyphTable = Resources.readBytes("/ftd/table");
        hangulBitmaps = Resources.readBytes("/ftd/kor");
        englishBitmaps5 = Resources.readBytes("/ftd/eng5");

        // An exception here is swallowed, leaving the remaining tables zero-filled while ready is
        // still set below.
        try
        {
            // The etc data is read in sequence into the fixed-size arrays, so its layout must
            // follow this order and the sizes from the static block: 3 rows of 31, 2 of 22, 2 of
            // 20, then 22 bytes, 199 in all.
            InputStream in = new ByteArrayInputStream(Resources.readBytes("/ftd/etc"));
            in.read(hangulCodeTables[0]);
            in.read(hangulCodeTables[1]);
            in.read(hangulCodeTables[2]);
            in.read(hangulVowelTables[0]);
            in.read(hangulVowelTables[1]);
            in.read(hangulFinalTables[0]);
            in.read(hangulFinalTables[1]);
            in.read(finalJamoIndex);
        }
        catch (Exception e) {}

        engGlyphs12 = Resources.readBytes("/ftd/eng12");
        charWidths = Resources.readBytes("/ftd/eng12w");
        charOffsets = Resources.readBytes("/ftd/eng12l");
        ready = true;
    }

    static
    {
        ready = false;
        colorEnabled = true;
        specialChars = new byte[] { 64, 124, 36, 123, 125, 39 };
        specialColors = new int[] { 16777215, 16776960, 1630207, 16752447, 14597755, 65280 };
        hangulCodeTables = new byte[3][31];
        hangulVowelTables = new byte[2][22];
        hangulFinalTables = new byte[2][20];
        finalJamoIndex = new byte[22];
    }

    static int colorCode(byte c, byte[] t, int i)
    {
        // an apostrophe followed by a letter is plain text
        if (c == 39)
        {
            // At the end of the array the next byte counts as 0, so a trailing apostrophe is a
            // color code.
            byte nc = i + 1 < t.length ? t[(i + 1)] : 0;
            if (((nc >= 97) && (nc <= 122)) || ((nc >= 65) && (nc <= 90))) {
                return -1;
            }
            return colorFor((byte)39);
        }

        // '@' right after "SUPPORT" is plain text
        if (c == 64)
        {
            // With fewer than 7 bytes before it there is no room for the word, so it is a color
            // code.
            if (i < 7) return colorFor((byte)64);
            if ((t[(i - 7)] == 83) && (t[(i - 6)] == 85) && (t[(i - 5)] == 80) && (t[(i - 4)] == 80) && (t[(i - 3)] == 79) && (t[(i - 2)] == 82) && (t[(i - 1)] == 84)) {
                return -1;
            }
            return colorFor((byte)64);
        }

        return colorFor(c);
    }

    /**
     * Width of the word starting at p, up to a space or ';'; it stops once past maxWidth, so a
     * long word returns a value just over maxWidth rather than its full width.
     */
    static int wordWidth(byte[] t, int p, int maxWidth)
    {
        int w = 0;
        int i = p;
        for (; i < t.length; ++i)
        {
            byte ch = t[i];
            if ((ch == 32) || (ch == 59)) {
                break;
            }
            if ((ch & 0x80) != 0)
            {
                w += 9;
                // Together with the loop increment, this steps over both bytes of the Hangul pair.
                ++i;
            }
            else if ((colorCode(ch, t, i) == -1) || (!colorEnabled))
            {
                w += charWidths[(ch - 32)];
            }
            if (w > maxWidth)
            {
                break;
            }
        }
        return w;
    }

    /**
     * True when position p is pp itself or is preceded, back to pp, by a space with only active
     * color codes in between; false as soon as any other byte comes first. Example: in "x ab",
     * position 2 gives true and position 3 gives false.
     */
    static boolean atWordStart(byte[] t, int p, int pp)
    {
        for (int i = p - 1; i >= pp; --i) {
            byte ch = t[i];
            if (ch == 32)
            {
                return true;
            }
            if ((colorCode(ch, t, i) == -1) || (!colorEnabled))
            {
                return false;
            }
        }
        return true;
    }
}
