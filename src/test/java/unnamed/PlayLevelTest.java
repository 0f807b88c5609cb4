/*
 * Plays level 0 from a new game. Eight steps right from column 1 reach level 1, which then appears
 * both in the settings object and in the first stored record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayLevelTest {

    @Test
    public void walkingToTheExitStartsTheNextLevelAndSavesIt() throws Exception {
        Phone.start();
        Phone.waitForMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForStory();
        Phone.press(Phone.FIRE);
        Phone.waitForPlay(0);
        assertEquals(1, Phone.player().x);
        Phone.steps(Phone.RIGHT, 8);
        Phone.waitForPlay(1);
        assertEquals(1, ((ScoreStore) Phone.get(Phone.controller(), "settings")).level);
        assertEquals(1, Phone.savedRecord()[0]);
    }
}
