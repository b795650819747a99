import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job 12: a mode 4 game, whose board turns over from time to time. */
public class ModeFourTest extends PlayHarness {

    /** Job 12: with the cursor option on, the cursor stays on its card when the board turns over. */
    @Test
    public void cursorFollowsItsCardWhenTheBoardTurns() throws Exception {
        // Challenge progress 3 opens modes 2..4 when the root menu is built again.
        ((byte[]) get("progress"))[13] = 3;
        select(0);
        select(19); // cursor option 0 -> 1
        press(SOFT_RIGHT);
        startModeGame(36);
        assertEquals(4, num("modeIndex"));
        PlayTest.set("timerStart", num("nowTime") + 600000);
        // Column 0 holds its cards from row 3 down; column 6, the last one turned, is empty.
        for (int row = 0; row < 8; row++) {
            if (row < 3) {
                PlayTest.cells()[row * 7].state = 1;
            } else {
                PlayTest.plant(row * 7, 1 + row);
            }
            PlayTest.cells()[row * 7 + 6].state = 1;
        }
        while (num("cursorRow") != 7) {
            press(DOWN);
        }
        while (num("cursorCol") != 0) {
            press(LEFT);
        }
        Unit card = PlayTest.cells()[49];
        boolean flipped = is("boardFlipped");
        PlayTest.set("mode4LastCompact", num("nowTime") - num("mode4CompactInterval"));
        waitFor("board turned", () -> is("boardFlipped") != flipped);
        int frame = num("frameCount");
        waitFor("play goes on", () -> num("frameCount") > frame + 2);
        assertEquals(3, num("cursorRow"));
        assertSame(card, PlayTest.cells()[PlayTest.cursor()]);
    }
}
