/*
 * Continues at level 5 and takes the crate on the left. Its message must be that level's first
 * text wrapped at width 105 in font 101, and the player's type must become 15. The walk then
 * passes the first target, which stays at column 10, and reaches level 6.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CrateTest {

    @Test
    public void takingACrateShowsItsTextAndTheGuardCrateDisguisesThePlayer() throws Exception {
        Phone.continueAt(5);
        Phone.step(Phone.LEFT);
        String text = GameResources.getInstance().getLevelTexts(5)[0];
        assertArrayEquals(TextRenderer.wrapText(text, 105, 101), Phone.closeMessage());
        assertEquals(15, Phone.player().type);
        Phone.steps(Phone.RIGHT, 4);
        Phone.waitUntil("the landing", () -> Phone.player().y == 4, 3000);
        Phone.steps(Phone.RIGHT, 3);
        assertEquals("the guard let him pass", 10, ((Sprite[]) Phone.get(GameScreen.class, "targets"))[0].x);
        Phone.waitForPlay(6);
    }
}
