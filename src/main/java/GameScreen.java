/*
 * Turns packed frame resources into LCDUI images by rebuilding each frame as an in-memory PNG.
 * decodeFrame reads a frame's size, colour type and raw pixels from inputStream into the tail of
 * imageBuffer and keeps a copy of them in dataBuffer. encodePng then writes the PNG from the front
 * of imageBuffer, and createImage turns it into an Image. Each variant code in the stream makes
 * copyFrameForward or copyFrameReversed write a mirrored or transposed copy back at frameOffset,
 * which is encoded into the next frameImages slot. The methods talk only through static fields, so
 * they must run in order: encodePng sets paused, and the copy methods read it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every field is static, so all instances share one set of buffers and one decoding state.
 */
public final class GameScreen extends javax.microedition.lcdui.game.GameCanvas implements Runnable
{
    /**
     * Size of both imageBuffer and dataBuffer. A frame's raw pixels plus the PNG built from them
     * must fit in this many bytes.
     */
    private static final int IMG_BUFFER_SIZE = 310874;
    /**
     * Write cursor for imageBuffer, used by writeBytes and writeInt. encodePng resets it to 0
     * before each image.
     */
    private static int selectedIndex = 0;
    /**
     * Length in bytes of the last PNG built by encodePng, which createImage then decodes.
     */
    private static int frameCounter = 0;
    /**
     * True when the last frame encoded had 4 bytes per pixel (colorType 255). The copy methods
     * read it to decide whether to move 4 bytes or 1 byte per pixel.
     */
    private static boolean paused = false;
    /**
     * Chunk type bytes for the header chunk. writeChunk writes them and also folds them into the
     * chunk CRC.
     */
    private static byte[] pngHeaderTag = new byte[]
    {
        73,
        72,
        68,
        82
    };
    private static byte[] pngPaletteTag = new byte[]
    {
        80,
        76,
        84,
        69
    };
    private static byte[] pngTransparencyTag = new byte[]
    {
        116,
        82,
        78,
        83
    };
    private static byte[] iendChunk = new byte[]
    {
        73,
        69,
        78,
        68
    };
    private static byte[] idatChunk = new byte[]
    {
        73,
        68,
        65,
        84
    };
    /**
     * One RGB565 colour table per palette, read once from resource "p". Slot 0 of each table is
     * never read from the stream and stays 0.
     */
    private static short paletteTable[][];
    private static boolean paletteLoaded = false;
    /**
     * Stream the loaders read from after openResource. Palette and frame data are both read
     * through it.
     */
    private static DataInputStream inputStream;
    /**
     * Staging area for one chunk payload. writeChunk copies readBuffer[0, length) into the PNG, so
     * the payload must be placed here before each call, and it can hold at most 4096 bytes.
     */
    private static byte[] readBuffer = new byte[4096];
    /**
     * Holds the PNG output from index 0 and a frame's raw pixels near the end, at frameOffset.
     */
    private static byte[] imageBuffer = new byte[IMG_BUFFER_SIZE];
    /**
     * Width in pixels of the frame being decoded, as read by decodeFrame.
     */
    private static int delayTimer;
    /**
     * Height in pixels of the frame being decoded.
     */
    private static int flagBits;
    /**
     * Palette index into paletteTable, or 255 for frames stored as 4 bytes per pixel.
     */
    private static int colorType;
    /**
     * When true, encodePng swaps width and height; copyFrameReversed sets it because it transposes
     * the frame.
     */
    private static boolean flipped = false;
    /**
     * Copy of the frame's raw pixels taken before any encoding. Every variant is built from this
     * copy, since encodePng and the copy methods overwrite imageBuffer.
     */
    private static byte dataBuffer[] = new byte[IMG_BUFFER_SIZE];
    /**
     * Index in imageBuffer where decodeFrame placed the current frame's raw pixels.
     */
    private static int frameOffset;
    /**
     * Set by encodePng to imageDataOffset minus frameOffset. In the calls shown both offsets are
     * equal, so it is 0 and the copy methods start at frameOffset and dataBuffer[0].
     */
    private static int frameStride;
    private static byte[] bytes1;
    private static int frameInterval = 100;
    private static Object itemList[];
    private static boolean isRunning = false;
    private static Font boldFont = Font.getFont(64, 1, 8);
    private static Font normalFont = Font.getFont(64, 1, 0);
    private static Font philosopherFont = Font.getFont(64, 1, 16);
    private static Font cuteFont = Font.getFont(0, 0, 8);
    private static int selectedIndex2 = -1;
    private static int hoverIndex2 = -1;
    private static Graphics graphics = null;
    private static int value1;
    private static int value2;
    private static int value3;
    private static int value4;
    private static int value5;
    private static int value6;
    private static int value7;
    private static int value8;
    private static boolean flag1;
    private static int value9;
    private static boolean flag2;
    private static int value10;
    private static int value11;
    private static int value12;
    private static int value13;
    private static int value14;
    private static int[] table1 = new int[4];
    private static byte[] bytes2;
    private static byte[] bytes3;
    private static short[] stateFlags;
    private static int[] table2;
    private static boolean flag3;
    private static boolean flag4;
    private static byte byteValue1;
    private static boolean flag5;
    private static int value15;
    private static String[] texts = new String[194];
    private static int[] table3 = new int[20];
    private static boolean[] flags1 = new boolean[111];
    private static boolean[] flags2 = new boolean[20];
    private static int value16 = 0;
    private static boolean flag6;
    private static Graphics bufferGraphics;
    private static boolean flag7 = false;
    private static boolean flag8;
    private static ByteArrayOutputStream byteArrayOutput;
    private static DataOutputStream dataOutput;
    private static ByteArrayInputStream byteArrayInput;
    private static DataInputStream dataInput;
    private static boolean flag9;
    private static boolean flag10;
    private static boolean flag11;
    public static boolean flag12;
    private static boolean flag13;
    private static Manager manager;
    public static Thread thread;
    private static GameScreen instance;
    private static int value17;
    private static Object lock = new Object();
    private static boolean flag14;
    private static boolean flag15;
    private static boolean flag16;
    private static boolean flag17;
    private static boolean flag18;
    private static boolean flag19;
    private static int value18;
    private static String text1;
    private static int[] table4 = new int[5];
    private static int[] table5 = new int[5];
    private static int[] table6 = new int[10];
    private static int value19;
    private static int value20;
    private static int value21;
    private static int value22;
    private static int value23;
    private static int value24;
    private static int value25;
    private static int value26;
    private static int value27;
    private static int value28;
    private static boolean flag20;
    private static boolean flag21;
    private static short shortValue1;
    private static boolean flag22;
    private static Element[] elements;
    private static int value29;
    private static boolean flag23;
    private static int value30;
    private static int value31;
    private static int value32;
    private static int value33;
    private static int value34;
    private static int value35;
    private static int value36;
    private static boolean flag24;
    private static boolean flag25;
    private static int value37;
    private static int value38;
    private static int value39;
    private static int value40;
    private static int value41;
    private static Entry[] entries;
    private static int[] table7;
    private static boolean flag26;
    private static int value42;
    private static boolean flag27;
    private static boolean flag28;
    private static boolean flag29;
    private static boolean flag30;
    private static boolean flag31;
    private static boolean flag32;
    private static boolean flag33;
    private static int value43;
    private static boolean flag34;
    private static int value44;
    private static int value45;
    private static int value46;
    private static int value47;
    private static int value48;
    private static int value49;
    private static int value50;
    private static int value51;
    private static int value52;
    private static boolean flag35;
    private static boolean flag36;
    private static int value53;
    private static int value54;
    private static int value55;
    private static int[] table8;
    private static String[] texts2;
    private static int value56;
    private static int value57;
    private static int value58;
    private static int value59;
    private static int value60;
    private static int value61;
    private static int value62;
    private static boolean flag37;
    private static int value63;
    private static int value64;
    private static int value65;
    private static String text2;
    private static short[] shorts1 = new short[1500];
    private static short[] shorts2 = new short[250];
    private static short[] shorts3 = new short[80];
    private static int value66;
    private static int value67;
    private static int value68;
    private static int value69;
    private static int value70;
    private static int value71;
    private static int value72;
    private static int value73;
    private static int value74;
    private static int value75;
    private static int value76;
    private static int value77;
    private static int value78;
    private static int value79;
    private static String text3;
    private static boolean flag38;
    private static int value80;
    private static int value81;
    private static int value82;
    private static int value83;
    private static int value84;
    private static int value85;
    private static int value86;
    private static int value87;
    private static int value88;
    private static int value89;
    private static int value90;
    private static int value91;
    private static int value92;
    private static int value93;
    private static int value94;
    private static boolean flag39;
    private static int value95;
    private static int value96;
    private static int value97;
    private static int value98;
    private static String text4;
    private static String text5;
    private static boolean flag40;
    private static int value99;
    private static int value100;
    private static int value101;
    private static int value102;
    private static byte[] bytes4;
    private static byte[] bytes5;
    private static boolean flag41;
    private static Node[] nodes;
    private static boolean flag42;
    private static int[] table9;
    private static int[] table10;
    private static int[] table11;
    private static int[] table12;
    private static boolean flag43;
    private static int value103;
    private static boolean flag44;
    private static int value104;
    private static int value105;
    private static int value106;
    private static int[] table13;
    private static int[] table14;
    private static Piece[] pieces1;
    private static Piece[] pieces2;
    private static int value107;
    private static boolean flag45;
    private static int value108;
    private static boolean flag46;
    private static int value109;
    private static int value110;
    private static int value111;
    private static int value112;
    private static int value113;
    private static int[] table15;
    private static int[] table16;
    private static int[] table17;
    private static boolean flag47;
    private static int[] table18;
    private static int value114;
    private static boolean flag48;
    private static boolean flag49;
    private static boolean flag50;
    private static int value115;
    private static int[] table19;
    private static int value116;
    private static int value117;
    private static int value118;
    private static boolean flag51;
    private static boolean flag52;
    private static boolean flag53;
    private static boolean flag54;
    private static boolean flag55;
    private static boolean flag56;
    private static boolean flag57;
    private static boolean flag58;
    private static int value119;
    private static int value120;
    private static int value121;
    private static int value122;
    private static int value123;
    private static byte[] bytes6;
    private static int[] table20;
    private static short[] shorts4;
    private static byte byteValue2;
    private static int value124;
    private static boolean flag59;
    private static int value125;
    private static int value126;
    private static boolean flag60;
    private static boolean flag61;
    private static boolean flag62;
    private static int[] table21;
    private static boolean flag63;
    private static int value127;
    private static int value128;
    private static int value129;
    private static int value130;
    private static int value131;
    private static int value132;
    private static int value133;
    private static int value134;
    private static int value135;
    private static int value136;
    private static int value137;
    private static int value138;
    private static int value139;
    private static int value140;
    private static int value141;
    private static boolean flag64;
    private static int value142;
    private static int value143;
    private static int[] table22;
    private static int[] table23;
    private static int[] table24;
    private static int[] table25;
    private static int[] table26;
    private static int[] table27;
    private static int[] table28;
    private static int value144;
    private static int value145;
    private static int value146;
    private static boolean flag65;
    private static int value147;
    private static int value148;
    private static int value149;
    private static int value150;
    private static boolean flag66;
    private static boolean flag67;
    private static boolean flag68;
    private static int value151;
    private static boolean flag69;
    private static boolean flag70;
    private static int value152;
    private static int value153;
    private static boolean flag71;
    private static boolean flag72;
    private static boolean flag73;
    private static boolean flag74;
    private static int value154;
    private static int[] table29;
    private static int value155;
    private static int value156;
    private static int value157;
    private static int value158;
    private static int value159;
    private static int value160;
    private static boolean flag75;
    private static int value161;
    private static int value162;
    private static Slot[] slots;
    private static int value163;
    private static int value164;
    private static boolean flag76;
    private static int value165;
    private static int value166;
    private static boolean flag77;
    private static int value167;
    private static boolean flag78;
    private static int value168;
    private static int value169;
    private static int value170;
    private static int value171;
    private static int value172;
    private static int value173;
    private static int value174;
    private static boolean flag79;
    private static int value175;
    private static int value176;
    private static int value177;
    private static int value178;
    private static int value179;
    private static int value180;
    private static boolean flag80;
    private static int value181;
    private static int value182;
    private static int value183;
    private static int value184;
    private static int value185;
    private static boolean flag81;
    private static Record[] records;
    private static int[] table30;
    private static int[] table31;
    private static int[] table32;
    private static int value186;
    private static int value187;
    private static int value188;
    private static int value189;
    private static int[] table33;
    private static int[] table34;
    private static int[] table35;
    private static int[] table36;
    private static int[] table37;
    private static int[] table38;
    private static int value190;
    private static int value191;
    private static int value192;
    private static int value193;
    private static int value194;
    private static int value195;
    private static boolean flag82;
    private static boolean flag83;
    private static int value196;
    private static int value197;
    private static int value198;
    private static int value199;
    private static int value200;
    private static boolean flag84;
    private static int value201;
    private static boolean flag85;
    private static int value202;
    private static int value203;
    private static int value204;
    private static boolean flag86;
    private static boolean flag87;
    private static int[] table39;
    private static int value205;
    private static int value206;
    private static boolean flag88;
    private static int value207;
    private static int value208;
    private static int value209;
    private static int value210;
    private static int value211;
    private static int value212;
    private static int value213;
    private static boolean flag89;
    private static int value214;
    private static int value215;
    private static int[] table40;
    private static Random random;
    private static boolean flag90;
    private static int value216;
    private static int value217;
    private static int value218;
    private static int value219;
    private static int value220;
    private static int value221;
    private static int value222;
    private static int value223;
    private static int value224;
    private static int value225;
    private static int value226;
    private static int value227;
    private static int value228;
    private static int value229;
    private static int value230;
    private static int value231;
    private static int value232;
    private static int value233;
    private static int[] table41;
    private static boolean flag91;
    private static boolean flag92;

