/*
 * Static screen logic for a game canvas. It paints a gradient or a layered scrolling scene with a
 * rotating spoked wheel, lays out carousel-style choice sprites, answers menu events, and keeps
 * progress in a record store. Almost every method picks its behavior from the current screen id,
 * which is actionQueue[stackTop] when hasFocus is set and stackTop is non-negative, otherwise 0. A
 * move starts in moveSelection and beginDrag, then advances each frame in updateLayout. Progress
 * is auxBuffer (58 bytes) followed by bestScores (79 ints); saveProgress writes them and
 * loadProgress reads them back in that order.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * All state is static, so every canvas instance shares one set of screen, layout and save fields,
 * and the helpers can be called without an instance.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] chunkTable;
    private static int chunkOffset;
    private static int chunkLength;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static int fontStyle;
    private static Player audioPlayer;
    private static int frameInterval = 100;
    private static Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static int frameCount;
    private static int lastFrameTime;
    private static int keyState;
    private static int frameDelta;
    private static boolean paused;
    private static int pointerX;
    private static int pointerY;
    private static int pointerState;
    private static int[] keyCodes;
    private static int keyRepeat;
    /**
     * Text indexed by fixed offsets: item names start at 120, end-screen titles at 97, and entries
     * 52, 95 and 133 serve as format templates or prefixes.
     */
    private static String[] stringTable = new String[194];
    private static boolean[] stateFlags = new boolean[111];
    private static Graphics graphics;
    private static ByteArrayOutputStream saveBuffer1;
    private static DataOutputStream saveStream;
    private static ByteArrayInputStream loadStream;
    private static DataInputStream dataSource;
    private static boolean easyMode;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean paintPending;
    private static int messageTimer;
    private static boolean dialogOpen4;
    private static boolean exitRequested;
    private static boolean dialogOpen3;
    private static boolean hasFocus;
    /**
     * Screen stack: stackTop indexes the live entry, and a negative stackTop (or no focus) makes
     * every screen switch fall back to screen 0.
     */
    private static int[] actionQueue = new int[5];
    private static int stackTop;
    private static int cursorX;
    private static int cursorY;
    private static int cursorSpeed;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragTime;
    private static int selectedIndex;
    private static int scrollWait;
    private static int scrollTimer;
    private static int animTimer;
    private static int animPhase;
    private static int animFrame;
    private static Sprite[] sprites2;
    private static int spriteCount;
    private static int[] fallbackIds;
    private static String[] scoreNames;
    /**
     * Capacity 250 and 80; both fields are static, so the arrays exist before any method runs.
     */
    private static short[] itemFlagTable = new short[250];
    private static short[] itemOps = new short[80];
    private static String promptText;
    private static int boardX;
    private static int boardY;
    private static int boardWidth;
    private static int boardHeight;
    private static int bonusCount;
    private static String pauseMsg;
    private static String label;
    private static boolean hasBonus;
    private static int bonusSlot;
    private static int modeIndex;
    /**
     * Persistent byte flags. Index 0 is the open-slot count, itemID + 1 holds per-item unlock
     * flags, and 9 to 12 hold the values behind getSaveValue and setSaveValue.
     */
    private static byte[] auxBuffer;
    /**
     * Persistent ints. Entries 0 to 12 are item points capped by itemCost, 22 + diff are unlock
     * flags, and 30 to 78 are summed by totalPoints.
     */
    private static int[] bestScores;
    /**
     * Read with a 512-step index per full turn, and the product is shifted right by 10, so entries
     * act as 10-bit fixed-point sine values.
     */
    private static short[] sineTable;
    private static byte difficulty;
    private static int menuState;
    private static boolean introShown;
    private static int backScreen;
    private static boolean hasShownHint;
    private static int scrollTarget;
    private static int cursorOut;
    private static int idleTimer;
    private static int wheelAngle;
    private static int scrollOffset;
    private static int panelOffset;
    private static int limit;
    private static int anchor;
    private static int lastChoice;
    private static int choiceSlot;
    private static boolean isLevelWon;
    private static int layoutMode;
    private static int layoutType;
    private static int pendingChoice;
    private static int slideAmount;
    private static int equipSlot;
    private static int currentSlot;
    private static int confirmedChoice;
    private static int choiceCursor;
    private static boolean bonusRunning;
    private static boolean helpVisible;
    private static int[] sceneryPoints;
    private static boolean inputLocked;
    private static boolean needsReset;

    // Fills triangular wedges around (cx, cy), rotated by wheelAngle
    private static void drawSpokes(int cx, int cy, int r, int th0, int th1, int color) {
        graphics.setColor(color);
        // t is in degrees offset by wheelAngle / 1024. Each wedge spans 15 degrees with a
        // 30-degree step, so exactly half of the arc is filled.
        for (int t = th0 + (wheelAngle >> 10); t <= th1 + (wheelAngle >> 10); t += 30) {
            int it = t;
            // Maps degrees to the 512-step table, with +90 giving cosine. For t = 0: (90 << 10) /
            // 360 = 256, then << 9 >> 10 gives index 128, a quarter of the table.
            int idx0 = (t + 90 << 10) / 360 << 9 >> 10;
            int x0 = cx + (sineTable[idx0 % 512] * r >> 10);
            int idx1 = (it << 10) / 360 << 9 >> 10;
            int y0 = sineTable[idx1 % 512] * r >> 10;
            int next;
            int idx2 = ((next = it + 15) + 90 << 10) / 360 << 9 >> 10;
            int x1 = cx + (sineTable[idx2 % 512] * r >> 10);
            int idx3 = (next << 10) / 360 << 9 >> 10;
            int y1 = sineTable[idx3 % 512] * r >> 10;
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
     * table[0] is the segment width in posInc units, and table[1..] are the samples. numPieces is
     * the 16.16 reciprocal of that width. layoutMode reports where posInc fell: -1 before the
     * start, 0 inside, 2 at or past the end. Example with {256, 0, 100, 300} and posInc 384:
     * numPieces 256, pos = 1 + 1 = 2, t = 128 * 256 = 32768, result 100 + (200 * 32768 >> 16) =
     * 200.
     */
    private static int lerpCurve(int posInc, int[] table) {
        int numPieces = 65536 / table[0];
        if (posInc < 0) {
            layoutMode = -1;
            return table[1];
        } else if (posInc >= (table.length - 2) * table[0]) {
            layoutMode = 2;
            return table[table.length - 1];
        }
        layoutMode = 0;
        int pos = (posInc * numPieces >> 16) + 1;
        int t = ((posInc - (pos - 1) * table[0]) * numPieces);
        return table[pos] + ((table[pos + 1] - table[pos]) * t >> 16);
    }

    private static void renderHeader() {
        // Current screen: top of the action stack, or 0 when none
        switch (hasFocus && stackTop >= 0 ? actionQueue[stackTop] : 0) {
            case 0:
                // Screen 0 draws only this centred image and returns. Screens 22 and 23 get the
                // title bar instead.
                drawImage(543, 120, 10, Graphics.TOP | Graphics.HCENTER, 0);
                return;
            case 22:
            case 23:
                drawTitleBar();
                break;
            default:
                break;
        }
    }

    /**
     * Sets up a slide: choiceSlot carries the direction sign (1 right, -1 left from
     * moveSelection), and pendingChoice is the target. Restarting layoutType at 0 makes
     * updateLayout copy pendingChoice into limit when the first phase ends.
     */
    private static void beginDrag(int who, int direction) {
        lastChoice = 0;
        choiceSlot = who;
        pendingChoice = direction;
        layoutMode = 0;
        layoutType = 0;
    }

    /**
     * Rebuilds the sprite set for the screen now on top of the stack. limit and anchor are both
     * set to newSlot so the display and the selection start in agreement.
     */
    private static void handleTransition(int newSlot) {
        switch (hasFocus && stackTop >= 0 ? actionQueue[stackTop] : 0) {
            case 14:
                setupSprites();

                // Sprite 2 is the centre item and is marked active. Sprites 0 and 1 sit at the
                // left and right edges and are pushed behind it.
                addSprite(2, "", 5, 3, 0, 0, 0, 0);
                markActive(2, true);
                addSprite(0, "", 5, 3, 0, 0, 0, 0);
                moveToBack(0);
                addSprite(1, "", 5, 3, 0, 0, 0, 0);
                moveToBack(1);

                // lastChoice grows by frameDelta each frame, so starting at -300 delays the first
                // phase by 300 units. layoutType 1 means that phase ends in the idle state 2, not
                // in a commit.
                lastChoice = -300;
                layoutMode = -1;
                layoutType = 1;
                isLevelWon = false;
                choiceSlot = 1;
                limit = newSlot;
                anchor = newSlot;

                updateLayout();
                return;
            case 22:
            case 24:
                setupSprites();

                if ((hasFocus && stackTop >= 0 ? actionQueue[stackTop] : 0) == 24) {
                    addSprite(2, "", 5, 3, 0, 0, 0, 0);
                } else {
                    addSprite(2, "", 5, 33, 0, 0, 0, 0);
                }

                markActive(2, true);
                addSprite(0, "", 5, 3, 0, 0, 0, 0);
                moveToBack(0);
                addSprite(1, "", 5, 3, 0, 0, 0, 0);
                moveToBack(1);
                addSprite(11, "", 5, 3, 0, 0, 0, 0);
                moveToBack(11);
                addSprite(12, "", 5, 3, 0, 0, 0, 0);
                moveToBack(12);

                // A won level keeps the running layout phase instead of restarting the entry
                // delay.
                if (!isLevelWon) {
                    lastChoice = -300;
                    layoutMode = -1;
                    layoutType = 1;
                }

                isLevelWon = false;
                choiceSlot = 1;
                limit = newSlot;
                anchor = newSlot;
                return;
            case 23:
                {
                    setupSprites();
                    addSprite(2, "", 5, 33, 0, 0, 0, 0);
                    int first = 0;
                    int second = 2;
                    int index;
                    // Sprite 2 only switches to state 7 if it is currently active, so repeating
                    // this transition does not set the state twice.
                    if ((index = findSpriteIndex(2)) >= 0 && sprites2[index].active) {
                        sprites2[index].active = false;
                        int state = 7;
                        int target = index;
                        setSpriteState(index, state, false);
                        refreshSprites();
                    }
                    addSprite(11, "", 5, 3, 0, 0, 0, 0);
                    moveToBack(11);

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
                        moveToBack(i + 3);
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
        drawImage(559, x + (w >> 1), y + (h >> 1), Graphics.VCENTER | Graphics.HCENTER, 0);
        drawImage(564 + (which - 3) % 4, x + (w >> 1), y + (h >> 1), Graphics.VCENTER | Graphics.HCENTER, 0);
        drawImage(which + 551 - 3, x + w - (w >> 3), y + (h >> 3), Graphics.TOP | Graphics.RIGHT, 0);
    }

    /**
     * Places sprites for the current screen, then advances the layout phase. The centre x is 120 -
     * choiceSlot * (120 * slideAmount >> 8); for slideAmount 128 and choiceSlot 1 that gives 60.
     */
    private static void updateLayout() {
        switch (hasFocus && stackTop >= 0 ? actionQueue[stackTop] : 0) {
            case 14:
                setSpritePosition(2, 120 - choiceSlot * (120 * slideAmount >> 8),
                        0 + (boardHeight >> 1) + layoutHeight() + scaledScroll(9), boardWidth, boardHeight);
                setSpritePosition(0, 20, 0 + scaledScroll(9) + 10 + 13, 20, 27);
                setSpritePosition(1, 220, 0 + scaledScroll(9) + 10 + 13, 20, 27);
                break;
            case 22:
                {
                    int y = 541 + scaledScroll(9);
                    setSpritePosition(0, 15, y, 20, 27);
                    setSpritePosition(1, 225, y, 20, 27);
                    setSpritePosition(2, 120 - choiceSlot * (120 * slideAmount >> 8), y + 42, 81, 85);
                    break;
                }
            case 23:
                {
                    // Screen 23 never slides, so slideAmount is forced to 0 and sprite 2 stays at
                    // x 120.
                    slideAmount = 0;
                    int y = 541 + scaledScroll(9);
                    setSpritePosition(2, 120 - choiceSlot * (120 * slideAmount >> 8), y + 42, 81, 85);
                    int row = 2;
                    for (int i = 0; i < 8; i++) {
                        int col = i;
                        if (i >= 4) {
                            row = 1;
                            col = i - 4;
                        }
                        setSpritePosition(i + 3, 57 + col * 42, 722 + scaledScroll(9) - row * 43, 38, 38);
                        moveToBack(i + 3);
                    }
                    break;
                }
            case 24:
                {
                    int x = 120 - choiceSlot * (120 * slideAmount >> 8);
                    int y = 0 + scaledScroll(9) + (320 - fontMetric(4) - (1200 * fontMetric(5) >> 10) >> 1);
                    // A fully earned item (points at or above its cost) uses its own frame size
                    // from image 69 + limit; otherwise a fixed 78x67 box.
                    if (bestScores[0 + limit] >= itemCost(limit)) {
                        setSpritePosition(2, x, y, getFrameWidth(69 + limit), getFrameHeight(69 + limit));
                    } else {
                        setSpritePosition(2, x, y, 78, 67);
                    }
                    setSpritePosition(0, 15, y, 20, 27);
                    setSpritePosition(1, 225, y, 20, 27);
                    break;
                }
            default:
                break;
        }

        // layoutMode 2 marks the end of a phase. Phase 0 commits pendingChoice to limit, and on
        // screen 14 it also opens the end screen for anchor. Phase 1 goes idle as phase 2.
        // Returning here skips the lastChoice increment for that frame.
        if (layoutMode == 2) {
            switch (layoutType) {
                case 0:
                    limit = pendingChoice;
                    layoutType = 1;
                    lastChoice = 0;
                    layoutMode = 0;

                    if ((hasFocus && stackTop >= 0 ? actionQueue[stackTop] : 0) == 14) {
                        showEndScreen(anchor);
                        return;
                    }
                    break;
                case 1:
                    layoutType = 2;
                    lastChoice = 0;
                    layoutMode = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        lastChoice += frameDelta;
    }

    /**
     * Acts only when idle, meaning layoutMode 2 and layoutType 2, so a move cannot start
     * mid-slide. Right is tried first. A press that leaves anchor unchanged falls through to the
     * left check, and the method returns true only when anchor actually moves.
     */
    private static boolean moveSelection(boolean left, boolean right) {
        if (layoutMode == 2 && layoutType == 2) {
            if (right) {
                triggerSprite(2, 1);

                int e = anchor;
                equipSlot = 0;
                int next;
                switch (hasFocus && stackTop >= 0 ? actionQueue[stackTop] : 0) {
                    // Screen 14 wraps over five entries. Screen 22 clamps at 5. Screen 24 runs up
                    // to 12 and then falls into default, wrapping to 0.
                    case 14:
                        next = (e + 1) % 5;
                        break;
                    case 22:
                        equipSlot = 5;
                        e++;
                        next = e > equipSlot ? equipSlot : e;
                        break;
                    case 24:
                        equipSlot = 12;
                        e++;
                        if (e <= equipSlot) {
                            next = e;
                            break;
                        }
                    default:
                        next = 0;
                        break;
                }
                int target = next;
                if (anchor != target) {
                    anchor = target;
                    beginDrag(1, target);
                    return true;
                }
            }
            if (left) {
                triggerSprite(2, 1);

                int e = anchor;
                int next;
                switch (hasFocus && stackTop >= 0 ? actionQueue[stackTop] : 0) {
                    case 14:
                        if (--e < 0) {
                            e = 4;
                        }
                        next = e;
                        break;
                    // At 0, screen 22 falls into default and gets 0 again, so anchor stays put and
                    // no drag starts. Screen 14 wraps to 4, and screen 24 wraps to 12.
                    case 22:
                        if (--e >= 0) {
                            next = e;
                            break;
                        }
                    default:
                        next = 0;
                        break;
                    case 24:
                        equipSlot = 12;
                        next = --e < 0 ? equipSlot : e;
                        break;
                }
                int target = next;
                if (anchor != target) {
                    anchor = target;
                    beginDrag(-1, target);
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
        String item;
        if (itemCost(confirmedChoice) > 1) {
            String[] args = {"" + stringTable[120 + confirmedChoice],
                    "" + bestScores[0 + confirmedChoice],
                    "" + itemCost(confirmedChoice)};
            item = formatText(stringTable[133], args);
        } else {
            item = stringTable[120 + confirmedChoice];
        }

        // Same vertical-centring formula that updateLayout uses for screen 24, here taken as the
        // first coordinate for the label box.
        int x = 0 + scaledScroll(9) + (320 - fontMetric(4) - (1200 * fontMetric(5) >> 10) >> 1);
        int y = 320 - layoutHeight() - x - 40 - 27;

        showLabelBox(4, "" + item, 120,
                x - 33 + (fontMetric(4) >> 1),
                180, y, 0, 0, 15, true);
    }

    /**
     * Loads the score list for who, shows it in one label box, then calls clearScores once the
     * text is built. Entry 4 uses its title alone; the others get the prefix from entry 95.
     */
    private static void showEndScreen(int who) {
        loadScores(who);

        StringBuffer ss = new StringBuffer();

        String title;
        if (who == 4) {
            title = stringTable[who + 97];
        } else {
            title = stringTable[95] + " " + stringTable[who + 97];
        }

        ss.append(title);
        ss.append('\n');
        ss.append('\n');

        // Ten lines, each formatted by template 52 from a marker string, scoreNames[i] and the
        // value fallbackIds[i].
        for (int i = 0; i < 10; i++) {
            String score = "" + fallbackIds[i + 10];
            String name = scoreNames[i];
            score = "" + fallbackIds[i];

            ss.append(formatText(stringTable[52], new String[]{
                    "\u0019" + (i + 100) + ":",
                    "" + name,
                    "" + score}));
        }

        showLabelBox(4, ss.toString(), -240, -320,
                180, 320 - (layoutHeight() << 1), 0, 0, 15, true);

        clearScores();
    }

    /**
     * Screens 14 and 24 wrap, so they can always advance. Screen 23 blocks while findPendingIndex
     * reports a pending entry and allows cursors 0 to 6. Screen 22 compares anchor with 5, and
     * other screens compare it with whatever equipSlot holds.
     */
    private static boolean canAdvance() {
        switch (hasFocus && stackTop >= 0 ? actionQueue[stackTop] : 0) {
            case 14:
            case 24:
                return true;
            case 22:
                equipSlot = 5;
                break;
            case 23:
                if (findPendingIndex() != -1) {
                    return false;
                }
                if (choiceCursor < 7) {
                    return true;
                }
                return false;
            default:
                break;
        }

        if (anchor < equipSlot) {
            return true;
        }

        return false;
    }

    /**
     * Mirror of canAdvance. Screen 22 needs anchor above 0, and screen 23 needs choiceCursor above
     * 0 with nothing pending.
     */
    private static boolean canRetreat() {
        switch (hasFocus && stackTop >= 0 ? actionQueue[stackTop] : 0) {
            case 14:
            case 24:
                return true;
            case 22:
                if (anchor > 0) {
                    return true;
                }
                break;
            case 23:
                if (findPendingIndex() != -1) {
                    return false;
                }
                if (choiceCursor > 0) {
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Parallax shift: the 10-bit fixed-point scroll is divided by the layer factor x, so larger x
     * moves less. scrollTarget 92160 with x = 9 gives 10240 >> 10 = 10 pixels.
     */
    private static int scaledScroll(int x) {
        return (scrollTarget / x) >> 10;
    }

    private static void enterLevel(int which) {
        menuState = 4;
        confirmedChoice = which;
        clearMessageStates();
    }

    /**
     * Stores i - 1 as the screen to return to.
     */
    private static void enterScores(int i) {
        menuState = 3;
        backScreen = i - 1;
        clearMessageStates();
    }

    /**
     * One-time flag. It saves and returns true only on the call that first sets the slot; later
     * calls change nothing and return false.
     */
    private static boolean claimSlot(int which) {
        if (auxBuffer[which] == 0) {
            auxBuffer[which] = 1;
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
     * auxBuffer[0] counts the open slots. While bonusRunning one fewer is open, and diff 7 stays
     * closed until the hint has been shown. A slot past the count is still usable when
     * bestScores[22 + diff] equals 1.
     */
    private static boolean canUseSlot(int which, int diff) {
        int totalSlots = auxBuffer[0];

        if (bonusRunning) {
            totalSlots--;
            if (diff == 7 && !hasShownHint) {
                return false;
            }
        }

        if (which < (totalSlots)) {
            return true;
        } else if (bestScores[diff + 22] == 1) {
            return true;
        }

        return false;

    }

    /**
     * Returns true only on the call that reaches the cap. With cost 50, adding 10 at 45 gives 55,
     * which is clamped to 50 and returns true; the next call finds exactly 50 and returns false at
     * once.
     */
    private static boolean addPoints(int id, int score) {
        if (bestScores[id + 0] == itemCost(id)) {
            return false;
        }

        bestScores[id + 0] += score;

        if (bestScores[id + 0] >= itemCost(id)) {
            bestScores[id + 0] = itemCost(id);
            return true;
        }

        return false;
    }

    private static boolean isUnlocked(int which, int itemID) {
        if (which < auxBuffer[0]) {
            return true;
        }

        if (auxBuffer[itemID + 1] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Sums the 49 entries at indices 30 to 78.
     */
    private static int totalPoints() {
        int count = 0;
        for (int i = 30; i < 79; i++) {
            count += bestScores[i];
        }
        return count;
    }

    /**
     * Maps which 1 to 4 onto auxBuffer 9 to 12; any other value reads auxBuffer[0].
     */
    private static int getSaveValue(int which) {
        int ri = 0;

        switch (which) {
            case 1:
                ri = 9;
                break;
            case 2:
                ri = 10;
                break;
            case 3:
                ri = 11;
                break;
            case 4:
                ri = 12;
                break;
        }
        return auxBuffer[ri];
    }

    private static int setSaveValue(int which, int v) {
        int ri = 0;

        switch (which) {
            case 1:
                ri = 9;
                break;
            case 2:
                ri = 10;
                break;
            case 3:
                ri = 11;
                break;
            case 4:
                ri = 12;
                break;
        }

        // The value is narrowed to a byte, and that narrowed value is returned. For example, 200
        // is stored and returned as -56.
        return auxBuffer[ri] = (byte) v;
    }

    /**
     * Falls back to the built-in name when the record is absent or cannot be read as UTF.
     */
    private static String loadName() {
        String name = "Wizzer";

        byte[] data = null;
        if ((data = readRecord("defaultname")) != null) {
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
     * Writes auxBuffer as bytes, then bestScores as ints. loadProgress reads back exactly 58 bytes
     * and 79 ints, so both arrays must keep those lengths and this order.
     */
    private static void saveProgress() {
        try {
            saveBuffer1 = new ByteArrayOutputStream();
            saveStream = new DataOutputStream(saveBuffer1);

            for (int i = 0; i < auxBuffer.length; i++) {
                saveStream.writeByte(auxBuffer[i]);
            }

            for (int i = 0; i < bestScores.length; i++) {
                saveStream.writeInt(bestScores[i]);
            }
        } catch (Exception e) {
        }

        // Any exception above is swallowed, and whatever bytes were written so far still go into
        // the record.
        byte[] data = saveBuffer1.toByteArray();
        saveBuffer1 = null;
        saveStream = null;

        writeRecord("savegame", data);
    }

    private static boolean loadProgress() {
        byte[] data = null;
        if ((data = readRecord("savegame")) == null) {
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
                auxBuffer[i] = dataSource.readByte();
            }

            for (int i = 0; i < 79; i++) {
                bestScores[i] = dataSource.readInt();
            }

            loadStream = null;
            dataSource = null;
        } catch (Exception e) {
        }

        return true;
    }

    private static void resetProgress() {
        for (int i = 0; i < 58; i++) {
            auxBuffer[i] = 0;
        }

        for (int i = 0; i < 79; i++) {
            bestScores[i] = 0;
        }
    }

    /**
     * Draws the layered scene from back to front. Each layer's offset comes from scaledScroll with
     * its own factor, so nearer layers, which use smaller factors, move more.
     */
    private static void drawScoreScreen() {
        graphics.setColor(1331576);
        graphics.fillRect(0, 0, 240, 512 + scaledScroll(11));

        // Ease the scroll position toward its target without overshooting
        int v = scrollTarget - cursorOut;
        int v2 = 1;

        if (v < 0) {
            v2 = -1;
        }

        // Step size is idleTimer * frameDelta per frame. Example: target 5000, goal 2000, step
        // 1000 gives 4000, 3000, 2000; a step that would pass the goal is clamped to it.
        scrollTarget -= v2 * (idleTimer * frameDelta);

        if (v2 < 0) {
            if (scrollTarget >= cursorOut) {
                scrollTarget = cursorOut;
            }
        } else if (scrollTarget <= cursorOut) {
            scrollTarget = cursorOut;
        }

        graphics.setColor(13557995);

        int wheelY = 512 + scaledScroll(11);
        int r = 280;
        int y = wheelY;
        int cx = 120;

        // Radius 280 over 0 to 180 degrees, so the wedges fan upward from the wheel centre near
        // the lower edge.
        drawSpokes(120, y, 280, 0, 180, 16777215);

        advanceWheelAngle(scrollOffset);

        drawImage(48, 120, 512 + scaledScroll(11) - 280, Graphics.TOP | Graphics.HCENTER, 0);

        // sceneryPoints holds 100 triples of x, y and type. Type 2 scrolls with factor 30, the
        // rest with factor 10, and the image id is 51 plus the type.
        for (int i = 0; i < 300; i += 3) {
            int o = 10;

            if (sceneryPoints[i + 2] == 2) {
                o = 30;
            }
            drawImage(51 + sceneryPoints[i + 2],
                    sceneryPoints[i],
                    sceneryPoints[i + 1] + scaledScroll(o) - 320, 0, 0);
        }

        for (int i = 0; i < 2; i++) {
            drawImage(46, i * 205, 331 + scaledScroll(12), Graphics.TOP | Graphics.LEFT, 0);
        }

        int hour;
        // bonusCount / 3600 in the range 10 to 17 picks image 54 drawn on the right; other values
        // pick image 55 on the left.
        if ((hour = bonusCount / 3600) >= 10 && hour < 18) {
            drawImage(54, 180, 331 + scaledScroll(9), Graphics.TOP | Graphics.HCENTER, 0);
        } else {
            drawImage(55, 60, 331 + scaledScroll(9), Graphics.TOP | Graphics.HCENTER, 0);
        }

        panelOffset = 0;
        drawRegion(-0, 385 + scaledScroll(11), 240 + panelOffset, 27, 44);

        graphics.setColor(12309218);
        graphics.fillRect(0, 385 + scaledScroll(11) + 27, 240, 27);

        drawRegion(0, 408 + scaledScroll(10), 240, 52, 45);

        graphics.setColor(7710148);
        graphics.fillRect(0, 408 + scaledScroll(10) + 52, 240, 104);

        drawImage(47, 120, 512 + scaledScroll(10), Graphics.BOTTOM | Graphics.HCENTER, 0);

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
            playClip("quicksave");
            exitRequested = true;
            if (hasBonus) {
                int m = bonusSlot;
                int auxbb = 0;
                int k = m;
                menuState = 1;
                clearMessageStates();
            } else {
                enterScores(modeIndex);
            }
            inputLocked = true;
            introShown = false;
            resetEmitters();
        }

        if (event == 26) {
            // The game difficulty is one-based here, so difficulty 0 to 3 becomes 1 to 4, the same
            // range getSaveValue maps to its stored values.
            startLevelGame(difficulty + 1, 0);
            setupSprites();
        }

        if (event == 27) {
            startLevelGame(difficulty + 1, getSaveValue(difficulty + 1));
        }

        if (event == 39) {
            boolean m = hasBonus;
            needsReset = true;
            exitRequested = true;
        }

        // Clears flags 0 to 8, 14 to 19 and 43, plus the unlock flags bestScores 22 to 29 that
        // canUseSlot reads, and returns both cursors to 0.
        if (event == 32) {
            for (int i = 0; i <= 8; i++) {
                auxBuffer[i] = 0;
            }

            for (int i = 0; i < 6; i++) {
                auxBuffer[i + 14] = 0;
            }

            auxBuffer[43] = 0;

            for (int i = 0; i < 8; i++) {
                bestScores[i + 22] = 0;
            }

            currentSlot = 0;
            choiceCursor = 0;
        }
    }

    private static void drawScene() {
        int start = 0;
        dialogOpen4 = false;
        // Picks the backdrop: a plain gradient, the scrolling scene, or renderFrame when easyMode
        // is set.
        if (!helpVisible) {
            drawRectGradient(0, 0, 240, 320, 7122126, 12970492, 10);
        } else {
            if (!easyMode) {
                drawScoreScreen();
            } else {
                renderFrame();
            }
        }

        if (dialogOpen3) {
            int x = boardWidth;
            int y = boardHeight;
            drawDialogOpening(boardX + (boardWidth >> 1),
                    boardY + (boardHeight >> 1), x, y);
        }

        // These screens draw a dialog frame centred on the board rectangle.
        switch (hasFocus && stackTop >= 0 ? actionQueue[stackTop] : 0) {
            case 3:
            case 4:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 25:
                {
                    int x = boardWidth;
                    int y = boardHeight;
                    drawDialogOpening(boardX + (boardWidth >> 1),
                            boardY + (boardHeight >> 1), x, y);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Screen 0 with no dialog uses a fixed 101. Dialog screens use about 2.44 lines: with
     * fontMetric(5) = 20, (2500 * 20 >> 10) = 48, plus 10 gives 58. Screen 14 moves with the
     * scroll, and every other screen uses one line plus 30.
     */
    private static int layoutHeight() {
        if ((hasFocus && stackTop >= 0 ? actionQueue[stackTop] : 0) == 0 && !dialogOpen3) {
            return 101;
        }

        switch (hasFocus && stackTop >= 0 ? actionQueue[stackTop] : 0) {
            case 3:
            case 4:
            case 10:
            case 11:
            case 12:
            case 13:
            case 25:
                return 10 + (2500 * fontMetric(5) >> 10);
            case 14:
                return 0 + scaledScroll(9) + 10 + 54;
            default:
                return 10 + fontMetric(5) + 20;
        }
    }
}
