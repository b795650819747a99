import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: the challenge in the trial: world 1, level 1 only. */
public class ChallengeTest extends GameHarness {

    /** Waits until the world map's slide has ended, when it takes left, right and fire. */
    static void settle() throws Exception {
        waitFor("slide end", () -> num("curveState") == 2 && num("slidePhase") == 2);
    }

    /** Job 13: the trial opens only level 1 of world 1, and fire there starts it. */
    @Test
    public void trialPlaysOnlyTheFirstChallengeLevel() throws Exception {
        select(28);
        assertEquals(22, topMenu());
        // World 2 is not open: right then fire stays on the map.
        settle();
        press(RIGHT);
        waitFor("world 2 shown", () -> num("shownItem") == 1);
        press(FIRE);
        assertEquals(22, topMenu());
        settle();
        press(LEFT);
        waitFor("world 1 shown", () -> num("shownItem") == 0);
        settle();
        press(FIRE);
        assertEquals(23, topMenu());
        // The first visit claims the world's hint (auxBuffer[14]); fire closes it.
        assertEquals(1, ((byte[]) get("progress"))[14]);
        press(FIRE);
        // The trial keeps the cursor on level 1.
        press(RIGHT);
        press(DOWN);
        assertEquals(0, num("levelCursor"));
        // Fire on the cursor's level 1 starts it.
        waitFor("challenge game", () -> {
            press(FIRE);
            return is("inGame");
        });
        assertTrue(is("challengeMode"));
        assertEquals(0, num("themeIndex"));
        assertEquals(0, num("challengeLevel"));
    }
}