    /**
     * Standard reflected CRC-32 as PNG chunks need it. It updates the running value in crc over
     * data[0, length) and leaves the start value and the final inversion to the caller, as
     * writeChunk does.
     */
    private static void updateCrc(byte[] data, int length)
    {
        // The 256-entry lookup table is built lazily on the first call and reused after that.
        if (buffer == null)
        {
            buffer = new int[256];
            for (int n = 0; n < 256; n++)
            {
                int c = n;
                for (int k = 0; k < 8; k++)
                {
                    if ((c & 1) != 0)
                    {
                        // 0xEDB88320 is the bit-reversed CRC-32 polynomial, used here because bits
                        // are processed low bit first.
                        c = 0xEDB88320 ^ (c >>> 1);
                    }
                    else
                    {
                        c >>>= 1;
                    }
                }
                buffer[n] = c;
            }
        }
        for (int n = 0; n < length; n++)
        {
            // Consumes one byte per step. The low byte of crc XOR the data byte picks a table
            // entry, and that entry is XORed with crc shifted down 8 bits.
            crc = buffer[(crc ^ data[n]) & 0xFF] ^ (crc >>> 8);
        }
    }
    /**
     * Running CRC for the chunk being written. Only writeChunk seeds it and finishes it.
     */
    private static int crc;
    /**
     * CRC lookup table, null until the first updateCrc call.
     */
    private static int buffer[];

