import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Menus of the trial copy: navigation, confirmation, link, text pages, statistics. */
public class MenuTest extends GameHarness {

    /** Goes back with the right soft key until the root menu is shown (never pressed at the root). */
    static void toRoot() throws Exception {
        while (num("stackTop") > 0) {
            press(SOFT_RIGHT);
        }
        assertEquals(0, topMenu());
    }

    /** Waits until the timed page turn has ended. */
    static void settle() throws Exception {
        waitFor("scroll end", () -> !(Boolean) call("isScrolling") && num("scrollVelocity") == 0);
        pause(100);
    }

    /** Job 2: up and down wrap and skip disabled items, the list scrolls with the cursor; select opens a submenu, back returns. */
    @Test
    public void menuNavigation() throws Exception {
        toRoot();
        // root [20, 18, 16, 28, 30, 3, 0, 2, 4, 5]: 30 is disabled in the trial
        int rows = num("visibleItemCount");
        assertTrue(rows < 10);
        for (int guard = 0; selectedItemId() != 20; guard++) {
            assertTrue(guard < 10);
            press(DOWN);
        }
        press(UP);
        assertEquals(5, selectedItemId());
        assertEquals(10 - rows, num("firstVisibleItem"));
        press(DOWN);
        assertEquals(20, selectedItemId());
        assertEquals(0, num("firstVisibleItem"));
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(3, selectedItemId());
        press(DOWN);
        assertEquals(0, selectedItemId());
        assertEquals(6 - rows + 1, num("firstVisibleItem"));
        press(SOFT_LEFT);
        assertEquals(5, topMenu());
        assertEquals(8, selectedItemId());
        press(SOFT_RIGHT);
        assertEquals(0, topMenu());
        assertEquals(0, selectedItemId());
    }

    /** Job 3: "Reset all data" asks first; "no" keeps the data, "yes" wipes it. */
    @Test
    public void resetAllDataAsksFirst() throws Exception {
        toRoot();
        select(0);
        int[] records = (int[]) get("records");
        records[14] = 7;
        select(7);
        assertTrue(is("confirmActive"));
        press(SOFT_RIGHT);
        assertFalse(is("confirmActive"));
        assertEquals(5, topMenu());
        assertEquals(7, records[14]);
        press(FIRE);
        assertTrue(is("confirmActive"));
        press(FIRE);
        assertFalse(is("confirmActive"));
        assertEquals(5, topMenu());
        assertEquals(0, ((int[]) get("records"))[14]);
    }

    /** Job 7: the link item asks the device to open string 85 (MicroEmulator headless only reports it); the game goes on. */
    @Test
    public void linkItemRequestsTheWebPage() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, error) -> messages.add(text));
        toRoot();
        select(18);
        waitFor("platform request", () -> messages.stream().anyMatch(m -> m.endsWith(": http://localhost/")));
        assertNotNull(get("gameThread"));
        assertEquals(0, topMenu());
    }

    /** Job 8: the help text has several pages; down and up turn them, paging stops at the last page, a held key scrolls on. */
    @Test
    public void helpPages() throws Exception {
        toRoot();
        select(2);
        assertEquals(1, topMenu());
        int pages = num("pageCount");
        short[] starts = (short[]) get("pageStarts");
        assertTrue("pages " + pages, pages > 2);
        press(DOWN);
        settle();
        assertEquals(1, num("currentPage"));
        assertEquals(starts[1] << 10, num("scrollPos"));
        press(UP);
        settle();
        assertEquals(0, num("currentPage"));
        assertEquals(0, num("scrollPos"));
        // held down: one page turn, then the automatic scroll goes on to the last page and stops there
        screen.keyPressed(DOWN);
        waitFor("last page", () -> num("currentPage") == pages - 1 && num("scrollPos") == starts[pages - 1] << 10);
        pause(300);
        screen.keyReleased(DOWN);
        assertEquals(starts[pages - 1] << 10, num("scrollPos"));
        press(DOWN);
        settle();
        assertEquals(pages - 1, num("currentPage"));
        assertEquals(starts[pages - 1] << 10, num("scrollPos"));
        press(SOFT_RIGHT);
        assertEquals(0, topMenu());
    }

    /**
     * Job 9: the statistics page (menu 4) shows the four statistics in string 104. Its only way in,
     * item 29 of the extras menu 21, is out of reach in the trial (item 30 is disabled, and the
     * trophy path that pushes 21 is dead code), so the page is opened through pushMenu.
     */
    @Test
    public void statisticsPage() throws Exception {
        toRoot();
        int[] records = (int[]) get("records");
        for (int i = 0; i < 4; i++) {
            records[14 + i] = 11 + i;
        }
        call("pushMenu", 4);
        assertEquals(1, num("menuType"));
        assertEquals("Play time: 11 s\nWins: 12\nPicks: 13\nSpecial tiles: 14", get("message"));
        assertEquals(4, num("lineCount"));
        press(SOFT_RIGHT);
        assertEquals(0, topMenu());
    }

    /** Job 8 rule: layoutText fills each line with whole words up to the width and pages by whole lines; shiftBox and findCharIndex. */
    @Test
    public void textLayoutRules() throws Exception {
        toRoot();
        // font 4: every glyph is 7 wide and 16 high, so 9 glyphs fill 63 pixels and 2 lines 32
        String text = "aaaa bbbb cccc\n\ndddddddddddddddddddd eeee";
        call("layoutText", 4, text, 10, 20, 63, 32, 0, 0, 15, false);
        short[] breaks = (short[]) get("lineBreaks");
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < num("lineCount"); i++) {
            lines.append(text, breaks[2 * i], breaks[2 * i + 1]).append('|');
        }
        assertEquals("aaaa bbbb|cccc||ddddddddd|ddddddddd|dd eeee|", lines.toString());
        assertEquals(3, num("pageCount"));
        assertEquals(64, ((short[]) get("pageStarts"))[2]);
        call("shiftBox", 50, 70);
        assertEquals(50, num("textX"));
        assertEquals(70, num("textY"));
        assertEquals(33, call("findCharIndex", 4, 'A'));
        assertEquals(0, call("findCharIndex", 4, '\u00e9'));
    }
}
