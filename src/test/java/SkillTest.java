import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 17: skills 105-108 fired by keys, score popups after a pair, the row warning. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillTest extends PlayHarness {

    /** Test setup only: tiles of the given kinds in the bottom row from cell first on (as PlayTest.plant). */
    static void row(int first, int... kinds) {
        for (int i = 0; i < kinds.length; i++) {
            PlayTest.plant(first + i, kinds[i]);
        }
    }

    static int inState(int state) {
        int n = 0;
        for (Unit cell : PlayTest.cells()) {
            n += cell.state == state ? 1 : 0;
        }
        return n;
    }

    /** 105 turns every open card picked for 6 s; 106 holds five picks and clears their pairs; 107 holds picks for 4 s; 108 retires a waiting joker. */
    @Test
    public void a_skillTiles105To108() throws Exception {
        startModeOneGame();
        PlayTest.set("timerStart", num("nowTime") + 600000); // no row push during this test
        row(49, 105, 1, 1);
        pick(49);
        waitFor("freeze", () -> num("activeSkill") == 105 && inState(33) == 0);
        int moves = num("availableMoves");
        pick(50);
        pick(51);
        waitFor("pair while frozen", () -> num("availableMoves") == moves - 1);
        waitFor("thaw", () -> num("activeSkill") == 0 && inState(31) == 0 && inState(33) > 0);
        // 106: picks 1 2 1 2 3 stay until the fifth, then both pairs go and the 3 turns back
        row(50, 106, 1, 2, 1, 2, 3);
        int cards = PlayTest.cards();
        for (int c = 50; c <= 55; c++) {
            pick(c);
        }
        waitFor("gather", () -> num("availableMoves") == moves - 3 && PlayTest.cards() == cards - 5);
        assertEquals(0, num("activeSkill"));
        // 107: picks 1 2 1 stay picked while it runs, then the pair goes
        row(52, 107, 1, 2, 1);
        pick(52);
        pick(53);
        pick(54);
        pick(55);
        assertEquals(107, num("activeSkill"));
        assertEquals(3, num("selectionCount"));
        waitFor("bloom end", () -> num("activeSkill") == 0 && num("availableMoves") == moves - 4);
        waitFor("lone card back", () -> inState(31) + inState(103) == 0);
        // 108 with a joker waiting: both go, no move counted
        row(49, 101, 108);
        int before = PlayTest.cards();
        pick(49);
        assertEquals(102, PlayTest.cells()[49].state);
        pick(50);
        waitFor("tree", () -> PlayTest.cards() == before - 2);
        assertEquals(moves - 4, num("availableMoves"));
        assertEquals(0, num("selectionCount"));
    }

    /** A pair shows its points as popups on its cards, which then fly off. */
    @Test
    public void b_pairShowsScorePopups() throws Exception {
        int score = num("score");
        matchOnePair();
        int shown = 0;
        for (TextLabel popup : (TextLabel[]) get("popups")) {
            shown += popup.active && popup.kind != 3 ? Integer.parseInt(popup.text) : 0;
        }
        assertEquals(num("score") - score, shown);
        waitFor("popups gone", () -> !is("popupsActive"));
    }

    /** From 5/8 of the row time on, the warning over the incoming row runs; a new row period stops it. */
    @Test
    public void c_rowWarningRunsNearTheRowTime() throws Exception {
        PlayTest.set("timerStart", num("nowTime") - 40000);
        waitFor("warning", () -> is("iconAnimActive") && num("iconAnimStep") > 0);
        PlayTest.set("timerStart", num("nowTime"));
        waitFor("warning off", () -> !is("iconAnimActive"));
        assertTrue(num("timerValue") < 5);
    }

    /** A skill tile in row 1 moves to row 0 with a pushed row, and the running skill follows it. */
    @Test
    public void d_skillFollowsItsTileUpARow() throws Exception {
        PlayTest.set("timerStart", num("nowTime") + 600000);
        for (int i = 0; i < 7; i++) {
            PlayTest.cells()[i].state = 1;
        }
        for (int c = 14; c < 56; c += 7) {
            PlayTest.plant(c, 1 + c / 7);
        }
        PlayTest.plant(7, 106);
        pick(7);
        waitFor("gather", () -> num("activeSkill") == 106 && num("skillCell") == 7);
        press(SOFT_LEFT);
        waitFor("row pushed", () -> PlayTest.cells()[0].kind == 106);
        assertEquals(0, num("skillCell"));
    }
}
