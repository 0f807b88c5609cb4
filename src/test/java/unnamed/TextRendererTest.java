/*
 * Checks measuring and wrapping in font 'e', with the game started once for the whole class. Font
 * 'd' must measure the same as the platform's default font.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRendererTest {

    @BeforeClass
    public static void startTheGame() {
        // the font strip is an image, and images need the emulator
        Phone.start();
        Phone.waitForMenu();
    }

    @Test
    public void glyphWidthsComeFromTheirSetsLessAPixelEach() {
        assertEquals("а 6 + б 7, less 2", 11, TextRenderer.measureWidth("аб", 'e'));
        assertEquals("A 7 + a 6 + 0 6 + space 6 + ! 5, less 5", 25, TextRenderer.measureWidth("Aa0 !", 'e'));
        // 'а' is 6 wide and the unknown '?' adds 0, less one pixel for each of the two characters:
        // 6 + 0 - 2 = 4.
        assertEquals("an unknown symbol adds nothing and still costs its pixel", 4, TextRenderer.measureWidth("а?", 'e'));
        assertEquals(Font.getDefaultFont().stringWidth("аб"), TextRenderer.measureWidth("аб", 'd'));
        assertEquals(10, TextRenderer.charMetric('e'));
        assertEquals(-1, TextRenderer.charMetric('x'));
    }

    @Test
    public void wordsWrapWhenTheyWouldPassTheWidth() {
        // "аа" is 10 wide and "аа аа" 25
        assertArrayEquals(new String[] {"аа аа", "аа"}, TextRenderer.wrapText("аа аа аа", 25, 'e'));
        assertArrayEquals(new String[] {"аа", "аа", "аа"}, TextRenderer.wrapText("аа аа аа", 20, 'e'));
        // Leading and trailing spaces are dropped, and a word wider than the limit (6 × 6 - 6 = 30
        // > 20) stays whole on one line.
        assertArrayEquals(new String[] {"аааааа"}, TextRenderer.wrapText(" аааааа ", 20, 'e'));
    }
}
