/*
 * Continues at level 7 and steps right, reading the state of the first blocks of types 12 and 11
 * after each step. A particle emitter must then exist, and the walk goes on to level 8.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class PlateDoorTest {

    @Test
    public void aPlateOpensItsDoorWhichClosesOrBreaksWhenLeft() throws Exception {
        Phone.continueAt(7);
        Phone.step(Phone.RIGHT);
        assertEquals("door on plate 9's link opens", 1, Phone.block(12).state);
        Phone.step(Phone.RIGHT);
        assertEquals("an empty doorway closes again", 0, Phone.block(12).state);
        assertEquals(1, Phone.block(11).state);
        Phone.step(Phone.RIGHT);
        assertEquals("the box that fell into the doorway breaks the door", 2, Phone.block(11).state);
        assertNotNull(Phone.get(EffectManager.getInstance(), "emitter"));
        Phone.steps(Phone.RIGHT, 6);
        Phone.waitForPlay(8);
    }
}