    /**
     * Stores value big-endian into readBuffer at offset, for header fields and the Adler-32
     * trailer.
     */
    private static void writeIntAt(int offset, int value)
    {
        readBuffer[offset + 0] = (byte) (value >> 24);
        readBuffer[offset + 1] = (byte) (value >>> 16);
        readBuffer[offset + 2] = (byte) (value >>> 8);
        readBuffer[offset + 3] = (byte) (value);
    }

    /**
     * Appends data[0, length) to imageBuffer at selectedIndex and advances the cursor.
     */
    private static void writeBytes(byte data[], int length)
    {
        for (int n = 0; n < length; n++)
        {
            imageBuffer[selectedIndex++] = data[n];
        }
    }

    /**
     * Appends value to imageBuffer as 4 big-endian bytes.
     */
    private static void writeInt(int value)
    {
        imageBuffer[selectedIndex++] = (byte) (value >> 24);
        imageBuffer[selectedIndex++] = (byte) (value >>> 16);
        imageBuffer[selectedIndex++] = (byte) (value >>> 8);
        imageBuffer[selectedIndex++] = (byte) (value);
    }

    /**
     * Emits one PNG chunk: the length, the 4 type bytes from fields, the payload from
     * readBuffer[0, length), and a CRC over type and payload.
     */
    private static void writeChunk(byte[] fields, int length)
    {
        // CRC-32 starts from all ones; the ~crc at the end applies the final inversion.
        crc = 0xffffffff;
        writeInt(length);
        writeBytes(fields, 4);
        writeBytes(readBuffer, length);
        updateCrc(fields, 4);
        updateCrc(readBuffer, length);
        writeInt(~crc);
    }

