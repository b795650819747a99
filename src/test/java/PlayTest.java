import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 17: a mode-1 game is played by keys: cursor moves, picks, pairs, skills, timer, level end. */
public class PlayTest extends GameHarness {

    static Unit[] cells() {
        return (Unit[]) get("cells");
    }

    static int cursor() {
        return num("cursorRow") * 7 + num("cursorCol");
    }

    /** Root menu: Play, mode 1; the level's messages are dismissed with FIRE until play starts. */
    static void startModeOneGame() throws Exception {
        select(20);
        select(33);
        waitFor("level messages", () -> num("gameState") == 2);
        for (int i = 0; i < 12 && num("gameState") != 5; i++) {
            press(FIRE);
        }
        assertEquals(5, num("gameState"));
    }

    /** Moves the cursor by keys onto cell (rows left/right with LEFT/RIGHT, columns with UP/DOWN). */
    static void moveTo(int cell) throws Exception {
        for (int guard = 0; cursor() != cell; guard++) {
            assertTrue("cursor cannot reach " + cell, guard < 30);
            press(num("cursorRow") == cell / 7 || guard % 9 == 8 ? RIGHT : DOWN);
        }
    }

    /** Cells holding a card (state 1 is an empty cell). */
    static int cards() {
        int n = 0;
        for (Unit cell : cells()) {
            n += cell.state != 1 ? 1 : 0;
        }
        return n;
    }

    static void pick(int cell) throws Exception {
        moveTo(cell);
        press(FIRE);
    }

    /** Picks two open cards of one kind; the pair clears and scores. */
    static void playPair() throws Exception {
        int a = -1, b = -1;
        for (int i = 55; i >= 0 && b < 0; i--) {
            for (int j = i - 1; j >= 0 && b < 0; j--) {
                if (cells()[i].state == 33 && cells()[j].state == 33 && cells()[i].kind == cells()[j].kind) {
                    a = i;
                    b = j;
                }
            }
        }
        int score = num("score"), moves = num("availableMoves");
        int cards = cards();
        pick(a);
        pick(b);
        waitFor("pair cleared", () -> num("availableMoves") == moves - 1 && cards() == cards - 2);
        assertEquals(score + num("par"), num("score"));
    }

    @Test
    public void pairsPickedByKeysClearAndScore() throws Exception {
        startModeOneGame();
        press(LEFT);
        assertEquals(2, num("cursorCol"));
        press(RIGHT);
        assertEquals(3, num("cursorCol"));
        playPair();
    }
}
