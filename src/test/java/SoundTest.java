import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/** Job 18: with sound on, sound banks load and play through MMAPI; switching vibration on vibrates. */
public class SoundTest extends GameHarness {

    /** Hides GameHarness.startProgram: the same start, but "yes" to the sound question. */
    @BeforeClass
    public static void startProgram() throws Exception {
        startProgram(SOFT_LEFT);
    }

    @Test
    public void soundOnPlaysThroughAGameAndVibrationOptionVibrates() throws Exception {
        byte[] settings = (byte[]) get("settingsBytes");
        assertEquals(1, settings[0]);
        assertEquals(75, num("volume"));  // the default volume 48 of 64
        assertEquals(2, ((byte[]) get("soundBankStates"))[0]);  // menu bank loaded
        // Vibration (item 10 of the options) is on by default: off, then on again.
        select(0);
        select(10);
        assertEquals(0, settings[1]);
        DeviceControl.stopVibra();
        long before = System.currentTimeMillis();
        select(10);
        assertEquals(1, settings[1]);
        assertEquals(50, DeviceControl.vibraFrequency);
        // 200 ms from the moment the game took the key
        assertTrue(DeviceControl.vibraEnd >= before + 200 && DeviceControl.vibraEnd <= System.currentTimeMillis() + 200);
        press(SOFT_RIGHT);
        waitFor("root menu", () -> topMenu() == 0);
        // A game with its sound bank, clips of matches and the level music plays on.
        PlayTest.startModeOneGame();
        assertEquals(2, ((byte[]) get("soundBankStates"))[1]);
        PlayTest.playPair();
    }
}
