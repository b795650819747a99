import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import org.junit.Test;

/** Job 11: the name prompt after a game with a high score; the name goes into the table and is offered next time. */
public class HighScoreNameTest extends PlayHarness {

    /** Job 11: multi-tap name entry, the score inserted with the name, the name kept in "defaultname". */
    @Test
    public void nameIsEnteredStoredAndOfferedAgain() throws Exception {
        // The built-in table starts at 60000 points, far beyond a short game: it is seeded with 5
        // points a row so that one pair (10 points) is a high score.
        store("4200", table(5, "Old"));
        startModeOneGame();
        matchOnePair();
        endGameByPushingRows();
        waitFor("name prompt", () -> is("modalActive"));
        // The prompt box is drawn over the game: its middle differs from the backdrop beside it.
        waitFor("prompt box", () -> pixel(120, 160) != pixel(20, 160));
        assertEquals("Wizzer", get("inputText"));
        for (int i = 0; i < 6; i++) {
            press(CLEAR);
        }
        for (char key : "2266622".toCharArray()) {
            press(key); // repeats within a second step through the key's letters
        }
        assertEquals("BOB", get("inputText"));
        press(FIRE);
        waitFor("scores", () -> topMenu() == 20 || topMenu() == 7);
        assertEquals("10 BOB", row(0, 0));
        assertEquals("5 Old", row(0, 1));
        assertEquals("BOB", new DataInputStream(new ByteArrayInputStream(record("defaultname"))).readUTF());

        // The next high score offers the kept name.
        while (topMenu() != 0) {
            press(SOFT_RIGHT);
        }
        startModeOneGame();
        matchOnePair();
        endGameByPushingRows();
        waitFor("name prompt", () -> is("modalActive"));
        assertEquals("BOB", get("inputText"));
        press(FIRE);
        waitFor("scores", () -> topMenu() == 20 || topMenu() == 7);
        assertEquals("10 BOB", row(0, 1));
        assertTrue(row(0, 2).endsWith("Old"));
    }

    /** A pixel of the phone's screen. */
    static int pixel(int x, int y) {
        Image image = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
