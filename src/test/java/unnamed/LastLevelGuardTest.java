/*
 * A catch on level 18 leads to the menu rather than a restart. One DOWN press must move the
 * selection to 1, and the menu keeps three items.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LastLevelGuardTest {

    @Test
    public void aCatchOnTheLastLevelEndsTheGameInAMenuThatStays() throws Exception {
        Phone.continueAt(18);
        Phone.waitUntil("the catch", () -> Phone.gameState() == 8, 10000);
        Phone.waitForMenu();
        Phone.press(Phone.DOWN);
        Phone.sleep(300);
        assertEquals(1, Phone.get(Phone.controller(), "selectedIndex"));
        assertEquals(3, ((String[]) Phone.get(Phone.controller(), "menuItems")).length);
    }
}
