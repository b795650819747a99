import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: mode games, new game and continue. */
public class ModeGameTest extends GameHarness {

    /** Job 12: mode 1 continues at its saved level or starts anew at level 1; modes 2..4 stay locked in the trial. */
    @Test
    public void modeOneContinuesAndStartsAnew() throws Exception {
        // A saved level 3 of mode 1 (savegame auxBuffer[9]) keeps menu 16 open instead of
        // starting a game at once.
        ((byte[]) get("progress"))[9] = 3;
        select(20);
        assertEquals(9, topMenu());
        // Modes 2..4 wait for challenge progress, which the trial cannot make: down skips them.
        press(DOWN);
        assertEquals(13, selectedItemId());
        select(33);
        assertEquals(16, topMenu());
        select(27);
        waitFor("continued game", () -> is("inGame"));
        assertEquals(1, num("modeIndex"));
        assertEquals(4, num("modeLevel"));
        // Leave it and start anew: "New game" asks first, then starts level 1.
        press(SOFT_RIGHT);
        select(12);
        press(FIRE);
        waitFor("menus", () -> topMenu() == 7);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        select(20);
        select(33);
        select(26);
        assertTrue(is("confirmActive"));
        press(FIRE);
        waitFor("new game", () -> is("inGame"));
        assertEquals(1, num("modeIndex"));
        assertEquals(1, num("modeLevel"));
    }
}
