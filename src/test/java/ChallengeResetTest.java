import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Job 13: resetting the challenge. */
public class ChallengeResetTest extends GameHarness {

    /** Job 13: "Reset challenge" (item 32) asks first, and the cleared progress is kept over a restart. */
    @Test
    public void resetChallengeIsKept() throws Exception {
        File home = Files.createTempDirectory("reset").toFile();
        runProgram(ChallengeResetTest.class, "visitChallengeAndReset", home);
        runProgram(ChallengeResetTest.class, "progressStaysReset", home);
    }

    static void visitChallengeAndReset() throws Exception {
        select(28);
        ChallengeTest.settle();
        press(FIRE);
        // The first visit of world 1's grid claims its hint (auxBuffer[14]) and saves it.
        assertEquals(1, ((byte[]) get("progress"))[14]);
        press(FIRE);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        select(0);
        select(32);
        assertTrue(is("confirmActive"));
        press(FIRE);
        assertEquals(0, ((byte[]) get("progress"))[14]);
    }

    static void progressStaysReset() {
        assertEquals(0, ((byte[]) get("progress"))[14]);
    }
}