    // Builds a PNG with uncompressed deflate blocks from the raw pixels at imageDataOffset.
    private static final int encodePng(int imageDataOffset)
    {
        // Output always starts at imageBuffer[0]. Returns the offset just past the consumed pixels
        // and leaves the PNG length in frameCounter.
        selectedIndex = 0;
        // Fixed 8-byte signature that every PNG begins with.
        writeBytes(new byte[]
        {
            -119,
            80,
            78,
            71,
            13,
            10,
            26,
            10
        }, 8);
        // A transposed frame (flipped) is flagBits wide and delayTimer tall.
        int width = (flipped) ? flagBits : delayTimer;
        int height = (flipped) ? delayTimer : flagBits;
        int colorType = GameScreen.colorType;
        writeIntAt(0, width);
        writeIntAt(4, height);
        readBuffer[8] = (byte) 8;
        // paused is kept for the copy methods. In the header chunk, byte 9 becomes colour type 6
        // (RGBA) for colorType 255 and 3 (palette) otherwise, with bit depth 8.
        paused = (colorType == 255) ? true : false;
        readBuffer[9] = (byte) (paused ? 6 : 3);
        readBuffer[10] = (byte) 0;
        readBuffer[11] = (byte) 0;
        readBuffer[12] = (byte) 0;
        writeChunk(pngHeaderTag, 13);
        // Palette frames get a palette chunk and a one-byte transparency chunk.
        if (colorType != 255)
        {
            for (int n = 1; n < paletteTable[colorType].length; n++)
            {
                short color = paletteTable[colorType][n];
                int r = (color >> 11) & 31;
                // Each 5- or 6-bit channel is widened to 8 bits by repeating its top bits, so r =
                // 31 gives 248 + 7 = 255 and g = 63 gives 252 + 3 = 255.
                readBuffer[n * 3 + 0] = (byte) ((r << 3) + (r >> 2));
                int g = (color >> 5) & 63;
                readBuffer[n * 3 + 1] = (byte) ((g << 2) + (g >> 4));
                int b = color & 31;
                readBuffer[n * 3 + 2] = (byte) ((b << 3) + (b >> 2));
            }
            // Entry 0 is taken from readBuffer[0..2], which still holds the header's width bytes.
            writeChunk(pngPaletteTag, paletteTable[colorType].length * 3 + 3);
            // The single alpha byte is readBuffer[0], the top byte of width. Widths are read as
            // unsigned shorts, so that byte is 0 and palette index 0 becomes fully transparent.
            writeChunk(pngTransparencyTag, 1);
        }
        int S1 = 1;
        int S2 = 0;
        int howMuch;
        // Each scanline carries one extra leading filter byte. For width 3 and height 2, line is 4
        // and numBytes is 8, with filter bytes at positions 0 and 4.
        int line = howMuch = width + 1;
        int numBytes = line * height;
        int buffOffset = 0;
        frameStride = imageDataOffset - frameOffset;
        // Two-byte zlib stream header, sent as a chunk of its own. The deflate blocks follow in
        // later chunks, and decoders join the chunk payloads together.
        readBuffer[0] = (byte) 0x78;
        readBuffer[1] = (byte) 0xda;
        writeChunk(idatChunk, 2);
        int bytesLeft = numBytes;
        do
        {
            int numToCopy = bytesLeft;
            // Caps each stored block so that 5 header bytes plus the data fit in readBuffer. For
            // RGBA, 1015 units expand to at most 4060 bytes, giving 4065. For palette data, 4087
            // bytes plus 5 gives 4092.
            if ((colorType == 255) && (numToCopy > 1015))
            {
                numToCopy = 1015;
            }
            else
            {
                if (numToCopy > 4087)
                {
                    numToCopy = 4087;
                }
            }
            bytesLeft -= numToCopy;
            int k;
            if (colorType == 255)
            {
                k = 0;
                // Counts units: each unit is either a filter byte or a pixel. k counts the output
                // bytes, since each pixel expands to 4.
                for (int n = 0; n < numToCopy; n++)
                {
                    int b = 0;
                    // A unit at the start of a line is the filter byte 0 (no filter) and consumes
                    // no input.
                    if ((buffOffset % line) != 0)
                    {
                        // Source pixels are stored as b, g, r, a and are written out as r, g, b,
                        // a. The Adler-32 sums S1 and S2 are updated per byte modulo 65521.
                        b = imageBuffer[imageDataOffset++];
                        int g = imageBuffer[imageDataOffset++];
                        int r = imageBuffer[imageDataOffset++];
                        int a = imageBuffer[imageDataOffset++];
                        if (a < 0)
                        {
                            a += 256;
                        }
                        if (r < 0)
                        {
                            r += 256;
                        }
                        if (g < 0)
                        {
                            g += 256;
                        }
                        if (b < 0)
                        {
                            b += 256;
                        }
                        readBuffer[k + 5] = (byte) r;
                        S1 = S1 + r;
                        S2 = S2 + S1;
                        S1 = S1 % 65521;
                        S2 = S2 % 65521;
                        k++;
                        readBuffer[k + 5] = (byte) g;
                        S1 = S1 + g;
                        S2 = S2 + S1;
                        S1 = S1 % 65521;
                        S2 = S2 % 65521;
                        k++;
                        readBuffer[k + 5] = (byte) b;
                        S1 = S1 + b;
                        S2 = S2 + S1;
                        S1 = S1 % 65521;
                        S2 = S2 % 65521;
                        k++;
                        // Reusing b lets the shared tail below write and checksum the alpha byte,
                        // or the filter byte 0.
                        b = a;
                    }
                    buffOffset++;
                    readBuffer[k + 5] = (byte) b;
                    if (b < 0)
                    {
                        b += 256;
                    }
                    S1 = S1 + b;
                    S2 = S2 + S1;
                    S1 = S1 % 65521;
                    S2 = S2 % 65521;
                    k++;
                }
                // The block length must be the expanded byte count, not the number of units.
                numToCopy = k;
            }
            else
            {
                // Palette frames copy one index byte per pixel, with the same filter byte at the
                // start of each line.
                for (int n = 0; n < numToCopy; n++)
                {
                    int b = 0;
                    if ((buffOffset % line) != 0)
                    {
                        b = imageBuffer[imageDataOffset++];
                    }
                    buffOffset++;
                    readBuffer[n + 5] = (byte) b;
                    if (b < 0)
                    {
                        b += 256;
                    }
                    S1 = S1 + b;
                    S2 = S2 + S1;
                    S1 = S1 % 65521;
                    S2 = S2 % 65521;
                }
            }
            // Header byte of the stored block: bit 0 marks the last block, and the block-type bits
            // are 0 for uncompressed.
            if (bytesLeft == 0)
            {
                readBuffer[0] = (byte) 0x01;
            }
            else
            {
                readBuffer[0] = (byte) 0x00;
            }
            // LEN, then NLEN (its ones' complement), both little-endian as deflate requires. For
            // 4087 bytes LEN is F7 0F and NLEN is 08 F0.
            readBuffer[1] = (byte) numToCopy;
            readBuffer[2] = (byte) (numToCopy >>> 8);
            readBuffer[3] = (byte) (0xffff - numToCopy);
            readBuffer[4] = (byte) ((0xffff - numToCopy) >>> 8);
            writeChunk(idatChunk, 5 + numToCopy);
        }
        while (bytesLeft > 0);
        // The Adler-32 of all uncompressed bytes closes the zlib stream, in its own chunk before
        // the end chunk.
        int checksum = (S2 << 16) + S1;
        writeIntAt(0, checksum);
        writeChunk(idatChunk, 4);
        writeChunk(iendChunk, 0);
        frameCounter = selectedIndex;
        return imageDataOffset;
    }

