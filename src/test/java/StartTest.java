import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the start runs through the wait box, the sound question, the splash and the trial notice to the main menu. */
public class StartTest extends GameHarness {

    @Test
    public void startEndsInTheMainMenuOfTheTrial() throws Exception {
        // startProgram has answered each screen of the start in turn; the root menu of a locked
        // copy has the buy item 16 and the link item 18 inserted after item 20.
        assertEquals(0, topMenu());
        int[] items = (int[]) get("menuItems");
        assertArrayEquals(new int[] {20, 18, 16, 28, 30, 3, 0, 2, 4, 5}, items);
        // "no" to the sound question leaves the sound off.
        assertEquals(0, ((byte[]) get("settingsBytes"))[0]);
        assertTrue(is("menuInitialized"));
    }
}
