/*
 * Continues at level 1 and checks the column and row after each move: a step left and a step up
 * leave the player where he is, a ladder carries him up three rows and no further, and a message
 * must be closed mid-walk.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClimbingTest {

    private static void assertAt(int x, int y) {
        assertEquals("column", x, Phone.player().x);
        assertEquals("row", y, Phone.player().y);
    }

    @Test
    public void laddersAreClimbedOnlyWhereTheyGoAndWallsBlockSteps() throws Exception {
        Phone.continueAt(1);
        Phone.step(Phone.LEFT);
        assertAt(1, 5);
        Phone.step(Phone.UP);
        assertAt(1, 5);
        Phone.steps(Phone.RIGHT, 2);
        Phone.closeMessage();
        Phone.steps(Phone.RIGHT, 3);
        assertAt(6, 5);
        Phone.step(Phone.DOWN);
        assertAt(6, 5);
        Phone.steps(Phone.UP, 3);
        assertAt(6, 2);
        Phone.step(Phone.UP);
        assertAt(6, 2);
        Phone.step(Phone.DOWN);
        assertAt(6, 3);
        Phone.step(Phone.UP);
        Phone.steps(Phone.RIGHT, 2);
        Phone.waitForPlay(2);
    }
}
