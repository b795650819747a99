import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Writes the game's data resources i, l, s, p, g0 and b0 into a directory.
 * Usage: java src/data/GenerateData.java OUTDIR [STRINGS]   (STRINGS defaults to src/data/strings.txt)
 * Frame files g1..g12 are left absent: those frame sets are empty and the loader ignores a missing file.
 * Record stores are not written; the game creates them.
 */
public class GenerateData {

    // Key lists read by the key tests (stored code = MIDP key code + 50): 49 up, 48 down, 47 left,
    // 46 right, 45 fire, 44 left soft key, 43 right soft key, 42 clear, 98..107 digits 0..9.
    static final int[] KEYS = {
        49, 100,          // 0-1 up in game, level grid up
        48, 106,          // 2-3 down in game, level grid down
        47, 102,          // 4-5 left
        46, 104,          // 6-7 right
        45, 103, 44,      // 8-10 activate the focused sprite
        45, 103,          // 11-12 fire in game, start a level
        49, 100,          // 13-14 menu up, page up
        48, 106,          // 15-16 menu down, page down
        45, 44, 103,      // 17-19 select / OK / yes; 17 is also injected to close the splash
        0, 0,             // 20-21 unused
        45, 44, 103, 43,  // 22-25 leave the splash screen
        46, 104,          // 26-27 slider up
        47, 102,          // 28-29 slider down
        42, 43,           // 30-31 delete a character in text entry
    };

    // Menu records, by menu id: {type, title string, ...}. Types 0 (text list) and 5 (button list)
    // go on with the slot count and item ids (-1 = empty slot); type 1 (text page) with the content
    // kind (1 string, 2 score table, 3 statistics) and its id; type 2 (custom screen) ends there.
    static final int[] MODE_MENU = {0, 48, 3, 26, 27, 13};          // new game, continue, back
    static final int[][] MENUS = {
        {5, 0, 10, 20, 28, 30, 3, 0, 2, 4, 5, -1, -1}, // 0 root; two spare slots for inserted items
        {1, 2, 1, 75},                      // 1 help text
        {5, 59, 5, 11, 39, 0, 2, 12},       // 2 pause menu during a game
        {1, 14, 1, 77},                     // 3 about text
        {1, 53, 3, 104},                    // 4 statistics
        {0, 1, 6, 8, 10, 19, 7, 32, 13},    // 5 options
        {1, 61, 1, 78},                     // 6 buy page
        {1, 61, 1, 28},                     // 7 locked notice
        {1, 32, 1, 80},                     // 8 more-games link page
        {5, 48, 5, 33, 34, 35, 36, 13},     // 9 play: choose a mode
        {1, 97, 2, 0}, {1, 98, 2, 1}, {1, 99, 2, 2}, {1, 100, 2, 3}, // 10-13 score tables of modes 1-4
        {2, 13},                            // 14 score table carousel
        {1, 61, 1, 88},                     // 15 trial notice at first start
        MODE_MENU, MODE_MENU, MODE_MENU, MODE_MENU, // 16-19 one menu per mode, sharing one record
        {0, 13, 6, 21, 22, 23, 24, 25, 13}, // 20 score list
        {0, 54, 6, 31, 37, 29, 6, 38, 13},  // 21 extras
        {2, 51}, {2, 60}, {2, 56},          // 22 world map, 23 level grid, 24 trophies
        {1, 101, 2, 4},                     // 25 challenge score table
    };

