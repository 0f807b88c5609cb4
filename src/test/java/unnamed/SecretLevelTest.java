/*
 * Continues at level 6, takes the crate two steps left and walks right until level 18 loads. It
 * then waits for game state 10 and closes that level's first text, wrapped at width 105. The menu
 * must return with three items and the saved level reset to 0.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecretLevelTest {

    @Test
    public void theSecretCrateLeadsToTheLastLevelWhoseIntroEndsInTheMenu() throws Exception {
        Phone.continueAt(6);
        Phone.steps(Phone.LEFT, 2);
        Phone.closeMessage();
        Phone.steps(Phone.RIGHT, 8);
        Phone.waitUntil("level 19", () -> (Integer) Phone.get(GameScreen.class, "loadedLevel") == 18, 10000);
        Phone.waitUntil("the hints", () -> Phone.gameState() == 10, 10000);
        String text = GameResources.getInstance().getLevelTexts(18)[0];
        assertArrayEquals(TextRenderer.wrapText(text, 105, 101), Phone.closeMessage());
        Phone.waitForMenu();
        assertEquals(3, ((String[]) Phone.get(Phone.controller(), "menuItems")).length);
        assertEquals(0, Phone.savedRecord()[0]);
    }
}
