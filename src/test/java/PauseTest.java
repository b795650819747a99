import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 20: hiding the program during play opens the pause menu; showing it and resuming goes on with the same board and clock. */
public class PauseTest extends GameHarness {

    @Test
    public void hideOpensPauseMenuAndResumeContinuesTheLevel() throws Exception {
        PlayTest.startModeOneGame();
        pause(1500);
        int clock = num("clock"), moves = num("availableMoves");
        screen.hideNotify();
        waitFor("pause menu", () -> !is("inGame") && topMenu() == 2);
        assertTrue(is("hidden"));
        screen.showNotify();
        assertTrue(!is("hidden") && is("musicPending"));
        select(11);
        waitFor("play again", () -> is("inGame"));
        pause(1000);
        // The game clock goes on from where it stood (it was reset to 0 on resume), so cell and
        // skill times stay valid.
        assertTrue(num("clock") >= clock);
        assertEquals(5, num("gameState"));
        assertEquals(moves, num("availableMoves"));
        PlayTest.playPair();
    }
}