    /**
     * Decodes bytes 0 to length - 1 of data, which is where encodePng writes the PNG.
     */
    private static Image createImage(byte data[], int offset, int length)
    {
        Image img = Image.createImage(data, 0, length);
        return img;
    }


    /**
     * Rebuilds the frame at frameOffset from dataBuffer as a mirror without changing its size.
     * horizMirror reverses each row, vertMirror reverses the row order, and both together give a
     * 180-degree turn.
     */
    private static void copyFrameForward(boolean horizMirror, boolean vertMirror)
    {
        flipped = false;
        int row = 0;
        int rowStep = 1;
        int inOffset = 0;
        int outOffset = frameStride + frameOffset;
        int inPtr = frameStride;
        if (horizMirror)
        {
            rowStep = -1;
            // Writing starts at the last column of the first row and moves left.
            outOffset += paused ? ((delayTimer - 1) << 2) : (delayTimer - 1);
            if (!vertMirror)
            {
                // After a row, outOffset sits one slot before that row's start. Adding 2 * width
                // reaches the end of the next row: for width 3 it goes from base - 1 to base + 5.
                inOffset = delayTimer << 1;
            }
        }
        if (vertMirror)
        {
            // Writing starts at the first column of the last output row.
            outOffset += paused ? (((delayTimer * (flagBits - 1)) << 2)) : (delayTimer * (flagBits - 1));
            if (!horizMirror)
            {
                // After a left-to-right row the pointer is at the next row's start, so subtracting
                // 2 * width moves it to the start of the previous row. With both mirrors the
                // pointer already lands at the end of the previous row, so inOffset stays 0.
                inOffset = -delayTimer << 1;
            }
        }
        for (row = 0; row < flagBits; row++)
        {
            for (int i = 0; i < delayTimer; i++)
            {
                imageBuffer[outOffset] = dataBuffer[inPtr];
                if (paused)
                {
                    imageBuffer[outOffset + 1] = dataBuffer[inPtr + 1];
                    imageBuffer[outOffset + 2] = dataBuffer[inPtr + 2];
                    imageBuffer[outOffset + 3] = dataBuffer[inPtr + 3];
                    outOffset += rowStep << 2;
                    inPtr += 4;
                }
                else
                {
                    outOffset += rowStep;
                    inPtr++;
                }
            }
            // Offsets count pixels, so they are scaled by 4 for 4-byte pixels.
            outOffset += paused ? (inOffset << 2) : inOffset;
        }
    }


