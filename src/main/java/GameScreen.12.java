/*
 * Draws and updates the in-game screen of a grid puzzle on a fixed 240 by 320 canvas, with all
 * state held in static fields shared by every method and all drawing going through the one static
 * graphics field. A text dialog is opened by openTextBox, grown each frame by
 * updateDialogAnimation, and its text and scroll hints are drawn by drawTextDialog only once the
 * frame reaches full size. Floating score popups go through addPopup, then updatePopups each tick
 * and drawPopups each frame, and spawn an effect when their animation ends. Timers count against
 * currentTick, and dropPieces shifts units down the 7-column board while keeping the selection and
 * cursor on the units they point at.
 */
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] gridData;
    private static int cursorCard;
    private static int boardSize;
    private static byte[] pngEndMarker = "IEND".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static int panelTop;
    private static int pendingIndex = -1;
    private static int phase;
    private static int curLine;
    private static int tickCounter;
    private static int currentTime;
    private static int frameDelta;
    private static boolean frameReady;
    private static boolean exitRequested;
    private static boolean flipToggle;
    private static int actionScore;
    private static boolean continueAllowed;
    private static Graphics graphics;
    private static DataOutputStream saveStream;
    private static ByteArrayInputStream loadStream;
    private static boolean themedDialog;
    private static boolean gameOver;
    private static boolean paused;
    private static boolean stateStackActive;
    /**
     * Holds up to five screen states; the entry at stateStackTop is read only while
     * stateStackActive is set and the top index is not negative.
     */
    private static int[] stateStack = new int[5];
    private static int[] menuCursorStack = new int[5];
    private static int stateStackTop;
    private static int menuX;
    private static int menuY;
    private static int boardX;
    private static int boardY;
    private static int boardWidth;
    private static int boardHeight;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int cellWidth;
    private static int movableCount;
    private static int availableMoves;
    /**
     * Fixed point with 10 fractional bits; drawTextDialog shifts it right by 10 to get the line to
     * draw.
     */
    private static int scrollPos;
    private static int pageCount;
    private static int dialogX;
    private static int dialogY;
    private static int dialogW;
    private static int dialogH;
    private static int textAreaX;
    private static int textAreaY;
    private static int textFont;
    private static int currentPage;
    private static byte[] levelBytes;
    private static byte[] cardData;
    private static boolean dialogClosed;
    private static int dialogCloseTime;
    private static int dialogAction;
    private static int dialogChoice;
    private static int[] bonusIconOffsets;
    /**
     * Seven columns wide and indexed row * 7 + col, with dropPieces using rows 0 to 7.
     */
    private static Unit[] board;
    private static Unit[] collectedPieces;
    private static int score;
    private static int movesLeft;
    private static boolean challengeMode;
    private static int challengeTheme;
    private static int challengeLevel;
    private static int gameMode;
    private static int level;
    private static int[] selectedCells;
    private static int selectionCount;
    private static boolean compactLayout;
    private static int levelState;
    private static int displayedScore;
    /**
     * Read right after evalCurve calls, so it reflects the last curve evaluated; updatePopups
     * takes the value 2 to mean a moving popup has finished.
     */
    private static int curveSegment;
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
    private static boolean popupsActive;
    /**
     * Sixty slots are used; slot 0 is kept for kind 3 popups and slots 1 to 59 hold all other
     * kinds.
     */
    private static Cell[] popups;
    private static int[] popupMoveCurve;
    private static int[] popupXCurve;
    private static int[] popupRiseCurve;
    private static int currentTick;
    private static int timerDuration;
    private static int timerStart;
    /**
     * Shared by several features: updateTimerValue stores the bonus step or seconds left here, the
     * HUD shows it in mode 2, and the bonus icon methods use it as an icon count.
     */
    private static int timerValue;
    private static int[] modeOneLayout;
    private static int[] modeTwoLayout;
    private static int[] modeThreeLayout;
    private static int[] modeFourLayout;
    /**
     * Holds an x,y pair per cell with a row stride of 8 cells, although the board itself is 7
     * columns wide.
     */
    private static int[] cellOffsets;
    private static int cursorCell;
    private static int bottomPanelHeight;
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
    private static int bottomPanelY;

    // fills the rect with horizontal bands blending from colorA to colorB
    private static void drawGradientRect(int x, int y, int w, int h, int colorA, int colorB, int steps) {
        // The steps argument is the band height in pixels, and size is the number of bands, so
        // nothing is drawn unless the rect is taller than one band; with h 100 and steps 5 there
        // are 20 bands.
        if (steps < h) {
            int size = h / steps;
            // Skips rects that lie fully outside the 240 by 320 screen or have a negative size.
            if (x >= 240 || x + w < 0 || y >= 320 || y + h < 0 || w < 0 || h < 0) {
                return;
            }
            // Band spacing is kept in 8.8 fixed point so rounding does not pile up: h 100 over 20
            // bands gives 1280, which is exactly 5 pixels per band.
            int bandStep = (h << 8) / size;
            // Each band is filled one pixel taller than its spacing, so bands overlap and no gap
            // shows when the fixed-point top rounds down.
            int bandHeight = (bandStep >> 8) + 1;
            int rA = ((colorA >> 16) & 255);
            int gA = ((colorA >> 8) & 255);
            int bA = (colorA & 255);
            // Per-band colour change in 8.8 fixed point; it can be negative when colorB has the
            // smaller channel.
            int deltaR = ((((colorB >> 16) & 255) - rA) << 8) / size;
            int deltaG = ((((colorB >> 8) & 255) - gA) << 8) / size;
            int deltaB = (((colorB & 255) - bA) << 8) / size;
            rA = rA << 8;
            gA = gA << 8;
            bA = bA << 8;
            // Stops at the bottom of the rect or of the screen, whichever comes first.
            for (int i = y << 8; (i < ((y + h) << 8)) && ((i >> 8) < 320); i += bandStep) {
                // Each channel is held shifted left by 8, so shifting red by 8 more and masking
                // with 0xff0000 puts it in place, green is already in bits 8 to 15, and blue
                // shifts back down by 8.
                graphics.setColor(((rA << 8) & 0x00ff0000) | (gA & 0x0000ff00) | ((bA >> 8) & 0x000000ff));
                graphics.fillRect(x, i >> 8, w, bandHeight);
                rA += deltaR;
                gA += deltaG;
                bA += deltaB;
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
            switch (challengeTheme) {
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
            switch (gameMode) {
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
        int tileW = getSpriteWidth(tileSprite);
        int tileH = getSpriteHeight(tileSprite);
        // Clips to the top bar so the last row or column of tiles cannot spill past its height or
        // the screen edge.
        setClip(0, 0, 240, topBarHeight);
        for (int x = 0; x < 240; x += tileW) {
            for (int y = 0; y < topBarHeight; y += tileH) {
                drawSprite(tileSprite, x, y, 20, 0);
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
                drawSprite(tileSprite, x, y, 20, 0);
            }
        }
        setClip(0, 0, 240, 320);
        graphics.setColor(darkColor);
        graphics.drawLine(0, 320 - bottomBarHeight, 240, 320 - bottomBarHeight);
        graphics.setColor(lightColor);
        graphics.drawLine(0, 320 - bottomBarHeight + 1, 240, 320 - bottomBarHeight + 1);
        int scoreShift = 0;
        if (displayedScore != score) {
            scoreShift = getFontHeight(4) - getFontHeight(4);
        }
        // each value is drawn as an icon followed by its text, centred on its column
        String scoreText = new StringBuffer().append("").append(displayedScore).toString();
        // Each box reserves 16 pixels for the icon and gap before the text and is centred on its
        // column: a text 20 wide gives a box of 36, the icon at scoreX - 18 and the text at scoreX
        // - 2.
        int scoreBoxW = getTextWidth(4, scoreText) + 13 + 3;
        int scoreIconX = scoreX - (scoreBoxW >> 1);
        int scoreTextX = scoreIconX + 13 + 3;
        drawSprite(758, scoreIconX, hudTextY, 20, 0);
        graphics.setColor(16777215);
        drawText(4, scoreText, scoreTextX, hudTextY + scoreShift, 20);
        int levelNumber;
        if (challengeMode) {
            // The challenge level counter starts at 0, so one is added for display.
            levelNumber = challengeLevel + 1;
        } else {
            levelNumber = level;
        }
        // In normal play, level states 6 and 7 show one less than the level field.
        if (!challengeMode && (levelState == 6 || levelState == 7)) {
            levelNumber--;
        }
        String levelText = new StringBuffer().append("").append(levelNumber).toString();
        int levelBoxW = getTextWidth(4, levelText) + 13 + 3;
        int levelIconX = levelX - (levelBoxW >> 1);
        int levelTextX = levelIconX + 13 + 3;
        drawSprite(756, levelIconX, hudTextY, 20, 0);
        graphics.setColor(16777215);
        drawText(4, levelText, levelTextX, hudTextY, 20);
        // Mode 2 shows the seconds in timerValue in place of moves left and returns, so the moves
        // column is never drawn in that mode.
        if (gameMode == 2) {
            String timeText = new StringBuffer().append("").append(timerValue).toString();
            int timeBoxW = getTextWidth(4, timeText) + 13 + 3;
            int timeIconX = timeX - (timeBoxW >> 1);
            int timeTextX = timeIconX + 13 + 3;
            drawSprite(755, timeIconX, hudTextY, 20, 0);
            graphics.setColor(16777215);
            drawText(4, timeText, timeTextX, hudTextY, 20);
            return;
        }
        String movesText = new StringBuffer().append("").append(movesLeft).toString();
        int movesBoxW = getTextWidth(4, movesText) + 13 + 3;
        int movesIconX = movesX - (movesBoxW >> 1);
        int movesTextX = movesIconX + 13 + 3;
        drawSprite(757, movesIconX, hudTextY, 20, 0);
        graphics.setColor(16777215);
        drawText(4, movesText, movesTextX, hudTextY, 20);
    }

    private static void openTextBox(String text) {
        // Clears any result left by an earlier dialog before the new one is laid out.
        dialogClosed = false;
        dialogCloseTime = 0;
        dialogAction = -1;
        dialogChoice = 0;
        int textY = 39;
        int boxHeight = textBoxHeight;
        // Dialogs without a theme start the text one font-5 line lower and shrink the text height
        // by the same amount.
        if (!themedDialog) {
            textY = 39 + getFontHeight(5);
            boxHeight -= getFontHeight(5);
        }
        layoutText(4, text, 39, textY, textBoxWidth, boxHeight, 0, 0, 15, true);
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
        int progress;
        // Advances the clock by the frame time and asks the open curve for progress from 0 to 255;
        // 255 or an instant dialog ends the growth.
        if ((progress = evalCurve(dialogAnimTime += frameDelta, dialogOpenCurve)) != 255 && !dialogInstant) {
            dialogOpening = true;
            // Scales the target size by progress over 256, so a 200-wide target at progress 128 is
            // drawn 100 wide.
            dialogCurrentW = dialogTargetW * progress >> 8;
            dialogCurrentH = dialogTargetH * progress >> 8;
            return;
        }
        // The dialogOpening flag makes the snap to full size and the action check run once, on the
        // first frame after growth ends.
        if (dialogOpening) {
            dialogOpening = false;
            dialogCurrentW = dialogTargetW;
            dialogCurrentH = dialogTargetH;
            // If an action was queued while the box was growing, the dialog is marked closed with
            // the current time, and action 39 also plays effect 100.
            if (dialogAction != -1) {
                int action = dialogAction;
                dialogClosed = true;
                dialogCloseTime = currentTime;
                dialogAction = action;
                if (action == 39) {
                    playEffect(100);
                }
            }
        }
    }

    private static void drawTextDialog() {
        // The page, soft keys and scroll hints are drawn only once drawDialogFrame reports the box
        // at full size.
        if (drawDialogFrame(dialogCenterX, dialogCenterY, dialogCurrentW, dialogCurrentH)) {
            drawTextPage(textFont, textAreaX, textAreaY, scrollPos >> 10);
            drawSoftKeys(-1, true);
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
            drawScrollHints(showUp, showDown);
        }
    }

    private static boolean drawDialogFrame(int centerX, int centerY, int w, int h) {
        int topColor = 0;
        int bottomColor = 0;
        // Themed dialogs take their gradient colours from the challenge theme or the game mode;
        // any other case keeps both colours at zero.
        if (themedDialog) {
            if (challengeMode) {
                switch (challengeTheme) {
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
                switch (gameMode) {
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
            switch (stateStackActive && stateStackTop >= 0 ? stateStack[stateStackTop] : 0) {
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
        switch (stateStackActive && stateStackTop >= 0 ? stateStack[stateStackTop] : 0) {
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
        drawSprite(36, left - 39 + 23, top - 39 + 23, 20, 0);
        drawSprite(37, left + w + 23, top - 39 + 23, 20, 0);
        drawSprite(39, left - 39 + 23, top + h + 23, 20, 0);
        drawSprite(40, left + w + 23, top + h + 23, 20, 0);
        // Each edge is tiled in 39-pixel steps and clipped to the content width or height, so the
        // last tile is cut off rather than running past the corners.
        setClip(left + 23, top - 39 + 23, w, 39);
        for (int x = left + 23; x < left + frameW; x += 39) {
            drawSprite(38, x, top - 39 + 23, 20, 0);
        }
        setClip(0, 0, 240, 320);
        setClip(left + 23, top + h + 23, w, 39);
        for (int x = left + 23; x < left + frameW; x += 39) {
            drawSprite(41, x, top + h + 23, 20, 0);
        }
        setClip(0, 0, 240, 320);
        setClip(left - 39 + 23, top + 23, 39, h);
        for (int y = top + 23; y < top + frameH; y += 39) {
            drawSprite(42, left - 39 + 23, y, 20, 0);
        }
        setClip(0, 0, 240, 320);
        setClip(left + w + 23, top + 23, 39, h);
        for (int y = top + 23; y < top + frameH; y += 39) {
            drawSprite(43, left + w + 23, y, 20, 0);
        }
        setClip(0, 0, 240, 320);
        // Reports readiness from the global dialog size, not from the w and h passed in.
        if (dialogCurrentW >= dialogTargetW && dialogCurrentH >= dialogTargetH) {
            return true;
        }
        return false;
    }

    private static int getStepForLevel(int value) {
        // Level value 6 gives 5, value 5 gives 3, and every other value gives 4.
        if (value == 6) {
            return 5;
        }
        if (value == 5) {
            return 3;
        }
        if (value == 4) {
            return 4;
        }
        if (value == 3) {
            return 4;
        }
        if (value == 2) {
            return 4;
        }
        return 4;
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        int upY = dialogY - 10;
        int downY = dialogY + dialogH + 10;
        int arrowX = dialogX + (dialogW >> 1);
        if (up) {
            // Both arrows use sprite 67; the up arrow passes transform 2 and sits 10 pixels above
            // the dialog, the down arrow 10 pixels below it.
            drawSprite(67, arrowX, upY, 3, 2);
        }
        if (down) {
            drawSprite(67, arrowX, downY, 3, 0);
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
                return getSpriteWidth(84) << 16 | getSpriteHeight(84);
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
                return getTextWidth(4, "10.") << 16 | getFontHeight(4);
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
                    if (evalCurve(popups[i].time, popupRiseCurve) == 255) {
                        popups[i].active = false;
                        spawnEffect(4, popups[i].x, popups[i].y - 80 - (getFontHeight(4) >> 1), 6, 10);
                        continue;
                    }
                } else {
                    // This call is made for its side effect on curveSegment, which must be read
                    // right after it.
                    evalCurve(popups[i].time, popupMoveCurve);
                    if (curveSegment == 2) {
                        popups[i].active = false;
                        int effectA = 0;
                        int effectB = 0;
                        // Kinds 0 to 2 each pick their own effect values; any other kind leaves
                        // both at zero, and no effect is spawned.
                        switch (popups[i].kind) {
                            case 0:
                                effectA = 2;
                                effectB = 2;
                                break;
                            case 1:
                                effectA = 6;
                                effectB = 4;
                                break;
                            case 2:
                                effectA = 1;
                                effectB = 7;
                                break;
                            default:
                                break;
                        }
                        if (effectA != 0) {
                            // The effect is placed at the HUD centre, x 120, halfway down the HUD
                            // text line.
                            spawnEffect(3, 120, hudTextY + (getFontHeight(4) >> 1), effectA, effectB);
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
                    int progressX = evalCurve(popups[i].time, popupXCurve);
                    int progressY = evalCurve(popups[i].time, popupMoveCurve);
                    // The curve value scales the distance from x 120 to the start point, so at 0
                    // the popup sits at the HUD; with a start x of 40 and progress 128 it is drawn
                    // at 120 - 40 = 80.
                    int x = 120 - (progressX * (120 - popups[i].x) >> 8);
                    int y = hudTextY + (progressY * (popups[i].y - hudTextY) >> 8);
                    drawText(font, popups[i].text, x, y, 17);
                } else {
                    int rise = evalCurve(popups[i].time, popupRiseCurve);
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

    private static void resetTimer() {
        // Both timer restarts do the same thing: the period is measured from the current tick and
        // the shown value goes to zero.
        timerStart = currentTick;
        timerValue = 0;
    }

    private static void restartTimer() {
        timerStart = currentTick;
        timerValue = 0;
    }

    private static void updateTimerValue(int mode) {
        int elapsed = currentTick - timerStart;
        switch (mode) {
            case 1:
                // Splits the duration into eighths and counts the ones passed, capped at 7: a
                // duration of 8000 with 3500 elapsed gives 3.
                if ((timerValue = elapsed / (timerDuration / 8)) >= 7) {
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
                    int seconds = (remaining = timerDuration - elapsed) / 1000;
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
        if (compactLayout) {
            // In the compact layout the icons sit a quarter panel above the panel's middle, less
            // one pixel: a 40-high panel puts them 9 pixels below its top.
            iconY = bottomPanelY + (bottomPanelHeight >> 1) - 1 - (bottomPanelHeight >> 2);
        }
        // Draws as many icons as timerValue holds, so collectedPieces and bonusIconOffsets need at
        // least that many entries.
        for (int i = 0; i < timerValue; i++) {
            drawSprite(getPieceSprite(collectedPieces[i].color), bonusIconX + bonusIconOffsets[i], iconY, 3, 0);
        }
    }

    private static boolean timerElapsed() {
        // Returns true once per period and restarts the period from the tick of the check, so any
        // overshoot is dropped: with a duration of 500 checked at tick 520, the next period counts
        // from 520.
        if (currentTick - timerStart >= timerDuration) {
            timerStart = currentTick;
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
            // to count for counts of 2 to 7, while a count of 0 or 1 leaves it at 0.
            timerValue = i;
            drawSprite(getPieceSprite(collectedPieces[i].color), bonusIconX + bonusIconOffsets[i], bonusIconRevealY, 3, 0);
        }
        if (timerValue > 0) {
            timerValue++;
        }
    }

    private static int[] getLayoutTable(int mode) {
        switch (mode) {
            case 1:
                return modeOneLayout;
            case 2:
                return modeTwoLayout;
            case 3:
                return modeThreeLayout;
            case 4:
                return modeFourLayout;
            default:
                // Modes outside 1 to 4 fall back to the mode one table.
                return modeOneLayout;
        }
    }

    // layout tables hold 8 values per entry
    private static int getLayoutX(int mode, int index) {
        // Entry fields 1, 2, 4, 5 and 7 are read here and below; index 2 reads its x from element
        // 17.
        return getLayoutTable(mode)[index * 8 + 1];
    }

    private static int getLayoutY(int mode, int index) {
        return getLayoutTable(mode)[index * 8 + 2];
    }

    private static int getLayoutWidth(int mode, int index) {
        return getLayoutTable(mode)[index * 8 + 4];
    }

    private static int getLayoutHeight(int mode, int index) {
        return getLayoutTable(mode)[index * 8 + 5];
    }

    private static int getLayoutCount(int mode, int index) {
        return getLayoutTable(mode)[index * 8 + 7];
    }

    private static int getCellOffsetX(int row, int col) {
        // Addition binds tighter than the shift, so the index is ((row * 8) + col) * 2: row 1,
        // column 2 reads x from element 20 and y from element 21.
        return cellOffsets[(row << 3) + col << 1];
    }

    private static int getCellOffsetY(int row, int col) {
        return cellOffsets[((row << 3) + col << 1) + 1];
    }

    // moves empty cells (type 1) upwards so that the pieces above them fall down
    private static void dropPieces() {
        // Each column is scanned from the bottom row upwards, looking for an empty cell that has a
        // non-empty one above it.
        for (int col = 0; col < 7; col++) {
            for (int row = 7; row > 0; row--) {
                if (board[row * 7 + col].type == 1 && board[(row - 1) * 7 + col].type != 1) {
                    // Swaps the gap upwards one row at a time, so every piece above it in the
                    // column falls one row: a gap at row 5 under pieces in rows 0 to 4 leaves
                    // those pieces in rows 1 to 5 and the empty unit in row 0.
                    for (int r = row; r > 0; r--) {
                        int lower = r * 7 + col;
                        int upper = (r - 1) * 7 + col;
                        // Types 21 and 22 never fall, so a gap stays beneath them, and the pieces
                        // above them stay put.
                        if (board[lower].type == 1 && board[upper].type != 1 && board[upper].type != 22 && board[upper].type != 21) {
                            // The unit objects are swapped, not copied, so the empty unit is what
                            // ends up on top.
                            Unit swap = board[lower];
                            board[lower] = board[upper];
                            board[upper] = swap;
                            // A unit already of type 4 keeps its earlier saved type rather than
                            // overwriting it with 4.
                            if (board[lower].type != 4) {
                                board[lower].savedType = board[lower].type;
                            }
                            // Types 31, 33, 101, 102 and 4 get only animation 4; every other type
                            // goes through setPieceState with 4.
                            if (board[lower].type != 31 && board[lower].type != 33 && board[lower].type != 101 && board[lower].type != 102
                                    && board[lower].type != 4) {
                                setPieceState(lower, 4, 0);
                            } else {
                                setPieceAnimation(lower, 4);
                            }
                            // Starts the fallen piece drawn 29 pixels above its new cell.
                            setPieceOffsetY(lower, -29);
                            // Selected cells and the cursor are re-pointed at the moved unit, so a
                            // selection follows a piece as it falls.
                            for (int i = 0; i < selectionCount; i++) {
                                if (selectedCells[i] == upper) {
                                    selectedCells[i] = lower;
                                }
                            }
                            if (cursorCell == upper) {
                                cursorCell = lower;
                            }
                        }
                    }
                }
            }
        }
    }
}
