/*
 * Checks the first menu's three items. UP from item 0 wraps to item 2 and DOWN from item 2 wraps
 * to item 0, the yellow pointer follows the selection, and the left soft key opens the selected
 * item.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    private static int selected() {
        return (Integer) Phone.get(Phone.controller(), "selectedIndex");
    }

    /** The pointer is drawn to the right of the selected item's text. */
    private static boolean pointerAt(int item) {
        String text = ((String[]) Phone.get(Phone.controller(), "menuItems"))[item];
        // Text is taken as centred on x 88, with the pointer 5 pixels past its right end; rows are
        // 20 apart from y 100, so item 2 is checked at y 140.
        return StartTest.pixel(88 + TextRenderer.measureWidth(text, 101) / 2 + 5, 100 + 20 * item) == 0xFFD000;
    }

    @Test
    public void upAndDownWrapAndTheLeftSoftKeyChooses() throws Exception {
        Phone.start();
        Phone.waitForMenu();
        assertArrayEquals(new String[] {GameResources.getText(1), GameResources.getText(2), GameResources.getText(3)},
                (String[]) Phone.get(Phone.controller(), "menuItems"));
        assertEquals(0, selected());
        assertEquals(true, pointerAt(0));
        Phone.press(Phone.UP);
        assertEquals(2, selected());
        assertEquals(true, pointerAt(2));
        assertEquals(false, pointerAt(0));
        Phone.press(Phone.DOWN);
        assertEquals(0, selected());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Two DOWN presses from 0 select index 2, whose entry opens controller state 1.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("the authors' page", 1, (int) (Integer) Phone.get(Phone.controller(), "state"));
    }
}