    // Item records, by item id: {type, value, state, label string}. Types: 0 none, 1 submenu (value =
    // menu), 2 command, 3 game action (value 1 = confirm first), 4 toggle, 5 slider (value = option
    // byte). States: 0 enabled, 1 disabled, 2 hidden.
    static final int[][] ITEMS = {
        {1, 5, 0, 1},    {0, 0, 2, 22},   {1, 1, 0, 2},    {1, 20, 0, 13},  // 0 options, 1 unused, 2 help, 3 scores
        {1, 3, 0, 14},   {2, 0, 0, 15},   {1, 6, 0, 61},   {2, 1, 0, 16},   // 4 about, 5 exit, 6 full version, 7 reset all
        {5, 0, 0, 17},   {2, 1, 0, 18},   {4, 1, 0, 19},   {2, 0, 0, 21},   // 8 volume, 9 enable sound, 10 vibration, 11 resume
        {3, 1, 0, 137},  {2, 0, 0, 22},   {2, 0, 0, 24},   {2, 0, 0, 27},   // 12 quit game, 13 back, 14 yes, 15 no
        {0, 0, 0, 29},   {0, 0, 0, 29},   {0, 0, 0, 32},   {4, 4, 0, 45},   // 16-17 buy, 18 more games, 19 cursor option
        {1, 9, 0, 48},   {1, 10, 0, 97},  {1, 11, 0, 98},  {1, 12, 0, 99},  // 20 play, 21-23 scores of modes 1-3
        {1, 13, 0, 100}, {1, 25, 0, 101}, {3, 1, 0, 49},   {3, 0, 0, 50},   // 24 mode 4 scores, 25 challenge scores, 26 new, 27 continue
        {1, 22, 0, 51},  {1, 4, 0, 53},   {1, 21, 1, 54},  {1, 24, 0, 56},  // 28 challenge, 29 statistics, 30 extras, 31 trophies
        {3, 1, 0, 57},   {1, 16, 0, 97},  {1, 17, 1, 98},  {1, 18, 1, 99},  // 32 reset challenge, 33-35 modes 1-3
        {1, 19, 1, 100}, {1, 14, 0, 58},  {1, 8, 0, 32},   {3, 1, 0, 136},  // 36 mode 4, 37 score tables, 38 more games, 39 restart
    };

    // Image ids drawn in tile loops: they point at the 64x64 frame instead of the 1x1 one.
    static final int[] TILED = {44, 45, 57, 59, 751, 752, 753, 754, 763, 769, 775, 777, 781, 786, 792, 793, 797, 801};

    // Level entry of each mode, used for all 12 levels (special kinds grow by level, see below):
    // time, special kinds, extra kinds, normal kinds, starting rows, goal, points per unit, bonus
    // points.
    static final int[][] LEVEL = {
        {60, 2, 0, 4, 4, 10, 10, 5},   // mode 1
        {120, 0, 0, 6, 4, 14, 10, 10}, // mode 2
        {3, 2, 0, 4, 4, 10, 10, 5},    // mode 3
        {60, 2, 0, 4, 4, 10, 10, 5},   // mode 4
    };

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        String stringsFile = args.length > 1 ? args[1] : "src/data/strings.txt";

        // "i": glyph and sound bytes (byte[2352]), then the table of shorts (short[2765]), then
        // string and sound offsets (int[58], all 0)
        byte[] bytes = new byte[2352];
        short[] t = new short[2765];
        for (int i = 0; i < KEYS.length; i++) t[i] = (short) KEYS[i];
        // bitmap fonts 3, 4, 5: 96 glyphs each for characters 32..127, glyph = char - 32
        int[] advance = {6, 7, 9}, height = {12, 16, 20};
        for (int k = 0; k < 4; k++) {  // per font: base in the advance, x, y, character and image bands
            t[32 + k] = t[36 + k] = t[40 + k] = t[44 + k] = t[1987 + k] = (short) (96 * k);
        }
        for (int f = 0; f < 3; f++) {
            bytes[2322 + f] = (byte) height[f];  // line height
            for (int g = 0; g < 96; g++) {
                bytes[96 * f + g] = (byte) advance[f];  // advance; x and y offsets stay 0
                t[48 + 96 * f + g] = (short) (32 + g);  // character of the glyph
            }
        }
        // glyph images (1991..2764) stay 0: bitmap text is measured but not drawn; sound clip types stay 0
        // frame sets: set 0 = slots 0..3 (from g0), sets 1..12 empty; the end of set 12 stays 0,
        // which is also where image -1 looks up its slot
        for (int s = 1; s <= 12; s++) t[827 + s] = 4;
        // image id -> frame slot: 0 (1x1 frame) except the tiled ids (64x64 frame)
        for (int id : TILED) t[841 + id] = 2;
        // sound banks: clip count of banks 0 and 1, first clip of each; player slot of clips 0..26
        t[1646] = 5; t[1647] = 22; t[1648] = 0; t[1649] = 5;
        for (int c = 0; c < 27; c++) t[1650 + c] = (short) (c % 16);
        // menu records packed from 1677, with each menu's offset at 1801 + id
        int at = 0;
        for (int m = 0; m < MENUS.length; m++) {
            if (m > 0 && MENUS[m] == MENUS[m - 1]) { t[1801 + m] = t[1800 + m]; continue; }
            t[1801 + m] = (short) at;
            for (int v : MENUS[m]) t[1677 + at++] = (short) v;
        }
        // item records, 4 shorts each from 1827
        for (int i = 0; i < ITEMS.length; i++)
            for (int k = 0; k < 4; k++) t[1827 + 4 * i + k] = (short) ITEMS[i][k];

