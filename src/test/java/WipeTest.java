/*
 * Leaves old scores, a name and a save in one program's stores, then checks in a second program,
 * sharing the same home directory, that confirming item 7 of the options brings back the default
 * tables and zeroes the save. The two runs must go in this order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Job 5: "reset all data" in the options, after its confirmation, wipes scores, saves and progress. */
public class WipeTest extends PlayHarness {

    /** Job 5: stores left by one program are wiped by item 7 in the next. */
    @Test
    public void wipeClearsScoresSavesAndProgress() throws Exception {
        File home = Files.createTempDirectory("wipe").toFile();
        runProgram(WipeTest.class, "leaveData", home);
        runProgram(WipeTest.class, "wipe", home);
    }

    static void leaveData() throws Exception {
        for (int t = 0; t < 5; t++) {
            store("420" + t, table(5, "Old"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("Old");
        store("defaultname", bytes.toByteArray());
        // reset empties the buffer so the save does not start with the name bytes just stored; the
        // stream keeps writing into it.
        bytes.reset();
        for (int i = 0; i < 58; i++) {
            // 58 progress bytes, then 79 ints: 58 + 79 * 4 = 374 bytes, the size of the zeroed
            // save checked after the wipe.
            out.writeByte(i == 13 ? 1 : 0);
        }
        for (int i = 0; i < 79; i++) {
            out.writeInt(i == 14 ? 123 : 0);
        }
        store("savegame", bytes.toByteArray());
    }

    static void wipe() throws Exception {
        assertEquals(123, ((int[]) get("records"))[14]);
        select(0);
        select(7);
        waitFor("confirmation", () -> is("confirmActive"));
        assertEquals("5 Old", row(0, 0)); // nothing wiped before "yes"
        press(FIRE);
        waitFor("wipe", () -> !is("confirmActive") && record("defaultname") == null);
        // Tables 0 to 3 come back topped by 500000, table 4 by 1100000.
        for (int t = 0; t < 4; t++) {
            assertEquals("500000 Wizzer", row(t, 0));
        }
        assertEquals("1100000 Wizzer", row(4, 0));
        assertArrayEquals(new byte[58 + 79 * 4], record("savegame"));
        assertEquals(0, ((int[]) get("records"))[14]);
        assertEquals(0, ((byte[]) get("progress"))[13]);
        assertNull(record("defaultname"));
        assertNull(record("quicksave"));
    }
}
