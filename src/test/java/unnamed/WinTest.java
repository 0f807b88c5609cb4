/*
 * Continues at level 17 and walks nine steps right. The win message must be text 32 wrapped at
 * width 105, the menu must lead with text 1, and the saved level must be 0.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WinTest {

    @Test
    public void leavingTheLastLevelShowsTheWinTextAndResetsTheSavedLevel() throws Exception {
        Phone.continueAt(17);
        Phone.steps(Phone.RIGHT, 9);
        assertArrayEquals(TextRenderer.wrapText(GameResources.getText(32), 105, 101), Phone.closeMessage());
        Phone.waitForMenu();
        assertEquals(GameResources.getText(1), ((String[]) Phone.get(Phone.controller(), "menuItems"))[0]);
        assertEquals(0, Phone.savedRecord()[0]);
    }
}
