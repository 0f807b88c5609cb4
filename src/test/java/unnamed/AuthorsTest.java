/*
 * Drives the Authors page from two menus, the one shown at start and the one the right soft key
 * opens during level 0, and checks both text pages and the return to controller state 0.
 * readCredits moves the selection down to the given item, opens it with STAR, turns the page with
 * LEFT and leaves with FIRE.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AuthorsTest {

    private static Object controller(String field) {
        return Phone.get(Phone.controller(), field);
    }

    /** Opens Authors from the menu shown and turns both pages. */
    private static void readCredits(int authorsItem) {
        for (int i = 0; i < authorsItem; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.STAR);
        assertEquals(1, controller("state"));
        assertArrayEquals(GameResources.getTextRange(7, 8), (String[]) controller("helpText"));
        Phone.press(Phone.LEFT);
        assertEquals(1, controller("state"));
        assertArrayEquals(GameResources.getTextRange(17, 11), (String[]) controller("helpText"));
        Phone.press(Phone.FIRE);
        assertEquals(0, controller("state"));
    }

    @Test
    public void twoCreditPagesThenTheMenuOrThePauseMenuComesBack() throws Exception {
        Phone.start();
        Phone.waitForMenu();
        readCredits(2);
        assertEquals(3, ((String[]) controller("menuItems")).length);
        Phone.press(Phone.FIRE);
        Phone.waitForStory();
        Phone.press(Phone.FIRE);
        Phone.waitForPlay(0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        // In the menu opened from play, Authors sits one row lower, at index 3 instead of 2.
        readCredits(3);
        assertEquals(GameResources.getText(0), ((String[]) controller("menuItems"))[0]);
        assertEquals(true, controller("paused"));
    }
}
