package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless runner inside the test's JVM (one game a JVM) and
 * presses its keys as a player does.
 */
public final class Phone {
    /**
     * These are MIDP key codes: the character codes of the digits 2, 8, 4, 6 and 5, and of * and
     * #.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42, POUND = 35;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MIDlet midlet;
    static GameScreen2 canvas;

    /** Starts the game and returns once the MIDlet exists and its canvas is shown. */
    static void start(String... extra) {
        // The caller's emulator options come first, then the class loader option, and the MIDlet
        // class last.
        String[] args = new String[extra.length + 3];
        System.arraycopy(extra, 0, args, 0, extra.length);
        // The system class loader makes the game's classes the same ones the tests read static
        // fields from through reflection.
        args[extra.length] = "--appclassloader";
        args[extra.length + 1] = "system";
        args[extra.length + 2] = "game.ShuraMidlet";
        // Headless.main runs on its own thread, and start polls for what it builds.
        new Thread(() -> Headless.main(args)).start();
        waitUntil("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Display is not touched before the MIDlet is built: the emulator is still setting it up.
        waitUntil("the MIDlet to be built", () -> get(midlet, "controller") != null, 10000);
        canvas = (GameScreen2) get(midlet, "screen");
        waitUntil("the canvas", () -> canvas.isShown(), 10000);
    }

    static GameController controller() {
        return (GameController) get(midlet, "controller");
    }

    /**
     * The menu is up only when a menu screen is current, the controller is in state 0 and no game
     * is running.
     */
    static void waitForMenu() {
        waitUntil("the menu", () -> GameScreen2.getCurrentScreen() != null
                && (Integer) get(controller(), "state") == 0 && !(Boolean) get(controller(), "running"), 15000);
    }

    /** Starts the game with level n saved, the way a previous game leaves it, and continues it. */
    static void continueAt(int level) throws Exception {
        start();
        ScoreStore settings = (ScoreStore) get(controller(), "settings");
        settings.level = level;
        settings.save();
        waitForMenu();
        press(FIRE);
        waitForPlay(level);
    }

    /** Waits until level n is loaded and the player stands in it, ready for keys. */
    static void waitForPlay(int level) {
        // State 2 is play. A hidden player is still mid-move, so keys would not yet start a new
        // one.
        waitUntil("level " + level, () -> (Integer) get(GameScreen.class, "loadedLevel") == level
                && (Integer) get(GameScreen.class, "state") == 2 && player().visible, 15000);
    }

    /** Waits for the story screen that a new game opens with, once its hint shows. */
    static void waitForStory() {
        waitUntil("the story", () -> gameState() == 0 && (Boolean) get(GameScreen.class, "showHint"), 5000);
    }

    /** The level's first block of the type given, such as a box, a cart or a door. */
    static Sprite block(int type) {
        // Empty slots are skipped. A missing type fails the test instead of returning null.
        for (Sprite block : (Sprite[]) get(GameScreen.class, "blocks")) {
            if (block != null && block.type == type) {
                return block;
            }
        }
        throw new AssertionError("no block " + type);
    }

    static Sprite player() {
        return (Sprite) get(GameScreen.class, "player");
    }

    static int gameState() {
        return (Integer) get(GameScreen.class, "state");
    }

    static void press(int key) {
        canvas.keyPressed(key);
        sleep(120);
        canvas.keyReleased(key);
    }

    /** One step or climb: the key is held until the move starts, then the move is let finish. */
    static void step(int key) {
        // The player is hidden while a move plays, so this first waits out any earlier move.
        waitUntil("the player", () -> player().visible, 3000);
        canvas.keyPressed(key);
        // Releasing at once could end the press before the move starts. The 400 ms cap ends the
        // hold when the key starts no move, as against a wall.
        long end = System.currentTimeMillis() + 400;
        while (player().visible && System.currentTimeMillis() < end) {
            sleep(5);
        }
        canvas.keyReleased(key);
        // The next call then sees the player where the move left him.
        waitUntil("the move to end", () -> player().visible, 3000);
    }

    static void steps(int key, int count) {
        for (int i = 0; i < count; i++) {
            step(key);
        }
    }

    /** Waits for a crate's or the game's message and closes it with a key. */
    static String[] closeMessage() {
        // State 4 is a shown message. Its lines are read while it is still up, and FIRE comes 1.6
        // s later.
        waitUntil("a message", () -> gameState() == 4, 5000);
        String[] lines = (String[]) get(GameScreen.class, "messageLines");
        sleep(1600);
        press(FIRE);
        return lines;
    }

    /** The saved record as the game's store holds it: the level, then the sound setting. */
    static Object[] savedRecord() throws Exception {
        // Opening without create makes a missing store throw instead of creating an empty one.
        RecordStore store = RecordStore.openRecordStore("NRK SCORE", false);
        // RMS numbers records from 1, so this is the first record added. The third value is the
        // record count.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        return new Object[] {in.readInt(), in.readBoolean(), store.getNumRecords()};
    }

    /**
     * One start of the game for SoundTest, in a JVM of its own with the record store in files
     * under user.home: presses the key codes given at the menu, then prints where the menu shows
     * sound on and sound off, or nothing when the menu does not show.
     */
    public static void main(String[] keys) {
        try {
            // With --rms file the store stays on disk, so a later start reads back what this one
            // saved.
            start("--rms", "file");
            waitForMenu();
            for (String key : keys) {
                press(Integer.parseInt(key));
            }
            java.util.List<?> items = java.util.Arrays.asList((String[]) get(controller(), "menuItems"));
            // An index of -1 means that item is not in the menu.
            System.out.println("SOUND ON " + items.indexOf(GameResources.getText(2)) + " OFF " + items.indexOf(GameResources.getText(4)));
        } finally {
            // the emulator's threads would keep a failed start's JVM alive
            System.exit(0);
        }
    }

    static Object get(Object owner, String name) {
        try {
            // A Class reads a static field, and anything else reads the field of that object.
            // getDeclaredField finds only fields declared on that exact class, not inherited ones.
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become test failures, so callers declare no checked exceptions.
            throw new AssertionError(e);
        }
    }

    static void waitUntil(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is polled every 20 ms and checked before the deadline is. A condition that
        // turns true on the last poll past the deadline still passes.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than cutting a wait short unnoticed.
            throw new AssertionError(e);
        }
    }
}