    /**
     * Rebuilds the frame at frameOffset from dataBuffer transposed into a flagBits-wide,
     * delayTimer-tall image. The flags choose which of the four transposed orientations is
     * produced.
     */
    private static void copyFrameReversed(boolean mirrorBoth, boolean mirrorEach)
    {
        flipped = true;
        // By default, source pixel (row r, column c) goes to c * flagBits + r. For width 2 and
        // height 3, row 0 writes slots 0 and 3, then adding rowStep (-5) to 6 gives 1 for row 1.
        int colStep = flagBits;
        int rowStep = -(delayTimer * flagBits) + 1;
        int inPtr = frameOffset + frameStride;
        int origin = frameStride;
        if (mirrorBoth && mirrorEach)
        {
            colStep = -flagBits;
            rowStep = (flagBits * delayTimer) - 1;
            // Both flags start at the last slot and walk backwards, so the output is the transpose
            // turned 180 degrees.
            inPtr += paused ? (((delayTimer * flagBits) - 1) << 2) : ((delayTimer * flagBits) - 1);
        }
        else if (mirrorBoth)
        {
            // Starts at column flagBits - 1 and moves one column left per source row, so source
            // row r becomes output column flagBits - 1 - r.
            rowStep = -(flagBits * delayTimer) - 1;
            inPtr += paused ? ((flagBits - 1) << 2) : (flagBits - 1);
        }
        else if (mirrorEach)
        {
            // Starts on the last output row and walks up, so source column c becomes output row
            // delayTimer - 1 - c.
            rowStep = (flagBits * delayTimer) + 1;
            colStep = -flagBits;
            inPtr += paused ? (((flagBits * (delayTimer - 1)) << 2)) : (flagBits * (delayTimer - 1));
        }
        for (int row = 0; row < flagBits; row++)
        {
            for (int col = 0; col < delayTimer; col++)
            {
                imageBuffer[inPtr] = dataBuffer[origin];
                if (paused)
                {
                    imageBuffer[inPtr + 1] = dataBuffer[origin + 1];
                    imageBuffer[inPtr + 2] = dataBuffer[origin + 2];
                    imageBuffer[inPtr + 3] = dataBuffer[origin + 3];
                    inPtr += colStep << 2;
                    origin += 4;
                }
                else
                {
                    inPtr += colStep;
                    origin++;
                }
            }
            // rowStep undoes the delayTimer column steps taken in the row and moves one output
            // column.
            inPtr += paused ? (rowStep << 2) : rowStep;
        }
    }

