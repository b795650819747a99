/*
 * Turns packed frame resources into LCDUI images by rebuilding each frame as an in-memory PNG.
 * decodeFrame reads a frame's size, colour type and raw pixels from inputStream into the tail of
 * imageBuffer and keeps a copy of them in dataBuffer. encodePng then writes the PNG from the front
 * of imageBuffer, and createImage turns it into an Image. Each variant code in the stream makes
 * mirrorFrame or transposeFrame write a mirrored or transposed copy back at frameOffset,
 * which is encoded into the next frameImages slot. The methods talk only through static fields, so
 * they must run in order: encodePng sets rgbaFrame, and the copy methods read it.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;


/**
 * Every field is static, so all instances share one set of buffers and one decoding state.
 */
public final class GameScreen extends GameCanvas implements Runnable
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
    private static int pngWritePos = 0;
    /**
     * Length in bytes of the last PNG built by encodePng, which createImage then decodes.
     */
    private static int pngLength = 0;
    /**
     * True when the last frame encoded had 4 bytes per pixel (colorType 255). The copy methods
     * read it to decide whether to move 4 bytes or 1 byte per pixel.
     */
    private static boolean rgbaFrame = false;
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
    private static byte[] pngEndTag = new byte[]
    {
        73,
        69,
        78,
        68
    };
    private static byte[] pngDataTag = new byte[]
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
     * Staging area for one chunk payload. writeChunk copies chunkBuffer[0, length) into the PNG, so
     * the payload must be placed here before each call, and it can hold at most 4096 bytes.
     */
    private static byte[] chunkBuffer = new byte[4096];
    /**
     * Holds the PNG output from index 0 and a frame's raw pixels near the end, at frameOffset.
     */
    private static byte[] imageBuffer = new byte[IMG_BUFFER_SIZE];
    /**
     * Width in pixels of the frame being decoded, as read by decodeFrame.
     */
    private static int frameWidth;
    /**
     * Height in pixels of the frame being decoded.
     */
    private static int frameHeight;
    /**
     * Palette index into paletteTable, or 255 for frames stored as 4 bytes per pixel.
     */
    private static int colorType;
    /**
     * When true, encodePng swaps width and height; transposeFrame sets it because it transposes
     * the frame.
     */
    private static boolean frameTransposed = false;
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
     * Set by encodePng to imageDataOffset minus frameOffset. encodePng is always passed
     * frameOffset, so it is 0 and the copy methods start at frameOffset and dataBuffer[0].
     */
    private static int frameStride;
    /**
     * Load state for each of the two sound banks: 0 not requested, 1 requested, 2 loaded.
     */
    private static byte[] soundBankStates;
    /**
     * Current volume level from 0 to 100, applied to every player; setVolume updates it.
     */
    private static int volume = 100;
    /**
     * Sixteen sound slots, each holding a prefetched Player, the raw clip bytes, or null;
     * initSound creates the array.
     */
    private static Object soundSlots[];
    private static boolean soundInitialized = false;
    /**
     * paint() takes its line height from this font to size the waiting box.
     */
    private static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int cachedFontId = -1;
    private static int cachedFontFrame = -1;
    private static Graphics fontGraphics = null;
    /**
     * drawTiledRegion saves these four values before it changes the clip and passes them back to
     * setClip afterwards.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Smoothed time in milliseconds, moved forward by updateTimer; text-entry and repaint
     * intervals are measured against it.
     *
     * Used as the current time. Scroll start times, camera anchor ticks and elapsed-time arguments
     * are all measured against this value.
     */
    private static int smoothTime;
    /**
     * Frame counter incremented by updateTimer; drawText keys its font cache on it so setFont runs
     * at least once per frame.
     */
    private static int frameCount;
    /**
     * Adds up frameDelta only while inGame is true.
     *
     * The timestamp that the one-second end delays, the choice window and the score count-up are
     * all measured against.
     */
    private static int clock;
    /**
     * Time elapsed this frame. Added to unlockTimer and scrollAccumulator so their thresholds (600,
     * 800, 10) are reached after the same elapsed time whatever the frame rate.
     *
     * Time advance per frame, added to pulseClock and to each active fade step, so the speed of
     * every animation here scales with it.
     *
     * The time step of the current frame; it is capped at 300 when added to nowTime and scales
     * wheel rotation in advanceWheelAngle.
     */
    private static int frameDelta;
    private static boolean blinkOn;
    private static int blinkTime;
    private static boolean fastMode;
    private static int rawTime;
    private static int prevTime;
    private static int avgStep;
    /**
     * Number of valid timestamps in timeSamples, capped at 4 by updateTimer.
     */
    private static int sampleCount;
    /**
     * Base subtracted from System.currentTimeMillis() so that all timer values stay relative to
     * it.
     */
    private static int timeBase;
    /**
     * Last four timer readings, oldest first; updateTimer shifts them left and appends the newest
     * at index 3.
     */
    private static int[] timeSamples = new int[4];
    /**
     * Byte 0 enables sound and byte 1 enables vibration; saveOptions stores the array under the
     * record store name "ropt".
     *
     * Persistent option bytes. Index 0 switches music: nonzero plays sound 4, and item value 0
     * calls stopAllClips. Index 1 enables vibration. Index 2 holds the volume level passed to
     * setVolume.
     */
    private static byte[] settingsBytes;
    private static byte[] imageData;
    /**
     * Filled from the resource with 2765 shorts; isKeyHeld and keyMatches read runs of it as
     * lists of flag indices.
     *
     * Data tables read as shorts. stateFlags[1801 + menuId] gives a menu's offset into the block at
     * 1677, which holds type, title string, entry count and then the entry item ids. Each item has
     * four shorts at 1827 + itemId * 4: type, value, state and label string.
     *
     * Menu rows are read from index 1827 onward as four shorts per entry; the splash screen also
     * reads index 17.
     */
    private static short[] stateFlags;
    private static int[] levelData;
    /**
     * tickLoading returns at once unless this is set, so timing updates and repaints during loading
     * happen only once it is true.
     */
    private static boolean setupDone;
    private static boolean ready;
    private static byte savedVolume;
    private static boolean showWaitBox;
    private static int waitDotCounter;
    /**
     * Filled all at once by loadStrings from resource "l".
     *
     * paint() reads entry 20 for the waiting text and entry 140 for the cascade label.
     *
     * Localised strings, indexed by the string ids stored in stateFlags and by the fixed ids used in
     * this class.
     *
     * Label strings are looked up by ids stored in stateFlags.
     *
     * Text indexed by fixed offsets: item names start at 120, end-screen titles at 97, and entries
     * 52, 95 and 133 serve as format templates or prefixes.
     *
     * Text is looked up by fixed index, for example entry 47 is the loading caption, so the table
     * must hold at least that many entries.
     */
    private static String[] stringTable = new String[194];
    /**
     * Queued key codes already shifted by 50, kept in arrival order; keyQueuePressed holds the
     * matching press or release flag.
     */
    private static int[] keyQueue = new int[20];
    /**
     * Held state per shifted key code from 0 to 110; processKeys sets it on press and acts on a
     * release only if it is still set.
     *
     * isKeyHeld reads this table only at indices below 111 and reports false for anything higher.
     */
    private static boolean[] keyHeld = new boolean[111];
    /**
     * Parallel to keyQueue: true for a press, false for a release.
     */
    private static boolean[] keyQueuePressed = new boolean[20];
    /**
     * Number of queued key events; it never exceeds 19 because both key handlers clear the queue
     * first when it would.
     */
    private static int keyQueueCount = 0;
    private static boolean keyPending;
    /**
     * Target of the ring drawing in the non-bonus mode 4 branch, and must be set before
     * drawThemedBackground reaches that branch.
     */
    private static Graphics graphics;
    /**
     * Set only by requestRepaint and cleared by paint(), so each request yields exactly one drawn
     * frame, while paints the platform starts on its own return at once.
     */
    private static boolean paintRequested = false;
    /**
     * Cleared before a requested repaint and set again at the end of paint(), so the game thread
     * and waitForPaint() can spin until the frame is finished.
     */
    private static boolean paintDone;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream saveStream;
    private static ByteArrayInputStream loadStream;
    private static DataInputStream dataSource;
    private static boolean gameRunning;
    private static boolean inGame;
    private static boolean waitingForPaint;
    /**
     * While true, the main loop sleeps in 100 ms steps and does no updating, but it still quits
     * when gameThread becomes null.
     */
    public static boolean hidden;
    /**
     * When true at the end of a loop pass, the loop requests a repaint and blocks until paint()
     * has finished; waitForPaint() clears it.
     */
    private static boolean repaintRequested;
    private static GameMidlet midlet;
    /**
     * A null value is the stop signal; run() tests it after every step that can take time and
     * returns.
     */
    public static Thread gameThread;
    private static GameScreen instance;
    /**
     * Holds the time of the last interrupted idle wait, so it is compared against the current
     * millisecond clock truncated to int.
     */
    private static int lastInputTime;
    /**
     * keyPressed calls notifyAll on this for every key, including out-of-range codes, so any
     * thread waiting on it wakes on input.
     */
    private static Object waitLock = new Object();
    private static boolean idleAllowed;
    private static boolean exitRequested;
    private static boolean splashActive;
    private static boolean confirmActive;
    private static boolean splashReady;
    private static boolean menuInitialized;
    private static int confirmItem;
    private static String confirmText;
    /**
     * Menu ids of the open menus, with stackTop indexing the top. selectionStack keeps the
     * selected item of each lower level so popMenu can restore it. Five slots bound the nesting
     * depth.
     *
     * Open dialogs as a stack of type ids; stackTop indexes the top entry, so at most five can
     * nest.
     *
     * Screen ids; the current screen is menuStack[stackTop], used only while
     * menuInitialized is set and the top is not negative.
     *
     * Stack of actions with stackTop as its top index. The draw switches read only
     * menuStack[stackTop], and only while menuInitialized is true and stackTop is not negative;
     * otherwise the action is taken as 0.
     *
     * Screen stack: stackTop indexes the live entry, and a negative stackTop (or no focus) makes
     * every screen switch fall back to screen 0.
     *
     * Holds up to five screen states; the entry at stackTop is read only while
     * menuInitialized is set and the top index is not negative.
     */
    private static int[] menuStack = new int[5];
    private static int[] selectionStack = new int[5];
    /**
     * Item ids of the current list menu in display order, filled by buildMenu. Only the first
     * itemCount entries are valid.
     *
     * Indices of the stateFlags menu entries shown in the current menu, in display order;
     * selectedItem and firstVisibleItem index into this array, not into stateFlags.
     */
    private static int[] menuItems = new int[10];
    private static int stackTop;
    private static int selectedItem;
    private static int itemCount;
    private static int menuType;
    private static int menuTitle;
    private static int firstVisibleItem;
    /**
     * Menu to push after the root menu on the next enterMenu, or -1 for none. resumeMenu plays the
     * same role when re-entering while a game runs.
     */
    private static int pendingMenu;
    private static int resumeMenu;
    private static int visibleItemCount;
    private static int confirmSelection;
    private static boolean firstMenuEntry;
    private static boolean unlocked;
    /**
     * Holds the value of stateFlags[1942] while the copy is locked, or -1 when nothing has been
     * kept.
     */
    private static short savedMenuEntry;
    private static boolean canMove;
    private static Sprite2[] auxSprites;
    private static int auxSpriteCount;
    private static boolean navWrapAround;
    private static int leftGap;
    /**
     * leftGap, rightGap, topGap and bottomGap hold the widest gaps measured by
     * handleMovement on the left, right, top and bottom; spriteScreenX/Y push fixed sprites outward
     * by these amounts.
     */
    private static int rightGap;
    private static int bottomGap;
    private static int topGap;
    /**
     * Key bits being held for auto-repeat; updateKeyRepeat resets it to 0 once isKeyHeld reports it
     * released.
     */
    private static int repeatKeys;
    /**
     * repeatCount counts repeats fired for the held key, and lastRepeatTime is the smoothTime time
     * of the last repeat.
     */
    private static int repeatCount;
    private static int lastRepeatTime;
    private static boolean inputHandled;
    private static boolean clickHandled;
    /**
     * minX to maxY form the union rectangle of active, non-detached sprites; with no
     * such sprite they stay at the sentinels, so left exceeds right.
     */
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    private static int spriteCount;
    private static Sprite[] sprites;
    /**
     * Storage indices into sprites, listed in draw order and kept ascending by order within the
     * range resortSprite walks.
     *
     * Sprite ids in draw order. Only the first spriteCount entries are read, and each id indexes
     * sprites.
     */
    private static int[] drawOrder;
    private static boolean selectionDone;
    /**
     * Index into sprites of the focused sprite, or -1 when none; key releases act only when it is
     * set.
     *
     * Storage index of the focused sprite, or -1 when nothing has focus.
     */
    private static int focusedSprite;
    private static boolean spritesSuspended;
    private static boolean horizontalEnabled;
    private static boolean flatMode;
    private static boolean menuVisible;
    private static boolean fadeActive;
    private static boolean canClearFocus;
    private static boolean aimed;
    private static int highlightSprite;
    private static boolean spritesDrawn;
    /**
     * Camera target offset added to world sprite positions. Sprites are drawn at a position
     * interpolated from cameraStartX/cameraStartY toward this value, not at it directly.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Camera position at the start of the current transition, captured in updateCameraFollow
     * together with cameraStartTime.
     */
    private static int cameraStartX;
    private static int cameraStartY;
    private static int cameraStartTime;
    /**
     * viewWidth is added to viewX and viewHeight to viewY as the extent of the centre area.
     *
     * viewX, viewY, viewWidth and viewHeight form the view rectangle (x, y, width, height).
     * World sprites are clipped to it, and the camera keeps the focused sprite and world bounds
     * inside it.
     */
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean cameraFollow;
    private static boolean inputBlocked;
    private static int cameraMargin;
    /**
     * Transition duration handed to easeValue. updateCameraFollow sets it to 400 whenever the
     * camera target changes.
     */
    private static int cameraDuration;
    private static int scoreTableId;
    /**
     * Five int columns of ten rows: score at 0-9, rank at 10-19, a zero column at 20-29, save time
     * in seconds at 30-39, and at 40-49 a flag that lets equal scores share a rank.
     */
    private static int[] scoreValues;
    /**
     * Two string columns of ten rows: player name at 0-9 and an extra string at 10-19. These
     * always move together with the scoreValues rows.
     */
    private static String[] scoreNames;
    /**
     * Text scroll offset in fixed point with 10 fractional bits. drawTextPage shifts it right by
     * 10, so 2048 means 2 pixels.
     *
     * Scroll offset in fixed point with 10 fractional bits; callers shift it right by 10 to get a
     * pixel offset.
     *
     * Fixed point with 10 fractional bits; drawTextDialog shifts it right by 10 to get the line to
     * draw.
     */
    private static int scrollPos;
    private static int scrollBase;
    private static int scrollDuration;
    private static int scrollStartTime;
    private static int scrollDistance;
    private static int scrollVelocity;
    private static int scrollAccumulator;
    private static boolean needsScrollRedraw;
    private static int scrollMode;
    private static int savedScrollMode;
    private static int lineCount;
    private static String message;
    /**
     * Start and end character of each laid-out line of message, two entries a line.
     */
    private static short[] lineBreaks = new short[1500];
    /**
     * Start line of each page, ascending. updateScroll reads the entry at pageCount as the end of
     * the last page, so pageCount + 1 entries must be valid.
     */
    private static short[] pageStarts = new short[250];
    private static short[] shorts3 = new short[80];
    private static int pageCount;
    private static int confirmOptionCount;
    private static int value68;
    private static int value69;
    private static int value70;
    private static int value71;
    private static int value72;
    private static int value73;
    private static int value74;
    private static int value75;
    private static int savedLayoutX;
    private static int savedLayoutFont;
    private static int savedLayoutWidth;
    private static int savedLayoutHeight;
    private static String savedLayoutText;
    private static boolean savedLayoutKeep;
    private static int savedDialogX;
    private static int savedDialogY;
    private static int savedDialogW;
    private static int savedDialogH;
    private static int savedTextX;
    private static int savedTextY;
    private static int dialogX;
    private static int dialogY;
    private static int dialogW;
    private static int dialogH;
    private static int textX;
    private static int textY;
    private static int textFont;
    private static int currentPage;
    private static int value94;
    private static boolean flag39;
    private static int secondsOfDay;
    private static int dayOfMonth;
    private static int month;
    private static int year;
    private static String inputText;
    private static String promptText;
    /**
     * While true, processKeys sends key presses to the inputText entry instead of to game actions;
     * the confirm key sets inputDone.
     */
    private static boolean modalActive;
    /**
     * Maximum inputText length; when it is reached, a new character replaces the last one instead of
     * being appended.
     */
    private static int inputMaxLength;
    /**
     * Last digit used in text entry, or -1 after a delete or other reset; a repeat of the same
     * digit cycles characters instead of appending.
     */
    private static int inputLastDigit;
    /**
     * Smoothed time (smoothTime) of the last digit press; a repeat under 1000 ms later counts as
     * cycling.
     */
    private static int inputLastDigitTime;
    /**
     * Position of the current character within the pressed digit's character group in keyGroupChars.
     */
    private static int inputCharIndex;
    /**
     * Offsets into keyGroupChars: digit d owns the characters from keyGroupOffsets[d] up to but not
     * including keyGroupOffsets[d + 1].
     */
    private static byte[] keyGroupOffsets;
    private static byte[] keyGroupChars;
    private static boolean inputDone;
    /**
     * Thirty emitter slots, each holding 60 particles. A slot's particles array must be allocated
     * through initEmitter with allocateOnly true before spawnEmitter writes into it.
     */
    private static Emitter[] emitters;
    private static boolean hasActiveEmitter;
    private static int[] animIndex;
    private static int[] animData;
    private static int[] waveTable;
    /**
     * One entry per message id (0 to 56): 0 means idle, 1 means pending, and 2 means
     * showEventMessage has already shown it.
     *
     * Achievement and event entries: applyBonuses sets indices 13 to 25, state 8 sets 54, and
     * dismissing a message clears the entry at messageId.
     */
    private static int[] eventFlags;
    private static boolean dialogVisible;
    /**
     * Index of the event message on screen; above zero a message is showing, 55 gets special
     * handling in states 7 and 9, and below zero no message is pending.
     */
    private static int messageId;
    private static boolean dialogClosed;
    private static int dialogCloseTime;
    private static int dialogAction;
    private static int dialogCloseLoops;
    /**
     * Indexed by cell for the horizontal draw position. cellY gives the vertical position, and
     * popCellScore and burstCellIcon add gridLeft and gridTop to these.
     *
     * Horizontal screen position for each cell, indexed by the cell's own index, so it does not
     * change when the board is flipped.
     */
    private static int[] cellX;
    /**
     * Vertical screen position for each cell, indexed by drawIndex, which is the row-mirrored cell
     * index when boardFlipped is set.
     */
    private static int[] cellY;
    /**
     * Seven columns wide and indexed row * 7 + col, with dropPieces using rows 0 to 7.
     *
     * The board, stored row by row, so cell index = row * 7 + column. Most loops here use the
     * fixed bound 56 instead of cells.length.
     *
     * The board, where cell i sits in column i % 7 and row i / 7. Indices 49 to 55 are the bottom
     * row that incoming tiles fill.
     *
     * The board is 56 cells at row*7+column, and state 1 marks an empty cell; settleCells reorders
     * entries by swapping Unit references rather than copying their fields.
     *
     * Holds 56 board cells, seven per row, addressed as row * 7 + column.
     *
     * The board, indexed as cursorRow * 7 + col; cells 49 to 55 form the row whose special tiles
     * earn bonus points.
     */
    private static Unit[] cells;
    /**
     * Seven cells copied into the bottom row, index for index, each time the rows shift up.
     */
    private static Unit[] incomingRow;
    /**
     * The target score. awardPoints raises it at once, while animScore trails behind it for
     * display.
     */
    private static int score;
    private static boolean resetScorePending;
    private static int availableMoves;
    /**
     * Chooses the whole rendering path: when true, the theme palettes and tint blending are used;
     * when false, only modeIndex decides what is drawn and the tint fields are neither written nor
     * read.
     */
    private static boolean challengeMode;
    /**
     * Read only when challengeMode is true. Values 0 to 5 each have a tint set and a drawing layout;
     * any other value leaves the tints unchanged and the bonus path draws nothing.
     */
    private static int themeIndex;
    private static int challengeLevel;
    /**
     * Read only when challengeMode is false. Values 1 to 4 select a drawing; any other value draws
     * nothing.
     */
    private static int modeIndex;
    private static int modeLevel;
    private static int emptyRows;
    /**
     * buildPools fills dealPool with ids from 1, colPool with ids from 101, and fullPool with the
     * colPool ids followed by ids from 201.
     */
    private static int[] dealPool;
    private static int[] colPool;
    private static int[] fullPool;
    private static boolean poolsBuilt;
    /**
     * Cell indices in the order they were queued. Only the first selectionCount slots are live, and
     * cleared slots hold -1.
     *
     * Cell indices in the order they were chosen, valid up to selectionCount. useMergeSkill writes
     * -1 into slots it drops.
     *
     * Cell indices of the current picks; only the first selectionCount entries are valid.
     *
     * Its first selectionCount entries are cell indices that the pair and selection checks read.
     */
    private static int[] selectionQueue;
    private static int selectionCount;
    private static boolean musicPending;
    /**
     * When set, drawUnits mirrors rows top to bottom, and the wave and slide offsets change sign.
     */
    private static boolean boardFlipped;
    private static boolean allStagesCleared;
    private static int focusCard;
    /**
     * Holds, for each cell index, the destination index that compactColumns computed; skipped
     * cells are left at 0.
     */
    private static int[] targetSlots;
    /**
     * Selects the branch that updateGameState and handleAction run, with states 1 to 9.
     */
    private static int gameState;
    private static int animScore;
    private static int animTime;
    private static boolean boardClearedBonus;
    private static boolean outOfMovesBonus;
    private static boolean mode1Cleared;
    private static boolean mode2Cleared;
    private static boolean mode3Cleared;
    private static boolean mode4Cleared;
    private static boolean finalStageCleared;
    private static boolean bigMatch;
    private static int queuedCellCount;
    private static int specialHitCount;
    private static int typeTwoMatches;
    private static int typeOneMatches;
    private static int typeThreeMatches;
    /**
     * The first element is the highest level that menu 22 lets the player start, and it seeds
     * currentWorld when the menus are first set up.
     *
     * Persistent byte flags. Index 0 is the open-slot count, itemID + 1 holds per-item unlock
     * flags, and 9 to 12 hold the values behind getSavedLevel and setSavedLevel.
     */
    private static byte[] progress;
    /**
     * Persistent ints. Entries 0 to 12 are item points capped by itemCost, 22 + diff are unlock
     * flags, and 30 to 78 are summed by totalPoints.
     *
     * Entries 14 to 17 accumulate elapsed time, wins, queuedCellCount and specialHitCount in updateStats.
     *
     * Entry 18 + modeIndex gives the score a restarted level begins with in state 9.
     */
    private static int[] records;
    /**
     * Read with a 512-step index per full turn, and the product is shifted right by 10, so entries
     * act as 10-bit fixed-point sine values.
     */
    private static short[] sineTable;
    private static byte difficulty;
    /**
     * A pending menu request that state 0 acts on once and then resets to -1.
     */
    private static int menuState;
    private static boolean menuMusicPlaying;
    private static int backScreen;
    /**
     * Shared timer advanced by frameDelta. The bonus sequence waits for 800 and 600, and the slot
     * grid waits for 600. Resetting it to 0 restarts whichever wait follows.
     */
    private static int unlockTimer;
    private static boolean revealShown;
    private static boolean quicksaveChecked;
    private static boolean newRecord;
    private static int[] popCurve;
    private static boolean nameEntryOpen;
    private static int scrollPresetIntro;
    private static int scrollPresetZero;
    private static int scrollPresetMenu;
    private static int scrollPresetWorlds;
    private static int scrollPresetLevels;
    private static int easedScrollPos;
    private static int scrollGoal;
    private static int scrollSpeed;
    /**
     * Wheel angle in fixed point with 10 fractional bits; advanceWheelAngle keeps it in [0, 30).
     */
    private static int wheelAngle;
    private static int wheelSpeed;
    private static int panelOffset;
    private static int shownItem;
    private static int targetItem;
    private static int slideTime;
    private static int slideDirection;
    private static boolean skipEntrySlide;
    /**
     * When it equals 2, each fade samples its table on the frame it is advanced and is then
     * switched off, so that weight stays fixed at that single sample.
     *
     * Read right after lerpCurve calls, so it reflects the last curve evaluated; updatePopups
     * takes the value 2 to mean a moving popup has finished.
     */
    private static int curveState;
    private static int slidePhase;
    private static int[] slideInCurve;
    private static int[] settleCurve;
    private static int[] slideOutCurve;
    /**
     * Curve tables passed to lerpCurve: A sizes the rings in mode 4, B drives fade C, C drives
     * fade A for code 5 and fade B for code 6, and D drives fade A for code -5.
     */
    private static int[] fadeTableA;
    private static int[] fadeTableB;
    private static int[] fadeTableC;
    private static int[] fadeTableD;
    private static int pendingItem;
    private static int slideOffset;
    private static int value146;
    private static boolean slideSettled;
    private static int itemLimit;
    private static int currentWorld;
    private static int chosenItem;
    /**
     * Cell in the 4 by 2 grid of menu 23, ranging from 0 to 7. Up and down move it by 4.
     */
    private static int levelCursor;
    private static boolean bonusRunning;
    private static boolean bonusUnlocked;
    private static boolean bonusBurstDone;
    private static int splashTimer;
    private static boolean splashMusicStarted;
    private static boolean allUnlocked;
    private static int loadingTicks;
    private static int loadingTickMark;
    private static boolean canScrollUp;
    private static boolean canScrollDown;
    private static boolean dialogOpening;
    private static boolean dialogInstant;
    private static int dialogAnimTime;
    private static int[] dialogOpenCurve;
    private static int dialogCurrentW;
    private static int dialogCurrentH;
    private static int dialogTargetW;
    private static int dialogTargetH;
    private static int dialogCenterX;
    private static int dialogCenterY;
    private static boolean comboShown;
    private static int comboColor;
    private static int comboSize;
    /**
     * Ten lanes. resetLevelState sets the volume of every one, so the array must hold at least ten
     * entries.
     *
     * Only the first ten elements are used, and each one is a backdrop item.
     */
    private static Channel[] sceneryItems;
    /**
     * Drift rate with 10 fractional bits that eases toward sceneryTargetSpeed.
     */
    private static int sceneryScrollSpeed;
    private static int sceneryTargetSpeed;
    private static boolean sceneryReverseRequest;
    /**
     * Its sign gives the drift direction and is flipped each time sceneryReverseRequest is set.
     */
    private static int sceneryDirection;
    /**
     * Accumulates frameDelta on every call; only the mode 4 ring branch wraps it back into 0 to
     * 899.
     */
    private static int pulseClock;
    /**
     * Set when commandCode holds a new command to apply; drawThemedBackground reads it once and always
     * clears it at the end.
     */
    private static boolean pendingCommand;
    /**
     * Elapsed time of fade C, reset to 0 when a command restarts it and used as the lookup
     * position in fadeTableB.
     */
    private static int fadeCStep;
    private static boolean fadeCActive;
    /**
     * Selects both which tint set a command loads and which table each fade samples on later
     * frames, so changing it mid-fade changes how the running fades are driven.
     */
    private static int commandCode;
    /**
     * Fade C target colours per slot, packed as 0xRRGGBB; slot 0 feeds the top colour, slot 2 the
     * next, slot 3 the rotated shape, and slot 1 is only read by theme 1.
     */
    private static int tintC0;
    private static int tintC1;
    private static int tintC2;
    private static int tintC3;
    /**
     * Fade C weight: 0 keeps the colour from the earlier stages, 256 replaces it fully with the C
     * tint.
     */
    private static int blendC;
    /**
     * Elapsed time of fade A, used as the lookup position in fadeTableC or fadeTableD.
     */
    private static int fadeAStep;
    private static boolean fadeAActive;
    private static int tintA0;
    private static int tintA1;
    private static int tintA2;
    private static int tintA3;
    /**
     * Fade A weight, applied first in the three-stage mix, so its result is what fades B and C
     * then blend away from.
     */
    private static int blendA;
    /**
     * Elapsed time of fade B, used as the lookup position in fadeTableC.
     */
    private static int fadeBStep;
    private static boolean fadeBActive;
    private static int tintB0;
    private static int tintB1;
    private static int tintB2;
    private static int tintB3;
    /**
     * Fade B weight, applied second, between the A and C stages.
     */
    private static int blendB;
    private static boolean popupsActive;
    /**
     * Sixty slots are used; slot 0 is kept for kind 3 popups and slots 1 to 59 hold all other
     * kinds.
     */
    private static TextLabel[] popups;
    private static int[] popupMoveCurve;
    private static int[] popupXCurve;
    private static int[] popupRiseCurve;
    /**
     * Play time that grows by frameDelta, at most 300 per frame, while state 5 runs.
     */
    private static int nowTime;
    private static int timeLimit;
    /**
     * Subtracted from nowTime when mode 2 works out how much of timeLimit is left.
     */
    private static int timerStart;
    /**
     * Shared by several features: updateTimerValue stores the bonus step or seconds left here, the
     * HUD shows it in mode 2, and the bonus icon methods use it as an icon count.
     */
    private static int timerValue;
    private static int[] modeOneLevels;
    private static int[] modeTwoLevels;
    private static int[] modeThreeLevels;
    private static int[] modeFourLevels;
    /**
     * Holds an x,y pair per cell with a row stride of 8 cells, although the board itself is 7
     * columns wide.
     */
    private static int[] variantTable;
    /**
     * Draw order written by drawUnits: static-state cells first, then state 103, then moving
     * states 21 and 22, so later entries paint on top.
     */
    private static int[] cellDrawOrder;
    /**
     * 0 when no skill is running, otherwise the skill value (104 to 107) that updateSkill polls.
     */
    private static int activeSkill;
    private static int skillStartTime;
    private static int skillDuration;
    /**
     * Index of the board cell that holds the running skill. clearSkill sets it to -1.
     */
    private static int skillCell;
    private static int cascade;
    private static int playStartTick;
    private static boolean recordBroken;
    private static boolean choicePending;
    private static int choiceTimer;
    private static int choiceIndex;
    /**
     * Reference times for spawnBonusTiles and clearHints, moved forward only by whole 50-tick
     * steps so the leftover time is kept.
     */
    private static int bonusTileTick;
    private static int hintClearTick;
    /**
     * Clock at which the end delay A began; once endDelayAActive is set, state 5 waits 1000 before
     * calling finishLevel.
     */
    private static int endDelayAStart;
    private static boolean endDelayAActive;
    /**
     * Clock at which the end delay B began; once endDelayBActive is set, state 5 waits 1000 before
     * moving to state 8.
     */
    private static int endDelayBStart;
    private static boolean endDelayBActive;
    private static int par;
    private static int parSecondary;
    private static int parTertiary;
    private static boolean panelsHidden;
    private static boolean warningShown;
    /**
     * In every mode except mode 2, entering game state 6 sets every entry back to zero.
     *
     * Per-column phase: 0 while still taking 501 tiles, 1 once the column has no empty cell, 2
     * after checkFullColumn has cleared it.
     */
    private static int[] columnState;
    private static int iconAnimStep;
    private static int iconAnimTime;
    private static boolean iconAnimActive;
    private static int iconAnimCycle;
    /**
     * Mode 3 counts taps on cards of type 1 to 8 here, and the board scrolls once mode3PickCount >> 1
     * reaches mode3PickLimit + 1.
     */
    private static int mode3PickCount;
    private static int mode3PickLimit;
    /**
     * In mode 4, compactColumns runs each time nowTime moves mode4CompactInterval past the time stored here.
     */
    private static int mode4LastCompact;
    private static int mode4CompactInterval;
    private static int cursorCol;
    private static int cursorRow;
    private static boolean cursorMarkerActive;
    private static int cursorMarkerStart;
    private static int cursorMarkerOffset;
    private static int[] cursorMarkerCurve;
    private static Random random;
    private static boolean menuSceneVisible;
    private static int handIndex;
    private static int cellSize;
    private static int topBarHeight;
    private static int bottomBarHeight;
    private static int hudTextY;
    private static int scoreX;
    private static int movesX;
    private static int levelX;
    private static int timeX;
    private static int bonusIconRevealY;
    private static int bonusIconX;
    private static int bonusIconY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int gridWidth;
    private static int gridHeight;
    /**
     * Horizontal offset added to the x of every card and of every emitter position in this code.
     */
    private static int gridLeft;
    /**
     * Vertical offset added to the y coordinate of every card, marker and emitter drawn here.
     */
    private static int gridTop;
    private static int[] sceneryPoints;
    private static boolean inputLocked;
    private static boolean needsReset;

    /**
     * Standard reflected CRC-32 as PNG chunks need it. It updates the running value in crc over
     * data[0, length) and leaves the start value and the final inversion to the caller, as
     * writeChunk does.
     */
    private static void updateCrc(byte[] data, int length)
    {
        // The 256-entry lookup table is built lazily on the first call and reused after that.
        if (crcTable == null)
        {
            crcTable = new int[256];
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
                crcTable[n] = c;
            }
        }
        for (int n = 0; n < length; n++)
        {
            // Consumes one byte per step. The low byte of crc XOR the data byte picks a table
            // entry, and that entry is XORed with crc shifted down 8 bits.
            crc = crcTable[(crc ^ data[n]) & 0xFF] ^ (crc >>> 8);
        }
    }
    /**
     * Running CRC for the chunk being written. Only writeChunk seeds it and finishes it.
     */
    private static int crc;
    /**
     * CRC lookup table, null until the first updateCrc call.
     */
    private static int crcTable[];

    /**
     * Stores value big-endian into chunkBuffer at offset, for header fields and the Adler-32
     * trailer.
     */
    private static void writeIntAt(int offset, int value)
    {
        chunkBuffer[offset + 0] = (byte) (value >> 24);
        chunkBuffer[offset + 1] = (byte) (value >>> 16);
        chunkBuffer[offset + 2] = (byte) (value >>> 8);
        chunkBuffer[offset + 3] = (byte) value;
    }

    /**
     * Appends data[0, length) to imageBuffer at pngWritePos and advances the cursor.
     */
    private static void writeBytes(byte data[], int length)
    {
        for (int n = 0; n < length; n++)
        {
            imageBuffer[pngWritePos++] = data[n];
        }
    }

    /**
     * Appends value to imageBuffer as 4 big-endian bytes.
     */
    private static void writeInt(int value)
    {
        imageBuffer[pngWritePos++] = (byte) (value >> 24);
        imageBuffer[pngWritePos++] = (byte) (value >>> 16);
        imageBuffer[pngWritePos++] = (byte) (value >>> 8);
        imageBuffer[pngWritePos++] = (byte) value;
    }

    /**
     * Emits one PNG chunk: the length, the 4 type bytes from chunkType, the payload from
     * chunkBuffer[0, length), and a CRC over type and payload.
     */
    private static void writeChunk(byte[] chunkType, int length)
    {
        // CRC-32 starts from all ones; the ~crc at the end applies the final inversion.
        crc = 0xffffffff;
        writeInt(length);
        writeBytes(chunkType, 4);
        writeBytes(chunkBuffer, length);
        updateCrc(chunkType, 4);
        updateCrc(chunkBuffer, length);
        writeInt(~crc);
    }

    // Builds a PNG with uncompressed deflate blocks from the raw pixels at imageDataOffset.
    private static final int encodePng(int imageDataOffset)
    {
        // Output always starts at imageBuffer[0]. Returns the offset just past the consumed pixels
        // and leaves the PNG length in pngLength.
        pngWritePos = 0;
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
        // A transposed frame (frameTransposed) is frameHeight wide and frameWidth tall.
        int width = frameTransposed ? frameHeight : frameWidth;
        int height = frameTransposed ? frameWidth : frameHeight;
        int colorType = GameScreen.colorType;
        writeIntAt(0, width);
        writeIntAt(4, height);
        chunkBuffer[8] = (byte) 8;
        // rgbaFrame is kept for the copy methods. In the header chunk, byte 9 becomes colour type 6
        // (RGBA) for colorType 255 and 3 (palette) otherwise, with bit depth 8.
        rgbaFrame = colorType == 255;
        chunkBuffer[9] = (byte) (rgbaFrame ? 6 : 3);
        chunkBuffer[10] = (byte) 0;
        chunkBuffer[11] = (byte) 0;
        chunkBuffer[12] = (byte) 0;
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
                chunkBuffer[n * 3 + 0] = (byte) ((r << 3) + (r >> 2));
                int g = (color >> 5) & 63;
                chunkBuffer[n * 3 + 1] = (byte) ((g << 2) + (g >> 4));
                int b = color & 31;
                chunkBuffer[n * 3 + 2] = (byte) ((b << 3) + (b >> 2));
            }
            // Entry 0 is taken from chunkBuffer[0..2], which still holds the header's width bytes.
            writeChunk(pngPaletteTag, paletteTable[colorType].length * 3 + 3);
            // The single alpha byte is chunkBuffer[0], the top byte of width. Widths are read as
            // unsigned shorts, so that byte is 0 and palette index 0 becomes fully transparent.
            writeChunk(pngTransparencyTag, 1);
        }
        int adlerLow = 1;
        int adlerHigh = 0;
        // Each scanline carries one extra leading filter byte. For width 3 and height 2, lineLength
        // is 4 and numBytes is 8, with filter bytes at positions 0 and 4.
        int lineLength = width + 1;
        int numBytes = lineLength * height;
        int unitIndex = 0;
        frameStride = imageDataOffset - frameOffset;
        // Two-byte zlib stream header, sent as a chunk of its own. The deflate blocks follow in
        // later chunks, and decoders join the chunk payloads together.
        chunkBuffer[0] = (byte) 0x78;
        chunkBuffer[1] = (byte) 0xda;
        writeChunk(pngDataTag, 2);
        int bytesLeft = numBytes;
        do
        {
            int numToCopy = bytesLeft;
            // Caps each stored block so that 5 header bytes plus the data fit in chunkBuffer. For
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
            int blockBytes;
            if (colorType == 255)
            {
                blockBytes = 0;
                // Counts units: each unit is either a filter byte or a pixel. blockBytes counts the
                // output bytes, since each pixel expands to 4.
                for (int n = 0; n < numToCopy; n++)
                {
                    int b = 0;
                    // A unit at the start of a line is the filter byte 0 (no filter) and consumes
                    // no input.
                    if ((unitIndex % lineLength) != 0)
                    {
                        // Source pixels are stored as b, g, r, a and are written out as r, g, b,
                        // a. The Adler-32 sums adlerLow and adlerHigh are updated per byte modulo
                        // 65521.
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
                        chunkBuffer[blockBytes + 5] = (byte) r;
                        adlerLow = adlerLow + r;
                        adlerHigh = adlerHigh + adlerLow;
                        adlerLow = adlerLow % 65521;
                        adlerHigh = adlerHigh % 65521;
                        blockBytes++;
                        chunkBuffer[blockBytes + 5] = (byte) g;
                        adlerLow = adlerLow + g;
                        adlerHigh = adlerHigh + adlerLow;
                        adlerLow = adlerLow % 65521;
                        adlerHigh = adlerHigh % 65521;
                        blockBytes++;
                        chunkBuffer[blockBytes + 5] = (byte) b;
                        adlerLow = adlerLow + b;
                        adlerHigh = adlerHigh + adlerLow;
                        adlerLow = adlerLow % 65521;
                        adlerHigh = adlerHigh % 65521;
                        blockBytes++;
                        // Reusing b lets the shared tail below write and checksum the alpha byte,
                        // or the filter byte 0.
                        b = a;
                    }
                    unitIndex++;
                    chunkBuffer[blockBytes + 5] = (byte) b;
                    if (b < 0)
                    {
                        b += 256;
                    }
                    adlerLow = adlerLow + b;
                    adlerHigh = adlerHigh + adlerLow;
                    adlerLow = adlerLow % 65521;
                    adlerHigh = adlerHigh % 65521;
                    blockBytes++;
                }
                // The block length must be the expanded byte count, not the number of units.
                numToCopy = blockBytes;
            }
            else
            {
                // Palette frames copy one index byte per pixel, with the same filter byte at the
                // start of each line.
                for (int n = 0; n < numToCopy; n++)
                {
                    int b = 0;
                    if ((unitIndex % lineLength) != 0)
                    {
                        b = imageBuffer[imageDataOffset++];
                    }
                    unitIndex++;
                    chunkBuffer[n + 5] = (byte) b;
                    if (b < 0)
                    {
                        b += 256;
                    }
                    adlerLow = adlerLow + b;
                    adlerHigh = adlerHigh + adlerLow;
                    adlerLow = adlerLow % 65521;
                    adlerHigh = adlerHigh % 65521;
                }
            }
            // Header byte of the stored block: bit 0 marks the last block, and the block-type bits
            // are 0 for uncompressed.
            if (bytesLeft == 0)
            {
                chunkBuffer[0] = (byte) 0x01;
            }
            else
            {
                chunkBuffer[0] = (byte) 0x00;
            }
            // LEN, then NLEN (its ones' complement), both little-endian as deflate requires. For
            // 4087 bytes LEN is F7 0F and NLEN is 08 F0.
            chunkBuffer[1] = (byte) numToCopy;
            chunkBuffer[2] = (byte) (numToCopy >>> 8);
            chunkBuffer[3] = (byte) (0xffff - numToCopy);
            chunkBuffer[4] = (byte) ((0xffff - numToCopy) >>> 8);
            writeChunk(pngDataTag, 5 + numToCopy);
        }
        while (bytesLeft > 0);
        // The Adler-32 of all uncompressed bytes closes the zlib stream, in its own chunk before
        // the end chunk.
        writeIntAt(0, (adlerHigh << 16) + adlerLow);
        writeChunk(pngDataTag, 4);
        writeChunk(pngEndTag, 0);
        pngLength = pngWritePos;
        return imageDataOffset;
    }

    /**
     * Decodes bytes 0 to length - 1 of data, which is where encodePng writes the PNG.
     */
    private static Image createImage(byte data[], int offset, int length)
    {
        return Image.createImage(data, 0, length);
    }


    /**
     * Rebuilds the frame at frameOffset from dataBuffer as a mirror without changing its size.
     * horizMirror reverses each row, vertMirror reverses the row order, and both together give a
     * 180-degree turn.
     */
    private static void mirrorFrame(boolean horizMirror, boolean vertMirror)
    {
        frameTransposed = false;
        int row = 0;
        int pixelStep = 1;
        int rowEndAdjust = 0;
        int outOffset = frameStride + frameOffset;
        int inPtr = frameStride;
        if (horizMirror)
        {
            pixelStep = -1;
            // Writing starts at the last column of the first row and moves left.
            outOffset += rgbaFrame ? ((frameWidth - 1) << 2) : (frameWidth - 1);
            if (!vertMirror)
            {
                // After a row, outOffset sits one slot before that row's start. Adding 2 * width
                // reaches the end of the next row: for width 3 it goes from base - 1 to base + 5.
                rowEndAdjust = frameWidth << 1;
            }
        }
        if (vertMirror)
        {
            // Writing starts at the first column of the last output row.
            outOffset += rgbaFrame ? ((frameWidth * (frameHeight - 1)) << 2) : (frameWidth * (frameHeight - 1));
            if (!horizMirror)
            {
                // After a left-to-right row the pointer is at the next row's start, so subtracting
                // 2 * width moves it to the start of the previous row. With both mirrors the
                // pointer already lands at the end of the previous row, so rowEndAdjust stays 0.
                rowEndAdjust = -frameWidth << 1;
            }
        }
        for (row = 0; row < frameHeight; row++)
        {
            for (int i = 0; i < frameWidth; i++)
            {
                imageBuffer[outOffset] = dataBuffer[inPtr];
                if (rgbaFrame)
                {
                    imageBuffer[outOffset + 1] = dataBuffer[inPtr + 1];
                    imageBuffer[outOffset + 2] = dataBuffer[inPtr + 2];
                    imageBuffer[outOffset + 3] = dataBuffer[inPtr + 3];
                    outOffset += pixelStep << 2;
                    inPtr += 4;
                }
                else
                {
                    outOffset += pixelStep;
                    inPtr++;
                }
            }
            // Offsets count pixels, so they are scaled by 4 for 4-byte pixels.
            outOffset += rgbaFrame ? (rowEndAdjust << 2) : rowEndAdjust;
        }
    }


    /**
     * Rebuilds the frame at frameOffset from dataBuffer transposed into a frameHeight-wide,
     * frameWidth-tall image. The flags choose which of the four transposed orientations is
     * produced: horizMirror reverses each output row and vertMirror reverses the output row order.
     */
    private static void transposeFrame(boolean horizMirror, boolean vertMirror)
    {
        frameTransposed = true;
        // By default, source pixel (row r, column c) goes to c * frameHeight + r. For width 2 and
        // height 3, row 0 writes slots 0 and 3, then adding rowStep (-5) to 6 gives 1 for row 1.
        int colStep = frameHeight;
        int rowStep = -(frameWidth * frameHeight) + 1;
        int outPtr = frameOffset + frameStride;
        int srcPtr = frameStride;
        if (horizMirror && vertMirror)
        {
            colStep = -frameHeight;
            rowStep = (frameHeight * frameWidth) - 1;
            // Both flags start at the last slot and walk backwards, so the output is the transpose
            // turned 180 degrees.
            outPtr += rgbaFrame ? (((frameWidth * frameHeight) - 1) << 2) : ((frameWidth * frameHeight) - 1);
        }
        else if (horizMirror)
        {
            // Starts at column frameHeight - 1 and moves one column left per source row, so source
            // row r becomes output column frameHeight - 1 - r.
            rowStep = -(frameHeight * frameWidth) - 1;
            outPtr += rgbaFrame ? ((frameHeight - 1) << 2) : (frameHeight - 1);
        }
        else if (vertMirror)
        {
            // Starts on the last output row and walks up, so source column c becomes output row
            // frameWidth - 1 - c.
            rowStep = (frameHeight * frameWidth) + 1;
            colStep = -frameHeight;
            outPtr += rgbaFrame ? ((frameHeight * (frameWidth - 1)) << 2) : (frameHeight * (frameWidth - 1));
        }
        for (int row = 0; row < frameHeight; row++)
        {
            for (int col = 0; col < frameWidth; col++)
            {
                imageBuffer[outPtr] = dataBuffer[srcPtr];
                if (rgbaFrame)
                {
                    imageBuffer[outPtr + 1] = dataBuffer[srcPtr + 1];
                    imageBuffer[outPtr + 2] = dataBuffer[srcPtr + 2];
                    imageBuffer[outPtr + 3] = dataBuffer[srcPtr + 3];
                    outPtr += colStep << 2;
                    srcPtr += 4;
                }
                else
                {
                    outPtr += colStep;
                    srcPtr++;
                }
            }
            // rowStep undoes the frameWidth column steps taken in the row and moves one output
            // column.
            outPtr += rgbaFrame ? (rowStep << 2) : rowStep;
        }
    }

    // variantCode 0 gives the first frame of the resource; otherwise the index just past the frame with that code.
    private static int findFrameIndex(int resourceId, int variantCode)
    {
        // Base slot of the resource's frames, taken from stateFlags at resourceId + 841. A code is
        // stored one slot before its variant, so the index just past a matching code is that
        // variant.
        int slot = stateFlags[resourceId + 841];
        if (variantCode != 0)
        {
            int code;
            // 15 marks the last variant of a frame, and the scan stops there.
            while ((code = frameCodes[slot]) != 15)
            {
                slot++;
                if (code == variantCode)
                {
                    return slot;
                }
            }
        }
        return slot;
    }


    /**
     * Height of the resource's base frame. The frame set must already be loaded, because
     * its frameImages entry is dereferenced.
     */
    private static int getFrameHeight(int resourceId)
    {
        return frameImages[findFrameIndex(resourceId, 0)].getHeight();
    }

    /**
     * Width of the resource's base frame; it needs loaded frames in the same way.
     */
    private static int getFrameWidth(int resourceId)
    {
        return frameImages[findFrameIndex(resourceId, 0)].getWidth();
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
        int slot = stateFlags[resourceId + 827];
        int tableCount;
        // The palette file is read only once. A failure is swallowed and leaves paletteLoaded
        // false, so the next call tries again.
        if (!paletteLoaded)
        {
            try
            {
                openResource("p", 0L);
                if ((tableCount = inputStream.readByte()) < 0)
                {
                    tableCount += 256;
                }
                // The counts are single bytes made unsigned, so there are up to 255 tables with up
                // to 255 entries each.
                paletteTable = new short[tableCount][];
                for (int n = 0; n < tableCount; n++)
                {
                    int entryCount;
                    if ((entryCount = inputStream.readByte()) < 0)
                    {
                        entryCount += 256;
                    }
                    paletteTable[n] = new short[entryCount];
                    // Starts at 1, so entry 0 of each table is never read and stays 0.
                    for (int j = 1; j < entryCount; j++)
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
        if (frameImages[slot] != null)
        {
            return;
        }
        try
        {
            openResource("g" + resourceId, 0L);
            // Decodes until the first slot of resource resourceId + 1. decodeFrame returns the
            // slot after a frame and all its variants, so one call can fill several slots.
            while (slot < stateFlags[827 + (resourceId + 1)])
            {
                tickLoading(2, slot);
                slot = decodeFrame(slot);
            }
            // Any exception stops loading, and the slots already decoded stay filled.
            closeInput();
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
            frameWidth = inputStream.readUnsignedShort();
            frameHeight = inputStream.readUnsignedShort();
            colorType = inputStream.readUnsignedByte();
            int size;
            if (colorType == 255)
            {
                // 255 means 4 bytes per pixel; any other value is a palette index with 1 byte per
                // pixel.
                size = (frameWidth << 2) * frameHeight;
            }
            else
            {
                size = frameWidth * frameHeight;
            }
            int offset;
            // Pixels go at the end of imageBuffer so that encodePng can write the PNG from index 0
            // up toward them.
            readInput(offset = (IMG_BUFFER_SIZE - size - 1), size, imageBuffer);
            frameTransposed = false;
            frameOffset = offset;
            // Keeps an untouched copy, because every variant has to start from the original
            // pixels.
            for (int k = 0, src = offset; k < size; k++)
            {
                dataBuffer[k] = imageBuffer[k + src];
            }
            // The base frame is encoded from the pixels in place. This also sets rgbaFrame for the
            // copy methods below.
            encodePng(offset);
            frameImages[frameIndex] = createImage(imageBuffer, 0, pngLength);
            int variantCount;
            if ((variantCount = inputStream.readByte()) < 0)
            {
                variantCount += 256;
            }
            // The low 4 bits give the variant count, 0 to 15. One code byte per variant follows.
            variantCount &= 15;
            if (variantCount > 0)
            {
                int i;
                int[] codes = new int[variantCount];
                for (i = 0; i < codes.length; i++)
                {
                    codes[i] = inputStream.readByte();
                }
                for (i = 0; i < codes.length; i++)
                {
                    final int variantCode = codes[i];
                    for (int t = 0; t < frameStride; t++)
                    {
                        imageBuffer[t + frameOffset] = dataBuffer[t];
                    }
                    // 1, 3, 6 and 7 select transposed outputs, and 2, 4 and 5 select mirrors of
                    // the same size. With no matching case, imageBuffer is encoded as it stands.
                    switch (variantCode)
                    {
                        case 1:
                            transposeFrame(true, false);
                            break;
                        case 6:
                            transposeFrame(false, false);
                            break;
                        case 3:
                            transposeFrame(false, true);
                            break;
                        case 7:
                            transposeFrame(true, true);
                            break;
                        case 5:
                            mirrorFrame(false, true);
                            break;
                        case 4:
                            mirrorFrame(true, false);
                            break;
                        case 2:
                            mirrorFrame(true, true);
                            break;
                    }
                    // Encoding always starts again from frameOffset, where the copy method has
                    // just written the transformed pixels.
                    encodePng(frameOffset);
                    frameImages[++frameIndex] = createImage(imageBuffer, 0, pngLength);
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
    /**
     * Shared player for clips stored as raw bytes; playClip closes it before creating the next, so
     * only one such clip plays at a time.
     */
    private static Player audioPlayer;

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

    /*
     * All state is static; instance holds the one canvas, which is used to resolve resources and to
     * feed synthetic key presses back into keyPressed.
     */


    // --- Static initializer: fonts ---
    static {
        // Runs after the field initializers and sets the same four fonts again.
        smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

        mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

        smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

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
        graphics.drawImage(frameImages[findFrameIndex(frame, transform)], drawX, drawY, 0);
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
     * Clamps the level and pushes it to every existing player. Example: volumeSetting 32 gives
     * 3200 >> 6 = 50; volumeSetting 64 gives 100.
     */
    private static void setVolume(int volumeSetting) {
        int level;

        // Creates soundSlots on first use so the loop below never sees null.
        if (!soundInitialized) {
            initSound();
        }

        // scales a 0..64 volumeSetting to a 0..100 level
        level = (volumeSetting * 100 >> 6 << 8) >> 8;

        if (level > 100) {
            level = 100;
        } else if (level < 0) {
            level = 0;
        }

        volume = level;

        // Only Player entries are adjusted here; raw byte entries get the level when playClip
        // creates their player.
        for (int idx = 0; idx < 16; ++idx) {
            if (soundSlots[idx] instanceof Player) {
                try {
                    ((VolumeControl)((Player)soundSlots[idx]).getControl("VolumeControl")).setLevel(volume);
                } catch (Exception ex) {
                }
            }
        }

        // instanceof is also false when audioPlayer is null, so there is no separate null check.
        if (audioPlayer instanceof Player) {
            try {
                ((VolumeControl)audioPlayer.getControl("VolumeControl")).setLevel(volume);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Lazy setup run by every sound entry point that finds soundInitialized false: two banks at
     * state 0 and sixteen empty slots.
     */
    private static void initSound() {
        soundBankStates = new byte[2];
        soundSlots = new Object[16];
        for (int idx = 0; idx < 2; ++idx) {
            soundBankStates[idx] = 0;
        }
        soundInitialized = true;
    }

    /**
     * Loads every bank at state 1. A bank's first slot is stateFlags[bank + 1648] and its slot
     * count is stateFlags[bank + 1646]; its data in resource "s" starts at byte levelData[first +
     * 4].
     */
    private static void loadSounds() {
        int start;
        int count;

        if (!soundInitialized) {
            initSound();
        }

        for (int bank = 0; bank < 2; ++bank) {
            if (soundBankStates[bank] != 1) {
                continue;
            }

            start = stateFlags[bank + 1648];
            count = stateFlags[bank + 1646];

            openResource("s", levelData[start + 4]);

            System.gc();

            // Clips are read one after another from one stream, so slots must be visited in
            // ascending order; slots of type 0 consume no bytes.
            for (int slot = start; slot < start + count; ++slot) {
                // During long loads this lets the timer advance and a repaint happen about every
                // 500 ms when setupDone is set.
                tickLoading(3, slot);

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
                            soundSlots[itemSlot] = null;
                        } else if (type != 3) {
                            soundSlots[itemSlot] = data;
                        } else {
                            soundSlots[itemSlot] = Manager.createPlayer(new ByteArrayInputStream(data), getMimeType(type));
                            ((Player)soundSlots[itemSlot]).prefetch();
                            try {
                                ((VolumeControl)((Player)soundSlots[itemSlot]).getControl("VolumeControl")).setLevel(volume);
                            } catch (Exception ex) {}
                        }
                    } catch (Exception ex) {}
                } catch (Exception ex) {}
            }

            // The bank is marked loaded even if some clips failed; the stream stays open until the
            // next openResource or closeInput.
            soundBankStates[bank] = 2;
        }
    }

    /**
     * Marks a bank as requested and loads it at once only if sound is enabled; with sound off it
     * stays at 1 until a later loadSounds. Repeat calls return early once the state is above 0.
     */
    private static void requestSound(int bank) {
        if (!soundInitialized) {
            initSound();
        }

        if (soundBankStates[bank] > 0) {
            return;
        }

        soundBankStates[bank] = 1;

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
            if (soundSlots[itemSlot] instanceof Player) {
                if (loops != 1) {
                    try {
                        ((Player)soundSlots[itemSlot]).setLoopCount(loops == 0 ? -1 : loops);
                    } catch (Exception ex) {}
                }
                ((Player)soundSlots[itemSlot]).setMediaTime(0);
                ((Player)soundSlots[itemSlot]).start();
            } else {
                if (audioPlayer != null) {
                    audioPlayer.close();
                }

                audioPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[])soundSlots[itemSlot]), getMimeType(type));
                // The player is realized before VolumeControl is requested because MMAPI controls
                // are only available once a player is realized.
                audioPlayer.realize();

                try {
                    ((VolumeControl)audioPlayer.getControl("VolumeControl")).setLevel(volume);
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

        if (!soundInitialized) {
            return;
        }

        if ((type != 1) && (type != 4) && (type != 3) && (type != 9) && (type != 16) && (type != 15)) {
            return;
        }

        try {
            if (soundSlots[itemSlot] instanceof Player) {
                ((Player)soundSlots[itemSlot]).stop();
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
        if (!soundInitialized) {
            return;
        }
        for (int bank = 0; bank < 2; ++bank) {
            if (soundBankStates[bank] == 2) {
                short start = stateFlags[bank + 1648];
                short count = stateFlags[bank + 1646];
                for (int slot = start; slot < start + count; ++slot) {
                    stopClip(slot);
                }
            }
        }
    }

    // --- Anchor alignment helpers ---

    private static int alignX(int anchor, int size) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return size >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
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
        if ((anchor & Graphics.VCENTER) != 0) {
            return size >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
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

        g = graphics;
        fid = flags & 0x7F;

        // setFont runs only when the target Graphics, the frame counter or the font changes, which
        // skips repeated calls within a frame.
        if ((fontGraphics != g) || (cachedFontFrame != frameCount) || (cachedFontId != fid)) {
            fontGraphics = g;
            cachedFontFrame = frameCount;
            cachedFontId = fid;

            // Bitmap fonts have no system font. MIDP takes setFont(null) as the default font, but
            // the emulator throws on it, so the Graphics keeps its font instead.
            if (getFont(fid) != null) {
                g.setFont(getFont(fid));
            }
        }

        // font ids from 3 upwards are bitmap fonts drawn glyph by glyph
        if ((flags & 0x7F) >= 3) {
            int curY = y;
            int curX = x;
            int fontId = flags & 0x7F;

            for (int ci = 0; ci < text.length(); ++ci) {
                int glyph = findCharIndex(fontId, text.charAt(ci));
                short glyphImage;

                // stateFlags[1987 + font - 3] is the font's base in the glyph image table at 1991;
                // a value of 0 means the glyph has no image but still advances the pen.
                if ((glyphImage = stateFlags[1991 + (stateFlags[1987 + (fontId - 3)] + glyph)]) > 0) {
                    drawFrame(glyphImage - 1, curX + imageData[774 + (stateFlags[36 + (fontId - 3)] + glyph)], curY + imageData[1548 + (stateFlags[40 + (fontId - 3)] + glyph)], 20, 0);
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
            int fid = flags & 0x7F;
            int total = 0;
            for (int ci = 0; ci < text.length(); ++ci) {
                int glyph = findCharIndex(fid, text.charAt(ci));
                total += imageData[stateFlags[32 + (fid - 3)] + glyph];
            }
            return total;
        } else {
            return getFont(flags).stringWidth(text);
        }
    }

    /**
     * Glyph index of c in a bitmap font. The character table at stateFlags[48..] lists each
     * font's characters from the base stateFlags[44 + font - 3] up to the next font's base; a
     * character the font lacks gives glyph 0.
     */
    private static int findCharIndex(int font, char c) {
        int base = stateFlags[44 + (font - 3)];
        int count = stateFlags[44 + (font - 2)] - base;
        for (int glyph = 0; glyph < count; ++glyph) {
            if (stateFlags[48 + base + glyph] == c) {
                return glyph;
            }
        }
        return 0;
    }

    /**
     * Only ids 0, 1, 2 and 16 map to a system font; any other id returns null.
     */
    private static Font getFont(int flags) {
        switch (flags & 0x7F) {
            case 0: return smallBoldFont;
            case 1: return mediumBoldFont;
            case 2: return largeBoldFont;
            case 16: return smallPlainFont;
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
            case 0: return smallBoldFont.getHeight();
            case 1: return mediumBoldFont.getHeight();
            case 2: return largeBoldFont.getHeight();
            case 16: return smallPlainFont.getHeight();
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
        clipWidth = w;
        clipHeight = h;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // --- Timing / performance ---

    private static void resetTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;

        clock = 0;
        fastMode = false;

        smoothTime = (int)System.currentTimeMillis() - timeBase;

        for (int i = 0; i < 4; ++i) {
            timeSamples[i] = 0;
        }

        blinkOn = true;
        blinkTime = 0;
    }

    /**
     * Advances smoothed time. The average interval of up to four recent readings predicts the
     * step, then a quarter of the remaining gap to the real time is added. Example: readings 0,
     * 20, 40, 60 with smoothTime at 40 give a step of 60 / 3 = 20, so smoothTime becomes 60 and
     * frameDelta is 20.
     */
    private static void updateTimer() {
        ++frameCount;

        prevTime = smoothTime;

        rawTime = (int)System.currentTimeMillis() - timeBase;

        int timeJump = rawTime - prevTime;

        for (int i = 0; i < 3; ++i) {
            timeSamples[i] = timeSamples[i + 1];
        }

        timeSamples[3] = rawTime;

        if (sampleCount < 4) {
            ++sampleCount;
        }

        if (sampleCount > 1) {
            // timeSamples[4 - sampleCount] is the oldest valid reading; with sampleCount 2 it is
            // index 2, the previous reading.
            avgStep = (rawTime - timeSamples[4 - sampleCount]) / (sampleCount - 1);
        } else {
            avgStep = 0;
        }

        frameDelta = smoothTime;
        smoothTime += avgStep;
        smoothTime += (rawTime - smoothTime) >> 2;

        frameDelta = smoothTime - frameDelta;

        // A jump of more than one second since the last smoothed time, such as after a long stall,
        // is replaced by a fixed 10 ms step.
        if ((timeJump < -1000) || (timeJump > 1000)) {
            frameDelta = 10;
        }

        if (frameDelta < 0) {
            frameDelta = 0;
        }

        if (inGame) {
            clock += frameDelta;
        }

        // blinkOn flips each time more than 300 ms of smoothed time passes.
        if (smoothTime - blinkTime > 300) {
            blinkOn = !blinkOn;
            blinkTime = smoothTime;
        }
    }

    // --- Settings I/O ---

    private static void saveOptions() {
        saveRecord("ropt", settingsBytes);
    }

    /**
     * Does nothing unless setupDone is set; otherwise it advances the timer and, at most once per
     * 500 ms of smoothed time, waits for a paint and counts one loadingTicks.
     */
    private static void tickLoading(int kind, int index) {
        if (!setupDone) {
            return;
        }
        updateTimer();
        if (smoothTime - loadingTickMark > 500) {
            waitForPaint();
            loadingTickMark = smoothTime;
            ++loadingTicks;
        }
    }

    // --- Lifecycle hooks (Canvas) ---

    public final void hideNotify() {
        if (splashActive && !confirmActive) {
            instance.keyPressed(stateFlags[17] - 50);
        }

        stopAllClips();

        if (inGame) {
            returnToMenu();
        }

        hidden = true;
    }

    /**
     * The first branch runs exactly when gameRunning is false and loops clip slot 4 forever;
     * otherwise clips stop and musicPending is set.
     */
    public final void showNotify() {
        if (ready) {
            if (!gameRunning && (inGame || !gameRunning)) {
                playClip(4, 0);
            } else {
                stopAllClips();
                musicPending = true;
            }
        }

        // Clears queued events and held keys so nothing pressed before the screen was hidden
        // counts as still held.
        resetKeys();

        repaintRequested = true;

        if (splashActive && !confirmActive) {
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

    private static void closeInput() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ex) {}
            inputStream = null;
        }
    }

    /**
     * Opens "/" + name and skips bytesToSkip bytes. Skipping loops because skip may move fewer
     * bytes than asked. If the resource is missing, getResourceAsStream returns null: with bytes
     * to skip, the exception is swallowed and inputStream stays null; with none, inputStream wraps
     * the null stream.
     */
    private static void openResource(String name, long bytesToSkip) {
        try {
            tickLoading(4, (int) bytesToSkip);

            closeInput();

            DataInputStream stream = new DataInputStream(
                    instance.getClass().getResourceAsStream("/" + name));

            while (bytesToSkip > 0) {
                bytesToSkip -= stream.skip(bytesToSkip);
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

        return text.substring(0, at) + value + text.substring(at + key.length(), text.length());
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
        synchronized (keyQueue) {
            keyQueueCount = 0;
        }

        for (int i = 0; i < 111; ++i) {
            keyHeld[i] = false;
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
        synchronized (keyQueue) {
            if (keyQueueCount >= 19) {
                resetKeys();
            }

            // key codes are shifted by 50 to index the key state table
            code += 50;

            keyQueue[keyQueueCount] = code;
            keyQueuePressed[keyQueueCount] = true;

            ++keyQueueCount;
        }
    }

    /**
     * Queues a release with the same range check and queue limit as keyPressed, but it neither
     * records the input time nor wakes waiters.
     */
    public final void keyReleased(int code) {
        if ((code + 50 >= 111) | (code < -50)) {
            return;
        }

        keyPending = true;

        synchronized (keyQueue) {
            if (keyQueueCount >= 19) {
                resetKeys();
            }

            code += 50;

            keyQueue[keyQueueCount] = code;
            keyQueuePressed[keyQueueCount] = false;

            ++keyQueueCount;
        }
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

        for (int keyIndex = 0; ; ++keyIndex) {
            // Once every queued event has been consumed the count is reset under the same lock
            // as the check, so a key queued meanwhile is not dropped; held flags in keyHeld
            // persist so later releases can still match earlier presses.
            synchronized (keyQueue) {
                if (keyIndex >= keyQueueCount) {
                    keyQueueCount = 0;
                    break;
                }
            }
            keyCode = keyQueue[keyIndex];

            if (keyQueuePressed[keyIndex]) {
                keyHeld[keyCode] = true;

                if (modalActive) {
                    if (keyMatches(keyCode, 46)) {
                        inputLastDigit = -1;
                    } else {
                        // digit keys cycle through the characters assigned to them
                        digit = (((diff = (keyCode - 98)) >= 0) && (diff <= 9)) ? diff : -1;

                        if (digit != -1) {
                            // A repeat of the same digit within 1000 ms steps to the next
                            // character of its group and overwrites the last one. Example: a
                            // three-character group wraps back to its first character on the third
                            // repeat.
                            if ((inputLastDigit == digit) && (smoothTime - inputLastDigitTime < 1000)) {
                                if (++inputCharIndex == (keyGroupOffsets[digit + 1] - keyGroupOffsets[digit])) {
                                    inputCharIndex = 0;
                                }

                                if (inputText.length() > 0) {
                                    inputText = inputText.substring(0, inputText.length() - 1);
                                }

                                inputText = inputText + (char)keyGroupChars[keyGroupOffsets[digit] + inputCharIndex];
                            } else if ((inputLastDigit != digit) || (smoothTime - inputLastDigitTime >= 1000)) {
                                inputCharIndex = 0;

                                if (inputText.length() == inputMaxLength) {
                                    inputText = inputText.substring(0, inputText.length() - 1);
                                }

                                inputText = inputText + (char)keyGroupChars[keyGroupOffsets[digit] + inputCharIndex];
                            }

                            inputLastDigitTime = smoothTime;
                            inputLastDigit = digit;
                        } else {
                            // Key 196625 finishes entry. Key 131102 deletes one character,
                            // restarts the cycle and forces blinkOn true, and for any delete press
                            // the next digit counts as fresh.
                            if (keyMatches(keyCode, 196625)) {
                                inputDone = true;
                            } else if (keyMatches(keyCode, 131102)) {
                                if (inputText.length() > 0) {
                                    inputText = inputText.substring(0, inputText.length() - 1);
                                    inputCharIndex = 0;

                                    blinkOn = true;
                                }

                                inputLastDigitTime = smoothTime;
                                inputLastDigit = -1;
                            }
                        }
                    }
                } else {
                    boolean success = false;

                    // With scrollMode odd, two keys turn the text page and use up the event
                    // before any other handling.
                    if (scrollMode != 0) {
                        if (scrollMode != 0) {
                            if ((scrollMode & 1) == 1) {
                                if (keyMatches(keyCode, 131085)) {
                                    scrollPage(4);

                                    success = true;
                                } else if (keyMatches(keyCode, 131087)) {
                                    scrollPage(2);

                                    success = true;
                                }
                            }
                        }
                    }

                    if (success) {
                        continue;
                    }

                    inputHandled = false;
                    clickHandled = false;

                    // When not aimed, the key and current time are recorded before handleMovement;
                    // if it sets inputHandled and there is focus or clickHandled, the event is used
                    // up.
                    if (!aimed) {
                        repeatKeys = keyCode;
                        repeatCount = 0;
                        lastRepeatTime = smoothTime;

                        handleMovement(keyCode);
                    }

                    if (inputHandled) {
                        if ((focusedSprite != -1) || clickHandled) {
                            continue;
                        }
                    }

                    if (!inGame) {
                        handleMenuKey(keyCode);
                    } else {
                        // Key 43 returns to the menu unless messageId is 55; only in that case
                        // does the same key reach handleAction(10) below.
                        if (keyMatches(keyCode, 43) && (messageId != 55)) {
                            musicPending = true;

                            stopAllClips();
                            returnToMenu();
                        } else if (keyMatches(keyCode, 43)) {
                            handleAction(10);
                        } else if (keyMatches(keyCode, 131076)) {
                            handleAction(2);
                        } else if (keyMatches(keyCode, 131072)) {
                            handleAction(4);
                        } else if (keyMatches(keyCode, 131078)) {
                            handleAction(3);
                        } else if (keyMatches(keyCode, 131074)) {
                            handleAction(5);
                        } else if (keyMatches(keyCode, 131083)) {
                            handleAction(6);
                        } else if (keyMatches(keyCode, 44)) {
                            handleAction(9);
                        }
                    }
                }
            } else if (keyHeld[keyCode]) {
                keyHeld[keyCode] = false;

                if (!modalActive) {
                    inputHandled = false;

                    // Releases act only outside text entry, when not aimed or spritesSuspended, when
                    // sprites exist, and when canMove is set with a focused sprite. Key 196616
                    // sends event 0; the two other keys send events 1 and 2 only while the
                    // sprite's type is 1.
                    if (!aimed && (!spritesSuspended && (spriteCount > 0))) {
                        if (canMove && focusedSprite != -1) {
                            if (keyMatches(keyCode, 196616)) {
                                notifyEvent(focusedSprite, 0, 1);
                            } else if ((focusedSprite != -1) && (sprites[focusedSprite].type == 1)) {
                                if (keyMatches(keyCode, 131076)) {
                                    notifyEvent(focusedSprite, 1, 1);
                                } else if (keyMatches(keyCode, 131078)) {
                                    notifyEvent(focusedSprite, 2, 1);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * Drives a full-screen canvas game from its own thread: run() loads packed tables from the
     * resource "i" and the settings record "ropt", sets up every static table and layout value once,
     * and then loops forever. Each pass reads input, ticks, advances either the menu or the game, and
     * hands a frame to paint() through requestRepaint(). paint() is gated by the started flag and
     * reports completion through paintDone, which the loop and waitForPaint() spin on. Almost all
     * state is static and shared between the game thread and the painting thread. Setting gameThread
     * to null through stopGame() makes the loop return at its next check.
     */

    /*
     * Only the constructor that takes the midlet wires up the static midlet, instance and gameThread
     * fields, so it must run before the game thread starts or any static helper repaints.
     */


    // Values of 65536 and above pack a count in the high half and a table offset in the low half
    private static boolean isKeyHeld(int keySpec)
    {
        // A plain index is a direct lookup. A packed value lists (keySpec >> 16) indices starting
        // at stateFlags[keySpec & 0xffff], and the result is true if any of them is set. For
        // example, 131085 is 2 << 16 | 13, so stateFlags[13] and stateFlags[14] are checked. Listed
        // entries of 111 or more are skipped, and a count of zero gives false.
        if(keySpec < 65536)
        {
            if(keySpec < 111)
            {
                return keyHeld[keySpec];
            }
        } else
        {
            for(int j = 0; j < (keySpec >> 16); j++)
            {
                short listedKey;
                if((listedKey = stateFlags[(keySpec & 0xffff) + j]) < 111 && keyHeld[listedKey])
                {
                    return true;
                }
            }

        }
        return false;
    }

    private static boolean keyMatches(int key, int keySpec)
    {
        // Uses the same packing as isKeyHeld. A plain keySpec just has to equal key, while a packed
        // keySpec is true when key appears among its listed stateFlags entries. For example, with
        // keySpec = 131087, key matches if it equals stateFlags[15] or stateFlags[16].
        if(keySpec < 65536)
        {
            return key == keySpec;
        }
        for(int k = 0; k < (keySpec >> 16); k++)
        {
            if(stateFlags[(keySpec & 0xffff) + k] == key)
            {
                return true;
            }
        }

        return false;
    }

    private void requestRepaint()
    {
        // paintDone must be false before the repaint is queued, or a waiter could see the previous
        // frame's true value and stop spinning before this frame is drawn.
        paintDone = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g)
    {
        // This reset happens on every call, including the platform's own paints that draw nothing.
        cachedFontId = -1;
        if(!paintRequested)
        {
            return;
        }
        paintRequested = false;
        DirectUtils.getDirectGraphics(g);
        graphics = g;
        // Drawing helpers called below may set spritesDrawn. If it is still false at the end of paint,
        // drawSprites runs as a final pass.
        spritesDrawn = false;
        // waitingForPaint is raised only by waitForPaint(). The first such paint after showWaitBox is set
        // draws the animated waiting box, and later ones fall through to drawLoading().
        if(waitingForPaint)
        {
            if(showWaitBox)
            {
                String waitText = stringTable[20];
                // Appends 1 to 3 dots that cycle with waitDotCounter. For example, a counter of 4
                // gives 4 % 3 + 1 = 2 dots.
                for(int i = 0; i < 1 + (waitDotCounter % 3); i++)
                {
                    waitText = waitText + ".";
                }

                waitDotCounter++;
                int textW;
                // The box is always sized for the full three-dot text, so it doesn't change width
                // as the dots cycle. Its width is the text width plus a quarter; a text width of
                // 80 gives 100.
                int boxW = (textW = measureText(0, stringTable[20] + "...")) + (textW >> 2);
                int lineH = smallBoldFont.getHeight();
                // The box is two lines tall and placed around y = 160. With a line height of 16,
                // it runs from 136 to 168, and the text is drawn with 160 as its reference line.
                int boxY = 160 - (lineH >> 1) - lineH;
                graphics.setColor(0);
                // A black copy one pixel left and two pixels lower gives the grey box a drop
                // shadow.
                graphics.fillRect(120 - (boxW >> 1) - 1, boxY + 2, boxW, lineH << 1);
                graphics.setColor(0x777777);
                graphics.fillRect(120 - (boxW >> 1), boxY, boxW, lineH << 1);
                graphics.setColor(0xffffff);
                graphics.drawRect(120 - (boxW >> 1), boxY, boxW, lineH << 1);
                // The x position is computed from the three-dot width, so the text's left edge
                // stays fixed while the dots change.
                drawText(0, waitText, 120 - (measureText(0, stringTable[20] + "...") >> 1), 160, 36);
                showWaitBox = false;
            } else
            {
                drawLoading();
            }
        } else
        if(modalActive)
        {
            drawThemedBackground();
            // The prompt box is as wide as the wider of eight upper-case or eight lower-case W
            // characters in font 4, which reserves room for about eight wide characters regardless
            // of the case of the label.
            int upperW = measureText(4, "WWWWWWWW");
            int lowerW = measureText(4, "wwwwwwww");
            int boxW;
            if(upperW > lowerW)
            {
                boxW = upperW;
            } else
            {
                boxW = lowerW;
            }
            int boxH = getFontHeight(4);
            int textX = 120 - (boxW >> 1);
            int textY = 160 - (boxH >> 1);
            drawDialogFrame(120, 160, boxW, boxH);
            graphics.setColor(0xfbcc00);
            drawText(5, promptText, 120, 10, 17);
            graphics.setColor(0xffffff);
            // An underscore follows the label only while blinkOn is set, so toggling it
            // elsewhere makes the caret blink.
            drawText(4, inputText + (blinkOn ? "_" : ""), textX, textY, 20);
            drawSoftKeys(6, 139);
            drawText(4, "", 0, 0, 20);
        } else
        if(!inGame)
        {
            // inGame is false while the menu is active; run() sets it to true only when the
            // menu step hands over to the game.
            drawMenuScreen();
        } else
        {
            drawThemedBackground();
            // Case 5 draws units first and the card or drag layer over them, while cases 6 to 9
            // draw that layer first and the units on top. Changing this order changes which layer
            // hides the other.
            switch(gameState)
            {
            case 1:
                drawUnits();
                break;

            case 2:
                drawUnits();
                if(dialogVisible)
                {
                    drawTextDialog();
                }
                drawSoftKeys(6, 7);
                break;

            case 3:
                drawUnits();
                break;

            case 4:
                drawUnits();
                if(dialogVisible)
                {
                    drawTextDialog();
                }
                drawSoftKeys(6, 7);
                break;

            case 5:
                drawUnits();
                if(modeIndex == 1 || modeIndex == 4)
                {
                    drawBonusIcons();
                } else
                if(modeIndex == 3)
                {
                    // The drag layer gets half of mode3PickCount; for example, a depth of 7 passes 3.
                    showBonusIcons(mode3PickCount == 0 ? 0 : mode3PickCount >> 1);
                }
                if(modeIndex != 2)
                {
                    drawIconAnim();
                }
                drawHud();
                // The cascade counter and the combo display share the same spot in the bottom
                // panel, so the counter is shown only when no combo is active. With
                // bottomBarHeight 48, its y is 320 - 48 + 24 = 296, minus half the font height,
                // which centres it vertically in the panel.
                if(cascade > 1 && !comboShown)
                {
                    String cascadeText = stringTable[140] + cascade;
                    graphics.setColor(0xffffff);
                    drawText(4, cascadeText, scoreX, 320 - bottomBarHeight + (bottomBarHeight >> 1) - (getFontHeight(4) >> 1), 17);
                }
                if(comboShown)
                {
                    int icon = 0;
                    // Combo colours 1 to 8 map to images 572 to 579 (571 plus the colour). Any
                    // other value leaves the image number at 0.
                    switch(comboColor)
                    {
                    case 1:
                        icon = 572;
                        break;

                    case 2:
                        icon = 573;
                        break;

                    case 3:
                        icon = 574;
                        break;

                    case 4:
                        icon = 575;
                        break;

                    case 5:
                        icon = 576;
                        break;

                    case 6:
                        icon = 577;
                        break;

                    case 7:
                        icon = 578;
                        break;

                    case 8:
                        icon = 579;
                        break;
                    }
                    String comboText = "x" + comboSize;
                    int iconW = getFrameWidth(icon);
                    // The icon, a gap of half an icon, and the "x" count are centred as one group
                    // on scoreX. With an icon 16 wide and text 20 wide, totalW is 44: the icon
                    // starts at scoreX - 22 and the text at scoreX + 2.
                    int totalW = measureText(4, comboText) + iconW + (iconW >> 1);
                    drawFrame(icon, scoreX - (totalW >> 1), 320 - bottomBarHeight + (bottomBarHeight >> 1), 6, 0);
                    drawText(4, comboText, scoreX - (totalW >> 1) + iconW + (iconW >> 1), 320 - bottomBarHeight + (bottomBarHeight >> 1) - (getFontHeight(4) >> 1), 17);
                }
                drawPopups();
                drawEmitters();
                if(!endDelayAActive && !endDelayBActive)
                {
                    int cursorCellIndex;
                    // Cells are numbered row * 7 + col on a seven-column board; row 2, col 3 gives
                    // 17.
                    int slideIndex = cursorCellIndex = cursorRow * 7 + cursorCol;
                    int flipShift = 0;
                    if(boardFlipped)
                    {
                        flipShift = 14;
                        // This simplifies to 55 - cursorCellIndex, so a flipped board reads the row
                        // table in mirror order and shifts the highlight down by 14 pixels. Cell
                        // 17 then uses cellY[38].
                        slideIndex = cursorCellIndex + 55 - cursorCellIndex * 2;
                    }
                    // The cursor image sits at the cell's column x and mirrored-or-not row y, plus
                    // that cell's own offsetY, so it follows a cell that is animating vertically.
                    drawFrame(744, cellX[cursorCellIndex] + gridLeft, cellY[slideIndex] + gridTop + flipShift + cells[cursorCellIndex].offsetY, 3, 0);
                    // The four markers use the same cell position but ignore the cell's offsetY.
                    // Each starts half a cell away from the centre (14 pixels when cellSize is
                    // 28) and moves inward as cursorMarkerOffset grows.
                    if(cursorMarkerActive)
                    {
                        int markerCell;
                        int markerSlide = markerCell = cursorRow * 7 + cursorCol;
                        int markerShift = 0;
                        if(boardFlipped)
                        {
                            markerShift = 14;
                            markerSlide = markerCell + 55 - markerCell * 2;
                        }
                        int markerX = cellX[markerCell] + gridLeft;
                        int markerY = cellY[markerSlide] + gridTop + markerShift;
                        drawFrame(745, (markerX - (cellSize >> 1)) + cursorMarkerOffset, markerY, 3, 0);
                        drawFrame(745, (markerX + (cellSize >> 1)) - cursorMarkerOffset, markerY, 3, 2);
                        drawFrame(745, markerX, (markerY - (cellSize >> 1)) + cursorMarkerOffset, 3, 1);
                        drawFrame(745, markerX, (markerY + (cellSize >> 1)) - cursorMarkerOffset, 3, 7);
                    }
                }
                // Mode 2 passes -1 for the first soft key instead of 46; the same -1 is used in
                // states 6 and 8.
                if(modeIndex == 2)
                {
                    drawSoftKeys(-1, 7);
                } else
                {
                    drawSoftKeys(46, 7);
                }
                break;

            case 6:
                if(modeIndex == 1 || modeIndex == 4)
                {
                    drawBonusIcons();
                } else
                if(modeIndex == 3)
                {
                    showBonusIcons(mode3PickCount == 0 ? 0 : mode3PickCount >> 1);
                }
                drawUnits();
                drawHud();
                drawPopups();
                drawEmitters();
                drawSoftKeys(-1, 7);
                break;

            case 7:
                if(modeIndex == 1 || modeIndex == 4)
                {
                    drawBonusIcons();
                } else
                if(modeIndex == 3)
                {
                    showBonusIcons(mode3PickCount == 0 ? 0 : mode3PickCount >> 1);
                }
                drawUnits();
                drawHud();
                if(dialogVisible)
                {
                    drawTextDialog();
                }
                drawSoftKeys(6, 7);
                break;

            case 8:
                if(modeIndex == 1 || modeIndex == 4)
                {
                    drawBonusIcons();
                } else
                if(modeIndex == 3)
                {
                    showBonusIcons(mode3PickCount == 0 ? 0 : mode3PickCount >> 1);
                }
                drawUnits();
                drawHud();
                drawPopups();
                drawEmitters();
                drawSoftKeys(-1, 7);
                break;

            case 9:
                if(modeIndex == 1 || modeIndex == 4)
                {
                    drawBonusIcons();
                } else
                if(modeIndex == 3)
                {
                    showBonusIcons(mode3PickCount == 0 ? 0 : mode3PickCount >> 1);
                }
                drawUnits();
                drawHud();
                if(dialogVisible)
                {
                    drawTextDialog();
                }
                // In state 9, a messageId of exactly 55 swaps the soft key pair from 6 and 7 to 3
                // and 4.
                if(messageId == 55)
                {
                    drawSoftKeys(3, 4);
                } else
                {
                    drawSoftKeys(6, 7);
                }
                break;
            }
        }
        // drawSprites is skipped only when something during this paint set spritesDrawn.
        if(!spritesDrawn)
        {
            drawSprites();
        }
        // This marks the frame as finished for the game loop and for waitForPaint().
        paintDone = true;
    }

    private static void waitForPaint()
    {
        // A false paintDone means a paint is already pending, so this returns at once instead of
        // queuing a second request.
        if(!paintDone)
        {
            return;
        }
        // Clearing repaintRequested stops the main loop from issuing its own repaint for a frame that this
        // call has just drawn.
        repaintRequested = false;
        waitingForPaint = true;
        instance.requestRepaint();
        // This spins with yields and no timeout until paint() sets paintDone. If the platform
        // never services the paint, the caller stays here.
        do
        {
            try
            {
                Thread.yield();
            }
            catch(Exception exception) { }
        } while(!paintDone);
        // Later paints go back to the normal menu and game branches.
        waitingForPaint = false;
    }

    public GameScreen()
    {
        // This constructor leaves midlet, instance and gameThread untouched, so static helpers
        // that use them would fail if only this one has run.
        super(false);
    }

    public GameScreen(GameMidlet gameMidlet)
    {
        super(false);
        midlet = gameMidlet;
        // Static code reaches repaint() through this single instance.
        instance = this;
        setFullScreenMode(true);
        // The thread is only created here; it runs run() once something else calls start().
        gameThread = new Thread(this);
    }

    private static boolean launchPlatformRequest(String url)
    {
        try
        {
            // platformRequest returns true when the MIDlet has to exit before the request can be
            // handled, and in that case the app is destroyed here.
            if(midlet.platformRequest(url))
            {
                destroyMidlet();
            }
            // The result is true whenever the request doesn't throw, whether or not the app was
            // destroyed.
            return true;
        }
        catch(Exception exception)
        {
            // A request that throws, for example because it is rejected or can't be handled, gives
            // false and leaves the app running.
            return false;
        }
    }

    public final void run()
    {
        // setupDone becomes true only after full initialisation. Because it is static, a later
        // run() that sees it set skips setup and goes straight to the menu.
        setupDone = false;
        scoreTableId = -1;
        // Starting with paintDone true lets the first requestRepaint and waitForPaint proceed as
        // if a previous frame had completed.
        paintDone = true;
        scrollMode = 0;
        startScroll(0, 0);
        scrollPos = 0;
        scrollAccumulator = 0;
        scrollBase = 0;
        message = null;
        try
        {
            // The resource holds 2352 raw bytes, then 2765 big-endian shorts, then 58 big-endian
            // ints, and must be read in that order. Any exception is swallowed, so a short or
            // missing resource leaves the later tables unset or partly filled while setup
            // continues.
            openResource("i", 0L);
            imageData = new byte[2352];
            readInput(0, 2352, imageData);
            stateFlags = new short[2765];
            for(int i = 0; i < 2765; i++)
            {
                stateFlags[i] = inputStream.readShort();
            }

            levelData = new int[58];
            for(int i = 0; i < 58; i++)
            {
                levelData[i] = inputStream.readInt();
            }

            closeInput();
        }
        catch(Exception exception) { }
        if(!setupDone)
        {
            timeBase = (int)System.currentTimeMillis();
            clock = 0;
            prevTime = 0;
            avgStep = 0;
            resetKeys();
            // A missing record or one whose length isn't exactly 5 is replaced by defaults, with
            // bytes 0 and 1 set to 1 and the rest set to 0.
            if((settingsBytes = loadRecord("ropt")) == null || settingsBytes.length != 5)
            {
                settingsBytes = new byte[5];
                for(int i = 0; i < 5; i++)
                {
                    settingsBytes[i] = 0;
                }

                settingsBytes[0] = 1;
                settingsBytes[1] = 1;
                settingsBytes[2] = 0;
            }
            // Whatever was stored, byte 0 is forced to 0. Byte 2, the stored volume, is kept in
            // savedVolume and then zeroed before the strings are loaded.
            settingsBytes[0] = 0;
            savedVolume = settingsBytes[2];
            settingsBytes[2] = 0;
            loadStrings(0);
            // The first frame shows the "please wait" box while the rest loads, and it gives
            // graphics its first value, which enterMenu draws with.
            showWaitBox = true;
            waitForPaint();
            sprites = new Sprite[10];
            drawOrder = new int[10];
            spriteCount = 0;
            focusedSprite = -1;
            highlightSprite = -1;
            flatMode = false;
            spritesSuspended = false;
            canMove = false;
            auxSprites = new Sprite2[10];
            auxSpriteCount = 0;
            ensureSelected(true);
            clearSprites();
            splashActive = true;
            pendingMenu = -1;
            splashReady = false;
            menuInitialized = false;
            selectedItem = -1;
            resumeMenu = -1;
            confirmActive = false;
            savedMenuEntry = -1;
            refreshUnlocked();
            animData = null;
            waveTable = null;
            cursorMarkerCurve = null;
            dialogOpenCurve = null;
            modeOneLevels = null;
            modeTwoLevels = null;
            modeThreeLevels = null;
            modeFourLevels = null;
            variantTable = null;
            menuMusicPlaying = true;
            progress = new byte[58];
            records = new int[79];
            (slideInCurve = new int[3])[0] = 150;
            slideInCurve[1] = -455;
            slideInCurve[2] = 0;
            (settleCurve = new int[4])[0] = 50;
            settleCurve[1] = 25;
            settleCurve[2] = -25;
            settleCurve[3] = 0;
            (slideOutCurve = new int[3])[0] = 150;
            slideOutCurve[1] = 0;
            slideOutCurve[2] = 455;
            (fadeTableA = new int[3])[0] = 900;
            fadeTableA[1] = 0;
            fadeTableA[2] = 255;
            (fadeTableB = new int[4])[0] = 250;
            fadeTableB[1] = 0;
            fadeTableB[2] = 255;
            fadeTableB[3] = 0;
            (fadeTableC = new int[3])[0] = 400;
            fadeTableC[1] = 0;
            fadeTableC[2] = 255;
            (fadeTableD = new int[3])[0] = 400;
            fadeTableD[1] = 255;
            fadeTableD[2] = 0;
            (popCurve = new int[5])[0] = 200;
            popCurve[1] = 255;
            popCurve[2] = -25;
            popCurve[3] = 25;
            popCurve[4] = 0;
            sceneryDirection = 1;
            menuSceneVisible = false;
            // Fixed-point sine table built by recurrence, one full turn in 512 steps
            short table[] = new short[512];
            // prev starts at 2^30, which is 1.0 in a 30-bit fraction, and cur holds the cosine of
            // one 512th of a turn in the same scale. Index 128, a quarter turn, gets 1024 as sine
            // 1.0 in a 10-bit fraction, and index 129 gets 1023.
            long prev = 1073741824L;
            long cur = 1073660973L;
            table[128] = 1024;
            table[129] = 1023;
            for(int i = 2; i < 128; i++)
            {
                // This applies the recurrence s(n+1) = 2cos(step)·s(n) − s(n−1), with the
                // multiplier holding 2cos(step) in the same fixed-point scale. Shifting right by
                // 20 turns a 30-bit fraction into a 10-bit one, so indices 128 to 255 hold the
                // falling quarter from 1024 towards 0.
                long next = (cur * 2147321946L >> 30) - prev;
                table[i + 128 & 0x1ff] = (short)(int)(next >> 20);
                prev = cur;
                cur = next;
            }

            // Mirrors that quarter as negative values into indices 257 to 384, so table[384]
            // becomes -1024. Index 256 is never written here and keeps its zero, which is sine 0
            // at half a turn.
            for(int i = 127; i >= 0; i--)
            {
                table[384 - i & 0x1ff] = (short)-table[i + 128 & 0x1ff];
            }

            // Fills indices 385 to 511 from the first quarter and, through the & 0x1ff wrap,
            // indices 0 to 127 from the negated third quarter. The final table holds about
            // 1024·sin(2πk/512), with table[0] = 0 and table[128] = 1024.
            for(int i = 255; i > 0; i--)
            {
                table[i + 384 & 0x1ff] = (short)-table[i + 128 & 0x1ff];
            }

            sineTable = table;
            sceneryPoints = new int[900];
            // Only the first 300 of the 900 entries are filled, as 100 triples: x below 240, y
            // below 960, and a value below 3.
            for(int i = 0; i < 300; i += 3)
            {
                sceneryPoints[i] = nextRandom() % 240;
                sceneryPoints[i + 1] = nextRandom() % 960;
                sceneryPoints[i + 2] = nextRandom() % 3;
            }

            if(!confirmActive)
            {
                requestSound(0);
            }
            scrollPresetIntro = 8320000;
            scrollPresetZero = 0;
            scrollPresetMenu = -2111488;
            scrollPresetWorlds = -3359744;
            scrollPresetLevels = -3840000;
            scrollSpeed = 2000;
            easedScrollPos = scrollPresetIntro;
            requestSound(0);
            wheelAngle = 0;
            wheelSpeed = 15;
            panelOffset = 300;
            pulseClock = 0;
            dialogInstant = false;
            dialogOpening = false;
            loadIntBlock(0, 102, 4, null);
            // Every slot is built and passed through initEmitter, with all zero arguments and
            // true, before the first frame, so the drawing code can index any of the 30 emitters.
            emitters = new Emitter[30];
            for(int i = 0; i < 30; i++)
            {
                emitters[i] = new Emitter();
                initEmitter(i, 0, 0, 0, 0, 0, true);
            }

            (popupRiseCurve = new int[5])[0] = 250;
            popupRiseCurve[1] = 0;
            popupRiseCurve[2] = 0;
            popupRiseCurve[3] = 60;
            popupRiseCurve[4] = 255;
            (popupMoveCurve = new int[5])[0] = 600;
            popupMoveCurve[1] = 255;
            popupMoveCurve[2] = 255;
            popupMoveCurve[3] = 100;
            popupMoveCurve[4] = 0;
            (popupXCurve = new int[5])[0] = 600;
            popupXCurve[1] = 255;
            popupXCurve[2] = 255;
            popupXCurve[3] = 210;
            popupXCurve[4] = 0;
            // All 60 popups start inactive, at the origin, with no text.
            popups = new TextLabel[60];
            for(int i = 0; i < 60; i++)
            {
                popups[i] = new TextLabel();
                popups[i].active = false;
                popups[i].kind = 0;
                popups[i].x = 0;
                popups[i].y = 0;
                popups[i].time = 0;
                popups[i].text = null;
            }

            sceneryScrollSpeed = 15360;
            sceneryTargetSpeed = 15360;
            popupsActive = false;
            splashMusicStarted = false;
            handIndex = 0;
            cellSize = 28;
            targetSlots = new int[56];
            topBarHeight = 33;
            bottomBarHeight = 48;
            // With cellSize 28, the grid is 7 · 28 + 8 = 204 wide and 8 · 28 = 224 tall.
            gridWidth = 7 * cellSize + 8;
            gridHeight = 8 * cellSize;
            // This centres the grid on x = 120; for a width of 204, it is 120 - 102 - 1 = 17.
            gridLeft = 120 - (gridWidth >> 1) - 1;
            gridTop = topBarHeight + 1;
            // The status line sits just above the top panel edge at 33, raised by the height of
            // font 4.
            hudTextY = topBarHeight - 1 - getFontHeight(4);
            getFontHeight(4);
            scoreX = 120;
            movesX = 210;
            levelX = 30;
            timeX = movesX;
            textBoxWidth = 162;
            // With a bottom panel of 48, the dialog text box is 320 - 48 - 78 = 194 tall.
            textBoxHeight = 320 - bottomBarHeight - 78;
            // The incoming-row icons sit a quarter cell below the grid: 34 + 224 + 7 = 265.
            bonusIconRevealY = gridTop + gridHeight + (cellSize >> 2);
            bonusIconX = gridLeft;
            bonusIconY = gridTop + gridHeight + (cellSize >> 2);
            keyGroupChars = loadBlock(0, 0, 51, null);
            keyGroupOffsets = loadBlock(0, 51, 11, null);
            loadFrameSet(0);
            // setupDone becomes true only once every table above exists, which marks setup as
            // complete for any later run().
            setupDone = true;
            setGameState(0);
            ready = true;
        }
        // Whether or not setup ran, every run starts in menu mode, with no modal prompt and no
        // forced repaint pending.
        gameRunning = false;
        inGame = false;
        waitingForPaint = false;
        repaintRequested = false;
        modalActive = false;
        showWaitBox = false;
        hidden = false;
        enterMenu();
        resetTimer();
        do
        {
            // A stop can arrive at any time, so gameThread is checked again after every step that
            // may block or take long.
            if(gameThread == null)
            {
                return;
            }
            // Cleared on every pass; if something sets it again during the pass, the idle wait at
            // the end of the loop becomes possible.
            idleAllowed = false;
            while(hidden)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception exception) { }
                if(gameThread == null)
                {
                    return;
                }
            }
            processKeys();
            updateTimer();
            if(gameThread == null)
            {
                return;
            }
            // Automatic paging runs only while scrollMode is odd. If the flag lists at
            // stateFlags[13..14] or [15..16] have an entry set, the view scrolls by frameDelta ·
            // 48 (96 for a delta of 2), but never before the first page or past the last.
            if(scrollMode != 0 && (scrollMode & 1) != 0)
            {
                if(isKeyHeld(131085) && !isScrolling() && (currentPage > 0 || scrollPos > 0))
                {
                    addScrollMomentum(-frameDelta * 48);
                }
                if(isKeyHeld(131087) && !isScrolling() && currentPage < pageCount - 1)
                {
                    addScrollMomentum(frameDelta * 48);
                }
            }
            // While a modal prompt is open, game logic and animation are frozen and the pass only
            // forces a repaint.
            if(modalActive)
            {
                repaintRequested = true;
            } else
            {
                if(aimed)
                {
                    resetFocus(-1);
                }
                updateKeyRepeat();
                updateScroll();
            }
            if(inGame)
            {
                // A false result from the game step ends the game: state is torn down and the loop
                // drops back into the same menu state set up at startup.
                if(!stepGame())
                {
                    if(gameThread == null)
                    {
                        return;
                    }
                    releaseBoard();
                    resetKeys();
                    gameRunning = false;
                    inGame = false;
                    repaintRequested = false;
                    enterMenu();
                    resetTimer();
                }
            } else
            if(!refreshMenu())
            {
                if(gameThread == null)
                {
                    return;
                }
                // A false result from the menu step hands over to the game. The first time, when
                // gameRunning is still false, a new game starts. Otherwise, the saved text layout is
                // rebuilt and the board and bar geometry saved with it are restored.
                repaintRequested = false;
                inGame = true;
                if(!gameRunning)
                {
                    confirmText = null;
                    resetKeys();
                    gameRunning = true;
                    initBoard();
                    // Only a new game restarts the game clock: a resumed game keeps it, because its
                    // cells, skills and play time hold ticks of that clock.
                    resetTimer();
                } else
                if(savedLayoutText != null)
                {
                    layoutText(savedLayoutX, savedLayoutFont, savedLayoutText, savedLayoutWidth, savedLayoutHeight, false, savedLayoutKeep);
                    dialogX = savedDialogX;
                    dialogY = savedDialogY;
                    dialogW = savedDialogW;
                    dialogH = savedDialogH;
                    textX = savedTextX;
                    textY = savedTextY;
                    // scrollMode is restored from savedScrollMode, so odd or even values again turn
                    // automatic paging on or off.
                    scrollMode = savedScrollMode;
                }
            }
            if(gameThread == null)
            {
                return;
            }
            updateCameraFollow();
            if(repaintRequested)
            {
                // The loop repeats until the paint has finished (paintDone) and no other code set
                // keyPending during the last yield. Because keyPending is cleared before each yield,
                // any such signal forces at least one more check.
                instance.requestRepaint();
                do
                {
                    keyPending = false;
                    try
                    {
                        Thread.yield();
                    }
                    catch(Exception exception) { }
                } while(!paintDone || keyPending);
                repaintRequested = false;
            } else
            {
                if(gameThread == null)
                {
                    return;
                }
                try
                {
                    Thread.yield();
                }
                catch(Exception exception) { }
            }
            // The single & operators evaluate all three tests. The thread may block for up to 10 s
            // on waitLock, but only in menu mode, when idleAllowed was set during this pass, and
            // after more than 10 s since lastInputTime.
            if(!inGame & idleAllowed & lastInputTime + 10000 < (int)System.currentTimeMillis())
            {
                synchronized(waitLock)
                {
                    try
                    {
                        waitLock.wait(10000L);
                    }
                    catch(Exception exception)
                    {
                        // lastInputTime is refreshed only when the wait is interrupted, so after an
                        // uninterrupted timeout the next qualifying pass waits again.
                        lastInputTime = (int)System.currentTimeMillis();
                    }
                }
            }
        } while(true);
    }

    public static void stopGame()
    {
        // Nulling the field is the only stop signal. run() may still be sleeping or waiting for up
        // to 10 s and returns at its next check.
        gameThread = null;
        stopAllClips();
        releaseResources();
    }

    /**
     * Closes every prefetched clip player and the shared player, so the MIDlet can exit without
     * audio resources held.
     */
    private static void releaseResources()
    {
        if(soundSlots != null)
        {
            for(int idx = 0; idx < soundSlots.length; idx++)
            {
                if(soundSlots[idx] instanceof Player)
                {
                    ((Player)soundSlots[idx]).close();
                }
                soundSlots[idx] = null;
            }
        }
        if(audioPlayer != null)
        {
            audioPlayer.close();
            audioPlayer = null;
        }
    }

    private static void destroyMidlet()
    {
        // destroyApp(false) is called directly on the stored midlet, so this depends on the midlet
        // constructor having run.
        midlet.destroyApp(false);
    }

    private static void returnToMenu()
    {
        // Only menu mode and audio are reset here; gameRunning keeps its value, so leaving the menu
        // afterwards may take run()'s resume branch rather than starting a new game.
        stopAllClips();
        inGame = false;
        enterMenu();
    }

    /*
     * Runs the front-end menu system of a game canvas. Menus and their items are tables stored in the
     * stateFlags short array, and the open menus form a stack of menu ids. handleMenuKey sends each key
     * to a handler chosen by the top menu's type. activateItem then uses each item's type to open a
     * submenu, change a setting, run a built-in command or start a game mode. Items flagged in their
     * table open a confirmation dialog first, and that dialog is resolved by commands 14 and 15.
     * Drawing helpers render text pages, soft keys, arrows, the scroll bar and the title from this
     * shared static state.
     */

    /*
     * Every field and method is static, so all screens share one copy of the state, and the methods
     * pass most of their data through these fields instead of parameters.
     */


    /**
     * Frees the decoded frames of every frame set from 1 to 12 except keep, so loadFrameSet(keep)
     * has the memory. Set 0 is loaded once at startup and stays.
     */
    private static void freeImages(int keep) {
        for (int set = 1; set <= 12; set++) {
            if (set == keep) {
                continue;
            }
            for (int slot = stateFlags[827 + set]; slot < stateFlags[828 + set]; slot++) {
                frameImages[slot] = null;
            }
        }
    }

    /**
     * Builds the menu stack from scratch. The splash path reloads image set 1, turns music off and
     * offers item 9's confirmation. A running game gets its resume menu or menu 2. Otherwise the
     * front-end images and one-time state are set up and the root menu is pushed, followed by any
     * pending menu and, for a locked copy, menu 7 or menu 15.
     */
    private static void enterMenu() {
        if (splashActive) {
            freeImages(1);
            loadFrameSet(1);
            settingsBytes[0] = 0;
            confirmOrProceed(9);
            return;
        }
        // A stackTop of -1 marks an empty stack, so the next pushMenu starts at slot 0 without
        // saving a selection.
        exitRequested = false;
        stackTop = -1;
        if (gameRunning) {
            if (resumeMenu != -1) {
                pushMenu(resumeMenu);
                resumeMenu = -1;
            } else {
                pushMenu(2);
            }
            stopAllClips();
            return;
        }
        freeImages(2);
        loadFrameSet(2);
        if (!menuInitialized) {
            // Slot 1942 is swapped. While locked it is forced to 23 and its previous value is kept
            // in savedMenuEntry. Once unlocked, the kept value is put back.
            if (23 != stateFlags[1942]) {
                savedMenuEntry = stateFlags[1942];
            } else if (savedMenuEntry == -1) {
                savedMenuEntry = 23;
            }
            if (!unlocked) {
                stateFlags[1942] = 23;
            } else {
                stateFlags[1942] = savedMenuEntry;
            }
            if (!unlocked) {
                // Both inserts land right after item 20 in the root menu, so inserting 16 and then
                // 18 leaves the order 20, 18, 16.
                insertMenuItem(0, 16, 20);
            } else {
                stateFlags[1893] = 2;
            }
            insertMenuItem(0, 18, 20);
            firstMenuEntry = true;
            if (unlocked) {
                stateFlags[1941] = 0;
            }
            if (!menuInitialized) {
                quicksaveChecked = false;
                menuState = -1;
                scrollSpeed = 4000;
                menuSceneVisible = true;
                loadProgress();
                pendingItem = 0;
                shownItem = 0;
                targetItem = 0;
                slideTime = 0;
                slideDirection = 0;
                skipEntrySlide = false;
                curveState = -1;
                slidePhase = 0;
                currentWorld = progress[0];
                levelCursor = 0;
                chosenItem = 0;
                slideOffset = 0;
                backScreen = 0;
                revealShown = false;
                bonusRunning = false;
                unlockTimer = 0;
                if (!splashMusicStarted) {
                    if (settingsBytes[0] != 0) {
                        if (!menuMusicPlaying) {
                            playClip(4, 0);
                            menuMusicPlaying = true;
                        }
                    } else {
                        menuMusicPlaying = false;
                    }
                }
                // All 57 progress counters are zeroed on each first initialisation.
                eventFlags = new int[57];
                for (int index = 0; index < 57; index++) {
                    eventFlags[index] = 0;
                }
                // The dialog opening curve is read from block 0 once and kept for all later menu
                // entries.
                if (dialogOpenCurve == null) {
                    dialogOpenCurve = loadIntBlock(0, 62, 40, null);
                }
                menuInitialized = true;
            }
        }
        // The root menu always sits at depth 0, so back at that depth exits or resumes instead of
        // popping.
        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
        // On the first entry a locked copy is shown menu 15 once. On every later entry a locked
        // copy is sent to menu 7.
        if (!firstMenuEntry) {
            if (!unlocked) {
                pushMenu(7);
                return;
            }
        } else {
            if (!unlocked && firstMenuEntry) {
                pushMenu(15);
            }
            firstMenuEntry = false;
        }
    }

    /**
     * Checks the current menu before drawing and returns false only while the menu is closing. On
     * the splash screen the first call resets the timer and, if music is on, starts the menu
     * music. It then marks the splash as ready so the continue key is accepted.
     */
    private static boolean refreshMenu() {
        if (splashActive) {
            if (!splashReady && !confirmActive) {
                splashTimer = 0;
                if (settingsBytes[0] != 0) {
                    playClip(4, 0);
                    splashMusicStarted = true;
                    menuMusicPlaying = true;
                }
                splashReady = true;
            }
            repaintRequested = true;
            return true;
        }
        if (exitRequested) {
            return false;
        }
        // keep the selected entry inside the visible window
        while (firstVisibleItem > selectedItem) {
            firstVisibleItem--;
        }
        // For example, with firstVisibleItem 0, visibleItemCount 7 and selectedItem 9, the window
        // advances to start at 3 and shows items 3 to 9.
        while (firstVisibleItem + visibleItemCount <= selectedItem) {
            firstVisibleItem++;
        }
        measureMenu();
        repaintRequested = true;
        return true;
    }

    // Returns false when a confirmation dialog was opened instead of running the item.
    private static boolean confirmOrProceed(int itemId) {
        // The clip is reset to the whole 240 by 320 area before the dialog text is laid out.
        setClip(0, 0, 240, 320);
        // The item's value short doubles as the confirmation flag, and a value of 1 asks before
        // running. While a dialog is already open the check is skipped, which is what lets command
        // 14 re-run the confirmed item.
        short needsConfirm = stateFlags[1827 + ((itemId << 2) + 1)];
        if (!confirmActive && needsConfirm == 1) {
            confirmActive = true;
            confirmItem = itemId;
            // The scroll of the page behind the dialog is saved so commands 14 and 15 can restore
            // it.
            savedScrollMode = scrollMode;
            // Items 26 and 32 have their own question strings. Any other item puts its label
            // string into the token of string 5.
            if ((confirmText = itemId == 26 ? stringTable[93] : itemId == 32 ? stringTable[90] : null) == null) {
                confirmText = replacePlaceholder(stringTable[5], stringTable[stateFlags[1827 + ((itemId << 2) + 3)]], 1);
            }
            layoutText(4, "\u0016" + confirmText, 39, layoutHeight(), 162, 265 - layoutHeight(), 0, 0, 15,
                    false);
            setScrollMode(-1, false);
            // The dialog opens on its first option, and handleMenuKey keeps the option between 0
            // and confirmOptionCount - 1.
            confirmSelection = 0;
            return false;
        }
        return true;
    }

    /**
     * Runs an item according to the type in its table record. Type 1 opens the submenu named by
     * its value, 4 flips the setting byte it names, 5 changes a setting by an amount set by the
     * action, 2 runs a built-in command and 3 starts a game mode. Action 1 means select, while 2
     * and 3 come from the two adjust keys. Commands and game modes pass through confirmOrProceed,
     * so a flagged item only opens the dialog on its first call.
     */
    private static void activateItem(int itemId, int action) {
        short itemType = stateFlags[1827 + (itemId << 2)];
        short itemValue = stateFlags[1827 + ((itemId << 2) + 1)];
        int currentAction = action;
        int currentItem = itemId;
        // Items 16 and 17 run the current menu's action, and item 18 opens the link. This happens
        // in addition to whatever their type does.
        if (currentAction == 1) {
            if (currentItem == 16 || currentItem == 17) {
                runMenuAction(menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0);
            }
            if (currentItem == 18) {
                openLink();
            }
        }
        if (itemType == 1 && action == 1) {
            pushMenu(itemValue);
        }
        if (itemType == 4 && action == 1) {
            // Toggle settings hold 0 or 1, so 1 minus the byte flips the value, and the change is
            // saved at once.
            settingsBytes[itemValue] = (byte) (1 - settingsBytes[itemValue]);
            saveOptions();
            if (itemValue == 0) {
                stopAllClips();
            }
            // Switching vibration on gives a short vibration as feedback.
            if (itemValue == 1 && settingsBytes[1] != 0) {
                vibrate(200);
            }
            updateMenuMusic(itemValue);
        }
        if (itemType == 5) {
            if (action == 1) {
                // Selecting passes 100, while the adjust keys pass +1 and -1.
                adjustVolume(itemValue, 100);
            }
            if (action == 2) {
                adjustVolume(itemValue, 1);
            }
            if (action == 3) {
                adjustVolume(itemValue, -1);
            }
            // All clips stop only when the music setting is 0 after the adjustment.
            if (itemValue == 0 && settingsBytes[itemValue] == 0) {
                stopAllClips();
            }
            saveOptions();
            updateMenuMusic(itemValue);
        }
        if (itemType == 2 && action == 1 && confirmOrProceed(itemId)) {
            if (itemId == 11) {
                exitRequested = true;
            }
            if (itemId == 5) {
                destroyMidlet();
            }
            if (itemId == 13) {
                popMenu();
            }
            if (itemId == 14) {
                // Command 14 confirms. The stored item is run again while confirmActive is still
                // true, so confirmOrProceed lets it through instead of reopening the dialog. Only
                // after that is the flag cleared and the page scroll restored.
                if (confirmItem != -1) {
                    activateItem(confirmItem, 1);
                    confirmActive = false;
                    setScrollMode(savedScrollMode, false);
                } else {
                    confirmActive = false;
                }
            }
            // Command 15 cancels. It closes the dialog and, when an item was pending, restores the
            // page scroll.
            if (itemId == 15) {
                confirmActive = false;
                if (confirmItem != -1) {
                    setScrollMode(savedScrollMode, false);
                }
            }
            if (itemId == 7) {
                // Wiping progress clears all five save slots and deletes both record stores.
                // scoreTableId is restored afterwards so the slot held before the wipe stays
                // selected; the table in memory is the last one reset, so it is dropped and
                // that slot is read again when next used.
                int savedSlot = scoreTableId;
                for (int slot = 0; slot < 5; slot++) {
                    resetScores(slot);
                }
                scoreTableId = savedSlot;
                clearScores();
                deleteRecord("savegame");
                deleteRecord("defaultname");
                resetProgress();
                saveProgress();
                currentWorld = 0;
                levelCursor = 0;
            }
            if (itemId == 9) {
                // The volume kept at startup in savedVolume becomes setting 2 again, with 48
                // used when none was kept. Music is switched on, the volume is applied to the
                // players and the sound banks are loaded.
                settingsBytes[2] = savedVolume;
                if (settingsBytes[2] == 0) {
                    settingsBytes[2] = 48;
                }
                settingsBytes[0] = 1;
                setVolume(settingsBytes[2]);
                loadSounds();
            }
        }
        if (itemType == 3 && action == 1 && confirmOrProceed(itemId)) {
            handleEvent(itemId);
        }
    }

    /**
     * Handles one key event. An open confirmation dialog or the splash screen takes every key.
     * Otherwise menuType picks the handler: list menus move and activate items, text menus turn
     * pages, and level-select menus steer their own cursors. Keys those handlers do not consume
     * reach the back-key handling at the end.
     */
    private static void handleMenuKey(int key) {
        if (exitRequested) {
            return;
        }
        if (confirmActive) {
            if (keyMatches(key, 196625)) {
                playClip(1, 1);
                activateItem(14, 1);
            }
            if (keyMatches(key, 43)) {
                playClip(1, 1);
                activateItem(15, 1);
            }
            // Up and down move the dialog option and clamp it to the range 0 to confirmOptionCount
            // - 1.
            if (keyMatches(key, 131085) && --confirmSelection < 0) {
                confirmSelection = 0;
            }
            if (keyMatches(key, 131087) && ++confirmSelection >= confirmOptionCount - 1) {
                confirmSelection = confirmOptionCount - 1;
            }
            return;
        }
        if (splashActive) {
            // The splash ignores keys until refreshMenu marks it ready. The continue key then
            // builds the real menu and clears pending keys, so the same press does not act on the
            // new menu.
            if (splashReady && keyMatches(key, 262166)) {
                splashActive = false;
                enterMenu();
                resetKeys();
            }
            return;
        }
        switch (menuType) {
            case 0:
            case 5:
                {
                    int step = 0;
                    if (keyMatches(key, 131085)) {
                        step = -1;
                        playClip(2, 1);
                    }
                    if (keyMatches(key, 131087)) {
                        step = 1;
                        playClip(2, 1);
                    }
                    // move on until an enabled entry is reached
                    while (step != 0) {
                        blinkOn = true;
                        blinkTime = smoothTime;
                        // Moving past either end wraps, so up from item 0 selects itemCount - 1.
                        // The loop keeps stepping while the reached item's state is nonzero, which
                        // skips disabled entries.
                        if ((selectedItem += step) < 0) {
                            selectedItem = itemCount - 1;
                        }
                        if (selectedItem >= itemCount) {
                            selectedItem = 0;
                        }
                        if (stateFlags[1827 + ((menuItems[selectedItem] << 2) + 2)] == 0) {
                            step = 0;
                        }
                    }
                    int itemId = menuItems[selectedItem];
                    // Only the select key and the two adjust keys activate an item. Any other key
                    // just leaves the selection where it moved.
                    if (!keyMatches(key, 196625) && !keyMatches(key, 131098) && !keyMatches(key, 131100)) {
                        break;
                    }
                    int action = 1;
                    if (keyMatches(key, 196625)) {
                        playClip(1, 1);
                    } else if (keyMatches(key, 131098)) {
                        action = 2;
                    } else if (keyMatches(key, 131100)) {
                        action = 3;
                    }
                    activateItem(itemId, action);
                    break;
                }
            case 1:
                {
                    // Menus 6, 7 and 8 share handlePageKeys. Menu 15 pages the same way inline but
                    // runs its action and closes on select. Other text menus leave handled false
                    // and fall through to the back key.
                    int menuId = menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0;
                    boolean handled;
                    if (menuId == 7) {
                        handlePageKeys(key, menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0);
                        handled = true;
                    } else if (menuId == 6) {
                        handlePageKeys(key, menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0);
                        handled = true;
                    } else if (menuId == 8) {
                        handlePageKeys(key, menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0);
                        handled = true;
                    } else if (menuId == 15) {
                        if (keyMatches(key, 131087)) {
                            if (currentPage < pageCount - 1) {
                                scrollPage(2);
                            }
                        } else if (keyMatches(key, 131085)) {
                            if (currentPage > 0 || scrollPos > 0) {
                                scrollPage(4);
                            }
                        } else if (keyMatches(key, 43)) {
                            popMenu();
                        } else if (keyMatches(key, 196625)) {
                            runMenuAction(menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0);
                            popMenu();
                        }
                        handled = true;
                    } else {
                        handled = false;
                    }
                    if (handled) {
                        return;
                    }
                    break;
                }
            // Level-select menus ignore key input while bonusRunning is set, but up and down still
            // restart the selection highlight below.
            case 2:
                if (stackTop >= 0) {
                    int menuId = menuStack[stackTop];
                    if (!bonusRunning) {
                        boolean leftPressed = keyMatches(key, 131076);
                        boolean rightPressed = keyMatches(key, 131078);
                        switch (menuId) {
                            case 14:
                                // moveSelection reports when left or right changed targetItem,
                                // and the new value then becomes the chosen level.
                                if (moveSelection(leftPressed, rightPressed)) {
                                    currentWorld = targetItem;
                                }
                                if (keyMatches(key, 43)) {
                                    popMenu();
                                }
                                break;
                            case 22:
                                // A level can be started only when the first progress entry has
                                // reached shownItem.
                                if ((keyMatches(key, 44) || keyMatches(key, 131083)) && progress[0] >= shownItem) {
                                    playClip(1, 1);
                                    currentWorld = shownItem;
                                    pushMenu(23);
                                }
                                if (moveSelection(leftPressed, rightPressed)) {
                                    currentWorld = targetItem;
                                }
                                if (keyMatches(key, 43)) {
                                    popMenu();
                                }
                                break;
                            case 23:
                                if (keyMatches(key, 44) || keyMatches(key, 131083)) {
                                    // While a popup is shown, the confirm key only closes it and
                                    // resets the scroll. Otherwise it prepares and starts the
                                    // chosen level at the selected grid cell.
                                    if (findPendingIndex() != -1) {
                                        clearMessageStates();
                                        setScrollMode(0, true);
                                    } else {
                                        playClip(1, 1);
                                        clearSprites();
                                        startVariantGame(currentWorld, levelCursor);
                                    }
                                }
                                if (keyMatches(key, 43) && findPendingIndex() == -1) {
                                    levelCursor = 0;
                                    skipEntrySlide = true;
                                    popMenu();
                                }
                                if (keyMatches(key, 131078) && findPendingIndex() == -1) {
                                    playClip(1, 1);
                                    int canMove = 0;
                                    // Moving right needs allUnlocked or a cursor below 0, plus an
                                    // available current cell, and the cursor stops at 7.
                                    if (allUnlocked || levelCursor + 1 < 1) {
                                        canMove = 1;
                                    }
                                    if (isUnlocked(targetItem, levelCursor) && canMove != 0 && ++levelCursor > 7) {
                                        levelCursor = 7;
                                    }
                                }
                                if (keyMatches(key, 131076) && findPendingIndex() == -1) {
                                    playClip(1, 1);
                                    if (--levelCursor < 0) {
                                        levelCursor = 0;
                                    }
                                }
                                if (keyMatches(key, 131072) && findPendingIndex() == -1) {
                                    playClip(1, 1);
                                    // Up moves back a row of four and only from the lower row, for
                                    // example cell 6 to cell 2. Down does the reverse when allowed
                                    // and cell levelCursor + 3 is available.
                                    if (levelCursor > 3) {
                                        levelCursor -= 4;
                                    }
                                }
                                if (keyMatches(key, 131074) && findPendingIndex() == -1) {
                                    playClip(1, 1);
                                    int canMove = 1;
                                    if (!allUnlocked && levelCursor + 4 < 1) {
                                        canMove = 0;
                                    }
                                    if (isUnlocked(targetItem, levelCursor + 3) && canMove != 0 && levelCursor < 4) {
                                        levelCursor += 4;
                                    }
                                }
                                break;
                            case 24:
                                if (moveSelection(leftPressed, rightPressed)) {
                                    // Menu 24 applies the browsed level at once instead of storing
                                    // it as the chosen level.
                                    chosenItem = targetItem;
                                    showHint();
                                }
                                if (keyMatches(key, 43)) {
                                    popMenu();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The return below keeps level-select menus out of the generic back handling.
                if (keyMatches(key, 131085) || keyMatches(key, 131087)) {
                    blinkOn = true;
                    blinkTime = smoothTime;
                }
                return;
            default:
                break;
        }
        // Back at the root menu runs item 11 while a game runs and item 5 otherwise. Deeper menus
        // run item 13, which pops one level.
        if (keyMatches(key, 43)) {
            playClip(0, 1);
            if (stackTop == 0) {
                if (gameRunning) {
                    activateItem(11, 1);
                    return;
                }
                activateItem(5, 1);
                return;
            }
            activateItem(13, 1);
        }
    }

    /**
     * Rebuilds the top menu's state from its table. It sets the type, title and visible row count,
     * then either lays out a text menu's text or fills the list of shown item ids. The high bit of
     * the type short is masked off before use.
     */
    private static void buildMenu() {
        int menuId = menuStack[stackTop];
        short menuOffset = stateFlags[menuId + 1801];
        menuType = (short) (stateFlags[1677 + menuOffset] & ~0x8000);
        menuTitle = stateFlags[1677 + (menuOffset + 1)];
        itemCount = 0;
        firstVisibleItem = 0;
        setScrollMode(0, false);
        // Rows use the font line height, or 30 for menu type 5. For example, a header of 40 pixels
        // with 30-pixel rows gives (265 - 40) / 30 = 7 visible rows.
        int lineHeight = getFontHeight(4);
        if (menuType == 5) {
            lineHeight = 30;
        }
        visibleItemCount = (265 - layoutHeight()) / lineHeight;
        while (firstVisibleItem > selectedItem) {
            firstVisibleItem--;
        }
        while (firstVisibleItem + visibleItemCount <= selectedItem) {
            firstVisibleItem++;
        }
        boolean isTextMenu;
        // Menus 7 and 15 show fixed text and skip the item list entirely.
        if (menuId == 7) {
            showMenuText(stringTable[28] + " " + stringTable[25]);
            isTextMenu = true;
        } else if (menuId == 15) {
            showMenuText(stringTable[88]);
            isTextMenu = true;
        } else {
            isTextMenu = false;
        }
        if (isTextMenu) {
            handleStateChange(menuId);
            return;
        }
        if (menuType == 5) {
            visibleItemCount = (265 - layoutHeight()) / 30;
        } else {
            visibleItemCount = (265 - layoutHeight()) / getFontHeight(4);
        }
        if (menuType != 0 && menuType != 5) {
            if (menuType == 1) {
                String text = "";
                short contentType = stateFlags[1677 + (menuOffset + 2)];
                short contentId = stateFlags[1677 + (menuOffset + 3)];
                // Content kind 1 is a string id, with string 79 appended for menu 3. Kind 2
                // formats a value id below 256. Kind 3 builds special texts: id 104 fills in stat
                // values 14 to 17, and id 51 uses string 55.
                switch (contentType) {
                    case 1:
                        text = stringTable[contentId];
                        if (menuId == 3) {
                            text = text + "\n\n" + stringTable[79];
                        }
                        break;
                    case 2:
                        if (contentId < 256) {
                            text = serializeScores(contentId);
                        }
                        break;
                    case 3:
                        if (contentId < 256) {
                            if (contentId == 104) {
                                String[] values = {"" + records[14],
                                        "" + records[15],
                                        "" + records[16],
                                        "" + records[17]};
                                text = replacePlaceholders(stringTable[104], values);
                                break;
                            }
                            text = contentId == 51 ? stringTable[55] : "";
                        }
                        break;
                    default:
                        break;
                }
                layoutText(4, text, 39, layoutHeight(), 162, 265 - layoutHeight(), 0, 0, 15, false);
                setScrollMode(-1, false);
                // A text menu counts as a single item.
                itemCount++;
            }
        } else {
            int firstEnabled = -1;
            // Entries start three shorts into the menu record. Entries of -1 and items in state 2
            // are left out, and the first item in state 0 is remembered as the fallback selection.
            for (int entry = 3; entry < stateFlags[1677 + (menuOffset + 2)] + 3; entry++) {
                short entryItem;
                if ((entryItem = stateFlags[1677 + (menuOffset + entry)]) != -1 && stateFlags[1827 + ((entryItem << 2) + 2)] != 2) {
                    menuItems[itemCount] = entryItem;
                    if (firstEnabled == -1 && stateFlags[1827 + ((entryItem << 2) + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // If the restored selection points at an item that is not in state 0, the first
            // enabled item is selected instead.
            if (stateFlags[1827 + ((menuItems[selectedItem] << 2) + 2)] != 0 && firstEnabled > -1) {
                selectedItem = firstEnabled;
            }
        }
        handleStateChange(menuId);
        measureMenu();
    }

    /**
     * Saves the current selection, stacks the new menu and starts it at item 0. menuStack has five
     * slots, so at most five menus can be open at once.
     */
    private static void pushMenu(int menuId) {
        if (stackTop >= 0) {
            selectionStack[stackTop] = selectedItem;
        }
        stackTop++;
        menuStack[stackTop] = menuId;
        selectedItem = 0;
        buildMenu();
    }

    /**
     * stackTop must be at least 1, because the restored selection is read at the new depth. The
     * back-key handling sends depth 0 elsewhere.
     */
    private static void popMenu() {
        stackTop--;
        selectedItem = selectionStack[stackTop];
        buildMenu();
    }

    /**
     * Returns the item's 0-based position in the menu's entry list, or -1 when it is absent.
     */
    private static int indexOfMenuItem(int menuId, int itemId) {
        short menuOffset = stateFlags[menuId + 1801];
        for (int index = 0; index < stateFlags[1677 + (menuOffset + 2)]; index++) {
            if (stateFlags[1677 + (menuOffset + 3 + index)] == itemId) {
                return index;
            }
        }
        return -1;
    }

    // Places the item in the root menu at the slot of the entry that follows item 20,
    // shifting the later entries down by one.
    private static void insertMenuItem(int menuId, int itemId, int anchorItem) {
        int anchorIndex = indexOfMenuItem(0, 20);
        short rootOffset = stateFlags[1801];
        // Entries begin at offset 3, so offset 4 plus the anchor's position reads the entry right
        // after the anchor.
        short nextItem = stateFlags[1677 + (rootOffset + 4 + anchorIndex)];
        int insertIndex = indexOfMenuItem(0, nextItem);
        short menuOffset = stateFlags[1801];
        // Entries are copied one place down, from the end back to the insertion point, and the
        // count is not raised, so the last entry's old value is lost. For entries 20, A, B, C: A
        // sits at 1, the loop gives 20, A, A, B, and the final write makes it 20, new, A, B.
        for (int index = stateFlags[1677 + (menuOffset + 2)] - 1; index > insertIndex; index--) {
            stateFlags[1677 + (menuOffset + index + 3)] = stateFlags[1677 + (menuOffset + index + 2)];
        }
        stateFlags[1677 + (menuOffset + insertIndex + 3)] = (short) itemId;
    }

    /**
     * Paging keys for text menus. Down turns a page while more remain, up works while not at the
     * start, back closes the menu, and select runs the action of menus 6, 7 and 8, closing menu 7
     * afterwards. Down or up at the limit does nothing.
     */
    private static void handlePageKeys(int key, int menuId) {
        if (keyMatches(key, 131087)) {
            if (currentPage < pageCount - 1) {
                scrollPage(2);
                return;
            }
        } else if (keyMatches(key, 131085)) {
            if (currentPage > 0 || scrollPos > 0) {
                scrollPage(4);
                return;
            }
        } else {
            if (keyMatches(key, 43)) {
                popMenu();
                return;
            }
            if (keyMatches(key, 196625)) {
                int currentMenu = menuId;
                if (menuId == 6 || currentMenu == 7 || currentMenu == 8) {
                    runMenuAction(currentMenu);
                }
                if (currentMenu == 7) {
                    popMenu();
                }
            }
        }
    }

    /**
     * Lays out the text in the 162-pixel-wide area below the header and notifies handleStateChange for
     * the top menu before setting the scroll.
     */
    private static void showMenuText(String text) {
        layoutText(4, text, 39, layoutHeight(), 162, 265 - layoutHeight(), 0, 0, 15, true);
        handleStateChange(menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0);
        setScrollMode(-1, false);
    }

    /**
     * Draws a text menu: the background, the visible text in white, the soft-key labels and the
     * scroll arrows. Menus 1 and 3 show labels 30 and 31, menu 10 shows 86 and 87, and every other
     * menu shows only 26 on the left.
     */
    private static void drawTextPage(int menuId) {
        int rightLabel = -1;
        drawScene();
        graphics.setColor(16777215);
        // Shifting scrollPos right by 10 turns the fixed-point scroll into whole pixels.
        drawTextBlock(textFont, textX, textY, scrollPos >> 10);
        int leftLabel;
        if (menuId != 1 && menuId != 3) {
            leftLabel = 26;
        } else {
            leftLabel = 30;
            rightLabel = 31;
        }
        if (menuId == 10) {
            leftLabel = 86;
            rightLabel = 87;
        }
        drawSoftKeys(leftLabel, rightLabel);
        drawScrollArrows(currentPage > 0 || scrollPos > 0, currentPage < pageCount - 1);
    }

    private static void openLink() {
        // The URL comes from string 85 of the loaded language.
        String link = stringTable[85];
        // drop the quote characters around the text
        for (int index = 0; index < link.length(); index++) {
            if (link.charAt(index) == '"') {
                link = link.substring(0, index) + link.substring(index + 1, link.length() - index - 1);
            }
        }
        launchPlatformRequest(link);
    }

    /**
     * Menu 8 opens the link. Every other menu asks GameMidlet to unlock and then reads the unlock
     * state back at once.
     */
    private static void runMenuAction(int menuId) {
        if (menuId == 8) {
            openLink();
            return;
        }
        GameMidlet.instance.requestUnlock();
        refreshUnlocked();
    }

    private static void refreshUnlocked() {
        unlocked = GameMidlet.instance.isUnlocked();
    }

    private static void measureMenu() {
        if (menuType == 0 || menuType == 5) {
            getFontHeight(4);
            layoutHeight();
        }
    }

    private static void drawScrollArrows(boolean showUp, boolean showDown) {
        // The arrows are hidden together with the soft keys.
        if (showWaitBox) {
            return;
        }
        drawArrows(showUp, showDown);
    }

    /**
     * Draws a capsule-shaped thumb at x 228: a 10-pixel circle at each end, joined by a rectangle
     * offset by half a circle. The track is 10 pixels shorter than the text area so the end
     * circles fit. The length rounds up: with a 215-pixel track, position 2, visible 5 and total
     * 10, the top is 43 and the length is 107 plus 1 for the remainder, giving 108. total must be
     * above 0.
     */
    private static void drawScrollBar(int position, int visible, int total) {
        graphics.setColor(6974058);
        int trackHeight = 265 - layoutHeight() - 10;
        int thumbTop = trackHeight * position / total;
        int thumbLength = trackHeight * visible / total + (trackHeight * visible % total == 0 ? 0 : 1);
        graphics.fillArc(228, layoutHeight() + thumbTop, 10, 10, 0, 360);
        graphics.fillArc(228, layoutHeight() + thumbTop + thumbLength, 10, 10, 0, 360);
        graphics.fillRect(228, layoutHeight() + thumbTop + 5, 10, thumbLength);
    }

    /**
     * Draws the left and right labels at the bottom corners. -1 means no label, and
     * drawKeyIcon can blank either side.
     */
    private static void drawSoftKeys(int leftLabel, int rightLabel) {
        if (showWaitBox) {
            return;
        }
        if (drawKeyIcon(true, leftLabel)) {
            leftLabel = -1;
        }
        if (drawKeyIcon(false, rightLabel)) {
            rightLabel = -1;
        }
        graphics.setColor(11184810);
        if (leftLabel != -1) {
            drawText(4, stringTable[leftLabel], 3, 319, 36);
        }
        if (rightLabel != -1) {
            drawText(4, stringTable[rightLabel], 237, 319, 40);
        }
    }

    /**
     * Draws the title string set by buildMenu at x 120 of the 240-pixel-wide screen.
     */
    private static void drawMenuTitle() {
        graphics.setColor(16501760);
        drawText(5, stringTable[menuTitle], 120, 10, 17);
    }

    /*
     * Draws the game's menu screens and handles focus navigation between on-screen sprites, using only
     * static state shared through one canvas instance. drawMenuScreen picks a layout from confirmActive,
     * splashActive, the top of menuStack and menuType, then reads menu rows from stateFlags and
     * labels from stringTable. adjustVolume changes settingsBytes, which the menus display. Direction
     * keys reach handleMovement directly or through the updateKeyRepeat key-repeat timer. handleMovement
     * first measures gaps around fixed sprites into shared fields, which spriteScreenX/Y then read
     * while pickCloser and compareProximity choose the sprite to focus next.
     */


   /**
    * Always resets the clip to the full 240x320 screen first, so no clip left by earlier drawing
    * carries over. Text and splash screens return early, and dialog types 7 and 15 replace the
    * menu entirely. The right soft key becomes 7 inside a nested dialog, 10 while a game is running and
    * 9 otherwise.
    */
   private static void drawMenuScreen() {
      setClip(0, 0, 240, 320);
      if (confirmActive) {
         drawScene();
         graphics.setColor(16777215);
         // scrollPos >> 10 turns the fixed-point scroll value into whole pixels; the up arrow
         // shows once either the line or the pixel offset has moved.
         drawTextBlock(4, textX, textY, scrollPos >> 10);
         drawScrollArrows(currentPage > 0 || scrollPos > 0, currentPage < pageCount - 1);
         drawSoftKeys(3, 4);
         return;
      }
      if (splashActive) {
         // frameDelta accumulates into the timer: image 541 shows for the first 2000 ms, then 542,
         // and after 4000 ms a key press is simulated so the splash closes without user input.
         splashTimer += frameDelta;
         int frame = 0;
         if (splashTimer > 2000) {
            frame++;
         }
         if (splashTimer > 4000) {
            instance.keyPressed(stateFlags[17] - 50);
         }
         fillBackground();
         drawFrame(frame + 541, 120, 160, 3, 0);
         drawSoftKeys(76, -1);
         return;
      }
      idleAllowed = true;
      // A closed dialog or a negative depth counts as type 0, so the normal menu is drawn.
      int dialogType = menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0;
      boolean handled;
      if (dialogType == 7) {
         drawTextPage(3);
         handled = true;
      } else if (dialogType == 15) {
         drawTextPage(10);
         handled = true;
      } else {
         handled = false;
      }
      if (handled) {
         return;
      }
      drawScene();
      int y = layoutHeight();
      renderHeader();
      int leftKey = -1;
      int rightKey;
      if (stackTop > 0) {
         rightKey = 7;
      } else if (gameRunning) {
         rightKey = 10;
      } else {
         rightKey = 9;
      }
      switch (menuType) {
         case 0:
            // Draws at most visibleItemCount rows starting at firstVisibleItem, each getFontHeight(4) pixels
            // below the previous one.
            for (int item = firstVisibleItem; item < itemCount && item - firstVisibleItem < visibleItemCount; item++) {
               // each menu entry takes four shorts: kind, option, disabled flag, label id
               int entry = menuItems[item] << 2;
               short kind = stateFlags[entry + 1827];
               short option = stateFlags[1827 + (entry + 1)];
               short disabled = stateFlags[1827 + (entry + 2)];
               short labelId = stateFlags[1827 + (entry + 3)];
               String label = stringTable[labelId];
               int color = 16777215;
               // Kind 4 is an on/off setting: its label gets string 11 when settingsBytes[option]
               // is 1 and string 12 for any other value.
               if (kind == 4) {
                  String prefix = label + " : ";
                  if (settingsBytes[option] == 1) {
                     label = prefix + stringTable[11];
                  } else {
                     label = prefix + stringTable[12];
                  }
               }
               int labelX = 120;
               if (kind == 5) {
                  label = label + " : ";
                  int labelWidth = measureText(4, label);
                  // Centres label and a 72-pixel bar as one block: with labelWidth 60, barX = 120
                  // - 66 + 60 = 114 and labelX = 84, so the label covers 54..114 and the bar
                  // 114..186, centred on 120.
                  int barX = 120 - (labelWidth + 72 >> 1) + labelWidth;
                  labelX = barX - (labelWidth >> 1);
                  // Option 0 reads the volume from settingsBytes[2], the same byte adjustVolume
                  // changes.
                  if (option == 0) {
                     getFontHeight(4);
                     drawMeter(barX, y, settingsBytes[2]);
                  } else {
                     getFontHeight(4);
                     drawMeter(barX, y, settingsBytes[option]);
                  }
               }
               // Disabled rows stay grey even when selected, and then leftKey is not assigned, so
               // no left soft key is offered for them.
               if (disabled == 1) {
                  color = 5592405;
               } else if (item == selectedItem) {
                  color = 16711680;
                  if (kind == 4) {
                     leftKey = 8;
                  } else if (kind == 5) {
                     if (option == 0) {
                        // For a volume row the left key depends on whether the volume is currently
                        // zero.
                        leftKey = settingsBytes[2] != 0 ? 12 : 11;
                     } else {
                        leftKey = settingsBytes[option] != 0 ? 12 : 11;
                     }
                  } else {
                     leftKey = 6;
                  }
               }
               graphics.setColor(color);
               drawText(4, label, labelX, y, 17);
               if ((kind == 5 || kind == 6) && item == selectedItem) {
                  int width = measureText(4,
                        stringTable[stateFlags[1827 + ((entry >> 2 << 2) + 3)]] + (kind == 5 ? " : " : ""));
                  // Arrow span covers the label, the 72-pixel bar (or 1 pixel for kind 6) and 5
                  // pixels of padding.
                  int span = width + (kind == 5 ? 72 : 1) + 2 + 3;
                  if (!showWaitBox) {
                     int midY = y + (getFontHeight(4) >> 1);
                     int halfHeight = getFontHeight(4) >> 1;
                     int halfSpan = span >> 1;
                     int leftX = 120 - halfSpan;
                     int rightX = halfSpan + 120;
                     // Forces the arrow width odd: halfHeight 7 stays 7, while 8 becomes 9.
                     int arrowWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
                     boolean clamped = false;
                     // Arrows that would leave the 240-pixel screen are pushed back to its edge
                     // and marked clamped.
                     if (leftX - arrowWidth < 0) {
                        leftX = arrowWidth;
                        clamped = true;
                     }
                     if (rightX + arrowWidth >= 240) {
                        rightX = 240 - arrowWidth;
                        clamped = true;
                     }
                     // arrows pushed against the screen edge only show while blinking
                     if (!clamped || blinkOn) {
                        graphics.setColor(16711680);
                        DirectUtils.getDirectGraphics(graphics)
                              .fillTriangle(leftX - 1, midY - halfHeight, leftX - arrowWidth, midY, leftX - 1, midY + halfHeight,
                              graphics.getColor() & 0xffffff | 0xff000000);
                        DirectUtils.getDirectGraphics(graphics)
                              .fillTriangle(rightX + 1, midY - halfHeight, rightX + arrowWidth, midY, rightX + 1, midY + halfHeight,
                              graphics.getColor() & 0xffffff | 0xff000000);
                     }
                  }
               }
               y += getFontHeight(4);
            }
            if (itemCount > visibleItemCount) {
               drawScrollBar(firstVisibleItem, visibleItemCount, itemCount);
            }
            drawSoftKeys(leftKey, rightKey);
            return;
         case 1:
            graphics.setColor(16777215);
            drawTextBlock(4, 39, dialogY, scrollPos >> 10);
            if (needsScrollRedraw) {
               // Scroll bar values stay in the same 10-bit fixed point as scrollPos: viewport
               // height 265 - layoutHeight() against total height, last line offset plus viewport. It
               // is drawn only while needsScrollRedraw is set, which is then cleared.
               drawScrollBar(scrollPos, 265 - layoutHeight() << 10, (pageStarts[pageCount - 1] << 10) + (265 - layoutHeight() << 10));
               needsScrollRedraw = false;
            }
            drawScrollArrows(currentPage > 0 || scrollPos > 0, currentPage < pageCount - 1);
            drawSoftKeys(-1, rightKey);
            return;
         case 2:
            // The popup layout returns without drawing soft keys.
            drawScreenSoftKeys(menuStack[stackTop]);
            break;
         case 5:
            // Button-style menu: every row is 30 pixels high, and the clip is saved before each
            // row and restored after it.
            for (int item = firstVisibleItem; item < itemCount && item - firstVisibleItem < visibleItemCount; item++) {
               int entry = menuItems[item] << 2;
               short kind = stateFlags[entry + 1827];
               if (stateFlags[1827 + (entry + 2)] != 1 && item == selectedItem) {
                  if (kind != 4 && kind != 5) {
                     leftKey = 6;
                  } else {
                     leftKey = 8;
                  }
               }
               int index = entry >> 2;
               int rowY = y;
               int savedClipX = clipX;
               int savedClipY = clipY;
               int savedClipWidth = clipWidth;
               int savedClipHeight = clipHeight;
               String label = stringTable[stateFlags[1827 + ((index << 2) + 3)]];
               // Disabled rows replace their label with string 106.
               if (stateFlags[1827 + ((index << 2) + 2)] == 1) {
                  label = stringTable[106];
               }
               if (stateFlags[1827 + (index << 2)] == 4 || stateFlags[1827 + (index << 2)] == 5) {
                  label = label + " : ";
               }
               if (stateFlags[1827 + (index << 2)] == 4) {
                  if (settingsBytes[stateFlags[1827 + ((index << 2) + 1)]] == 1) {
                     label = label + stringTable[11];
                  } else {
                     label = label + stringTable[12];
                  }
               }
               // Button width is the label, plus 72 for a volume bar, plus 36 for the rounded
               // ends.
               int buttonWidth = measureText(4, label);
               int barWidth = 0;
               if (stateFlags[1827 + (index << 2)] == 5) {
                  barWidth = 72;
                  buttonWidth += 72;
               }
               buttonWidth += 36;
               int buttonX = 120 - (buttonWidth >> 1);
               // The selected row is 3 pixels wider and drawn from three pieces: 23-pixel end caps
               // around a centre strip; unselected rows use 33-pixel caps shifted down 3 pixels.
               if (index == menuItems[selectedItem]) {
                  int wideWidth = buttonWidth + 3;
                  int wideX = 120 - (wideWidth >> 1);
                  drawFrame(58, wideX, rowY, 0, 0);
                  drawTiledRegion(wideX + 23, rowY, wideWidth - 23 - 23, 33, 59, true);
                  drawFrame(60, wideX + wideWidth - 23, rowY, 0, 0);
               } else {
                  drawFrame(56, buttonX, rowY + 3, 0, 0);
                  drawTiledRegion(buttonX + 33, rowY + 3, buttonWidth - 66, 27, 57, true);
                  drawFrame(56, buttonX + buttonWidth - 33, rowY + 3, 0, 4);
               }
               if (index == menuItems[selectedItem]) {
                  int innerClipX = clipX;
                  int innerClipY = clipY;
                  int innerClipWidth = clipWidth;
                  int innerClipHeight = clipHeight;
                  // The cursor is drawn with the full-screen clip so it is not cut off by the row,
                  // then the row clip is put back.
                  setClip(0, 0, 240, 320);
                  drawCursor();
                  setClip(innerClipX, innerClipY, innerClipWidth, innerClipHeight);
               }
               if (stateFlags[1827 + ((index << 2) + 2)] != 1) {
                  graphics.setColor(16777215);
                  // Text is moved left by half the bar width so label and bar stay centred
                  // together, and sits vertically centred on the 16-pixel midline of the row.
                  drawText(4, label, 120 - (barWidth >> 1), rowY + 16 - (getFontHeight(4) >> 1), 17);
               } else {
                  graphics.setColor(7829367);
                  drawText(4, stringTable[106], 120 - (barWidth >> 1), rowY + 16 - (getFontHeight(4) >> 1), 17);
               }
               if (stateFlags[1827 + (index << 2)] == 5) {
                  int barX = 120 - (barWidth >> 1) + (measureText(4, label) >> 1);
                  rowY += 6;
                  // The bar starts at the right edge of the label; this layout always reads
                  // settingsBytes[2].
                  drawMeter(barX, rowY, settingsBytes[2]);
               }
               setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
               y += 30;
            }
            if (itemCount > visibleItemCount) {
               drawScrollBar(firstVisibleItem, visibleItemCount, itemCount);
            }
            drawSoftKeys(leftKey, rightKey);
            return;
         default:
            break;
      }
   }

   /**
    * Frames the selected row of a button menu: a rectangle a little larger than the 30-pixel row,
    * which is why it is drawn with the full-screen clip.
    */
   private static void drawCursor() {
      int rowY = layoutHeight() + (selectedItem - firstVisibleItem) * 30;
      graphics.setColor(16763904);
      graphics.drawRect(4, rowY - 1, 231, 35);
      graphics.drawRect(5, rowY, 229, 33);
   }

   /**
    * Clears the whole screen to black.
    */
   private static void fillBackground() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
   }

   /**
    * Draws an icon for the soft key action only when ready is set and the action maps to an
    * icon; returns false otherwise, so the caller knows nothing was drawn.
    */
   private static boolean drawKeyIcon(boolean left, int action) {
      int iconId;
      if (ready) {
         int icon;
         switch (action) {
            case 3:
            case 6:
            case 8:
            case 76:
               icon = 62;
               break;
            case 4:
            case 12:
               icon = 63;
               break;
            case 7:
            case 9:
            case 10:
               icon = 61;
               break;
            case 46:
               icon = 64;
               break;
            case 139:
               icon = 65;
               break;
            default:
               icon = -1;
               break;
         }
         if (icon != -1) {
            iconId = icon;
         } else {
            iconId = -1;
         }
      } else {
         iconId = -1;
      }
      if (iconId == -1) {
         return false;
      }
      // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT from Graphics; masking with 0xd keeps the
      // horizontal bits, so a right anchor moves x to 238, two pixels in from the edge.
      int anchor = left ? 36 : 40;
      int x = 2;
      if ((anchor & 0xd) == 8) {
         x = 238;
      }
      drawFrame(iconId, x, 318, anchor, 0);
      return true;
   }

   /**
    * Only setting 0 is handled; volume lives in settingsBytes[2] in steps of 8 from 0 to 64, and
    * settingsBytes[0] records whether sound is on.
    */
   private static void adjustVolume(int setting, int step) {
      if(setting == 0) {
         byte oldVolume = settingsBytes[2];
         // Step 100 toggles between mute and full: any non-zero volume becomes 0, and 0 becomes
         // 64.
         if(step == 100) {
            if(settingsBytes[2] > 0) {
               settingsBytes[2] = 0;
            } else {
               settingsBytes[2] = 64;
            }
         } else if(step > 0) {
            // Stepping wraps around: 64 + 8 = 72 exceeds 64 and becomes 0, and 0 - 8 becomes 64.
            settingsBytes[2] += 8;
            if(settingsBytes[2] > 64) {
               settingsBytes[2] = 0;
            }
         } else {
            settingsBytes[2] -= 8;
            if(settingsBytes[2] < 0) {
               settingsBytes[2] = 64;
            }
         }

         if(settingsBytes[2] == 0) {
            settingsBytes[0] = 0;
         } else {
            settingsBytes[0] = 1;
            loadSounds();
         }

         // updateMenuMusic runs only when the volume crosses zero in either direction, not on every
         // step.
         if(settingsBytes[2] == 0 && oldVolume != 0 || settingsBytes[2] != 0 && oldVolume == 0) {
            updateMenuMusic(2);
         }

         setVolume(settingsBytes[2]);
      }

   }

   /**
    * A sprite of -1 means no target and is ignored. Phase 2 is expanded into phase 0 followed by
    * phase 1, and only event 0 in phase 0 acts, setting sprite state 1.
    */
   private static void notifyEvent(int sprite, int event, int phase) {
      if(sprite != -1) {
         if(phase == 2) {
            notifyEvent(sprite, event, 0);
            notifyEvent(sprite, event, 1);
         } else {
            switch(event) {
            case 0:
               if(phase == 0) {
                  setSpriteState(sprite, 1, true);
               }
            default:
            }
         }
      }

   }

   /**
    * Only active sprites can take focus; an inactive one leaves the focus unchanged.
    */
   private static void focusSpriteIfActive(int sprite) {
      if(sprites[sprite].active) {
         setSpriteFocus(sprite);
      }

   }

   /**
    * Runs its body once, until selectionDone is cleared elsewhere: it clears state 9 from the
    * highlightSprite sprite and, if nothing is focused, focuses the sprite whose id is 0.
    */
   private static void ensureSelected(boolean unusedFlag) {
      if(!selectionDone) {
         selectionDone = true;
         if(spriteCount > 0) {
            if(highlightSprite != -1) {
               setSpriteState(highlightSprite, 9, false);
               highlightSprite = -1;
            }

            if(focusedSprite == -1) {
               int slot = findSlot(0);
               if(slot != -1) {
                  focusSpriteIfActive(slot);
               }
            }
         }
      }

   }

   // the top bits of a sprite handle are direction flags; masking them leaves the sprite index
   private static int spriteScreenX(int handle) {
      // A sprite not marked fixed keeps its raw position; a fixed one left of the centre line
      // viewX + viewWidth/2 moves left by the measured left gap, and otherwise moves right by
      // the right gap.
      int x = spriteWrappedX(handle);
      if(!sprites[handle & 0xf0ffffff].screenFixed) {
         return x;
      } else if(x < viewX + (viewWidth >> 1)) {
         return x - leftGap;
      } else {
         return x + rightGap;
      }
   }

   /**
    * Same as spriteScreenX along the vertical axis, using viewY + viewHeight/2 as the dividing
    * line and topGap or bottomGap as the shift.
    */
   private static int spriteScreenY(int handle) {
      int y = spriteWrappedY(handle);
      if(!sprites[handle & 0xf0ffffff].screenFixed) {
         return y;
      } else if(y < viewY + (viewHeight >> 1)) {
         return y - topGap;
      } else {
         return y + bottomGap;
      }
   }

   /**
    * Compares candidates 1 and 2 by their centre offsets from sprite 0. Each weight is axial
    * distance << 16 divided by squared total distance, and it returns -1 when candidate 1 weighs
    * more. Example: dist 10 with cross 0 gives 655360/100 = 6553, while dist 10 with cross 10
    * gives 3276, so a candidate straight ahead beats a diagonal one at the same distance.
    */
   private static int compareProximity(int x0, int w0, int x1, int w1, int x2, int w2, int unused, int y0, int h0, int y1, int h1, int y2, int h2) {
      int dist1 = x0 + (w0 >> 1) - (x1 + (w1 >> 1)) < 0 ? -(x0 + (w0 >> 1) - (x1 + (w1 >> 1)))
            : x0 + (w0 >> 1) - (x1 + (w1 >> 1));
      int dist2 = x0 + (w0 >> 1) - (x2 + (w2 >> 1)) < 0 ? -(x0 + (w0 >> 1) - (x2 + (w2 >> 1)))
            : x0 + (w0 >> 1) - (x2 + (w2 >> 1));
      int cross1 = y0 + (h0 >> 1) - (y1 + (h1 >> 1)) < 0 ? -(y0 + (h0 >> 1) - (y1 + (h1 >> 1)))
            : y0 + (h0 >> 1) - (y1 + (h1 >> 1));
      int cross2 = y0 + (h0 >> 1) - (y2 + (h2 >> 1)) < 0 ? -(y0 + (h0 >> 1) - (y2 + (h2 >> 1)))
            : y0 + (h0 >> 1) - (y2 + (h2 >> 1));

      int weight1 = (dist1 << 16) / (dist1 * dist1 + cross1 * cross1);
      int weight2 = (dist2 << 16) / (dist2 * dist2 + cross2 * cross2);
      return weight1 == weight2?0:(weight1 > weight2?-1:1);
   }

   private static int pickCloser(int dx, int dy, int focusX, int focusY, int focusW, int focusH, int candX, int candY, int candW, int candH, int candidate, int best) {
      // Rejects a candidate that is inactive or does not reach past the focus in the move
      // direction; moving right, for example, its right edge must lie beyond the focus's right
      // edge.
      if(dx > 0 && candX + candW <= focusX + focusW || dx < 0 && candX >= focusX || dy > 0 && candY + candH <= focusY + focusH || dy < 0 && candY >= focusY
            || !sprites[candidate & 0xf0ffffff].active) {
         return best;
      }
      // The first candidate that passes becomes best without being compared.
      if(best == -1) {
         return candidate;
      }
      // Positions for the comparison are read again from focusedSprite, candidate and best rather
      // than taken from the arguments; flatMode then collapses every horizontal position to 0 with
      // width 1.
      int focused = focusedSprite;
      int focusLeft = spriteScreenX(focused);
      int focusTop = spriteScreenY(focused);
      int focusWidth = sprites[focused & 0xf0ffffff].width;
      int focusHeight = sprites[focused & 0xf0ffffff].height;
      int candLeft = spriteScreenX(candidate);
      int candTop = spriteScreenY(candidate);
      int candWidth = sprites[candidate & 0xf0ffffff].width;
      int candHeight = sprites[candidate & 0xf0ffffff].height;
      int bestLeft = spriteScreenX(best);
      int bestTop = spriteScreenY(best);
      int bestWidth = sprites[best & 0xf0ffffff].width;
      int bestHeight = sprites[best & 0xf0ffffff].height;
      if(flatMode) {
         focusLeft = 0;
         candLeft = 0;
         bestLeft = 0;
         focusWidth = 1;
         candWidth = 1;
         bestWidth = 1;
      }

      // Horizontal moves compare along x with y as the cross axis, and pure vertical moves the
      // reverse; when both dx and dy are set, the current best is kept.
      if(dy == 0 ? compareProximity(focusLeft, focusWidth, candLeft, candWidth, bestLeft, bestWidth, 0, focusTop, focusHeight, candTop, candHeight, bestTop, bestHeight) == -1
            : dx == 0 && compareProximity(focusTop, focusHeight, candTop, candHeight, bestTop, bestHeight, 0, focusLeft, focusWidth, candLeft, candWidth, bestLeft, bestWidth) == -1) {
         return candidate;
      }
      return best;
   }

   /**
    * Key-repeat timer: while the held key stays down, the first repeat fires once more than 400 ms
    * have passed and later ones after 100 ms. The loop catches up after a slow frame: 650 ms
    * elapsed with no repeats yet fires at 650, 250 and 150 remaining, then stops at 50.
    */
   private static void updateKeyRepeat() {
      if(!isKeyHeld(repeatKeys)) {
         repeatKeys = 0;
      } else {
         int elapsed;
         // first repeat after 400 ms, then every 100 ms
         while((elapsed = smoothTime - lastRepeatTime) > 400 && repeatCount < 1 || elapsed > 100 && repeatCount >= 1) {
            handleMovement(repeatKeys);
            if(repeatCount < 1) {
               lastRepeatTime += 400;
            } else {
               lastRepeatTime += 100;
            }

            ++repeatCount;
         }

      }
   }

   private static void handleMovement(int keys) {
      // Nothing moves while rendering, with no sprites, or when movement is disabled.
      if(!spritesSuspended && spriteCount > 0) {
         if(!canMove) {
            return;
         }
         // Focus is noted before it is given automatically, so the first key press only sets focus
         // and does not also move it.
         boolean hadFocus = focusedSprite != -1;
         if(selectionDone && focusedSprite == -1) {
            setSpriteFocus(0);
         }

         if(!selectionDone) {
            ensureSelected(true);
            if(focusedSprite == -1) {
               focusSpriteIfActive(0);
            }
         }

         boolean activated = false;
         if(hadFocus) {
            // Activation takes priority; a press that activates the focused sprite does not also
            // move focus.
            if(keyMatches(keys, 196616)) {
               notifyEvent(focusedSprite, 0, 0);
               activated = true;
            }

            if(!activated) {
               int dx = 0;
               int dy = 0;
               // Horizontal steps are taken only when horizontalEnabled is set; vertical ones always.
               if(keyMatches(keys, 131076) && horizontalEnabled) {
                  --dx;
               }

               if(keyMatches(keys, 131078) && horizontalEnabled) {
                  ++dx;
               }

               if(keyMatches(keys, 131072)) {
                  --dy;
               }

               if(keyMatches(keys, 131074)) {
                  ++dy;
               }

               if(dx != 0 || dy != 0) {
                  int best = -1;
                  int focusX;
                  int focusY;
                  int focusW;
                  int focusH;
                  if(focusedSprite != -1) {
                     focusX = spriteScreenX(focusedSprite);
                     focusY = spriteScreenY(focusedSprite);
                     focusW = sprites[focusedSprite].width;
                     focusH = sprites[focusedSprite].height;
                  } else {
                     // With no focus, a 1x1 box at the origin stands in as the starting point.
                     focusX = 0;
                     focusY = 0;
                     focusH = 1;
                     focusW = 1;
                  }

                  // The gaps are reset and measured here, before any candidate is scored, because
                  // spriteScreenX/Y read them to place fixed sprites.
                  leftGap = 0;
                  rightGap = 0;
                  bottomGap = 0;
                  topGap = 0;

                  // measure how far fixed sprites reach past the centre area on each side
                  for(int i = 0; i < spriteCount; ++i) {
                     if(sprites[i].screenFixed && sprites[i].active) {
                        int x = spriteWrappedX(i);
                        int y = spriteWrappedY(i);
                        int w = sprites[i].width;
                        // Horizontal gaps are measured only for fixed sprites overlapping the
                        // minY..maxY band, and vertical gaps only for those overlapping
                        // minX..maxX.
                        if(y + sprites[i].height > minY && y < maxY) {
                           if(x < viewX && x > minX) {
                              int gap;
                              if((gap = x - minX) > leftGap) {
                                 leftGap = gap;
                              }
                           } else {
                              int gap;
                              if(x > viewX + viewWidth && x < maxX && (gap = maxX - x) > rightGap) {
                                 rightGap = gap;
                              }
                           }
                        }

                        if(x + w > minX && x < maxX) {
                           if(y < viewY && y > minY) {
                              int gap;
                              if((gap = y - minY) > topGap) {
                                 topGap = gap;
                              }
                           } else {
                              int gap;
                              if(y > viewY + viewHeight && y < maxY && (gap = maxY - y) > bottomGap) {
                                 bottomGap = gap;
                              }
                           }
                        }
                     }
                  }

                  // Every movable sprite other than the focused one is scored, and best keeps the
                  // winner so far.
                  for(int i = 0; i < spriteCount; ++i) {
                     if(i != focusedSprite && sprites[i].enabled) {
                        int x = spriteScreenX(i);
                        int y = spriteScreenY(i);
                        int w = sprites[i].width;
                        int h = sprites[i].height;
                        if(flatMode) {
                           best = pickCloser(0, dy, 0, focusY, 1, focusH, 0, y, 1, h, i, best);
                        } else {
                           best = pickCloser(dx, dy, focusX, focusY, focusW, focusH, x, y, w, h, i, best);
                        }

                        // With navWrapAround set, each sprite is tried again under a handle with
                        // a direction flag bit set, scored at the position spriteScreenX/Y give
                        // for that handle: four bounds widths or heights away, so focus can wrap
                        // around the edges.
                        if(navWrapAround) {
                           if(dy > 0) {
                              y = spriteScreenY(i | 0x2000000);
                              best = pickCloser(dx, dy, focusX, focusY, focusW, focusH, x, y, w, h, i | 0x2000000, best);
                           }

                           if(dy < 0) {
                              y = spriteScreenY(i | 0x1000000);
                              best = pickCloser(dx, dy, focusX, focusY, focusW, focusH, x, y, w, h, i | 0x1000000, best);
                           }

                           if(horizontalEnabled) {
                              if(dx < 0) {
                                 best = pickCloser(dx, dy, focusX, focusY, focusW, focusH, spriteScreenX(i | 0x4000000), y, w, h, i | 0x4000000, best);
                              }

                              if(dx > 0) {
                                 best = pickCloser(dx, dy, focusX, focusY, focusW, focusH, spriteScreenX(i | 0x8000000), y, w, h, i | 0x8000000, best);
                              }
                           }
                        }
                     }
                  }

                  if(best != -1) {
                     // The flag bits are stripped so focus always receives a plain sprite index.
                     setSpriteFocus(best & 0xf0ffffff);
                  }
               }
            }
         }

      }
   }

   /**
    * Eases from one value to another over duration with a quadratic ease-out; times before 0 or
    * after duration return the end values.
    */
   private static int easeValue(int from, int to, int time, int duration) {
      if (time < 0) {
         return from;
      }
      if (time > duration) {
         return to;
      }
      // easedTime = time * (2 - time/duration) in 8-bit fixed point, reaching duration at the
      // end. Example: from 0 to 100 over 100 at time 50 gives 50 * 384 >> 8 = 75, then eased
      // (0 * 25 + 100 * 75) / 100 = 75.
      int easedTime = time * (-(time << 8) / duration + 512) >> 8;
      int eased = (from * (duration - easedTime) + to * easedTime) / duration;
      // Integer rounding could overshoot, so the result is clamped between the smaller and the
      // larger of from and to.
      if (eased < (from < to ? from : to)) {
         eased = from < to ? from : to;
      }
      if (eased > (from > to ? from : to)) {
         eased = from > to ? from : to;
      }
      return eased;
   }

   /**
    * Linear search returning the first sprite index whose id matches, or -1 when none does.
    */
   private static int findSlot(int id) {
      for(int i = 0; i < spriteCount; ++i) {
         if(sprites[i].id == id) {
            return i;
         }
      }

      return -1;
   }

    /*
     * Keeps a list of on-screen sprites, places each one from an anchor point and alignment bits,
     * keeps a draw order and a bounding box over them, and turns click events into screen, page, world
     * and level changes. Sprites live in sprites by storage index, while drawOrder lists those
     * indices in draw order, so every add or reorder must keep both arrays in step with spriteCount.
     * addSprite and placeSprite compute a sprite's top-left from its anchor before its rectangle
     * joins the bounds. Focus changes and clicks all pass through setSpriteState, which stamps
     * events with tick and, for event 1, dispatches on the sprite id and the screen on top of
     * menuStack.
     */


    /**
     * Both parameters go unused; the lookup is always made for 2, and nothing changes when
     * findSlot returns -1.
     */
    private static void pinSecondSprite(int unusedId, boolean unusedFlag) {
        int index = findSlot(2);
        if (index != -1) {
            sprites[index].selected = true;
            sprites[index].pinned = true;
        }
    }

    private static void placeSprite(int id, int x, int y, int w, int h) {
        int index = findSlot(id);
        if (index == -1) {
            return;
        }
        sprites[index].baseX = x;
        sprites[index].baseY = y;
        sprites[index].width = w;
        sprites[index].height = h;
        // The top-left must be recomputed before the limits, because updateSpriteBounds reads x
        // and y through spriteWrappedX and spriteWrappedY.
        updateSpritePos(sprites[index]);
        updateSpriteBounds();
    }

    // Derives the top-left corner from the anchor point and alignment flags.
    private static void updateSpritePos(Sprite sprite) {
        int anchor = sprite.anchor;
        int attr = sprite.attr;
        int halfWidths = 0;
        int halfHeights = 0;
        // Without attr bit 0x10, anchor bit 1 wins over bit 8 because it is tested later; attr bit
        // 8 flips the sign.
        if ((attr & 0x10) == 0) {
            if ((anchor & 8) != 0) {
                halfWidths = 2;
            }
            if ((anchor & 1) != 0) {
                halfWidths = 1;
            }
            if ((attr & 8) != 0) {
                halfWidths = -halfWidths;
            }
        } else {
            // With attr bit 0x10, anchor bit 4 gives 1 and bit 8 gives -1, bit 8 winning when both
            // are set.
            if ((anchor & 4) != 0) {
                halfWidths = 1;
            }
            if ((anchor & 8) != 0) {
                halfWidths = -1;
            }
        }
        if ((attr & 0x20) == 0) {
            if ((anchor & 0x20) != 0) {
                halfHeights = 2;
            }
            if ((anchor & 2) != 0) {
                halfHeights = 1;
            }
            if ((attr & 2) != 0) {
                halfHeights = -halfHeights;
            }
        } else {
            if ((anchor & 0x10) != 0) {
                halfHeights = 1;
            }
            if ((anchor & 0x20) != 0) {
                halfHeights = -1;
            }
        }
        // halfWidths counts the half-widths to step back from the anchor; with w 40 and base 100,
        // 2 gives 60, 1 gives 80 and -1 gives 120. The product is taken before the shift.
        sprite.x = sprite.baseX - (halfWidths * sprite.width >> 1);
        sprite.y = sprite.baseY - (halfHeights * sprite.height >> 1);
    }

    private static void moveSpriteToBack(int id) {
        // No order can exceed this value, so the sprite always moves unless its order is already
        // Integer.MAX_VALUE.
        int order = Integer.MAX_VALUE;
        int index = findSlot(id);
        if (index != -1) {
            int previous = sprites[index].order;
            sprites[index].order = order;
            if (order > previous) {
                demoteSprite(index);
            }
        }
    }

    // Moves the entry at the given draw position past all entries with a lower or equal order.
    private static void resortSprite(int position) {
        // Moves only toward the end of drawOrder and assumes the entries after position are
        // already sorted. With orders 5,0,3,7, position 0 finds end 3, shifts two entries down and
        // gives 0,3,5,7.
        int index = drawOrder[position];
        int end;
        for (end = position + 1; end < spriteCount && sprites[index].order >= sprites[drawOrder[end]].order; end++) {}
        for (int i = position; i < end - 1; i++) {
            drawOrder[i] = drawOrder[i + 1];
        }
        drawOrder[end - 1] = index;
    }

    /**
     * Finds the draw position that holds this storage index; an index missing from drawOrder is
     * left as it is.
     */
    private static void demoteSprite(int index) {
        for (int i = 0; i < spriteCount; i++) {
            if (drawOrder[i] == index) {
                resortSprite(i);
                return;
            }
        }
    }

    private static void updateSpriteBounds() {
        // Rebuilt from the sentinels each time, so sprites that were removed or deactivated drop
        // out of the box.
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
        for (int index = 0; index < spriteCount; index++) {
            Sprite sprite = sprites[index];
            if (sprite.active && !sprite.screenFixed) {
                // Plain indices carry no high bits, so the width-based shift in spriteWrappedX is
                // zero here.
                int left = spriteWrappedX(index);
                int top = spriteWrappedY(index);
                int right = left + sprite.width;
                int bottom = top + sprite.height;
                if (left < minX) {
                    minX = left;
                }
                if (top < minY) {
                    minY = top;
                }
                if (right > maxX) {
                    maxX = right;
                }
                if (bottom > maxY) {
                    maxY = bottom;
                }
            }
        }
    }

    private static void clearSprites() {
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = sprites[i];
            // Dropping every reference leaves the sprite objects and their event arrays to the
            // garbage collector.
            if (sprite.shape != null) {
                sprite.shape = null;
            }
            sprite.text = null;
            sprite.eventTicks = null;
            sprites[i] = null;
        }
        // With spriteCount already zero, the loop below runs no iterations.
        spriteCount = 0;
        focusedSprite = -1;
        menuVisible = false;
        canClearFocus = true;
        if (spritesSuspended) {
            for (int i = 0; i < spriteCount; i++) {
                setSpriteState(i, 6, false);
            }
        }
        spritesSuspended = false;
        canMove = false;
        auxSpriteCount = 0;
        horizontalEnabled = true;
        flatMode = false;
        cameraMargin = 0;
        // The view below is reset to the full 240 by 320 screen, matching the values
        // spriteWrappedX and spriteWrappedY measure from.
        cameraDuration = 400;
        navWrapAround = false;
        inputBlocked = false;
        viewX = 0;
        viewY = 0;
        viewWidth = 240;
        viewHeight = 320;
        cameraStartTime = 0;
        cameraStartY = 0;
        cameraStartX = 0;
        cameraY = 0;
        cameraX = 0;
        cameraFollow = false;
        fadeActive = false;
        repeatKeys = 0;
        horizontalEnabled = true;
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
    }

    /**
     * Returns a storage index, not a draw position, and only the first match when ids repeat.
     */
    private static int findSpriteById(int id) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Needs room in sprites and drawOrder for one more entry. attr 5 sets bits 4 and 1, so
     * spriteWrappedX and spriteWrappedY return x and y unchanged, and only the anchor bits decide the
     * offset.
     */
    private static void addSprite(int id, String text, int unused, int anchor, int x, int y, int w, int h) {
        Sprite template = new Sprite();
        template.type = 0;
        template.id = id;
        template.x = x;
        template.y = y;
        template.width = w;
        template.height = h;
        template.text = text;
        template.flags = 1;
        template.attr = 5;
        template.shape = null;
        template.selected = false;
        template.pinned = false;
        boolean detached = false;
        template.baseX = template.x;
        template.baseY = template.y;
        template.anchor = anchor;
        updateSpritePos(template);

        // The new sprite is built from the template field by field, and the template is then
        // discarded. shape is copied element by element when present.
        sprites[spriteCount] = new Sprite();
        // Twelve slots, one per event number 1 to 12; Integer.MIN_VALUE marks an event that has
        // never fired.
        sprites[spriteCount].eventTicks = new int[12];
        for (int i = 0; i < 12; i++) {
            sprites[spriteCount].eventTicks[i] = Integer.MIN_VALUE;
        }
        Sprite sprite = sprites[spriteCount];
        sprite.type = template.type;
        sprite.id = template.id;
        sprite.index = template.index;
        sprite.attr = template.attr;
        sprite.anchor = template.anchor;
        sprite.x = template.x;
        sprite.y = template.y;
        sprite.width = template.width;
        sprite.height = template.height;
        sprite.text = template.text;
        sprite.flags = template.flags;
        sprite.selected = template.selected;
        sprite.pinned = template.pinned;
        if (template.shape == null) {
            sprite.shape = null;
        } else {
            sprite.shape = new int[template.shape.length];
            for (int i = 0; i < template.shape.length; i++) {
                sprite.shape[i] = template.shape[i];
            }
        }
        sprites[spriteCount].index = spriteCount;
        sprites[spriteCount].event = -1;
        sprites[spriteCount].active = true;
        sprites[spriteCount].visible = true;
        sprites[spriteCount].enabled = true;
        sprites[spriteCount].order = 0;
        // The new index is placed first in draw order, and resortSprite(0) below then moves it
        // past every entry with order 0 or less.
        for (int i = spriteCount - 1; i >= 0; i--) {
            drawOrder[i + 1] = drawOrder[i];
        }
        drawOrder[0] = spriteCount;
        sprites[spriteCount].screenFixed = detached;
        // Grows the bounds by this one rectangle instead of rescanning every sprite.
        if (!detached) {
            int left = spriteWrappedX(spriteCount);
            int top = spriteWrappedY(spriteCount);
            int right = left + template.width;
            int bottom = top + template.height;
            if (left < minX) {
                minX = left;
            }
            if (top < minY) {
                minY = top;
            }
            if (right > maxX) {
                maxX = right;
            }
            if (bottom > maxY) {
                maxY = bottom;
            }
        }
        // spriteCount must rise before the resort, since resortSprite scans only up to
        // spriteCount.
        int newIndex = ++spriteCount - 1;
        setSpriteState(newIndex, 6, false);
        resortSprite(0);
    }

    // The high bits of the argument shift the result by a multiple of the bounds width.
    private static int spriteWrappedX(int handle) {
        int width = maxX - minX;
        int shift = 0;
        // Bit 26 gives minus four widths and bit 27 gives plus four, bit 27 winning; with bounds 0
        // to 50, bit 27 adds 200.
        if ((handle & 0x4000000) != 0) {
            shift = -width << 2;
        }
        if ((handle & 0x8000000) != 0) {
            shift = width << 2;
        }
        // Clears bits 24 to 27 so the rest is the storage index.
        int index = handle & 0xf0ffffff;
        int w = sprites[index].width;
        if ((sprites[index].attr & 4) != 0) {
            return sprites[index].x + shift;
        }
        if ((sprites[index].attr & 0x10) != 0) {
            // Centred on 120; x 10 and w 40 give 110.
            return 120 + sprites[index].x - (w >> 1) + shift;
        }
        // Without attr bit 4 or 0x10, x counts leftward from 240.
        return 240 - sprites[index].x + shift;
    }

    // The high bits of the argument shift the result by a multiple of the bounds height.
    private static int spriteWrappedY(int handle) {
        int height = maxY - minY;
        int shift = 0;
        // Bit 24 gives minus four heights and bit 25 gives plus four, bit 25 winning.
        if ((handle & 0x1000000) != 0) {
            shift = -height << 2;
        }
        if ((handle & 0x2000000) != 0) {
            shift = height << 2;
        }
        int index = handle & 0xf0ffffff;
        int h = sprites[index].height;
        if ((sprites[index].attr & 1) != 0) {
            return sprites[index].y + shift;
        }
        if ((sprites[index].attr & 0x20) != 0) {
            // Centred on 160; y 10 and h 40 give 150.
            return 160 + sprites[index].y - (h >> 1) + shift;
        }
        // Without attr bit 1 or 0x20, y counts upward from 320.
        return 320 - sprites[index].y + shift;
    }

    private static void resetFocus(int unusedId) {
        // Clearing is refused while canClearFocus is false, and in that case the old focus may
        // remain.
        setSpriteFocus(-1);
        int index = findSlot(-1);
        if (index != -1) {
            setSpriteFocus(index);
        }
    }

    private static void setSpriteFocus(int index) {
        if (index == -1 && !canClearFocus) {
            return;
        }
        if (index != -1 && !sprites[index].active) {
            return;
        }
        if (focusedSprite != index) {
            int previous = focusedSprite;
            focusedSprite = index;
            // A negative index is ignored by setSpriteState, so gaining focus from none sends
            // only event 4 and losing it sends only event 5.
            setSpriteState(previous, 5, false);
            setSpriteState(focusedSprite, 4, false);
        }
        if (index != -1) {
            // Runs even when focus did not change, moving the sprite past entries whose order does
            // not exceed its own.
            demoteSprite(index);
        }
    }

    private static void setSpriteState(int index, int event, boolean unusedFlag) {
        if (spritesSuspended || index < 0) {
            return;
        }
        // An inactive sprite accepts only event 7.
        if (!sprites[index].active && event != 7) {
            return;
        }
        inputHandled = true;
        if (event == 1) {
            clickHandled = true;
        }
        sprites[index].event = event;
        sprites[index].eventTick = smoothTime;
        // Event numbers must lie from 1 to 12 to fit eventTicks.
        sprites[index].eventTicks[event - 1] = smoothTime;
        if (event != 1) {
            return;
        }
        int id;
        int found;
        // Continues only when flags bit 0 is set and the first sprite with the same id is active.
        if ((sprites[index].flags & 1) == 0 || !((found = findSpriteById(id = sprites[index].id)) < -1 || sprites[found].active)) {
            return;
        }
        // These three ids replace every sprite with screens 14, 15 and 13. The third case does not
        // return, so it goes on to the default branch of the switch below.
        if (id == 268435456) {
            clearSprites();
            activateItem(14, 1);
            buildMenu();
            return;
        }
        if (id == 268435457) {
            clearSprites();
            activateItem(15, 1);
            buildMenu();
            return;
        }
        if (id == 268435458) {
            clearSprites();
            activateItem(13, 1);
        }
        // While set, blocks the navigation and level ids below.
        if (bonusRunning) {
            return;
        }
        switch (id) {
            case 0:
                // With no usable stack top, 0 counts as the current screen, which uses the default
                // branch.
                switch (menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0) {
                    case 23:
                        // Screen 23 keeps levelCursor within 0 to 7.
                        if (levelCursor > 0) {
                            levelCursor--;
                        }
                        return;
                    case 24:
                        // On screen 24 the page is reloaded only when moveSelection reports a change.
                        if (moveSelection(true, false)) {
                            chosenItem = targetItem;
                            showHint();
                        }
                        return;
                    default:
                        moveSelection(true, false);
                        return;
                }
            case 1:
                switch (menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0) {
                    case 23:
                        if (levelCursor < 7) {
                            levelCursor++;
                        }
                        return;
                    case 24:
                        if (moveSelection(false, true)) {
                            chosenItem = targetItem;
                            showHint();
                        }
                        return;
                    default:
                        moveSelection(false, true);
                        return;
                }
            case 2:
                if ((menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0) == 22) {
                    // Opens world selection only while progress[0] has reached shownItem.
                    if (progress[0] >= shownItem) {
                        playClip(1, 1);
                        currentWorld = shownItem;
                        pushMenu(23);
                    }
                }
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                {
                    boolean allowed = false;
                    // Ids 3 to 10 map to levels 0 to 7. Only level 0 passes without allUnlocked.
                    if (allUnlocked || id - 3 < 1) {
                        allowed = true;
                    }
                    // Levels above 0 also need isUnlocked for the level below, and any level
                    // is refused while findPendingIndex is not -1. For id 5, level 2 needs
                    // allUnlocked and isUnlocked for level 1.
                    if (!isUnlocked(currentWorld, id - 3 - 1) && id != 3 || !allowed || findPendingIndex() != -1) {
                        return;
                    }
                    levelCursor = id - 3;
                    // Sprites are cleared before the level starts.
                    clearSprites();
                    startVariantGame(currentWorld, levelCursor);
                    return;
                }
            default:
                return;
        }
    }

    /*
     * Draws each frame's sprite list through a layer and action switch, moves a camera that eases
     * toward a focused sprite, keeps ten-row high score tables per mode in a record store, and runs a
     * timed or momentum scroll over paged text. All state is static and shared. smoothTime serves as the
     * clock for both camera and scroll easing, and frameDelta is what each frame adds to the timers.
     * drawSprites reads scrollPos and currentPage, which updateScroll derives. insertScore and
     * serializeScores load a mode's table on demand through loadScores before touching the scoreValues
     * and scoreNames columns.
     */


    /**
     * Marks the frame dirty before the spritesSuspended check, so a call made during rendering still
     * records that a redraw is owed.
     */
    private static void drawSprites() {
        spritesDrawn = true;

        if (spritesSuspended) return;

        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipWidth;
        int savedH = clipHeight;
        // 0 means the clip is untouched, 1 means the world view rectangle is set, 2 means the full
        // 240x320 screen is set. Caching the mode means setClip runs only when consecutive
        // sprites switch between world and screen-fixed.
        int clipMode = 0;

        for (int i = 0; i < spriteCount; ++i) {
            int index = drawOrder[i];
            int layer = sprites[index].id;
            // the high flag bits are masked off to reach the base sprite for positioning
            int baseIndex = index & 0xF0FFFFFF;
            // Position comes from the masked base index, while size, visibility and kind come from
            // the unmasked index. Flagged variants therefore share their base sprite's position but
            // keep their own dimensions.
            int drawX = sprites[baseIndex].screenFixed
                    ? spriteWrappedX(baseIndex)
                    : spriteWrappedX(baseIndex) + interpolateCameraX();
            int drawY = sprites[baseIndex].screenFixed
                    ? spriteWrappedY(baseIndex)
                    : spriteWrappedY(baseIndex) + interpolateCameraY();
            int spriteW = sprites[index].width;
            int spriteH = sprites[index].height;

            if (!sprites[index].visible) continue;

            if (!sprites[index].screenFixed) {
                if (clipMode != 1) {
                    clipMode = 1;
                    setClip(viewX, viewY, viewWidth, viewHeight);
                }
            } else if (clipMode != 2) {
                clipMode = 2;
                setClip(0, 0, 240, 320);
            }

            switch (sprites[index].type) {

                case 0:
                    int lastEvent = sprites[index].event;
                    switch (layer) {

                        case 0:
                            // Icon 66 replaces 67 when lastEvent is 2 or 4 under curveState 2 and
                            // slidePhase 2, or while key 131076 is held. For example, lastEvent 4 with
                            // both layout values at 2 draws 66.
                            if (canRetreat()) {
                                int glowIcon = 67;
                                if (lastEvent != 6 && (lastEvent == 2 || lastEvent == 4) && curveState == 2 && slidePhase == 2) {
                                    glowIcon = 66;
                                }
                                if (isKeyHeld(131076)) {
                                    glowIcon = 66;
                                }
                                drawFrame(glowIcon, drawX, drawY, 20, 1);
                            }
                            break;

                        case 1:
                            if (canAdvance()) {
                                int glowIcon = 67;
                                if (lastEvent != 6 && (lastEvent == 2 || lastEvent == 4) && curveState == 2 && slidePhase == 2) {
                                    glowIcon = 66;
                                }
                                if (isKeyHeld(131078)) {
                                    glowIcon = 66;
                                }
                                drawFrame(glowIcon, drawX, drawY, 20, 6);
                            }
                            break;

                        case 2:
                            int screen = 0;
                            if (menuInitialized && stackTop >= 0) {
                                screen = menuStack[stackTop];
                            }
                            switch (screen) {

                                case 14:
                                    // Paged text view. canScrollUp is false only at the very start
                                    // (first page and scrollPos 0). canScrollDown is false on the
                                    // last page, so with pageCount 3 and currentPage 2 only the left
                                    // arrow shows.
                                    if (curveState != -1) {
                                        setScrollMode(-1, true);
                                        shiftBox(drawX, drawY);
                                        drawTextBlock(textFont, textX, textY, scrollPos >> 10);

                                        boolean showLeft = false;
                                        boolean showRight = false;
                                        if (currentPage <= 0 && scrollPos <= 0) {
                                            canScrollUp = false;
                                        } else {
                                            showLeft = true;
                                            canScrollUp = true;
                                        }
                                        if (currentPage < pageCount - 1) {
                                            showRight = true;
                                            canScrollDown = true;
                                        } else {
                                            canScrollDown = false;
                                        }
                                        drawScrollArrows(showLeft, showRight);
                                    }
                                    break;

                                case 22:
                                    // Bonus sequence, run as a state machine over bonusRunning,
                                    // bonusUnlocked, slideSettled and bonusBurstDone, with
                                    // unlockTimer as its timer. Icon 550, last in this case, is drawn
                                    // when progress[0] is below shownItem, or after the skip phase while
                                    // no finish has been requested.
                                    if (curveState == -1) break;

                                    if (progress[0] < shownItem) {
                                        drawFrame(545 + shownItem - 1, drawX + (spriteW >> 1), drawY + spriteH, 33, 0);
                                    } else {
                                        drawFrame(544 + shownItem, drawX + (spriteW >> 1), drawY + spriteH, 33, 0);
                                        String title = stringTable[33 + shownItem];
                                        graphics.setColor(16685824);
                                        drawText(4, title, drawX + (spriteW >> 1),
                                                drawY + (spriteH >> 1) + (getFontHeight(4) >> 1), 33);

                                        if (!bonusRunning) break;

                                        if (!bonusUnlocked) {
                                            // For example, at unlockTimer 780 with frameDelta 30 the
                                            // next frame reaches 810. From then on each frame
                                            // tries moveSelection, and on success it sets currentWorld
                                            // to targetItem and restarts the timer.
                                            if (unlockTimer < 800) {
                                                unlockTimer += frameDelta;
                                                break;
                                            }
                                            if (!bonusUnlocked && moveSelection(false, true)) {
                                                bonusUnlocked = true;
                                                currentWorld = targetItem;
                                                unlockTimer = 0;
                                            }
                                            break;
                                        }

                                        // After the skip, only the sprite whose shownItem matches
                                        // currentWorld takes part in the finish phase.
                                        if (shownItem != currentWorld) break;

                                        if (slideSettled && bonusRunning) {
                                            if (!bonusBurstDone) {
                                                // Two identical emitters are spawned once, at the
                                                // 600 mark. bonusBurstDone then moves later frames to
                                                // the emitter branch, which ends the sequence when
                                                // no emitter is active.
                                                if (unlockTimer >= 600) {
                                                    spawnTimedEmitter(5, drawX + (spriteW >> 1), drawY + (spriteH >> 1), 6, 10);
                                                    spawnTimedEmitter(5, drawX + (spriteW >> 1), drawY + (spriteH >> 1), 6, 10);
                                                    bonusBurstDone = true;
                                                } else {
                                                    unlockTimer += frameDelta;
                                                }
                                                drawFrame(550, drawX + (spriteW >> 1), drawY + (spriteH >> 1), 3, 0);
                                                break;
                                            }
                                            updateEmitters();
                                            drawEmitters();
                                            if (!hasActiveEmitter) {
                                                bonusRunning = false;
                                                // Clears the seven records entries 22-28, then
                                                // refreshes pools before pushing screen 23.
                                                for (int k = 0; k < 7; ++k) {
                                                    records[k + 22] = 0;
                                                }
                                                saveProgress();
                                                pushMenu(23);
                                            }
                                            break;
                                        }
                                    }
                                    drawFrame(550, drawX + (spriteW >> 1), drawY + (spriteH >> 1), 3, 0);
                                    break;

                                case 23:
                                    // When claimSlot(14 + shownItem) is true, the event message
                                    // is shown and eventFlags and messageId record entry 1 +
                                    // shownItem. The icon and title are drawn either way.
                                    if (claimSlot(14 + shownItem)) {
                                        showEventMessage(1 + shownItem);
                                        eventFlags[1 + shownItem] = 1;
                                        messageId = 1 + shownItem;
                                    }
                                    drawFrame(544 + shownItem, drawX + (spriteW >> 1), drawY + spriteH, 33, 0);
                                    String title = stringTable[33 + shownItem];
                                    graphics.setColor(16685824);
                                    drawText(4, title, drawX + (spriteW >> 1),
                                            drawY + (spriteH >> 1) + (getFontHeight(4) >> 1), 33);
                                    break;

                                // draw the icon if the score meets the requirement
                                case 24:
                                    // Like screens 14 and 22, nothing is drawn while curveState is
                                    // -1. Otherwise records[shownItem] is compared with
                                    // itemCost(shownItem), and 84 is the icon for falling short.
                                    if (curveState == -1) break;
                                    if (records[shownItem] >= itemCost(shownItem)) {
                                        drawFrame(69 + shownItem, drawX, drawY, 20, 0);
                                        break;
                                    }
                                    drawFrame(84, drawX, drawY, 20, 0);
                                    break;
                            }
                            break;

                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            // Layers 3-10 are eight slots numbered layer - 3. Only layer 10
                            // advances the shared timer, so it gains frameDelta once per pass
                            // rather than once per slot sprite.
                            if (unlockTimer < 600 && layer == 10) {
                                unlockTimer += frameDelta;
                            }
                            // Slot 0 can always be reached. The other slots can be reached only
                            // when allUnlocked is on.
                            boolean reachable = allUnlocked || layer - 3 < 1;
                            if (canUseSlot(currentWorld, layer - 3) && reachable) {
                                if (isUnlocked(currentWorld, layer - 3)) {
                                    drawFrame(561, drawX + (spriteW >> 1), drawY + (spriteH >> 1), 3, 0);
                                    drawEmitters();
                                    boolean allDone = true;
                                    // The level counts as won only when all eight slots of
                                    // currentWorld are completed, no emitter is active, the bonus
                                    // is running, and the timer has reached 600. The timer and
                                    // levelCursor are reset before popMenu.
                                    for (int k = 0; k < 8; ++k) {
                                        if (!isUnlocked(currentWorld, k)) {
                                            allDone = false;
                                            break;
                                        }
                                    }
                                    if (allDone && !hasActiveEmitter && bonusRunning && unlockTimer >= 600) {
                                        unlockTimer = 0;
                                        levelCursor = 0;
                                        skipEntrySlide = true;
                                        popMenu();
                                    }
                                } else {
                                    // Once the timer passes 600, an unlocked but incomplete slot
                                    // sets its records flag at 22 + slot and spawns an emitter
                                    // at its centre. The slot is then drawn normally.
                                    if (unlockTimer >= 600) {
                                        revealShown = true;
                                        records[22 + (layer - 3)] = 1;
                                        saveProgress();
                                        spawnTimedEmitter(1, drawX + (spriteW >> 1), drawY + (spriteH >> 1), 6, 6);
                                    }
                                    drawButtonIcon(layer, drawX, drawY, spriteW, spriteH);
                                }
                            } else {
                                boolean locked = !allUnlocked && layer - 3 >= 1;
                                // The locked overlay is drawn when the previous slot is not
                                // unlocked, or when allUnlocked is off for slots above 0. For layer
                                // 5 (slot 2) the overlays are 560, 568 + 2 % 4 = 570, corner icon
                                // 553 and 563.
                                if (layer - 3 != 0 && !canUseSlot(currentWorld, layer - 3 - 1) || locked) {
                                    drawFrame(560, drawX + (spriteW >> 1), drawY + (spriteH >> 1), 3, 0);
                                    drawFrame(568 + (layer - 3) % 4, drawX + (spriteW >> 1), drawY + (spriteH >> 1), 3, 0);
                                    drawFrame(layer + 551 - 3, drawX + spriteW - (spriteW >> 3), drawY + (spriteH >> 3), 24, 0);
                                    drawFrame(563, drawX + (spriteW >> 5), drawY + spriteH - (spriteH >> 5), 36, 0);
                                } else {
                                    drawButtonIcon(layer, drawX, drawY, spriteW, spriteH);
                                }
                            }
                            // The selection ring follows levelCursor, whatever the slot's lock
                            // state.
                            if (layer - 3 == levelCursor) {
                                drawFrame(562, drawX + (spriteW >> 1), drawY + (spriteH >> 1), 3, 0);
                            }
                            // Checked only for layer 10, so a pending selection is handled and
                            // cleared by a single slot sprite rather than by all eight.
                            if (findPendingIndex() != -1 && layer == 10) {
                                updateDialogAnimation();
                                drawTextDialog();
                            }
                            break;

                        case 11:
                            renderHeader();
                            break;

                        case 12:
                            int topScreen = 0;
                            if (menuInitialized && stackTop >= 0) {
                                topScreen = menuStack[stackTop];
                            }

                            switch (topScreen) {
                                case 24:
                                    String panelTitle = stringTable[107 + shownItem];
                                    itemLimit = 13;
                                    // Centers a block of one getFontHeight(4) line plus about 1.17
                                    // getFontHeight(5) lines (1200/1024) in 320. For heights 20 and
                                    // 16: 1200*16 >> 10 = 18, and (320 - 20 - 18) >> 1 = 141,
                                    // which is then added to scaledScroll(9).
                                    int panelY = scaledScroll(9)
                                            + ((320 - getFontHeight(4) - (1200 * getFontHeight(5) >> 10)) >> 1);
                                    int titleY = panelY - 33 + getFontHeight(4);
                                    // If the title would reach the area within 10 pixels plus one
                                    // getFontHeight(5) of the top, it is moved down by one line of
                                    // its own font.
                                    if (titleY - getFontHeight(4) <= 10 + getFontHeight(5)) {
                                        titleY += getFontHeight(4);
                                    }
                                    graphics.setColor(16777215);
                                    drawText(4, panelTitle, 120, titleY, 33);
                                    setScrollMode(-1, true);
                                    shiftBox(30, panelY + 33);
                                    drawTextBlock(textFont, textX, textY, scrollPos >> 10);

                                    boolean left = false;
                                    boolean right = false;
                                    if (currentPage <= 0 && scrollPos <= 0) {
                                        canScrollUp = false;
                                    } else {
                                        left = true;
                                        canScrollUp = true;
                                    }
                                    if (currentPage < pageCount - 1) {
                                        right = true;
                                        canScrollDown = true;
                                    } else {
                                        canScrollDown = false;
                                    }
                                    drawScrollArrows(left, right);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        // The caller's clip is restored only if a sprite changed it, so an empty or all-hidden
        // list leaves the clip untouched.
        if (clipMode != 0) {
            setClip(savedX, savedY, savedW, savedH);
        }
    }

    private static int interpolateCameraX() {
        // Eases from the transition start cameraStartX toward the target cameraX. It passes the time
        // elapsed since cameraStartTime and the duration cameraDuration to easeValue.
        return easeValue(cameraStartX, cameraX, smoothTime - cameraStartTime, cameraDuration);
    }

    private static int interpolateCameraY() {
        return easeValue(cameraStartY, cameraY, smoothTime - cameraStartTime, cameraDuration);
    }

    /**
     * When horizontalEnabled is false, the current cameraX is returned whatever pos was requested, so
     * horizontal following holds still. Otherwise pos is adjusted against the world bounds widened
     * by cameraMargin on each side.
     */
    private static int clampCameraX(int pos) {
        if (!horizontalEnabled) return cameraX;
        int span = maxX - minX + cameraMargin * 2;
        boolean overLeft = (minX - cameraMargin + pos) > viewX;
        boolean overRight = (maxX + cameraMargin + pos) < viewX + viewWidth;
        // With view 0..240, minX 0, maxX 500, margin 10 and pos -300, the content is wider than
        // the view. Its right edge 500 + 10 - 300 = 210 falls short of 240, so pos becomes 240 -
        // 10 - 500 = -270, pinning that edge to the view's right side.
        if (span < viewWidth) {
            if (overLeft && !overRight) pos = viewX + viewWidth - cameraMargin - maxX - 1;
            if (!overLeft && overRight || !overLeft) pos = viewX + cameraMargin - minX + 1;
        } else {
            if (overLeft && !overRight) pos = viewX + cameraMargin - minX;
            if (!overLeft && overRight) pos = viewX + viewWidth - cameraMargin - maxX;
        }
        return pos;
    }

    /**
     * Vertical counterpart of clampCameraX against minY/maxY and the view height viewHeight. It has
     * no horizontalEnabled switch, so it always adjusts.
     */
    private static int clampCameraY(int pos) {
        int span = maxY - minY + cameraMargin * 2;
        boolean overTop = (minY - cameraMargin + pos) > viewY;
        boolean overBottom = (maxY + cameraMargin + pos) < viewY + viewHeight;
        if (span < viewHeight) {
            if (overTop && !overBottom) pos = viewY + viewHeight - cameraMargin - maxY - 1;
            if (!overTop && overBottom || !overTop) pos = viewY + cameraMargin - minY + 1;
        } else {
            if (overTop && !overBottom) pos = viewY + cameraMargin - minY;
            if (!overTop && overBottom) pos = viewY + viewHeight - cameraMargin - maxY;
        }
        return pos;
    }

    // Scrolls the camera so the focused sprite stays inside the view with a margin.
    private static void updateCameraFollow() {
        if (!cameraFollow) return;
        if (focusedSprite == -1 || sprites[focusedSprite].screenFixed) return;

        int spriteX = spriteWrappedX(focusedSprite) + cameraX;
        int spriteY = spriteWrappedY(focusedSprite) + cameraY;
        int w = sprites[focusedSprite].width;
        int h = sprites[focusedSprite].height;
        int dx = 0;
        int dy = 0;

        // The right and bottom pushes are computed first. The left and top checks run after them
        // and overwrite dx/dy, so a sprite larger than the view is aligned by its left/top edge.
        if (spriteX + w + cameraMargin > viewX + viewWidth) {
            dx = viewX + viewWidth - spriteX - w - cameraMargin;
        }
        if (spriteY + h + cameraMargin > viewY + viewHeight) {
            dy = viewY + viewHeight - spriteY - h - cameraMargin;
        }
        if (spriteX - cameraMargin < viewX) {
            dx = viewX - spriteX + cameraMargin;
        }
        if (spriteY - cameraMargin < viewY) {
            dy = viewY - spriteY + cameraMargin;
        }

        int targetX = cameraX + dx;
        int targetY = cameraY + dy;
        int clampedX = clampCameraX(targetX);
        int clampedY = clampCameraY(targetY);

        // A new transition starts from the current interpolated position. cameraStartX/cameraStartY must be
        // taken before cameraX/cameraY and cameraStartTime change, because interpolateCameraX reads all
        // three.
        if (clampedX != cameraX || clampedY != cameraY) {
            cameraDuration = 400;
            cameraStartX = interpolateCameraX();
            cameraStartY = interpolateCameraY();
            cameraX = clampedX;
            cameraY = clampedY;
            cameraStartTime = smoothTime;
        }
    }

    /**
     * Returns the row 0-9 where the score went, or -1 without saving when it does not beat any of
     * the ten. The table for mode is loaded first if another mode or none is in memory.
     */
    private static int insertScore(int mode, String name, int newScore, int extraInt, int extraInt2, String extraStr) {
        if (scoreTableId != mode || scoreValues == null) loadScores(mode);

        int slot = -1;
        int pos = 0;
        while (pos < 10) {
            // The comparison is strict, so a score equal to an existing one is placed below it.
            // Rows pos..8 move down one across all five int and both string columns, and row 9 is
            // dropped.
            if (newScore > scoreValues[pos]) {
                for (int k = 8; k >= pos; --k) {
                    for (int j = 0; j < 5; ++j) {
                        scoreValues[k + 1 + j * 10] = scoreValues[k + j * 10];
                    }
                    for (int j = 0; j < 2; ++j) {
                        scoreNames[k + 1 + j * 10] = scoreNames[k + j * 10];
                    }
                }
                scoreValues[pos] = newScore;
                scoreValues[pos + 10] = pos;
                scoreValues[pos + 20] = 0;
                // Time in whole seconds since the epoch, narrowed to int.
                scoreValues[pos + 30] = (int) (System.currentTimeMillis() / 1000L);
                scoreValues[pos + 40] = 0;
                scoreNames[pos] = name;
                scoreNames[pos + 10] = "";
                slot = pos;
                break;
            }
            ++pos;
        }
        if (slot < 0) return -1;

        int rankNum = 1;
        int lastScore = -1;
        // Ranks follow position, except that a row whose score equals the previous row's and whose
        // column-40 flag is nonzero reuses that rank. For scores 500, 400, 400 with the third
        // flagged, ranks are 1, 2, 2.
        for (int idx = 0; idx < 10; ++idx) {
            if (scoreValues[idx] == lastScore && scoreValues[idx + 40] != 0) {
                scoreValues[idx + 10] = rankNum;
            } else {
                scoreValues[idx + 10] = idx + 1;
                rankNum = idx + 1;
                lastScore = scoreValues[idx];
            }
        }
        saveScores();
        return slot;
    }

    /**
     * Returns true whenever a record exists for the key built from mode, even if reading stops
     * partway with an exception and leaves later entries as they were. Without a record, defaults
     * are built and saved and false is returned.
     */
    private static boolean loadScores(int mode) {
        boolean loaded = false;
        if (scoreValues == null) {
            scoreValues = new int[50];
            scoreNames = new String[20];
        }
        scoreTableId = mode;
        byte[] data = loadRecord("420" + scoreTableId);
        if (data != null) {
            try {
                loadStream = new ByteArrayInputStream(data);
                dataSource = new DataInputStream(loadStream);
                // Reads in the layout saveScores writes: all 50 ints, then 20 UTF strings.
                for (int idx = 0; idx < scoreValues.length; ++idx) {
                    scoreValues[idx] = dataSource.readInt();
                }
                for (int idx = 0; idx < scoreNames.length; ++idx) {
                    scoreNames[idx] = dataSource.readUTF();
                }
                loadStream = null;
                dataSource = null;
            } catch (Exception ignored) {
            }
            loaded = true;
        } else {
            resetScores(mode);
        }
        return loaded;
    }

    /**
     * A negative scoreTableId means no table is selected, and nothing is written. The result is
     * saveRecord's, and any exception while encoding gives false.
     */
    private static boolean saveScores() {
        boolean saved = false;
        if (scoreTableId < 0) return false;
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveStream = new DataOutputStream(saveBuffer);
            for (int idx = 0; idx < scoreValues.length; ++idx) {
                saveStream.writeInt(scoreValues[idx]);
            }
            for (int idx = 0; idx < scoreNames.length; ++idx) {
                saveStream.writeUTF(scoreNames[idx]);
            }
            byte[] bytes = saveBuffer.toByteArray();
            saveBuffer = null;
            saveStream = null;
            saved = saveRecord("420" + scoreTableId, bytes);
        } catch (Exception ignored) {
        }
        return saved;
    }

    /**
     * Modes 0-3 share one descending default table and mode 4 has a higher one. Any other mode
     * gets scores equal to the row index 0-9. Ranks are 1-10, all rows get a fixed default name,
     * and the result is saved at once.
     */
    private static void resetScores(int mode) {
        if (scoreValues == null) {
            scoreValues = new int[50];
            scoreNames = new String[20];
        }
        scoreTableId = mode;
        int idx = 0;
        while (idx < 10) {
            scoreValues[idx + 10] = idx + 1;
            int points;
            switch (mode) {
                case 0:
                    // falls through
                case 1:
                    // falls through
                case 2:
                    // falls through
                case 3:
                    switch (idx) {
                        case 0:
                            points = 500000;
                            break;
                        case 1:
                            points = 445000;
                            break;
                        case 2:
                            points = 390000;
                            break;
                        case 3:
                            points = 335000;
                            break;
                        case 4:
                            points = 300000;
                            break;
                        case 5:
                            points = 280000;
                            break;
                        case 6:
                            points = 225000;
                            break;
                        case 7:
                            points = 170000;
                            break;
                        case 8:
                            points = 115000;
                            break;
                        case 9:
                            points = 60000;
                            break;
                        default:
                            points = idx;
                    }
                    break;
                case 4:
                    switch (idx) {
                        case 0:
                            points = 1100000;
                            break;
                        case 1:
                            points = 1000000;
                            break;
                        case 2:
                            points = 900000;
                            break;
                        case 3:
                            points = 800000;
                            break;
                        case 4:
                            points = 650000;
                            break;
                        case 5:
                            points = 500000;
                            break;
                        case 6:
                            points = 450000;
                            break;
                        case 7:
                            points = 300000;
                            break;
                        case 8:
                            points = 200000;
                            break;
                        case 9:
                            points = 100000;
                            break;
                        default:
                            points = idx;
                    }
                    break;
                default:
                    points = idx;
            }
            scoreValues[idx] = points;
            scoreValues[idx + 20] = 0;
            scoreNames[idx] = "Wizzer";
            scoreValues[idx + 40] = 0;
            scoreValues[idx + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[idx + 10] = "";
            ++idx;
        }
        saveScores();
    }

    /**
     * Drops the in-memory table. insertScore reloads it because it checks for null.
     */
    private static void clearScores() {
        if (scoreValues != null) {
            for (int idx = 0; idx < 20; ++idx) {
                scoreNames[idx] = null;
            }
            scoreValues = null;
            scoreNames = null;
        }
    }

    private static String serializeScores(int mode) {
        if (scoreTableId != mode || scoreValues == null) loadScores(mode);
        StringBuffer builder = new StringBuffer();
        for (int idx = 0; idx < 10; ++idx) {
            builder.append('\u0014');
            builder.append(scoreValues[idx + 10]);
            builder.append(' ');
            builder.append(scoreNames[idx]);
            builder.append('\u0015');
            builder.append(scoreValues[idx]);
        }
        return builder.toString();
    }

    private static boolean isScrolling() {
        return scrollStartTime + scrollDuration > smoothTime;
    }

    /**
     * Starts a timed move of distance from the current position and stops any momentum.
     * isScrolling stays true until duration has passed on the smoothTime clock.
     */
    private static void startScroll(int duration, int distance) {
        scrollBase = scrollPos;
        scrollStartTime = smoothTime;
        scrollDistance = distance;
        scrollDuration = duration;
        scrollVelocity = 0;
    }

    /**
     * Switches to momentum. Zeroing scrollDistance makes the resting position scrollBase itself
     * once the velocity dies out.
     */
    private static void addScrollMomentum(int delta) {
        scrollVelocity += delta;
        scrollDistance = 0;
    }

    private static void clampScroll() {
        if (scrollPos < 0) {
            scrollPos = 0;
            return;
        }
        // The upper bound is the start line of the last page, shifted into the 10-bit fixed point
        // of scrollPos.
        if (pageCount > 0 && scrollPos > pageStarts[pageCount - 1] << 10) {
            scrollPos = pageStarts[pageCount - 1] << 10;
        }
    }

    private static void updateScroll() {
        // With no text set, neither the position nor currentPage is updated.
        if (message == null) return;
        // timed scroll eases in and out around the midpoint of its duration
        if (scrollStartTime + scrollDuration > smoothTime && scrollDuration != 0) {
            int offset = smoothTime - scrollStartTime;
            int centered = offset - (scrollDuration >> 1);
            int absCentered = centered < 0 ? -centered : centered;
            int gap = (scrollDuration >> 1) - absCentered;
            // A quadratic ease. With duration 400 (half 200): at offset 100 the curve is
            // 100*100/200 = 50 and pos = -150 + 200 = 50, one eighth of the distance. At offset
            // 200 pos is 200, half the distance. At 300 pos is 350.
            int curve = gap * gap / (scrollDuration >> 1);
            int lift = (scrollDuration >> 1) - curve;
            if (centered < 0) lift = -lift;
            int pos = lift + (scrollDuration >> 1);
            scrollPos = scrollBase + pos * scrollDistance / scrollDuration;
            needsScrollRedraw = true;
            return;
        }
        if (scrollVelocity != 0) {
            scrollAccumulator += frameDelta;
            // momentum decays in fixed 10-unit steps
            while (scrollAccumulator > 10) {
                // scrollBase follows scrollPos so the position holds when momentum stops. The
                // velocity shrinks by 920/1024 per step, for example 1000, then 898, then 806, and
                // is zeroed once it is between -10 and 10.
                scrollBase = scrollPos += scrollVelocity;
                if ((scrollVelocity = scrollVelocity * 920 >> 10) > -10 && scrollVelocity < 10) {
                    scrollVelocity = 0;
                }
                clampScroll();
                scrollAccumulator -= 10;
            }
            needsScrollRedraw = true;
        } else {
            // Once a timed scroll has run out, this lands exactly on base + distance, which the
            // eased steps approach but may not reach.
            scrollPos = scrollBase + scrollDistance;
        }
        clampScroll();
        for (int page = 0; page < pageCount; ++page) {
            // currentPage becomes the page whose start ≤ line < next page's start. If no page matches,
            // currentPage keeps its previous value.
            if (pageStarts[page] <= scrollPos >> 10 && pageStarts[page + 1] > scrollPos >> 10) {
                currentPage = page;
                return;
            }
        }
    }

    /**
     * Lays out text in font for the box at (x, y), w pixels wide and h high, and resets the
     * scroll. The box becomes both the dialog rectangle and the text origin. While a game runs the
     * arguments and the box are saved, so run() can lay the game's text out again when play
     * resumes after a menu. a, b and c (0, 0 and 15 at every call) are not used.
     */
    private static void layoutText(int font, String text, int x, int y, int w, int h, int a, int b, int c, boolean keep) {
        layoutText(x, font, text, w, h, true, keep);
        dialogY = y;
        textY = y;
        if (inGame) {
            savedLayoutX = x;
            savedLayoutFont = font;
            savedLayoutText = text;
            savedLayoutWidth = w;
            savedLayoutHeight = h;
            savedLayoutKeep = keep;
            savedDialogX = dialogX;
            savedDialogY = dialogY;
            savedDialogW = dialogW;
            savedDialogH = dialogH;
            savedTextX = textX;
            savedTextY = textY;
        }
    }

    /**
     * Breaks text into lines no wider than width: at '\n', at each '\u0014' row start and between
     * words. Lines are grouped into pages of as many whole lines as fit in height, and pageStarts
     * gets the pixel offset of each page, with the end of the text at pageStarts[pageCount].
     * resetScroll puts the view back on the first page; keep is stored with the layout only.
     */
    private static void layoutText(int x, int font, String text, int width, int height, boolean resetScroll, boolean keep) {
        message = text;
        textFont = font;
        dialogX = x;
        textX = x;
        dialogW = width;
        dialogH = height;
        lineCount = 0;
        int start = 0;
        int lineWidth = 0;
        int lastSpace = -1;
        for (int i = 0; i < text.length() && lineCount < lineBreaks.length / 2 - 1; i++) {
            char ch = text.charAt(i);
            if (ch == '\n' || ch == '\u0014') {
                // A row marker at the very start of a line opens no empty line.
                if (ch == '\n' || i > start) {
                    lineBreaks[lineCount * 2] = (short) start;
                    lineBreaks[lineCount * 2 + 1] = (short) i;
                    lineCount++;
                }
                start = i + 1;
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            // An image marker "\u0019" id ":" is measured and passed over whole.
            int next = ch == '\u0019' ? text.indexOf(':', i) + 1 : i + 1;
            if (next <= i) {
                next = text.length();
            }
            lineWidth += measureLine(font, text, i, next);
            if (ch == ' ') {
                lastSpace = i;
            }
            if (lineWidth > width && i > start) {
                // The line breaks after its last space (this one, when a space overflows), or
                // before this character if it has none.
                int end = lastSpace > start ? lastSpace : i;
                lineBreaks[lineCount * 2] = (short) start;
                lineBreaks[lineCount * 2 + 1] = (short) end;
                lineCount++;
                start = lastSpace > start ? lastSpace + 1 : i;
                lineWidth = measureLine(font, text, start, next);
                lastSpace = -1;
            }
            i = next - 1;
        }
        if (start < text.length()) {
            lineBreaks[lineCount * 2] = (short) start;
            lineBreaks[lineCount * 2 + 1] = (short) text.length();
            lineCount++;
        }
        int lineHeight = getFontHeight(font);
        int linesPerPage = height / lineHeight;
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        pageCount = 0;
        for (int line = 0; line < lineCount && pageCount < pageStarts.length - 1; line += linesPerPage) {
            pageStarts[pageCount++] = (short) (line * lineHeight);
        }
        if (pageCount == 0) {
            pageStarts[pageCount++] = 0;
        }
        pageStarts[pageCount] = (short) (lineCount * lineHeight);
        if (resetScroll) {
            startScroll(0, 0);
            scrollPos = 0;
            scrollBase = 0;
            currentPage = 0;
        }
        clampScroll();
    }

    /**
     * Width of text[from, to) as drawTextBlock draws it: the control characters take no room and
     * a "\u0019" id ":" marker takes the width of image id.
     */
    private static int measureLine(int font, String text, int from, int to) {
        int width = 0;
        for (int i = from; i < to; i++) {
            char ch = text.charAt(i);
            if (ch == '\u0019') {
                int end = text.indexOf(':', i);
                if (end < 0) {
                    end = text.length();
                }
                width += getFrameWidth(Integer.parseInt(text.substring(i + 1, end)));
                i = end;
            } else if (ch >= ' ') {
                width += measureText(font, String.valueOf(ch));
            }
        }
        return width;
    }

    /**
     * Draws the laid-out text in font with its top-left at (x, y), moved up by scroll pixels and
     * clipped to the box height. A text that starts with '\u0016' is centred line by line, the part
     * of a line after '\u0015' is right-aligned, and "\u0019" id ":" draws image id. The caller sets
     * the colour.
     */
    private static void drawTextBlock(int font, int x, int y, int scroll) {
        if (message == null) {
            return;
        }
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        graphics.clipRect(0, y, 240, dialogH);
        int lineHeight = getFontHeight(font);
        boolean centred = message.length() > 0 && message.charAt(0) == '\u0016';
        for (int line = 0; line < lineCount; line++) {
            int lineY = y + line * lineHeight - scroll;
            if (lineY + lineHeight <= y || lineY >= y + dialogH) {
                continue;
            }
            int from = lineBreaks[line * 2];
            int to = lineBreaks[line * 2 + 1];
            int tab = message.indexOf('\u0015', from);
            if (tab < 0 || tab >= to) {
                tab = to;
            }
            int penX = centred ? x + (dialogW - measureLine(font, message, from, to) >> 1) : x;
            drawLine(font, from, tab, penX, lineY);
            if (tab < to) {
                drawLine(font, tab + 1, to, x + dialogW - measureLine(font, message, tab + 1, to), lineY);
            }
        }
        setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Draws message[from, to) from (x, y) in pieces: plain text with drawText, image markers with
     * drawFrame.
     */
    private static void drawLine(int font, int from, int to, int x, int y) {
        int pieceStart = from;
        for (int i = from; i <= to; i++) {
            if (i < to && message.charAt(i) >= ' ') {
                continue;
            }
            if (i > pieceStart) {
                String piece = message.substring(pieceStart, i);
                drawText(font, piece, x, y, 20);
                x += measureText(font, piece);
            }
            if (i < to && message.charAt(i) == '\u0019') {
                int end = message.indexOf(':', i);
                if (end < 0) {
                    end = message.length();
                }
                int image = Integer.parseInt(message.substring(i + 1, end));
                drawFrame(image, x, y, 20, 0);
                x += getFrameWidth(image);
                i = end;
            }
            pieceStart = i + 1;
        }
    }

    /**
     * Turns the laid-out text one page: 2 scrolls to the next page while one remains, 4 scrolls
     * back to the start of the current page, or to the previous page when already there.
     */
    private static void scrollPage(int direction) {
        if (direction == 2) {
            if (currentPage < pageCount - 1) {
                currentPage++;
                startScroll(400, (pageStarts[currentPage] << 10) - scrollPos);
            }
        } else if (direction == 4) {
            if (scrollPos <= pageStarts[currentPage] << 10 && currentPage > 0) {
                currentPage--;
            }
            startScroll(400, (pageStarts[currentPage] << 10) - scrollPos);
        }
    }

    /**
     * Sets the paging mode of the shown text: odd values let the up and down keys page and scroll
     * it, 0 turns that off. The flag is not used.
     */
    private static void setScrollMode(int mode, boolean flag) {
        scrollMode = mode;
    }

    /**
     * Moves the laid-out box so its top-left is at (x, y); the text origin moves with it.
     */
    private static void shiftBox(int x, int y) {
        textX += x - dialogX;
        textY += y - dialogY;
        dialogX = x;
        dialogY = y;
    }

    /*
     * Runs the game's effects and board logic on shared static state. A pool of 30 particle emitters
     * is spawned, stepped by frame time and drawn, and its positions are kept in fixed point. A table
     * of message flags queues dialogs, which showEventMessage opens and marks as shown. Board units in
     * cells are animated through offset tables, with timing measured from clock stamps. setGameState
     * is the entry point that, for each state, resets effects, starts play or shows the next pending
     * message.
     */


    /**
     * Target speeds cycle through three multiples of sceneryDirection by item index modulo 3. With sceneryDirection 1,
     * item 4 gives 4 % 3 = 1 and so a target speed of 24576, while items 0, 3, 6 and 9 get 16384.
     */
    private static void resetLevelState() {
        fadeCActive = false;
        fadeAActive = false;
        fadeBActive = false;
        blendC = 0;
        blendA = 0;
        blendB = 0;
        sceneryDirection = 1;
        // Derived from sceneryDirection, so it must be computed after sceneryDirection is set.
        sceneryTargetSpeed = sceneryDirection * 15360;
        for (int i = 0; i < 10; i++) {
            switch (i % 3) {
                case 0:
                    sceneryItems[i].targetSpeed = sceneryDirection << 14;
                    break;
                case 1:
                    sceneryItems[i].targetSpeed = sceneryDirection * 24576;
                    break;
                case 2:
                    sceneryItems[i].targetSpeed = sceneryDirection * 43008;
                    break;
            }
        }
    }

    private static void hidePanels(int mode) {
        startEffect(1);
        startEffect(5);
    }

    private static void showPanels() {
        stopEffect(1);
        stopEffect(5);
    }

    /**
     * Lives are zeroed as well as the active flag, so stale particles in a reused slot stay hidden
     * even when a later spawn fills fewer than 60 of them.
     */
    private static void resetEmitters() {
        for (int i = 0; i < 30; i++) {
            emitters[i].active = false;
            emitters[i].baseX = 0;
            emitters[i].baseY = 0;
            for (int j = 0; j < 60; j++) {
                emitters[i].particles[j].life = 0;
            }
        }
    }

    /**
     * Takes the first inactive slot, so lower slots are reused first. Returns false and drops the
     * effect when all 30 slots are busy. The arguments are type, x, y, frame and particle count,
     * passed to initEmitter in that order after the slot index.
     */
    private static boolean spawnEmitter(int type, int x, int y, int frame, int count) {
        for (int slot = 0; slot < 30; slot++) {
            if (!emitters[slot].active) {
                initEmitter(slot, type, x, y, frame, count, false);
                return true;
            }
        }
        return false;
    }

    /**
     * With allocateOnly true it only allocates 60 particles and leaves the slot inactive. With
     * allocateOnly false it activates the slot and seeds the first count particles from type,
     * taking their spread, speed divisors, lifetime cap and gravity from the switch. Particles past
     * count keep whatever life they already had.
     */
    private static void initEmitter(int slot, int type, int x, int y, int frame, int count, boolean allocateOnly) {
        if (allocateOnly) {
            emitters[slot].particles = new Particle[60];
            emitters[slot].active = false;
            emitters[slot].baseX = 0;
            emitters[slot].baseY = 0;
            emitters[slot].gravity = 0;
        } else {
            emitters[slot].active = true;
        }
        emitters[slot].baseX = x;
        emitters[slot].baseY = y;
        if (allocateOnly) {
            for (int j = 0; j < 60; j++) {
                emitters[slot].particles[j] = new Particle();
            }
            return;
        }
        for (int n = 0; n < count; n++) {
            int spreadX = cellSize >> 1;
            int spreadY = cellSize >> 1;
            int speedDivY = 1;
            int speedDivX = 1;
            int maxLife = 800;
            // Gravity scales with frameDelta because updateEmitters adds it to vy once per update.
            // For example, frameDelta 50 gives 256 * 50 / 85 = 150.
            emitters[slot].gravity = 256 * frameDelta / 85;
            switch (type) {
                case 2:
                    emitters[slot].gravity = 256 * frameDelta / 42;
                    spreadX = cellSize;
                    spreadY = 0;
                    // A zero divisor means no initial velocity on that axis. Gravity still
                    // accelerates vy later.
                    speedDivY = 0;
                    speedDivX = 2;
                    maxLife = 400;
                    break;
                case 3:
                    // Spreads the particles across half the width of the score text drawn in font
                    // 4.
                    spreadX = measureText(4, animScore + "") >> 1;
                    spreadY = 1300 * getFontHeight(4) >> 10 >> 1;
                    break;
                case 4:
                    emitters[slot].gravity = 512 * frameDelta / 58;
                    spreadX = measureText(4, popups[0].text) >> 1;
                    spreadY = 512 * getFontHeight(4) >> 10;
                    speedDivX = 1;
                    speedDivY = 0;
                    maxLife = 900;
                    break;
                case 5:
                    emitters[slot].gravity = 512 * frameDelta / 107;
                    spreadX = 7;
                    spreadY = 9;
                    speedDivX = 1;
                    // A negative divisor flips the random vertical speed and scales it to a
                    // quarter.
                    speedDivY = -4;
                    maxLife = 900;
                    break;
                default:
                    break;
            }
            // A random sign for each axis. Because a Java remainder is always smaller in magnitude
            // than its divisor, each offset lies strictly within plus or minus the spread.
            int signX = -1;
            if (nextRandom() % 2 == 1) {
                signX = 1;
            }
            int signY = -1;
            if (nextRandom() % 2 == 1) {
                signY = 1;
            }
            // positions are stored in 22.10 fixed point
            if (spreadX != 0) {
                // The shift binds after the addition, so the whole pixel position (base plus
                // offset) is converted to fixed point.
                emitters[slot].particles[n].x = emitters[slot].baseX + signX * (nextRandom() % spreadX) << 10;
            } else {
                emitters[slot].particles[n].x = emitters[slot].baseX;
            }
            if (spreadY != 0) {
                emitters[slot].particles[n].y = emitters[slot].baseY + signY * (nextRandom() % spreadY) << 10;
            } else {
                // When there is no vertical spread, particles start 14 pixels above the base,
                // again shifted as a whole.
                emitters[slot].particles[n].y = emitters[slot].baseY - 14 << 10;
            }
            emitters[slot].particles[n].frame = frame;
            if (speedDivX != 0) {
                emitters[slot].particles[n].vx = randomOffset() / speedDivX;
            } else {
                emitters[slot].particles[n].vx = 0;
            }
            if (speedDivY != 0) {
                emitters[slot].particles[n].vy = randomOffset() / speedDivY;
            } else {
                emitters[slot].particles[n].vy = 0;
            }
            emitters[slot].particles[n].kind = nextRandom() % 3;
            // Lifetimes are staggered up to maxLife, so particles die out over time instead of all
            // at once.
            emitters[slot].particles[n].life = nextRandom() % maxLife;
        }
    }

    /**
     * Velocities are in fixed point per 60 time units, which scales the motion by frameDelta. A
     * slot stays active only while at least one of its particles has positive life after this
     * step. All 60 particles are stepped, including any that were not seeded.
     */
    private static void updateEmitters() {
        for (int i = 0; i < 30; i++) {
            if (emitters[i].active) {
                boolean alive = false;
                for (int j = 0; j < 60; j++) {
                    emitters[i].particles[j].x += emitters[i].particles[j].vx * frameDelta / 60;
                    emitters[i].particles[j].vy += emitters[i].gravity;
                    emitters[i].particles[j].y += emitters[i].particles[j].vy * frameDelta / 60;
                    emitters[i].particles[j].life -= frameDelta;
                    if (emitters[i].particles[j].life > 0) {
                        alive = true;
                    }
                }
                emitters[i].active = alive;
            }
        }
    }

    /**
     * hasActiveEmitter is cleared at the start of every draw, so after the loop it tells whether
     * anything visible was drawn in this frame.
     */
    private static void drawEmitters() {
        hasActiveEmitter = false;
        for (int i = 0; i < 30; i++) {
            if (emitters[i].active) {
                for (int j = 0; j < 60; j++) {
                    if (emitters[i].particles[j].life > 0) {
                        hasActiveEmitter = true;
                        // Each frame value owns a run of three sprites starting at 14, and kind
                        // chooses among them. The shift by 10 turns the fixed-point position back
                        // into pixels.
                        drawFrame(14 + (3 * emitters[i].particles[j].frame) + emitters[i].particles[j].kind, emitters[i].particles[j].x >> 10, emitters[i].particles[j].y >> 10, 3, 0);
                    }
                }
            }
        }
    }

    /**
     * Maps an intensity to a particle count for types 1, 3 and 5. The intensity is capped at 10,
     * so the count never exceeds the 60 particles in a slot. For example, intensity 5 gives (5120
     * / 10) * 60 >> 10 = 30. Types 2 and 4 ignore frame and intensity and use a fixed frame and count.
     */
    private static void spawnTimedEmitter(int type, int x, int y, int frame, int intensity) {
        switch (type) {
            case 1:
                if (intensity > 10) {
                    intensity = 10;
                }
                spawnEmitter(type, x, y, frame, ((intensity << 10) / 10) * 60 >> 10);
                return;
            case 2:
                spawnEmitter(type, x, y, 3, 30);
                return;
            case 3:
                if (intensity > 10) {
                    intensity = 10;
                }
                spawnEmitter(type, x, y, frame, ((intensity << 10) / 10) * 60 >> 10);
                return;
            case 4:
                spawnEmitter(type, x, y, 6, 60);
                return;
            case 5:
                if (intensity > 10) {
                    intensity = 10;
                }
                spawnEmitter(type, x, y, frame, ((intensity << 10) / 10) * 60 >> 10);
                return;
            default:
                return;
        }
    }

    /**
     * Returns the lowest message id still pending, or -1. The callers in setGameState only show a
     * message when the result is positive.
     */
    private static int findPendingIndex() {
        for (int i = 0; i < 57; i++) {
            if (eventFlags[i] == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps each message id to a string table entry, using fixed offsets for ranges. For example,
     * id 10 falls in 9 to 12 and shows stringTable[148], and id 35 shows stringTable[66]. Ids 44
     * to 51 and 52 build formatted text instead. Afterwards the id is marked as shown, so
     * findPendingIndex will not return it again.
     */
    private static void showEventMessage(int id) {
        String name;
        String text = "";
        if (id == 7) {
            openTextBox(stringTable[146]);
        } else if (id >= 9 && id <= 12) {
            openTextBox(stringTable[147 + (id - 9)]);
        } else if (id >= 26 && id <= 30) {
            openTextBox(stringTable[151 + (id - 26)]);
        } else if (id < 1 || id > 6) {
            if (id < 44 || id > 51) {
                if (id >= 13 && id <= 25) {
                    openTextBox(stringTable[157 + (id - 13)]);
                } else if (id >= 31 && id <= 43) {
                    openTextBox(stringTable[62 + (id - 31)]);
                } else if (id == 53) {
                    openTextBox(stringTable[156]);
                } else if (id == 8) {
                    openTextBox(stringTable[180]);
                } else if (id == 52) {
                    if (challengeMode) {
                        if (recordBroken) {
                            // records keeps eight entries per theme after the first 30. For
                            // example, theme 2, slot 3 reads index 30 + 16 + 3 = 49.
                            text = replacePlaceholder(stringTable[179], records[30 + (themeIndex << 3) + challengeLevel] + "", 1);
                        }
                        // When there is no new record, text is still an empty string, so the
                        // template receives an empty second argument.
                        openTextBox(replacePlaceholders(stringTable[142], new String[]{totalPoints() + "", text}));
                    } else {
                        openTextBox(stringTable[141]);
                    }
                } else if (id == 54) {
                    openTextBox(stringTable[143]);
                } else if (id == 55) {
                    openTextBox(stringTable[192]);
                } else if (id == 56) {
                    openTextBox(stringTable[193]);
                }
            } else {
                if (challengeMode) {
                    // The slot is shown to the player counting from 1.
                    int levelNumber = challengeLevel + 1;
                    int record = records[30 + (themeIndex << 3) + challengeLevel];
                    if (record > 0) {
                        replacePlaceholder(stringTable[178], record + "", 1);
                    }
                    switch (themeIndex) {
                        case 0:
                            name = stringTable[33];
                            break;
                        case 1:
                            name = stringTable[34];
                            break;
                        case 2:
                            name = stringTable[35];
                            break;
                        case 3:
                            name = stringTable[36];
                            break;
                        case 4:
                            name = stringTable[37];
                            break;
                        case 5:
                            name = stringTable[38];
                            break;
                        default:
                            name = "";
                            break;
                    }
                    switch (modeIndex) {
                        case 1:
                            // The last argument comes from getMoveLimit for the current mode at
                            // the zero-based modeLevel.
                            text = replacePlaceholders(stringTable[174], new String[]{name, levelNumber + "", getMoveLimit(1, modeLevel - 1) + ""});
                            break;
                        case 2:
                            text = replacePlaceholders(stringTable[175], new String[]{name, levelNumber + ""});
                            break;
                        case 3:
                            text = replacePlaceholders(stringTable[176], new String[]{name, levelNumber + "", getMoveLimit(3, modeLevel - 1) + ""});
                            break;
                        case 4:
                            text = replacePlaceholders(stringTable[177], new String[]{name, levelNumber + "", getMoveLimit(4, modeLevel - 1) + ""});
                            break;
                        default:
                            text = "";
                            break;
                    }
                } else {
                    String levelText = modeLevel + "";
                    switch (modeIndex) {
                        case 1:
                            text = replacePlaceholders(stringTable[170], new String[]{levelText, getMoveLimit(1, modeLevel - 1) + ""});
                            break;
                        case 2:
                            text = replacePlaceholders(stringTable[171], new String[]{levelText});
                            break;
                        case 3:
                            text = replacePlaceholders(stringTable[172], new String[]{levelText, getMoveLimit(3, modeLevel - 1) + ""});
                            break;
                        case 4:
                            text = replacePlaceholders(stringTable[173], new String[]{levelText, getMoveLimit(4, modeLevel - 1) + ""});
                            break;
                    }
                }
                openTextBox(text);
            }
        } else {
            openTextBox(stringTable[39 + (id - 1)]);
        }
        // Marking the id as shown (2) is what stops setGameState from opening the same dialog
        // again.
        eventFlags[id] = 2;
        dialogOpening = true;
        dialogInstant = false;
    }

    /**
     * Every id is reset to idle, including ones already shown, so those messages can be queued
     * again.
     */
    private static void clearMessageStates() {
        for (int i = 0; i < 57; i++) {
            eventFlags[i] = 0;
        }
    }

    /**
     * Uses the same animation table layout as updateUnitFrame, with dialogCloseTime as the start tick.
     * Once the elapsed frame index passes the last frame, dialogCloseLoops goes up by one on every call.
     */
    private static void countDialogCloseLoops() {
        int animStart = animIndex[dialogAction];
        int elapsed = clock - dialogCloseTime;
        int frameIndex = elapsed / animData[animStart + 1];
        if (frameIndex > animData[animStart] - 1) {
            dialogCloseLoops++;
        }
    }

    /**
     * Makes the unit active with the given kind and state, and zeroes every timer, offset and
     * frame. The stateTick comes from the caller instead of clock. The last argument is not used.
     */
    private static void initUnit(Unit unit, int kind, int state, int stateTick, int unused) {
        unit.kind = kind;
        unit.selectable = true;
        unit.state = state;
        unit.stateTick = stateTick;
        unit.timer = 0;
        unit.timerTick = 0;
        unit.pendingState = 0;
        unit.pendingDelay = 0;
        unit.pendingTick = 0;
        unit.iconCode = 0;
        unit.iconIntensity = 0;
        unit.nextState = 0;
        unit.frame = 0;
        unit.moveStep = 0;
        unit.amplitude = 0;
        unit.offsetX = 0;
        unit.offsetY = 0;
        unit.shiftX = 0;
        unit.shiftY = 0;
    }

    /**
     * The copy runs from the first argument into the second, field by field.
     */
    private static void copyUnit(Unit source, Unit dest) {
        dest.kind = source.kind;
        dest.selectable = source.selectable;
        dest.state = source.state;
        dest.stateTick = source.stateTick;
        dest.timer = source.timer;
        dest.timerTick = source.timerTick;
        dest.pendingState = source.pendingState;
        dest.pendingDelay = source.pendingDelay;
        dest.pendingTick = source.pendingTick;
        dest.iconCode = source.iconCode;
        dest.iconIntensity = source.iconIntensity;
        dest.nextState = source.nextState;
        dest.frame = source.frame;
        dest.moveStep = source.moveStep;
        dest.amplitude = source.amplitude;
        dest.offsetX = source.offsetX;
        dest.offsetY = source.offsetY;
        dest.shiftX = source.shiftX;
        dest.shiftY = source.shiftY;
    }

    /**
     * Stamping the clock here restarts the animation timing that updateUnitFrame and isUnitReady
     * measure from stateTick.
     */
    private static void setUnitState(int cell, int state) {
        cells[cell].state = state;
        cells[cell].stateTick = clock;
    }

    /**
     * Starts a 500-tick timer on the unit; duration is not used.
     */
    private static void setUnitCooldown(int cell, int duration) {
        cells[cell].timer = 500;
        cells[cell].timerTick = clock;
    }

    /**
     * Also changes offsetY, which popCellScore and burstCellIcon add to the drawn vertical position.
     */
    private static void addUnitOffsetY(int cell, int delta) {
        cells[cell].amplitude += delta;
        cells[cell].offsetY += delta;
    }

    /**
     * Stores a pending state in pendingState, to be applied later by applyPendingState.
     */
    private static void setPendingState(int cell, int state, int delay) {
        cells[cell].pendingState = state;
        cells[cell].pendingDelay = delay;
        cells[cell].pendingTick = clock;
    }

    /**
     * The pending state must be applied before pendingState is cleared, because it is passed to setUnitState.
     */
    private static void applyPendingState(int cell) {
        setUnitState(cell, cells[cell].pendingState);
        cells[cell].pendingState = 0;
        cells[cell].pendingDelay = 0;
        cells[cell].pendingTick = 0;
    }

    private static void setUnitIcon(int cell, int iconCode, int intensity) {
        cells[cell].iconCode = iconCode;
        cells[cell].iconIntensity = intensity;
    }

    /**
     * Maps each kind range to a frame: kinds 1 to 8 give 572 to 579, 101 to 108 give 1 to 8, 201
     * to 205 give 9 to 13, 501 gives 580, and any other kind gives 0.
     */
    private static void setKindFrame(int cell) {
        int frame = 0;
        if (cells[cell].kind < 1 || cells[cell].kind > 8) {
            if (cells[cell].kind < 101 || cells[cell].kind > 108) {
                if (cells[cell].kind < 201 || cells[cell].kind > 205) {
                    if (cells[cell].kind == 501) {
                        frame = 580;
                    }
                } else {
                    frame = 9 + (cells[cell].kind - 201);
                }
            } else {
                frame = 1 + (cells[cell].kind - 101);
            }
        } else {
            frame = 572 + (cells[cell].kind - 1);
        }
        cells[cell].frame = frame;
    }

    /**
     * Kinds 1 to 8 and kind 108 share one image. Any kind not listed returns -1.
     */
    private static int getUnitImageId(int kind) {
        switch (kind) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 108:
                return 735;
            case 101:
                return 736;
            case 102:
                return 737;
            case 103:
                return 738;
            case 104:
                return 739;
            case 105:
                return 741;
            case 106:
                return 740;
            case 107:
                return 742;
            default:
                return -1;
        }
    }

    /**
     * animIndex[animId] gives an offset into animData. At that offset come the frame count,
     * then the ticks per frame, then the frame values. For example, with 4 frames of 100 ticks,
     * 250 elapsed ticks give frame index 2, and 900 ticks are clamped to 3. With a count of zero,
     * the frame is left alone and 0 is returned.
     */
    private static int updateUnitFrame(int cell, int animId) {
        int animStart = animIndex[animId];
        int elapsed = clock - cells[cell].stateTick;
        int frameIndex = elapsed / animData[animStart + 1];
        if (frameIndex > animData[animStart] - 1) {
            frameIndex = animData[animStart] - 1;
        }
        if (animData[animStart] != 0) {
            cells[cell].frame = animData[animStart + 2 + frameIndex];
        } else {
            frameIndex = 0;
        }
        return frameIndex;
    }

    /**
     * Picks an animation id from the unit's state and kind, and reports true once more time has
     * passed than frames times ticks per frame, that is, once that animation has finished. For
     * example, state 22 with kind 3 uses id 12. Kinds 103 and 108 in state 102 are never ready,
     * and combinations not listed use id 0.
     */
    private static boolean isUnitReady(int cell) {
        int animId = 0;
        if (cells[cell].state == 21) {
            if (cells[cell].kind >= 1 && cells[cell].kind <= 8) {
                animId = 1 + (cells[cell].kind - 1);
            } else if (cells[cell].kind == 501) {
                animId = 9;
            }
        } else if (cells[cell].state == 22) {
            if (cells[cell].kind >= 1 && cells[cell].kind <= 8) {
                animId = 10 + (cells[cell].kind - 1);
            }
        } else if (cells[cell].state == 5) {
            if (cells[cell].kind == 108 || (cells[cell].kind >= 1 && cells[cell].kind <= 8)) {
                animId = 30;
            } else if (cells[cell].kind >= 101 && cells[cell].kind <= 107) {
                animId = 31 + (cells[cell].kind - 101);
            }
        } else if (cells[cell].state == 102) {
            switch (cells[cell].kind) {
                case 101:
                    animId = 18;
                    break;
                case 102:
                    animId = 19;
                    break;
                case 103:
                case 108:
                    return false;
                case 104:
                    animId = 20;
                    break;
                case 105:
                    animId = 21;
                    break;
                case 106:
                    animId = 22;
                    break;
                case 107:
                    animId = 23;
                    break;
                case 201:
                    animId = 25;
                    break;
                case 202:
                    animId = 26;
                    break;
                case 203:
                    animId = 27;
                    break;
                case 204:
                    animId = 28;
                    break;
                case 205:
                    animId = 29;
                    break;
            }
        } else if (cells[cell].state == 103) {
            animId = 24;
        }
        int animStart = animIndex[animId];
        if (clock - cells[cell].stateTick > animData[animStart + 1] * animData[animStart]) {
            return true;
        }
        return false;
    }

    /**
     * The number is styled 0 below par, 1 below one and a half times par, and 2 otherwise. With
     * par 20, scores 15, 25 and 30 give styles 0, 1 and 2. A type 3 burst of 30 particles is then
     * spawned at the same point.
     */
    private static void popCellScore(int cell, int points, int frame) {
        int rowCell = cell;
        // mirror the row when the board is flipped
        if (boardFlipped) {
            // Eight rows of seven cells. For example, cell 9 (row 1, column 2) maps to 6 * 7 + 2 =
            // 44. Only the vertical lookup uses the mirrored index.
            rowCell = ((7 - (cell / 7)) * 7) + (cell % 7);
        }
        int style = 2;
        if (points < par) {
            style = 0;
        } else if (points < par + (par >> 1)) {
            style = 1;
        }
        addPopup(points + "", style, cellX[cell] + gridLeft + cells[cell].offsetX, cellY[rowCell] + gridTop + cells[rowCell].offsetY);
        spawnTimedEmitter(3, cellX[cell] + gridLeft + cells[cell].offsetX, cellY[rowCell] + gridTop + cells[rowCell].offsetY, frame, 5);
    }

    /**
     * Maps an icon code to an emitter frame (1 to 6, 2 to 1, 3 to 5, any other code to 0) and
     * spawns a type 1 burst of the given intensity.
     */
    private static void burstCellIcon(int cell, int iconCode, int intensity) {
        int rowCell = cell;
        // mirror the row when the board is flipped
        if (boardFlipped) {
            rowCell = ((7 - (cell / 7)) * 7) + (cell % 7);
        }
        int frame = 0;
        switch (iconCode) {
            case 1:
                frame = 6;
                break;
            case 2:
                frame = 1;
                break;
            case 3:
                frame = 5;
                break;
        }
        spawnTimedEmitter(1, cellX[cell] + gridLeft + cells[cell].offsetX, cellY[rowCell] + gridTop + cells[rowCell].offsetY, frame, intensity);
    }

    /**
     * The state is stored before the switch, so any calls made in the switch that read gameState
     * already see the new value. States 1 and 3 run the same full reset. States 2, 4, 7 and 9 only
     * open the next pending message, if there is one.
     */
    private static void setGameState(int state) {
        gameState = state;
        switch (state) {
            case 1:
                quickSave();
                resetEmitters();
                clearPopups();
                resetLevelState();
                clearMessageStates();
                checkAchievements();
                markModeComplete();
                markBlocksLeft();
                markBlocksRight();
                return;
            case 2:
                messageId = findPendingIndex();
                if (messageId > 0) {
                    showEventMessage(messageId);
                    return;
                }
                return;
            case 3:
                quickSave();
                resetEmitters();
                clearPopups();
                resetLevelState();
                clearMessageStates();
                checkAchievements();
                markModeComplete();
                markBlocksLeft();
                markBlocksRight();
                return;
            case 4:
                messageId = findPendingIndex();
                if (messageId > 0) {
                    showEventMessage(messageId);
                    return;
                }
                return;
            case 5:
                comboShown = false;
                setScrollMode(0, true);
                for (int cell = 0; cell < 56; cell++) {
                    // At the start of play, units of kind 201 to 205 that are in state 101 move to
                    // state 102, which also restarts their animation timing.
                    if (cells[cell].state == 101 && cells[cell].kind > 200 && cells[cell].kind <= 205) {
                        setUnitState(cell, 102);
                    }
                }
                playStartTick = clock;
                animScore = score;
                animTime = 0;
                endDelayAActive = false;
                endDelayBActive = false;
                panelsHidden = false;
                warningShown = false;
                clearQueue();
                cursorMarkerActive = true;
                cursorMarkerStart = clock;
                cursorMarkerOffset = 0;
                return;
            case 6:
                releaseFrozen();
                settleCells();
                // Queues the result message (id 52), which opens later through findPendingIndex.
                eventFlags[52] = 1;
                bonusTileTick = clock;
                hintClearTick = clock;
                endDelayAActive = false;
                if (modeIndex != 2) {
                    int nextColumn = 0;
                    while (true) {
                        int column = nextColumn;
                        if (column < columnState.length) {
                            columnState[column] = 0;
                            nextColumn = column + 1;
                        } else {
                            return;
                        }
                    }
                } else {
                    return;
                }
            case 7:
                messageId = findPendingIndex();
                if (messageId > 0) {
                    showEventMessage(messageId);
                    return;
                }
                return;
            case 8:
                releaseFrozen();
                stopThemeMusic();
                settleCells();
                playClip(5, 1);
                hintClearTick = clock;
                return;
            case 9:
                // Queues message 55 before the lookup, so it is shown in this same call unless a
                // lower pending id comes first.
                eventFlags[55] = 1;
                messageId = findPendingIndex();
                if (messageId > 0) {
                    showEventMessage(messageId);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /*
     * Static screen logic for a game canvas. It paints a gradient or a layered scrolling scene with a
     * rotating spoked wheel, lays out carousel-style choice sprites, answers menu events, and keeps
     * progress in a record store. Almost every method picks its behavior from the current screen id,
     * which is menuStack[stackTop] when menuInitialized is set and stackTop is non-negative, otherwise 0. A
     * move starts in moveSelection and beginSlide, then advances each frame in updateLayout. Progress
     * is progress (58 bytes) followed by records (79 ints); saveProgress writes them and
     * loadProgress reads them back in that order.
     */

    /*
     * All state is static, so every canvas instance shares one set of screen, layout and save fields,
     * and the helpers can be called without an instance.
     */


    // Fills triangular wedges around (cx, cy), rotated by wheelAngle
    private static void drawSpokes(int cx, int cy, int radius, int startAngle, int endAngle, int color) {
        graphics.setColor(color);
        // t is in degrees offset by wheelAngle / 1024. Each wedge spans 15 degrees with a
        // 30-degree step, so exactly half of the arc is filled.
        for (int t = startAngle + (wheelAngle >> 10); t <= endAngle + (wheelAngle >> 10); t += 30) {
            // Maps degrees to the 512-step table, with +90 giving cosine. For t = 0: (90 << 10) /
            // 360 = 256, then << 9 >> 10 gives index 128, a quarter of the table.
            int idx0 = (t + 90 << 10) / 360 << 9 >> 10;
            int x0 = cx + (sineTable[idx0 % 512] * radius >> 10);
            int idx1 = (t << 10) / 360 << 9 >> 10;
            int y0 = sineTable[idx1 % 512] * radius >> 10;
            int next;
            int idx2 = ((next = t + 15) + 90 << 10) / 360 << 9 >> 10;
            int x1 = cx + (sineTable[idx2 % 512] * radius >> 10);
            int idx3 = (next << 10) / 360 << 9 >> 10;
            int y1 = sineTable[idx3 % 512] * radius >> 10;
            // Screen y grows downward, so the sines are subtracted from cy. The colour is forced
            // opaque because the direct graphics triangle takes ARGB.
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(cx, cy, x0, cy - y0, x1, cy - y1, graphics.getColor() & 0xffffff | 0xff000000);
        }
    }

    /**
     * Adds twelve results of nextRandom() % 2 and centres them on 6, returning 10-bit fixed point.
     * For example, a sum of 8 gives (8 - 6) << 10 = 2048.
     */
    private static int randomOffset() {
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            sum += nextRandom() % 2;
        }
        return (sum - 6) << 10;
    }

    /**
     * table[0] is the segment width in position units, and table[1..] are the samples. reciprocal
     * is the 16.16 reciprocal of that width. curveState reports where position fell: -1 before the
     * start, 0 inside, 2 at or past the end. Example with {256, 0, 100, 300} and position 384:
     * reciprocal 256, index = 1 + 1 = 2, t = 128 * 256 = 32768, result 100 + (200 * 32768 >> 16) =
     * 200.
     */
    private static int lerpCurve(int position, int[] table) {
        int reciprocal = 65536 / table[0];
        if (position < 0) {
            curveState = -1;
            return table[1];
        } else if (position >= (table.length - 2) * table[0]) {
            curveState = 2;
            return table[table.length - 1];
        }
        curveState = 0;
        int index = (position * reciprocal >> 16) + 1;
        int t = ((position - (index - 1) * table[0]) * reciprocal);
        return table[index] + ((table[index + 1] - table[index]) * t >> 16);
    }

    private static void renderHeader() {
        // Current screen: top of the action stack, or 0 when none
        switch (menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0) {
            case 0:
                // Screen 0 draws only this centred image and returns. Screens 22 and 23 get the
                // title bar instead.
                drawFrame(543, 120, 10, Graphics.TOP | Graphics.HCENTER, 0);
                return;
            case 22:
            case 23:
                drawMenuTitle();
                break;
            default:
                break;
        }
    }

    /**
     * Sets up a slide: slideDirection carries the direction sign (1 right, -1 left from
     * moveSelection), and pendingItem is the target. Restarting slidePhase at 0 makes
     * updateLayout copy pendingItem into shownItem when the first phase ends.
     */
    private static void beginSlide(int direction, int item) {
        slideTime = 0;
        slideDirection = direction;
        pendingItem = item;
        curveState = 0;
        slidePhase = 0;
    }

    /**
     * Rebuilds the sprite set for the screen now on top of the stack. shownItem and targetItem are
     * both set to newSlot so the display and the selection start in agreement.
     */
    private static void handleTransition(int newSlot) {
        switch (menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0) {
            case 14:
                clearSprites();

                // Sprite 2 is the centre item and is marked active. Sprites 0 and 1 sit at the
                // left and right edges and are pushed behind it.
                addSprite(2, "", 5, 3, 0, 0, 0, 0);
                pinSecondSprite(2, true);
                addSprite(0, "", 5, 3, 0, 0, 0, 0);
                moveSpriteToBack(0);
                addSprite(1, "", 5, 3, 0, 0, 0, 0);
                moveSpriteToBack(1);

                // slideTime grows by frameDelta each frame, so starting at -300 delays the first
                // phase by 300 units. slidePhase 1 means that phase ends in the idle state 2, not
                // in a commit.
                slideTime = -300;
                curveState = -1;
                slidePhase = 1;
                skipEntrySlide = false;
                slideDirection = 1;
                shownItem = newSlot;
                targetItem = newSlot;

                updateLayout();
                return;
            case 22:
            case 24:
                clearSprites();

                if ((menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0) == 24) {
                    addSprite(2, "", 5, 3, 0, 0, 0, 0);
                } else {
                    addSprite(2, "", 5, 33, 0, 0, 0, 0);
                }

                pinSecondSprite(2, true);
                addSprite(0, "", 5, 3, 0, 0, 0, 0);
                moveSpriteToBack(0);
                addSprite(1, "", 5, 3, 0, 0, 0, 0);
                moveSpriteToBack(1);
                addSprite(11, "", 5, 3, 0, 0, 0, 0);
                moveSpriteToBack(11);
                addSprite(12, "", 5, 3, 0, 0, 0, 0);
                moveSpriteToBack(12);

                // A won level keeps the running layout phase instead of restarting the entry
                // delay.
                if (!skipEntrySlide) {
                    slideTime = -300;
                    curveState = -1;
                    slidePhase = 1;
                }

                skipEntrySlide = false;
                slideDirection = 1;
                shownItem = newSlot;
                targetItem = newSlot;
                return;
            case 23:
                {
                    clearSprites();
                    addSprite(2, "", 5, 33, 0, 0, 0, 0);
                    int index;
                    // Sprite 2 only switches to state 7 if it is currently active, so repeating
                    // this transition does not set the state twice.
                    if ((index = findSpriteById(2)) >= 0 && sprites[index].active) {
                        sprites[index].active = false;
                        setSpriteState(index, 7, false);
                        updateSpriteBounds();
                    }
                    addSprite(11, "", 5, 3, 0, 0, 0, 0);
                    moveSpriteToBack(11);

                    int row = 2;
                    // Eight sprites, ids 3 to 10, form two rows of four. The first four use row 2,
                    // which subtracts more from y and therefore sits higher.
                    for (int i = 0; i < 8; i++) {
                        int col = i;
                        if (i >= 4) {
                            row = 1;
                            col = i - 4;
                        }
                        addSprite(i + 3, "", 5, 3, 49 + col * 47, 363 + scaledScroll(9) - row * 47, 38, 38);
                    }
                    // Pushing ids 10 down to 3 to the back in turn leaves sprite 3 rearmost.
                    for (int i = 7; i >= 0; i--) {
                        moveSpriteToBack(i + 3);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Stacks three images. A shared centred base, a centred variant cycling through four images by
     * (which - 3) % 4, and a per-id badge at the top right inset by w/8 and h/8. For which = 5
     * these are 566 and 553.
     */
    private static void drawButtonIcon(int which, int x, int y, int w, int h) {
        drawFrame(559, x + (w >> 1), y + (h >> 1), Graphics.VCENTER | Graphics.HCENTER, 0);
        drawFrame(564 + (which - 3) % 4, x + (w >> 1), y + (h >> 1), Graphics.VCENTER | Graphics.HCENTER, 0);
        drawFrame(which + 551 - 3, x + w - (w >> 3), y + (h >> 3), Graphics.TOP | Graphics.RIGHT, 0);
    }

    /**
     * Places sprites for the current screen, then advances the layout phase. The centre x is 120 -
     * slideDirection * (120 * slideOffset >> 8); for slideOffset 128 and slideDirection 1 that gives 60.
     */
    private static void updateLayout() {
        switch (menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0) {
            case 14:
                placeSprite(2, 120 - slideDirection * (120 * slideOffset >> 8),
                        (dialogH >> 1) + layoutHeight() + scaledScroll(9), dialogW, dialogH);
                placeSprite(0, 20, scaledScroll(9) + 10 + 13, 20, 27);
                placeSprite(1, 220, scaledScroll(9) + 10 + 13, 20, 27);
                break;
            case 22:
                {
                    int y = 541 + scaledScroll(9);
                    placeSprite(0, 15, y, 20, 27);
                    placeSprite(1, 225, y, 20, 27);
                    placeSprite(2, 120 - slideDirection * (120 * slideOffset >> 8), y + 42, 81, 85);
                    break;
                }
            case 23:
                {
                    // Screen 23 never slides, so slideOffset is forced to 0 and sprite 2 stays at
                    // x 120.
                    slideOffset = 0;
                    int y = 541 + scaledScroll(9);
                    placeSprite(2, 120 - slideDirection * (120 * slideOffset >> 8), y + 42, 81, 85);
                    int row = 2;
                    for (int i = 0; i < 8; i++) {
                        int col = i;
                        if (i >= 4) {
                            row = 1;
                            col = i - 4;
                        }
                        placeSprite(i + 3, 57 + col * 42, 722 + scaledScroll(9) - row * 43, 38, 38);
                        moveSpriteToBack(i + 3);
                    }
                    break;
                }
            case 24:
                {
                    int x = 120 - slideDirection * (120 * slideOffset >> 8);
                    int y = scaledScroll(9) + (320 - getFontHeight(4) - (1200 * getFontHeight(5) >> 10) >> 1);
                    // A fully earned item (points at or above its cost) uses its own frame size
                    // from image 69 + shownItem; otherwise a fixed 78x67 box.
                    if (records[shownItem] >= itemCost(shownItem)) {
                        placeSprite(2, x, y, getFrameWidth(69 + shownItem), getFrameHeight(69 + shownItem));
                    } else {
                        placeSprite(2, x, y, 78, 67);
                    }
                    placeSprite(0, 15, y, 20, 27);
                    placeSprite(1, 225, y, 20, 27);
                    break;
                }
            default:
                break;
        }

        // curveState 2 marks the end of a phase. Phase 0 commits pendingItem to shownItem, and on
        // screen 14 it also opens the end screen for targetItem. Phase 1 goes idle as phase 2.
        // Returning here skips the slideTime increment for that frame.
        if (curveState == 2) {
            switch (slidePhase) {
                case 0:
                    shownItem = pendingItem;
                    slidePhase = 1;
                    slideTime = 0;
                    curveState = 0;

                    if ((menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0) == 14) {
                        showEndScreen(targetItem);
                        return;
                    }
                    break;
                case 1:
                    slidePhase = 2;
                    slideTime = 0;
                    curveState = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        slideTime += frameDelta;
    }

    /**
     * Acts only when idle, meaning curveState 2 and slidePhase 2, so a move cannot start
     * mid-slide. Right is tried first. A press that leaves targetItem unchanged falls through to
     * the left check, and the method returns true only when targetItem actually moves.
     */
    private static boolean moveSelection(boolean left, boolean right) {
        if (curveState == 2 && slidePhase == 2) {
            if (right) {
                playClip(2, 1);

                int item = targetItem;
                itemLimit = 0;
                int target;
                switch (menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0) {
                    // Screen 14 wraps over five entries. Screen 22 clamps at 5. Screen 24 runs up
                    // to 12 and then falls into default, wrapping to 0.
                    case 14:
                        target = (item + 1) % 5;
                        break;
                    case 22:
                        itemLimit = 5;
                        item++;
                        target = item > itemLimit ? itemLimit : item;
                        break;
                    case 24:
                        itemLimit = 12;
                        item++;
                        if (item <= itemLimit) {
                            target = item;
                            break;
                        }
                    default:
                        target = 0;
                        break;
                }
                if (targetItem != target) {
                    targetItem = target;
                    beginSlide(1, target);
                    return true;
                }
            }
            if (left) {
                playClip(2, 1);

                int item = targetItem;
                int target;
                switch (menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0) {
                    case 14:
                        if (--item < 0) {
                            item = 4;
                        }
                        target = item;
                        break;
                    // At 0, screen 22 falls into default and gets 0 again, so targetItem stays put and
                    // no slide starts. Screen 14 wraps to 4, and screen 24 wraps to 12.
                    case 22:
                        if (--item >= 0) {
                            target = item;
                            break;
                        }
                    default:
                        target = 0;
                        break;
                    case 24:
                        itemLimit = 12;
                        target = --item < 0 ? itemLimit : item;
                        break;
                }
                if (targetItem != target) {
                    targetItem = target;
                    beginSlide(-1, target);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Items whose cost exceeds 1 show name, progress and cost through template 133; cheaper items
     * show the bare name.
     */
    private static void showHint() {
        String label;
        if (itemCost(chosenItem) > 1) {
            String[] args = {stringTable[120 + chosenItem],
                    "" + records[chosenItem],
                    "" + itemCost(chosenItem)};
            label = replacePlaceholders(stringTable[133], args);
        } else {
            label = stringTable[120 + chosenItem];
        }

        // Same vertical-centring formula that updateLayout uses for screen 24, here the y from
        // which the label box is placed.
        int spriteY = scaledScroll(9) + (320 - getFontHeight(4) - (1200 * getFontHeight(5) >> 10) >> 1);
        int boxHeight = 320 - layoutHeight() - spriteY - 40 - 27;

        layoutText(4, "" + label, 120,
                spriteY - 33 + (getFontHeight(4) >> 1),
                180, boxHeight, 0, 0, 15, true);
    }

    /**
     * Loads the score list for mode, shows it in one label box, then calls clearScores once the
     * text is built. Entry 4 uses its title alone; the others get the prefix from entry 95.
     */
    private static void showEndScreen(int mode) {
        loadScores(mode);

        StringBuffer text = new StringBuffer();

        String title;
        if (mode == 4) {
            title = stringTable[mode + 97];
        } else {
            title = stringTable[95] + " " + stringTable[mode + 97];
        }

        text.append(title);
        text.append('\n');
        text.append('\n');

        // Ten lines, each formatted by template 52 from a marker string, scoreNames[i] and the
        // value scoreValues[i].
        for (int i = 0; i < 10; i++) {
            String name = scoreNames[i];
            String score = "" + scoreValues[i];

            text.append(replacePlaceholders(stringTable[52], new String[]{
                    "\u0019" + (i + 100) + ":",
                    name,
                    score}));
        }

        layoutText(4, text.toString(), -240, -320,
                180, 320 - (layoutHeight() << 1), 0, 0, 15, true);

        clearScores();
    }

    /**
     * Screens 14 and 24 wrap, so they can always advance. Screen 23 blocks while findPendingIndex
     * reports a pending entry and allows cursors 0 to 6. Screen 22 compares targetItem with 5, and
     * other screens compare it with whatever itemLimit holds.
     */
    private static boolean canAdvance() {
        switch (menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0) {
            case 14:
            case 24:
                return true;
            case 22:
                itemLimit = 5;
                break;
            case 23:
                if (findPendingIndex() != -1) {
                    return false;
                }
                if (levelCursor < 7) {
                    return true;
                }
                return false;
            default:
                break;
        }

        if (targetItem < itemLimit) {
            return true;
        }

        return false;
    }

    /**
     * Mirror of canAdvance. Screen 22 needs targetItem above 0, and screen 23 needs levelCursor above
     * 0 with nothing pending.
     */
    private static boolean canRetreat() {
        switch (menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0) {
            case 14:
            case 24:
                return true;
            case 22:
                if (targetItem > 0) {
                    return true;
                }
                break;
            case 23:
                if (findPendingIndex() != -1) {
                    return false;
                }
                if (levelCursor > 0) {
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Parallax shift: the 10-bit fixed-point scroll is divided by the layer factor, so a larger
     * factor moves less. easedScrollPos 92160 with factor 9 gives 10240 >> 10 = 10 pixels.
     */
    private static int scaledScroll(int factor) {
        return (easedScrollPos / factor) >> 10;
    }

    private static void enterLevel(int item) {
        menuState = 4;
        chosenItem = item;
        clearMessageStates();
    }

    /**
     * Stores mode - 1 as the screen to return to.
     */
    private static void enterScores(int mode) {
        menuState = 3;
        backScreen = mode - 1;
        clearMessageStates();
    }

    /**
     * One-time flag. It saves and returns true only on the call that first sets the slot; later
     * calls change nothing and return false.
     */
    private static boolean claimSlot(int slot) {
        if (progress[slot] == 0) {
            progress[slot] = 1;
            saveProgress();
            return true;
        }

        return false;
    }


    /**
     * Point cap for each item id 0 to 12; any other id yields -1.
     */
    private static int itemCost(int itemID) {
        switch (itemID) {
            case 0:
                return 1;
            case 1:
                return 5000;
            case 2:
            case 3:
                return 1;
            case 4:
                return 50;
            case 5:
            case 6:
            case 7:
                return 1;
            case 8:
                return 600;
            case 9:
                return 400;
            case 10:
                return 200;
            case 11:
            case 12:
                return 1;
        }
        return -1;
    }

    /**
     * progress[0] counts the open slots. While bonusRunning one fewer is open, and diff 7 stays
     * closed until the hint has been shown. A slot past the count is still usable when
     * records[22 + diff] equals 1.
     */
    private static boolean canUseSlot(int which, int diff) {
        int totalSlots = progress[0];

        if (bonusRunning) {
            totalSlots--;
            if (diff == 7 && !revealShown) {
                return false;
            }
        }

        if (which < totalSlots) {
            return true;
        } else if (records[diff + 22] == 1) {
            return true;
        }

        return false;

    }

    /**
     * Returns true only on the call that reaches the cap. With cost 50, adding 10 at 45 gives 55,
     * which is clamped to 50 and returns true; the next call finds exactly 50 and returns false at
     * once.
     */
    private static boolean addPoints(int item, int points) {
        if (records[item] == itemCost(item)) {
            return false;
        }

        records[item] += points;

        if (records[item] >= itemCost(item)) {
            records[item] = itemCost(item);
            return true;
        }

        return false;
    }

    /**
     * Grants reward item at once: its points are filled and, the first time, its achievement entry
     * 13 + item is queued, as applyBonuses does at the end of a level.
     */
    private static void unlockReward(int item) {
        if (addPoints(item, 1)) {
            eventFlags[13 + item] = 1;
        }
    }

    private static boolean isUnlocked(int which, int itemID) {
        if (which < progress[0]) {
            return true;
        }

        if (progress[itemID + 1] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Sums the 49 entries at indices 30 to 78.
     */
    private static int totalPoints() {
        int total = 0;
        for (int i = 30; i < 79; i++) {
            total += records[i];
        }
        return total;
    }

    /**
     * Maps mode 1 to 4 onto progress 9 to 12; any other value reads progress[0].
     */
    private static int getSavedLevel(int mode) {
        int index = 0;

        switch (mode) {
            case 1:
                index = 9;
                break;
            case 2:
                index = 10;
                break;
            case 3:
                index = 11;
                break;
            case 4:
                index = 12;
                break;
        }
        return progress[index];
    }

    private static int setSavedLevel(int mode, int level) {
        int index = 0;

        switch (mode) {
            case 1:
                index = 9;
                break;
            case 2:
                index = 10;
                break;
            case 3:
                index = 11;
                break;
            case 4:
                index = 12;
                break;
        }

        // The value is narrowed to a byte, and that narrowed value is returned. For example, 200
        // is stored and returned as -56.
        return progress[index] = (byte) level;
    }

    /**
     * Falls back to the built-in name when the record is absent or cannot be read as UTF.
     */
    private static String loadName() {
        String name = "Wizzer";

        byte[] data = null;
        if ((data = loadRecord("defaultname")) != null) {
            try {
                loadStream = new ByteArrayInputStream(data);
                dataSource = new DataInputStream(loadStream);
                name = dataSource.readUTF();
                loadStream = null;
                dataSource = null;
            } catch (Exception e) {
            }
        }

        return name;
    }

    /**
     * Writes progress as bytes, then records as ints. loadProgress reads back exactly 58 bytes
     * and 79 ints, so both arrays must keep those lengths and this order.
     */
    private static void saveProgress() {
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveStream = new DataOutputStream(saveBuffer);

            for (int i = 0; i < progress.length; i++) {
                saveStream.writeByte(progress[i]);
            }

            for (int i = 0; i < records.length; i++) {
                saveStream.writeInt(records[i]);
            }
        } catch (Exception e) {
        }

        // Any exception above is swallowed, and whatever bytes were written so far still go into
        // the record.
        byte[] data = saveBuffer.toByteArray();
        saveBuffer = null;
        saveStream = null;

        saveRecord("savegame", data);
    }

    private static boolean loadProgress() {
        byte[] data = null;
        if ((data = loadRecord("savegame")) == null) {
            // No save yet: start fresh and store it
            resetProgress();
            saveProgress();
            return false;
        }

        try {
            loadStream = new ByteArrayInputStream(data);
            dataSource = new DataInputStream(loadStream);

            // A short or unreadable record stops here with an exception that is swallowed. Entries
            // not yet read keep their previous values, and the method still returns true.
            for (int i = 0; i < 58; i++) {
                progress[i] = dataSource.readByte();
            }

            for (int i = 0; i < 79; i++) {
                records[i] = dataSource.readInt();
            }

            loadStream = null;
            dataSource = null;
        } catch (Exception e) {
        }

        return true;
    }

    private static void resetProgress() {
        for (int i = 0; i < 58; i++) {
            progress[i] = 0;
        }

        for (int i = 0; i < 79; i++) {
            records[i] = 0;
        }
    }

    /**
     * Draws the layered scene from back to front. Each layer's offset comes from scaledScroll with
     * its own factor, so nearer layers, which use smaller factors, move more.
     */
    private static void drawLayeredScene() {
        graphics.setColor(1331576);
        graphics.fillRect(0, 0, 240, 512 + scaledScroll(11));

        // Ease the scroll position toward its target without overshooting
        int distance = easedScrollPos - scrollGoal;
        int sign = 1;

        if (distance < 0) {
            sign = -1;
        }

        // Step size is scrollSpeed * frameDelta per frame. Example: position 5000, goal 2000, step
        // 1000 gives 4000, 3000, 2000; a step that would pass the goal is clamped to it.
        easedScrollPos -= sign * (scrollSpeed * frameDelta);

        if (sign < 0) {
            if (easedScrollPos >= scrollGoal) {
                easedScrollPos = scrollGoal;
            }
        } else if (easedScrollPos <= scrollGoal) {
            easedScrollPos = scrollGoal;
        }

        graphics.setColor(13557995);

        int wheelY = 512 + scaledScroll(11);

        // Radius 280 over 0 to 180 degrees, so the wedges fan upward from the wheel centre near
        // the lower edge.
        drawSpokes(120, wheelY, 280, 0, 180, 16777215);

        advanceWheelAngle(wheelSpeed);

        drawFrame(48, 120, 512 + scaledScroll(11) - 280, Graphics.TOP | Graphics.HCENTER, 0);

        // sceneryPoints holds 100 triples of x, y and type. Type 2 scrolls with factor 30, the
        // rest with factor 10, and the image id is 51 plus the type.
        for (int i = 0; i < 300; i += 3) {
            int factor = 10;

            if (sceneryPoints[i + 2] == 2) {
                factor = 30;
            }
            drawFrame(51 + sceneryPoints[i + 2],
                    sceneryPoints[i],
                    sceneryPoints[i + 1] + scaledScroll(factor) - 320, 0, 0);
        }

        for (int i = 0; i < 2; i++) {
            drawFrame(46, i * 205, 331 + scaledScroll(12), Graphics.TOP | Graphics.LEFT, 0);
        }

        int hour;
        // secondsOfDay / 3600 in the range 10 to 17 picks image 54 drawn on the right; other values
        // pick image 55 on the left.
        if ((hour = secondsOfDay / 3600) >= 10 && hour < 18) {
            drawFrame(54, 180, 331 + scaledScroll(9), Graphics.TOP | Graphics.HCENTER, 0);
        } else {
            drawFrame(55, 60, 331 + scaledScroll(9), Graphics.TOP | Graphics.HCENTER, 0);
        }

        panelOffset = 0;
        drawRegion(0, 385 + scaledScroll(11), 240 + panelOffset, 27, 44);

        graphics.setColor(12309218);
        graphics.fillRect(0, 385 + scaledScroll(11) + 27, 240, 27);

        drawRegion(0, 408 + scaledScroll(10), 240, 52, 45);

        graphics.setColor(7710148);
        graphics.fillRect(0, 408 + scaledScroll(10) + 52, 240, 104);

        drawFrame(47, 120, 512 + scaledScroll(10), Graphics.BOTTOM | Graphics.HCENTER, 0);

        // Fills from the ground line to the bottom edge at 320; if groundY is 320 or more, the
        // height is zero or negative.
        int groundY = 512 + scaledScroll(10);
        graphics.setColor(10281240);
        graphics.fillRect(0, groundY, 240, 320 - groundY);
    }

    /**
     * Each event code is tested separately, so the branches do not exclude one another.
     */
    private static void handleEvent(int event) {
        if (event == 12) {
            deleteRecord("quicksave");
            exitRequested = true;
            if (challengeMode) {
                menuState = 1;
                clearMessageStates();
            } else {
                enterScores(modeIndex);
            }
            inputLocked = true;
            menuMusicPlaying = false;
            resetEmitters();
        }

        if (event == 26) {
            // The game difficulty is one-based here, so difficulty 0 to 3 becomes 1 to 4, the same
            // range getSavedLevel maps to its stored values.
            startLevelGame(difficulty + 1, 0);
            clearSprites();
        }

        if (event == 27) {
            startLevelGame(difficulty + 1, getSavedLevel(difficulty + 1));
        }

        if (event == 39) {
            needsReset = true;
            exitRequested = true;
        }

        // Clears flags 0 to 8, 14 to 19 and 43, plus the unlock flags records 22 to 29 that
        // canUseSlot reads, returns both cursors to 0 and saves.
        if (event == 32) {
            for (int i = 0; i <= 8; i++) {
                progress[i] = 0;
            }

            for (int i = 0; i < 6; i++) {
                progress[i + 14] = 0;
            }

            progress[43] = 0;

            for (int i = 0; i < 8; i++) {
                records[i + 22] = 0;
            }

            currentWorld = 0;
            levelCursor = 0;
            saveProgress();
        }
    }

    private static void drawScene() {
        idleAllowed = false;
        // Picks the backdrop: a plain gradient, the scrolling scene, or drawThemedBackground when gameRunning
        // is set.
        if (!menuSceneVisible) {
            drawGradientRect(0, 0, 240, 320, 7122126, 12970492, 10);
        } else {
            if (!gameRunning) {
                drawLayeredScene();
            } else {
                drawThemedBackground();
            }
        }

        if (confirmActive) {
            drawDialogFrame(dialogX + (dialogW >> 1),
                    dialogY + (dialogH >> 1), dialogW, dialogH);
        }

        // These screens draw a dialog frame centred on the laid-out dialog box.
        switch (menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0) {
            case 3:
            case 4:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 25:
                {
                    drawDialogFrame(dialogX + (dialogW >> 1),
                            dialogY + (dialogH >> 1), dialogW, dialogH);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Screen 0 with no dialog uses a fixed 101. Dialog screens use about 2.44 lines: with
     * getFontHeight(5) = 20, (2500 * 20 >> 10) = 48, plus 10 gives 58. Screen 14 moves with the
     * scroll, and every other screen uses one line plus 30.
     */
    private static int layoutHeight() {
        if ((menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0) == 0 && !confirmActive) {
            return 101;
        }

        switch (menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0) {
            case 3:
            case 4:
            case 10:
            case 11:
            case 12:
            case 13:
            case 25:
                return 10 + (2500 * getFontHeight(5) >> 10);
            case 14:
                return scaledScroll(9) + 10 + 54;
            default:
                return 10 + getFontHeight(5) + 20;
        }
    }

    /*
     * Keeps all game state in static fields and covers part of a MIDP game canvas: soft-key setup per
     * command, menu and screen setup on each state change, a loading screen with animated dots, an
     * intro cue, and a ten-item falling backdrop. handleStateChange fills in the date, the screen
     * stack, the shared stateFlags and the cursors before a screen shows. On its first run it may
     * resume a quicksave. initScenery must run before updateScenery and drawScenery, because it
     * fills the shared channels array that they read each frame.
     */


	/**
	 * Draws eight cells spaced 9 px apart; cell n uses frame 82 when level*8/64 exceeds n, else
	 * frame 83. For example, level 20 gives 160>>6 = 2, so cells 0 and 1 use frame 82.
	 */
	private static void drawMeter(int x, int y, int level) {
		int segment = 0;

		while (segment < 8) {
			if (level << 3 >> 6 > segment) {
				drawFrame(82, x + segment * 9, y + 2, 17, 0);
			} else {
				drawFrame(83, x + segment * 9, y + 2, 17, 0);
			}

			++segment;
		}

	}

	/**
	 * Each command first recomputes the layout and then picks the pair of soft keys shown for that
	 * screen.
	 */
	private static void drawScreenSoftKeys(int command) {
		switch (command) {
			case 14:
				computeLayout();
				drawSoftKeys(-1, 7);
				break;
			case 23:
				computeLayout();
				updateEmitters();
				if (findPendingIndex() == -1) {
					drawSoftKeys(6, 7);
				} else {
					drawSoftKeys(6, -1);
				}
				break;
			case 22:
				computeLayout();
				// The (6, 7) pair appears only once the count in progress[0] reaches shownItem.
				if (progress[0] >= shownItem) {
					drawSoftKeys(6, 7);
				} else {
					drawSoftKeys(-1, 7);
				}

				return;
			case 24:
				computeLayout();
				drawSoftKeys(-1, 7);
		}

	}

	/**
	 * Does nothing unless ready is set. Otherwise it refreshes the date fields and resets the
	 * scene, then sets up the screen for the given state.
	 */
	private static void handleStateChange(int state) {
		if (ready) {
			// Runs only once setup has finished (ready).
			// split the clock into seconds of the day and a day/month/year triple
			int seconds = (int) (System.currentTimeMillis() / 1000L) + 2;
			dayOfMonth = seconds / 86400 + 718812 + 730 - 28 - 31;
			secondsOfDay = seconds % 86400;
			// month comes out in the range 0..11. Values 10 and 11 give yearCarry 1, so they
			// roll into months 1 and 2 of the next year, and 0..9 become months 3..12.
			year = ((dayOfMonth << 2) + 3) / 1461;
			dayOfMonth -= year * 1461 / 4;
			month = (dayOfMonth * 5 + 2) / 153;
			dayOfMonth += 1 - (month * 153 + 2) / 5;
			int yearCarry = month / 10;
			month += 3 - yearCarry * 12;
			year += yearCarry;
			clearSprites();
			switch (state) {
			case 0:
				allUnlocked = unlocked;
				if (!allUnlocked) {
					stateFlags[1949] = 1;
				} else {
					stateFlags[1949] = 0;
				}
				if (!splashActive) {
					if (settingsBytes[0] != 0 && !menuMusicPlaying) {
						playClip(4, 0);
						menuMusicPlaying = true;
					}

					// Each of the three flags is cleared when progress[13] exceeds its threshold
					// of 0, 1 or 2. For example, a count of 2 clears the first two flags and sets
					// the third to 1.
					if (progress[13] > 0) {
						stateFlags[1965] = 0;
					} else {
						stateFlags[1965] = 1;
					}

					if (progress[13] > 1) {
						stateFlags[1969] = 0;
					} else {
						stateFlags[1969] = 1;
					}

					if (progress[13] > 2) {
						stateFlags[1973] = 0;
					} else {
						stateFlags[1973] = 1;
					}

					scrollGoal = scrollPresetMenu;
					switch (menuState) {
						case 1:
							pushMenu(22);
							pushMenu(23);
							skipEntrySlide = true;
							scrollGoal = scrollPresetLevels;
							easedScrollPos = scrollPresetLevels;
							break;
						case 2:
							pushMenu(22);
							pushMenu(23);
							scrollGoal = scrollPresetLevels;
							easedScrollPos = scrollPresetLevels;
							unlockTimer = 0;
							break;
						case 3:
							pushMenu(20);
							scrollGoal = 0;
							easedScrollPos = 0;
							break;
						case 4:
							pushMenu(21);
							pushMenu(24);
							scrollGoal = 0;
							easedScrollPos = scrollGoal;
							break;
					}

					// Clearing menuState means the request is acted on only once.
					menuState = -1;
					// The quicksave is tried only the first time, because quicksaveChecked becomes true
					// whether a record exists or not. With no record, nothing is started.
					if (!quicksaveChecked) {
						byte[] quicksaveData = loadRecord("quicksave");
						int savedMode = 0;
						int savedStage = 0;
						int savedVariant = 0;
						if (quicksaveData != null) {
							try {
								loadStream = new ByteArrayInputStream(quicksaveData);
								dataSource = new DataInputStream(loadStream);
								savedMode = dataSource.readInt();
								savedStage = dataSource.readInt();
								savedVariant = dataSource.readInt();
								loadStream = null;
								dataSource = null;
							} catch (Exception e) {
								// a broken save goes on with the values read so far
							}

							// Mode 100 marks a variant game, which takes the saved variant. Any
							// other mode starts a level game with the saved mode and stage.
							if (savedMode != 100) {
								startLevelGame(savedMode, savedStage);
							} else {
								startVariantGame(savedVariant, savedStage);
							}

							clearSprites();
						}

						quicksaveChecked = true;
					}
				}

				return;
			case 2:
				if (gameRunning) {
					stateFlags[1841] = 2;
				} else {
					stateFlags[1841] = 0;
				}

				if (challengeMode) {
					stateFlags[1986] = 134;
					stateFlags[1878] = 135;
				} else {
					stateFlags[1986] = 136;
					stateFlags[1878] = 137;
				}

				return;
			case 3:
				scrollGoal = 0;
				return;
			// Falls through into the next cases, so the result is the same as theirs.
			case 9:
				scrollGoal = 0;
			case 1:
			case 21:
				scrollGoal = 0;
				return;
			case 14:
				targetItem = 4;
				showEndScreen(4);
				handleTransition(targetItem);
				scrollGoal = 0;
				return;
			// After a successful check it falls into default and returns. The other difficulty
			// cases behave the same and differ only in the slot they check.
			case 16:
				difficulty = 0;
				if (getSavedLevel(1) == 0) {
					handleEvent(26);
					return;
				}
			default:
				return;
			case 17:
				difficulty = 1;
				if (getSavedLevel(2) == 0) {
					handleEvent(26);
					return;
				}

				return;
			case 18:
				difficulty = 2;
				if (getSavedLevel(3) == 0) {
					handleEvent(26);
					return;
				}

				return;
			case 19:
				difficulty = 3;
				if (getSavedLevel(4) == 0) {
					handleEvent(26);
				}
				return;
			case 20:
				selectedItem = backScreen;
				return;
			case 22:
				handleTransition(currentWorld);
				scrollGoal = scrollPresetWorlds;
				updateLayout();
				return;
			case 23:
				allUnlocked = unlocked;
				unlockTimer = 0;

				// With allUnlocked false, forced is already true at slot 0, so the cursor goes to
				// 0. If no slot qualifies, levelCursor keeps its previous value.
				for (int slot = 0; slot < 8; ++slot) {
					boolean forced = false;
					if (!allUnlocked && slot + 1 >= 1) {
						forced = true;
					}

					if (!isUnlocked(currentWorld, slot) || forced) {
						levelCursor = slot;
						break;
					}
				}

				handleTransition(currentWorld);
				scrollGoal = scrollPresetLevels;
				return;
			case 24:
				handleTransition(chosenItem);
				scrollGoal = 0;
				updateLayout();
				showHint();
			}
		}
	}

	private static void drawLoading() {
		setClip(0, 0, 240, 320);
		String dots = "";

		// Shows 0, 1 or 2 dots from loadingTicks % 3. For example, loadingTicks 5 gives two dots.
		for (int i = 1; i <= loadingTicks % 3; ++i) {
			dots = dots + ".";
		}

		if (ready) {

			drawScene();
			drawFrame(35, 120, 160, 3, 0);
			graphics.setColor(16777215);
			drawText(4, stringTable[47], 120, 206, 17);
			// The dots start at the right edge of the centred caption: 120 plus half its width,
			// anchored left and top.
			drawText(4, dots, 120 + (measureText(4, stringTable[47]) >> 1), 206, 20);
		} else {
			drawGradientRect(0, 0, 240, 320, 7122126, 12970492, 10);
			graphics.setColor(2577258);
			drawText(0, stringTable[47], 120, 160, 17);
			drawText(0, dots, 120 + (measureText(0, stringTable[47]) >> 1), 160, 20);
		}

	}

	/**
	 * Acts only for setting 0, the music. When settingsBytes[0] is zero it clears menuMusicPlaying,
	 * so cue 4 plays again the next time that setting is turned on.
	 */
	private static void updateMenuMusic(int settingIndex) {
		if (settingIndex == 0) {
			if (settingsBytes[0] != 0) {
				if (!gameRunning && !menuMusicPlaying) {
					playClip(4, 0);
					menuMusicPlaying = true;
				} else {
					playClip(2, 1);
				}
			} else {
				menuMusicPlaying = false;
			}
		}

	}

	/**
	 * Picks one image and half-size for each of three depth layers, from themeIndex in bonus mode
	 * and from modeIndex otherwise. Mode 4 returns and leaves the scenery items untouched. Values with
	 * no case keep image 0 and zero sizes.
	 */
	private static void initScenery() {
		int farImage = 0;
		int farHalfWidth = 0;
		int farHalfHeight = 0;
		int midImage = 0;
		int midHalfWidth = 0;
		int midHalfHeight = 0;
		int nearImage = 0;
		int nearHalfWidth = 0;
		int nearHalfHeight = 0;
		if (challengeMode) {
			switch (themeIndex) {
				case 0:
					farImage = 760;
					farHalfWidth = 25;
					farHalfHeight = 22;
					midImage = 761;
					midHalfWidth = 33;
					midHalfHeight = 30;
					nearImage = 762;
					nearHalfWidth = 49;
					nearHalfHeight = 45;
					break;
				case 1:
					farImage = 766;
					farHalfWidth = 28;
					farHalfHeight = 22;
					midImage = 767;
					midHalfWidth = 39;
					midHalfHeight = 30;
					nearImage = 768;
					nearHalfWidth = 56;
					nearHalfHeight = 42;
					break;
				case 2:
					farImage = 772;
					farHalfWidth = 25;
					farHalfHeight = 25;
					midImage = 773;
					midHalfWidth = 34;
					midHalfHeight = 33;
					nearImage = 774;
					nearHalfWidth = 54;
					nearHalfHeight = 50;
					break;
				case 3:
					farImage = 778;
					farHalfWidth = 15;
					farHalfHeight = 16;
					midImage = 779;
					midHalfWidth = 26;
					midHalfHeight = 25;
					nearImage = 780;
					nearHalfWidth = 47;
					nearHalfHeight = 45;
					break;
				case 4:
					farImage = 783;
					farHalfWidth = 18;
					farHalfHeight = 17;
					midImage = 784;
					midHalfWidth = 30;
					midHalfHeight = 30;
					nearImage = 785;
					nearHalfWidth = 50;
					nearHalfHeight = 48;
					break;
				case 5:
					farImage = 789;
					farHalfWidth = 26;
					farHalfHeight = 27;
					midImage = 790;
					midHalfWidth = 40;
					midHalfHeight = 41;
					nearImage = 791;
					nearHalfWidth = 54;
					nearHalfHeight = 55;
			}
		} else {
			switch (modeIndex) {
				case 1:
					farImage = 794;
					farHalfWidth = 21;
					farHalfHeight = 21;
					midImage = 795;
					midHalfWidth = 27;
					midHalfHeight = 28;
					nearImage = 796;
					nearHalfWidth = 34;
					nearHalfHeight = 33;
					break;
				case 2:
					farImage = 798;
					farHalfWidth = 41;
					farHalfHeight = 41;
					midImage = 799;
					midHalfWidth = 53;
					midHalfHeight = 53;
					nearImage = 800;
					nearHalfWidth = 66;
					nearHalfHeight = 66;
					break;
				case 3:
					farImage = 802;
					farHalfWidth = 33;
					farHalfHeight = 33;
					midImage = 803;
					midHalfWidth = 47;
					midHalfHeight = 47;
					nearImage = 804;
					nearHalfWidth = 59;
					nearHalfHeight = 59;
					break;
				case 4:
					return;
			}
		}

		// Layers are assigned by index % 3, so the ten items split 4/3/3 between far, mid and
		// near. Each y value keeps 10 fractional bits.
		for (int index = 0; index < 10; ++index) {
			sceneryItems[index].x = nextRandom() % 240;
			sceneryItems[index].y = nextRandom() % 320 << 10;
			nextRandom();
			switch (index % 3) {
				case 0:
					// The speeds keep 10 fractional bits: 16, 24 and 42 px per frameDelta unit for
					// far, mid and near.
					sceneryItems[index].speed = 16384;
					sceneryItems[index].targetSpeed = 16384;
					sceneryItems[index].imageId = farImage;
					sceneryItems[index].halfWidth = farHalfWidth;
					sceneryItems[index].halfHeight = farHalfHeight;
					break;
				case 1:
					sceneryItems[index].speed = 24576;
					sceneryItems[index].targetSpeed = 24576;
					sceneryItems[index].imageId = midImage;
					sceneryItems[index].halfWidth = midHalfWidth;
					sceneryItems[index].halfHeight = midHalfHeight;
					break;
				case 2:
					sceneryItems[index].speed = 43008;
					sceneryItems[index].targetSpeed = 43008;
					sceneryItems[index].imageId = nearImage;
					sceneryItems[index].halfWidth = nearHalfWidth;
					sceneryItems[index].halfHeight = nearHalfHeight;
					break;
			}
		}

	}

	/**
	 * Reverses direction at most once per request, then eases both the backdrop rotation and each
	 * item's speed toward its target without overshooting. Items that leave the screen wrap back
	 * to the opposite edge.
	 */
	private static void updateScenery() {
		// reverse the drift direction when requested
		if (sceneryReverseRequest) {
			sceneryDirection = -sceneryDirection;
			sceneryTargetSpeed = sceneryDirection * 15360;
		}

		// Moves by frameDelta*30 per call, clamped at sceneryTargetSpeed, so a flip from +15360 to -15360
		// takes several frames.
		if (sceneryScrollSpeed > sceneryTargetSpeed) {
			sceneryScrollSpeed -= frameDelta * 30;
			if (sceneryScrollSpeed < sceneryTargetSpeed) {
				sceneryScrollSpeed = sceneryTargetSpeed;
			}
		} else if (sceneryScrollSpeed < sceneryTargetSpeed) {
			sceneryScrollSpeed += frameDelta * 30;
			if (sceneryScrollSpeed > sceneryTargetSpeed) {
				sceneryScrollSpeed = sceneryTargetSpeed;
			}
		}

		// Only the integer part of the drift, after dropping the 10 fractional bits, is passed on.
		advanceWheelAngle(sceneryScrollSpeed >> 10);

		for (int index = 0; index < 10; ++index) {
			if (sceneryReverseRequest) {

				switch (index % 3) {
					case 0:
						// sceneryDirection<<14 equals sceneryDirection*16384, so each layer keeps its base speed
						// with the new sign.
						sceneryItems[index].targetSpeed = sceneryDirection << 14;
						break;
					case 1:
						sceneryItems[index].targetSpeed = sceneryDirection * 24576;
						break;
					case 2:
						sceneryItems[index].targetSpeed = sceneryDirection * 43008;
				}
			}
			if (sceneryItems[index].speed > sceneryItems[index].targetSpeed) {
				sceneryItems[index].speed -= frameDelta * 60;
				if (sceneryItems[index].speed < sceneryItems[index].targetSpeed) {
					sceneryItems[index].speed = sceneryItems[index].targetSpeed;
				}
			}

			if (sceneryItems[index].speed < sceneryItems[index].targetSpeed) {
				sceneryItems[index].speed += frameDelta * 60;
				if (sceneryItems[index].speed > sceneryItems[index].targetSpeed) {
					sceneryItems[index].speed = sceneryItems[index].targetSpeed;
				}
			}

			sceneryItems[index].y += (sceneryItems[index].speed >> 10) * frameDelta;
			// A negative target means the items rise, so they wrap to just below the bottom.
			// Otherwise they wrap to just above the top. For example, with half-height 22 an item
			// falling to y 342 goes back to -22.
			if (sceneryItems[index].targetSpeed < 0) {
				if (sceneryItems[index].y >> 10 <= -sceneryItems[index].halfHeight || sceneryItems[index].x <= -sceneryItems[index].halfWidth || sceneryItems[index].x >= 240 + sceneryItems[index].halfWidth) {
					sceneryItems[index].y = (320 + sceneryItems[index].halfHeight << 10);
					sceneryItems[index].x = nextRandom() % 240;
				}
			} else if (sceneryItems[index].y >> 10 >= 320 + sceneryItems[index].halfHeight || sceneryItems[index].x <= -sceneryItems[index].halfWidth || sceneryItems[index].x >= 240 + sceneryItems[index].halfWidth) {
				sceneryItems[index].y = (-sceneryItems[index].halfHeight << 10);
				sceneryItems[index].x = nextRandom() % 240;
			}
		}

		// Cleared at the end, so the flip is applied only in this call.
		sceneryReverseRequest = false;
	}

	private static void drawScenery() {
		for (int index = 0; index < 10; ++index) {
			// Each pixel of y moves the index by 4, so the 512-step sway repeats every 128 px of
			// fall.
			int wave = sineTable[sceneryItems[index].y >> 8 & 511];
			// The horizontal sway is the table value times the half-width, divided by 1024.
			int sway = wave * sceneryItems[index].halfWidth >> 10;
			// Anchor 17 is HCENTER|TOP, so the item's x is its centre.
			drawFrame(sceneryItems[index].imageId, sceneryItems[index].x + sway, sceneryItems[index].y >> 10, 17, 0);
		}

	}

    /*
     * Recolours and draws a themed 240 by 320 background once per frame, with all state held in static
     * fields shared between calls. Each call first consumes a pending command code. Codes 5 and -5, 6,
     * 8 and 9, and 10 load four tint colours for the current theme when bonus mode is on, and restart
     * one of three fades, A, B or C. Each active fade then advances its step by frameDelta and samples
     * a curve table into a blend weight. In bonus mode those weights mix each theme's base colours
     * toward the A, B and C tints before the drawing helpers are called; otherwise modeIndex picks a
     * fixed drawRegion id or an animated ring pattern. The command flag is cleared at the end, so a
     * command's setup runs only on the frame it is raised.
     */

    /*
     * Runs as a GameCanvas and Runnable, but the rendering state below is static, so every instance
     * shares the same fades, tints and Graphics.
     */


    /**
     * Queues background command code for drawThemedBackground's next pass. Code 4 also asks for the
     * backdrop drift to reverse.
     */
    private static void startEffect(int code) {
        commandCode = code;
        pendingCommand = true;
        if (code == 4) {
            sceneryReverseRequest = true;
        }
    }

    /**
     * Queues the undo of startEffect(code) as command -code; code 4 reverses the drift back.
     */
    private static void stopEffect(int code) {
        commandCode = -code;
        pendingCommand = true;
        if (code == 4) {
            sceneryReverseRequest = true;
        }
    }

    /**
     * Per-frame update of the background colour fades and drawing of the themed background.
     */
    private static void drawThemedBackground() {
        // Advanced before anything else, so even the frame that handles a command sees the new
        // pulseClock value.
        pulseClock += frameDelta;
        // Command handling only loads tints and resets a fade; the fades' weights are first
        // sampled further down in this same call.
        if (pendingCommand) {
            switch (commandCode) {
                // Codes 5 and -5 share tint setup and both restart fade A; they differ only later,
                // in which table fade A samples.
                case 5:
                case -5:
                    // Without bonus mode the tints are left as they were, but the fade below is
                    // still restarted.
                    if (challengeMode) {
                        // Each theme case writes all four slots; themes 0 and 2 to 5 set slot 1 to
                        // 0, and theme 2 also sets slot 3 to 0 because those slots are never drawn
                        // for it.
                        switch (themeIndex) {
                            case 0:
                                tintA0 = 15223113;
                                tintA1 = 0;
                                tintA2 = 12517420;
                                tintA3 = 12451840;
                                break;
                            case 1:
                                tintA0 = 15287040;
                                tintA1 = 15430160;
                                tintA2 = 16751940;
                                tintA3 = 15603222;
                                break;
                            case 2:
                                tintA0 = 15865379;
                                tintA1 = 0;
                                tintA2 = 13107204;
                                tintA3 = 0;
                                break;
                            case 3:
                                tintA0 = 12007950;
                                tintA1 = 0;
                                tintA2 = 8729608;
                                tintA3 = 12470287;
                                break;
                            case 4:
                                tintA0 = 10826569;
                                tintA1 = 0;
                                tintA2 = 4593953;
                                tintA3 = 10374485;
                                break;
                            case 5:
                                tintA0 = 16515072;
                                tintA1 = 0;
                                tintA2 = 8323586;
                                tintA3 = 16711680;
                                break;
                        }
                    }
                    // The weight starts at 0, so on this frame the colours are exactly what the
                    // other fades give until the sampling below replaces it.
                    blendA = 0;

                    // Restarting sets the step to 0 before the increment below, so the first
                    // sample is taken at position frameDelta, not 0.
                    fadeAActive = true;
                    fadeAStep = 0;
                    break;
                // Code 6 restarts only fade B; its tint slots are filled the same way as fade A's.
                case 6:
                    if (challengeMode) {
                        switch (themeIndex) {
                            case 0:
                                tintB0 = 16711680;
                                tintB1 = 0;
                                tintB2 = 8847391;
                                tintB3 = 9633792;
                                break;
                            case 1:
                                tintB0 = 15610880;
                                tintB1 = 16210444;
                                tintB2 = 16742966;
                                tintB3 = 14811136;
                                break;
                            case 2:
                                tintB0 = 16726586;
                                tintB1 = 0;
                                tintB2 = 16056325;
                                tintB3 = 0;
                                break;
                            case 3:
                                tintB0 = 16713993;
                                tintB1 = 0;
                                tintB2 = 11272192;
                                tintB3 = 11665408;
                                break;
                            case 4:
                                tintB0 = 14617612;
                                tintB1 = 0;
                                tintB2 = 8126464;
                                tintB3 = 14483970;
                                break;
                            case 5:
                                tintB0 = 12058624;
                                tintB1 = 0;
                                tintB2 = 14842130;
                                tintB3 = 16727357;
                                break;
                        }
                    }
                    // Starts fade B from no effect; the code 6 branch of the fade update later
                    // also forces blendA to 255.
                    blendB = 0;

                    fadeBActive = true;
                    fadeBStep = 0;
                    break;
                // Codes 8, 9 and 10 all restart fade C and differ only in the tint set they load.
                case 8:
                case 9:
                    // Theme 5 loads the same four values here that code 6 loads into the B slots
                    // for theme 5.
                    if (challengeMode) {
                        switch (themeIndex) {
                            case 0:
                                tintC0 = 15965136;
                                tintC1 = 0;
                                tintC2 = 16506351;
                                tintC3 = 16760303;
                                break;
                            case 1:
                                tintC0 = 15436365;
                                tintC1 = 16102743;
                                tintC2 = 16102743;
                                tintC3 = 16632692;
                                break;
                            case 2:
                                tintC0 = 16737380;
                                tintC1 = 0;
                                tintC2 = 14680069;
                                tintC3 = 0;
                                break;
                            case 3:
                                tintC0 = 6392930;
                                tintC1 = 0;
                                tintC2 = 11061355;
                                tintC3 = 10338153;
                                break;
                            case 4:
                                tintC0 = 1436159;
                                tintC1 = 0;
                                tintC2 = 53464;
                                tintC3 = 378586;
                                break;
                            case 5:
                                tintC0 = 12058624;
                                tintC1 = 0;
                                tintC2 = 14842130;
                                tintC3 = 16727357;
                                break;
                        }
                    }
                    // Reset so that a fade C restarted while already running starts again from no
                    // effect.
                    blendC = 0;

                    fadeCActive = true;
                    fadeCStep = 0;
                    break;
                // Same restart of fade C as codes 8 and 9, with a different set of tints for each
                // theme.
                case 10:
                    if (challengeMode) {
                        switch (themeIndex) {
                            case 0:
                                tintC0 = 14833092;
                                tintC1 = 0;
                                tintC2 = 14833092;
                                tintC3 = 16724900;
                                break;
                            case 1:
                                tintC0 = 13707122;
                                tintC1 = 14173050;
                                tintC2 = 14572186;
                                tintC3 = 14505362;
                                break;
                            case 2:
                                tintC0 = 16711914;
                                tintC1 = 0;
                                tintC2 = 10092696;
                                tintC3 = 0;
                                break;
                            case 3:
                                tintC0 = 11405770;
                                tintC1 = 0;
                                tintC2 = 16319230;
                                tintC3 = 15663351;
                                break;
                            case 4:
                                tintC0 = 13707122;
                                tintC1 = 0;
                                tintC2 = 7274620;
                                tintC3 = 14556138;
                                break;
                            case 5:
                                tintC0 = 8847507;
                                tintC1 = 0;
                                tintC2 = 13893857;
                                tintC3 = 13894628;
                                break;
                        }
                    }
                    // As for codes 8 and 9, the restart discards any running fade C progress.
                    blendC = 0;

                    fadeCActive = true;
                    fadeCStep = 0;
                    break;
            }
        }
        // Fade C advances on every frame it is active, whichever command started it.
        if (fadeCActive) {
            fadeCStep += frameDelta;
            // The weight is only resampled while commandCode is still 8, 9 or 10; after another
            // command arrives the step keeps growing but blendC holds its last sampled value.
            switch (commandCode) {
                case 8:
                case 9:
                case 10:
                    // Example: with frameDelta 16, the first frame after a restart samples
                    // fadeTableB at 16, the next at 32, and so on.
                    blendC = lerpCurve(fadeCStep, fadeTableB);
                    if (curveState == 2) {
                        fadeCActive = false;
                    }
                    break;
            }
        }
        else {
            // Unlike blendA and blendB, which keep their last value when their fade stops, blendC
            // drops back to 0 on every frame fade C is inactive.
            blendC = 0;
        }
        // Fade A picks its table by the sign of the command: -5 uses fadeTableD, 5 uses
        // fadeTableC, and any other code leaves blendA unchanged while the step still advances.
        if (fadeAActive) {
            fadeAStep += frameDelta;
            switch (commandCode) {
                // Same stop rule as fade C: the fade stops once a sample leaves curveState at
                // 2.
                case -5:
                    blendA = lerpCurve(fadeAStep, fadeTableD);
                    if (curveState == 2) {
                        fadeAActive = false;
                    }
                    break;
                // Positive code 5 shares fadeTableC with fade B's code 6.
                case 5:
                    blendA = lerpCurve(fadeAStep, fadeTableC);
                    if (curveState == 2) {
                        fadeAActive = false;
                    }
                    break;
            }
        }
        // Fade B is only driven while commandCode is 6; it has no stop condition other than
        // curveState 2.
        if (fadeBActive) {
            fadeBStep += frameDelta;
            switch (commandCode) {
                case 6:
                    // Pins the A stage at 255, so during fade B the A tint almost fully replaces
                    // each base colour and fade B blends onward from that tinted colour.
                    blendA = 255;
                    blendB = lerpCurve(fadeBStep, fadeTableC);
                    if (curveState == 2) {
                        fadeBActive = false;
                    }
                    break;
            }
        }

        // Each colour blends its base value toward the A, B and C tints in turn (weights 0..256),
        // red/blue and green channels handled separately.
        if (challengeMode) {
            // Every theme below mixes a colour in the same three stages: base to A tint by blendA,
            // that result to B tint by blendB, then to C tint by blendC. Each stage computes
            // red/blue and green lanes as (old*(256-w) + tint*w), keeps the high byte of each lane
            // and shifts right 8. Example for one red byte: old 0x40, tint 0xC0, w 64 gives
            // 0x40*192 + 0xC0*64 = 0x6000, so the new red is 0x60.
            switch (themeIndex) {
                // Theme 0 mixes three colours: slots 0 and 2 form the background pair and slot 3
                // colours the rotated shape.
                case 0: {
                    // The two literals are the base colour split into a red/blue lane constant and
                    // a green lane constant. With all three weights at 0, every stage returns its
                    // input unchanged, so the base colour is drawn; with a weight of 256 that
                    // stage's tint fully replaces it.
                    int blendTop = (((((15663297 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA & ~0xff00ff
                            | 31232 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((15663297 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 31232 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC0 & 0xff00ff) * blendC & ~0xff00ff | ((((15663297 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 31232 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((15663297 * (256 - blendA)
                            + (tintA0 & 0xff00ff) * blendA & ~0xff00ff | 31232 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC0 & 0xff00) * blendC & 0xff0000) >> 8;
                    // Same three-stage mix as blendTop, with tint slot 2 and its own base
                    // constants.
                    int blendMid = (((((16646365 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA & ~0xff00ff
                            | 50432 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((16646365 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 50432 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC2 & 0xff00ff) * blendC & ~0xff00ff | ((((16646365 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 50432 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((16646365 * (256 - blendA)
                            + (tintA2 & 0xff00ff) * blendA & ~0xff00ff | 50432 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC2 & 0xff00) * blendC & 0xff0000) >> 8;
                    // Uses tint slot 3, which in the tint tables is the slot set apart for the
                    // rotated shape.
                    int blendBot = (((((16122064 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA & ~0xff00ff
                            | 41216 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB3 & 0xff00ff) * blendB & ~0xff00ff | ((16122064 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA
                            & ~0xff00ff | 41216 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB3 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC3 & 0xff00ff) * blendC & ~0xff00ff | ((((16122064 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA
                            & ~0xff00ff | 41216 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB3 & 0xff00ff) * blendB & ~0xff00ff | ((16122064 * (256 - blendA)
                            + (tintA3 & 0xff00ff) * blendA & ~0xff00ff | 41216 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB3 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC3 & 0xff00) * blendC & 0xff0000) >> 8;
                    // The first colour argument is the mix of slot 0 and the second is the mix of
                    // slot 2, over the full 240 by 320 area.
                    drawGradientRect(0, 0, 240, 320, blendTop, blendMid, 10);
                    // Drawn after the background rectangle, so the rotated shape lies on top of
                    // it.
                    drawSpokes(120, 85, 960, 0, 360, blendBot);
                    // Particles are drawn before the icon here, so the icon lies on top of them.
                    drawScenery();
                    drawFrame(759, 120, 320, 33, 0);
                    break;
                }
                // Theme 1 is the only theme that reads all four tint slots, and it is the only one
                // whose slot 1 tints are non-zero.
                case 1: {
                    // Mix of slot 0 with its base constants, used as the top colour of the upper
                    // half.
                    int blendTopOuter = (((((14811136 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA & ~0xff00ff
                            | 22528 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((14811136 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 22528 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC0 & 0xff00ff) * blendC & ~0xff00ff | ((((14811136 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 22528 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((14811136 * (256 - blendA)
                            + (tintA0 & 0xff00ff) * blendA & ~0xff00ff | 22528 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC0 & 0xff00) * blendC & 0xff0000) >> 8;
                    // Mix of slot 1; it ends the upper gradient and starts the lower one.
                    int blendTopInner = (((((15532032 * (256 - blendA) + (tintA1 & 0xff00ff) * blendA & ~0xff00ff
                            | 34304 * (256 - blendA) + (tintA1 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB1 & 0xff00ff) * blendB & ~0xff00ff | ((15532032 * (256 - blendA) + (tintA1 & 0xff00ff) * blendA
                            & ~0xff00ff | 34304 * (256 - blendA) + (tintA1 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB1 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC1 & 0xff00ff) * blendC & ~0xff00ff | ((((15532032 * (256 - blendA) + (tintA1 & 0xff00ff) * blendA
                            & ~0xff00ff | 34304 * (256 - blendA) + (tintA1 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB1 & 0xff00ff) * blendB & ~0xff00ff | ((15532032 * (256 - blendA)
                            + (tintA1 & 0xff00ff) * blendA & ~0xff00ff | 34304 * (256 - blendA) + (tintA1 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB1 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC1 & 0xff00) * blendC & 0xff0000) >> 8;
                    // Mix of slot 2, used as the colour at the bottom edge of the lower half.
                    int blendBotOuter = (((((16711771 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA & ~0xff00ff
                            | 52992 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((16711771 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 52992 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC2 & 0xff00ff) * blendC & ~0xff00ff | ((((16711771 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 52992 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((16711771 * (256 - blendA)
                            + (tintA2 & 0xff00ff) * blendA & ~0xff00ff | 52992 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC2 & 0xff00) * blendC & 0xff0000) >> 8;
                    // Mix of slot 3, passed only to the rotated shape.
                    int blendBotInner = (((((16252978 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA & ~0xff00ff
                            | 45056 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB3 & 0xff00ff) * blendB & ~0xff00ff | ((16252978 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA
                            & ~0xff00ff | 45056 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB3 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC3 & 0xff00ff) * blendC & ~0xff00ff | ((((16252978 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA
                            & ~0xff00ff | 45056 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB3 & 0xff00ff) * blendB & ~0xff00ff | ((16252978 * (256 - blendA)
                            + (tintA3 & 0xff00ff) * blendA & ~0xff00ff | 45056 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB3 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC3 & 0xff00) * blendC & 0xff0000) >> 8;
                    // The background is split at y 160 into two 160-high calls; passing
                    // blendTopInner to both means the halves share one colour at the split line.
                    drawGradientRect(0, 0, 240, 160, blendTopOuter, blendTopInner, 10);
                    drawGradientRect(0, 160, 240, 160, blendTopInner, blendBotOuter, 10);
                    // Drawn after both halves of the background, so it lies on top of them.
                    drawSpokes(120, 80, 960, 0, 360, blendBotInner);
                    // Two icons with the same id are placed near the left and right edges, at x 7
                    // and x 233, with different anchor values.
                    drawFrame(764, 7, 320, 36, 0);
                    drawFrame(764, 233, 320, 40, 0);
                    drawScenery();
                    // Drawn last, after the particles, so this icon is the topmost element of
                    // theme 1.
                    drawFrame(765, 120, 80, 3, 0);
                    break;
                }
                // Theme 2 computes its colours inline and uses only slots 0 and 2, which matches
                // its tint tables leaving slots 1 and 3 at 0.
                case 2: {
                    // The green lane constant is 0 in both colours, so with all weights at 0 the
                    // green channel is 0 and any green comes only from the tints.
                    drawGradientRect(0, 0, 240, 320,
                            (((((15138840 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA & ~0xff00ff
                            | 0 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((15138840 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 0 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00) * (256 - blendB)
                            + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC) + (tintC0 & 0xff00ff) * blendC
                            & ~0xff00ff | ((((15138840 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA & ~0xff00ff
                            | 0 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((15138840 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 0 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00) * (256 - blendB)
                            + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC) + (tintC0 & 0xff00) * blendC & 0xff0000)
                            >> 8,
                            (((((10092547 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA & ~0xff00ff
                            | 0 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((10092547 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 0 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00) * (256 - blendB)
                            + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC) + (tintC2 & 0xff00ff) * blendC
                            & ~0xff00ff | ((((10092547 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA & ~0xff00ff
                            | 0 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((10092547 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 0 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00) * (256 - blendB)
                            + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC) + (tintC2 & 0xff00) * blendC & 0xff0000)
                            >> 8, 10);
                    // Theme 2 draws its icons before the particles, unlike themes 0 and 1.
                    drawFrame(770, 120, 320, 33, 0);
                    drawFrame(771, 120, 160, 3, 0);
                    drawScenery();
                    break;
                }
                // Theme 3 draws a half-turn rotated shape and then a fixed region over the
                // gradient.
                case 3: {
                    // Mix of slot 0 for the top colour of the gradient.
                    int blendTop = (((((786446 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA & ~0xff00ff
                            | 19968 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((786446 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 19968 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC0 & 0xff00ff) * blendC & ~0xff00ff | ((((786446 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 19968 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((786446 * (256 - blendA)
                            + (tintA0 & 0xff00ff) * blendA & ~0xff00ff | 19968 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC0 & 0xff00) * blendC & 0xff0000) >> 8;
                    // blendMidA and blendMidB share the same base constants, so they differ only
                    // through the slot 2 and slot 3 tints.
                    int blendMidA = (((((7929883 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA & ~0xff00ff
                            | 43520 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((7929883 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 43520 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC2 & 0xff00ff) * blendC & ~0xff00ff | ((((7929883 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 43520 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((7929883 * (256 - blendA)
                            + (tintA2 & 0xff00ff) * blendA & ~0xff00ff | 43520 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC2 & 0xff00) * blendC & 0xff0000) >> 8;
                    // Mix of slot 3 for the rotated shape, from the same base as blendMidA.
                    int blendMidB = (((((7929883 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA & ~0xff00ff
                            | 43520 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB3 & 0xff00ff) * blendB & ~0xff00ff | ((7929883 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA
                            & ~0xff00ff | 43520 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB3 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC3 & 0xff00ff) * blendC & ~0xff00ff | ((((7929883 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA
                            & ~0xff00ff | 43520 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB3 & 0xff00ff) * blendB & ~0xff00ff | ((7929883 * (256 - blendA)
                            + (tintA3 & 0xff00ff) * blendA & ~0xff00ff | 43520 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB3 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC3 & 0xff00) * blendC & 0xff0000) >> 8;
                    // Full-screen gradient from the slot 0 mix to the slot 2 mix.
                    drawGradientRect(0, 0, 240, 320, blendTop, blendMidA, 10);
                    // Its centre y of 340 lies below the 320-high area, and its angle arguments
                    // span 0 to 180 rather than the 0 to 360 used by the other themes.
                    drawSpokes(120, 340, 960, 0, 180, blendMidB);
                    // Drawn over the gradient and rotated shape with the same full-area bounds
                    // that the non-bonus modes pass to drawRegion.
                    drawRegion(0, 0, 240, 320, 777);
                    drawFrame(776, 120, 320, 33, 0);
                    drawScenery();
                    break;
                }
                // Theme 4 follows the theme 0 structure: a gradient, one rotated shape, a bottom
                // icon and the particles.
                case 4: {
                    // Mix of slot 0 for the top colour of the gradient.
                    int blendTop = (((((786655 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA & ~0xff00ff
                            | 51968 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((786655 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 51968 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC0 & 0xff00ff) * blendC & ~0xff00ff | ((((786655 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 51968 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((786655 * (256 - blendA)
                            + (tintA0 & 0xff00ff) * blendA & ~0xff00ff | 51968 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC0 & 0xff00) * blendC & 0xff0000) >> 8;
                    // The red/blue base constant here is small, so with no tint this colour's
                    // red/blue lane is almost all zero bits.
                    int blendMidA = (((((124 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA & ~0xff00ff
                            | 25344 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((124 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 25344 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC2 & 0xff00ff) * blendC & ~0xff00ff | ((((124 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 25344 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((124 * (256 - blendA)
                            + (tintA2 & 0xff00ff) * blendA & ~0xff00ff | 25344 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC2 & 0xff00) * blendC & 0xff0000) >> 8;
                    int blendMidB = (((((524496 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA & ~0xff00ff
                            | 48384 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB3 & 0xff00ff) * blendB & ~0xff00ff | ((524496 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA
                            & ~0xff00ff | 48384 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB3 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC3 & 0xff00ff) * blendC & ~0xff00ff | ((((524496 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA
                            & ~0xff00ff | 48384 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB3 & 0xff00ff) * blendB & ~0xff00ff | ((524496 * (256 - blendA)
                            + (tintA3 & 0xff00ff) * blendA & ~0xff00ff | 48384 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB3 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC3 & 0xff00) * blendC & 0xff0000) >> 8;
                    // Full-screen gradient from the slot 0 mix to the slot 2 mix.
                    drawGradientRect(0, 0, 240, 320, blendTop, blendMidA, 10);
                    // Centred at x 120 and y 111, with the slot 3 mix as its colour.
                    drawSpokes(120, 111, 960, 0, 360, blendMidB);
                    drawFrame(782, 120, 320, 33, 0);
                    drawScenery();
                    break;
                }
                // Theme 5 places the rotated shape at the top-right corner and adds an icon at the
                // top edge as well as the bottom.
                case 5: {
                    // The green lane constant is 0, so this colour has no green until a tint adds
                    // some.
                    int blendTopA = (((((4980736 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA & ~0xff00ff
                            | 0 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((4980736 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 0 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC0 & 0xff00ff) * blendC & ~0xff00ff | ((((4980736 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 0 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((4980736 * (256 - blendA)
                            + (tintA0 & 0xff00ff) * blendA & ~0xff00ff | 0 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC0 & 0xff00) * blendC & 0xff0000) >> 8;
                    int blendMidA = (((((12976192 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA & ~0xff00ff
                            | 37376 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((12976192 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 37376 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC2 & 0xff00ff) * blendC & ~0xff00ff | ((((12976192 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 37376 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((12976192 * (256 - blendA)
                            + (tintA2 & 0xff00ff) * blendA & ~0xff00ff | 37376 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC2 & 0xff00) * blendC & 0xff0000) >> 8;
                    int blendMidB = (((((12386364 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA & ~0xff00ff
                            | 34816 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB3 & 0xff00ff) * blendB & ~0xff00ff | ((12386364 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA
                            & ~0xff00ff | 34816 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB3 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC3 & 0xff00ff) * blendC & ~0xff00ff | ((((12386364 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA
                            & ~0xff00ff | 34816 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB3 & 0xff00ff) * blendB & ~0xff00ff | ((12386364 * (256 - blendA)
                            + (tintA3 & 0xff00ff) * blendA & ~0xff00ff | 34816 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB3 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC3 & 0xff00) * blendC & 0xff0000) >> 8;
                    drawGradientRect(0, 0, 240, 320, blendTopA, blendMidA, 10);
                    // The only call with a non-zero fourth argument, 150, and with 270 as the
                    // fifth.
                    drawSpokes(240, 0, 960, 150, 270, blendMidB);
                    // Anchored at y 0, while the other icon of this theme is anchored at y 320.
                    drawFrame(787, 120, 0, 17, 0);
                    drawFrame(788, 120, 320, 33, 0);
                    drawScenery();
                    break;
                }
            }
        } else {
            // The non-bonus path ignores every tint and blend weight; only mode 4 reads
            // pulseClock.
            switch (modeIndex) {
                // Modes 1 to 3 differ only in the region id passed to drawRegion, always over the
                // full 240 by 320 area.
                case 1:
                    drawRegion(0, 0, 240, 320, 793);
                    drawScenery();
                    break;
                case 2:
                    drawRegion(0, 0, 240, 320, 797);
                    drawScenery();
                    break;
                case 3:
                    drawRegion(0, 0, 240, 320, 801);
                    drawScenery();
                    break;
                case 4: {
                    // Wrapping keeps pulseClock between 0 and 899 while it is not negative, so
                    // the lerpCurve lookup stays bounded; with a negative frameDelta the Java
                    // remainder keeps the negative sign.
                    pulseClock = pulseClock % 900;
                    // Toggled before each ring, so the first and largest ring gets the first
                    // colour and the colours then alternate.
                    boolean useFirstColor = false;
                    // Concentric rings with alternating colours, pulsing with pulseClock
                    for (int baseSize = 640; baseSize > 0; baseSize -= 35) {
                        // baseSize takes 640, 605, ... down to 10: 19 rings, the smallest of base
                        // size 10.
                        useFirstColor = !useFirstColor;
                        if (useFirstColor) {
                            graphics.setColor(4357341);
                        } else {
                            graphics.setColor(11323120);
                        }
                        // Every ring grows by the same amount, lerpCurve's value times 70 over
                        // 256; for example a sample of 128 adds 35, turning the 640 ring into 675.
                        int size = baseSize + (lerpCurve(pulseClock, fadeTableA) * 70 >> 8);
                        // The circle is centred at (120, 300) by subtracting half the size; for
                        // size 675 the box starts at (-217, -37). Larger rings come first, so each
                        // smaller ring covers the middle of the previous one.
                        graphics.fillArc(120 - (size >> 1), 300 - (size >> 1), size, size, 0, 360);
                    }
                    break;
                }
            }
        }
        // Cleared after both the command setup and the drawing, so each command changes the tints
        // and restarts its fade only once, even though the fades keep reading commandCode on later
        // frames.
        pendingCommand = false;
    }

    /*
     * Draws and updates the in-game screen of a grid puzzle on a fixed 240 by 320 canvas, with all
     * state held in static fields shared by every method and all drawing going through the one static
     * graphics field. A text dialog is opened by openTextBox, grown each frame by
     * updateDialogAnimation, and its text and scroll hints are drawn by drawTextDialog only once the
     * frame reaches full size. Floating score popups go through addPopup, then updatePopups each tick
     * and drawPopups each frame, and spawn an effect when their animation ends. Timers count against
     * nowTime, and dropPieces shifts units down the 7-column board while keeping the selection and
     * cursor on the units they point at.
     */


    // fills the rect with horizontal bands blending from colorA to colorB
    private static void drawGradientRect(int x, int y, int w, int h, int colorA, int colorB, int bandPixels) {
        // The bandPixels argument is the band height in pixels, and bandCount is the number of
        // bands, so nothing is drawn unless the rect is taller than one band; with h 100 and
        // bandPixels 5 there are 20 bands.
        if (bandPixels < h) {
            int bandCount = h / bandPixels;
            // Skips rects that lie fully outside the 240 by 320 screen or have a negative size.
            if (x >= 240 || x + w < 0 || y >= 320 || y + h < 0 || w < 0 || h < 0) {
                return;
            }
            // Band spacing is kept in 8.8 fixed point so rounding does not pile up: h 100 over 20
            // bands gives 1280, which is exactly 5 pixels per band.
            int bandStep = (h << 8) / bandCount;
            // Each band is filled one pixel taller than its spacing, so bands overlap and no gap
            // shows when the fixed-point top rounds down.
            int bandHeight = (bandStep >> 8) + 1;
            int red = ((colorA >> 16) & 255);
            int green = ((colorA >> 8) & 255);
            int blue = (colorA & 255);
            // Per-band colour change in 8.8 fixed point; it can be negative when colorB has the
            // smaller channel.
            int deltaR = ((((colorB >> 16) & 255) - red) << 8) / bandCount;
            int deltaG = ((((colorB >> 8) & 255) - green) << 8) / bandCount;
            int deltaB = (((colorB & 255) - blue) << 8) / bandCount;
            red = red << 8;
            green = green << 8;
            blue = blue << 8;
            // Stops at the bottom of the rect or of the screen, whichever comes first.
            for (int bandTop = y << 8; (bandTop < ((y + h) << 8)) && ((bandTop >> 8) < 320); bandTop += bandStep) {
                // Each channel is held shifted left by 8, so shifting red by 8 more and masking
                // with 0xff0000 puts it in place, green is already in bits 8 to 15, and blue
                // shifts back down by 8.
                graphics.setColor(((red << 8) & 0x00ff0000) | (green & 0x0000ff00) | ((blue >> 8) & 0x000000ff));
                graphics.fillRect(x, bandTop >> 8, w, bandHeight);
                red += deltaR;
                green += deltaG;
                blue += deltaB;
            }
        }
    }

    private static void drawHud() {
        int tileSprite = 0;
        int lightColor = 0;
        int darkColor = 0;
        // The theme picks the sprite that tiles both bars and the two edge line colours; a theme
        // or mode outside the listed cases leaves sprite 0 and colour 0.
        if (challengeMode) {
            switch (themeIndex) {
                case 0:
                    tileSprite = 763;
                    lightColor = 16034288;
                    darkColor = 10027148;
                    break;
                case 1:
                    tileSprite = 769;
                    lightColor = 15575073;
                    darkColor = 8540938;
                    break;
                case 2:
                    tileSprite = 775;
                    lightColor = 16747146;
                    darkColor = 4260097;
                    break;
                case 3:
                    tileSprite = 781;
                    lightColor = 2543962;
                    darkColor = 269312;
                    break;
                case 4:
                    tileSprite = 786;
                    lightColor = 8308692;
                    darkColor = 23961;
                    break;
                case 5:
                    tileSprite = 792;
                    lightColor = 13994017;
                    darkColor = 6372611;
                    break;
                default:
                    break;
            }
        } else {
            switch (modeIndex) {
                case 1:
                    tileSprite = 751;
                    lightColor = 8308692;
                    darkColor = 23961;
                    break;
                case 2:
                    tileSprite = 752;
                    lightColor = 15575073;
                    darkColor = 8540938;
                    break;
                case 3:
                    tileSprite = 753;
                    lightColor = 2543962;
                    darkColor = 269312;
                    break;
                case 4:
                    tileSprite = 754;
                    lightColor = 8308692;
                    darkColor = 23961;
                    break;
                default:
                    break;
            }
        }
        int tileW = getFrameWidth(tileSprite);
        int tileH = getFrameHeight(tileSprite);
        // Clips to the top bar so the last row or column of tiles cannot spill past its height or
        // the screen edge.
        setClip(0, 0, 240, topBarHeight);
        for (int x = 0; x < 240; x += tileW) {
            for (int y = 0; y < topBarHeight; y += tileH) {
                drawFrame(tileSprite, x, y, 20, 0);
            }
        }
        setClip(0, 0, 240, 320);
        graphics.setColor(lightColor);
        // A light line over a dark line gives the top bar's lower edge a two-pixel bevel; the
        // bottom bar uses the same colours in the reverse order.
        graphics.drawLine(0, topBarHeight - 1, 240, topBarHeight - 1);
        graphics.setColor(darkColor);
        graphics.drawLine(0, topBarHeight, 240, topBarHeight);
        setClip(0, 320 - bottomBarHeight, 240, 320);
        for (int x = 0; x < 240; x += tileW) {
            for (int y = 320 - bottomBarHeight; y < 320; y += tileH) {
                drawFrame(tileSprite, x, y, 20, 0);
            }
        }
        setClip(0, 0, 240, 320);
        graphics.setColor(darkColor);
        graphics.drawLine(0, 320 - bottomBarHeight, 240, 320 - bottomBarHeight);
        graphics.setColor(lightColor);
        graphics.drawLine(0, 320 - bottomBarHeight + 1, 240, 320 - bottomBarHeight + 1);
        int scoreShift = 0;
        if (animScore != score) {
            scoreShift = getFontHeight(4) - getFontHeight(4);
        }
        // each value is drawn as an icon followed by its text, centred on its column
        String scoreText = "" + animScore;
        // Each box reserves 16 pixels for the icon and gap before the text and is centred on its
        // column: a text 20 wide gives a box of 36, the icon at scoreX - 18 and the text at scoreX
        // - 2.
        int scoreBoxW = measureText(4, scoreText) + 13 + 3;
        int scoreIconX = scoreX - (scoreBoxW >> 1);
        int scoreTextX = scoreIconX + 13 + 3;
        drawFrame(758, scoreIconX, hudTextY, 20, 0);
        graphics.setColor(16777215);
        drawText(4, scoreText, scoreTextX, hudTextY + scoreShift, 20);
        int levelNumber;
        if (challengeMode) {
            // The challenge level counter starts at 0, so one is added for display.
            levelNumber = challengeLevel + 1;
        } else {
            levelNumber = modeLevel;
        }
        // In normal play, level states 6 and 7 show one less than the level field.
        if (!challengeMode && (gameState == 6 || gameState == 7)) {
            levelNumber--;
        }
        String levelText = "" + levelNumber;
        int levelBoxW = measureText(4, levelText) + 13 + 3;
        int levelIconX = levelX - (levelBoxW >> 1);
        int levelTextX = levelIconX + 13 + 3;
        drawFrame(756, levelIconX, hudTextY, 20, 0);
        graphics.setColor(16777215);
        drawText(4, levelText, levelTextX, hudTextY, 20);
        // Mode 2 shows the seconds in timerValue in place of moves left and returns, so the moves
        // column is never drawn in that mode.
        if (modeIndex == 2) {
            String timeText = "" + timerValue;
            int timeBoxW = measureText(4, timeText) + 13 + 3;
            int timeIconX = timeX - (timeBoxW >> 1);
            int timeTextX = timeIconX + 13 + 3;
            drawFrame(755, timeIconX, hudTextY, 20, 0);
            graphics.setColor(16777215);
            drawText(4, timeText, timeTextX, hudTextY, 20);
            return;
        }
        String movesText = "" + availableMoves;
        int movesBoxW = measureText(4, movesText) + 13 + 3;
        int movesIconX = movesX - (movesBoxW >> 1);
        int movesTextX = movesIconX + 13 + 3;
        drawFrame(757, movesIconX, hudTextY, 20, 0);
        graphics.setColor(16777215);
        drawText(4, movesText, movesTextX, hudTextY, 20);
    }

    private static void openTextBox(String text) {
        // Clears any result left by an earlier dialog before the new one is laid out.
        dialogClosed = false;
        dialogCloseTime = 0;
        dialogAction = -1;
        dialogCloseLoops = 0;
        int firstLineY = 39;
        int boxHeight = textBoxHeight;
        // Dialogs without a theme start the text one font-5 line lower and shrink the text height
        // by the same amount.
        if (!gameRunning) {
            firstLineY = 39 + getFontHeight(5);
            boxHeight -= getFontHeight(5);
        }
        layoutText(4, text, 39, firstLineY, textBoxWidth, boxHeight, 0, 0, 15, true);
        dialogAnimTime = 0;
        dialogCenterX = dialogX + (dialogW >> 1);
        dialogCenterY = dialogY + (dialogH >> 1);
        dialogTargetW = dialogW;
        dialogTargetH = dialogH;
        // Starting at zero size makes updateDialogAnimation grow the box towards its target from
        // nothing.
        dialogCurrentW = 0;
        dialogCurrentH = 0;
    }

    private static void updateDialogAnimation() {
        int openProgress;
        // Advances the clock by the frame time and asks the open curve for progress from 0 to 255;
        // 255 or an instant dialog ends the growth.
        if ((openProgress = lerpCurve(dialogAnimTime += frameDelta, dialogOpenCurve)) != 255 && !dialogInstant) {
            dialogOpening = true;
            // Scales the target size by openProgress over 256, so a 200-wide target at progress 128 is
            // drawn 100 wide.
            dialogCurrentW = dialogTargetW * openProgress >> 8;
            dialogCurrentH = dialogTargetH * openProgress >> 8;
            return;
        }
        // The dialogOpening flag makes the snap to full size and the action check run once, on the
        // first frame after growth ends.
        if (dialogOpening) {
            dialogOpening = false;
            dialogCurrentW = dialogTargetW;
            dialogCurrentH = dialogTargetH;
            // If an action was queued while the box was growing, the dialog is marked closed with
            // the current time, and action 39 also vibrates for 100 ms.
            if (dialogAction != -1) {
                dialogClosed = true;
                dialogCloseTime = clock;
                if (dialogAction == 39) {
                    vibrate(100);
                }
            }
        }
    }

    private static void drawTextDialog() {
        // The page, soft keys and scroll hints are drawn only once drawDialogFrame reports the box
        // at full size.
        if (drawDialogFrame(dialogCenterX, dialogCenterY, dialogCurrentW, dialogCurrentH)) {
            drawTextBlock(textFont, textX, textY, scrollPos >> 10);
            setScrollMode(-1, true);
            boolean showUp = false;
            boolean showDown = false;
            // Scrolling up is allowed unless both the page and the scroll position are at the
            // start; scrolling down only while pages remain after the current one.
            if (currentPage <= 0 && scrollPos <= 0) {
                canScrollUp = false;
            } else {
                showUp = true;
                canScrollUp = true;
            }
            if (currentPage < pageCount - 1) {
                showDown = true;
                canScrollDown = true;
            } else {
                canScrollDown = false;
            }
            drawScrollArrows(showUp, showDown);
        }
    }

    private static boolean drawDialogFrame(int centerX, int centerY, int w, int h) {
        int topColor = 0;
        int bottomColor = 0;
        // Themed dialogs take their gradient colours from the challenge theme or the game mode;
        // any other case keeps both colours at zero.
        if (gameRunning) {
            if (challengeMode) {
                switch (themeIndex) {
                    case 0:
                        topColor = 8257611;
                        bottomColor = 12124526;
                        break;
                    case 1:
                        topColor = 6045446;
                        bottomColor = 9724424;
                        break;
                    case 2:
                        topColor = 3277572;
                        bottomColor = 6553602;
                        break;
                    case 3:
                        topColor = 407303;
                        bottomColor = 3106818;
                        break;
                    case 4:
                        topColor = 144446;
                        bottomColor = 492435;
                        break;
                    case 5:
                        topColor = 4590080;
                        bottomColor = 6961667;
                        break;
                    default:
                        break;
                }
            } else {
                switch (modeIndex) {
                    case 1:
                        topColor = 144446;
                        bottomColor = 492435;
                        break;
                    case 2:
                        topColor = 6045446;
                        bottomColor = 9724424;
                        break;
                    case 3:
                        topColor = 407303;
                        bottomColor = 3106818;
                        break;
                    case 4:
                        topColor = 144446;
                        bottomColor = 492435;
                        break;
                    default:
                        break;
                }
            }
        } else {
            switch (menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0) {
                case 3:
                case 4:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    topColor = 0;
                    bottomColor = 0;
                    break;
                default:
                    break;
            }
        }
        // Whatever the theme, screen states 3, 4 and 10 to 14 on top of the state stack set both
        // gradient colours to zero.
        switch (menuInitialized && stackTop >= 0 ? menuStack[stackTop] : 0) {
            case 3:
            case 4:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                topColor = 0;
                bottomColor = 0;
                break;
            default:
                break;
        }
        // The frame reaches 23 pixels past the content on every side, and the gradient fills the
        // content plus that margin.
        int left = centerX - (w >> 1) - 23;
        int top = centerY - (h >> 1) - 23;
        int frameW = w + 46;
        int frameH = h + 46;
        setClip(left, top, frameW, frameH);
        drawGradientRect(left, top, frameW, frameH, topColor, bottomColor, 5);
        setClip(0, 0, 240, 320);
        // Corner sprites sit at left - 16, so with a 39-pixel tile they end exactly at the content
        // edge at left + 23.
        drawFrame(36, left - 39 + 23, top - 39 + 23, 20, 0);
        drawFrame(37, left + w + 23, top - 39 + 23, 20, 0);
        drawFrame(39, left - 39 + 23, top + h + 23, 20, 0);
        drawFrame(40, left + w + 23, top + h + 23, 20, 0);
        // Each edge is tiled in 39-pixel steps and clipped to the content width or height, so the
        // last tile is cut off rather than running past the corners.
        setClip(left + 23, top - 39 + 23, w, 39);
        for (int x = left + 23; x < left + frameW; x += 39) {
            drawFrame(38, x, top - 39 + 23, 20, 0);
        }
        setClip(0, 0, 240, 320);
        setClip(left + 23, top + h + 23, w, 39);
        for (int x = left + 23; x < left + frameW; x += 39) {
            drawFrame(41, x, top + h + 23, 20, 0);
        }
        setClip(0, 0, 240, 320);
        setClip(left - 39 + 23, top + 23, 39, h);
        for (int y = top + 23; y < top + frameH; y += 39) {
            drawFrame(42, left - 39 + 23, y, 20, 0);
        }
        setClip(0, 0, 240, 320);
        setClip(left + w + 23, top + 23, 39, h);
        for (int y = top + 23; y < top + frameH; y += 39) {
            drawFrame(43, left + w + 23, y, 20, 0);
        }
        setClip(0, 0, 240, 320);
        // Reports readiness from the global dialog size, not from the w and h passed in.
        if (dialogCurrentW >= dialogTargetW && dialogCurrentH >= dialogTargetH) {
            return true;
        }
        return false;
    }

    private static int getStepForLevel(int level) {
        // Level 6 gives 5, level 5 gives 3, and every other level gives 4.
        if (level == 6) {
            return 5;
        }
        if (level == 5) {
            return 3;
        }
        if (level == 4) {
            return 4;
        }
        if (level == 3) {
            return 4;
        }
        if (level == 2) {
            return 4;
        }
        return 4;
    }

    private static void drawArrows(boolean up, boolean down) {
        int upY = dialogY - 10;
        int downY = dialogY + dialogH + 10;
        int arrowX = dialogX + (dialogW >> 1);
        if (up) {
            // Both arrows use sprite 67; the up arrow passes transform 2 and sits 10 pixels above
            // the dialog, the down arrow 10 pixels below it.
            drawFrame(67, arrowX, upY, 3, 2);
        }
        if (down) {
            drawFrame(67, arrowX, downY, 3, 0);
        }
    }

    // width in the high 16 bits, height in the low 16 bits
    private static int getObjectSize(int type) {
        // The fixed values use the same packing: 1835036 is 28 wide and 28 high, 65540 is 1 by 4,
        // and 5242888 is 80 by 8; types not listed give 0.
        switch (type) {
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                dialogAction = 38;
                dialogAction = 0;
                // Types 13 to 25 take their size from sprite 84.
                return getFrameWidth(84) << 16 | getFrameHeight(84);
            case 31:
                return 1835036;
            case 32:
                return 1835036;
            case 33:
                return 1835036;
            case 34:
                return 1835036;
            case 35:
                return 1835036;
            case 36:
                return 1835036;
            case 37:
                return 1835036;
            case 38:
                return 1835036;
            case 39:
                return 1835036;
            case 40:
                return 1835036;
            case 41:
                return 1835036;
            case 42:
                return 1835036;
            case 43:
                return 1835036;
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
                return 65540;
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
                // Types 100 to 109 are sized to the text "10." in font 4.
                return measureText(4, "10.") << 16 | getFontHeight(4);
            case 200:
                return 5242888;
            default:
                return 0;
        }
    }

    // kind 3 always uses slot 0, other kinds take the first free slot
    private static void addPopup(String text, int kind, int x, int y) {
        // For other kinds, if all of slots 1 to 59 are in use the popup is dropped and nothing is
        // recorded.
        if (kind != 3) {
            for (int i = 1; i < 60; i++) {
                if (!popups[i].active) {
                    popups[i].x = x;
                    popups[i].y = y;
                    popups[i].kind = kind;
                    popups[i].time = 0;
                    popups[i].text = text;
                    popups[i].active = true;
                    return;
                }
            }
            return;
        }
        // A new kind 3 popup overwrites slot 0 and restarts its timer, so only one of them is ever
        // shown.
        popups[0].x = x;
        popups[0].y = y;
        popups[0].kind = kind;
        popups[0].time = 0;
        popups[0].text = text;
        popups[0].active = true;
    }

    private static void updatePopups() {
        for (int i = 0; i < 60; i++) {
            if (popups[i].active) {
                if (popups[i].kind == 3) {
                    // A kind 3 popup ends when its rise curve reaches 255, and the effect spawns
                    // where drawPopups last drew it: 80 pixels up, less half a font-4 height.
                    if (lerpCurve(popups[i].time, popupRiseCurve) == 255) {
                        popups[i].active = false;
                        spawnTimedEmitter(4, popups[i].x, popups[i].y - 80 - (getFontHeight(4) >> 1), 6, 10);
                        continue;
                    }
                } else {
                    // This call is made for its side effect on curveState, which must be read
                    // right after it.
                    lerpCurve(popups[i].time, popupMoveCurve);
                    if (curveState == 2) {
                        popups[i].active = false;
                        int effectFrame = 0;
                        int effectStrength = 0;
                        // Kinds 0 to 2 each pick their own effect values; any other kind leaves
                        // both at zero, and no effect is spawned.
                        switch (popups[i].kind) {
                            case 0:
                                effectFrame = 2;
                                effectStrength = 2;
                                break;
                            case 1:
                                effectFrame = 6;
                                effectStrength = 4;
                                break;
                            case 2:
                                effectFrame = 1;
                                effectStrength = 7;
                                break;
                            default:
                                break;
                        }
                        if (effectFrame != 0) {
                            // The effect is placed at the HUD centre, x 120, halfway down the HUD
                            // text line.
                            spawnTimedEmitter(3, 120, hudTextY + (getFontHeight(4) >> 1), effectFrame, effectStrength);
                        }
                    }
                }
                // Time advances in frame units for every active popup, including kind 3 popups
                // that are still rising.
                popups[i].time += frameDelta;
            }
        }
    }

    private static void drawPopups() {
        // Reset each frame and set again by any active popup, so it shows whether anything was
        // drawn this frame.
        popupsActive = false;
        for (int i = 0; i < 60; i++) {
            if (popups[i].active) {
                popupsActive = true;
                int font = 3;
                int color = 16777215;
                switch (popups[i].kind) {
                    case 0:
                        font = 3;
                        color = 65280;
                        break;
                    case 1:
                        font = 3;
                        color = 15376410;
                        break;
                    case 2:
                        font = 3;
                        color = 14552075;
                        break;
                    case 3:
                        font = 4;
                        color = 16685824;
                        break;
                    default:
                        break;
                }
                graphics.setColor(color);
                if (popups[i].kind != 3) {
                    // moves from its start point towards the HUD at (120, hudTextY)
                    int progressX = lerpCurve(popups[i].time, popupXCurve);
                    int progressY = lerpCurve(popups[i].time, popupMoveCurve);
                    // The curve value scales the distance from x 120 to the start point, so at 0
                    // the popup sits at the HUD; with a start x of 40 and progress 128 it is drawn
                    // at 120 - 40 = 80.
                    int x = 120 - (progressX * (120 - popups[i].x) >> 8);
                    int y = hudTextY + (progressY * (popups[i].y - hudTextY) >> 8);
                    drawText(font, popups[i].text, x, y, 17);
                } else {
                    int rise = lerpCurve(popups[i].time, popupRiseCurve);
                    // Rises up to 80 pixels as the curve goes from 0 to 255; progress 128 lifts it
                    // 40 pixels.
                    int y = popups[i].y - (rise * 80 >> 8);
                    // Subtracting half the font height with anchor 17 centres the text vertically
                    // on its point.
                    drawText(font, popups[i].text, popups[i].x, y - (getFontHeight(font) >> 1), 17);
                }
            }
        }
    }

    private static void clearPopups() {
        // Empties all 60 slots; the popup objects themselves are reused, not reallocated.
        for (int i = 0; i < 60; i++) {
            popups[i].active = false;
            popups[i].kind = 0;
            popups[i].x = 0;
            popups[i].y = 0;
            popups[i].time = 0;
            popups[i].text = null;
        }
    }

    private static void resetTimerBase() {
        // Both timer restarts do the same thing: the period is measured from the current tick and
        // the shown value goes to zero.
        timerStart = nowTime;
        timerValue = 0;
    }

    private static void restartTimer() {
        timerStart = nowTime;
        timerValue = 0;
    }

    private static void updateTimerValue(int mode) {
        int elapsed = nowTime - timerStart;
        switch (mode) {
            case 1:
                // Splits the duration into eighths and counts the ones passed, capped at 7: a
                // duration of 8000 with 3500 elapsed gives 3.
                if ((timerValue = elapsed / (timeLimit / 8)) >= 7) {
                    timerValue = 7;
                    return;
                }
                break;
            case 2:
                {
                    // whole seconds left, rounded
                    int remaining;
                    // Integer division drops the fraction, which is then rounded up only when it
                    // is above 500: 2600 left gives 3, 2500 gives 2, and once time runs out the
                    // value goes to zero and then negative.
                    int seconds = (remaining = timeLimit - elapsed) / 1000;
                    if (remaining % 1000 > 500) {
                        seconds++;
                    }
                    timerValue = seconds;
                    break;
                }
            default:
                break;
        }
    }

    private static void drawBonusIcons() {
        int iconY = bonusIconY;
        if (boardFlipped) {
            // In the compact layout the icons sit a quarter panel above the panel's middle, less
            // one pixel: a 40-high panel puts them 9 pixels below its top.
            iconY = gridTop + (cellSize >> 1) - 1 - (cellSize >> 2);
        }
        // Draws as many icons as timerValue holds, so incomingRow and cellX need at
        // least that many entries.
        for (int i = 0; i < timerValue; i++) {
            drawFrame(getUnitImageId(incomingRow[i].kind), bonusIconX + cellX[i], iconY, 3, 0);
        }
    }

    private static boolean timerElapsed() {
        // Returns true once per period and restarts the period from the tick of the check, so any
        // overshoot is dropped: with a duration of 500 checked at tick 520, the next period counts
        // from 520.
        if (nowTime - timerStart >= timeLimit) {
            timerStart = nowTime;
            return true;
        }
        return false;
    }

    private static void showBonusIcons(int count) {
        timerValue = 0;
        // At most seven icons are shown at once.
        if (count > 7) {
            count = 7;
        }
        for (int i = 0; i < count; i++) {
            // After the loop timerValue holds the last index; the increment below makes it equal
            // to count, while a count of 0 leaves it at 0.
            timerValue = i;
            drawFrame(getUnitImageId(incomingRow[i].kind), bonusIconX + cellX[i], bonusIconRevealY, 3, 0);
        }
        if (count > 0) {
            timerValue++;
        }
    }

    private static int[] getLevelTable(int mode) {
        switch (mode) {
            case 1:
                return modeOneLevels;
            case 2:
                return modeTwoLevels;
            case 3:
                return modeThreeLevels;
            case 4:
                return modeFourLevels;
            default:
                // Modes outside 1 to 4 fall back to the mode one table.
                return modeOneLevels;
        }
    }

    // layout tables hold 8 values per entry
    private static int getColPoolSize(int mode, int levelIndex) {
        // Entry fields 1, 2, 4, 5 and 7 are read here and below; levelIndex 2 reads element 17
        // here.
        return getLevelTable(mode)[levelIndex * 8 + 1];
    }

    private static int getFullPoolSize(int mode, int levelIndex) {
        return getLevelTable(mode)[levelIndex * 8 + 2];
    }

    private static int getFilledRows(int mode, int levelIndex) {
        return getLevelTable(mode)[levelIndex * 8 + 4];
    }

    private static int getMoveLimit(int mode, int levelIndex) {
        return getLevelTable(mode)[levelIndex * 8 + 5];
    }

    private static int getLevelBonus(int mode, int levelIndex) {
        return getLevelTable(mode)[levelIndex * 8 + 7];
    }

    private static int getVariantMode(int theme, int stage) {
        // Addition binds tighter than the shift, so the index is ((theme * 8) + stage) * 2: theme
        // 1, stage 2 reads the mode from element 20 and the level from element 21.
        return variantTable[(theme << 3) + stage << 1];
    }

    private static int getVariantLevel(int theme, int stage) {
        return variantTable[((theme << 3) + stage << 1) + 1];
    }

    // moves empty cells (type 1) upwards so that the pieces above them fall down
    private static void dropPieces() {
        // Each column is scanned from the bottom row upwards, looking for an empty cell that has a
        // non-empty one above it.
        for (int col = 0; col < 7; col++) {
            for (int row = 7; row > 0; row--) {
                if (cells[row * 7 + col].state == 1 && cells[(row - 1) * 7 + col].state != 1) {
                    // Swaps the gap upwards one row at a time, so every piece above it in the
                    // column falls one row: a gap at row 5 under pieces in rows 0 to 4 leaves
                    // those pieces in rows 1 to 5 and the empty unit in row 0.
                    for (int r = row; r > 0; r--) {
                        int lower = r * 7 + col;
                        int upper = (r - 1) * 7 + col;
                        // Types 21 and 22 never fall, so a gap stays beneath them, and the pieces
                        // above them stay put.
                        if (cells[lower].state == 1 && cells[upper].state != 1 && cells[upper].state != 22 && cells[upper].state != 21) {
                            // The unit objects are swapped, not copied, so the empty unit is what
                            // ends up on top.
                            Unit emptyUnit = cells[lower];
                            cells[lower] = cells[upper];
                            cells[upper] = emptyUnit;
                            // A unit already of type 4 keeps its earlier saved type rather than
                            // overwriting it with 4.
                            if (cells[lower].state != 4) {
                                cells[lower].nextState = cells[lower].state;
                            }
                            // Types 31, 33, 101, 102 and 4 get only animation 4; every other type
                            // goes through setPendingState with 4.
                            if (cells[lower].state != 31 && cells[lower].state != 33 && cells[lower].state != 101 && cells[lower].state != 102
                                    && cells[lower].state != 4) {
                                setPendingState(lower, 4, 0);
                            } else {
                                setUnitState(lower, 4);
                            }
                            // Starts the fallen piece drawn 29 pixels above its new cell.
                            addUnitOffsetY(lower, -29);
                            // Selected cells and the cursor are re-pointed at the moved unit, so a
                            // selection follows a piece as it falls.
                            for (int i = 0; i < selectionCount; i++) {
                                if (selectionQueue[i] == upper) {
                                    selectionQueue[i] = lower;
                                }
                            }
                            if (skillCell == upper) {
                                skillCell = lower;
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * Keeps a board of 56 cells, seven to a row and eight rows, as static state on a MIDP GameCanvas,
     * and runs the per-frame logic for those cells. updateUnits computes each cell's offsets and makes
     * level calls gated by counts, resolveStates moves cells on once their moves finish and fires
     * effects that are due, and drawUnits orders the sprites and draws them. processUnit handles the
     * selection of one cell: chosen cells are kept in selectionQueue, whose live length is selectionCount,
     * and it dispatches pair, merge and special actions based on the cell's state, its kind and
     * activeSkill. Each cell's state number drives all of this; cells in state 1 are not drawn and
     * count as empty for isBoardEmpty. boardFlipped mirrors the rows when drawing and negates the wave
     * and slide offsets.
     */


    /**
     * Returns the first neighbour of index whose state is not 1, trying left, right, below,
     * below-left and below-right in that order, or -1 if none qualifies.
     */
    private static int findOccupiedNeighbor(int index) {
        // The row bounds rowIndex*7 to rowIndex*7+6 stop the side checks from wrapping into
        // another row. For example, index 13 (row 1, column 6) rejects its right neighbour 14
        // because 14 lies past 13.
        int colIndex = index % 7;
        int rowIndex = index / 7;

        int leftIndex = index - 1;         // Left neighbor
        int rightIndex = index + 1;        // Right neighbor
        int bottomIndex = index + 7;       // Bottom neighbor
        int bottomLeftIndex = bottomIndex - 1;   // Bottom-left diagonal neighbor
        int bottomRightIndex = bottomIndex + 1;  // Bottom-right diagonal neighbor

        // Check left neighbor if it is in the same row
        if (leftIndex > -1 && leftIndex >= rowIndex * 7 && leftIndex <= rowIndex * 7 + 6
                && cells[leftIndex].state != 1) {
            return leftIndex;
        }

        // Check right neighbor if it is in the same row
        if (rightIndex < 56 && rightIndex >= rowIndex * 7 && rightIndex <= rowIndex * 7 + 6
                && rightIndex < 56 && cells[rightIndex].state != 1) {
            return rightIndex;
        }

        // Check bottom neighbor and diagonal neighbors if they exist within bounds
        if (bottomIndex <= colIndex + 49) {
            // Straight down is tried before the diagonals. Each diagonal must land in row
            // rowIndex+1, so column 0 never reaches below-left (index 7 gives 13, outside 14..20)
            // and column 6 never reaches below-right (index 6 gives 14, outside 7..13).
            if (bottomIndex < 56 && cells[bottomIndex].state != 1) {
                return bottomIndex;
            }

            // Check bottom-left diagonal neighbor if it is in the next row
            if (leftIndex > -1 && bottomLeftIndex >= 7 * (rowIndex + 1) && bottomLeftIndex <= 7 * (rowIndex + 1) + 6
                    && cells[bottomLeftIndex].state != 1) {
                return bottomLeftIndex;
            }

            // Check bottom-right diagonal neighbor if it is in the next row
            if (rightIndex < 56 && bottomRightIndex >= 7 * (rowIndex + 1) && bottomRightIndex <= 7 * (rowIndex + 1) + 6
                    && cells[bottomRightIndex].state != 1) {
                return bottomRightIndex;
            }
        }

        // Return -1 if no occupied neighbor is found
        return -1;
    }

    /**
     * Runs one per-frame step for every cell, chosen by its state. State 4 recomputes offsetY from
     * the wave table. States 5, 21, 22, 102 and 103 map kind to a slot and call updateUnitFrame,
     * and states 31 and 101 refresh the level icon.
     */
    private static void updateUnits() {
        int numCells = cells.length;

        for (int index = 0; index < numCells; index++) {
            switch (cells[index].state) {
                case 4: {
                    // The wave is sampled at the time since the cell's stateTick, so every
                    // wobbling cell runs its own phase of the same table.
                    int wave = lerpCurve(clock - cells[index].stateTick, waveTable);
                    if (boardFlipped) {
                        wave = -wave;
                    }
                    // The product is shifted right by 8, treating the wave as 8-bit fixed point:
                    // amplitude 10 with wave 128 gives 1280 >> 8 = 5. The shift rounds toward
                    // negative infinity, so -1 >> 8 is -1, not 0.
                    cells[index].offsetY = cells[index].amplitude * wave >> 8;
                    break;
                }
                case 5: {
                    // Maps kind to a slot: ids 1..8 and 108 share slot 30, ids 101..107 use
                    // 31..37 with 105 and 106 swapped (36 and 35), and any other id stays 0.
                    int slot = 0;
                    switch (cells[index].kind) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 108:
                            slot = 30;
                            break;
                        case 101:
                            slot = 31;
                            break;
                        case 102:
                            slot = 32;
                            break;
                        case 103:
                            slot = 33;
                            break;
                        case 104:
                            slot = 34;
                            break;
                        case 105:
                            slot = 36;
                            break;
                        case 106:
                            slot = 35;
                            break;
                        case 107:
                            slot = 37;
                            break;
                        default:
                            break;
                    }
                    // Two-step lookup: the slot picks an index in animIndex, and that index
                    // picks a count in animData. updateUnitFrame is called only while that count is
                    // positive.
                    if (animData[animIndex[slot]] > 0) {
                        updateUnitFrame(index, slot);
                    }
                    break;
                }
                case 21: {
                    int slot = 0;
                    // Ids 1..8 map to slots 1..8 and id 501 maps to 9. Any other id falls through
                    // to slot 0 and is gated on that slot's count.
                    if (cells[index].kind >= 1 && cells[index].kind <= 8) {
                        slot = 1 + (cells[index].kind - 1);
                    } else if (cells[index].kind == 501) {
                        slot = 9;
                    }
                    if (animData[animIndex[slot]] > 0) {
                        updateUnitFrame(index, slot);
                    }
                    break;
                }
                case 22: {
                    int slot = 0;
                    // Ids 1..8 map to slots 10..17. Others use slot 0.
                    if (cells[index].kind >= 1 && cells[index].kind <= 8) {
                        slot = 10 + (cells[index].kind - 1);
                    }
                    if (animData[animIndex[slot]] > 0) {
                        updateUnitFrame(index, slot);
                    }
                    break;
                }
                case 31:
                    setKindFrame(index);
                    break;
                case 33:
                    cells[index].frame = 0;
                    break;
                case 101:
                    setKindFrame(index);
                    break;
                case 102:
                    // A kind of 103 is skipped here. The other mapped ids use slots 18..29,
                    // leaving out 24, and ids 201..205 take 25..29.
                    if (cells[index].kind != 103) {
                        int slot = -1;
                        switch (cells[index].kind) {
                            case 101:
                                slot = 18;
                                break;
                            case 102:
                                slot = 19;
                                break;
                            case 104:
                                slot = 20;
                                break;
                            case 105:
                                slot = 21;
                                break;
                            case 106:
                                slot = 22;
                                break;
                            case 107:
                                slot = 23;
                                break;
                            case 201:
                                slot = 25;
                                break;
                            case 202:
                                slot = 26;
                                break;
                            case 203:
                                slot = 27;
                                break;
                            case 204:
                                slot = 28;
                                break;
                            case 205:
                                slot = 29;
                                break;
                            default:
                                break;
                        }
                        // -1 marks an id with no slot, so unmapped ids never reach updateUnitFrame.
                        if (slot != -1 && animData[animIndex[slot]] > 0) {
                            updateUnitFrame(index, slot);
                        }
                    }
                    break;
                case 103: {
                    // Every state-103 cell uses slot 24 on every pass, with no count check.
                    updateUnitFrame(index, 24);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Draws all 56 cells in painter's order. It first builds cellDrawOrder in three passes by state,
     * then draws each entry at its screen position, with mirrored rows and negated slides when
     * boardFlipped is set, and adds a marker over queued basic cards.
     */
    private static void drawUnits() {
        int count = 0;

        // Plain cards first
        for (int cell = 0; cell < 56; cell++) {
            if (cells[cell].state == 1 || cells[cell].state == 4 || cells[cell].state == 5 || cells[cell].state == 31
                    || cells[cell].state == 33 || cells[cell].state == 101 || cells[cell].state == 102) {
                cellDrawOrder[count] = cell;
                count++;
            }
        }

        // Then cards in state 103
        for (int cell = 0; cell < 56; cell++) {
            if (cells[cell].state == 103) {
                cellDrawOrder[count] = cell;
                count++;
            }
        }

        // Moving cards are drawn on top
        for (int cell = 0; cell < 56; cell++) {
            if (cells[cell].state == 21 || cells[cell].state == 22) {
                cellDrawOrder[count] = cell;
                count++;
            }
        }

        // Reads all 56 entries of cellDrawOrder, which relies on every cell being in one of the states
        // the three passes collect.
        for (int i = 0; i < 56; i++) {
            int cellIndex = cellDrawOrder[i];
            int drawIndex = cellIndex;
            // Rows are mirrored when the board is flipped
            if (boardFlipped) {
                int row = cellIndex / 7;
                int col = cellIndex % 7;
                // Mirrors the row: cell 9 (row 1, column 2) is drawn in row position (7-1)*7+2 =
                // 44. Row 0 maps to row 7, so the eight rows swap top to bottom.
                drawIndex = (7 - row) * 7 + col;
            }

            int worldX = cellX[cellIndex];
            int worldY = cellY[drawIndex];
            int frameIndex = cells[cellIndex].frame;

            // When flipped, shiftY changes sign and the base y moves down by 14, matching the
            // mirrored layout.
            int slideDirection = 1;
            int initialDrawY = gridTop;
            if (boardFlipped) {
                slideDirection = -1;
                initialDrawY = gridTop + 14;
            }

            // State-1 cells keep a place in the order but are never drawn.
            if (cells[cellIndex].state != 1) {
                drawFrame(frameIndex, worldX + gridLeft + cells[cellIndex].offsetX + cells[cellIndex].shiftX,
                        worldY + initialDrawY + (cells[cellIndex].offsetY + cells[cellIndex].shiftY * slideDirection),
                        3, 0);
            }

            // Marker over queued basic cards
            if (cells[cellIndex].kind > 0 && cells[cellIndex].kind <= 8 && cells[cellIndex].state == 31 && queueIndexOf(cellIndex) != -1) {
                // The marker's position leaves out shiftX and shiftY. It stays on the card's base
                // spot plus offsetY while the card itself slides.
                int markerY = gridTop;
                if (boardFlipped) {
                    markerY = gridTop + 14;
                }
                drawFrame(743, cellX[cellIndex] + gridLeft + cells[cellIndex].offsetX,
                        cellY[drawIndex] + markerY + cells[cellIndex].offsetY, 3, 0);
            }
        }
    }

    /**
     * Returns true only when every cell is in state 1, 101 or 33; any other state means work is
     * still in progress.
     */
    private static boolean isFinished() {
        for (int cell = 0; cell < 56; cell++) {
            if (cells[cell].state != 1 && cells[cell].state != 101 && cells[cell].state != 33) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when all 56 cells are in state 1.
     */
    private static boolean isBoardEmpty() {
        for (int cell = 0; cell < 56; cell++) {
            if (cells[cell].state != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Advances cells whose timed motion has ended and fires effects once pendingTick + pendingDelay
     * has been reached. It relies on the offsets and readiness left by updateUnits and by the move
     * helpers.
     */
    private static void resolveStates() {
        // handle state changes and delayed effects
        for (int i = 0; i < 56; i++) {
            switch (cells[i].state) {
                case 4:
                    // offsetY holds the last value written by updateUnits. The wobble ends when it
                    // comes back to 0, and only then does the cell move to its stored nextState,
                    // if one is set.
                    if (cells[i].offsetY == 0) {
                        cells[i].amplitude = 0;
                        cells[i].offsetY = 0;
                        if (cells[i].nextState != 0) {
                            setUnitState(i, cells[i].nextState);
                        }
                    }
                    break;
                case 5:
                    // Once the move is ready, the cell enters nextState and an emitter is spawned
                    // at the cell's screen position. The due-effect check is made only while the
                    // cell is ready.
                    if (isUnitReady(i)) {
                        if (cells[i].nextState != 0) {
                            setUnitState(i, cells[i].nextState);
                            // drawIndex is the row-mirrored index when flipped, using the same
                            // formula as drawUnits, so cellY gives the drawn row's y.
                            int drawIndex = i;
                            if (boardFlipped) {
                                int row = i / 7;
                                int col = i % 7;
                                drawIndex = (7 - row) * 7 + col;
                            }
                            spawnTimedEmitter(2, cellX[i] + gridLeft + cells[i].offsetX, cellY[drawIndex] + gridTop + cells[drawIndex].offsetY, 0, 5);
                        }
                        // An effect is due once pendingTick + pendingDelay <= clock. For example,
                        // time 100 with delay 20 fires at clock 120 or later. Effect 103 draws an
                        // icon first, and applyPendingState then ends the move in every case.
                        if (cells[i].pendingState != 0 && cells[i].pendingTick + cells[i].pendingDelay <= clock) {
                            if (cells[i].pendingState == 103) {
                                burstCellIcon(i, cells[i].iconCode, cells[i].iconIntensity);
                            }
                            applyPendingState(i);
                        }
                    }
                    break;
                case 21:
                    if (isUnitReady(i)) {
                        // A finished state-21 move settles into state 31.
                        setUnitState(i, 31);
                        if (cells[i].pendingState != 0 && cells[i].pendingTick + cells[i].pendingDelay <= clock) {
                            if (cells[i].pendingState == 103) {
                                burstCellIcon(i, cells[i].iconCode, cells[i].iconIntensity);
                            }
                            applyPendingState(i);
                        }
                    }
                    break;
                case 22:
                    if (isUnitReady(i)) {
                        // A finished state-22 move settles into state 33, and selectable is set
                        // again so processUnit will accept this cell once more.
                        setUnitState(i, 33);
                        cells[i].selectable = true;
                        if (cells[i].pendingState != 0 && cells[i].pendingTick + cells[i].pendingDelay <= clock) {
                            if (cells[i].pendingState == 103) {
                                burstCellIcon(i, cells[i].iconCode, cells[i].iconIntensity);
                            }
                            applyPendingState(i);
                        }
                    }
                    break;
                case 31:
                    if (cells[i].pendingState != 0 && cells[i].pendingTick + cells[i].pendingDelay <= clock) {
                        if (cells[i].pendingState == 103) {
                            burstCellIcon(i, cells[i].iconCode, cells[i].iconIntensity);
                        }
                        applyPendingState(i);
                    }
                    break;
                case 102:
                    // Ids 201..205 re-enter state 102 every time their move is ready.
                    if (cells[i].kind > 200 && cells[i].kind <= 205 && isUnitReady(i)) {
                        setUnitState(i, 102);
                    }
                    // The >= here overlaps with the <= below. With time 100 and delay 20, at clock
                    // 120 a ready cell re-enters 102 and breaks before the effect fires. At 121
                    // this test fails, and the effect fires below.
                    if (isUnitReady(i) && (cells[i].pendingState == 0
                            || cells[i].pendingState != 0 && cells[i].pendingTick + cells[i].pendingDelay >= clock)) {
                        setUnitState(i, 102);
                        break;
                    }
                    if (cells[i].pendingState != 0 && cells[i].pendingTick + cells[i].pendingDelay <= clock) {
                        if (cells[i].pendingState == 103) {
                            burstCellIcon(i, cells[i].iconCode, cells[i].iconIntensity);
                        }
                        applyPendingState(i);
                    }
                    break;
                case 103:
                    if (isUnitReady(i)) {
                        // A finished state-103 cell returns to state 1, with its move, nextState,
                        // moveStep, amplitude and both offsets cleared, so it is left at rest.
                        setUnitState(i, 1);
                        setPendingState(i, 0, 0);
                        cells[i].nextState = 0;
                        cells[i].moveStep = 0;
                        cells[i].amplitude = 0;
                        cells[i].offsetX = 0;
                        cells[i].offsetY = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends each of the first two queued cells into a state-22 move with argument 100 and clears
     * its selectable flag, so processUnit ignores that cell until resolveStates sets the flag
     * again. It then drops both cells from the queue.
     */
    private static void clearTargets(int count) {
        for (int i = 0; i < 2; i++) {
            if (selectionQueue[i] != -1) {
                setPendingState(selectionQueue[i], 22, 100);
                cells[selectionQueue[i]].selectable = false;
            }
        }
        dropQueueHead(2);
    }

    /**
     * Returns true when each of cells 0..6 is in state 1 or in state 103, the state that returns a
     * cell to 1.
     */
    private static boolean isTopRowEmpty() {
        for (int cell = 0; cell < 7; cell++) {
            if (cells[cell].state != 1 && cells[cell].state != 103) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks from index in one direction (1 left, 2 right, 3 up, 4 down), wrapping within the row
     * or column, and returns the first cell whose state is not 1. If it comes back to index, it
     * returns index itself. direction must be 1..4.
     */
    private static int findNextCell(int index, int direction) {
        int column = index % 7;
        int step = 0;
        int last = 0;
        int first = 0;
        int length = cells.length;
        switch (direction) {
            case 1:
                // Row bounds: first is the row's column-0 cell and last is first + 6. For example,
                // index 10 gives first 7 and last 13.
                last = index + (7 - column) - 1;
                first = index - column;
                step = -1;
                break;
            case 2:
                last = index + (7 - column) - 1;
                first = index - column;
                step = 1;
                break;
            case 3:
                // Column bounds: first is the top cell of the column and last is the bottom one.
                // For example, column 3 gives 3 and 56 - 4 = 52.
                last = length - (7 - column);
                first = column;
                step = -7;
                break;
            case 4:
                last = length - (7 - column);
                first = column;
                step = 7;
                break;
            default:
                break;
        }

        int cell = index;

        // Step with wrap-around until a non-empty cell or the start is reached
        do {
            // Wraps at both ends. Going right from 10, the walk visits 11, 12, 13, then 7, 8, 9
            // and back to 10. Going up from 3, the step to -4 drops below first and jumps to 52.
            if ((cell += step) > last) {
                cell = first;
            }

            if (cell < first) {
                cell = last;
            }
        } while (cells[cell].state == 1 && cell != index);

        return cell;
    }

    /**
     * Empties the whole queue by setting every slot to -1, not only the live ones, and resets the
     * live length.
     */
    private static void clearQueue() {
        int length = selectionQueue.length;
        for (int i = 0; i < length; i++) {
            selectionQueue[i] = -1;
        }

        selectionCount = 0;
    }

    /**
     * Handles one selection of a cell that is waiting for input. Depending on its state, its
     * kind and activeSkill, it adds the cell to the queue or removes it, starts its move or
     * changes its state, and may resolve a pair, a merge, a choice or a special action. The first
     * action that applies returns.
     */
    private static void processUnit(int index) {
        // Cells whose selectable flag is clear are ignored. clearTargets clears it, and a finished
        // state-22 move sets it again.
        if (!cells[index].selectable) {
            return;
        }
        // Also skipped: cells in state 1, cells with pending state 103 that have a pendingTick set,
        // and state-101 cells with kind 201..205.
        if (cells[index].state != 1 && (cells[index].pendingTick == 0 || cells[index].pendingState != 103) && (cells[index].state != 101
                || cells[index].kind != 201 && cells[index].kind != 202 && cells[index].kind != 203 && cells[index].kind != 204 && cells[index].kind != 205)) {
            switch (cells[index].state) {
                case 1:
                    return;
                case 21:
                    // Unless skill 105 is active, selecting the cell toggles it in the queue. A new
                    // entry also increments queuedCellCount.
                    if (activeSkill != 105) {
                        int slot;
                        if ((slot = queueIndexOf(index)) != -1) {
                            removeFromOrder(slot);
                        } else {
                            selectionQueue[selectionCount] = index;
                            selectionCount++;
                            queuedCellCount++;
                        }
                        // A selected skill cell checks first for a matching pair, then for a
                        // bonus merge. Whichever applies ends the call.
                        if (getSelectedSkill() != 0) {
                            if (canUsePairSkill()) {
                                usePairSkill();
                                return;
                            }
                            if (canUseMergeSkill()) {
                                useMergeSkill();
                                return;
                            }
                        } else {
                            // With no selected skill and no active skill, the cell is taken out of
                            // the queue again, so it does not stay queued.
                            int queuedSlot;
                            if (activeSkill == 0 && (queuedSlot = queueIndexOf(index)) != -1) {
                                removeFromOrder(queuedSlot);
                            }
                        }
                        // If no action ended the call, the cell starts a state-22 move with
                        // argument 0.
                        setPendingState(index, 22, 0);
                        return;
                    }
                    // Reached only while skill 105 is active, where the cell is appended if
                    // absent and a cell already queued is left unchanged.
                    if (activeSkill != 107 && activeSkill != 106) {
                        if (queueIndexOf(index) == -1) {
                            selectionQueue[selectionCount] = index;
                            selectionCount++;
                            return;
                        }
                        break;
                    }
                    if (queueIndexOf(index) == -1) {
                        selectionQueue[selectionCount] = index;
                        selectionCount++;
                    }
                    setPendingState(index, 0, 0);
                    setUnitState(index, 21);
                    return;
                case 22:
                    // A state-22 cell is only acted on the first time it is queued. If it is
                    // already in the queue, nothing happens.
                    if (queueIndexOf(index) == -1) {
                        selectionQueue[selectionCount] = index;
                        selectionCount++;
                        queuedCellCount++;
                        setPendingState(index, 21, 0);
                        // While a choice is open, a selection that is not all one type resolves
                        // it. Otherwise the cell's selectable flag is cleared and it waits.
                        if (activeSkill != 106 && choicePending) {
                            if (!allSameType()) {
                                resolveSelection();
                                return;
                            }
                            cells[index].selectable = false;
                            return;
                        }
                        // isFirstPairMatch reads slots 0 and 1 directly, so it is tested only
                        // after at least two cells are queued.
                        if (activeSkill != 106 && selectionCount >= 2 && isFirstPairMatch() && modeIndex != 2) {
                            beginSelection();
                            return;
                        }
                        if (getSelectedSkill() != 0) {
                            if (canUsePairSkill()) {
                                usePairSkill();
                                return;
                            }
                            // Without a matching pair, a merge is started only while skill 102 is
                            // active.
                            if (activeSkill == 102) {
                                useMergeSkill();
                                return;
                            }
                        }
                    }
                    break;
                case 31:
                    if (activeSkill != 105) {
                        // Removes this cell from the queue before it is sent back to state 22.
                        for (int i = 0; i < selectionCount; i++) {
                            if (selectionQueue[i] == index) {
                                removeFromOrder(i);
                            }
                        }
                        setUnitState(index, 22);
                        return;
                    }
                    // While skill 105 is active, a state-31 cell is only added to the queue, once.
                    if (queueIndexOf(index) == -1) {
                        selectionQueue[selectionCount] = index;
                        selectionCount++;
                        return;
                    }
                    break;
                case 33:
                    // Appended with no duplicate check; the cell then moves to state 21.
                    queuedCellCount++;
                    selectionQueue[selectionCount] = index;
                    selectionCount++;
                    setUnitState(index, 21);
                    if (activeSkill != 107 && activeSkill != 106) {
                        if (choicePending) {
                            if (!allSameType()) {
                                resolveSelection();
                                return;
                            }
                            cells[index].selectable = false;
                            return;
                        }
                        // A first pair with the same kind starts a selection, except when
                        // modeIndex is 2, where resolvePairMatch scores the pair instead.
                        if (selectionCount >= 2 && isFirstPairMatch() && modeIndex != 2) {
                            beginSelection();
                            return;
                        }
                        if (selectionCount >= 2 && isFirstPairMatch() && modeIndex == 2) {
                            resolvePairMatch();
                            return;
                        }
                        if (getSelectedSkill() != 0) {
                            if (canUsePairSkill()) {
                                usePairSkill();
                                return;
                            }
                            if (canUseMergeSkill()) {
                                useMergeSkill();
                                return;
                            }
                            break;
                        }
                        // With no selected skill and two or more cells queued, the cascade count
                        // resets and the first two entries are dropped. Unless skill 105 is active
                        // they are also sent back through clearTargets.
                        if (selectionCount >= 2) {
                            cascade = 0;
                            if (activeSkill != 105) {
                                clearTargets(2);
                                return;
                            }
                            dropQueueHead(2);
                            return;
                        }
                        break;
                    }
                    // While skill 106 is active, groups are resolved only when the fifth cell has
                    // been queued.
                    if (activeSkill == 106 && selectionCount == 5) {
                        endGatherSkill();
                        clearSkill();
                        return;
                    }
                    break;
                case 101: {
                    // A kind of 102 cancels an open choice by clearing its index, flag and
                    // timer. Any other id resolves the choice first.
                    if (choicePending && cells[index].kind != 102) {
                        resolveSelection();
                    } else if (choicePending && cells[index].kind == 102) {
                        choiceIndex = 0;
                        choicePending = false;
                        choiceTimer = 0;
                    }
                    // find the queued card that waits for a partner
                    int partner;
                    // With no active skill, the partner is the first queued cell that is in state
                    // 102. Otherwise it is skillCell. -1 means no partner.
                    if (activeSkill == 0) {
                        partner = -1;
                        for (int i = 0; i < selectionCount; i++) {
                            if (cells[selectionQueue[i]].state == 102) {
                                partner = selectionQueue[i];
                                break;
                            }
                        }
                    } else {
                        partner = skillCell;
                    }
                    if (partner != -1) {
                        // The partner's kind decides the outcome. A selected kind 108 either
                        // retires the partner (for 101 and 102, which go to state 103) or joins
                        // the queue next to it in state 102.
                        switch (cells[partner].kind) {
                            case 101:
                                if (cells[index].kind == 108) {
                                    removeFromOrder(queueIndexOf(partner));
                                    setUnitState(partner, 103);
                                    break;
                                }
                                // A 101 partner with no matching pair is taken out of the queue
                                // and dropped back to state 101, and the running skill is cleared.
                                if (!canUsePairSkill()) {
                                    removeFromOrder(queueIndexOf(partner));
                                    setUnitState(partner, 101);
                                    clearSkill();
                                }
                                break;
                            case 102:
                                if (cells[index].kind == 108) {
                                    removeFromOrder(queueIndexOf(partner));
                                    setUnitState(partner, 103);
                                    break;
                                }
                                if (!canUseMergeSkill()) {
                                    removeFromOrder(queueIndexOf(partner));
                                    setUnitState(partner, 101);
                                    clearSkill();
                                }
                                break;
                            case 103:
                                selectionQueue[selectionCount] = index;
                                selectionCount++;
                                setUnitState(index, 102);
                                break;
                            case 104:
                                if (cells[index].kind != 108) {
                                    cancelTimerSkill();
                                    break;
                                }
                                selectionQueue[selectionCount] = index;
                                selectionCount++;
                                setUnitState(index, 102);
                                break;
                            case 105:
                                if (cells[index].kind != 108) {
                                    if (cells[index].kind == 105) {
                                        setUnitState(partner, 103);
                                        break;
                                    }
                                    setUnitState(partner, 103);
                                    endFreezeSkill();
                                    clearSkill();
                                    break;
                                }
                                selectionQueue[selectionCount] = index;
                                selectionCount++;
                                setUnitState(index, 102);
                                break;
                            case 106:
                                if (cells[index].kind != 108) {
                                    // An empty queue with a selected id of 101, 104 or 105 clears
                                    // the group without retiring the partner.
                                    if (selectionCount == 0 && (cells[index].kind == 101 || cells[index].kind == 105 || cells[index].kind == 104)) {
                                        cancelGatherSkill();
                                        clearSkill();
                                        break;
                                    }
                                    setUnitState(partner, 103);
                                    endGatherSkill();
                                    clearSkill();
                                    break;
                                }
                                selectionQueue[selectionCount] = index;
                                selectionCount++;
                                setUnitState(index, 102);
                                break;
                            case 107:
                                if (cells[index].kind != 108) {
                                    if (selectionCount == 0) {
                                        cancelBloomSkill();
                                        break;
                                    }
                                    setUnitState(partner, 103);
                                    endBloomSkill();
                                    clearSkill();
                                    break;
                                }
                                selectionQueue[selectionCount] = index;
                                selectionCount++;
                                setUnitState(index, 102);
                                break;
                            case 108:
                                selectionQueue[selectionCount] = index;
                                selectionCount++;
                                setUnitState(index, 102);
                                break;
                            default:
                                break;
                        }
                    }
                    // The selected cell is queued in state 102 if no branch above queued it.
                    if (queueIndexOf(index) == -1) {
                        selectionQueue[selectionCount] = index;
                        selectionCount++;
                        setUnitState(index, 102);
                    }
                    // The selected cell's own kind then chooses which special action starts. Id
                    // 101 acts only when a matching pair exists.
                    switch (cells[index].kind) {
                        case 101:
                            if (canUsePairSkill()) {
                                usePairSkill();
                            }
                            return;
                        case 102:
                            useMergeSkill();
                            return;
                        case 103:
                            useCrossSkill();
                            return;
                        case 104:
                            useTimerSkill();
                            return;
                        case 105:
                            useFreezeSkill();
                            return;
                        case 106:
                            useGatherSkill();
                            return;
                        case 107:
                            useBloomSkill();
                            return;
                        case 108:
                            useTreeSkill();
                            return;
                        default:
                            break;
                    }
                    return;
                }
                case 102:
                    // Selecting a cell already in state 102 backs it out or completes it,
                    // depending on its kind. Ids 101 and 102 are unqueued and returned to state
                    // 101.
                    switch (cells[index].kind) {
                        case 101:
                            for (int i = 0; i < selectionCount; i++) {
                                if (selectionQueue[i] == index) {
                                    removeFromOrder(i);
                                }
                            }
                            setUnitState(index, 101);
                            clearSkill();
                            return;
                        case 102:
                            for (int i = 0; i < selectionCount; i++) {
                                if (selectionQueue[i] == index) {
                                    removeFromOrder(i);
                                }
                            }
                            setUnitState(index, 101);
                            clearSkill();
                            return;
                        case 103:
                            return;
                        case 104:
                            // Id 104 retires skillCell, adds the time since skillStartTime to
                            // timerStart and stops effect 3.
                            setUnitState(skillCell, 103);
                            timerStart += clock - skillStartTime;
                            clearSkill();
                            stopEffect(3);
                            return;
                        case 105:
                            for (int i = 0; i < selectionCount; i++) {
                                if (selectionQueue[i] == index) {
                                    removeFromOrder(i);
                                }
                            }
                            endFreezeSkill();
                            setUnitState(index, 103);
                            clearSkill();
                            return;
                        case 106:
                            // Reselecting the skill cell of a 106 group clears the group. Any
                            // other cell resolves the group.
                            if (skillCell == index) {
                                cancelGatherSkill();
                                return;
                            }
                            for (int i = 0; i < selectionCount; i++) {
                                if (selectionQueue[i] == index) {
                                    removeFromOrder(i);
                                }
                            }
                            endGatherSkill();
                            clearSkill();
                            return;
                        case 107:
                            // For 107, the group is cleared only when the skill cell is
                            // reselected with an empty queue. Otherwise the groups are resolved.
                            if (skillCell == index && selectionCount == 0) {
                                cancelBloomSkill();
                                return;
                            }
                            endBloomSkill();
                            clearSkill();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Linear search of the live queue slots. Returns the first slot holding cell, or -1 if cell
     * is absent.
     */
    private static int queueIndexOf(int cell) {
        int found = 0;
        int slot;
        for (slot = 0; slot < selectionCount; slot++) {
            if (selectionQueue[slot] == cell) {
                found = 1;
                break;
            }
        }

        if (found != 0) {
            return slot;
        } else {
            return -1;
        }
    }

    /**
     * Removes the first count entries by shifting the rest down. For example, with [5, 9, 12]
     * live and count 2, slot 0 becomes 12, slot 2 becomes -1 and the live length drops to 1.
     */
    private static void dropQueueHead(int count) {
        for (int i = count; i < selectionCount; i++) {
            selectionQueue[i - count] = selectionQueue[i];
        }

        selectionQueue[count] = -1;
        selectionCount -= count;
    }

    /**
     * slot is a queue position, not a cell index. Later entries shift down one place and the last
     * live slot is cleared. For example, removing slot 0 from [4, 7, 9] leaves [7, 9] with -1
     * after them.
     */
    private static void removeFromOrder(int slot) {
        for (int i = slot + 1; i < selectionCount; i++) {
            selectionQueue[i - 1] = selectionQueue[i];
        }
        // With a negative slot, the length is left unchanged. When the queue is empty, a -1 from
        // queueIndexOf then has no effect.
        if (slot >= 0) {
            selectionQueue[selectionCount - 1] = -1;
            selectionCount--;
        }
    }

    /**
     * True when slots 0 and 1 both hold cell indices and those two cells share a kind. It
     * returns false if either slot is -1.
     */
    private static boolean isFirstPairMatch() {
        if (selectionQueue[0] >= 0 && selectionQueue[1] >= 0) {
            return cells[selectionQueue[0]].kind == cells[selectionQueue[1]].kind;
        }
        return false;
    }

    /*
     * Runs one tile-matching board held in static state: 56 cells read as 8 rows of 7, a list of
     * selected cell indices, and per-level counters for score, combo and pairs left. Cells whose value
     * is 101 to 108 act as skills. canUseSkill checks the current selection for a given skill, and
     * useSkill carries it out. Timed skills record activeSkill, skillStartTime and skillDuration so
     * that updateSkill can later call finishSkill and then clearSkill. Every skill path ends by
     * trimming or clearing the selection. startLevel resets the board, and finishLevel turns the
     * level's score into records, stage progress and achievement flags.
     */

    /*
     * A single canvas for the game. All its data is static, so every method shares one board and one
     * clock, clock, which the time checks here read but never set.
     */


    /**
     * cascade is raised before the bonus is read, so the first pair of a run is scored at
     * cascade 1. The returned points are split evenly across the two popups, for example 15
     * becomes 7 and 7.
     */
    private static void resolvePairMatch() {
        int comboBonusValue = rewardCombo(++cascade);
        playClip(8, 1);
        int points = awardPoints(1, cascade);
        availableMoves--;
        // Cells in state 21 or 22 get the clear effect with duration 0, and all others get 150. The
        // same rule is applied to the second cell below.
        if (cells[selectionQueue[0]].state != 21 && cells[selectionQueue[0]].state != 22) {
            setPendingState(selectionQueue[0], 1, 150);
        } else {
            setPendingState(selectionQueue[0], 1, 0);
        }
        cells[selectionQueue[0]].selectable = false;
        if (cells[selectionQueue[1]].state != 21 && cells[selectionQueue[1]].state != 22) {
            setPendingState(selectionQueue[1], 1, 150);
        } else {
            setPendingState(selectionQueue[1], 1, 0);
        }
        cells[selectionQueue[1]].selectable = false;
        // Only the first cell's value is checked, because a pair shares one value. Each match adds
        // 2 to that value's tally.
        if (cells[selectionQueue[0]].kind == 2) {
            typeTwoMatches += 2;
        } else if (cells[selectionQueue[0]].kind == 3) {
            typeThreeMatches += 2;
        } else if (cells[selectionQueue[0]].kind == 1) {
            typeOneMatches += 2;
        }
        popCellScore(selectionQueue[0], points >> 1, 0);
        popCellScore(selectionQueue[1], points >> 1, 0);
        burstCellIcon(selectionQueue[0], 0, 2);
        burstCellIcon(selectionQueue[1], 0, 2);
        // The combo banner appears only from the second match in a row onward.
        if (cascade > 1) {
            showComboText(cascade, comboBonusValue);
        }
        dropQueueHead(2);
    }

    // Moves every row up by one and fills the bottom row from the incoming row.
    private static void shiftRowsUp() {
        for (int i = 7; i < 56; i++) {
            copyUnit(cells[i], cells[i - 7]);
        }
        // cursorRow counts down one step per shift, only while option 4 is set to 1, and it stops
        // at 0.
        if (settingsBytes[4] == 1 && cursorRow > 0) {
            cursorRow--;
        }
        for (int i = 0; i < 7; i++) {
            // Each new bottom cell keeps its dealt state in nextState and shows state 5 for now.
            copyUnit(incomingRow[i], cells[i + 49]);
            cells[i + 49].nextState = cells[i + 49].state;
            setUnitState(i + 49, 5);
            // While the freeze skill runs, new tiles with values 1 to 8 arrive with effect 21
            // already on them.
            if (activeSkill == 105 && cells[i + 49].kind > 0 && cells[i + 49].kind <= 8) {
                setPendingState(i + 49, 21, 0);
            }
        }
        dealCards();
        // The board moved up one row, so every selected index drops by 7. For example, cell 30
        // becomes cell 23.
        for (int i = 0; i < selectionCount; i++) {
            selectionQueue[i] = selectionQueue[i] - 7;
        }
        if (skillCell != -1 && skillCell >= 7) {
            skillCell -= 7;
        }
    }

    /**
     * Resets the running-skill record to "none": kind 0, zero times and no skill cell.
     */
    private static void clearSkill() {
        activeSkill = 0;
        skillStartTime = 0;
        skillDuration = 0;
        skillCell = -1;
    }

    /**
     * Polled to end running skills. Skills 104, 105 and 107 end on elapsed time, 106 ends on a
     * count, and all other values are ignored.
     */
    private static void updateSkill() {
        switch (activeSkill) {
            case 104:
            case 105:
            case 107:
                // With skillStartTime 1000 and skillDuration 6000, the skill ends on the first
                // poll where clock is at least 7000.
                if (clock - skillStartTime >= skillDuration) {
                    finishSkill(activeSkill);
                    clearSkill();
                    return;
                }
                break;
            case 106:
                {
                    // Only selected cells are counted. The gather skill ends once five of them are
                    // in state 31.
                    int openCount = 0;
                    for (int i = 0; i < selectionCount; i++) {
                        if (cells[selectionQueue[i]].state == 31) {
                            openCount++;
                        }
                    }
                    if (openCount == 5) {
                        finishSkill(activeSkill);
                        clearSkill();
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Carries out the end effect of the given skill. clearSkill is not called here; updateSkill
     * calls it afterwards.
     */
    private static void finishSkill(int skill) {
        switch (skill) {
            case 104:
                // Letting the timer skill run to the end grants its full 6000 as timerStart, and
                // its cell is marked as used with state 103.
                timerStart += 6000;
                setUnitState(skillCell, 103);
                stopEffect(3);
                return;
            case 105:
                endFreezeSkill();
                return;
            case 106:
                endGatherSkill();
                return;
            case 107:
                endBloomSkill();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the kind of the first selected cell whose state or nextState is 102, or 0 if there is
     * none.
     */
    private static int getSelectedSkill() {
        for (int i = 0; i < selectionCount; i++) {
            if (i >= 0 && i < 56 && selectionQueue[i] >= 0 && (cells[selectionQueue[i]].state == 102 || cells[selectionQueue[i]].nextState == 102)) {
                return cells[selectionQueue[i]].kind;
            }
        }
        return 0;
    }

    /**
     * Dispatches the check for each skill value. Values outside 101 to 108 can never be used.
     */
    private static boolean canUseSkill(int skill) {
        switch (skill) {
            case 101:
                return canUsePairSkill();
            case 102:
                return canUseMergeSkill();
            case 103:
                return hasType(103);
            case 104:
                return hasType(104);
            case 105:
                return hasType(105);
            case 106:
                return hasType(106);
            case 107:
                if (skillCell == 107) {
                    return true;
                }
                return false;
            case 108:
                return hasType(108);
            default:
                return false;
        }
    }

    /**
     * Must follow a true result from canUseSkill for the same value. Most of the methods it calls
     * search the selection for the skill cell and do not check whether one was found.
     */
    private static void useSkill(int skill) {
        switch (skill) {
            case 101:
                usePairSkill();
                return;
            case 102:
                useMergeSkill();
                return;
            case 103:
                useCrossSkill();
                return;
            case 104:
                useTimerSkill();
                return;
            case 105:
                useFreezeSkill();
                return;
            case 106:
                useGatherSkill();
                return;
            case 107:
                useBloomSkill();
                return;
            case 108:
                useTreeSkill();
                break;
            default:
                break;
        }
    }

    /**
     * True only with at least two selections, where one of the first two holds value 101 and the
     * other is in state 21, 22 or 31 or has pending state 21.
     */
    private static boolean canUsePairSkill() {
        if (selectionCount >= 2) {
            if (cells[selectionQueue[0]].kind == 101
                    && (cells[selectionQueue[1]].state == 21 || cells[selectionQueue[1]].state == 22 || cells[selectionQueue[1]].state == 31 || cells[selectionQueue[1]].pendingState == 21)
                    || cells[selectionQueue[1]].kind == 101
                    && (cells[selectionQueue[0]].state == 31 || cells[selectionQueue[0]].state == 21 || cells[selectionQueue[0]].state == 22 || cells[selectionQueue[0]].pendingState == 21)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void usePairSkill() {
        playClip(16, 1);
        int skillIndex = -1;
        int targetIndex = -1;
        // There is no break, so the last matching entry in the selection wins for both the skill
        // cell and the target.
        for (int i = 0; i < selectionCount; i++) {
            if (cells[selectionQueue[i]].state == 102 && cells[selectionQueue[i]].kind == 101 || cells[selectionQueue[i]].nextState == 102 && cells[selectionQueue[i]].kind == 101) {
                skillIndex = selectionQueue[i];
            }
        }
        for (int i = 0; i < selectionCount; i++) {
            if (cells[selectionQueue[i]].state == 31 || cells[selectionQueue[i]].state == 21 || cells[selectionQueue[i]].pendingState == 21 || cells[selectionQueue[i]].state == 22) {
                targetIndex = selectionQueue[i];
            }
        }
        setPendingState(skillIndex, 103, 0);
        setUnitIcon(skillIndex, 1, 2);
        // Both cells get effect 103, but the target's lasts 150 while the skill cell's lasts 0.
        // Both then queue effect 1 with step 2.
        setPendingState(targetIndex, 103, 150);
        setUnitIcon(targetIndex, 1, 2);
        startEffect(8);
        dropQueueHead(2);
        // Using this skill removes one pair from the count, just as a normal match does.
        availableMoves--;
    }

    /**
     * Needs a selected cell with value 102 and at least one selected tile with value 1 to 8. The
     * check fails as soon as any such tile is in state 33.
     */
    private static boolean canUseMergeSkill() {
        boolean found = false;
        for (int i = 0; i < selectionCount; i++) {
            if (cells[selectionQueue[i]].kind == 102) {
                found = true;
                break;
            }
        }
        if (!found) {
            return false;
        }
        int tileCount = 0;
        for (int i = 0; i < selectionCount; i++) {
            if (cells[selectionQueue[i]].kind > 0 && cells[selectionQueue[i]].kind <= 8 && cells[selectionQueue[i]].state == 33) {
                return false;
            }
            if (cells[selectionQueue[i]].kind > 0 && cells[selectionQueue[i]].kind <= 8) {
                tileCount++;
            }
        }
        if (tileCount > 0) {
            return true;
        }
        return false;
    }

    private static void useMergeSkill() {
        playClip(16, 1);
        int tileValue = -1;
        int skillIndex = -1;
        for (int i = 0; i < selectionCount; i++) {
            if (cells[selectionQueue[i]].kind == 102) {
                skillIndex = selectionQueue[i];
            }
        }
        // If the selection holds tiles of different values, the last one found decides which value
        // is swept.
        for (int i = 0; i < selectionCount; i++) {
            if (cells[selectionQueue[i]].kind > 0 && cells[selectionQueue[i]].kind <= 8) {
                tileValue = cells[selectionQueue[i]].kind;
            }
        }
        if (skillIndex != -1 && tileValue != -1) {
            vibrate(100);
            // order first counts up past every board cell with the chosen value, so the queued
            // steps start after that count. With 3 matches, order reaches 4, the cells get 4, 5
            // and 6, and the skill cell gets 7.
            int order = 1;
            for (int i = 0; i < 56; i++) {
                if (cells[i].kind == tileValue) {
                    order++;
                }
            }
            for (int i = 0; i < 56; i++) {
                if (cells[i].kind == tileValue) {
                    // Cleared cells (state 1) and cells in state 31 keep their state. Every other
                    // matching cell enters state 21 before its effect starts.
                    if (cells[i].state != 31 && cells[i].state != 1) {
                        setUnitState(i, 21);
                    }
                    setPendingState(i, 103, 150);
                    setUnitIcon(i, 2, order);
                    order++;
                }
            }
            setPendingState(skillIndex, 103, 0);
            setUnitIcon(skillIndex, 2, order);
            startEffect(8);
            int first = -1;
            for (int i = 0; i < selectionCount; i++) {
                if (cells[selectionQueue[i]].kind == tileValue) {
                    first = i;
                    break;
                }
            }
            // Each pass deletes the entry at the first match's slot by shifting all later entries
            // left, writes -1 into the freed last slot and shortens the count. Passes repeat while
            // the entries just scanned still held the value.
            if (first != -1) {
                first++;
                boolean removed;
                do {
                    removed = false;
                    for (int i = first; i < selectionCount; i++) {
                        if (cells[selectionQueue[i]].kind == tileValue) {
                            removed = true;
                        }
                        selectionQueue[i - 1] = selectionQueue[i];
                    }
                    if (selectionCount > 0) {
                        selectionQueue[selectionCount - 1] = -1;
                        selectionCount--;
                    }
                } while (removed);
            }
            removeFromOrder(skillIndex);
        }
    }

    // Clears the whole row and column of the selected cross skill cell.
    private static void useCrossSkill() {
        playClip(17, 1);
        vibrate(100);
        int i;
        // Stops at the first selected cell with value 103. A selection without one would make
        // center read past selectionCount.
        for (i = 0; i < selectionCount && cells[selectionQueue[i]].kind != 103; i++) {}
        int center = selectionQueue[i];
        int order = 1;
        // For center 23, column is 2 and row is 3, so the row is cells 21 to 27 and the column is
        // 2, 9, ... 51.
        int column = center % 7;
        // order becomes 1 plus the number of cells in the row and column that are not yet cleared
        // (state 1). The center is counted in both. Every cell hit uses this same step.
        for (int k = 0; k < 7; k++) {
            if (cells[center - column + k].state != 1) {
                order++;
            }
        }
        int row = center / 7;
        for (int k = 0; k < 8; k++) {
            if (cells[center - row * 7 + k * 7].state != 1) {
                order++;
            }
        }
        for (int k = 0; k < 7; k++) {
            int cell = center - column + k;
            // Cleared cells and other cross skills are not overwritten here. A cell cleared before
            // this skill stays cleared.
            if (cells[cell].state != 1 && cells[cell].kind != 103) {
                setUnitState(cell, 103);
                burstCellIcon(cell, 3, order);
            }
            if (cell != center) {
                if (cells[cell].kind == 103) {
                    // A second cross skill in the line that is still in state 101 and not selected
                    // is added to the selection and set to state 102, so it can be fired next.
                    if (cells[cell].state == 101 && queueIndexOf(cell) == -1) {
                        selectionQueue[selectionCount] = cell;
                        selectionCount++;
                        setUnitState(cell, 102);
                    }
                } else {
                    int slot;
                    // Any other selected cell in the line is dropped from the selection. If the
                    // cell is instead the running timer skill (value 104), that timer is cancelled
                    // and its elapsed time banked.
                    if ((slot = queueIndexOf(cell)) != -1) {
                        removeFromOrder(slot);
                    } else if (cell == skillCell) {
                        switch (cells[skillCell].kind) {
                            case 104:
                                cancelTimerSkill();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // Same handling for the column. k runs 0 to 7 because the board has 8 rows.
        for (int k = 0; k < 8; k++) {
            int cell = center - row * 7 + k * 7;
            if (cells[cell].state != 1 && cells[cell].kind != 103) {
                setUnitState(cell, 103);
                burstCellIcon(cell, 3, order);
            }
            if (cell != center) {
                if (cells[cell].kind == 103) {
                    if (cells[cell].state == 101 && queueIndexOf(cell) == -1) {
                        selectionQueue[selectionCount] = cell;
                        selectionCount++;
                        setUnitState(cell, 102);
                    }
                } else {
                    int slot;
                    if ((slot = queueIndexOf(cell)) != -1) {
                        removeFromOrder(slot);
                    } else if (cell == skillCell) {
                        switch (cells[skillCell].kind) {
                            case 104:
                                cancelTimerSkill();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // The center is handled last, so the loops above still saw it by its value 103, and only
        // then is it removed from the selection.
        setUnitState(center, 103);
        burstCellIcon(center, 3, order);
        startEffect(8);
        removeFromOrder(queueIndexOf(center));
    }

    private static void useTimerSkill() {
        playClip(18, 1);
        // The search runs over the whole array rather than selectionCount. It relies on a
        // value-104 entry being present.
        int length = selectionQueue.length;
        int i;
        for (i = 0; i < length && cells[selectionQueue[i]].kind != 104; i++) {}
        activeSkill = 104;
        // Starts a 6000 run on the shared clock. updateSkill ends it through finishSkill(104), or
        // cancelTimerSkill ends it early.
        skillStartTime = clock;
        skillDuration = 6000;
        skillCell = selectionQueue[i];
        startEffect(3);
        startEffect(8);
        removeFromOrder(i);
    }

    /**
     * Ends the timer early. Only the time it actually ran is added to timerStart, for example 2500
     * if it is cancelled 2500 after it started.
     */
    private static void cancelTimerSkill() {
        setUnitState(skillCell, 103);
        timerStart += clock - skillStartTime;
        clearSkill();
        stopEffect(3);
    }

    private static void useFreezeSkill() {
        playClip(19, 1);
        int length = selectionQueue.length;
        int i;
        for (i = 0; i < length && cells[selectionQueue[i]].kind != 105; i++) {}
        int cellCount = cells.length;
        // Cells in state 33 or 22 enter state 21. Other cells with pending state 22 lose it and
        // become selectable. Cells in state 4 whose nextState is not a skill state (101 or 102)
        // will enter 21 when they turn.
        for (int c = 0; c < cellCount; c++) {
            if (cells[c].state != 33 && cells[c].state != 22) {
                if (cells[c].pendingState == 22) {
                    cells[c].pendingState = 0;
                    cells[c].pendingDelay = 0;
                    cells[c].pendingTick = 0;
                    cells[c].selectable = true;
                } else if (cells[c].state == 4 && cells[c].nextState != 101 && cells[c].nextState != 102) {
                    cells[c].nextState = 21;
                }
            } else {
                setUnitState(c, 21);
            }
        }
        // The effect on the skill cell lasts 6000, the same as skillDuration, and the cell is not
        // selectable while the freeze runs.
        setPendingState(selectionQueue[i], 103, 6000);
        cells[selectionQueue[i]].selectable = false;
        activeSkill = 105;
        skillStartTime = clock;
        skillDuration = 6000;
        skillCell = selectionQueue[i];
        startEffect(8);
        removeFromOrder(i);
    }

    /**
     * Undoes the freeze on every cell outside the selection. State 31 goes back to 22, state-21
     * cells and state-4 cells that are about to become 31 get pending state 22, and tiles of kind
     * 1 to 8 in state 5 lose their pending state.
     */
    private static void endFreezeSkill() {
        for (int c = 0; c < 56; c++) {
            if (queueIndexOf(c) == -1) {
                if (cells[c].state == 31) {
                    setUnitState(c, 22);
                } else if (cells[c].state != 21 && (cells[c].state != 4 || cells[c].nextState != 31)) {
                    if (cells[c].state == 5 && cells[c].kind > 0 && cells[c].kind <= 8) {
                        cells[c].pendingState = 0;
                        cells[c].pendingDelay = 0;
                        cells[c].pendingTick = 0;
                    }
                } else {
                    setPendingState(c, 22, 0);
                }
            }
        }
        setUnitState(skillCell, 103);
    }

    /**
     * Sets no duration. updateSkill ends this skill only when five selected cells are in state 31,
     * and cancelGatherSkill can end it earlier.
     */
    private static void useGatherSkill() {
        playClip(19, 1);
        int i;
        for (i = 0; i < selectionCount && cells[selectionQueue[i]].kind != 106; i++) {}
        skillCell = selectionQueue[i];
        removeFromOrder(i);
        activeSkill = 106;
        skillStartTime = clock;
        startEffect(8);
    }

    private static void endGatherSkill() {
        setUnitState(skillCell, 103);
        // Sized from selectionCount at entry. dropQueueHead at the end uses the same count.
        boolean[] handled = new boolean[selectionCount];
        for (int i = 0; i < selectionCount; i++) {
            handled[i] = false;
        }
        for (int i = 0; i < selectionCount; i++) {
            if (!handled[i]) {
                // Groups the selection by value. For each group, the first entry is kept and later
                // equal entries are cleared and marked handled so they are not counted again.
                int count = 1;
                int groupKind = cells[selectionQueue[i]].kind;
                for (int k = i + 1; k < selectionCount; k++) {
                    if (cells[selectionQueue[k]].kind == groupKind) {
                        setUnitState(selectionQueue[k], 1);
                        burstCellIcon(selectionQueue[k], 0, 2);
                        count++;
                        handled[k] = true;
                    }
                }
                // A group of 2 or more is cleared. cascade grows by half the count rounded up, and
                // availableMoves shrinks by half rounded down. Three cells of one value add 2 to
                // cascade and remove 1 pair. A lone cell is set to state 22.
                if (count > 1) {
                    if (count % 2 != 0) {
                        cascade += (count >> 1) + 1;
                    } else {
                        cascade += count >> 1;
                    }
                    availableMoves -= count >> 1;
                    awardPoints(1, cascade);
                    setUnitState(selectionQueue[i], 1);
                    burstCellIcon(selectionQueue[i], 0, 2);
                } else {
                    setUnitState(selectionQueue[i], 22);
                }
            }
        }
        dropQueueHead(selectionCount);
    }

    /**
     * Aborts a gather. The skill cell goes back to state 101 so it can be chosen again, and every
     * selected cell enters state 33.
     */
    private static void cancelGatherSkill() {
        setUnitState(skillCell, 101);
        for (int i = 0; i < selectionCount; i++) {
            setUnitState(selectionQueue[i], 33);
        }
        dropQueueHead(selectionCount);
        clearSkill();
    }

    /**
     * Runs for 4000, shorter than the 6000 of the timer and freeze skills, with effect 2 shown
     * while it lasts.
     */
    private static void useBloomSkill() {
        playClip(19, 1);
        int length = selectionQueue.length;
        int i;
        for (i = 0; i < length && cells[selectionQueue[i]].kind != 107; i++) {}
        activeSkill = 107;
        skillStartTime = clock;
        skillDuration = 4000;
        skillCell = selectionQueue[i];
        startEffect(2);
        startEffect(8);
        removeFromOrder(i);
    }

    /**
     * Scores the selection the same way endGatherSkill does, then stops the bloom's effect 2.
     */
    private static void endBloomSkill() {
        setUnitState(skillCell, 103);
        boolean[] handled = new boolean[selectionCount];
        for (int i = 0; i < selectionCount; i++) {
            handled[i] = false;
        }
        for (int i = 0; i < selectionCount; i++) {
            if (!handled[i]) {
                int count = 1;
                int groupKind = cells[selectionQueue[i]].kind;
                for (int k = i + 1; k < selectionCount; k++) {
                    if (cells[selectionQueue[k]].kind == groupKind) {
                        setUnitState(selectionQueue[k], 1);
                        burstCellIcon(selectionQueue[k], 0, 2);
                        count++;
                        handled[k] = true;
                    }
                }
                if (count > 1) {
                    if (count % 2 != 0) {
                        cascade += (count >> 1) + 1;
                    } else {
                        cascade += count >> 1;
                    }
                    availableMoves -= count >> 1;
                    awardPoints(1, cascade);
                    setUnitState(selectionQueue[i], 1);
                    burstCellIcon(selectionQueue[i], 0, 2);
                } else {
                    setUnitState(selectionQueue[i], 22);
                }
            }
        }
        stopEffect(2);
        dropQueueHead(selectionCount);
    }

    /**
     * Aborts a bloom. The skill cell goes back to state 101, selected cells enter state 22, and
     * effect 2 is stopped.
     */
    private static void cancelBloomSkill() {
        setUnitState(skillCell, 101);
        for (int i = 0; i < selectionCount; i++) {
            setUnitState(selectionQueue[i], 22);
        }
        stopEffect(2);
        dropQueueHead(selectionCount);
        clearSkill();
    }

    /**
     * The only result is that the skill cell is marked as used (state 103) and removed from the
     * selection.
     */
    private static void useTreeSkill() {
        playClip(19, 1);
        int length = selectionQueue.length;
        int i;
        for (i = 0; i < length && cells[selectionQueue[i]].kind != 108; i++) {}
        setUnitState(selectionQueue[i], 103);
        removeFromOrder(i);
    }

    /**
     * The order matters: counters and cascade are reset before startLevel, and effects and
     * animations are reset before initScenery picks the backdrop items. Only then does the state change to 3.
     */
    private static void startLevel() {
        playClip(7, 1);
        musicPending = true;
        cursorCol = 0;
        cursorRow = 0;
        nowTime = clock;
        resetBonuses();
        cascade = 0;
        startLevel(true);
        clearPopups();
        resetEmitters();
        initScenery();
        setGameState(3);
    }

    private static void finishLevel() {
        // In mode 2, the mode bonus is added before animScore is taken, so animScore includes the
        // bonus.
        if (modeIndex == 2) {
            awardPoints(3, timerValue);
            animScore = score;
        }
        stopThemeMusic();
        playClip(6, 1);
        // Each stage has 8 levels, so this equals 1 only for stage 0, level 0.
        if ((themeIndex << 3) + challengeLevel + 1 == 1 && !unlocked) {
            eventFlags[56] = 1;
        }
        // Reaching modeLevel 12 outside challenge mode completes the mode. This saves with level
        // 0, sets the mode's flag and achievement slot (26 to 29), unlocks its reward and moves to
        // state 8 instead of state 6.
        if (!challengeMode && modeLevel == 12) {
            setSavedLevel(modeIndex, 0);
            switch (modeIndex) {
                case 1:
                    eventFlags[26] = 1;
                    mode1Cleared = true;
                    eventFlags[26] = 1;
                    unlockReward(3);
                    break;
                case 2:
                    mode2Cleared = true;
                    eventFlags[27] = 1;
                    unlockReward(5);
                    break;
                case 3:
                    mode3Cleared = true;
                    eventFlags[28] = 1;
                    unlockReward(6);
                    break;
                case 4:
                    mode4Cleared = true;
                    eventFlags[29] = 1;
                    unlockReward(7);
                    break;
                default:
                    break;
            }
            setGameState(8);
        } else {
            int levelScore = score;
            // Outside mode 2, each cleared cell (state 1) adds parSecondary. With a bonus of 10
            // and 40 cleared cells, 400 is added.
            if (modeIndex != 2) {
                int clearedCount = 0;
                for (int c = 0; c < 56; c++) {
                    if (cells[c].state == 1) {
                        clearedCount++;
                    }
                }
                levelScore = levelScore + parSecondary * clearedCount;
            }
            if (challengeMode) {
                int stageIndex = themeIndex;
                int levelIndex = challengeLevel;
                newRecord = false;
                // Challenge records start at slot 30, with 8 slots per stage. Stage 2, level 3
                // uses slot 30 + 16 + 3 = 49. A record is replaced only when the new score is
                // strictly higher.
                if (records[30 + (stageIndex << 3) + levelIndex] < levelScore) {
                    records[30 + (stageIndex << 3) + levelIndex] = levelScore;
                    newRecord = true;
                }
                boolean stageCompleted;
                // progress[0] holds the current stage and progress[1..8] hold its level flags.
                // Only a first clear of a level in the current stage can complete the stage.
                if (progress[0] == stageIndex && progress[levelIndex + 1] != 1) {
                    progress[levelIndex + 1] = 1;
                    boolean allDone = true;
                    for (int k = 0; k < 8; k++) {
                        if (progress[k + 1] == 0) {
                            allDone = false;
                            break;
                        }
                    }
                    if (allDone) {
                        // The stage number stops at 5. progress[13] keeps the highest stage
                        // reached, and the level flags are reset for the new stage.
                        if (progress[0] < 5) {
                            progress[0]++;
                            if (progress[13] < progress[0]) {
                                progress[13] = progress[0];
                            }
                            for (int k = 0; k < 8; k++) {
                                progress[k + 1] = 0;
                            }
                        }
                        stageCompleted = true;
                    } else {
                        stageCompleted = false;
                    }
                } else {
                    stageCompleted = false;
                }
                if (stageCompleted) {
                    // Clearing stage 5 sets the final flags and reward. Any earlier stage resets
                    // the dialog fields and shows the unlock screen, with menuState set to 2.
                    if (themeIndex == 5) {
                        finalStageCleared = true;
                        allStagesCleared = true;
                        eventFlags[30] = 1;
                        unlockReward(11);
                    } else {
                        menuState = 2;
                        bonusRunning = true;
                        bonusUnlocked = false;
                        bonusBurstDone = false;
                        revealShown = false;
                        levelCursor = 0;
                        unlockTimer = 0;
                        clearMessageStates();
                    }
                    eventFlags[53] = 1;
                }
                recordBroken = newRecord;
            } else {
                // Outside challenge mode, the running score is kept as the start of the next
                // level for each mode, in slots 19 to 22 for modes 1 to 4, and play moves on to
                // the next level.
                setSavedLevel(modeIndex, modeLevel);
                records[18 + modeIndex] = levelScore;
                modeLevel++;
            }
            setGameState(6);
        }
        if (challengeMode) {
            resetScorePending = true;
        }
    }

    /**
     * Turns goal checks into achievement flags. Goal 21 is checked in every mode except 2, goal 20
     * in all modes, goals 22 to 25 each in their own mode (1 to 4), and goals 14 to 19 only in
     * challenge mode, one per stage 0 to 5.
     */
    private static void checkAchievements() {
        if (modeIndex != 2 && claimSlot(21)) {
            eventFlags[8] = 1;
        }
        if (claimSlot(20)) {
            eventFlags[7] = 1;
        }
        if (modeIndex == 1 && claimSlot(22)) {
            eventFlags[9] = 1;
        }
        if (modeIndex == 2 && claimSlot(23)) {
            eventFlags[10] = 1;
        }
        if (modeIndex == 3 && claimSlot(24)) {
            eventFlags[11] = 1;
        }
        if (modeIndex == 4 && claimSlot(25)) {
            eventFlags[12] = 1;
        }
        if (challengeMode) {
            if (themeIndex == 0 && claimSlot(14)) {
                eventFlags[1] = 1;
            }
            if (themeIndex == 1 && claimSlot(15)) {
                eventFlags[2] = 1;
            }
            if (themeIndex == 2 && claimSlot(16)) {
                eventFlags[3] = 1;
            }
            if (themeIndex == 3 && claimSlot(17)) {
                eventFlags[4] = 1;
            }
            if (themeIndex == 4 && claimSlot(18)) {
                eventFlags[5] = 1;
            }
            if (themeIndex == 5 && claimSlot(19)) {
                eventFlags[6] = 1;
            }
        }
    }

    /**
     * Sets one flag for modes 1 to 4: slots 44 to 47 in challenge mode and 48 to 51 otherwise. Any
     * other mode sets nothing.
     */
    private static void markModeComplete() {
        if (challengeMode) {
            switch (modeIndex) {
                case 1:
                    eventFlags[44] = 1;
                    return;
                case 2:
                    eventFlags[45] = 1;
                    return;
                case 3:
                    eventFlags[46] = 1;
                    return;
                case 4:
                    eventFlags[47] = 1;
                    break;
                default:
                    break;
            }
            return;
        }
        switch (modeIndex) {
            case 1:
                eventFlags[48] = 1;
                return;
            case 2:
                eventFlags[49] = 1;
                return;
            case 3:
                eventFlags[50] = 1;
                return;
            case 4:
                eventFlags[51] = 1;
                break;
            default:
                break;
        }
    }

    /*
     * Runs a tile-matching board on a GameCanvas: 56 Unit cells in the static cells array, indexed
     * row*7+column over 8 rows of 7 columns, with row 0 at the top. startLevel deals the board using
     * pools from buildPools, and per-tick methods compare the static clock with stored timestamps to
     * spawn, reveal, jitter and clear tiles. Picks queued in selectionQueue are scored, and the points
     * split among the matching cells, by resolveSelection. All state is static and shared, so
     * startLevel must run before any tick method reads cells, the pools or the timers.
     */


    /**
     * Sets flags 31 onward for each index where claimSlot(i + 44) holds; mode 2 sets none, and
     * mode 3 skips flags 34 to 37, for example i = 3 gives 34 and is skipped.
     */
    private static void markBlocksLeft() {
        int count = getColPoolSize(modeIndex, modeLevel - 1);
        for (int i = 0; i < count; i++) {
            if ((modeIndex == 3 ? (34 != i + 31 && 35 != i + 31 && 37 != i + 31 && 36 != i + 31) : (modeIndex != 2)) && claimSlot(i + 44)) {
                eventFlags[i + 31] = 1;
            }
        }
    }

    /**
     * Sets flag 39 + i for each index where claimSlot(i + 52) holds; mode 2 sets none.
     */
    private static void markBlocksRight() {
        int count = getFullPoolSize(modeIndex, modeLevel - 1);
        for (int i = 0; i < count; i++) {
            if (modeIndex != 2 && claimSlot(i + 52)) {
                eventFlags[i + 39] = 1;
            }
        }
    }
    /**
     * The pool must be non-empty, because a length of 0 makes the modulo throw
     * ArithmeticException.
     */
    private static int pickRandom(final int[] pool) {
        int count = pool.length;
        return pool[nextRandom() % count];
    }
    /**
     * Sizes come from row level*8 of getLevelTable and from getColPoolSize and getFullPoolSize; for example
     * dealCount 4, colCount 2 and fullCount 3 give dealPool {1,2,3,4}, colPool {101,102} and
     * fullPool {101,102,201,202,203}.
     */
    private static void buildPools(int mode) {
        if (poolsBuilt) {
            dealPool = null;
            colPool = null;
            fullPool = null;
        }
        int level = modeLevel - 1;
        int dealCount = getLevelTable(mode)[level * 8 + 3];
        int colCount = getColPoolSize(mode, level);
        int fullCount = getFullPoolSize(mode, level);
        int dealIndex = 0;
        int colIndex = 0;
        int fullIndex = 0;
        dealPool = new int[dealCount];
        colPool = new int[colCount];
        fullPool = new int[colCount + fullCount];
        poolsBuilt = true;
        for (int i = 0; i < dealCount; ++i) {
            dealPool[dealIndex++] = i + 1;
        }
        for (int i = 0; i < colCount; ++i) {
            fullPool[fullIndex++] = i + 101;
            colPool[colIndex++] = i + 101;
        }
        for (int i = 0; i < fullCount; ++i) {
            fullPool[fullIndex++] = i + 201;
        }
    }

    /**
     * Every cell in state 102 is moved to state 101 through setUnitState.
     */
    private static void releaseFrozen() {

        for (int i = 0; i < 56; i++) {
            if (cells[i].state == 102) {
                setUnitState(i, 101);
            }
        }

    }

    /**
     * Clears musicPending, then plays sound 22 to 26 for bonus themes 1 to 5, and sound 21 when no
     * bonus is active or for theme 0 or any other theme.
     */
    private static void playThemeMusic() {

        musicPending = false;
        if (!challengeMode || themeIndex != 0) {
            if (challengeMode && themeIndex == 1)
                playClip(22, 0);
            else if (challengeMode && themeIndex == 2)
                playClip(23, 0);
            else if (challengeMode && themeIndex == 3)
                playClip(24, 0);
            else if (challengeMode && themeIndex == 4)
                playClip(25, 0);
            else if (challengeMode && themeIndex == 5)
                playClip(26, 0);
            else
                playClip(21, 0);
        }
        else {
            playClip(21, 0);
        }
    }

    /**
     * Uses the same theme mapping as playThemeMusic but goes through stopClip: cues 22 to 26 for
     * bonus themes 1 to 5, otherwise 21.
     */
    private static void stopThemeMusic() {

        if (!challengeMode || themeIndex != 0) {
            if (challengeMode && themeIndex == 1)
                stopClip(22);
            else if (challengeMode && themeIndex == 2)
                stopClip(23);
            else if (challengeMode && themeIndex == 3)
                stopClip(24);
            else if (challengeMode && themeIndex == 4)
                stopClip(25);
            else if (challengeMode && themeIndex == 5)
                stopClip(26);
            else
                stopClip(21);
        }
        else {
            stopClip(21);
        }
    }

    private static void updateStats(boolean win)
    {

        // Whole thousands of clock units since playStartTick, truncated; for example 125400 elapsed
        // adds 125.
        int elapsedSeconds = (clock - playStartTick) / 1000;

        records[14] += elapsedSeconds;

        if (win) {
            records[15]++;
        }

        records[16] += queuedCellCount;

        records[17] += specialHitCount;

    }

    /**
     * First resets every cell's offsets, drift and movement, and moves non-empty cells to a
     * resting state. Kinds 1 to 8 go to 33 unless they are in 31 or 21; every other kind goes to
     * 101. It then shifts empty cells upward in each column.
     */
    private static void settleCells() {

        for (int i = 0; i < 56; i++) {
            if (cells[i].state != 1) {
                if (cells[i].kind > 0 && cells[i].kind <= 8) {
                    if (cells[i].state != 31 && cells[i].state != 21) {
                        setUnitState(i, 33);
                    }
                }
                else {
                    setUnitState(i, 101);
                }
                setPendingState(i, 0, 0);
                cells[i].moveStep = 0;
            }
            cells[i].offsetX = 0;
            cells[i].offsetY = 0;
            cells[i].shiftX = 0;
            cells[i].shiftY = 0;
            setPendingState(i, 0, 0);
            cells[i].moveStep = 0;
        }
        // Let empty cells (state 1) bubble up to the top of each column.
        for (int column = 0; column < 7; column++) {
            // Rows are walked from the bottom up to row 1; when an empty cell sits under a filled
            // one, the inner pass swaps each such empty/filled pair from that row toward the top.
            for (int row = 7; row > 0; row--) {
                if (cells[row * 7 + column].state == 1 && cells[(row - 1) * 7 + column].state != 1) {
                    for (int r = row; r > 0; r--) {
                        int cur = r * 7 + column;
                        int above = (r - 1) * 7 + column;
                        if (cells[cur].state == 1 && cells[above].state != 1) {
                            Unit tmp = cells[cur];
                            cells[cur] = cells[above];
                            cells[above] = tmp;
                        }
                    }
                }
            }
        }

    }

    /**
     * A filled row-0 cell gives strong jitter and blocks the column, and the panels are hidden
     * only once per blocked spell. A filled row-1 cell gives mild jitter. Otherwise the whole
     * column's timers and drift are zeroed.
     */
    private static void updateColumns() {

        boolean blocked = false;
        boolean anyDrop = false;
        for (int column = 0; column < 7; column++) {
            if (cells[column].state != 1) {
                jitterColumn(column, 2);
                blocked = true;
                anyDrop = true;
                if (!panelsHidden) {
                    hidePanels(modeIndex); panelsHidden = true;
                }
            }
            else if (cells[column + 7].state != 1) {
                anyDrop = true;
                jitterColumn(column, 1);
            }
            else {
                for (int q = column; q < 56; q += 7) {
                    cells[q].timer = 0;
                    cells[q].shiftX = 0;
                    cells[q].shiftY = 0;
                }
            }
        }
        // Panels come back only after a pass in which no column reached row 0.
        if (!blocked && panelsHidden) {
            showPanels(); panelsHidden = false;
        }
        // The warning shows once per run of jittering passes; warningShown re-arms only after a
        // pass with no jitter at all.
        if (anyDrop && !warningShown) {
            warningShown = true;
            showHurryWarning();
        }
        if (!anyDrop) warningShown = false;

    }

    /**
     * strength 1 re-arms each cell after 150 ticks and any other strength after 50, so a larger
     * strength changes direction more often.
     */
    private static void jitterColumn(int col, int strength) {
        // Makes the cells of a column jitter in a random direction.
        for (int q = col; q < 56; q += 7) {
            if (cells[q].timer == 0) {
                setUnitCooldown(q, 500);
            }
            int rearmDelay = 50;
            if (strength == 1) rearmDelay = 150;
            if ((clock - cells[q].timerTick) > rearmDelay) {
                setUnitCooldown(q, 500);
            }
            // A new direction is picked only on the tick where the cell's timerTick equals clock.
            // Speed is 0 or 1, plus 1 when cellSize exceeds 11, so a 0 on a small board leaves
            // the cell still for that period.
            if (cells[q].timerTick == clock) {
                int speed = nextRandom() % 2;
                if (cellSize > 11) {
                    speed++;
                }
                int dir = nextRandom() % 8;
                cells[q].shiftX = 0;
                cells[q].shiftY = 0;
                switch (dir) {
                    case 0: cells[q].shiftX = speed * -1; break;
                    case 1: cells[q].shiftX = speed * 1; break;
                    case 2: cells[q].shiftY = speed * 1; break;
                    case 3: cells[q].shiftY = speed * -1; break;
                    case 4: cells[q].shiftX = speed * -1; cells[q].shiftY = speed * 1; break;
                    case 5: cells[q].shiftX = speed * 1; cells[q].shiftY = speed * 1; break;
                    case 6: cells[q].shiftX = speed * -1; cells[q].shiftY = speed * 1; break;
                    case 7: cells[q].shiftX = speed * -1; cells[q].shiftY = speed * -1; break;
                    default: break;
                }
            }
        }

    }
    /**
     * Size 1 plays sound 8 with multiplier 0. Sizes 2 to 4 play 9 to 11 with a multiplier equal to
     * the size. Sizes 5 and up pick a random variant 1 to 3, playing 12 to 14 with multiplier 5 to
     * 7. Zero or negative sizes play sound 0 and return 0.
     */
    private static int rewardCombo(int size) {
        int soundId = 0;
        int bonusMult = 0;
        switch (size) {
            case 1:
                soundId = 8;
                break;
            case 2:
                soundId = 9;
                bonusMult = 2;
                break;
            case 3:
                soundId = 10;
                bonusMult = 3;
                break;
            case 4:
                soundId = 11;
                bonusMult = 4;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            {
                int variant = (nextRandom() % 3) + 1;
                bonusMult = variant + 4;
                soundId = variant + 11;
            }
            break;
            default:
                if (size > 10) {
                    int variant = (nextRandom() % 3) + 1;
                    bonusMult = variant + 4;
                    soundId = variant + 11;
                }

                break;
        }
        playClip(soundId, 1);
        return bonusMult;
    }

    /**
     * Row cursorRow and column cursorCol; for example row 2, column 3 gives 17.
     */
    private static int cursorCellIndex()
    {
      return cursorRow * 7 + cursorCol;
    }

    /**
     * Locks every queued cell against further picking and sets choiceIndex to the queue length,
     * timestamping the start of the choice.
     */
    private static void beginSelection()
    {
      choiceTimer = clock;
      choicePending = true;
      for (int i = 0; i < selectionCount; i++) {
        cells[selectionQueue[i]].selectable = false;
      }
      choiceIndex = selectionCount;
    }

    /**
     * Only queued cells sharing the first cell's kind count as the match. They are moved, made
     * unselectable and scored, and the queue head is dropped by their count.
     */
    private static void resolveSelection()
    {
      if (selectionCount == 0) { return; }
      int matchKind = cells[selectionQueue[0]].kind;
      int matchCount = 0;
      for (int i = 0; i < selectionCount; i++) {
        if (cells[selectionQueue[i]].kind == matchKind) {
          matchCount++;
          if (cells[selectionQueue[i]].state == 21)
          {
            // Cells already in state 21 get 0 as the third argument, all others 150.
            setPendingState(selectionQueue[i], 1, 0);
          }
          else { setPendingState(selectionQueue[i], 1, 150); }
          cells[selectionQueue[i]].selectable = false;
        }
      }
      // A match counts as pairs, and cascade grows by the pair count rounded up; for example matchCount = 5
      // gives pairCount 2 and adds 3.
      int pairCount = matchCount >> 1;
      if (matchCount % 2 != 0) { cascade += pairCount + 1; }
      else { cascade += pairCount; }
      int comboBonus = rewardCombo(cascade);
      if (cascade > 1) if (matchCount > 2) startEffect(10); else startEffect(9);
      int chain = cascade;
      // Matches of three or more add the pair count again to the chain passed to awardPoints.
      if (matchCount > 2) chain += pairCount;
      // Points are split evenly; the last matching cell gets the remainder.
      int gain = awardPoints(1, chain);
      // For example gain 100 with matchCount = 3 gives gainRem 1 and gainShare 33, so the labels read 33,
      // 33 and 34.
      int gainRem = gain % matchCount;
      int gainBase = gain - gainRem;
      int gainShare = gainBase / matchCount;
      int seen = 0;
      for (int i = 0; i < selectionCount; i++) {
        if (cells[selectionQueue[i]].kind == matchKind) {
          seen++;
          int award = gainShare;
          if (seen == matchCount) { award += gainRem; }
          popCellScore(selectionQueue[i], award, 0);
          burstCellIcon(selectionQueue[i], 0, (matchCount << 1));
        }
      }
      // availableMoves and the per-kind counters for kinds 2, 3 and 1 move by pairs; the counters
      // get twice the pair count, so an odd leftover cell is not counted.
      availableMoves -= pairCount;
      if (matchKind == 2) { typeTwoMatches += (pairCount << 1); }
      else if (matchKind == 3) { typeThreeMatches += (pairCount << 1); }
      else if (matchKind == 1) { typeOneMatches += (pairCount << 1); }
      if (matchCount >= 5) { bigMatch = true; }
      if (cascade > 1) showComboText(cascade, comboBonus);
      dropQueueHead(matchCount);
      choicePending = false;
      choiceIndex = 0;
      // Matches of three or more record the kind and size for the combo effect and restart
      // choiceTimer from nowTime.
      if (matchCount > 2) {
        comboShown = true;
        comboColor = matchKind;
        comboSize = matchCount;
        choiceTimer = nowTime;
      }
    }

    /**
     * An empty queue counts as not uniform.
     */
    private static boolean allSameType()
    {
      if (selectionCount == 0) return false;
      int firstKind = cells[selectionQueue[0]].kind;
      for (int i = 1; i < selectionCount; i++) {
        if (cells[selectionQueue[i]].kind != firstKind) return false;
      }
      return true;
    }

    private static boolean hasType(int kind)
    {
      for (int i = 0; i < selectionCount; i++) {
        if (cells[selectionQueue[i]].kind == kind) {
          return true;
        }
      }
      return false;
    }
    private static void spawnBonusTiles() {
        // One tile per 50 elapsed ticks; the remainder carries over.
        int delta = (clock - bonusTileTick);
        int steps = delta / 50;
        int col = -1;
        for (int n = 0; n < steps; n++) {
            // The target is the leftmost column still in phase 0. col keeps its value between
            // steps, so the method returns without moving bonusTileTick only when no column is in
            // phase 0 on the first step; a later step with none left reuses the last column found.
            for (int i = 0; i < columnState.length; i++) {
                if (columnState[i] == 0) {
                    col = i;
                    break;
                }
            }
            if (col == -1) return;
            int freeCell = -1;
            // The lowest empty cell, scanning from row 7 upward, receives a kind-501 tile in state
            // 21; a column with no empty cell is marked phase 1 instead, and that step places no
            // tile.
            for (int i = 7; i >= 0; i--) {
                int idx = i * 7 + col;
                if (cells[idx].state == 1) {
                    freeCell = idx;
                    break;
                }
            }
            if (freeCell != -1) {
                cells[freeCell].kind = 501;
                setUnitState(freeCell, 21);
            }
            else {

                columnState[col] = 1;
            }
        }
        if (steps > 0) {
            // For example delta 130 gives 2 steps, and bonusTileTick becomes clock - 30, so the
            // 30 leftover ticks count toward the next tile.
            bonusTileTick = clock - (delta - steps * 50);
        }
    }

    private static void clearHints()
    {
      // One cell per 50 elapsed ticks; the remainder carries over.
      int delta = clock - hintClearTick;
      int steps = delta / 50;
      // Each step turns one state-33 cell to state 21, taking the leftmost column that has one and
      // the lowest such cell in it.
      for (int n = 0; n < steps; n++) {
        int idx = -1;
        for (int i = 0; i < 7; i++) {
          for (int j = 7; j >= 0; j--) {
            int c = j * 7 + i;
            if (cells[c].state == 33) { idx = c; break; }
          }
          if (idx != -1) break;
        }
        if (idx != -1) setUnitState(idx, 21);
      }
      if (steps > 0) {
        hintClearTick = clock - (delta - steps * 50);
      }
    }

    /**
     * Returns true only when all seven columns are in phase 2 with none in phase 1 before them.
     * Otherwise it clears at most the first phase-1 column, and only when every 501 tile in that
     * column has reached state 31.
     */
    private static boolean checkFullColumn()
    {
      int col = -1;
      int fullCount = 0;
      for (int i = 0; i < columnState.length; i++) {
        if (columnState[i] == 1) { col = i; break; }
        if (columnState[i] == 2) fullCount++;
      }
      if (fullCount == 7) { return true; }
      if (col == -1) return false;
      for (int i = 7; i >= 0; i--) {
        int idx = i * 7 + col;
        if (cells[idx].kind == 501) {
          if (cells[idx].state != 31) { return false; }
        }
      }
      columnState[col] = 2;
      // Each 501 tile in the cleared column is emptied and labelled with its own awardPoints(2, 1)
      // result.
      for (int i = 7; i >= 0; i--) {
        int idx = i * 7 + col;
        if (cells[idx].kind == 501) {
          int pts = awardPoints(2, 1);
          setUnitState(idx, 1);
          popCellScore(idx, pts, 6);
        }
      }
      animScore = score;
      return false;
    }

    private static void showComboText(int cascadeCount, int comboBonus)
    {
      // Strings 181 to 187 match comboBonus 2 to 8; any other bonus keeps string 181, with the
      // cascade count inserted by replacePlaceholder.
      String msg = replacePlaceholder(stringTable[181], "" + cascadeCount, 1);
      switch (comboBonus) {
        case 2: msg = replacePlaceholder(stringTable[181], "" + cascadeCount, 1); break;
        case 3: msg = replacePlaceholder(stringTable[182], "" + cascadeCount, 1); break;
        case 4: msg = replacePlaceholder(stringTable[183], "" + cascadeCount, 1); break;
        case 5: msg = replacePlaceholder(stringTable[184], "" + cascadeCount, 1); break;
        case 6: msg = replacePlaceholder(stringTable[185], "" + cascadeCount, 1); break;
        case 7: msg = replacePlaceholder(stringTable[186], "" + cascadeCount, 1); break;
        case 8: msg = replacePlaceholder(stringTable[187], "" + cascadeCount, 1); break;
        default: break;
      }
      addPopup(msg, 3, 120, 160);
    }

    private static void showHurryWarning() {
        String msg = stringTable[191];
        if (modeIndex == 2) msg = stringTable[190];
        addPopup(msg, 3, 120, 160);
        // The emitter is raised by half of getFontHeight(4) so it centres on the text line at y 160.
        spawnTimedEmitter(4, 120, 160 - (getFontHeight(4) >> 1), 3, 10);
    }
    /**
     * timerValue under 5 switches it off. Otherwise iconAnimStep advances once every 80 ticks and
     * wraps to 0 after passing timerValue; for example timerValue 6 cycles through steps 0 to 6.
     */
    private static void updateIconAnim() {
        if (timerValue < 5) {
            iconAnimActive = false;
            iconAnimStep = 0;
            return;
        }
        if (iconAnimActive) {
            if (clock - iconAnimTime >= 80) {
                iconAnimStep++;
                iconAnimTime = clock;
                if (iconAnimStep > timerValue) {
                    iconAnimStep = 0;
                }
            }
        }
        else {
            iconAnimActive = true;
            iconAnimTime = clock;
            iconAnimStep = 0;
            iconAnimCycle = 5;
        }
    }

    private static void drawIconAnim() {
        int slot = 0;
        int y = bonusIconY;
        if (boardFlipped) {
            // When flipped, for example cellSize 12 gives gridTop + 6 - 1 - 3, that is
            // gridTop + 2.
            y = gridTop + (cellSize >> 1) - 1 - (cellSize >> 2);
        }
        // Draws iconAnimStep + 1 sprites from cellX[iconAnimStep] down to cellX[0]; sprite ids
        // run 746 upward and cycle every iconAnimCycle sprites.
        for (int i = iconAnimStep; i >= 0; i--) {
            drawFrame(slot + 746, bonusIconX + cellX[i], y, 3, 0);
            slot++;
            if (slot >= iconAnimCycle) slot = 0;
        }
    }

    /**
     * Writes three ints, 12 bytes with DataOutputStream: 100, challengeLevel and themeIndex during a
     * bonus level, otherwise modeIndex, the zero-based level and 0. Any exception is swallowed, so
     * a failed save leaves no sign.
     */
    private static void quickSave() {
        int mode;
        int level;
        int theme = 0;
        if (challengeMode) {
            mode = 100;
            level = challengeLevel;
            theme = themeIndex;
        }
        else {
            mode = modeIndex;
            level = modeLevel - 1;
        }
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveStream = new DataOutputStream(saveBuffer);
            saveStream.writeInt(mode);
            saveStream.writeInt(level);
            saveStream.writeInt(theme);
            byte[] data = saveBuffer.toByteArray();
            saveBuffer = null;
            saveStream = null;
            saveRecord( "quicksave", data);
        } catch (Exception ex) {
        }
    }
    private static void startLevel(boolean alreadyStarted)
    {
      // score is reset only on the first start after resetScorePending was set.
      if (resetScorePending) {
        score = 0;
        resetScorePending = false;
      }
      cascade = 0;
      nowTime = clock;
      // Mode 3 is limited by mode3PickCount and mode3PickLimit from column 0 of the level's layout row; the other modes take that
      // same column as a time limit scaled by 1000.
      if (modeIndex == 3) { mode3PickCount = 0; }
      else {
        resetTimerBase();
      }
      if (modeIndex == 4) { mode4CompactInterval = 17000; mode4LastCompact = clock; }
      if (modeIndex == 3) { mode3PickLimit = getLevelTable(3)[(modeLevel - 1) * 8]; }
      else {
        timeLimit = getLevelTable(modeIndex)[(modeLevel - 1) * 8] * 1000;
      }
      // Rows above the dealt area stay empty; for example 5 filled rows leave 3 empty rows, so
      // dealing starts at index 21.
      emptyRows = 8 - getFilledRows(modeIndex, modeLevel - 1);
      availableMoves = getMoveLimit(modeIndex, modeLevel - 1);
      par = getLevelTable(modeIndex)[(modeLevel - 1) * 8 + 6];
      if (modeIndex == 2) {
        parTertiary = getLevelBonus(modeIndex, modeLevel - 1);
      } else {
        parSecondary = getLevelBonus(modeIndex, modeLevel - 1);
      }
      cursorCol = 0;
      cursorRow = 0;
      if (modeIndex == 2) {
        // Cells are dealt in pairs of the same kind at random free positions.
        int start = emptyRows * 7;
        int[] used = new int[56];
        buildPools(2);
        for (int i = 0; i < 56; i++) {
          if (i < start) {
            initUnit(cells[i], 0, 1, 0, 0);
          } else {
            if (used[i] == 0) {
              int kind = pickRandom(dealPool);
              initUnit(cells[i], kind, 33, clock, 0);
              used[i] = 1;
              // maxOffset is 53 - i, so the partner lies between i + 1 and 53; for example i = 21 gives
              // offsets 1 to 32 and partners 22 to 53.
              int partnerOffset, maxOffset = 56 - i - 3;
              do { partnerOffset = (nextRandom() % maxOffset) + 1; } while (used[(i + partnerOffset)] != 0);
              initUnit(cells[(i + partnerOffset)], kind, 33, clock, 0);
              used[(i + partnerOffset)] = 1;
            }
          }
        }
        boardFlipped = false;
        clearSkill();
      } else {
        int filledCount = getFilledRows(modeIndex, modeLevel - 1) * 7;
        int startFill = 56 - filledCount;
        for (int i = 0; i < startFill; i++) {
          initUnit(cells[i], 0, 1, 0, 0);
        }
        buildPools(modeIndex);
        for (int i = startFill; i < 56; i++) {
          int kind = pickRandom(dealPool);
          // A rare tile needs both special pools to be non-empty and a 1-in-10 draw. Rows above
          // the last one draw from fullPool and the last row from colPool, and both start in state
          // 101 instead of 33.
          boolean rare = (colPool.length > 0) && (fullPool.length > 0)
              && ((nextRandom() % 10) == 0);
          int state;
          if (rare && i < 49) {
            kind = pickRandom(fullPool); state = 101;
          } else if (rare) {
            kind = pickRandom(colPool); state = 101;
          } else {
            state = 33;
          }
          // Mode 3 folds ids 104 to 107 onto 101 to 103, with 106 and 107 both becoming 103.
          if (modeIndex == 3) {
            if (kind == 104) kind = 101;
            else if (kind == 105) kind = 102;
            else if (kind == 106) kind = 103;
            else if (kind == 107) kind = 103;
          }
          initUnit(cells[i], kind, state, clock, 0);
        }
        dealCards();
        boardFlipped = false;
        clearSkill();
        choicePending = false;
        choiceIndex = 0;
        choiceTimer = 0;
      }
      // The cursor and bonuses are reset only on a fresh start, not when the level was already
      // started.
      if (!alreadyStarted) {
        resetCursor();
        resetBonuses();
      }
    }

    /*
     * Runs a card board of 7 columns and 8 rows on a MIDP game canvas, with all game state held in
     * static fields that every method shares. Cells are indexed row by row (index = row * 7 + column),
     * and the cursor stores the same position as cursorCol and cursorRow. initBoard allocates the cells,
     * column units and channels and loads lookup tables once. releaseBoard drops them again, so board
     * methods need initBoard to have run first. dealCards fills the column units, compactColumns packs
     * each column's cards and swaps cell objects to match, and saveHighScore records a final score
     * into one of five tables.
     */

    
    // --- High scores ---

    /**
     * Runs the name prompt: title above, initial as the text, at most maxLen characters. Keys,
     * timer and paint run here until the confirm key ends the entry or the game stops. Keys still
     * queued are dropped first, so the key that ended the game does not also end the entry. label
     * (string 138) is not used.
     */
    private static String runModalDialog(String title, String initial, int label, int maxLen)
    {
        promptText = title;
        inputText = initial;
        inputMaxLength = maxLen;
        inputLastDigit = -1;
        inputDone = false;
        modalActive = true;
        resetKeys();
        while (!inputDone && gameThread != null)
        {
            processKeys();
            updateTimer();
            instance.requestRepaint();
            try
            {
                Thread.sleep(20L);
            }
            catch (Exception e) {}
        }
        modalActive = false;
        return inputText;
    }

    private static void saveHighScore(boolean isWon)
    {
        // The score is totalPoints() in bonus games and score otherwise.
        int scorePoints = challengeMode ? totalPoints() : score;
        int scoreType;
        // Modes 1 to 4 map to tables 0 to 3, and any other mode shares table 0; bonus play
        // overrides this with table 4 below.
        switch (modeIndex)
        {
        case 1: scoreType = 0; break;
        case 2: scoreType = 1; break;
        case 3: scoreType = 2; break;
        case 4: scoreType = 3; break;
        default: scoreType = 0; break;
        }
        if (challengeMode) scoreType = 4;
        // The table is reloaded when scoreTableId differs from the type or nothing is loaded yet,
        // and the loop below reads ten entries from it.
        if (scoreTableId != scoreType || scoreValues == null)
            loadScores(scoreType);
        int rank = -1;
        // Rank is the first entry strictly below the score, so ties do not place: against 800,
        // 500, 300 a score of 500 gets rank 2.
        for (int i = 0; i < 10; i++)
        {
            if (scorePoints > scoreValues[i]) { rank = i; break; }
        }
        if (rank > -1)
        {
            String playerName = loadName();
            // nameEntryOpen is true only while the name dialog is open.
            nameEntryOpen = true;
            String enteredName = runModalDialog(stringTable[144], playerName, 138, 8);
            nameEntryOpen = false;
            if (enteredName.equals("")) enteredName = loadName();
            playerName = enteredName;
            try
            {
                // The chosen name is written with writeUTF, which puts a two-byte length before
                // modified UTF-8, and saved under the key "defaultname".
                saveBuffer = new ByteArrayOutputStream();
                saveStream = new DataOutputStream(saveBuffer);
                saveStream.writeUTF(playerName);
                byte[] nameBytes = saveBuffer.toByteArray();
                saveBuffer = null; saveStream = null;
                saveRecord("defaultname", nameBytes);
            }
            catch (Exception e) {}
            insertScore(scoreType, enteredName, scorePoints, 0, 0, null);
        }
    }

    
    // --- Board checks ---

    // True when every cell is in state 31, 101 or 1
    private static boolean isGameWon()
    {
        // An empty cells array counts as won, because the loop never runs.
        int length = cells.length;
        for (int i = 0; i < length; i++)
        {
            if (cells[i].state != 31 && cells[i].state != 101 && cells[i].state != 1)
                return false;
        }
        return true;
    }

    
    // Sets a new card on each unit of the 7 columns
    private static void dealCards()
    {
        int i;
        for (i = 0; i < 7; i++)
        {
            // Picks a card at random
            int cardID = pickRandom(dealPool);
            int useRarePool = 0;
            // The second pool is tried only when colPool and fullPool are both non-empty;
            // nextRandom is never negative, so % 10 == 0 gives a one-in-ten chance.
            if(colPool.length > 0 && fullPool.length > 0)
            {
                if(nextRandom() % 10 == 0)
                {
                    useRarePool = 1;// About one time in ten, picks from the other pool
                }
            }
            int state;
            if (useRarePool != 0)
            {
                cardID = pickRandom(colPool);
                state = 101;
            }
            else
            {
                state = 33;
            }
            
            // Mode 3 folds ids 104 to 107 onto 101, 102, 103 and 103, and leaves every other id as
            // it is.
            if (modeIndex == 3)
            {
              
                if (cardID == 104)
                {
                    cardID = 101;
                }
                else if (cardID == 105)
                {
                    cardID = 102;
                }
                else if (cardID == 106)
                {
                    cardID = 103;
                }
                 else if (cardID == 107)
                {
                    cardID = 103;
                }
            }
            
            // Every column unit gets the current clock as its start time.
            initUnit(incomingRow[i], cardID, state, clock, 0);
        }
    }
    
    // Rearranges the cards of each column and shows a message
    private static void compactColumns() 
    {
    	// This flips boardFlipped, calling stopEffect(4) or startEffect(4) by its old value; the
    	// message at the end then shows string 188 when boardFlipped is now true.
    	if(boardFlipped)
    	{
    		boardFlipped = !boardFlipped;
    		stopEffect(4);
    	}
    	else
    	{
    		startEffect(4);
    		boardFlipped = true;
    	}
    	
	    int	cell = 0;
	    int 	gaps = 0;
	    int placed = 0;
	    int cursorColumnGaps = 0;
	    
	    // Clears the target of every unit
	    for (int i = 0; i < 56; i++)
	    {
	        targetSlots[i] = 0;
	    }
	    // Checks every column
	    for (int col = 0; col < 7; col++)
	    {
	        // Each column is scanned top to bottom. State 5 is ignored and state 1 only raises
	        // gaps. Any other cell keeps its original state in nextState unless it is already 4,
	        // is set to state 4, has its value moved by -(gaps * 29) and gets target row 7 -
	        // placed. Example for column 2 with row 0 in state 1 and cards in rows 1 and 2:
	        // row 1 gets target 51, row 2 gets target 44, and both get -29.
	        gaps = 0;
	        placed = 0;
	        for (int row = 0; row < 8; row++)
	        {
	        	cell = col + row * 7;
	            // Skips cells in state 5
	            if (cells[cell].state == 5)
	                continue;
	            // Counts and skips cells in state 1
	            if (cells[cell].state == 1)
	            {
	                gaps++;
	                continue;
	            }	          
	            if (cells[cell].state != 4)
	                cells[cell].nextState = cells[cell].state;// Keeps the original state
	            setUnitState(cell, 4);            
	            addUnitOffsetY(cell, -(gaps * 28 + gaps));// Adjusts the position
	            targetSlots[cell] = (7 - placed) * 7 + col;// Records the target
	            placed++;     
	        }
	        if (col == cursorCol)
	            cursorColumnGaps = gaps;
	    }
	                // The second pass swaps each cell object with the object at its target. Queue
	                // entries and skillCell that name either index are exchanged so they keep
	                // following the moved objects, and the target is then marked as mapping to
	                // itself.
	                for (int col = 0; col < 7; col++)
                    {
                        for (int row = 0; row < 8; row++)
                        {
                            int idx = row * 7 + col;
                            if (cells[idx].state == 5) continue;
                            if (cells[idx].state == 1) continue;
                            
                            if (idx != targetSlots[idx])
                            {
                                // Swaps the data of the target with that of the current cell
                                Unit temp = cells[targetSlots[idx]];
                                cells[targetSlots[idx]] = cells[idx];
                                cells[idx] = temp;
                                
                                // 1. Updates the selection queue
                                for (int k = 0; k < selectionCount; k++)
                                {
                                    if (selectionQueue[k] == idx) selectionQueue[k] = targetSlots[idx];
                                    else if (selectionQueue[k] == targetSlots[idx]) selectionQueue[k] = idx;
                                }

                                // 2. Updates the skill cell (so it keeps pointing at the swapped card)
                                if (skillCell == idx)
                                {
                                    skillCell = targetSlots[idx];
                                }
                                else if (skillCell == targetSlots[idx])
                                {
                                    skillCell = idx;
                                }

                                // Records the target as settled
                                targetSlots[targetSlots[idx]] = targetSlots[idx];
                            }
                        }
                    }
	    
	    // cursorColumnGaps holds the state-1 count of the cursor's column; with cursorRow 5 and
	    // cursorColumnGaps 2 the new row is 7 - (5 - 2) = 4.
	    if (settingsBytes[4] == 1)
	    {
	        cursorRow = 7 - (cursorRow - cursorColumnGaps);
	    }
        String msg = boardFlipped ? stringTable[188] : stringTable[189];
        addPopup(msg, 3, 120, 160);
		
    }

    // --- Slide animation ---

    private static void updateSlide()
    {
        // frame counts the clock ticks since cursorMarkerStart. For example, a step of 0x0300 gives steps
        // 3 and cursorMarkerOffset 18. A step of 0 sets cursorMarkerStart to the clock again, so the next frame
        // counts from zero.
        int frame = clock - cursorMarkerStart;
        int step = lerpCurve(frame, cursorMarkerCurve);
        int steps = step >> 8;
        cursorMarkerOffset = 6 * steps;
        if (step == 0)
            cursorMarkerStart = clock;
    }

    // --- Cursor and input ---

    private static void resetCursor()
    {
        // Column 3 is the middle of the seven columns, on row 0.
        cursorCol = 3;
        cursorRow = 0;
    }

    private static void setCursorIndex(int idx)
    {
        // Splits a cell index into column and row; for example, 38 gives cursorCol 3 and cursorRow 5.
        cursorCol = idx % 7;
        cursorRow = idx / 7;
    }

    private static void moveCursorLeft()
    {
        int idx = cursorRow * 7 + cursorCol;
        // findNextCell receives the row-major index and a direction code, and its result is split
        // back into cursorCol and cursorRow.
        int next = findNextCell(idx, 3);
        cursorCol = next % 7;
        cursorRow = next / 7;
    }

    private static void moveCursorRight()
    {
        int idx = cursorRow * 7 + cursorCol;
        int next = findNextCell(idx, 4);
        cursorCol = next % 7;
        cursorRow = next / 7;
    }

    private static void jumpToFreePile()
    {
        int cur = cursorRow * 7 + cursorCol;
        // Acts only when the board is not empty and the cursor sits on a cell in state 1.
        if (isBoardEmpty() || cells[cur].state != 1)
            return;
        
        // Searches from the cursor row down to row 7.
        int rows = 8 - cursorRow;
        int found = -1;
        int r;
        for (r = 0; r < rows; r++)
        {
            int c;
            // Each row is tried leftward from the cursor column to 0, then rightward from cursorCol + 1
            // to 6, and the first hit wins, so a nearer row always beats a sideways distance. With
            // the cursor at row 2, column 3, the order is (2,3), (2,2), (2,1), (2,0), (2,4),
            // (2,5), (2,6), then row 3.
            for (c = cursorCol; c >= 0; c--)
            {
                int cand = (cursorRow + r) * 7 + c;
                found = findOccupiedNeighbor(cand);
                if (found != -1)
                {
                    break;
                }
            }

            if (found != -1)
                break;

            for (c = cursorCol + 1; c < 7; c++)
            {
                int cand = (cursorRow + r) * 7 + c;
                found = findOccupiedNeighbor(cand);
                if (found != -1)
                {
                    break;
                }
            }

            if (found != -1)
                break;
        }

        // When nothing is found the cursor stays where it is.
        if (found != -1)
        {
            cursorCol = found % 7;
            cursorRow = found / 7;
        }
    }

    // --- Random numbers ---

    private static int nextRandom()
    {
        if (random == null)
            random = new Random();
        // Masking off the sign bit keeps the result in 0 to 2^31-1, so callers using % get
        // non-negative remainders.
        return random.nextInt() & 0x7FFFFFFF;
    }

    private static void startVariantGame(int theme, int level)
    {
        clearMessageStates();
        menuState = 1;
        // variantTable is loaded once and kept; modeIndex and modeLevel are then read from it by
        // theme and level.
        if(variantTable == null) variantTable = loadIntBlock(0, 106, 384, null);
        modeIndex = getVariantMode(theme,level);
        modeLevel = getVariantLevel(theme,level);
        resetScorePending = true;
        challengeMode = true;
        themeIndex = theme;
        challengeLevel = level;   
        exitRequested = true;        
    }
    private static void startLevelGame(int mode, int level)
    {
        clearMessageStates();
        enterScores(mode);
    	resetScorePending = true;
      	challengeMode = false;
        modeIndex = mode;
        modeLevel = level + 1;
        // Starting at the first level clears records[mode + 18].
        if(modeLevel == 1)
        {
        	records[mode + 18] = 0;
        }
        // Both start methods set exitRequested last, after the mode fields are in place.
        exitRequested = true;
    }
    

    private static void initBoard()
    {
        stopClip(4);
        // The loading screen painted while the tables below load draws the backdrop items, so they exist first.
        sceneryItems = new Channel[10];
        for (int i = 0; i < 10; i++)
        {
            sceneryItems[i] = new Channel();
        }
        // The layout tables are loaded only when null and are kept across boards.
        if(modeOneLevels == null) modeOneLevels = loadIntBlock(0, 490, 384, null);
        if(modeTwoLevels == null) modeTwoLevels = loadIntBlock(0, 874, 384, null);
        if(modeThreeLevels == null) modeThreeLevels = loadIntBlock(0, 1258, 384, null);
        if(modeFourLevels == null) modeFourLevels = loadIntBlock(0, 1642, 384, null);
        
        allStagesCleared = false;
        cellX = new int[56];
        cellY = new int[56];
        // Stores each cell's centre: x = column * cellSize + cellSize / 2 and y = row *
        // cellSize + cellSize / 2. With cellSize 28, cell 9 (column 2, row 1) gets x 70 and y
        // 42.
        for (int i = 0; i < 56; i++)
        {
            cellX[i] = i % 7 * cellSize + (cellSize >> 1);
            cellY[i] = i / 7 * cellSize + (cellSize >> 1);
        }
        loadFrameSet(3);
        requestSound(1);
        loadStrings(3);
        cellDrawOrder = new int[56];
        // Bonus play loads frame set 4 + themeIndex, while modes 1 to 3 load sets 10 to 12 and
        // other modes load none.
        if (challengeMode)
        {
            loadFrameSet(4 + themeIndex);
        }
        else
        {
            switch (modeIndex)
            {
            case 1:
                loadFrameSet(10);
                break;
            case 2:
                loadFrameSet(11);
                break;
            case 3:
                loadFrameSet(12);
                break;
            default:
                break;
            }
        }
        needsReset = false;
        // Mode 0 becomes 1 only after the frame choice, so mode 0 gets no mode frame set.
        if (modeIndex == 0)
            modeIndex = 1;
        cells = new Unit[56];
        for (int i = 0; i < 56; i++)
        {
            cells[i] = new Unit();
        }
        incomingRow = new Unit[7];
        for (int i = 0; i < 7; i++)
        {
            incomingRow[i] = new Unit();
        }
        focusCard = -1;
        poolsBuilt = false;
        setGameState(1);
        selectionQueue = new int[56];
        selectionCount = 0;
        // Each -1 in animData marks a path start saved in animIndex, and the previous marker is
        // overwritten with i - prev - 2. For example, [-1,a,b,c,-1,d,e] ends with animData[0] = 2
        // and animData[4] = 1. The table needs at least one -1, or animData[-1] throws, and at
        // most 40 markers.
        if(animData == null)
        {
        	animData = loadIntBlock(0, 2082, 1212, null);
	        animIndex = new int[40];
	        int i;
	        int	prev = -1;
	        int idx = 0;
	        // Records the start of each run ended by -1 and writes its length at the run before
	        for(i = 0; i < animData.length;i++)
	        {
	        	if(animData[i] == -1)
	        	{
	        		if(prev != -1) animData[prev] = i - prev - 2;
	        		animIndex[idx++] = i;
	        		prev  = i;
	        	}
	        }
	        animData[prev] = i - prev - 2;
        }
        if(waveTable == null) waveTable = loadIntBlock(0, 2026, 28, null);
        if(cursorMarkerCurve == null) cursorMarkerCurve = loadIntBlock(0, 2054, 28, null);
        
        columnState = new int[7];
        
		initScenery();
		dialogClosed = false;
        playClip( 7, 1);        
        musicPending = true; 
        
        // startLevel runs only after every board array and table is allocated; the stateFlags
        // entries are set to 2 after it.
        startLevel(false);        
        stateFlags[1857] = 2;
        stateFlags[1957] = 2;
        inputLocked = false;
        stateFlags[1841] = 2;

    }

    
	private static void releaseBoard()
    {
        // Afterwards cells, columns and channels are null, so board methods must not run until
        // initBoard runs again. The flag entries that initBoard set to 2 return to 0.
        cellDrawOrder = null;
        cellX = null;
        cellY = null;
        menuMusicPlaying = false;
        for (int i = 0; i < 56; i++)
            cells[i] = null;
        for (int i = 0; i < 7; i++)
            incomingRow[i] = null;
        for (int i = 0; i < 10; i++)
            sceneryItems[i] = null;
        sceneryItems = null;
        cells = null;
        incomingRow = null;
        
        stateFlags[1857] = 0;
        stateFlags[1957] = 0;
        releaseBuffers();
        stateFlags[1841] = 0;
    }

    private static boolean stepGame()
    {
        // Locked input returns false and changes nothing.
        if (inputLocked)
        {
            return false;
        }
        // A pending reset restarts the level in state 3 instead of advancing the game state;
        // repaintRequested is set on every call that is not locked.
        if(needsReset)
        {
        	setGameState(3);
        	initScenery();
        	startLevel(false);
        	needsReset = false;
        }
        else
        {
        	updateGameState();
        }
        repaintRequested = true;
        return true;
    }

    /*
     * Runs the frame logic and input handling of a tile-matching card game whose whole state lives in
     * static fields shared by every method. updateGameState advances a numbered state machine once per
     * frame: intro states 1 and 3, message states 2 and 4, play state 5, end sequences 6 and 8, and
     * the waiting states 7 and 9. handleAction maps input codes onto the same states and moves the
     * cursor over a 56-cell board laid out seven cells per row. Scoring runs in two steps: awardPoints
     * raises the target score, and updateAnimation then counts animScore up toward it over time.
     * Bonus flags collected during play are turned into achievement entries by applyBonuses, and
     * drawTiledRegion saves and restores the clip rectangle around tiled drawing.
     */

    /*
     * Every field and method is static, so all methods read and write one shared game state, and the
     * order in which a frame calls them decides what each one sees.
     */


	/**
	 * Runs one frame for the current gameState. States 1 and 3 play out their animation until
	 * isFinished, then move to 2 or 4. Those show pending messages and pass to play state 5 when
	 * none is left. States 6 and 8 run the end sequences, and 7 and 9 keep the message dialog
	 * going while waiting for input.
	 */
	private static void updateGameState() {
		switch (gameState) {
			case 1:
				updateScenery();
				updateUnits();
				resolveStates();
				if (isFinished()) {
					setGameState(2);
					return;
				}
				break;
			case 2:
				updateScenery();
				// A message above zero holds this state until handleAction dismisses it; when no
				// message is left the board moves straight into play.
				if (messageId > 0) {
					updateDialogAnimation();
					dialogVisible = true;
					if (dialogClosed) {
						countDialogCloseLoops();
						return;
					}
					break;
				}
				setGameState(5);
				return;
			case 3:
				updateScenery();
				updateUnits();
				resolveStates();
				if (isFinished()) {
					setGameState(4);
					return;
				}
				break;
			case 4:
				updateScenery();
				if (messageId > 0) {
					updateDialogAnimation();
					dialogVisible = true;
					if (dialogClosed) {
						countDialogCloseLoops();
						return;
					}
					break;
				}
				setGameState(5);
				return;
			case 5: {
				// Mode 2 runs its own shorter loop: time-limited clearing with no stuck-board
				// scan, no drag counting and no bottom-row bonuses.
				if (modeIndex == 2) {
					// Once an end delay has started, this waits a full 1000 clock units so its
					// effect can play before the state changes.
					if (endDelayAActive && clock - endDelayAStart > 1000) {
						finishLevel();
						break;
					}
					if (endDelayBActive && clock - endDelayBStart > 1000) {
						setGameState(8);
						break;
					}
					updateScenery();
					if (musicPending) {
						playThemeMusic();
						musicPending = false;
					}
					// The cap stops one long frame from using up a large part of the time limit; a
					// frameDelta of 1200 adds only 300.
					nowTime += frameDelta <= 300 ? frameDelta : 300;
					if (isBoardEmpty() && !endDelayAActive) {
						endDelayAActive = true;
						endDelayAStart = clock;
						startEffect(7);
					}
					// For example, timeLimit 60000, nowTime 55000 and timerStart 5000 leave
					// 10000, which sets timeRunningOut and shows the warning once, guarded by warningShown.
					int timeRemaining = timeLimit - (nowTime - timerStart);
					boolean timeRunningOut = timeRemaining <= 10000;
					if (!warningShown && timeRunningOut) {
						warningShown = true;
						showHurryWarning();
						hidePanels(modeIndex);
					}
					if (timerElapsed() && !endDelayBActive) {
						endDelayBActive = true;
						endDelayBStart = clock;
						startEffect(6);
					}
					int skill;
					// A nonzero selected skill is used only when canUseSkill agrees;
					// otherwise two queued cards are compared, a match advances the turn, and a
					// mismatch resets cascade and clears both targets.
					if ((skill = getSelectedSkill()) != 0) {
						if (canUseSkill(skill)) {
							useSkill(skill);
						}
					} else if (selectionCount >= 2) {
						if (isFirstPairMatch()) {
							resolvePairMatch();
						} else {
							cascade = 0;
							clearTargets(2);
						}
					}
					dropPieces();
					jumpToFreePile();
					updateSlide();
					// The timer stops advancing as soon as either end delay has begun.
					if (!endDelayAActive && !endDelayBActive) {
						updateTimerValue(2);
					}
					resolveStates();
					updateUnits();
					updateAnimation();
					updatePopups();
					updateEmitters();
					return;
				}
				if (endDelayAActive && clock - endDelayAStart > 1000) {
					finishLevel();
					break;
				}
				if (endDelayBActive && clock - endDelayBStart > 1000) {
					setGameState(8);
					break;
				}
				updateScenery();
				if (musicPending) {
					playThemeMusic();
					musicPending = false;
				}
				nowTime += frameDelta <= 300 ? frameDelta : 300;
				// This is true exactly when availableMoves is zero or below; the first time it
				// happens, outOfMovesBonus is earned if the top row still holds cards.
				boolean outOfMoves = availableMoves <= 0;
				if (outOfMoves && !endDelayAActive) {
					if (!isTopRowEmpty()) {
						outOfMovesBonus = true;
					}
					endDelayAActive = true;
					endDelayAStart = clock;
					startEffect(7);
				}
				// The board counts as cleared only when all 56 cells are in state 1, which earns
				// boardClearedBonus and scrolls in new cards.
				boolean boardCleared = true;
				for (int i = 0; i < 56; i++) {
					if (cells[i].state != 1) {
						boardCleared = false;
						break;
					}
				}
				if (!boardCleared) {
					// The board is stuck when no two open cards share a type and no wild card pair is available
					boolean wildSeen = false;
					boolean noPairs = true;
					// An open card of type 1 to 8 looks for a later open card of the same type. A
					// wild cell, whose state and type are both 101 or 102, also counts as a
					// partner when it comes after the card. A wild cell seen earlier lets the next
					// open card end the scan.
					scan: for (int i = 0; i < 56; i++) {
						if (cells[i].state != 1 && cells[i].kind > 0 && cells[i].kind <= 8) {
							int type = cells[i].kind;
							if (wildSeen) {
								noPairs = false;
								break;
							}
							for (int j = i + 1; j < 56; j++) {
								if (cells[j].state != 1 && cells[j].kind == type) {
									noPairs = false;
									break scan;
								}
								if ((cells[j].state == 101 || cells[j].state == 102)
										&& (cells[j].kind == 101 || cells[j].kind == 102)) {
									noPairs = false;
									break scan;
								}
							}
						} else if ((cells[i].state == 101 || cells[i].state == 102)
								&& (cells[i].kind == 101 || cells[i].kind == 102)) {
							wildSeen = true;
						}
					}
					// A stuck board is refilled: mode 3 resets its drag count, other modes restart
					// the timer, and then the board scrolls.
					if (noPairs) {
						if (modeIndex == 3) {
							mode3PickCount = 0;
						} else {
							restartTimer();
						}
						shiftRowsUp();
					}
				} else {
					boardClearedBonus = true;
					if (modeIndex == 3) {
						mode3PickCount = 0;
					} else {
						restartTimer();
					}
					shiftRowsUp();
				}
				// Automatic scrolling is skipped while a choice is pending, while skill 104 is active, or once
				// end delay B has started.
				if (!choicePending && activeSkill != 104 && !endDelayBActive) {
					boolean timerCond = modeIndex != 3 && timerElapsed();
					// For example, with mode3PickLimit 2 a mode3PickCount of 6 triggers, since 6 >> 1 = 3 >=
					// 3, while 5 gives 2 and does not.
					boolean dragCond = modeIndex == 3 && mode3PickCount >> 1 >= mode3PickLimit + 1;
					if (timerCond || dragCond) {
						// An empty top row lets the board scroll; otherwise the level ends through
						// end delay B with panels shown and startEffect(6).
						if (isTopRowEmpty()) {
							if (modeIndex == 3) {
								mode3PickCount = 0;
							}
							shiftRowsUp();
						} else {
							if (choicePending) {
								resolveSelection();
							} else {
								endDelayBActive = true;
								endDelayBStart = clock;
								showPanels();
								startEffect(6);
							}
						}
					}
				}
				// Worked example: mode4CompactInterval 5000, mode4LastCompact 10000 and nowTime 15000 compact the
				// columns and move mode4LastCompact to 15000.
				if (modeIndex == 4) {
					boolean compactDue;
					if (nowTime - mode4LastCompact >= mode4CompactInterval) {
						mode4LastCompact = nowTime;
						compactDue = true;
					} else {
						compactDue = false;
					}
					if (compactDue) {
						compactColumns();
					}
				}
				int skill;
				if ((skill = getSelectedSkill()) != 0) {
					if (canUseSkill(skill)) {
						useSkill(skill);
					}
				} else if (choicePending) {
					// A pending choice stays open for 1000 clock units while every queued card has
					// the same type. It is resolved early once the same-type pairs use up the
					// moves left; for example, 2 moves and 4 matching queued cards give 2 pairs,
					// so 2 - 2 = 0 resolves it.
					if (clock - choiceTimer <= 1000 && allSameType()) {
						if (selectionCount > choiceIndex) {
							beginSelection();
						}
						int movesLeft = availableMoves;
						int pairs;
						if (selectionCount == 0) {
							pairs = 0;
						} else {
							int targetType = cells[selectionQueue[0]].kind;
							int count = 0;
							for (int i = 0; i < selectionCount; i++) {
								if (cells[selectionQueue[i]].kind == targetType) {
									count++;
								}
							}
							pairs = count >> 1;
						}
						if (movesLeft - pairs <= 0) {
							resolveSelection();
						}
					} else {
						resolveSelection();
					}
				} else if (activeSkill != 106 && activeSkill != 107 && selectionCount >= 2) {
					if (isFirstPairMatch() && !choicePending && availableMoves > 1 && activeSkill != 105) {
						beginSelection();
					} else if (isFirstPairMatch() && !choicePending) {
						resolveSelection();
					} else {
						cascade = 0;
						if (activeSkill != 105) {
							clearTargets(2);
						} else {
							dropQueueHead(2);
						}
					}
				}

				// Bonus payout begins only when some bottom-row cell is in state 101 or 102 and
				// holds a type from 201 to 205.
				boolean bonusInBottomRow = false;
				for (int i = 49; i < 56; i++) {
					if ((cells[i].state == 101 || cells[i].state == 102)) {
						if (cells[i].kind == 201 || cells[i].kind == 202
								|| cells[i].kind == 203 || cells[i].kind == 204
								|| cells[i].kind == 205) {
							bonusInBottomRow = true;
							break;
						}
					}
				}
				if (bonusInBottomRow) {
					int pointsType = 0;
					int burstFrame = 0;
					for (int i = 49; i < 56; i++) {
						boolean hit = false;
						// Each special type maps to a points case of awardPoints; for example 0xCB
						// gives pointsType = 12, which pays 1500 and passes burstFrame = 1 to the label.
						switch (cells[i].kind) {
							case 0xC9:
								hit = true;
								pointsType = 0xA;
								burstFrame = 6;
								break;
							case 0xCA:
								hit = true;
								pointsType = 0xB;
								burstFrame = 2;
								break;
							case 0xCB:
								hit = true;
								pointsType = 0xC;
								burstFrame = 1;
								break;
							case 0xCC:
								hit = true;
								pointsType = 0xD;
								burstFrame = 3;
								break;
							case 0xCD:
								hit = true;
								pointsType = 0xE;
								burstFrame = 3;
								break;
							default:
								break;
						}
						if (hit) {
							playClip(20, 1);
							int pts = awardPoints(pointsType, 1);
							specialHitCount++;
							setUnitState(i, 0x67);
							popCellScore(i, pts, burstFrame);
						}
					}
				}
				// updateSkill runs only while activeSkill is nonzero.
				if (activeSkill != 0) {
					updateSkill();
				}
				dropPieces();
				jumpToFreePile();
				updateSlide();
				updateColumns();
				// The mode 1 timer pauses in mode 3, while skill 104 is active, during either end delay and
				// while a choice is pending.
				if (modeIndex != 3 && activeSkill != 104 && !endDelayAActive && !endDelayBActive && !choicePending) {
					updateTimerValue(1);
				}
				resolveStates();
				updateUnits();
				updateAnimation();
				updatePopups();
				updateEmitters();
				updateIconAnim();
				// comboShown lasts only while less than 1000 has passed since choiceTimer.
				if (nowTime - choiceTimer > 1000) {
					comboShown = false;
				}
				return;
			}
			case 6:
				// The level saves and moves to state 7 only after the score count-up has caught up
				// with score and 1000 has passed since end delay A began.
				if (endDelayAActive && animScore == score && clock - endDelayAStart > 1000) {
					saveProgress();
					deleteRecord("quicksave");
					setGameState(7);
					return;
				}
				if (modeIndex != 2) {
					spawnBonusTiles();
					clearHints();
				}
				updateScenery();
				resolveStates();
				updateUnits();
				updateAnimation();
				updatePopups();
				updateEmitters();
				// Mode 2 starts the end delay on the first frame, and other modes wait for
				// checkFullColumn; applyBonuses and updateStats(true) run once, guarded by
				// endDelayAActive.
				if (modeIndex == 2 && !endDelayAActive && !popupsActive) {
					endDelayAActive = true;
					endDelayAStart = clock;
					applyBonuses();
					updateStats(true);
					return;
				}
				if (modeIndex != 2 && checkFullColumn() && !endDelayAActive && !popupsActive) {
					endDelayAActive = true;
					endDelayAStart = clock;
					applyBonuses();
					updateStats(true);
					return;
				}
				break;
			case 7:
				if (messageId > 0) {
					updateDialogAnimation();
					dialogVisible = true;
					if (dialogClosed) {
						countDialogCloseLoops();
					}
				}
				updateScenery();
				return;
			case 8:
				updateScenery();
				resolveStates();
				updateUnits();
				updateAnimation();
				updatePopups();
				updateEmitters();
				clearHints();
				// Outside mode 2 this state waits for isGameWon, then records bonuses and stats,
				// saves, sets entry 54 and moves to state 9, opening the menu when challengeMode is
				// set.
				if (modeIndex != 2 && !isGameWon()) {
					break;
				}
				applyBonuses();
				updateStats(false);
				saveProgress();
				deleteRecord("quicksave");
				eventFlags[54] = 1;
				setGameState(9);
				if (challengeMode) {
					menuState = 1;
					clearMessageStates();
					return;
				}
				break;
			case 9:
				// This waiting state does no play updates; it only keeps the message dialog and
				// particles moving.
				if (messageId > 0) {
					updateDialogAnimation();
					dialogVisible = true;
					if (dialogClosed) {
						countDialogCloseLoops();
					}
				}
				updateScenery();
				break;
			default:
				break;
		}
	}

	/**
	 * Drops the board work arrays and locks input; it runs from releaseBoard and when the player
	 * leaves from state 9, so the arrays must be built again before play resumes.
	 */
	private static void releaseBuffers() {
		dealPool = null;
		colPool = null;
		fullPool = null;
		inputLocked = true;
		columnState = null;
		selectionQueue = null;
	}

	/**
	 * Applies one input action code to the current gameState. States 1, 3, 6 and 8 ignore input,
	 * the message states dismiss on codes 6, 7 and 9, and play state 5 moves the cursor and picks
	 * cells.
	 */
	private static void handleAction(int action) {
		boolean handled = false;
		switch (gameState) {
			case 1:
				return;
			case 2:
				switch (action) {
					case 6:
					case 7:
						handled = true;
						break;
					case 9:
						handled = true;
						break;
					default:
						break;
				}
				// When dialogOpening is set, dismissing only sets dialogInstant. Otherwise
				// the message entry is cleared and the next one is fetched; if none is left, the
				// next frame sees messageId at zero or below and enters state 5.
				if (handled) {
					if (messageId > 0) {
						if (dialogOpening) {
							dialogInstant = true;
							return;
						}
						eventFlags[messageId] = 0;
						if ((messageId = findPendingIndex()) > 0) {
							showEventMessage(messageId);
							return;
						}
						break;
					}
					setGameState(5);
					return;
				}
				break;
			case 3:
				return;
			case 4:
				switch (action) {
					case 6:
					case 7:
						handled = true;
						break;
					case 9:
						handled = true;
						break;
					default:
						break;
				}
				if (handled) {
					if (messageId > 0) {
						if (dialogOpening) {
							dialogInstant = true;
							return;
						}
						eventFlags[messageId] = 0;
						if ((messageId = findPendingIndex()) > 0) {
							showEventMessage(messageId);
							return;
						}
						break;
					}
					setGameState(5);
					return;
				}
				break;
			case 5:
				// Input is ignored once either end delay has started, so the board cannot change
				// while the level is closing.
				if (!endDelayAActive && !endDelayBActive) {
					switch (action) {
						case 2: {
							cursorMarkerActive = false;
							// findNextCell works on the linear index, which is split back into
							// column and row; a result of 23 gives cursorCol 2 and cursorRow 3.
							int next = findNextCell(cursorRow * 7 + cursorCol, 1);
							cursorCol = next % 7;
							cursorRow = next / 7;
							break;
						}
						case 3: {
							cursorMarkerActive = false;
							int next = findNextCell(cursorRow * 7 + cursorCol, 2);
							cursorCol = next % 7;
							cursorRow = next / 7;
							break;
						}
						case 4:
							cursorMarkerActive = false;
							// Mode 4 with boardFlipped swaps the left and right actions.
							if (modeIndex == 4 && boardFlipped) {
								moveCursorRight();
							} else {
								moveCursorLeft();
							}
							break;
						case 5:
							cursorMarkerActive = false;
							if (modeIndex == 4 && boardFlipped) {
								moveCursorLeft();
							} else {
								moveCursorRight();
							}
							break;
						case 6: {
							cursorMarkerActive = false;
							int idx = cursorCellIndex();
							// Only indices inside the 56-cell board select and process a unit; in
							// mode 3, picking a card of type 1 to 8 also counts toward the scroll
							// trigger.
							if (idx >= 0 && idx < 56) {
								setCursorIndex(idx);
								processUnit(idx);
							}
							if (modeIndex == 3 && idx != -1 && cells[idx].kind > 0 && cells[idx].kind <= 8
									&& activeSkill != 106 && activeSkill != 107) {
								mode3PickCount++;
							}
							break;
						}
						case 7: {
							cursorMarkerActive = false;
							int idx;
							// Action 7 acts only when the cell under the cursor equals focusCard,
							// and cells already in state 1 are skipped.
							if ((idx = cursorCellIndex()) == focusCard) {
								if (idx >= 0 && idx < 56 && cells[idx].state != 1) {
									setCursorIndex(idx);
									processUnit(idx);
								}
								if (modeIndex == 3 && idx != -1 && cells[idx].kind > 0 && cells[idx].kind <= 8
										&& activeSkill != 106 && activeSkill != 107) {
									mode3PickCount++;
								}
							}
							break;
						}
						case 9:
							// In mode 2 action 9 does nothing; elsewhere it scrolls if the top row
							// is empty and otherwise starts end delay B, which ends the level
							// after 1000.
							if (modeIndex != 2) {
								if (isTopRowEmpty()) {
									shiftRowsUp();
									if (modeIndex == 3) {
										mode3PickCount = 0;
									} else {
										restartTimer();
									}
								} else {
									endDelayBActive = true;
									endDelayBStart = clock;
								}
							}
							break;
						default:
							break;
					}
				}
				break;
			case 6:
				return;
			case 7:
				switch (action) {
					case 6:
					case 7:
						handled = true;
						break;
					case 9:
						// In mode 4, message 55 restarts the level directly instead of being
						// dismissed.
						if (modeIndex == 4 && messageId == 55) {
							startLevel();
							break;
						}
						handled = true;
						break;
					default:
						break;
				}
				if (handled) {
					if (messageId > 0) {
						if (dialogOpening) {
							dialogInstant = true;
							return;
						}
						eventFlags[messageId] = 0;
						if ((messageId = findPendingIndex()) > 0) {
							showEventMessage(messageId);
						}
					}
					// With no message pending, the game either stops at the final stage, leaving
					// only when allStagesCleared is set, or moves to the next stage and starts it.
					if (messageId < 0) {
						if (challengeMode && challengeLevel == 7) {
							if (allStagesCleared) {
								saveHighScore(true);
							}
							inputLocked = true;
							return;
						}
						// The very first stage ends here until the tutorial has been seen
						if ((themeIndex << 3) + challengeLevel + 1 == 1 && !unlocked) {
							inputLocked = true;
							return;
						}
						if (challengeMode) {
							challengeLevel++;
							modeIndex = getVariantMode(themeIndex, challengeLevel);
							modeLevel = getVariantLevel(themeIndex, challengeLevel);
						}
						startLevel();
						return;
					}
				}
				break;
			case 8:
				return;
			case 9:
				switch (action) {
					case 6:
					case 7:
						handled = true;
						break;
					case 9:
						if (messageId == 55) {
							// Message 55 here restarts the level with the mode's starting score
							// taken from records.
							score = records[18 + modeIndex];
							startLevel();
							break;
						}
						handled = true;
						break;
					default:
						break;
				}
				if (handled) {
					if (messageId > 0) {
						if (dialogOpening) {
							dialogInstant = true;
							return;
						}
						eventFlags[messageId] = 0;
						if ((messageId = findPendingIndex()) > 0) {
							showEventMessage(messageId);
						}
					}
					// Once no message is pending, the game is left and the buffers dropped, and
					// input stays locked when challengeMode is set.
					if (messageId < 0) {
						saveHighScore(true);
						releaseBuffers();
						if (challengeMode) {
							inputLocked = true;
						}
					}
				}
				if (action == 10 && messageId == 55) {
					saveHighScore(true);
					releaseBuffers();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Moves animScore toward score in whole steps of 10 for every 10 clock units elapsed. Time
	 * under 10 keeps building until a step fits, and the remainder is dropped when animTime
	 * resets. For example, animScore 1000 and 37 units elapsed give 1030; once the step would pass
	 * score, animScore snaps to it.
	 */
	private static void updateAnimation() {
		if (animScore == score) {
			return;
		}
		int elapsed = clock - animTime;
		int steps = elapsed / 10;
		int increase = steps * 10;
		if (steps > 0) {
			if (animScore + increase > score) {
				animScore = score;
			} else {
				animScore += increase;
			}
			animTime = clock;
		}
	}

	/**
	 * Types 1 to 3 scale the par values by count, types 10 to 14 pay fixed amounts, and any other
	 * type adds nothing. For example, type 0xB with count 2 adds 1500. The amount goes into
	 * score and is returned, and animTime restarts so updateAnimation counts up from this
	 * moment.
	 */
	private static int awardPoints(int type, int count) {
		int delta = 0;
		switch (type) {
			case 1:
				delta += par * count;
				break;
			case 2:
				delta += parSecondary * count;
				break;
			case 3:
				delta += parTertiary * count;
				break;
			case 0xA:
				delta += count * 250;
				break;
			case 0xB:
				delta += count * 750;
				break;
			case 0xC:
				delta += count * 1500;
				break;
			case 0xD:
				delta += count * 3000;
				break;
			case 0xE:
				delta += count * 5000;
				break;
			default:
				break;
		}
		score += delta;
		animTime = clock;
		return delta;
	}

	/**
	 * Clears every flag and counter that applyBonuses later checks, so one level's bonuses do not
	 * carry into the next.
	 */
	private static void resetBonuses() {
		boardClearedBonus = false;
		outOfMovesBonus = false;
		mode1Cleared = false;
		mode2Cleared = false;
		mode3Cleared = false;
		mode4Cleared = false;
		finalStageCleared = false;
		bigMatch = false;
		queuedCellCount = 0;
		specialHitCount = 0;
		typeTwoMatches = 0;
		typeOneMatches = 0;
		typeThreeMatches = 0;
	}

	/**
	 * Check i sets eventFlags[13 + i] when addPoints accepts its value: boolean bonuses
	 * pass 1 only when earned, and counters pass their count. Check 11 also sets allStagesCleared,
	 * which state 7 needs before the game can be left at the final stage. Entries are only ever
	 * set here, never cleared.
	 */
	private static void applyBonuses() {
		for (int i = 0; i < 13; i++) {
			switch (i) {
				case 0:
					if (boardClearedBonus && addPoints(i, 1)) {
						eventFlags[13] = 1;
					}
					break;
				case 1:
					if (addPoints(i, queuedCellCount)) {
						eventFlags[14] = 1;
					}
					break;
				case 2:
					if (outOfMovesBonus && addPoints(i, 1)) {
						eventFlags[15] = 1;
					}
					break;
				case 3:
					if (mode1Cleared && addPoints(i, 1)) {
						eventFlags[16] = 1;
					}
					break;
				case 4:
					if (addPoints(i, specialHitCount)) {
						eventFlags[17] = 1;
					}
					break;
				case 5:
					if (mode2Cleared && addPoints(i, 1)) {
						eventFlags[18] = 1;
					}
					break;
				case 6:
					if (mode3Cleared && addPoints(i, 1)) {
						eventFlags[19] = 1;
					}
					break;
				case 7:
					if (mode4Cleared && addPoints(i, 1)) {
						eventFlags[20] = 1;
					}
					break;
				case 8:
					if (addPoints(i, typeTwoMatches)) {
						eventFlags[21] = 1;
					}
					break;
				case 9:
					if (addPoints(i, typeOneMatches)) {
						eventFlags[22] = 1;
					}
					break;
				case 10:
					if (addPoints(i, typeThreeMatches)) {
						eventFlags[23] = 1;
					}
					break;
				case 11:
					if (finalStageCleared && addPoints(i, 1)) {
						allStagesCleared = true;
						eventFlags[24] = 1;
					}
					break;
				case 12:
					if (bigMatch && addPoints(i, 1)) {
						eventFlags[25] = 1;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Sets slideOffset from the curve chosen by slidePhase, read at slideTime: 0 uses
	 * slideOutCurve, 1 uses slideInCurve and 2 uses settleCurve. slideSettled is set only for phase 2 with
	 * curveState 2, and an unknown phase leaves slideOffset at 0.
	 */
	private static void computeLayout() {
		updateLayout();
		slideOffset = 0;
		slideSettled = false;
		switch (slidePhase) {
			case 0:
				slideOffset = lerpCurve(slideTime, slideOutCurve);
				break;
			case 1:
				slideOffset = lerpCurve(slideTime, slideInCurve);
				break;
			case 2:
				slideOffset = lerpCurve(slideTime, settleCurve);
				if (curveState == 2) {
					slideSettled = true;
				}
				break;
			default:
				break;
		}
	}

	private static void drawRegion(int x, int y, int w, int h, int frameId) {
		drawTiledRegion(x, y, w, h, frameId, false);
	}

	/**
	 * Fills the region with frame frameId, placing tiles from the top-left corner at intervals of the
	 * frame's width and height while the clip trims the last row and column. For example, w 50
	 * with 16-wide frames draws at x, x + 16, x + 32 and x + 48, and only 2 pixels of the last one
	 * show. With keepClipY the old vertical clip is kept, and the saved clip is restored at the
	 * end.
	 */
	private static void drawTiledRegion(int x, int y, int w, int h, int frameId, boolean keepClipY) {
		int oldX = clipX;
		int oldY = clipY;
		int oldW = clipWidth;
		int oldH = clipHeight;

		if (keepClipY) {
			setClip(x, oldY, w, oldH);
		} else {
			setClip(x, y, w, h);
		}

		for (int i = x; i < x + w; i += getFrameWidth(frameId)) {
			for (int j = y; j < y + h; j += getFrameHeight(frameId)) {
				drawFrame(frameId, i, j, 0, 0);
			}
		}
		setClip(oldX, oldY, oldW, oldH);
	}

	private static void setViewOffset(int offset) {
		scrollGoal = offset;
	}

	// The angle is kept in 22.10 fixed point and wrapped into [0, 30)
	private static void advanceWheelAngle(int rate) {
		// 30720 is 30 << 10, so one pass subtracts or adds exactly a full turn; for example 30208
		// (29.5) plus 1024 gives 31232, whose integer part 30 wraps it to 512 (0.5).
		if ((wheelAngle += rate * frameDelta) >> 10 >= 30) {
			wheelAngle -= 30720;
		}
		// A large negative value gets two corrections: -31000 has integer part -31, becomes -280
		// here, and then, with integer part -1, ends at 30440 below.
		if (wheelAngle >> 10 <= -30) {
			wheelAngle += 30720;
		}
		if (wheelAngle >> 10 < 0) {
			wheelAngle += 30720;
		}
	}
}
