import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** Job 4: the options menu changes sound, volume, vibration and the cursor option, and "ropt" keeps them. */
public class OptionsTest extends GameHarness {

    /** Job 4: options set in one program are kept in the next; sound stays off until the start question. */
    @Test
    public void optionsAreKeptAfterARestart() throws Exception {
        File home = Files.createTempDirectory("opt").toFile();
        runProgram(OptionsTest.class, "setOptions", home);
        runProgram(OptionsTest.class, "checkOptions", home);
    }

    static void setOptions() throws Exception {
        select(0);
        waitFor("options", () -> topMenu() == 5);
        select(10); // vibration 1 -> 0
        select(19); // cursor option 0 -> 1
        select(8); // slider select: mute -> full volume, sound on
        press(LEFT); // one step down
        byte[] expected = {1, 0, 56, 0, 1};
        waitFor("saved", () -> Arrays.equals(expected, record("ropt")));
        assertArrayEquals(expected, (byte[]) get("settingsBytes"));
        press(FIRE); // full mute again: sound off
        waitFor("mute", () -> ((byte[]) get("settingsBytes"))[0] == 0);
        press(RIGHT);
        press(RIGHT); // volume 16, sound on
        waitFor("saved", () -> Arrays.equals(new byte[] {1, 0, 16, 0, 1}, record("ropt")));
    }

    static void checkOptions() throws Exception {
        // The start forces sound off and holds the volume back until the question is answered
        // (harness answered "no"); vibration and the cursor option are kept as they were.
        byte[] settings = (byte[]) get("settingsBytes");
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1}, settings);
        assertEquals(16, num("savedVolume"));
    }
}
