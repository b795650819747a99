/*
 * Draws each frame's sprite list through a layer and action switch, moves a camera that eases
 * toward a focused sprite, keeps ten-row high score tables per mode in a record store, and runs a
 * timed or momentum scroll over paged text. All state is static and shared. cursorX serves as the
 * clock for both camera and scroll easing, and frameDelta is what each frame adds to the timers.
 * renderFrame2 reads scrollPos and curLine, which updateScroll derives. insertScore and
 * serializeScores load a mode's table on demand through loadScores before touching the fallbackIds
 * and scoreNames columns.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] buffer;
    private static int selectedIndex;
    private static int frameCounter;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static byte[] imageBuffer = new byte[310874];
    private static int delayTimer;
    private static int flagBits;
    private static byte[] dataBuffer = new byte[310874];
    private static byte[] dataBuffer2;
    private static Object[] itemList;
    private static Font smallFont = Font.getFont(64, 1, 0);
    private static Font labelFont = Font.getFont(64, 1, 16);
    private static int clipX;
    private static int clipY;
    private static int cellWidth;
    private static int clipH;
    /**
     * Used as the current time. Scroll start times, camera anchor ticks and elapsed-time arguments
     * are all measured against this value.
     */
    private static int cursorX;
    /**
     * Time elapsed this frame. Added to itemIndex and scrollAccumulator so their thresholds (600,
     * 800, 10) are reached after the same elapsed time whatever the frame rate.
     */
    private static int frameDelta;
    private static int cursorSaved;
    private static int animPhase2;
    private static int[] cursorDirections = new int[4];
    private static byte[] settingsBytes;
    private static byte[] imageData;
    private static byte defaultSaveSlot;
    private static int frameCounter2;
    private static DataInputStream inputStream;
    private static String[] stringTable = new String[194];
    private static boolean[] unlockFlags = new boolean[111];
    private static boolean[] achievementFlags = new boolean[20];
    private static int cardsDealt = 0;
    private static Graphics graphics;
    private static boolean started = false;
    private static boolean gameOver3;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream saveStream;
    private static ByteArrayInputStream loadStream;
    private static DataInputStream dataSource;
    private static boolean needsRedraw2;
    private static boolean soundOn;
    private static int lastTime;
    private static boolean hasFocus;
    private static int pendingAction;
    /**
     * Stack of actions with stackTop as its top index. The draw switches read only
     * actionQueue[stackTop], and only while hasFocus is true and stackTop is not negative;
     * otherwise the action is taken as 0.
     */
    private static int[] actionQueue = new int[5];
    private static int stackTop;
    private static int bannerHeight;
    private static int bannerAlpha;
    private static int selectRow;
    private static int dialogHeight;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    private static int spriteCount;
    private static Sprite[] sprites2;
    /**
     * Sprite ids in draw order. Only the first spriteCount entries are read, and each id indexes
     * sprites2.
     */
    private static int[] cardImageIds;
    private static int focusedSprite;
    private static boolean isRendering;
    private static boolean isClamped;
    private static boolean isDirty;
    /**
     * Camera target offset added to world sprite positions. Sprites are drawn at a position
     * interpolated from anchorX/anchorY toward this value, not at it directly.
     */
    private static int camX;
    private static int camY;
    /**
     * Camera position at the start of the current transition, captured in updateCameraFollow
     * together with anchorTick.
     */
    private static int anchorX;
    private static int anchorY;
    private static int anchorTick;
    /**
     * centerX, centerY, anchorRow and animPhase form the view rectangle (x, y, width, height).
     * World sprites are clipped to it, and the camera keeps the focused sprite and world bounds
     * inside it.
     */
    private static int centerX;
    private static int centerY;
    private static int anchorRow;
    private static int animPhase;
    private static boolean isCameraFollowing;
    private static int cameraMargin;
    /**
     * Transition duration handed to lerpClamped. updateCameraFollow sets it to 400 whenever the
     * camera target changes.
     */
    private static int cameraSpeed;
    private static int animStep;
    /**
     * Five int columns of ten rows: score at 0-9, rank at 10-19, a zero column at 20-29, save time
     * in seconds at 30-39, and at 40-49 a flag that lets equal scores share a rank.
     */
    private static int[] fallbackIds;
    /**
     * Two string columns of ten rows: player name at 0-9 and an extra string at 10-19. These
     * always move together with the fallbackIds rows.
     */
    private static String[] scoreNames;
    private static int scrollPos;
    private static int scrollBase;
    private static int scrollDuration;
    private static int scrollStartTime;
    private static int scrollDistance;
    private static int scrollVelocity;
    private static int scrollAccumulator;
    private static boolean needsScrollRedraw;
    private static String message;
    /**
     * Start line of each page, ascending. updateScroll reads the entry at pageCount as the end of
     * the last page, so pageCount + 1 entries must be valid.
     */
    private static short[] itemFlagTable = new short[250];
    private static short[] itemOps = new short[80];
    private static int pageCount;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int curLine;
    private static String label;
    private static String promptText;
    private static boolean hasActiveEmitter;
    private static int[] achievementFlags2;
    private static int dealOrder;
    private static byte[] auxBuffer;
    private static int[] bestScores;
    /**
     * Shared timer advanced by frameDelta. The bonus sequence waits for 800 and 600, and the slot
     * grid waits for 600. Resetting it to 0 restarts whichever wait follows.
     */
    private static int itemIndex;
    private static boolean hasShownHint;
    private static int limit;
    private static int anchor;
    private static boolean isLevelWon;
    private static int layoutMode;
    private static int layoutType;
    private static boolean finishRequested;
    private static int equipSlot;
    private static int currentSlot;
    private static int choiceCursor;
    private static boolean bonusRunning;
    private static boolean bonusSkipped;
    private static boolean bonusPaused;
    private static boolean autoRepeat;
    private static boolean canMoveLeft;
    private static boolean canMoveRight;

    /**
     * Marks the frame dirty before the isRendering check, so a call made during rendering still
     * records that a redraw is owed.
     */
    private static void renderFrame2() {
        isDirty = true;

        if (isRendering) return;

        int savedX = clipX;
        int savedY = clipY;
        int savedW = cellWidth;
        int savedH = clipH;
        // 0 means the clip is untouched, 1 means the world view rectangle is set, 2 means the full
        // 240x320 screen is set. Caching the mode means setClipRegion runs only when consecutive
        // sprites switch between world and screen-fixed.
        int clipMode = 0;

        for (int i = 0; i < spriteCount; ++i) {
            int spriteId = cardImageIds[i];
            int layer = sprites2[spriteId].layer;
            // the high flag bits are masked off to reach the base sprite for positioning
            int staticId = spriteId & 0xF0FFFFFF;
            // Position comes from the masked base id, while size, visibility and kind come from
            // the unmasked id. Flagged variants therefore share their base sprite's position but
            // keep their own dimensions.
            int drawX = sprites2[staticId].screenFixed
                    ? spriteScreenX2(staticId)
                    : spriteScreenX2(staticId) + interpolateCameraX();
            int drawY = sprites2[staticId].screenFixed
                    ? spriteScreenY2(staticId)
                    : spriteScreenY2(staticId) + interpolateCameraY();
            int spriteW = sprites2[spriteId].width;
            int spriteH = sprites2[spriteId].height;

            if (!sprites2[spriteId].visible) continue;

            if (!sprites2[spriteId].screenFixed) {
                if (clipMode != 1) {
                    clipMode = 1;
                    setClipRegion(centerX, centerY, anchorRow, animPhase);
                }
            } else if (clipMode != 2) {
                clipMode = 2;
                setClipRegion(0, 0, 240, 320);
            }

            switch (sprites2[spriteId].kind) {

                case 0:
                    int style = sprites2[spriteId].style;
                    switch (layer) {

                        case 0:
                            // Icon 66 replaces 67 when style is 2 or 4 under layoutMode 2 and
                            // layoutType 2, or when the flag is set. For example, style 4 with
                            // both layout values at 2 draws 66.
                            if (isPromptSet()) {
                                int glowIcon = 67;
                                if (style != 6 && (style == 2 || style == 4) && layoutMode == 2 && layoutType == 2) {
                                    glowIcon = 66;
                                }
                                if (isFlagSet(131076)) {
                                    glowIcon = 66;
                                }
                                drawIcon(glowIcon, drawX, drawY, 20, 1);
                            }
                            break;

                        case 1:
                            if (isItemReady()) {
                                int glowIcon = 67;
                                if (style != 6 && (style == 2 || style == 4) && layoutMode == 2 && layoutType == 2) {
                                    glowIcon = 66;
                                }
                                if (isFlagSet(131078)) {
                                    glowIcon = 66;
                                }
                                drawIcon(glowIcon, drawX, drawY, 20, 6);
                            }
                            break;

                        case 2:
                            int actionId = 0;
                            if (hasFocus && stackTop >= 0) {
                                actionId = actionQueue[stackTop];
                            }
                            switch (actionId) {

                                case 14:
                                    // Paged text view. canMoveLeft is false only at the very start
                                    // (first page and scrollPos 0). canMoveRight is false on the
                                    // last page, so with pageCount 3 and curLine 2 only the left
                                    // arrow shows.
                                    if (layoutMode != -1) {
                                        setScrollAnchor(-1, true);
                                        shiftBox(drawX, drawY);
                                        drawLayout(barWidth, barX, barY, scrollPos >> 10);

                                        boolean showLeft = false;
                                        boolean showRight = false;
                                        if (curLine <= 0 && scrollPos <= 0) {
                                            canMoveLeft = false;
                                        } else {
                                            showLeft = true;
                                            canMoveLeft = true;
                                        }
                                        if (curLine < pageCount - 1) {
                                            showRight = true;
                                            canMoveRight = true;
                                        } else {
                                            canMoveRight = false;
                                        }
                                        drawScrollArrows(showLeft, showRight);
                                    }
                                    break;

                                case 22:
                                    // Bonus sequence, run as a state machine over bonusRunning,
                                    // bonusSkipped, finishRequested and bonusPaused, with
                                    // itemIndex as its timer. Icon 550 at the bottom is drawn when
                                    // auxBuffer[0] is below limit, or after the skip phase while
                                    // no finish has been requested.
                                    if (layoutMode == -1) break;

                                    if (auxBuffer[0] < limit) {
                                        drawIcon(545 + limit - 1, drawX + (spriteW >> 1), drawY + spriteH, 33, 0);
                                    } else {
                                        drawIcon(544 + limit, drawX + (spriteW >> 1), drawY + spriteH, 33, 0);
                                        String title = stringTable[33 + limit];
                                        graphics.setColor(16685824);
                                        drawText(4, title, drawX + (spriteW >> 1),
                                                drawY + (spriteH >> 1) + (fontHeight(4) >> 1), 33);

                                        if (!bonusRunning) break;

                                        if (!bonusSkipped) {
                                            // For example, at itemIndex 780 with frameDelta 30 the
                                            // next frame reaches 810. From then on each frame
                                            // tries canUnlock, and on success it switches to slot
                                            // anchor and restarts the timer.
                                            if (itemIndex < 800) {
                                                itemIndex += frameDelta;
                                                break;
                                            }
                                            if (!bonusSkipped && canUnlock(false, true)) {
                                                bonusSkipped = true;
                                                currentSlot = anchor;
                                                itemIndex = 0;
                                            }
                                            break;
                                        }

                                        // After the skip, only the sprite whose limit matches the
                                        // chosen slot takes part in the finish phase.
                                        if (limit != currentSlot) break;

                                        if (finishRequested && bonusRunning) {
                                            if (!bonusPaused) {
                                                // Two identical emitters are spawned once, at the
                                                // 600 mark. bonusPaused then moves later frames to
                                                // the emitter branch, which ends the sequence when
                                                // no emitter is active.
                                                if (itemIndex >= 600) {
                                                    spawnTimedEmitter(5, drawX + (spriteW >> 1), drawY + (spriteH >> 1), 6, 10);
                                                    spawnTimedEmitter(5, drawX + (spriteW >> 1), drawY + (spriteH >> 1), 6, 10);
                                                    bonusPaused = true;
                                                } else {
                                                    itemIndex += frameDelta;
                                                }
                                                drawIcon(550, drawX + (spriteW >> 1), drawY + (spriteH >> 1), 3, 0);
                                                break;
                                            }
                                            updateEmitters();
                                            drawEmitters();
                                            if (!hasActiveEmitter) {
                                                bonusRunning = false;
                                                // Clears the seven bestScores entries 22-28, then
                                                // refreshes pools before pushing screen 23.
                                                for (int k = 0; k < 7; ++k) {
                                                    bestScores[k + 22] = 0;
                                                }
                                                refreshPools();
                                                pushScreen(23);
                                            }
                                            break;
                                        }
                                    }
                                    drawIcon(550, drawX + (spriteW >> 1), drawY + (spriteH >> 1), 3, 0);
                                    break;

                                case 23:
                                    // When hasAction(14 + limit) is true, the event message is
                                    // shown and achievementFlags2 and dealOrder record entry 1 +
                                    // limit. The icon and title are drawn either way.
                                    if (hasAction(14 + limit)) {
                                        showEventMessage(1 + limit);
                                        achievementFlags2[1 + limit] = 1;
                                        dealOrder = 1 + limit;
                                    }
                                    drawIcon(544 + limit, drawX + (spriteW >> 1), drawY + spriteH, 33, 0);
                                    String title = stringTable[33 + limit];
                                    graphics.setColor(16685824);
                                    drawText(4, title, drawX + (spriteW >> 1),
                                            drawY + (spriteH >> 1) + (fontHeight(4) >> 1), 33);
                                    break;

                                // draw the icon if the score meets the requirement
                                case 24:
                                    // Like actions 14 and 22, nothing is drawn while layoutMode is
                                    // -1. Otherwise bestScores[limit] is compared with
                                    // requiredValue(limit), and 84 is the icon for falling short.
                                    if (layoutMode == -1) break;
                                    if (bestScores[0 + limit] >= requiredValue(limit)) {
                                        drawIcon(69 + limit, drawX, drawY, 20, 0);
                                        break;
                                    }
                                    drawIcon(84, drawX, drawY, 20, 0);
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
                            if (itemIndex < 600 && layer == 10) {
                                itemIndex += frameDelta;
                            }
                            // Slot 0 can always be reached. The other slots can be reached only
                            // when autoRepeat is on.
                            boolean reachable = autoRepeat || layer - 3 < 1;
                            if (isSlotUnlocked(currentSlot, layer - 3) && reachable) {
                                if (isSlotCompleted(currentSlot, layer - 3)) {
                                    drawIcon(561, drawX + (spriteW >> 1), drawY + (spriteH >> 1), 3, 0);
                                    drawEmitters();
                                    boolean allDone = true;
                                    // The level counts as won only when all eight slots of
                                    // currentSlot are completed, no emitter is active, the bonus
                                    // is running, and the timer has reached 600. The timer and
                                    // choiceCursor are reset before finishEvent.
                                    for (int k = 0; k < 8; ++k) {
                                        if (!isSlotCompleted(currentSlot, k)) {
                                            allDone = false;
                                            break;
                                        }
                                    }
                                    if (allDone && !hasActiveEmitter && bonusRunning && itemIndex >= 600) {
                                        itemIndex = 0;
                                        choiceCursor = 0;
                                        isLevelWon = true;
                                        finishEvent();
                                    }
                                } else {
                                    // Once the timer passes 600, an unlocked but incomplete slot
                                    // sets its bestScores flag at 22 + slot and spawns an emitter
                                    // at its centre. The slot is then drawn normally.
                                    if (itemIndex >= 600) {
                                        hasShownHint = true;
                                        bestScores[22 + (layer - 3)] = 1;
                                        refreshPools();
                                        spawnTimedEmitter(1, drawX + (spriteW >> 1), drawY + (spriteH >> 1), 6, 6);
                                    }
                                    drawSlot(layer, drawX, drawY, spriteW, spriteH);
                                }
                            } else {
                                boolean locked = !autoRepeat && layer - 3 >= 1;
                                // The locked overlay is drawn when the previous slot is not
                                // unlocked, or when autoRepeat is off for slots above 0. For layer
                                // 5 (slot 2) the overlays are 560, 568 + 2 % 4 = 570, corner icon
                                // 553 and 563.
                                if (layer - 3 != 0 && !isSlotUnlocked(currentSlot, layer - 3 - 1) || locked) {
                                    drawIcon(560, drawX + (spriteW >> 1), drawY + (spriteH >> 1), 3, 0);
                                    drawIcon(568 + (layer - 3) % 4, drawX + (spriteW >> 1), drawY + (spriteH >> 1), 3, 0);
                                    drawIcon(layer + 551 - 3, drawX + spriteW - (spriteW >> 3), drawY + (spriteH >> 3), 24, 0);
                                    drawIcon(563, drawX + (spriteW >> 5), drawY + spriteH - (spriteH >> 5), 36, 0);
                                } else {
                                    drawSlot(layer, drawX, drawY, spriteW, spriteH);
                                }
                            }
                            // The selection ring follows choiceCursor, whatever the slot's lock
                            // state.
                            if (layer - 3 == choiceCursor) {
                                drawIcon(562, drawX + (spriteW >> 1), drawY + (spriteH >> 1), 3, 0);
                            }
                            // Checked only for layer 10, so a pending selection is handled and
                            // cleared by a single slot sprite rather than by all eight.
                            if (getPendingSelection() != -1 && layer == 10) {
                                processSelection();
                                resetSelection();
                            }
                            break;

                        case 11:
                            refreshCards();
                            break;

                        case 12:
                            int actionId2 = 0;
                            if (hasFocus && stackTop >= 0) {
                                actionId2 = actionQueue[stackTop];
                            }

                            switch (actionId2) {
                                case 24:
                                    String panelTitle = stringTable[107 + limit];
                                    equipSlot = 13;
                                    // Centers a block of one fontHeight(4) line plus about 1.17
                                    // fontHeight(5) lines (1200/1024) in 320. For heights 20 and
                                    // 16: 1200*16 >> 10 = 18, and (320 - 20 - 18) >> 1 = 141,
                                    // which is then added to paddingFor(9).
                                    int panelY = 0 + paddingFor(9)
                                            + ((320 - fontHeight(4) - (1200 * fontHeight(5) >> 10)) >> 1);
                                    int titleY = panelY - 33 + fontHeight(4);
                                    // If the title would reach the area within 10 pixels plus one
                                    // fontHeight(5) of the top, it is moved down by one line of
                                    // its own font.
                                    if (titleY - fontHeight(4) <= 10 + fontHeight(5)) {
                                        titleY += fontHeight(4);
                                    }
                                    graphics.setColor(16777215);
                                    drawText(4, panelTitle, 120, titleY, 33);
                                    setScrollAnchor(-1, true);
                                    shiftBox(30, panelY + 33);
                                    drawLayout(barWidth, barX, barY, scrollPos >> 10);

                                    boolean left = false;
                                    boolean right = false;
                                    if (curLine <= 0 && scrollPos <= 0) {
                                        canMoveLeft = false;
                                    } else {
                                        left = true;
                                        canMoveLeft = true;
                                    }
                                    if (curLine < pageCount - 1) {
                                        right = true;
                                        canMoveRight = true;
                                    } else {
                                        canMoveRight = false;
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
            setClipRegion(savedX, savedY, savedW, savedH);
        }
    }

    private static int interpolateCameraX() {
        // Eases from the transition start anchorX toward the target camX. It passes the time
        // elapsed since anchorTick and the duration cameraSpeed to lerpClamped.
        return lerpClamped(anchorX, camX, cursorX - anchorTick, cameraSpeed);
    }

    private static int interpolateCameraY() {
        return lerpClamped(anchorY, camY, cursorX - anchorTick, cameraSpeed);
    }

    /**
     * When isClamped is false, the current camX is returned whatever pos was requested, so
     * horizontal following holds still. Otherwise pos is adjusted against the world bounds widened
     * by cameraMargin on each side.
     */
    private static int clampCameraX(int pos) {
        if (!isClamped) return camX;
        int span = maxX - minX + cameraMargin * 2;
        boolean overLeft = (minX - cameraMargin + pos) > centerX;
        boolean overRight = (maxX + cameraMargin + pos) < centerX + anchorRow;
        // With view 0..240, minX 0, maxX 500, margin 10 and pos -300, the content is wider than
        // the view. Its right edge 500 + 10 - 300 = 210 falls short of 240, so pos becomes 240 -
        // 10 - 500 = -270, pinning that edge to the view's right side.
        if (span < anchorRow) {
            if (overLeft && !overRight) pos = centerX + anchorRow - cameraMargin - maxX - 1;
            if (!overLeft && overRight || !overLeft) pos = centerX + cameraMargin - minX + 1;
        } else {
            if (overLeft && !overRight) pos = centerX + cameraMargin - minX;
            if (!overLeft && overRight) pos = centerX + anchorRow - cameraMargin - maxX;
        }
        return pos;
    }

    /**
     * Vertical counterpart of clampCameraX against minY/maxY and the view height animPhase. It has
     * no isClamped switch, so it always adjusts.
     */
    private static int clampCameraY(int pos) {
        int span = maxY - minY + cameraMargin * 2;
        boolean overTop = (minY - cameraMargin + pos) > centerY;
        boolean overBottom = (maxY + cameraMargin + pos) < centerY + animPhase;
        if (span < animPhase) {
            if (overTop && !overBottom) pos = centerY + animPhase - cameraMargin - maxY - 1;
            if (!overTop && overBottom || !overTop) pos = centerY + cameraMargin - minY + 1;
        } else {
            if (overTop && !overBottom) pos = centerY + cameraMargin - minY;
            if (!overTop && overBottom) pos = centerY + animPhase - cameraMargin - maxY;
        }
        return pos;
    }

    // Scrolls the camera so the focused sprite stays inside the view with a margin.
    private static void updateCameraFollow() {
        if (!isCameraFollowing) return;
        if (focusedSprite == -1 || sprites2[focusedSprite].screenFixed) return;

        int spriteX = spriteScreenX2(focusedSprite) + camX;
        int spriteY = spriteScreenY2(focusedSprite) + camY;
        int w = sprites2[focusedSprite].width;
        int h = sprites2[focusedSprite].height;
        int dx = 0;
        int dy = 0;

        // The right and bottom pushes are computed first. The left and top checks run after them
        // and overwrite dx/dy, so a sprite larger than the view is aligned by its left/top edge.
        if (spriteX + w + cameraMargin > centerX + anchorRow) {
            dx = centerX + anchorRow - spriteX - w - cameraMargin;
        }
        if (spriteY + h + cameraMargin > centerY + animPhase) {
            dy = centerY + animPhase - spriteY - h - cameraMargin;
        }
        if (spriteX - cameraMargin < centerX) {
            dx = centerX - spriteX + cameraMargin;
        }
        if (spriteY - cameraMargin < centerY) {
            dy = centerY - spriteY + cameraMargin;
        }

        int targetX = camX + dx;
        int targetY = camY + dy;
        int clampedX = clampCameraX(targetX);
        int clampedY = clampCameraY(targetY);

        // A new transition starts from the current interpolated position. anchorX/anchorY must be
        // taken before camX/camY and anchorTick change, because interpolateCameraX reads all
        // three.
        if (clampedX != camX || clampedY != camY) {
            cameraSpeed = 400;
            anchorX = interpolateCameraX();
            anchorY = interpolateCameraY();
            camX = clampedX;
            camY = clampedY;
            anchorTick = cursorX;
        }
    }

    /**
     * Returns the row 0-9 where the score went, or -1 without saving when it does not beat any of
     * the ten. The table for mode is loaded first if another mode or none is in memory.
     */
    private static int insertScore(int mode, String name, int score, int extraInt, int extraInt2, String extraStr) {
        if (animStep != mode || fallbackIds == null) loadScores(mode);

        int slot = -1;
        int pos = 0;
        while (pos < 10) {
            // The comparison is strict, so a score equal to an existing one is placed below it.
            // Rows pos..8 move down one across all five int and both string columns, and row 9 is
            // dropped.
            if (score > fallbackIds[pos]) {
                for (int k = 8; k >= pos; --k) {
                    for (int j = 0; j < 5; ++j) {
                        fallbackIds[k + 1 + j * 10] = fallbackIds[k + j * 10];
                    }
                    for (int j = 0; j < 2; ++j) {
                        scoreNames[k + 1 + j * 10] = scoreNames[k + j * 10];
                    }
                }
                fallbackIds[pos] = score;
                fallbackIds[pos + 10] = pos;
                fallbackIds[pos + 20] = 0;
                // Time in whole seconds since the epoch, narrowed to int.
                fallbackIds[pos + 30] = (int) (System.currentTimeMillis() / 1000L);
                fallbackIds[pos + 40] = 0;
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
            if (fallbackIds[idx] == lastScore && fallbackIds[idx + 40] != 0) {
                fallbackIds[idx + 10] = rankNum;
            } else {
                fallbackIds[idx + 10] = idx + 1;
                rankNum = idx + 1;
                lastScore = fallbackIds[idx];
            }
        }
        saveScores();
        return slot;
    }

    /**
     * Returns true whenever a record exists for the key built from step, even if reading stops
     * partway with an exception and leaves later entries as they were. Without a record, defaults
     * are built and saved and false is returned.
     */
    private static boolean loadScores(int step) {
        boolean loaded = false;
        if (fallbackIds == null) {
            fallbackIds = new int[50];
            scoreNames = new String[20];
        }
        animStep = step;
        byte[] data;
        if ((data = readRecord(new StringBuffer().append("420").append(animStep).toString())) != null) {
            try {
                loadStream = new ByteArrayInputStream(data);
                dataSource = new DataInputStream(loadStream);
                // Reads in the layout saveScores writes: all 50 ints, then 20 UTF strings.
                for (int idx = 0; idx < fallbackIds.length; ++idx) {
                    fallbackIds[idx] = dataSource.readInt();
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
            resetScores(step);
        }
        return loaded;
    }

    /**
     * A negative animStep means no table is selected, and nothing is written. The result is
     * writeRecord's, and any exception while encoding gives false.
     */
    private static boolean saveScores() {
        boolean saved = false;
        if (animStep < 0) return false;
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveStream = new DataOutputStream(saveBuffer);
            for (int idx = 0; idx < fallbackIds.length; ++idx) {
                saveStream.writeInt(fallbackIds[idx]);
            }
            for (int idx = 0; idx < scoreNames.length; ++idx) {
                saveStream.writeUTF(scoreNames[idx]);
            }
            byte[] bytes = saveBuffer.toByteArray();
            saveBuffer = null;
            saveStream = null;
            saved = writeRecord(new StringBuffer().append("420").append(animStep).toString(), bytes);
        } catch (Exception ignored) {
        }
        return saved;
    }

    /**
     * Modes 0-3 share one descending default table and mode 4 has a higher one. Any other mode
     * gets scores equal to the row index 0-9. Ranks are 1-10, all rows get a fixed default name,
     * and the result is saved at once.
     */
    private static void resetScores(int step) {
        if (fallbackIds == null) {
            fallbackIds = new int[50];
            scoreNames = new String[20];
        }
        animStep = step;
        int idx = 0;
        while (idx < 10) {
            fallbackIds[idx + 10] = idx + 1;
            int[] scores = fallbackIds;
            int slot = idx;
            int rank = idx;
            int points;
            switch (step) {
                case 0:
                    // falls through
                case 1:
                    // falls through
                case 2:
                    // falls through
                case 3:
                    switch (rank) {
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
                            points = rank;
                    }
                    break;
                case 4:
                    switch (rank) {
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
                            points = rank;
                    }
                    break;
                default:
                    points = rank;
            }
            scores[slot] = points;
            fallbackIds[idx + 20] = 0;
            scoreNames[idx] = "Wizzer";
            fallbackIds[idx + 40] = 0;
            fallbackIds[idx + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[idx + 10] = "";
            ++idx;
        }
        saveScores();
    }

    /**
     * Drops the in-memory table. insertScore reloads it because it checks for null.
     */
    private static void clearScores() {
        if (fallbackIds != null) {
            for (int idx = 0; idx < 20; ++idx) {
                scoreNames[idx] = null;
            }
            fallbackIds = null;
            scoreNames = null;
        }
    }

    private static String serializeScores(int step) {
        if (animStep != step) loadScores(step);
        StringBuffer builder = new StringBuffer();
        for (int idx = 0; idx < 10; ++idx) {
            builder.append('\u0014');
            builder.append(fallbackIds[idx + 10]);
            builder.append(' ');
            builder.append(scoreNames[idx]);
            builder.append('\u0015');
            builder.append(fallbackIds[idx]);
        }
        return builder.toString();
    }

    private static boolean isScrolling() {
        return scrollStartTime + scrollDuration > cursorX;
    }

    /**
     * Starts a timed move of distance from the current position and stops any momentum.
     * isScrolling stays true until duration has passed on the cursorX clock.
     */
    private static void startScroll(int duration, int distance) {
        scrollBase = scrollPos;
        scrollStartTime = cursorX;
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
        if (pageCount > 0 && scrollPos > itemFlagTable[pageCount - 1] << 10) {
            scrollPos = itemFlagTable[pageCount - 1] << 10;
        }
    }

    private static void updateScroll() {
        // With no text set, neither the position nor curLine is updated.
        if (message == null) return;
        // timed scroll eases in and out around the midpoint of its duration
        if (scrollStartTime + scrollDuration > cursorX && scrollDuration != 0) {
            int offset;
            int centered;
            int absCentered = (centered = (offset = cursorX - scrollStartTime) - (scrollDuration >> 1)) < 0 ? -centered : centered;
            int gap;
            // A quadratic ease. With duration 400 (half 200): at offset 100 the curve is
            // 100*100/200 = 50 and pos = -150 + 200 = 50, one eighth of the distance. At offset
            // 200 pos is 200, half the distance. At 300 pos is 350.
            int curve = (gap = (scrollDuration >> 1) - absCentered) * gap / (scrollDuration >> 1);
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
            // curLine becomes the page whose start ≤ line < next page's start. If no page matches,
            // curLine keeps its previous value.
            if (itemFlagTable[page] <= scrollPos >> 10 && itemFlagTable[page + 1] > scrollPos >> 10) {
                curLine = page;
                return;
            }
        }
    }

}
