import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: the name prompt after a game with a high score; the name goes into the table and is offered next time. */
public class HighScoreNameTest extends PlayHarness {

    /** Job 11: multi-tap name entry, the score inserted with the name, the name kept in "defaultname". */
    @Test
    public void nameIsEnteredStoredAndOfferedAgain() throws Exception {
        // Ten pairs clear a level worth 100 points; the mode-1 table is seeded with 5 points a row
        // so that one pair (10 points) is a high score.
        store("4200", table(5, "Old"));
        startModeOneGame();
        matchOnePair();
        endGameByPushingRows();
        waitFor("name prompt", () -> is("modalActive"));
        assertEquals("Wizzer", get("inputText"));
        for (int i = 0; i < 6; i++) {
            press(CLEAR);
        }
        for (int key : new int[] {'2', '2', '6', '6', '6', '2', '2'}) {
            screen.keyPressed(key);
            pause(60);
            screen.keyReleased(key);
            pause(60);
        }
        assertEquals("BOB", get("inputText"));
        press(FIRE);
        waitFor("scores", () -> !is("modalActive") && topMenu() >= 0);
        assertEquals("10 BOB", row(0, 0));
        assertEquals("5 Old", row(0, 1));
        assertEquals("BOB", new java.io.DataInputStream(new java.io.ByteArrayInputStream(record("defaultname"))).readUTF());

        // The next high score offers the kept name.
        waitFor("scores", () -> topMenu() == 20 || topMenu() == 7);
        while (topMenu() != 0) {
            press(SOFT_RIGHT);
        }
        startModeOneGame();
        matchOnePair();
        endGameByPushingRows();
        waitFor("name prompt", () -> is("modalActive"));
        assertEquals("BOB", get("inputText"));
        press(FIRE);
        waitFor("scores", () -> !is("modalActive"));
        assertEquals("10 BOB", row(0, 1));
        assertTrue(row(0, 2).endsWith("Old"));
    }
}
