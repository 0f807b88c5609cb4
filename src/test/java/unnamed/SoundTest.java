/*
 * Runs Phone.main in fresh JVMs so that the record store, kept in files under a chosen user.home,
 * outlives each start. startWithKeys runs java with the current class path, merges stderr into
 * stdout, keeps the last line starting with SOUND and requires exit code 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

public class SoundTest {

    /** Starts the game in a new JVM, as a player starts it again, and returns what it prints. */
    private static String startWithKeys(File home, String... keys) throws Exception {
        String[] command = new String[5 + keys.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-Duser.home=" + home;
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = Phone.class.getName();
        System.arraycopy(keys, 0, command, 5, keys.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String found = null;
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = out.readLine()) != null;) {
            if (line.startsWith("SOUND")) {
                found = line;
            }
        }
        assertEquals(0, process.waitFor());
        return found;
    }

    @Test
    public void theSoundItemTogglesAndTheSettingIsReadBackOnTheNextStart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        // DOWN then FIRE selects item 1 and turns sound off, so the sound-off text sits at index 1
        // and the sound-on text is absent; the second start with no keys must read the same.
        assertEquals("SOUND ON -1 OFF 1", startWithKeys(home, "" + Phone.DOWN, "" + Phone.FIRE));
        assertTrue(new File(home, ".microemulator").isDirectory());
        assertEquals("SOUND ON -1 OFF 1", startWithKeys(home));
    }

    @Test
    public void theMenuShowsWithSoundOnWhenTheRecordStoreCannotBeOpened() throws Exception {
        // A plain file as user.home leaves no directory for the store, yet the menu must still
        // show with sound on.
        File home = File.createTempFile("phone", "");
        assertEquals("SOUND ON 1 OFF -1", startWithKeys(home));
    }
}
