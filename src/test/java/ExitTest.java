import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Job 19: "Exit" in the root menu ends the MIDlet. */
public class ExitTest extends GameHarness {

    @Test
    public void exitItemEndsTheMidlet() throws Exception {
        Thread game = (Thread) get("gameThread");
        select(5);
        assertNull(get("gameThread"));
        game.join(15000);
        assertFalse(game.isAlive());
        // MIDlet.notifyDestroyed marks the MIDlet destroyed in MicroEmulator
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue((Boolean) destroyed.get(GameMidlet.instance));
    }
}