    // Mode 0 gives the first frame of the resource; otherwise the index just past the frame with that code.
    private static int findFrameIndex(int resourceId, int mode)
    {
        // Base slot of the resource's frames, taken from stateFlags at resourceId + 841. A code is
        // stored one slot before its variant, so the index just past a matching code is that
        // variant.
        int i = stateFlags[resourceId + 841];
        if (mode != 0)
        {
            int val;
            // 15 marks the last variant of a frame, and the scan stops there.
            while ((val = frameCodes[i]) != 15)
            {
                i++;
                if (val == mode)
                {
                    return i;
                }
            }
        }
        return i;
    }


    /**
     * Height of the resource's base frame. The frame set must already be loaded, because
     * frameImages[i] is dereferenced.
     */
    private static int getFrameHeight(int resourceId)
    {
        int i = findFrameIndex(resourceId, 0);
        return frameImages[i].getHeight();
    }

    /**
     * Width of the resource's base frame; it needs loaded frames in the same way.
     */
    private static int getFrameWidth(int resourceId)
    {
        int i = findFrameIndex(resourceId, 0);
        return frameImages[i].getWidth();
    }

    /**
     * Decoded images and their variant codes, indexed by global frame slot. frameCodes[k] holds
     * the code of the image in slot k + 1, or 15 after a frame's last variant.
     */
    private static Image frameImages[] = new Image[815];
    private static int frameCodes[] = new int[815];

