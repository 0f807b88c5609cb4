/*
 * Saves level 3 before the menu appears, then checks that the menu grows to four items led by text
 * 0 and that FIRE on the first item loads level 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueInTheMainMenuStartsTheSavedLevel() throws Exception {
        Phone.start();
        ScoreStore settings = (ScoreStore) Phone.get(Phone.controller(), "settings");
        settings.level = 3;
        settings.save();
        Phone.waitForMenu();
        String[] items = (String[]) Phone.get(Phone.controller(), "menuItems");
        assertEquals(GameResources.getText(0), items[0]);
        assertEquals(4, items.length);
        Phone.press(Phone.FIRE);
        Phone.waitForPlay(3);
        assertEquals(3, (int) (Integer) Phone.get(GameScreen.class, "level"));
    }
}
