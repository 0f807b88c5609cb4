/*
 * Continues at level 4, where the first target starts at column 12, and waits for game state 8,
 * the catch. At least 2.9 seconds must pass before state 5, and then the player and target must be
 * back at columns 1 and 12.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GuardTest {

    @Test
    public void aGuardOnThePlayersRowChasesAndCatchesHimAndTheLevelRestarts() throws Exception {
        Phone.continueAt(4);
        Sprite guard = ((Sprite[]) Phone.get(GameScreen.class, "targets"))[0];
        assertEquals(12, guard.x);
        Phone.waitUntil("the catch", () -> Phone.gameState() == 8, 10000);
        long caught = System.currentTimeMillis();
        Phone.waitUntil("the restart", () -> Phone.gameState() == 5, 5000);
        long waited = System.currentTimeMillis() - caught;
        assertEquals(true, waited >= 2900);
        Phone.waitForPlay(4);
        assertEquals(1, Phone.player().x);
        assertEquals(12, ((Sprite[]) Phone.get(GameScreen.class, "targets"))[0].x);
    }
}
