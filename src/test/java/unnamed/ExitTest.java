/*
 * Presses the right soft key at the first menu and waits until the emulator holds no context for
 * the MIDlet. Then the settings object's record store must be closed, so counting its records
 * throws RecordStoreNotOpenException.
 */
package unnamed;

import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitClosesTheStoreAndDestroysTheMIDlet() throws Exception {
        Phone.start();
        Phone.waitForMenu();
        ScoreStore settings = (ScoreStore) Phone.get(Phone.controller(), "settings");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(Phone.midlet) == null, 3000);
        try {
            ((RecordStore) Phone.get(settings, "store")).getNumRecords();
            fail("the store is still open");
        } catch (RecordStoreNotOpenException expected) {
        }
    }
}
