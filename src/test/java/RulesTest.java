import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on: frame decoding and PNG encoding, text layout, score tables, text formatting. */
public class RulesTest extends GameHarness {

    /** Holds the game loop, as when the platform hides the canvas, so it does not run between calls. */
    @BeforeClass
    public static void holdGameLoop() throws Exception {
        screen.hideNotify();
        pause(300);
    }

    static void set(String name, Object value) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true); field.set(null, value);
    }

    static short[] shorts(String name, int n) {
        return Arrays.copyOf((short[]) get(name), n);
    }

    /** Checks each chunk's CRC with CRC32 and the zlib stream with Inflater, then decodes the PNG with ImageIO. */
    static BufferedImage png(int bytesPerRow, int rows) throws Exception {
        byte[] b = Arrays.copyOf((byte[]) get("imageBuffer"), num("pngLength"));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b, 8, b.length - 8));
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        while (in.available() > 0) {
            byte[] chunk = new byte[in.readInt() + 4];
            in.readFully(chunk);
            CRC32 crc = new CRC32();
            crc.update(chunk);
            assertEquals((int) crc.getValue(), in.readInt());
            if (chunk[0] == 'I' && chunk[1] == 'D') idat.write(chunk, 4, chunk.length - 4);
        }
        Inflater inflater = new Inflater();
        inflater.setInput(idat.toByteArray());
        assertEquals((bytesPerRow + 1) * rows, inflater.inflate(new byte[1 << 20]));
        assertTrue("Adler-32 and end of stream", inflater.finished());
        return ImageIO.read(new ByteArrayInputStream(b));
    }

    static int decode(int slot, int w, int h, int colour, byte[] pixels, int... codes) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(w << 16 | h);
        out.write(colour);
        out.write(pixels);
        out.write(codes.length);
        for (int code : codes) out.write(code);
        set("inputStream", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return (Integer) call("decodeFrame", slot);
    }

    /**
     * Pixels of the 3x2 frame {1, 2, 3 / 11, 12, 13} and its variants 4, 5, 2 (mirrored left-right,
     * top-bottom, both), 6 (transposed), 1 and 3 (turned a quarter right, left) and 7 (transposed
     * and turned 180 degrees).
     */
    static final int[][] VARIANTS = {{0, 1, 2, 3, 11, 12, 13}, {4, 3, 2, 1, 13, 12, 11}, {5, 11, 12, 13, 1, 2, 3},
        {2, 13, 12, 11, 3, 2, 1}, {6, 1, 11, 2, 12, 3, 13}, {1, 11, 1, 12, 2, 13, 3}, {3, 3, 13, 2, 12, 1, 11},
        {7, 13, 3, 12, 2, 11, 1}};

    @Test
    public void framesDecodeToPngImagesOfTheRightSizeAndPixels() throws Exception {
        // Set 0 was loaded at the start: two frames (1x1, 64x64), each with one unchanged copy.
        Image[] images = (Image[]) get("frameImages");
        assertEquals(64 + 1, images[3].getWidth() + images[1].getHeight());
        assertArrayEquals(new int[] {0, 15, 0, 15}, Arrays.copyOf((int[]) get("frameCodes"), 4));

        // A 3x2 frame of B,G,R,A pixels with all seven variants, in slots 700..707.
        byte[] pixels = new byte[24];
        for (int p = 0; p < 6; p++) {
            pixels[4 * p] = (byte) ((p / 3) * 10 + p % 3 + 1);
            pixels[4 * p + 3] = (byte) 0xFF;
        }
        assertEquals(708, decode(700, 3, 2, 255, pixels, 4, 5, 2, 6, 1, 3, 7));
        png(2 * 4, 3);
        short[] table = (short[]) get("stateFlags");
        table[841 + 500] = 700;
        for (int[] variant : VARIANTS) {
            Image image = images[(Integer) call("findFrameIndex", 500, variant[0])];
            int w = image.getWidth(), h = image.getHeight();
            assertEquals("0452".indexOf("" + variant[0]) >= 0 ? 3 : 2, w);
            int[] argb = new int[w * h];
            image.getRGB(argb, 0, w, 0, 0, w, h);
            for (int p = 0; p < 6; p++) assertEquals("code " + variant[0], 0xFF000000 | variant[p + 1], argb[p]);
        }
        table[841 + 500] = 0;

        // 40x30 B,G,R,A pixels need two stored blocks.
        pixels = new byte[40 * 30 * 4];
        for (int p = 0; p < 1200; p++) {
            pixels[4 * p] = (byte) p;
            pixels[4 * p + 3] = (byte) (p % 2 == 0 ? 0xFF : 0x80);
        }
        assertEquals(711, decode(710, 40, 30, 255, pixels));
        BufferedImage rgba = png(40 * 4, 30);
        assertEquals(0x80000000 | 41, rgba.getRGB(1, 1));
        assertEquals(0xFF000000 | 42, rgba.getRGB(2, 1));

        // A 100x50 palette frame (index 0 transparent) needs two blocks.
        set("paletteTable", new short[][] {{0, (short) 0xF800, 0x07E0, 0x001F}});
        pixels = new byte[100 * 50];
        for (int p = 0; p < pixels.length; p++) pixels[p] = (byte) (p % 4);
        decode(711, 100, 50, 0, pixels);
        BufferedImage indexed = png(100, 50);
        assertEquals(0, indexed.getRGB(0, 0) >>> 24);
        assertEquals(0xFFFF0000, indexed.getRGB(1, 0));
        assertEquals(0xFF00FF00, indexed.getRGB(2, 0));
        assertEquals(0xFF0000FF, indexed.getRGB(99, 49));
    }

    /** Records what drawTextBlock draws. */
    static class Recorder extends Graphics {
        final StringBuilder log = new StringBuilder();
        public void drawString(String s, int x, int y, int anchor) { log.append(s + "@" + x + "," + y + " "); }
        public void clipRect(int x, int y, int w, int h) { log.append("clip " + y + "+" + h + " "); }
        public void setClip(int x, int y, int w, int h) { }
        public void setFont(Font font) { }
        public void drawImage(Image image, int x, int y, int anchor) { }
        public void drawRegion(Image image, int a, int b, int c, int d, int e, int f, int g, int h) { }
    }

    @Test
    public void textIsWrappedIntoLinesAndPagesAndPagedWithinBounds() throws Exception {
        // Font 4: 7 px a character, 16 px a line; 162 px hold 23 characters, 64 px hold 4 lines.
        String text = "aaaa bbbb cccc dddd eee ffff\n\nx\u0014y\u0014z 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16";
        call("layoutText", 4, text, 39, 50, 162, 64, 0, 0, 15, false);
        assertArrayEquals(new short[] {0, 23, 24, 28, 29, 29, 30, 31, 32, 33, 34, 56, 57, 74}, shorts("lineBreaks", 2 * num("lineCount")));
        assertArrayEquals(new short[] {0, 64, 112}, shorts("pageStarts", num("pageCount") + 1));
        assertArrayEquals(new int[] {39, 50, 162, 0}, new int[] {num("textX"), num("textY"), num("dialogW"), num("currentPage")});
        // An image marker "\u0019" id ":" is as wide as its 1-px image; control characters take no room.
        call("layoutText", 4, "\u00195:ab", 0, 0, 20, 64, 0, 0, 15, false);
        assertEquals(1, num("lineCount"));
        assertEquals(8, call("measureLine", 4, "\u00195:a\u0015", 0, 5));
        assertArrayEquals(new Object[] {33, 90, 0},
                new Object[] {call("findCharIndex", 4, 'A'), call("findCharIndex", 5, 'z'), call("findCharIndex", 3, '\u00e9')});

        // Twelve lines of 16 px in 64-px pages: pages start at 0, 64, 128, and end at 192.
        call("layoutText", 4, "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12", 39, 50, 162, 64, 0, 0, 15, false);
        assertArrayEquals(new short[] {0, 64, 128, 192}, shorts("pageStarts", num("pageCount") + 1));
        for (int i = 0; i < 4; i++) call("scrollPage", 2);
        assertEquals(2, num("currentPage"));
        screen.showNotify();
        waitFor("page 3", () -> num("scrollPos") == 128 << 10);
        screen.hideNotify();
        pause(300);
        call("scrollPage", 4);
        assertEquals(1, num("currentPage"));

        // Moving the box moves the text origin; on resume the saved text is laid out again as run() does.
        set("inGame", true);
        call("layoutText", 4, text, 39, 50, 162, 64, 0, 0, 15, false);
        set("inGame", false);
        call("shiftBox", 30, 40);
        assertArrayEquals(new int[] {30, 40}, new int[] {num("textX"), num("textY")});
        short[] before = shorts("lineBreaks", 2 * num("lineCount"));
        set("scrollPos", 64 << 10);
        call("layoutText", num("savedLayoutX"), num("savedLayoutFont"), get("savedLayoutText"),
                num("savedLayoutWidth"), num("savedLayoutHeight"), false, false);
        assertArrayEquals(before, shorts("lineBreaks", 2 * num("lineCount")));
        assertEquals(64 << 10, num("scrollPos"));
        assertArrayEquals(new int[] {39, 50, 64}, new int[] {num("savedTextX"), num("savedDialogY"), num("savedDialogH")});

        // Lines a font height apart, the part after "\u0015" right-aligned, clipped to the box.
        Recorder recorder = new Recorder();
        set("graphics", recorder);
        call("layoutText", 1, "xx\nab\u0015cd\n\u0019" + "5:q", 10, 20, 100, 30, 0, 0, 15, false);
        int h = (Integer) call("getFontHeight", 1), cd = 110 - (Integer) call("measureText", 1, "cd");
        call("drawTextBlock", 1, 10, 20, h);
        assertEquals("clip 20+30 ab@10,20 cd@" + cd + ",20 " + (h < 30 ? "q@11," + (20 + h) + " " : ""), recorder.log.toString());
    }

    static int[] scores() { return (int[]) get("scoreValues"); }

    @Test
    public void scoreTablesInsertRankSaveAndReadBack() throws Exception {
        for (int table = 0; table < 5; table++) {
            call("resetScores", table);
            assertEquals(table == 4 ? 1100000 : 500000, new DataInputStream(
                    new ByteArrayInputStream(record("420" + table))).readInt());
        }
        // 400000 goes above 390000, an equal score below it, too low a score nowhere.
        assertEquals(2, call("insertScore", 0, "Ann", 400000, 0, 0, null));
        assertEquals(3, call("insertScore", 0, "Bob", 400000, 0, 0, null));
        assertEquals(-1, call("insertScore", 0, "Low", 1, 0, 0, null));
        assertArrayEquals(new int[] {500000, 445000, 400000, 400000, 390000, 335000, 300000, 280000, 225000, 170000},
                Arrays.copyOf(scores(), 10));
        // A row equal to the one above it with its flag (column 40) set shares that row's rank.
        scores()[43] = 1;
        assertEquals(4, call("insertScore", 0, "Cid", 400000, 0, 0, null));
        assertArrayEquals(new int[] {1, 2, 3, 3, 5, 6, 7, 8, 9, 10}, Arrays.copyOfRange(scores(), 10, 20));

        // The record holds 50 ints, then 20 strings, and reads back into the same table.
        int[] saved = scores().clone();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("4200")));
        for (int value : saved) assertEquals(value, in.readInt());
        assertEquals("Wizzer", in.readUTF());
        call("clearScores");
        assertEquals(true, call("loadScores", 0));
        assertArrayEquals(saved, scores());
        call("clearScores");
        String shown = (String) call("serializeScores", 0);
        assertTrue(shown, shown.startsWith("\u00141 Wizzer\u0015500000\u00142 Wizzer\u0015445000"
                + "\u00143 Ann\u0015400000\u00143 Bob\u0015400000\u00145 Cid\u0015400000"));
    }

    @Test
    public void placeholdersAreFilledInOrder() {
        assertEquals("Level 3 of 9", call("replacePlaceholders", "Level %1 of %2", new String[] {"3", "9"}));
        assertEquals("x and %1", call("replacePlaceholder", "%1 and %1", "x", 1));
        assertEquals("none", call("replacePlaceholder", "none", "x", 2));
        assertEquals("Play time: 1 s\nWins: 2\nPicks: 3\nSpecial tiles: 4", call("replacePlaceholders",
                ((String[]) get("stringTable"))[104], new String[] {"1", "2", "3", "4"}));
    }
}
