/*
 * Follows the start sequence. Right after start, controller state 3 shows a white pixel, and state
 * 4 follows no sooner than 2.4 seconds later. Once all 97 images are loaded the menu appears, with
 * the board's floor and the grey item box drawn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    /** The colour the player sees at a point of the 176x208 game area. */
    static int pixel(int x, int y) {
        // The image is 12 pixels taller than the game area and y is shifted by 6, so game row 0 is
        // read from image row 6. Only the low 24 RGB bits are compared.
        Image screen = Image.createImage(176, 220);
        Phone.canvas.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y + 6, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private static int state() {
        return (Integer) Phone.get(Phone.controller(), "state");
    }

    @Test
    public void theLogoThenTheSecondSplashWithTheLoadThenTheMenuOverTheBoard() throws Exception {
        Phone.start();
        long shown = System.currentTimeMillis();
        assertEquals(3, state());
        assertEquals(100, GameResources.getMenuImage(0).getWidth());
        assertEquals(0xFFFFFF, pixel(5, 5));
        Phone.waitUntil("the second splash", () -> state() == 4, 4000);
        assertTrue(System.currentTimeMillis() - shown >= 2400);
        Phone.waitForMenu();
        assertEquals(97, GameResources.images.length);
        for (Image image : GameResources.images) {
            assertNotNull(image);
        }
        assertEquals(GameResources.getLoadProgress(), GameResources.getImageCount());
        assertEquals("the board's floor", 0x283038, pixel(5, 5));
        assertEquals("the grey item box", 0x65747E, pixel(45, 100));
    }
}
