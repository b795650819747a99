import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 17: a mode-1 game is played by keys: cursor moves, picks, pairs, combos, skills, timer, level end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

    /** Moves the cursor by keys onto cell (LEFT/RIGHT along the row, UP/DOWN along the column). */
    static void moveTo(int cell) throws Exception {
        for (int guard = 0; cursor() != cell; guard++) {
            assertTrue("cursor cannot reach " + cell, guard < 30);
            press(num("cursorRow") == cell / 7 || guard % 9 == 8 ? RIGHT : DOWN);
        }
    }

    static void pick(int cell) throws Exception {
        moveTo(cell);
        press(FIRE);
    }

    /** Cells holding a card (state 1 is an empty cell). */
    static int cards() {
        int n = 0;
        for (Unit cell : cells()) {
            n += cell.state != 1 ? 1 : 0;
        }
        return n;
    }

    /** Picks two open cards of one kind; the pair clears and counts one move. Returns the points it gave. */
    static int playPair() throws Exception {
        int a = -1, b = -1;
        for (int i = 55; i >= 0 && b < 0; i--) {
            for (int j = i - 1; j >= 0 && b < 0; j--) {
                if (cells()[i].state == 33 && cells()[j].state == 33 && cells()[i].kind == cells()[j].kind) {
                    a = i;
                    b = j;
                }
            }
        }
        int score = num("score"), moves = num("availableMoves"), cards = cards();
        pick(a);
        pick(b);
        waitFor("pair cleared", () -> num("availableMoves") == moves - 1 && cards() == cards - 2);
        return num("score") - score;
    }

    /** Test setup only: puts a tile of kind in cell, as dealing does (skill tiles wait in state 101). */
    static void plant(int cell, int kind) {
        Unit unit = cells()[cell];
        unit.kind = kind;
        unit.state = kind > 100 ? 101 : 33;
        unit.selectable = true;
    }

    static void set(String name, int value) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(null, value);
    }

    @Test
    public void a_pairsPickedByKeysClearAndScore() throws Exception {
        startModeOneGame();
        waitFor("cursor on a card", () -> cells()[cursor()].state != 1);
        int col = num("cursorCol");
        press(LEFT);
        assertEquals(col - 1, num("cursorCol"));
        press(RIGHT);
        assertEquals(col, num("cursorCol"));
        assertEquals(num("par"), playPair());
    }

    /** Each pair in a run scores par times the length of the run. */
    @Test
    public void b_pairsInARunScoreMoreEachTime() throws Exception {
        int first = playPair();
        assertEquals(first + num("par"), playPair());
    }

    /** Skill tiles fired by keys: joker, merge, cross and timer. */
    @Test
    public void c_skillTilesClearAndPauseAsTheyShould() throws Exception {
        set("timerStart", num("nowTime"));  // no row push during this test
        // 101 with a card: both go, for one move
        plant(55, 101);
        plant(54, 1);
        int cards = cards(), moves = num("availableMoves");
        pick(55);
        pick(54);
        waitFor("joker pair", () -> cards() == cards - 2 && num("availableMoves") == moves - 1);
        // 102 with a card: every card of its kind goes
        plant(55, 102);
        plant(54, 2);
        int kind2 = 0;
        for (Unit cell : cells()) {
            kind2 += cell.state != 1 && cell.kind == 2 ? 1 : 0;
        }
        int before = cards() - kind2 - 1;
        pick(55);
        pick(54);
        waitFor("merge", () -> cards() == before);
        // 103: its row and column go
        plant(55, 103);
        int line = 0;
        for (int i = 0; i < 56; i++) {
            line += cells()[i].state != 1 && (i % 7 == 6 || i >= 49) ? 1 : 0;
        }
        int after = cards() - line;
        pick(55);
        waitFor("cross", () -> cards() == after);
        // 104 holds the row timer for 6 s, which then counts as unspent
        plant(55, 104);
        int timerStart = num("timerStart");
        pick(55);
        assertEquals(104, num("activeSkill"));
        waitFor("timer skill end", () -> num("activeSkill") == 0);
        assertEquals(timerStart + 6000, num("timerStart"));
    }

    /** When the row time (60 s at level 1) runs out, a new row of 7 cards is pushed in. */
    @Test
    public void d_rowTimeRunningOutPushesARow() throws Exception {
        assertEquals(60000, num("timeLimit"));
        int cards = cards();
        set("timerStart", num("nowTime") - 60000);
        waitFor("row pushed", () -> cards() == cards + 7);
        assertEquals(0, num("timerValue"));
    }

    /** The last move ends the level; the trial stops after it, and Continue starts level 2 with one more skill kind. */
    @Test
    public void e_lastMoveEndsTheLevelAndContinueStartsTheNext() throws Exception {
        set("availableMoves", 1);
        playPair();
        waitFor("level end", () -> num("gameState") == 7);
        assertEquals(2, num("modeLevel"));
        for (int i = 0; i < 8 && is("inGame"); i++) {
            press(FIRE);
        }
        waitFor("trial notice", () -> topMenu() == 7);
        for (int i = 0; i < 5 && topMenu() != 0; i++) {
            press(SOFT_RIGHT);
        }
        select(20);
        select(33);
        select(27);
        waitFor("level 2", () -> is("inGame") && num("gameState") >= 2);
        assertEquals(2, num("modeLevel"));
        assertEquals(3, ((int[]) get("colPool")).length);
    }
}
