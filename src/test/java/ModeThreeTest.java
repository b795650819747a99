import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: a mode 3 game, whose picks are shown as icons. */
public class ModeThreeTest extends PlayHarness {

    /** Job 12: each two cards picked in mode 3 show one icon, from the first two on. */
    @Test
    public void twoPicksShowOneIcon() throws Exception {
        // Challenge progress 3 opens modes 2..4 when the root menu is built again.
        ((byte[]) get("progress"))[13] = 3;
        select(20);
        press(SOFT_RIGHT);
        startModeGame(35);
        assertEquals(3, num("modeIndex"));
        int picked = 0;
        for (int i = 55; i >= 0 && picked < 2; i--) {
            if (cell(i, "state") == 33 && cell(i, "kind") <= 8) {
                pick(i);
                picked++;
            }
        }
        assertEquals(2, num("mode3PickCount"));
        assertEquals(1, num("timerValue"));
    }
}