        DataOutputStream i = open(dir, "i");
        i.write(bytes);
        for (short v : t) i.writeShort(v);
        for (int k = 0; k < 58; k++) i.writeInt(0);
        i.close();

        // "l": the 194 strings as writeUTF, one line each in the strings file ("\n" = new line)
        List<String> lines = Files.readAllLines(Paths.get(stringsFile), StandardCharsets.UTF_8);
        if (lines.size() != 194) throw new IOException(stringsFile + ": expected 194 lines, got " + lines.size());
        DataOutputStream l = open(dir, "l");
        for (String s : lines) l.writeUTF(s.replace("\\n", "\n"));
        l.close();

        // "s": no sound clips; "p": no palettes
        Files.write(new File(dir, "s").toPath(), new byte[0]);
        Files.write(new File(dir, "p").toPath(), new byte[1]);

        // "g0": two blank frames (B,G,R,A pixels), each with one unchanged-copy variant
        DataOutputStream g = open(dir, "g0");
        for (int size : new int[] {1, 64}) {
            g.writeShort(size); g.writeShort(size); g.write(255);
            g.write(new byte[4 * size * size]);
            g.write(1); g.write(0);
        }
        g.close();

        // "b0"
        DataOutputStream b = open(dir, "b0");
        // text-entry keypad: characters of keys 0..9 (51 bytes), then where each key's group starts
        byte[] keypad = " 0.,-!?1ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9".getBytes(StandardCharsets.US_ASCII);
        b.write(keypad); b.write(new byte[51 - keypad.length]);
        for (int v : new int[] {0, 2, 8, 12, 16, 20, 24, 28, 33, 37, 42}) b.write(v);
        // opening curve of text dialogs (ms per step, then sizes up to 255), then one unused int
        ints(b, 25, 0, 32, 64, 96, 128, 160, 192, 224, 255, 0);
        // challenge: mode and level of slot s in world w
        for (int w = 0; w < 6; w++)
            for (int s = 0; s < 8; s++) ints(b, s % 4 + 1, Math.min(12, 2 * w + s / 4 + 1));
        // 12 level entries for each of modes 1..4; each level after the first adds one special
        // kind (101..108), so every skill appears from level 7 on
        for (int[] entry : LEVEL)
            for (int n = 0; n < 12; n++) {
                int[] level = entry.clone();
                if (level[1] > 0) level[1] = Math.min(8, level[1] + n);
                ints(b, level);
            }
        ints(b, 40, 256, 192, 128, 64, 0, 0);  // fall curve of dropping cells
        ints(b, 100, 0, 256, 512, 256, 0, 0);  // cursor marker pulse
        // animations: 39 x (marker, ms per frame, frame image 0), then one of 184 frames of 1 ms
        for (int n = 0; n < 39; n++) ints(b, -1, 100, 0);
        ints(b, -1, 1);
        ints(b, new int[184]);
        b.close();
    }

    static void ints(DataOutputStream out, int... values) throws IOException {
        for (int v : values) out.writeInt(v);
    }

    static DataOutputStream open(File dir, String name) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(dir, name))));
    }
}
