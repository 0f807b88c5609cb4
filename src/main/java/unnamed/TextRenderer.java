/*
 * Draws text either with the device default font (mode 'd') or with a bitmap font image (mode 'e')
 * whose height holds six rows of glyphs. Each row has a table of column offsets, and glyph i spans
 * columns offsets[i] to offsets[i+1]. charIndex maps a character to a row and index and, as a side
 * effect, sets the static fontSet that currentGlyphOffsets reads, so it must run before the table
 * lookup for each character. measureWidth and drawTextAligned both advance by glyph width minus
 * one, and wrapText packs space-separated words greedily by measured width.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    /**
     * Used only in mode 'd'.
     */
    private static Font font = Font.getDefaultFont();
    private static Image fontImage = loadFontImage();
    private static Image fontImageCache = null;
    private static int fontSet = 0;
    /**
     * Row 0 holds uppercase Cyrillic from А at index 0, plus one more glyph at index 32; its 34
     * entries give 33 glyphs, and glyph 1 spans columns 7 to 13, which is 6 wide.
     */
    public static int[] glyphOffsets0 = new int[]{
            0, 7, 13, 19, 25, 32, 38, 45, 51, 57, 63, 69, 75, 82, 88, 95,
            101, 107, 114, 121, 127, 134, 141, 148, 154, 161, 169, 176, 183, 189, 196, 204, 210, 216
    };
    /**
     * Row 1 holds lowercase Cyrillic from а, plus one more glyph at index 32.
     */
    public static int[] glyphOffsets1 = new int[]{
            0, 6, 13, 19, 24, 31, 37, 44, 50, 56, 62, 67, 73, 80, 86, 92,
            98, 104, 110, 115, 121, 128, 135, 142, 148, 155, 163, 170, 177, 183, 189, 196, 202, 208
    };
    /**
     * Row 2 holds the letters A to Z: 27 entries give 26 glyphs.
     */
    public static int[] glyphOffsets2 = new int[]{
            0, 7, 13, 20, 26, 32, 37, 44, 50, 55, 60, 67, 72, 79, 85, 92,
            98, 105, 111, 118, 125, 131, 138, 145, 152, 159, 166
    };
    /**
     * Row 3 holds the letters a to z.
     */
    public static int[] glyphOffsets3 = new int[]{
            0, 6, 12, 18, 24, 30, 35, 41, 46, 51, 56, 61, 66, 73, 79, 85,
            91, 97, 102, 108, 113, 119, 124, 131, 136, 142, 148
    };
    /**
     * Row 4 holds the digits at 0 to 9 and the space at index 10.
     */
    public static int[] glyphOffsets4 = new int[]{
            0, 6, 11, 17, 23, 29, 35, 41, 47, 53, 59, 65
    };
    /**
     * Row 5 holds the 27 punctuation marks, in the order of the string in charIndex.
     */
    public static int[] glyphOffsets5 = new int[]{
            0, 5, 10, 18, 25, 32, 40, 47, 54, 61, 66, 71, 76, 83, 88, 93,
            98, 103, 108, 113, 118, 123, 128, 133, 138, 143, 148, 153
    };
    /**
     * One sixth of the image height, since the image stacks six glyph rows.
     */
    private static int lineHeight = loadFontImage().getHeight() / 6;

    private static Image loadFontImage() {
        try {
            if (fontImageCache == null) {
                fontImageCache = Image.createImage(GameResources.getImagePath() + "font");
            }
        } catch (Exception e) {

        }
        return fontImageCache;
    }

    /**
     * 'e' gives the bitmap row height and 'd' the device font height; any other id gives -1.
     */
    public static int charMetric(int metricId) {
        if (metricId == 'e') {
            return lineHeight;
        }
        if (metricId == 'd') {
            return font.getHeight();
        }
        return -1;
    }

    /**
     * Bitmap width is the sum of glyph widths minus one per character: "AB" gives 7 + 6 - 2 = 11.
     * A character not in any row gets index -1, so its lookup throws and is printed, adding no
     * width but still taking one off.
     */
    public static int measureWidth(String text, int mode) {
        int width = 0;
        if (mode == 'd') {
            return font.stringWidth(text);
        }
        try {

            for (int i = 0; i < text.length(); i++) {
                int charIdx = charIndex(text.charAt(i));
                try {
                    width += currentGlyphOffsets()[charIdx + 1] - currentGlyphOffsets()[charIdx];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            width = width - text.length();
        } catch (Exception e) {
            width = width - text.length();
        }
        return width;
    }

    /**
     * Line i is placed at y plus i line heights for the mode; the result is always 0.
     */
    public static int drawLines(Graphics g, String[] s, int x, int y, int a, int mode) {
        for (int i = 0; i < s.length; i++) {
            drawTextAligned(g, s[i], x, y + i * charMetric(mode), a, mode);
        }
        return 0;
    }

    /**
     * Greedy word wrap: a word moves to a new line when it plus the space before it would pass maxW.
     * Stops once maxLines lines are kept; -1 means no limit.
     */
    private static String[] wrapLines(String text, int maxW, int maxLines, int mode) {
        String line = text;

        String splited[] = splitWords(line);

        Vector lines = new Vector();
        // A single word returns at once, because the loop below starts at the second word.
        if (splited.length == 1) {
            lines.addElement(splited[0]);
        }
        int width = measureWidth(line = splited[0], mode);

        for (int i = 1; i < splited.length; i++) {

            // Widths add up per character, so width plus the width of " word" equals the width of
            // the joined line.
            if (width + measureWidth(" " + splited[i], mode) > maxW) {
                lines.addElement(line);
                width = measureWidth(line = splited[i], mode);
            } else {
                line += " " + splited[i];
                width = measureWidth(line, mode);
            }
            // The line still being built is added only after the last word.
            if (i == splited.length - 1) {
                lines.addElement(line);
            }
            // Once maxLines lines are kept, the rest of the words are dropped.
            if (maxLines != -1) {
                if (lines.size() >= maxLines) {
                    break;
                }
            }
        }
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static String[] wrapText(String text, int width, int mode) {
        return wrapLines(text, width, -1, mode);
    }

    /**
     * Trims the ends, then cuts at each space, so two spaces in a row give an empty word; an empty
     * string gives one empty word.
     */
    private static String[] splitWords(String line) {
        // Explode
        line = line.trim();
        Vector vWords = new Vector();

        int iPos = 0;

        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == ' ') {
                vWords.addElement(line.substring(iPos, i));
                iPos = i + 1;
            }
        }

        vWords.addElement(line.substring(iPos, line.length()));
        String[] words = new String[vWords.size()];

        vWords.copyInto(words);

        return words;
    }

    public static void drawText(Graphics g, String s, int x, int y, int a) {
        drawTextAligned(g, s, x, y, a, 'e');
    }

    /**
     * HCENTER | VCENTER centres on both axes and RIGHT | TOP right-aligns; other anchors draw
     * from the top-left.
     */
    public static void drawTextAligned(Graphics g, String text, int x, int y, int anchor, int mode) {
        // Device text cannot use VCENTER, so centring falls back to HCENTER | TOP; text is drawn
        // in black and the caller's colour is put back.
        if (mode == 'd') {
            if (anchor == (Graphics.HCENTER | Graphics.VCENTER)) {
                anchor = Graphics.HCENTER | Graphics.TOP;
            }
            int color = g.getColor();
            g.setColor(0);
            g.drawString(text, x, y, anchor);
            g.setColor(color);
            return;
        }
        // Each glyph sets its own clip, so the caller's clip is saved here and restored after the
        // loop.
        int mHeight = lineHeight;
        int clipH = g.getClipHeight(), clipW = g.getClipWidth(), clipX = g.getClipX(), clipY = g.getClipY();
        // A text 40 pixels wide is moved 20 left and half a row up.
        if (anchor == (Graphics.HCENTER | Graphics.VCENTER)) {
            x = x - measureWidth(text, mode) / 2;
            y -= mHeight / 2;
        }
        if (anchor == (Graphics.RIGHT | Graphics.TOP)) {
            x -= measureWidth(text, mode);
        }
        for (int i = 0; i < text.length(); i++) {
            int idx = charIndex(text.charAt(i));
            try {
                // The clip shows only this glyph's cell; the whole image is drawn shifted so the
                // glyph's column lands at x and row fontSet at y. charIndex has just set fontSet.
                g.setClip(x, y, currentGlyphOffsets()[idx + 1] - currentGlyphOffsets()[idx], mHeight);
                g.drawImage(fontImage, x - currentGlyphOffsets()[idx], y - fontSet * mHeight, Graphics.LEFT | Graphics.TOP);
                // Advances one pixel less than the glyph width, matching measureWidth; an unknown
                // character throws and is skipped without moving x.
                x += (currentGlyphOffsets()[idx + 1] - currentGlyphOffsets()[idx] - 1);
            } catch (Exception e) {

            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }


    private static int[] currentGlyphOffsets() {
        switch (fontSet) {
            case 0:
                return glyphOffsets0;
            case 1:
                return glyphOffsets1;
            case 2:
                return glyphOffsets2;
            case 3:
                return glyphOffsets3;
            case 4:
                return glyphOffsets4;
            case 5:
                return glyphOffsets5;
        }
        return null;
    }

    /**
     * Sets fontSet as a side effect; characters not listed fall to row 5 and get -1 when absent
     * from its string.
     */
    private static int charIndex(char c) {
        if (c == '\u0408') {
            fontSet = 1;
            return 32;
        }
        if (c == 'ϸ') {
            fontSet = 0;
            return 32;
        }
        if (c >= 'a' && c <= 'z') {
            fontSet = 3;
            return c - 'a';
        }
        if (c >= 'а' && c <= 'я') {
            fontSet = 1;
            return c - 'а';
        }
        if (c >= '0' && c <= '9') {
            fontSet = 4;
            return c - '0';
        }
        if (c >= 'A' && c <= 'Z') {
            fontSet = 2;
            return c - 'A';
        }
        if (c >= 'А' && c <= 'Я') {
            fontSet = 0;
            return c - 'А';
        }
        if (c == ' ') {
            fontSet = 4;
            return 10;
        }
        fontSet = 5;
        return "`!@#$%^&*()-+,.\"';:[]{}/\\<>".indexOf(String.valueOf(c));
    }
}
