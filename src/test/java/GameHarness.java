import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;

/**
 * Runs the real GameMidlet in MicroEmulator with no window, one program per test class (each
 * test class has a JVM of its own), and plays it with keys as a user does. State is read from
 * what the game keeps: its fields, its record stores.
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    static GameScreen screen;

    /**
     * Starts the program and plays through its start: "no" to the sound question, a key on the
     * splash, back from the trial notice. The root menu is then shown.
     */
    @BeforeClass
    public static void startProgram() throws Exception {
        startProgram(SOFT_RIGHT);
    }

    /** The same start, with answer (SOFT_LEFT "yes" or SOFT_RIGHT "no") to the sound question. */
    static void startProgram(int answer) throws Exception {
        startGame();
        waitFor("sound question", () -> is("confirmActive"));
        press(answer);
        waitFor("splash", () -> !is("confirmActive") && is("splashReady"));
        press(FIRE);
        waitFor("trial notice", () -> !is("splashActive") && topMenu() == 15);
        press(SOFT_RIGHT);
        waitFor("root menu", () -> topMenu() == 0);
    }

    /** Starts the MIDlet; record stores are kept in files under user.home when the rms property says so. */
    static void startGame() throws Exception {
        System.setProperty("java.awt.headless", "true");
        final String rms = System.getProperty("rms", "memory");
        Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--rms", rms, "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMidlet"}));
        emulator.setDaemon(true);
        emulator.start();
        waitFor("game thread", () -> GameMidlet.instance != null && get("instance") != null && is("setupDone"));
        screen = (GameScreen) get("instance");
    }

    static Object get(String name) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean is(String name) {
        return (Boolean) get(name);
    }

    static Object call(String name, Object... args) {
        for (Method method : GameScreen.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** The menu on top of the stack, -1 when none. */
    static int topMenu() {
        int top = num("stackTop");
        return top < 0 ? -1 : ((int[]) get("menuStack"))[top];
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException | Error e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void pause(int millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    /** A key press and release, each taken by the game loop before the next. */
    static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        passes();
        screen.keyReleased(keyCode);
        passes();
    }

    /** Waits until the game loop has taken the queued keys and run two more passes, or has ended. */
    static void passes() throws Exception {
        waitFor("keys taken", () -> num("keyQueueCount") == 0 || get("gameThread") == null);
        for (int pass = 0; pass < 2; pass++) {
            int frame = num("frameCount");
            waitFor("a pass of the game loop", () -> num("frameCount") != frame || get("gameThread") == null);
        }
        pause(30);
    }

    /** Moves the cursor of the shown list menu onto item and selects it. */
    static void select(int item) throws Exception {
        int guard = 0;
        while (selectedItemId() != item) {
            assertTrue("item " + item + " not in menu " + topMenu(), guard++ < 12);
            press(DOWN);
        }
        press(FIRE);
    }

    static int selectedItemId() {
        return ((int[]) get("menuItems"))[num("selectedItem")];
    }

    /** Record 1 of a record store, or null when the store does not exist. */
    static byte[] record(String store) throws Exception {
        String[] names = RecordStore.listRecordStores();
        if (names == null || !java.util.Arrays.asList(names).contains(store)) {
            return null;
        }
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Runs the static method name of the test class in a new program: a JVM of its own, whose
     * record stores are files under home, so a second call sees what the first one saved.
     */
    static void runProgram(Class<?> testClass, String name, File home) throws Exception {
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "-Drms=file",
                "-Djava.awt.headless=true", "GameHarness", testClass.getName(), name)
                .inheritIO().start();
        assertTrue(name + " failed in its own program", process.waitFor() == 0);
    }

    public static void main(String[] args) throws Exception {
        int status = 1;
        try {
            startProgram();
            Class.forName(args[0]).getDeclaredMethod(args[1]).invoke(null);
            status = 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        System.exit(status);
    }
}
