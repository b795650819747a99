import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Job 16: a level start writes "quicksave", and the next program resumes that game on its first root menu. */
public class QuicksaveTest extends PlayHarness {

    /** Job 16: the game left running in one program starts again by itself in the next. */
    @Test
    public void gameLeftRunningIsResumedAfterARestart() throws Exception {
        File home = Files.createTempDirectory("quick").toFile();
        runProgram(QuicksaveTest.class, "leaveGameRunning", home);
        // The resumed game takes the place of the root menu, so the harness start (which waits for
        // that menu) cannot be used: main below plays the start itself.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "-Drms=file",
                "-Djava.awt.headless=true", "QuicksaveTest").inheritIO().start();
        assertEquals("resume checks in their own program", 0, process.waitFor());
    }

    static void leaveGameRunning() throws Exception {
        startModeOneGame();
        // mode 1, level index 0, world 0, as three ints
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0}, record("quicksave"));
    }

    public static void main(String[] args) {
        int status = 1;
        try {
            startGame();
            waitFor("sound question", () -> is("confirmActive"));
            press(SOFT_RIGHT);
            waitFor("splash", () -> !is("confirmActive") && is("splashReady"));
            press(FIRE);
            waitFor("resumed game", () -> is("inGame"));
            assertEquals(1, num("modeIndex"));
            assertEquals(1, num("modeLevel"));
            waitFor("level intro", () -> num("gameState") == 2);
            assertTrue(is("quicksaveChecked"));
            assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0}, record("quicksave"));
            status = 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        System.exit(status);
    }
}
