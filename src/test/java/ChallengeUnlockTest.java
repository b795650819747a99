import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 13: the unlock sequence after the last level of a world. */
public class ChallengeUnlockTest extends GameHarness {

    /**
     * Job 13: finishing world 1 opens world 2 and mode 2. The trial plays level 1 only, so the
     * other seven levels and their slot flags are seeded; the trial then stops after that level.
     */
    @Test
    public void lastLevelOfAWorldUnlocksTheNext() throws Exception {
        select(28);
        ChallengeTest.settle();
        press(FIRE);
        waitFor("challenge game", () -> {
            press(FIRE);
            return is("inGame");
        });
        waitFor("play", () -> {
            press(FIRE);
            return num("gameState") == 5;
        });
        press(SOFT_RIGHT);
        byte[] progress = (byte[]) get("progress");
        int[] records = (int[]) get("records");
        for (int level = 1; level < 8; level++) {
            progress[1 + level] = 1;
            records[22 + level] = 1;
        }
        records[22] = 1;
        call("finishLevel");
        select(11);
        // Fire dismisses the end messages only, so it never reaches the notice shown afterwards.
        waitFor("game end", () -> {
            if (is("inGame") && num("messageId") > 0) {
                press(FIRE);
            }
            return !is("gameRunning");
        });
        // The trial does not go on to level 2.
        assertEquals(0, num("challengeLevel"));
        assertEquals(7, topMenu());
        assertEquals(1, progress[0]);
        assertEquals(1, progress[13]);
        press(SOFT_RIGHT);
        // World 1's grid, then the map slides to world 2 and opens its grid.
        waitFor("world 2 open", () -> topMenu() == 23 && num("currentWorld") == 1 && !is("bonusRunning"));
        while ((Integer) call("findPendingIndex") != -1) {
            press(FIRE);
        }
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(0, topMenu());
        assertEquals(0, ((short[]) get("stateFlags"))[1827 + 4 * 34 + 2]);
        assertEquals(1, ((short[]) get("stateFlags"))[1827 + 4 * 35 + 2]);
        assertFalse(is("unlocked"));
    }
}
