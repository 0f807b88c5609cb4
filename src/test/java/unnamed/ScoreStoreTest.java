/*
 * Checks the settings record store. A first start writes the defaults as one record, and saving
 * twice still leaves one record. A store holding two records, or one record too short to read,
 * loads as level 0 with sound on and is rewritten as a single record.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScoreStoreTest {

    /** Replaces the store with one holding the records given, and closes it. */
    private static void records(byte[]... contents) throws Exception {
        // Opening with create false needs the store to exist, and it is closed first because RMS
        // will not delete an open store.
        RecordStore.openRecordStore("NRK SCORE", false).closeRecordStore();
        RecordStore.deleteRecordStore("NRK SCORE");
        RecordStore store = RecordStore.openRecordStore("NRK SCORE", true);
        for (byte[] content : contents) {
            store.addRecord(content, 0, content.length);
        }
        store.closeRecordStore();
    }

    private static void assertLoads(int level, boolean sound) throws Exception {
        ScoreStore loaded = new ScoreStore();
        assertEquals(level, loaded.level);
        assertEquals(sound, loaded.soundEnabled);
        // savedRecord's third element is the record count, so 1 means exactly one record remains.
        assertArrayEquals(new Object[] {level, sound, 1}, Phone.savedRecord());
    }

    @Test
    public void theSettingsAreSavedAsOneRecordAndBadStoresAreReset() throws Exception {
        Phone.start();
        Phone.waitForMenu();
        assertArrayEquals("a new store holds the defaults", new Object[] {0, true, 1}, Phone.savedRecord());

        ScoreStore settings = new ScoreStore();
        settings.level = 7;
        settings.soundEnabled = false;
        settings.save();
        settings.save();
        assertLoads(7, false);

        records(new byte[] {0, 0, 0, 5, 1}, new byte[] {0, 0, 0, 6, 1});
        assertLoads(0, true);

        records(new byte[] {0, 0});
        assertLoads(0, true);
    }
}
