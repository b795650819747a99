import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: trophies. */
public class TrophyTest extends GameHarness {

    static void settle() throws Exception {
        waitFor("slide end", () -> num("curveState") == 2 && num("slidePhase") == 2);
    }

    /**
     * Job 14: the trial keeps Extras (item 30) locked, so the trophies are out of reach by keys;
     * the carousel (menu 24 over menu 21, as a game's trophy unlock opens it) turns over 13 trophies.
     */
    @Test
    public void trophyCarouselWrapsOverThirteenTrophies() throws Exception {
        assertEquals(1, ((short[]) get("stateFlags"))[1827 + 4 * 30 + 2]);
        call("pushMenu", 21);
        call("pushMenu", 24);
        settle();
        assertEquals(0, num("chosenItem"));
        press(LEFT);
        assertEquals(12, num("chosenItem"));
        settle();
        press(RIGHT);
        assertEquals(0, num("chosenItem"));
        settle();
        press(RIGHT);
        assertEquals(1, num("chosenItem"));
        settle();
        press(SOFT_RIGHT);
        assertEquals(21, topMenu());
    }
}
