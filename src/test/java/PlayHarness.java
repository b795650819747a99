import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

/** Steps of a mode-1 game played with keys, and score tables read or seeded in the game's format. */
public abstract class PlayHarness extends GameHarness {

    /** Root: Play, Mode 1 (no saved level: the game starts at once), then past the intro messages. */
    static void startModeOneGame() throws Exception {
        startModeGame(33);
    }

    /** Root: Play, the mode item (no saved level: the game starts at once), then past the intro messages. */
    static void startModeGame(int item) throws Exception {
        select(20);
        select(item);
        waitFor("game", () -> is("inGame") && num("gameState") == 2);
        waitFor("play", () -> {
            if (num("messageId") > 0) {
                press(FIRE); // only on a message: a FIRE in play would pick a card
            }
            return num("gameState") == 5;
        });
    }

    static int cell(int i, String name) throws Exception {
        Object unit = ((Object[]) get("cells"))[i];
        Field field = unit.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(unit)).intValue();
    }

    /** Finds two open cards of one plain kind and picks both with the cursor keys. */
    static void matchOnePair() throws Exception {
        for (int a = 55; a >= 0; a--) {
            for (int b = a - 1; b >= 0; b--) {
                if (cell(a, "state") == 33 && cell(b, "state") == 33 && cell(a, "kind") == cell(b, "kind")) {
                    int before = num("score");
                    pick(a);
                    pick(b);
                    waitFor("points", () -> num("score") > before);
                    return;
                }
            }
        }
        throw new AssertionError("no pair on the board");
    }

    /** Down to the full bottom row, along it to the column, then up to the row; FIRE. */
    static void pick(int index) throws Exception {
        for (int guard = 0; guard < 8 && num("cursorRow") != 7; guard++) {
            press(DOWN);
        }
        for (int guard = 0; guard < 7 && num("cursorCol") != index % 7; guard++) {
            press(RIGHT);
        }
        for (int guard = 0; guard < 8 && num("cursorRow") != index / 7; guard++) {
            press(UP);
        }
        press(FIRE);
    }

    /** The left soft key pushes rows in until the board overflows; FIRE then closes the end messages. */
    static void endGameByPushingRows() throws Exception {
        waitFor("board full", () -> {
            press(SOFT_LEFT);
            return num("gameState") >= 8;
        });
        waitFor("end messages", () -> num("gameState") == 9 && num("messageId") > 0);
        waitFor("game left", () -> {
            press(FIRE);
            return is("modalActive") || !is("inGame");
        });
    }

    /** A score table record: 10 scores, ranks 1..10, then the names; 4200 + table. */
    static byte[] table(int score, String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 50; i++) {
            out.writeInt(i < 10 ? score : i < 20 ? i - 9 : 0);
        }
        for (int i = 0; i < 20; i++) {
            out.writeUTF(i < 10 ? name : "");
        }
        return bytes.toByteArray();
    }

    static void store(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Row of a stored score table: its score and name. */
    static String row(int table, int row) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("420" + table)));
        in.skip(4 * row);
        int score = in.readInt();
        in.skip(4 * (49 - row));
        for (int i = 0; i < row; i++) {
            in.readUTF();
        }
        return score + " " + in.readUTF();
    }
}
