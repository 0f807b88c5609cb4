/*
 * FIRE at level 1 enters game state 7, where the camera x and the two edge arrows are checked
 * before and after a pan right; FIRE returns to play.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LookAroundTest {

    private static boolean arrow(String name) {
        return (Boolean) Phone.get(GameScreen.class, name);
    }

    @Test
    public void fireLetsTheCameraPanATilePerPressAndFireAgainReturnsToThePlayer() throws Exception {
        Phone.continueAt(1);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("look around", () -> Phone.gameState() == 7, 2000);
        Phone.sleep(100);
        assertEquals(88, GameScreen.cameraX);
        assertEquals(false, arrow("arrowLeft"));
        assertEquals(true, arrow("arrowRight"));
        Phone.press(Phone.RIGHT);
        Phone.sleep(100);
        // One RIGHT press moves the camera 32 pixels, from 88 to 120, and the left arrow then
        // shows.
        assertEquals(120, GameScreen.cameraX);
        assertEquals(true, arrow("arrowLeft"));
        Phone.press(Phone.FIRE);
        Phone.waitUntil("play", () -> Phone.gameState() == 2, 2000);
        // Back in play, the camera sits 16 pixels past column 1's pixel position.
        assertEquals(GameScreen.colToPixel(1) + 16, GameScreen.cameraX);
    }
}
