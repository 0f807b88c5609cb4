package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FallingTest {

    @Test
    public void fallingOutOfTheMapRestartsTheLevel() throws Exception {
        // The first step left drops the player out of level 8's map.
        Phone.continueAt(8);
        Phone.step(Phone.LEFT);
        // the restarted level brings the player in again, idle until a key
        Phone.waitUntil("the restart", () -> !Phone.player().active, 5000);
        // Level 8 loads again, with the player back at its start (2, 4).
        Phone.waitForPlay(8);
        assertEquals(2, Phone.player().x);
        assertEquals(4, Phone.player().y);
    }
}
