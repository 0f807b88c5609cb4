/*
 * Continues at level 2 and pushes the type 6 block one cell a step until it drops to row 4 and the
 * type 11 block turns to state 1. The player climbs onto it and walks to level 3. There the type
 * 68 block, pushed once, rolls until it rests at column 7, row 5, state -1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PushingTest {

    @Test
    public void aBoxMovesOneCellAndFallsAndACartRollsUntilItIsStopped() throws Exception {
        Phone.continueAt(2);
        Sprite box = Phone.block(6);
        Phone.steps(Phone.RIGHT, 2);
        assertEquals(4, box.x);
        Phone.step(Phone.RIGHT);
        Phone.waitUntil("the box to land on the plate", () -> box.visible && box.y == 4, 3000);
        assertEquals(5, box.x);
        assertEquals(1, Phone.block(11).state);
        Phone.step(Phone.RIGHT);
        Phone.waitUntil("the landing on the box", () -> Phone.player().visible && Phone.player().y == 3, 3000);
        Phone.steps(Phone.RIGHT, 5);
        Phone.waitForPlay(3);
        Sprite cart = Phone.block(68);
        Phone.step(Phone.RIGHT);
        Phone.closeMessage();
        Phone.step(Phone.RIGHT);
        Phone.waitUntil("the cart to stop in the pit", () -> cart.visible && cart.y == 5 && cart.state == -1, 5000);
        assertEquals(7, cart.x);
        Phone.steps(Phone.RIGHT, 6);
        Phone.waitForPlay(4);
    }
}
