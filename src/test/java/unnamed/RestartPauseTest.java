/*
 * Checks two keys at level 1. STAR resets the player to column 1 through game state 5. POUND opens
 * a four-item menu whose first item resumes the same game object with the player where he was.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class RestartPauseTest {

    @Test
    public void starRestartsTheLevelAndPoundPausesIntoAMenuWhoseContinueResumes() throws Exception {
        Phone.continueAt(1);
        Phone.step(Phone.RIGHT);
        assertEquals(2, Phone.player().x);
        Phone.press(Phone.STAR);
        Phone.waitUntil("the restart", () -> Phone.gameState() == 5, 3000);
        Phone.waitForPlay(1);
        assertEquals(1, Phone.player().x);
        Phone.step(Phone.RIGHT);
        Object game = Phone.get(Phone.midlet, "game");
        Phone.press(Phone.POUND);
        Phone.waitForMenu();
        String[] items = (String[]) Phone.get(Phone.controller(), "menuItems");
        assertEquals(GameResources.getText(0), items[0]);
        assertEquals(4, items.length);
        Phone.press(Phone.FIRE);
        // waitForMenu needs a non-null current screen, so null here marks the menu's end.
        Phone.waitUntil("the game", () -> GameScreen2.getCurrentScreen() == null, 2000);
        assertSame(game, Phone.get(Phone.midlet, "game"));
        assertEquals(2, Phone.player().x);
        // A step back to column 1 shows that keys move the player again after resuming.
        Phone.step(Phone.LEFT);
        assertEquals(1, Phone.player().x);
    }
}
