import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the score tables as text pages, and the score list shown after a mode game. */
public class ScoreTablesTest extends PlayHarness {

    static void toRoot() throws Exception {
        for (int guard = 0; topMenu() != 0 && guard < 6; guard++) {
            press(SOFT_RIGHT);
        }
        assertEquals(0, topMenu());
    }

    /** Job 10: High scores, then a mode's table or the challenge table, shows that table's rows as text. */
    @Test
    public void scoreListOpensEachTableAsText() throws Exception {
        toRoot();
        select(3);
        waitFor("menu 20", () -> topMenu() == 20);
        select(21);
        waitFor("menu 10", () -> topMenu() == 10);
        String text = (String) get("message");
        assertTrue(text, text.startsWith("\u00141 Wizzer\u0015500000\u00142 Wizzer\u0015445000"));
        assertTrue(text, text.endsWith("\u001410 Wizzer\u001560000"));
        press(SOFT_RIGHT);
        select(25);
        waitFor("menu 25", () -> topMenu() == 25);
        assertTrue(((String) get("message")).startsWith("\u00141 Wizzer\u00151100000\u00142 Wizzer\u00151000000"));
        // The carousel (menu 14) is reached only through Extras (item 30), which a locked copy
        // keeps disabled.
        assertEquals(1, ((short[]) get("stateFlags"))[1827 + 4 * 30 + 2]);
    }

    /** Job 10: quitting a mode game from the pause menu shows the score list on the mode's row. */
    @Test
    public void quittingAGameShowsTheScoreList() throws Exception {
        toRoot();
        startModeOneGame();
        assertTrue(record("quicksave") != null);
        press(SOFT_RIGHT);
        waitFor("pause menu", () -> !is("inGame") && topMenu() == 2);
        select(12);
        waitFor("confirmation", () -> is("confirmActive"));
        press(FIRE);
        waitFor("locked-copy notice", () -> topMenu() == 7);
        press(SOFT_RIGHT);
        waitFor("score list", () -> topMenu() == 20);
        assertEquals(0, num("selectedItem")); // mode 1's row
        assertNull(record("quicksave"));
        assertTrue(!is("gameRunning"));
    }
}