    /**
     * Loads every image of one resource into frameImages, starting at the slot given by stateFlags
     * at resourceId + 827.
     */
    private static void loadFrameSet(int resourceId)
    {
        int i = stateFlags[resourceId + 827];
        int length;
        // The palette file is read only once. A failure is swallowed and leaves paletteLoaded
        // false, so the next call tries again.
        if (!paletteLoaded)
        {
            try
            {
                openResource("p", 0L);
                if ((length = inputStream.readByte()) < 0)
                {
                    length += 256;
                }
                // The counts are single bytes made unsigned, so there are up to 255 tables with up
                // to 255 entries each.
                paletteTable = new short[length][];
                for (int n = 0; n < length; n++)
                {
                    int elements;
                    if ((elements = inputStream.readByte()) < 0)
                    {
                        elements += 256;
                    }
                    paletteTable[n] = new short[elements];
                    // Starts at 1, so entry 0 of each table is never read and stays 0.
                    for (int j = 1; j < elements; j++)
                    {
                        paletteTable[n][j] = inputStream.readShort();
                    }
                }
                paletteLoaded = true;
            }
            catch (Exception e)
            {
            }
        }
        // A filled first slot means this set was loaded before.
        if (frameImages[i] != null)
        {
            return;
        }
        try
        {
            openResource("g" + resourceId, 0L);
            // Decodes until the first slot of resource resourceId + 1. decodeFrame returns the
            // slot after a frame and all its variants, so one call can fill several slots.
            while (i < stateFlags[827 + (resourceId + 1)])
            {
                updateLoading(2, i);
                i = decodeFrame(i);
            }
            // Any exception stops loading, and the slots already decoded stay filled.
            flushFrameSet();
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Reads one frame record, stores its image at frameIndex and any variants in the slots after
     * it, and returns the next free slot. Errors are swallowed, so it still returns frameIndex +
     * 1.
     */
    private static final int decodeFrame(int frameIndex)
    {
        try
        {
            // Record header: width and height as unsigned shorts, then one unsigned colour-type
            // byte.
            delayTimer = inputStream.readUnsignedShort();
            flagBits = inputStream.readUnsignedShort();
            colorType = inputStream.readUnsignedByte();
            int size;
            if (colorType == 255)
            {
                // 255 means 4 bytes per pixel; any other value is a palette index with 1 byte per
                // pixel.
                size = (delayTimer << 2) * flagBits;
            }
            else
            {
                size = delayTimer * flagBits;
            }
            int offset;
            // Pixels go at the end of imageBuffer so that encodePng can write the PNG from index 0
            // up toward them.
            readInto(offset = (IMG_BUFFER_SIZE - size - 1), size, imageBuffer);
            flipped = false;
            frameOffset = offset;
            // Keeps an untouched copy, because every variant has to start from the original
            // pixels.
            for (int k = 0, src = offset; k < size; k++)
            {
                dataBuffer[k] = imageBuffer[k + src];
            }
            // The base frame is encoded from the pixels in place. This also sets paused for the
            // copy methods below.
            encodePng(offset);
            frameImages[frameIndex] = createImage(imageBuffer, 0, frameCounter);
            int code;
            if ((code = inputStream.readByte()) < 0)
            {
                code += 256;
            }
            // The low 4 bits give the variant count, 0 to 15. One code byte per variant follows.
            code &= 15;
            if (code > 0)
            {
                int i;
                int[] codes = new int[code];
                for (i = 0; i < codes.length; i++)
                {
                    codes[i] = inputStream.readByte();
                }
                for (i = 0; i < codes.length; i++)
                {
                    final int j = codes[i];
                    for (int t = 0; t < frameStride; t++)
                    {
                        imageBuffer[t + frameOffset] = dataBuffer[t];
                    }
                    // 1, 3, 6 and 7 select transposed outputs, and 2, 4 and 5 select mirrors of
                    // the same size. With no matching case, imageBuffer is encoded as it stands.
                    switch (j)
                    {
                        case 1:
                            copyFrameReversed(true, false);
                            break;
                        case 6:
                            copyFrameReversed(false, false);
                            break;
                        case 3:
                            copyFrameReversed(false, true);
                            break;
                        case 7:
                            copyFrameReversed(true, true);
                            break;
                        case 5:
                            copyFrameForward(false, true);
                            break;
                        case 4:
                            copyFrameForward(true, false);
                            break;
                        case 2:
                            copyFrameForward(true, true);
                            break;
                    }
                    // Encoding always starts again from frameOffset, where the copy method has
                    // just written the transformed pixels.
                    encodePng(frameOffset);
                    frameImages[++frameIndex] = createImage(imageBuffer, 0, frameCounter);
                    // The code is recorded one slot before its image, which is what findFrameIndex
                    // expects.
                    frameCodes[frameIndex - 1] = codes[i];
                }
                // The last variant's own slot gets the 15 stop marker that findFrameIndex scans
                // for.
                frameCodes[frameIndex] = 15;
            }
        }
        catch (Exception e)
        {
        }
        // One past the last slot written, which is either the base frame or its final variant.
        return frameIndex + 1;
    }

    private static Player player;

}
