/*
 * Runs a game screen on a MIDP GameCanvas, with its state kept in static fields shared by every
 * method. It draws image frames and text, using system fonts or bitmap glyph tables, and positions
 * them by anchor bits. It loads, plays and stops sound clips through MMAPI players. It smooths
 * frame timing, saves settings to the record store, and reads data sequentially from bundled
 * resources through one shared stream. Key events are queued by keyPressed and keyReleased, then
 * drained in order by processKeys, which sends them to text entry or to game actions. Most lookups
 * index the shared stateFlags, imageData and levelData tables at fixed offsets, so those tables
 * must be loaded before drawing, sound or text calls.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All state is static; instance holds the one canvas, which is used to resolve resources and to
 * feed synthetic key presses back into keyPressed.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    // --- Game state & status flags ---
    private static boolean running = false;
    /**
     * While true, processKeys sends key presses to text entry in label instead of to game actions;
     * the confirm key sets modalDone.
     */
    private static boolean modalActive;
    private static boolean modalDone;
    private static boolean gameOver2;
    private static boolean gameWon;
    private static boolean dialogOpen3;
    private static boolean easyMode;
    private static boolean keyPending;
    private static boolean needsRedraw2;
    private static boolean isRenderering;
    /**
     * tickFrame returns at once unless this is set, so timing updates and repaints during loading
     * happen only when dirty is true.
     */
    private static boolean dirty;
    private static boolean inLoop;
    private static boolean pendingInput;
    private static boolean inputHeld;
    private static boolean canMove;
    private static boolean aimed;
    private static boolean animating;
    private static boolean paused2;
    private static boolean fastMode;
    private static boolean pngFlag = false;
    public static boolean hidden;

    // --- Counters, indices & timing ---
    private static int lastKey;
    /**
     * Last digit used in text entry, or -1 after a delete or other reset; a repeat of the same
     * digit cycles characters instead of appending.
     */
    private static int menuDirection;
    /**
     * Smoothed time (cursorX) of the last digit press; a repeat under 1000 ms later counts as
     * cycling.
     */
    private static int moveSpeed;
    /**
     * Position of the current character within the pressed digit's character group in cardData.
     */
    private static int pauseTicks;
    /**
     * Maximum label length; when it is reached, a new character replaces the last one instead of
     * being appended.
     */
    private static int bufferFill;
    /**
     * Number of queued key events; it never exceeds 19 because both key handlers clear the queue
     * first when it would.
     */
    private static int keyCount = 0;
    private static int lifeCount2;
    private static int healthPoints;
    /**
     * Index into sprites2 of the focused sprite, or -1 when none; key releases act only when it is
     * set.
     */
    private static int focusedSprite;
    private static int spriteCount;
    /**
     * Adds up frameDelta only while needsRedraw2 is true.
     */
    private static int clock;
    private static int frameDelta;
    private static int cursorSaved;
    /**
     * Number of valid timestamps in cursorDirections, capped at 4 by updateTimer.
     */
    private static int hints;
    private static int animPhase2;
    /**
     * Base subtracted from System.currentTimeMillis() so that all timer values stay relative to
     * it.
     */
    private static int connectionState;
    private static int lastInputTime;
    private static int activeTick;
    private static int dialogWidth;
    private static int dialogHeight;
    /**
     * Smoothed time in milliseconds, moved forward by updateTimer; text-entry and repaint
     * intervals are measured against it.
     */
    private static int cursorX;
    private static int clipX;
    private static int clipY;
    private static int cellWidth;
    private static int clipH;
    /**
     * Frame counter incremented by updateTimer; drawText keys its font cache on it so setFont runs
     * at least once per frame.
     */
    private static int phase;
    private static int lastTickMark;
    private static int cachedFontId = -1;
    private static int cachedFrame = -1;
    private static int dealOrder;
    private static int auxCounter;
    private static int bufferPosition;
    private static int bufferLength;
    private static int pngPosition;
    private static int pngLength;

    // --- Game-specific state ---
    private static Graphics graphics;
    private static Graphics currentGraphics = null;
    private static GameScreen instance;
    /**
     * keyPressed calls notifyAll on this for every key, including out-of-range codes, so any
     * thread waiting on it wakes on input.
     */
    private static Object waitLock = new Object();
    private static Sprite[] sprites2;
    /**
     * Shared player for clips stored as raw bytes; playClip closes it before creating the next, so
     * only one such clip plays at a time.
     */
    private static Player audioPlayer;

    // --- Data, resources & strings ---
    private static int[] pngIntTable;
    private static byte[] pngHeaderTag = "IHDR".getBytes();
    private static byte[] pngPaletteTag = "PLTE".getBytes();
    private static byte[] pngTransparencyTag = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static short[][] shortTables;
    private static byte[] workBuffer = new byte[4096];
    /**
     * Last four timer readings, oldest first; updateTimer shifts them left and appends the newest
     * at index 3.
     */
    private static int[] cursorDirections = new int[4];
    private static byte[] imageBuffer = new byte[310874];
    private static byte[] imageBuffer2 = new byte[310874];
    private static byte[] imageData;
    private static short[] stateFlags;
    private static int[] levelData;
    private static Image[] frameImages = new Image[815];
    /**
     * Byte 0 enables sound and byte 1 enables vibration; saveOptions stores the array under the
     * record store name "ropt".
     */
    private static byte[] settingsBytes;

    /**
     * Sixteen sound slots, each holding a prefetched Player, the raw clip bytes, or null;
     * initSound creates the array.
     */
    private static Object[] itemList;
    /**
     * Current volume level from 0 to 100, applied to every player; setVolume updates it.
     */
    private static int frameInterval = 100;
    /**
     * Load state for each of the two sound banks: 0 not requested, 1 requested, 2 loaded.
     */
    private static byte[] dataBuffer2;

    private static String label;
    /**
     * Filled all at once by loadStrings from resource "l".
     */
    private static String[] stringTable = new String[194];
    /**
     * Queued key codes already shifted by 50, kept in arrival order; achievementFlags holds the
     * matching press or release flag.
     */
    private static int[] slotCounts = new int[20];
    /**
     * Held state per shifted key code from 0 to 110; processKeys sets it on press and acts on a
     * release only if it is still set.
     */
    private static boolean[] unlockFlags = new boolean[111];
    /**
     * Parallel to slotCounts: true for a press, false for a release.
     */
    private static boolean[] achievementFlags = new boolean[20];

    /**
     * Offsets into cardData: digit d owns the characters from levelBytes[d] up to but not
     * including levelBytes[d + 1].
     */
    private static byte[] levelBytes;
    private static byte[] cardData;
    private static int dotTicks;

    private static Font boldFont;

    // --- Static initializer: fonts ---
    static {
        // MIDP constants: face 64 is proportional and 0 is system, style 1 is bold and 0 is plain,
        // size 8 is large, 0 medium and 16 small. The fields are declared below this block but
        // have no initializers, so the values set here are kept.
        boldFont = Font.getFont(64, 1, 8);

        smallFont = Font.getFont(64, 1, 0);

        labelFont = Font.getFont(64, 1, 16);

        plainFont = Font.getFont(0, 0, 8);
    }

    private static Font smallFont;
    private static Font labelFont;
    private static Font plainFont;

    /**
     * Draws one image frame with its anchor applied by hand. Example: a 20x10 frame drawn at (100,
     * 50) with anchor 3 (HCENTER|VCENTER) and transform 0 is placed at (90, 45).
     */
    private static void drawFrame(int frame, int x, int y, int anchor, int transform) {
        int frameW = getFrameWidth(frame);
        int frameH = getFrameHeight(frame);

        // rotated transforms swap width and height
        if ((transform == 1) || (transform == 3) || (transform == 6) || (transform == 7)) {
            int temp = frameW;
            frameW = frameH;
            frameH = temp;
        }

        int drawX = x - alignX(anchor, frameW);
        int drawY = y - alignY(anchor, frameH);

        // Each transform has its own pre-built image in frameImages, so drawImage gets a top-left
        // position with anchor 0 and no transform is applied at draw time.
        int frameIndex = findFrameIndex(frame, transform);

        graphics.drawImage(frameImages[frameIndex], drawX, drawY, 0);
    }

    // --- Audio / sound methods ---

    private static String getMimeType(int type) {
        switch (type) {
            case 1: return "audio/midi";
            case 3: return "audio/x-wav";
            case 4: return "audio/amr";
            case 9: return "audio/mpeg";
            case 15: return "audio/aac";
            case 16: return "audio/mp4";
            default: return null;
        }
    }

    /**
     * Clamps the level and pushes it to every existing player. Example: volume 32 gives 3200 >> 6
     * = 50; volume 64 gives 100.
     */
    private static void setVolume(int volume) {
        int level;

        // Creates itemList on first use so the loop below never sees null.
        if (!running) {
            initSound();
        }

        // scales a 0..64 volume to a 0..100 level
        level = (volume * 100 >> 6 << 8) >> 8;

        if (level > 100) {
            level = 100;
        } else if (level < 0) {
            level = 0;
        }

        frameInterval = level;

        // Only Player entries are adjusted here; raw byte entries get the level when playClip
        // creates their player.
        for (int idx = 0; idx < 16; ++idx) {
            if (itemList[idx] instanceof Player) {
                try {
                    ((VolumeControl)((Player)itemList[idx]).getControl("VolumeControl")).setLevel(frameInterval);
                } catch (Exception ex) {
                }
            }
        }

        // instanceof is also false when audioPlayer is null, so there is no separate null check.
        if (audioPlayer instanceof Player) {
            try {
                ((VolumeControl)((Controllable)audioPlayer).getControl("VolumeControl")).setLevel(frameInterval);
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Lazy setup run by every sound entry point that finds running false: two banks at state 0 and
     * sixteen empty slots.
     */
    private static void initSound() {
        dataBuffer2 = new byte[2];
        itemList = new Object[16];
        for (int idx = 0; idx < 2; ++idx) {
            dataBuffer2[idx] = 0;
        }
        running = true;
    }

    /**
     * Loads every bank at state 1. A bank's first slot is stateFlags[bank + 1648] and its slot
     * count is stateFlags[bank + 1646]; its data in resource "s" starts at byte levelData[first +
     * 4].
     */
    private static void loadSounds() {
        int start;
        int count;

        if (!running) {
            initSound();
        }

        for (int idx = 0; idx < 2; ++idx) {
            if (dataBuffer2[idx] != 1) {
                continue;
            }

            start = stateFlags[idx + 1648];
            count = stateFlags[idx + 1646];

            openResource("s", levelData[start + 4]);

            System.gc();

            // Clips are read one after another from one stream, so slots must be visited in
            // ascending order; slots of type 0 consume no bytes.
            for (int slot = start; slot < start + count; ++slot) {
                // During long loads this lets the timer advance and a repaint happen about every
                // 500 ms when dirty is set.
                tickFrame(3, slot);

                byte type;

                if ((type = imageData[slot + 2325]) == 0) {
                    continue;
                }

                int size = levelData[slot + 31];
                short itemSlot = stateFlags[slot + 1650];

                try {
                    byte[] data = new byte[size];
                    readInput(0, size, data);

                    try {
                        // Type 3 becomes a prefetched Player now; other types keep raw bytes, and
                        // playClip builds a player for them when they are played.
                        if (type == 0) {
                            itemList[itemSlot] = null;
                        } else if (type != 3) {
                            itemList[itemSlot] = data;
                        } else {
                            itemList[itemSlot] = Manager.createPlayer(new ByteArrayInputStream((byte[])data), getMimeType(type));
                            ((Player)itemList[itemSlot]).prefetch();
                            try {
                                ((VolumeControl)((Player)itemList[itemSlot]).getControl("VolumeControl")).setLevel(frameInterval);
                            } catch (Exception ex) {}
                        }
                    } catch (Exception ex) {}
                } catch (Exception ex) {}
            }

            // The bank is marked loaded even if some clips failed; the stream stays open until the
            // next openResource or closeInput.
            dataBuffer2[idx] = 2;
        }
    }

    /**
     * Marks a bank as requested and loads it at once only if sound is enabled; with sound off it
     * stays at 1 until a later loadSounds. Repeat calls return early once the state is above 0.
     */
    private static void requestSound(int idx) {
        if (!running) {
            initSound();
        }

        if (dataBuffer2[idx] > 0) {
            return;
        }

        dataBuffer2[idx] = 1;

        if (settingsBytes[0] != 0) {
            loadSounds();
        }
    }

    /**
     * Plays clip slot index, with its type at imageData[index + 2325] and its item slot at
     * stateFlags[index + 1650]. loops 1 plays once, 0 becomes -1 (repeat forever in MMAPI), and
     * other counts pass through. All errors are ignored.
     */
    private static void playClip(int index, int loops) {
        byte type;

        if (((type = imageData[index + 2325]) == 0) || (settingsBytes[0] == 0)) {
            return;
        }

        short itemSlot = stateFlags[index + 1650];

        if ((type != 1) && (type != 4) && (type != 3) && (type != 9) && (type != 16) && (type != 15)) {
            return;
        }

        try {
            // A prefetched player is rewound and restarted in place, so replaying it interrupts
            // any earlier playback.
            if (itemList[itemSlot] instanceof Player) {
                if (loops != 1) {
                    try {
                        ((Player)itemList[itemSlot]).setLoopCount(loops == 0 ? -1 : loops);
                    } catch (Exception ex) {}
                }
                ((Player)itemList[itemSlot]).setMediaTime(0);
                ((Player)itemList[itemSlot]).start();
            } else {
                if (audioPlayer != null) {
                    audioPlayer.close();
                }

                audioPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[])itemList[itemSlot]), getMimeType(type));
                // The player is realized before VolumeControl is requested because MMAPI controls
                // are only available once a player is realized.
                audioPlayer.realize();

                try {
                    ((VolumeControl)((Controllable)audioPlayer).getControl("VolumeControl")).setLevel(frameInterval);
                } catch (Exception ex) {}

                audioPlayer.prefetch();

                if (loops != 1) {
                    audioPlayer.setLoopCount(loops == 0 ? -1 : loops);
                }

                audioPlayer.setMediaTime(0);
                audioPlayer.start();
            }
        } catch (Exception ex) {}
    }

    /**
     * Stops a Player slot directly; for a raw byte slot it closes the shared audioPlayer,
     * whichever clip that player is playing.
     */
    private static void stopClip(int index) {
        short itemSlot = stateFlags[index + 1650];
        byte type = imageData[index + 2325];

        if (!running) {
            return;
        }

        if ((type != 1) && (type != 4) && (type != 3) && (type != 9) && (type != 16) && (type != 15)) {
            return;
        }

        try {
            if (itemList[itemSlot] instanceof Player) {
                ((Player)itemList[itemSlot]).stop();
            } else if (audioPlayer != null) {
                audioPlayer.close();
            }
        } catch (Exception ex) {}
    }

    /**
     * Only banks at state 2 are visited, so banks that were requested but not yet loaded are left
     * alone.
     */
    private static void stopAllClips() {
        if (!running) {
            return;
        }
        for (int idx = 0; idx < 2; ++idx) {
            int slotIdx = idx;
            if (dataBuffer2[slotIdx] == 2) {
                short start = stateFlags[slotIdx + 1648];
                short count = stateFlags[slotIdx + 1646];
                for (int slot = start; slot < start + count; ++slot) {
                    stopClip(slot);
                }
            }
        }
    }

    // --- Anchor alignment helpers ---

    private static int alignX(int anchor, int size) {
        if ((anchor & 1) != 0) {
            return size >> 1;
        } else if ((anchor & 8) != 0) {
            return size;
        } else {
            return 0;
        }
    }

    /**
     * Vertical counterpart: bit 2 (VCENTER) gives half the height and 32 (BOTTOM) the full height;
     * TOP or no bit gives 0.
     */
    private static int alignY(int anchor, int size) {
        if ((anchor & 2) != 0) {
            return size >> 1;
        } else if ((anchor & 32) != 0) {
            return size;
        } else {
            return 0;
        }
    }

    // --- Text drawing methods ---

    private static void drawText(int flags, String text, int x, int y, int anchor) {
        int fid;
        Graphics g;

        if (text == null) {
            text = "";
        }

        if ((flags & 0x7F) >= 3) {
            x -= alignX(anchor, measureText(flags, text));
            y -= alignY(anchor, getFontHeight(flags));
        }

        Graphics target = graphics;
        int fontFlags = flags & 0x7F;

        g = target;
        fid = fontFlags & 0x7F;

        // setFont runs only when the target Graphics, the frame counter or the font changes, which
        // skips repeated calls within a frame.
        if ((currentGraphics != g) || (cachedFrame != phase) || (cachedFontId != fid)) {
            currentGraphics = g;
            cachedFrame = phase;
            cachedFontId = fid;

            g.setFont(getFont(fid));
        }

        // font ids from 3 upwards are bitmap fonts drawn glyph by glyph
        if ((flags & 0x7F) >= 3) {
            int curY = y;
            int curX = x;
            String str = text;
            int fontId = flags & 0x7F;

            for (int ci = 0; ci < str.length(); ++ci) {
                int glyph = findCharIndex(fontId, str.charAt(ci));
                short spr;

                // stateFlags[1987 + font - 3] is the font's base in the glyph image table at 1991;
                // a value of 0 means the glyph has no image but still advances the pen.
                if ((spr = stateFlags[1991 + (stateFlags[1987 + (fontId - 3)] + glyph)]) > 0) {
                    drawFrame(spr - 1, curX + imageData[774 + (stateFlags[36 + (fontId - 3)] + glyph)], curY + imageData[1548 + (stateFlags[40 + (fontId - 3)] + glyph)], 20, 0);
                }

                // Advance widths come from the imageData band at stateFlags[32 + font - 3]; the x
                // and y offsets used above come from the bands at 774 and 1548.
                curX += imageData[0 + (stateFlags[32 + (fontId - 3)] + glyph)];
            }
        } else {
            graphics.drawString(text, x, y, anchor);
        }
    }

    /**
     * For bitmap fonts the width is the sum of glyph advances with no drawing offsets. Example:
     * advances of 5, 6 and 5 give 16.
     */
    private static int measureText(int flags, String text) {
        if ((flags & 0x7F) >= 3) {
            String str = text;
            int fid = flags & 0x7F;
            int total = 0;
            for (int ci = 0; ci < str.length(); ++ci) {
                int glyph = findCharIndex(fid, str.charAt(ci));
                total += imageData[0 + (stateFlags[32 + (fid - 3)] + glyph)];
            }
            return total;
        } else {
            Font font;
            return (font = getFont(flags)).stringWidth(text);
        }
    }

    /**
     * Only ids 0, 1, 2 and 16 map to a system font; any other id returns null.
     */
    private static Font getFont(int flags) {
        int id;
        switch (id = flags & 0x7F) {
            case 0: return boldFont;
            case 1: return smallFont;
            case 2: return labelFont;
            case 16: return plainFont;
            default: return null;
        }
    }

    /**
     * Bitmap font heights are stored one byte per font starting at imageData[2322]; an unknown
     * system font id gives -1.
     */
    private static int getFontHeight(int flags) {
        int id;
        if ((id = flags & 127) >= 3) {
            return imageData[2322 + (id - 3)];
        }
        switch (id) {
            case 0: return boldFont.getHeight();
            case 1: return smallFont.getHeight();
            case 2: return labelFont.getHeight();
            case 16: return plainFont.getHeight();
            default: return -1;
        }
    }

    /**
     * Keeps the clip rectangle in static fields so it can be read back later, since Graphics is
     * only told the new clip.
     */
    private static void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        cellWidth = w;
        clipH = h;
        graphics.setClip(clipX, clipY, cellWidth, clipH);
    }

    // --- Timing / performance ---

    private static void resetTimer() {
        phase = 0;
        hints = 0;
        frameDelta = 0;

        clock = 0;
        fastMode = false;

        cursorX = (int)System.currentTimeMillis() - connectionState;

        for (int i = 0; i < 4; ++i) {
            cursorDirections[i] = 0;
        }

        paused2 = true;
        cursorSaved = 0;
    }

    /**
     * Advances smoothed time. The average interval of up to four recent readings predicts the
     * step, then a quarter of the remaining gap to the real time is added. Example: readings 0,
     * 20, 40, 60 with cursorX at 40 give a step of 60 / 3 = 20, so cursorX becomes 60 and
     * frameDelta is 20.
     */
    private static void updateTimer() {
        ++phase;

        lifeCount2 = cursorX;

        lastKey = (int)System.currentTimeMillis() - connectionState;

        int jitter = lastKey - lifeCount2;

        for (int i = 0; i < 3; ++i) {
            cursorDirections[i] = cursorDirections[i + 1];
        }

        cursorDirections[3] = lastKey;

        if (hints < 4) {
            ++hints;
        }

        if (hints > 1) {
            // cursorDirections[4 - hints] is the oldest valid reading; with hints 2 it is index 2,
            // the previous reading.
            animPhase2 = (lastKey - cursorDirections[4 - hints]) / (hints - 1);
        } else {
            animPhase2 = 0;
        }

        frameDelta = cursorX;
        cursorX += animPhase2;
        cursorX += (lastKey - cursorX) >> 2;

        frameDelta = cursorX - frameDelta;

        // A jump of more than one second since the last smoothed time, such as after a long stall,
        // is replaced by a fixed 10 ms step.
        if ((jitter < -1000) || (jitter > 1000)) {
            frameDelta = 10;
        }

        if (frameDelta < 0) {
            frameDelta = 0;
        }

        if (needsRedraw2) {
            clock += frameDelta;
        }

        // paused2 flips each time more than 300 ms of smoothed time passes.
        if (cursorX - cursorSaved > 300) {
            paused2 = !paused2;
            cursorSaved = cursorX;
        }
    }

    // --- Settings I/O ---

    private static void saveOptions() {
        saveRecord("ropt", settingsBytes);
    }

    /**
     * Does nothing unless dirty is set; otherwise it advances the timer and, at most once per 500
     * ms of smoothed time, waits for a paint and counts one dotTicks.
     */
    private static void tickFrame(int kind, int index) {
        if (!dirty) {
            return;
        }
        updateTimer();
        if (cursorX - lastTickMark > 500) {
            waitForPaint();
            lastTickMark = cursorX;
            ++dotTicks;
        }
    }

    // --- Lifecycle hooks (Canvas) ---

    public final void hideNotify() {
        if (gameWon && !dialogOpen3) {
            instance.keyPressed(stateFlags[17] - 50);
        }

        stopAllClips();

        if (needsRedraw2) {
            resetGame();
        }

        hidden = true;
    }

    /**
     * The first branch runs exactly when easyMode is false and loops clip slot 4 forever;
     * otherwise clips stop and animating is set.
     */
    public final void showNotify() {
        if (gameOver2) {
            if (!easyMode && (needsRedraw2 || !easyMode)) {
                playClip(4, 0);
            } else {
                stopAllClips();
                animating = true;
            }
        }

        // Clears queued events and held keys so nothing pressed before the screen was hidden
        // counts as still held.
        resetKeys();

        inLoop = true;

        if (gameWon && !dialogOpen3) {
            instance.keyPressed(stateFlags[17] - 50);
        }

        hidden = false;
    }

    // --- RMS record I/O ---

    private static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] data = null;

        try {
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
        } catch (Exception ex) {}

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {}

        return data;
    }

    /**
     * Creates the store if needed. The first save adds a record, which is id 1 in a new store, and
     * later saves overwrite record 1. Returns false on any failure.
     */
    private static boolean saveRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean ok = true;

        try {
            store = RecordStore.openRecordStore(name, true);

            ByteArrayOutputStream stream;

            (stream = new ByteArrayOutputStream()).write(data, 0, data.length);

            byte[] bytes = stream.toByteArray();

            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception ex) {
            ok = false;
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {}

        return ok;
    }

    /**
     * Failures, including a store that does not exist, are ignored.
     */
    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
    }

    // --- Resource / data loading ---

    private static DataInputStream inputStream;

    private static void closeInput() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ex) {}
            inputStream = null;
        }
    }

    /**
     * Opens "/" + name and skips size bytes. Skipping loops because skip may move fewer bytes than
     * asked. If the resource is missing, getResourceAsStream returns null, the exception is
     * swallowed and inputStream stays null.
     */
    private static void openResource(String name, long size) {
        try {
            tickFrame(4, (int) size);

            closeInput();

            DataInputStream stream = new DataInputStream(
                    instance.getClass().getResourceAsStream("/" + name));

            while (size > 0) {
                size -= stream.skip(size);
            }

            inputStream = stream;
        } catch (Exception ex) {}
    }

    /**
     * Fills buf from offset up to offset + length from the shared stream, looping because read may
     * return fewer bytes than requested.
     */
    private static void readInput(int offset, int length, byte[] buf) throws IOException {
        int read;

        while (length > 0) {
            read = inputStream.read(buf, offset, length);
            offset += read;
            length -= read;
        }
    }

    /**
     * Reads size bytes at offset from resource "b" + id. On failure it still returns an array of
     * the requested size, holding whatever bytes were read before the error.
     */
    private static byte[] loadBlock(int id, int offset, int size, byte[] unused) {
        byte[] data = new byte[size];

        try {
            openResource("b" + id, offset);

            readInput(0, size, data);

            closeInput();
        } catch (Exception ex) {}

        return data;
    }

    /**
     * Reads from resource b0; size must be a multiple of 4 and yields size / 4 values. Example:
     * bytes 00 00 01 02 give 258.
     */
    private static int[] loadIntBlock(int id, int offset, int size, int[] unused) {
        int[] result = new int[size >> 2];
        byte[] raw = loadBlock(0, offset, size, null);

        // big-endian 32-bit values
        for (int pos = 0; pos < size; pos += 4) {
            result[pos >> 2] = ((raw[pos] & 0xFF) << 24) + ((raw[pos + 1] & 0xFF) << 16) + ((raw[pos + 2] & 0xFF) << 8) + (raw[pos + 3] & 0xFF);
        }

        return result;
    }

    // --- Device / vibration ---

    private static void vibrate(int millis) {
        if (settingsBytes[1] == 0) {
            return;
        }
        try {
            DeviceControl.stopVibra();
            DeviceControl.startVibra(50, millis);
        } catch (Exception ex) {}
    }

    /**
     * Loads all 194 strings in one pass from resource "l" at offset levelData[0], and skips the
     * load if the entry this index maps to through stateFlags[index + 822] is already filled.
     */
    private static void loadStrings(int index) {
        if (stringTable[stateFlags[index + 822]] != null) {
            return;
        }
        try {
            openResource("l", levelData[0]);

            for (int k = 0; k < 194; ++k) {
                stringTable[k] = inputStream.readUTF();
            }

            closeInput();
        } catch (Exception ex) {}
    }

    /**
     * Replaces only the first "%" + index in text; text without the key is returned unchanged.
     */
    private static String replacePlaceholder(String text, String value, int index) {
        int at;

        String key = "%" + index;

        if ((at = text.indexOf(key)) == -1) {
            return text;
        }

        String result;

        return result = text.substring(0, at) + value + text.substring(at + key.length(), text.length());
    }

    /**
     * Placeholders are numbered from 1. Example: "Level %1 of %2" with values {"3", "9"} gives
     * "Level 3 of 9".
     */
    private static String replacePlaceholders(String text, String[] values) {
        for (int i = 0; i < values.length; ++i) {
            text = replacePlaceholder(text, values[i], i + 1);
        }

        return text;
    }

    // --- Input key handling ---

    private static void resetKeys() {
        keyCount = 0;

        for (int i = 0; i < 111; ++i) {
            unlockFlags[i] = false;
        }
    }

    /**
     * Queues a press. Valid codes are -50 to 60, which become table indices 0 to 110. Example:
     * code -6 is stored as 44. Out-of-range codes still wake waiters on waitLock but are not
     * queued.
     */
    public final void keyPressed(int code) {
        lastInputTime = (int) System.currentTimeMillis();

        boolean invalidHigh;
        boolean invalidLow;

        synchronized (waitLock) {
            waitLock.notifyAll();
            invalidHigh = code + 50 >= 111;
            invalidLow = code < -50;
        }

        if (invalidHigh | invalidLow) {
            return;
        }

        keyPending = true;

        // The event arrays hold 20 entries; clearing at 19 keeps the index in bounds but drops
        // every unprocessed event and all held state.
        if (keyCount >= 19) {
            resetKeys();
        }

        // key codes are shifted by 50 to index the key state table
        code += 50;

        slotCounts[keyCount] = code;
        achievementFlags[keyCount] = true;

        ++keyCount;
    }

    /**
     * Queues a release with the same range check and queue limit as keyPressed, but it neither
     * records the input time nor wakes waiters.
     */
    public final void keyReleased(int code) {
        if (((code + 50 >= 111) | (code < -50))) {
            return;
        }

        keyPending = true;

        if (keyCount >= 19) {
            resetKeys();
        }

        code += 50;

        slotCounts[keyCount] = code;
        achievementFlags[keyCount] = false;

        ++keyCount;
    }

    /**
     * Drains the queue in order. A press marks the key as held, then goes to text entry while
     * modalActive is set, otherwise to game input. A release acts only if the key is still marked
     * held, so a release with no recorded press is ignored.
     */
    private static void processKeys() {
        int digit;
        int keyCode;
        int diff;

        for (int keyIndex = 0; keyIndex < keyCount; ++keyIndex) {
            keyCode = slotCounts[keyIndex];

            if (achievementFlags[keyIndex]) {
                unlockFlags[keyCode] = true;

                if (modalActive) {
                    int key = keyCode;

                    if (isFlagSetInRange(key, 46)) {
                        menuDirection = -1;
                    } else {
                        int key2;

                        // digit keys cycle through the characters assigned to them
                        digit = (((diff = ((key2 = key) - 98)) >= 0) && (diff <= 9)) ? diff : -1;

                        if (digit != -1) {
                            // A repeat of the same digit within 1000 ms steps to the next
                            // character of its group and overwrites the last one. Example: a
                            // three-character group wraps back to its first character on the third
                            // repeat.
                            if ((menuDirection == digit) && (cursorX - moveSpeed < 1000)) {
                                if (++pauseTicks == (levelBytes[digit + 1] - levelBytes[digit])) {
                                    pauseTicks = 0;
                                }

                                if (label.length() > 0) {
                                    label = label.substring(0, label.length() - 1);
                                }

                                label = new StringBuffer().append(label).append((char)cardData[levelBytes[digit] + pauseTicks]).toString();
                            } else if ((menuDirection != digit) || (cursorX - moveSpeed >= 1000)) {
                                pauseTicks = 0;

                                if (label.length() == bufferFill) {
                                    label = label.substring(0, label.length() - 1);
                                }

                                label = new StringBuffer().append(label).append((char)cardData[levelBytes[digit] + pauseTicks]).toString();
                            }

                            moveSpeed = cursorX;
                            menuDirection = digit;
                        } else {
                            int key3 = key2;

                            // Key 196625 finishes entry. Key 131102 deletes one character,
                            // restarts the cycle and forces paused2 true, and for any delete press
                            // the next digit counts as fresh.
                            if (isFlagSetInRange(key3, 196625)) {
                                modalDone = true;
                            } else if (isFlagSetInRange(key3, 131102)) {
                                if (label.length() > 0) {
                                    label = label.substring(0, label.length() - 1);
                                    pauseTicks = 0;

                                    paused2 = true;
                                }

                                moveSpeed = cursorX;
                                menuDirection = -1;
                            }
                        }
                    }
                } else {
                    boolean success = false;

                    // With healthPoints odd, two keys move the selection and use up the event
                    // before any other handling.
                    if (healthPoints != 0) {
                        if (healthPoints != 0) {
                            if ((healthPoints & 1) == 1) {
                                int key4 = keyCode;

                                if (isFlagSetInRange(key4, 131085)) {
                                    moveSelection(4);

                                    success = true;
                                } else if (isFlagSetInRange(key4, 131087)) {
                                    moveSelection(2);

                                    success = true;
                                }
                            }
                        }
                    }

                    if (success) {
                        continue;
                    }

                    pendingInput = false;
                    inputHeld = false;

                    // When not aimed, the key and current time are recorded before handleMovement;
                    // if it sets pendingInput and there is focus or inputHeld, the event is used
                    // up.
                    if (!aimed) {
                        activeTick = keyCode;
                        dialogWidth = 0;
                        dialogHeight = cursorX;

                        handleMovement(keyCode);
                    }

                    if (pendingInput) {
                        if ((focusedSprite != -1) || inputHeld) {
                            continue;
                        }
                    }

                    if (!needsRedraw2) {
                        handleKeyInput(keyCode);
                    } else {
                        int key5 = keyCode;

                        int key4;

                        // Key 43 resets the game unless dealOrder is 55; only in that case does
                        // the same key reach handleAction(10) below.
                        if (isFlagSetInRange(keyCode, 43) && (dealOrder != 55)) {
                            animating = true;

                            stopAllClips();
                            resetGame();
                        } else if (isFlagSetInRange(key4 = key5, 43)) {
                            handleAction(10);
                        } else if (isFlagSetInRange(key4, 131076)) {
                            handleAction(2);
                        } else if (isFlagSetInRange(key4, 131072)) {
                            handleAction(4);
                        } else if (isFlagSetInRange(key4, 131078)) {
                            handleAction(3);
                        } else if (isFlagSetInRange(key4, 131074)) {
                            handleAction(5);
                        } else if (isFlagSetInRange(key4, 131083)) {
                            handleAction(6);
                        } else if (isFlagSetInRange(key4, 44)) {
                            handleAction(9);
                        }
                    }
                }
            } else if (unlockFlags[keyCode]) {
                unlockFlags[keyCode] = false;

                if (!modalActive) {
                    pendingInput = false;

                    // Releases act only outside text entry, when not aimed or isRenderering, when
                    // sprites exist, and when canMove is set with a focused sprite. Key 196616
                    // sends event 0; the two other keys send events 1 and 2 only while the
                    // sprite's state is 1.
                    if (!aimed && (!isRenderering && (spriteCount > 0))) {
                        int key6 = keyCode;
                        int hasFocus;

                        if (canMove && (hasFocus = (focusedSprite != -1) ? 1 : 0) != 0) {
                            if (isFlagSetInRange(keyCode, 196616)) {
                                notifyEvent(focusedSprite, 0, 1);
                            } else if ((focusedSprite != -1) && (sprites2[focusedSprite].state == 1)) {
                                if (isFlagSetInRange(key6, 131076)) {
                                    notifyEvent(focusedSprite, 1, 1);
                                } else if (isFlagSetInRange(key6, 131078)) {
                                    notifyEvent(focusedSprite, 2, 1);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Every queued event has now been consumed; held flags in unlockFlags persist so later
        // releases can still match earlier presses.
        keyCount = 0;
    }
}
