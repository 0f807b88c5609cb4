/*
 * Starts a new game from the first menu and checks the story screen. Its lines begin with text 28
 * wrapped at width 150 and end with text 29, with more than nine lines in all. DOWN and UP move
 * the scroll offset, and FIRE loads level 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class NewGameTest {

    private static int scroll() {
        return (Integer) Phone.get(GameScreen.class, "scrollOffset");
    }

    @Test
    public void newGameShowsTheStoryThatScrollsAndFireStartsLevelOne() throws Exception {
        Phone.start();
        Phone.waitForMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForStory();
        String[] lines = (String[]) Phone.get(GameScreen.class, "messageLines");
        String[] title = TextRenderer.wrapText(GameResources.getText(28), 150, 101);
        assertEquals(Arrays.asList(title), Arrays.asList(lines).subList(0, title.length));
        assertEquals(GameResources.getText(29), lines[lines.length - 1]);
        assertTrue(lines.length > 9);
        Phone.press(Phone.DOWN);
        assertEquals(1, scroll());
        Phone.press(Phone.UP);
        // Two UP presses from offset 1 stop at 0, so the offset does not go negative.
        Phone.press(Phone.UP);
        assertEquals(0, scroll());
        Phone.press(Phone.FIRE);
        Phone.waitForPlay(0);
    }
}
