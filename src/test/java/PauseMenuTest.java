import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: the in-game pause menu. */
public class PauseMenuTest extends GameHarness {

    /** Job 15: right soft key pauses; resume returns, restart restarts the level, quit goes to the scores. */
    @Test
    public void pauseResumeRestartQuit() throws Exception {
        select(20);
        select(33);
        waitFor("game", () -> is("inGame"));
        assertTrue(record("quicksave") != null);
        // Dismiss the opening messages until play runs.
        waitFor("play", () -> {
            press(FIRE);
            return num("gameState") == 5;
        });
        press(SOFT_RIGHT);
        assertEquals(2, topMenu());
        assertFalse(is("inGame"));
        int clock = num("clock");
        select(11);
        waitFor("resume", () -> is("inGame"));
        assertEquals(5, num("gameState"));
        // The game clock goes on from where it stopped (the cells' animation ticks count on it).
        assertTrue(num("clock") >= clock);
        press(SOFT_RIGHT);
        select(39);
        press(FIRE);
        waitFor("level restart", () -> is("inGame") && (num("gameState") == 3 || num("gameState") == 4));
        press(SOFT_RIGHT);
        select(12);
        press(FIRE);
        // The scores of mode 1 (menu 20), under the locked copy's notice (menu 7).
        waitFor("scores", () -> topMenu() == 7);
        assertEquals(20, ((int[]) get("menuStack"))[1]);
        assertFalse(is("gameRunning"));
        assertNull(record("quicksave"));
        // Job 6: the notice's select asks the billing service, which answers unpaid, and closes.
        int requests = billing.Billing.requests;
        press(FIRE);
        assertEquals(requests + 1, billing.Billing.requests);
        assertFalse(is("unlocked"));
        assertEquals(20, topMenu());
    }
}
