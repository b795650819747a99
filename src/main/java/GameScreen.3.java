/*
 * Drives a full-screen canvas game from its own thread: run() loads packed tables from the
 * resource "i" and the settings record "ropt", sets up every static table and layout value once,
 * and then loops forever. Each pass reads input, ticks, advances either the menu or the game, and
 * hands a frame to paint() through requestRepaint(). paint() is gated by the started flag and
 * reports completion through gameOver3, which the loop and waitForPaint() spin on. Almost all
 * state is static and shared between the game thread and the painting thread. Setting gameThread
 * to null through stopGame() makes the loop return at its next check.
 */
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Only the constructor that takes the midlet wires up the static midlet, instance and gameThread
 * fields, so it must run before the game thread starts or any static helper repaints.
 */
public final class GameScreen extends GameCanvas implements Runnable
{

    private static int pixels[];
    private static int colorType;
    private static boolean imageCreated;
    private static byte[] idatChunk = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[310874];
    private static int bytesRemaining;
    private static int bytesAvailable;
    private static byte[] dataBuffer = new byte[310874];
    private static byte[] dataBuffer2;
    private static Object[] itemList;
    /**
     * Uses the MIDP constants FACE_PROPORTIONAL (64), STYLE_BOLD (1) and SIZE_SMALL (8); paint()
     * takes its line height from this font to size the waiting box.
     */
    private static Font boldFont = Font.getFont(64, 1, 8);
    private static int selectedIndex2 = -1;
    private static int hoverIndex2 = -1;
    private static Graphics currentGraphics = null;
    private static int pointerX;
    private static int pointerY;
    private static int touchDown;
    private static int pressedIndex;
    private static int cursorX;
    private static int frameDelta;
    private static boolean flipToggle;
    private static int clipY;
    private static int clipX;
    private static int quitMode;
    private static int clipH;
    private static int lifeCount2;
    private static int[] cursorDirections = new int[4];
    private static byte[] settingsBytes;
    private static byte[] imageData;
    /**
     * Filled from the resource with 2765 shorts; isFlagSet and isFlagSetInRange read runs of it as
     * lists of flag indices.
     */
    private static short[] stateFlags;
    private static int[] levelData;
    private static boolean dirty;
    private static boolean ready;
    private static byte defaultSaveSlot;
    private static boolean hideMarkers;
    private static int frameCounter2;
    private static DataInputStream inputStream;
    /**
     * paint() reads entry 20 for the waiting text and entry 140 for the cascade label.
     */
    private static java.lang.String stringTable[] = new java.lang.String[194];
    /**
     * isFlagSet reads this table only at indices below 111 and reports false for anything higher.
     */
    private static boolean unlockFlags[] = new boolean[111];
    private static int cardsDealt = 0;
    private static boolean gameOver2;
    private static Graphics graphics;
    /**
     * Set only by requestRepaint and cleared by paint(), so each request yields exactly one drawn
     * frame, while paints the platform starts on its own return at once.
     */
    private static boolean started = false;
    /**
     * Cleared before a requested repaint and set again at the end of paint(), so the game thread
     * and waitForPaint() can spin until the frame is finished.
     */
    private static boolean gameOver3;
    private static DataOutputStream saveStream;
    private static boolean easyMode;
    private static boolean needsRedraw2;
    private static boolean paused2;
    /**
     * While true, the main loop sleeps in 100 ms steps and does no updating, but it still quits
     * when gameThread becomes null.
     */
    public static boolean running;
    /**
     * When true at the end of a loop pass, the loop requests a repaint and blocks until paint()
     * has finished; waitForPaint() clears it.
     */
    private static boolean inLoop;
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
    private static int lastTime;
    private static Object waitLock = new Object();
    private static boolean dialogOpen2;
    private static boolean gameWon;
    private static boolean colorsPreset;
    private static boolean dialogOpen3;
    private static boolean hasFocus;
    private static int pendingAction;
    private static java.lang.String dialogText;
    private static int dialogLen;
    private static int bannerHeight;
    private static int bannerAlpha;
    private static int bannerTimer;
    private static int bannerState;
    private static short savedItemIndex;
    private static boolean canMove;
    private static Sprite2 sprites2[];
    private static int cursorCol;
    private static int aimMask;
    private static int spriteCount;
    private static Sprite sprites[];
    private static int spriteIds[];
    private static int focusedSprite;
    private static boolean isRendering;
    private static boolean cancelRequested;
    private static boolean aimed;
    private static int cloudIndex;
    private static boolean isDirty;
    private static int camX;
    private static int camY;
    private static int anchorY;
    private static int centerX;
    private static int cameraMargin;
    private static int curLine;
    private static int scrollPos;
    private static int comboCount;
    private static int gameSeed;
    private static int healthPoints;
    private static int boardHeight2;
    private static java.lang.String message;
    private static int pageCount;
    private static int boardOffsetY;
    private static int layoutFont;
    private static int layoutMaxW;
    private static int blinkPhase;
    private static java.lang.String layoutSource;
    private static boolean layoutWrap;
    private static int savedBoardX;
    private static int savedBoardY;
    private static int savedBoardWidth;
    private static int savedBoardHeight;
    private static int savedBarX;
    private static int savedBarY;
    private static int boardX;
    private static int boardY;
    private static int boardWidth;
    private static int boardHeight;
    private static int barX;
    private static int barY;
    private static int currentPage;
    private static java.lang.String label;
    private static java.lang.String promptText;
    private static boolean modalActive;
    private static byte levelBytes[];
    private static byte cardData[];
    private static Emitter emitters[];
    private static int cellCounts[];
    private static int buttonLayout[];
    private static boolean needsRedraw;
    private static int dealOrder;
    private static int actionType;
    private static int gridData[];
    private static int slideTable[];
    private static Unit cells[];
    private static int modeIndex;
    private static int dealPool[];
    private static boolean boardFlipped;
    private static int targetSlots[];
    private static int gameState;
    private static byte auxBuffer[];
    private static int bestScores[];
    private static short sineTable[];
    private static boolean introShown;
    private static int wheelValues[];
    private static int colorMain;
    private static int colorZero;
    private static int defaultCursor;
    private static int cursorA;
    private static int cursorB;
    private static int scrollTarget;
    private static int idleTimer;
    private static int wheelAngle;
    private static int wheelMax;
    private static int wheelLimit;
    private static int layoutA[];
    private static int layoutB[];
    private static int layoutC[];
    private static int fadeTableA[];
    private static int fadeTableB[];
    private static int fadeTableC[];
    private static int fadeTableD[];
    private static boolean introSkipped;
    private static boolean continueAllowed;
    private static boolean continueRequested;
    private static int optionLabels[];
    private static boolean combo;
    private static int comboColor;
    private static int comboSize;
    private static int laneSpeed;
    private static int laneScale;
    private static int currentRotation;
    private static int scrollOffset;
    private static boolean gameOver;
    private static Cell cells2[];
    private static int effectScales[];
    private static int effectAlphas[];
    private static int effectHeights[];
    private static int iconOne[];
    private static int iconTwo[];
    private static int iconThree[];
    private static int iconFour[];
    private static int iconFive[];
    private static int cascade;
    private static boolean hintActiveA;
    private static boolean hintActiveB;
    private static int dragDepth;
    private static int col;
    private static int row;
    private static boolean dragPending;
    private static int dragDelta;
    private static int cardSuits[];
    private static boolean helpVisible;
    private static int handIndex;
    private static int boardSize;
    private static int panelTop;
    private static int bottomPanelHeight;
    private static int statusY;
    private static int scoreX;
    private static int livesX;
    private static int roundX;
    private static int lifeX;
    private static int cardY;
    private static int cardX;
    private static int handY;
    private static int menuX;
    private static int menuY;
    private static int gridWidth;
    private static int offsetX;
    private static int handBaseX;

    // Values of 65536 and above pack a count in the high half and a table offset in the low half
    private static boolean isFlagSet(int i)
    {
        // A plain index is a direct lookup. A packed value lists (i >> 16) indices starting at
        // stateFlags[i & 0xffff], and the result is true if any of them is set. For example,
        // 131085 is 2 << 16 | 13, so stateFlags[13] and stateFlags[14] are checked. Listed entries
        // of 111 or more are skipped, and a count of zero gives false.
        if(i < 65536)
        {
            if(i < 111)
            {
                return unlockFlags[i];
            }
        } else
        {
            for(int j = 0; j < (i >> 16); j++)
            {
                short word0;
                if((word0 = stateFlags[(i & 0xffff) + j]) < 111 && unlockFlags[word0])
                {
                    return true;
                }
            }

        }
        return false;
    }

    private static boolean isFlagSetInRange(int i, int j)
    {
        // Uses the same packing as isFlagSet. A plain j just has to equal i, while a packed j is
        // true when i appears among its listed stateFlags entries. For example, with j = 131087, i
        // matches if it equals stateFlags[15] or stateFlags[16].
        if(j < 65536)
        {
            return i == j;
        }
        for(int k = 0; k < (j >> 16); k++)
        {
            if(stateFlags[(j & 0xffff) + k] == i)
            {
                return true;
            }
        }

        return false;
    }

    private void requestRepaint()
    {
        // gameOver3 must be false before the repaint is queued, or a waiter could see the previous
        // frame's true value and stop spinning before this frame is drawn.
        gameOver3 = false;
        started = true;
        ((Canvas)this).repaint();
        ((Canvas)this).serviceRepaints();
    }

    public final void paint(Graphics g)
    {
        // This reset happens on every call, including the platform's own paints that draw nothing.
        selectedIndex2 = -1;
        if(!started)
        {
            return;
        }
        started = false;
        DirectUtils.getDirectGraphics(g);
        graphics = g;
        // Drawing helpers called below may set isDirty. If it is still false at the end of paint,
        // renderFrame2 runs as a final pass.
        isDirty = false;
        // paused2 is raised only by waitForPaint(). The first such paint after hideMarkers is set
        // draws the animated waiting box, and later ones fall through to drawLoading().
        if(paused2)
        {
            if(hideMarkers)
            {
                java.lang.String s = stringTable[20];
                // Appends 1 to 3 dots that cycle with frameCounter2. For example, a counter of 4
                // gives 4 % 3 + 1 = 2 dots.
                for(int i = 0; i < 1 + (frameCounter2 % 3); i++)
                {
                    s = (new StringBuffer()).append(s).append(".").toString();
                }

                frameCounter2++;
                int textW;
                // The box is always sized for the full three-dot text, so it doesn't change width
                // as the dots cycle. Its width is the text width plus a quarter; a text width of
                // 80 gives 100.
                int boxW = (textW = textWidth(0, (new StringBuffer()).append(stringTable[20]).append("...").toString())) + (textW >> 2);
                int lineH = boldFont.getHeight();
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
                drawText(0, s, 120 - (textWidth(0, (new StringBuffer()).append(stringTable[20]).append("...").toString()) >> 1), 160, 36);
                hideMarkers = false;
            } else
            {
                drawLoading();
            }
        } else
        if(modalActive)
        {
            renderFrame();
            // The prompt box is as wide as the wider of eight upper-case or eight lower-case W
            // characters in font 4, which reserves room for about eight wide characters regardless
            // of the case of the label.
            int upperW = textWidth(4, "WWWWWWWW");
            int lowerW = textWidth(4, "wwwwwwww");
            int boxW;
            if(upperW > lowerW)
            {
                boxW = upperW;
            } else
            {
                boxW = lowerW;
            }
            int boxH = fontHeight(4);
            int textX = 120 - (boxW >> 1);
            int textY = 160 - (boxH >> 1);
            drawDialogOpening(120, 160, boxW, boxH);
            graphics.setColor(0xfbcc00);
            drawText(5, promptText, 120, 10, 17);
            graphics.setColor(0xffffff);
            // An underscore follows the label only while flipToggle is set, so toggling it
            // elsewhere makes the caret blink.
            drawText(4, (new StringBuffer()).append(label).append(flipToggle ? "_" : "").toString(), textX, textY, 20);
            drawSoftKeys(6, 139);
            drawText(4, "", 0, 0, 20);
        } else
        if(!needsRedraw2)
        {
            // needsRedraw2 is false while the menu is active; run() sets it to true only when the
            // menu step hands over to the game.
            render();
        } else
        {
            renderFrame();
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
                if(needsRedraw)
                {
                    updateDialog();
                }
                drawSoftKeys(6, 7);
                break;

            case 3:
                drawUnits();
                break;

            case 4:
                drawUnits();
                if(needsRedraw)
                {
                    updateDialog();
                }
                drawSoftKeys(6, 7);
                break;

            case 5:
                drawUnits();
                if(modeIndex == 1 || modeIndex == 4)
                {
                    drawCards();
                } else
                if(modeIndex == 3)
                {
                    // The drag layer gets half of dragDepth; for example, a depth of 7 passes 3.
                    drawDragLayer(dragDepth == 0 ? 0 : dragDepth >> 1);
                }
                if(modeIndex != 2)
                {
                    drawHints();
                }
                drawHud();
                // The cascade counter and the combo display share the same spot in the bottom
                // panel, so the counter is shown only when no combo is active. With
                // bottomPanelHeight 48, its y is 320 - 48 + 24 = 296, minus half the font height,
                // which centres it vertically in the panel.
                if(cascade > 1 && !combo)
                {
                    java.lang.String s1 = stringTable[140];
                    java.lang.String s2 = (new StringBuffer()).append(s1).append("").append(cascade).toString();
                    graphics.setColor(0xffffff);
                    drawText(4, s2, scoreX, 320 - bottomPanelHeight + (bottomPanelHeight >> 1) - (fontHeight(4) >> 1), 17);
                }
                if(combo)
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
                    java.lang.String s2 = (new StringBuffer()).append("x").append(comboSize).toString();
                    int iconW = imageWidth(icon);
                    // The icon, a gap of half an icon, and the "x" count are centred as one group
                    // on scoreX. With an icon 16 wide and text 20 wide, totalW is 44: the icon
                    // starts at scoreX - 22 and the text at scoreX + 2.
                    int totalW = textWidth(4, s2) + iconW + (iconW >> 1);
                    drawImage(icon, scoreX - (totalW >> 1), 320 - bottomPanelHeight + (bottomPanelHeight >> 1), 6, 0);
                    drawText(4, s2, scoreX - (totalW >> 1) + iconW + (iconW >> 1), 320 - bottomPanelHeight + (bottomPanelHeight >> 1) - (fontHeight(4) >> 1), 17);
                }
                drawEffects();
                drawParticles();
                if(!hintActiveA && !hintActiveB)
                {
                    int cellIndex;
                    // Cells are numbered row * 7 + col on a seven-column board; row 2, col 3 gives
                    // 17.
                    int slideIndex = cellIndex = row * 7 + col;
                    int flipShift = 0;
                    if(boardFlipped)
                    {
                        flipShift = 14;
                        // This simplifies to 55 - cellIndex, so a flipped board reads the row
                        // table in mirror order and shifts the highlight down by 14 pixels. Cell
                        // 17 then uses slideTable[38].
                        slideIndex = cellIndex + 55 - cellIndex * 2;
                    }
                    // The cursor image sits at the cell's column x and mirrored-or-not row y, plus
                    // that cell's own yOffset, so it follows a cell that is animating vertically.
                    drawImage(744, gridData[cellIndex] + offsetX, slideTable[slideIndex] + handBaseX + flipShift + cells[cellIndex].yOffset, 3, 0);
                    // The four markers use the same cell position but ignore the cell's yOffset.
                    // Each starts half a cell away from the centre (14 pixels when boardSize is
                    // 28) and moves inward as dragDelta grows.
                    if(dragPending)
                    {
                        int markerCell;
                        int markerSlide = markerCell = row * 7 + col;
                        int markerShift = 0;
                        if(boardFlipped)
                        {
                            markerShift = 14;
                            markerSlide = markerCell + 55 - markerCell * 2;
                        }
                        int markerX = gridData[markerCell] + offsetX;
                        int markerY = slideTable[markerSlide] + handBaseX + markerShift;
                        drawImage(745, (markerX - (boardSize >> 1)) + dragDelta, markerY, 3, 0);
                        drawImage(745, (markerX + (boardSize >> 1)) - dragDelta, markerY, 3, 2);
                        drawImage(745, markerX, (markerY - (boardSize >> 1)) + dragDelta, 3, 1);
                        drawImage(745, markerX, (markerY + (boardSize >> 1)) - dragDelta, 3, 7);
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
                    drawCards();
                } else
                if(modeIndex == 3)
                {
                    drawDragLayer(dragDepth == 0 ? 0 : dragDepth >> 1);
                }
                drawUnits();
                drawHud();
                drawEffects();
                drawParticles();
                drawSoftKeys(-1, 7);
                break;

            case 7:
                if(modeIndex == 1 || modeIndex == 4)
                {
                    drawCards();
                } else
                if(modeIndex == 3)
                {
                    drawDragLayer(dragDepth == 0 ? 0 : dragDepth >> 1);
                }
                drawUnits();
                drawHud();
                if(needsRedraw)
                {
                    updateDialog();
                }
                drawSoftKeys(6, 7);
                break;

            case 8:
                if(modeIndex == 1 || modeIndex == 4)
                {
                    drawCards();
                } else
                if(modeIndex == 3)
                {
                    drawDragLayer(dragDepth == 0 ? 0 : dragDepth >> 1);
                }
                drawUnits();
                drawHud();
                drawEffects();
                drawParticles();
                drawSoftKeys(-1, 7);
                break;

            case 9:
                if(modeIndex == 1 || modeIndex == 4)
                {
                    drawCards();
                } else
                if(modeIndex == 3)
                {
                    drawDragLayer(dragDepth == 0 ? 0 : dragDepth >> 1);
                }
                drawUnits();
                drawHud();
                if(needsRedraw)
                {
                    updateDialog();
                }
                // In state 9, a dealOrder of exactly 55 swaps the soft key pair from 6 and 7 to 3
                // and 4.
                if(dealOrder == 55)
                {
                    drawSoftKeys(3, 4);
                } else
                {
                    drawSoftKeys(6, 7);
                }
                break;
            }
        }
        // renderFrame2 is skipped only when something during this paint set isDirty.
        if(!isDirty)
        {
            renderFrame2();
        }
        // This marks the frame as finished for the game loop and for waitForPaint().
        gameOver3 = true;
    }

    private static void waitForPaint()
    {
        // A false gameOver3 means a paint is already pending, so this returns at once instead of
        // queuing a second request.
        if(!gameOver3)
        {
            return;
        }
        // Clearing inLoop stops the main loop from issuing its own repaint for a frame that this
        // call has just drawn.
        inLoop = false;
        paused2 = true;
        instance.requestRepaint();
        // This spins with yields and no timeout until paint() sets gameOver3. If the platform
        // never services the paint, the caller stays here.
        do
        {
            try
            {
                Thread.yield();
            }
            catch(Exception exception) { }
        } while(!gameOver3);
        // Later paints go back to the normal menu and game branches.
        paused2 = false;
    }

    public GameScreen()
    {
        // This constructor leaves midlet, instance and gameThread untouched, so static helpers
        // that use them would fail if only this one has run.
        super(false);
    }

    public GameScreen(GameMidlet midlet1)
    {
        super(false);
        midlet = midlet1;
        // Static code reaches repaint() through this single instance.
        instance = this;
        ((Canvas)this).setFullScreenMode(true);
        // The thread is only created here; it runs run() once something else calls start().
        gameThread = new Thread(this);
    }

    private static boolean launchPlatformRequest(java.lang.String s)
    {
        try
        {
            // platformRequest returns true when the MIDlet has to exit before the request can be
            // handled, and in that case the app is destroyed here.
            if(((MIDlet) (midlet)).platformRequest(s))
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
        // dirty becomes true only after full initialisation. Because it is static, a later run()
        // that sees it set skips setup and goes straight to the menu.
        dirty = false;
        curLine = -1;
        // Starting with gameOver3 true lets the first requestRepaint and waitForPaint proceed as
        // if a previous frame had completed.
        gameOver3 = true;
        healthPoints = 0;
        startScroll(0, 0);
        scrollPos = 0;
        gameSeed = 0;
        comboCount = 0;
        message = null;
        try
        {
            // The resource holds 2352 raw bytes, then 2765 big-endian shorts, then 58 big-endian
            // ints, and must be read in that order. Any exception is swallowed, so a short or
            // missing resource leaves the later tables unset or partly filled while setup
            // continues.
            openResource("i", 0L);
            imageData = new byte[2352];
            readBytes(0, 2352, imageData);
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

            closeResource();
        }
        catch(Exception exception) { }
        if(!dirty)
        {
            lifeCount2 = (int)System.currentTimeMillis();
            cursorX = 0;
            clipX = 0;
            quitMode = 0;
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
            // Whatever was stored, byte 0 is forced to 0. Byte 2 is copied into defaultSaveSlot
            // and then zeroed, before applySettings reads the array.
            settingsBytes[0] = 0;
            defaultSaveSlot = settingsBytes[2];
            settingsBytes[2] = 0;
            applySettings(0);
            sprites = new Sprite[10];
            spriteIds = new int[10];
            spriteCount = 0;
            focusedSprite = -1;
            cloudIndex = -1;
            cancelRequested = false;
            isRendering = false;
            canMove = false;
            sprites2 = new Sprite2[10];
            cursorCol = 0;
            resetSprites(true);
            resetView();
            gameWon = true;
            bannerTimer = -1;
            dialogOpen3 = false;
            hasFocus = false;
            bannerHeight = -1;
            bannerState = -1;
            colorsPreset = false;
            savedItemIndex = -1;
            clearBoard();
            cellCounts = null;
            buttonLayout = null;
            cardSuits = null;
            optionLabels = null;
            iconOne = null;
            iconTwo = null;
            iconThree = null;
            iconFour = null;
            iconFive = null;
            introShown = true;
            auxBuffer = new byte[58];
            bestScores = new int[79];
            (layoutA = new int[3])[0] = 150;
            layoutA[1] = -455;
            layoutA[2] = 0;
            (layoutB = new int[4])[0] = 50;
            layoutB[1] = 25;
            layoutB[2] = -25;
            layoutB[3] = 0;
            (layoutC = new int[3])[0] = 150;
            layoutC[1] = 0;
            layoutC[2] = 455;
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
            (wheelValues = new int[5])[0] = 200;
            wheelValues[1] = 255;
            wheelValues[2] = -25;
            wheelValues[3] = 25;
            wheelValues[4] = 0;
            currentRotation = 1;
            helpVisible = false;
            int flag = 1;
            int limit = 10;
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
            stars = new int[900];
            // Only the first 300 of the 900 entries are filled, as 100 triples: x below 240, y
            // below 960, and a value below 3.
            for(int i = 0; i < 300; i += 3)
            {
                stars[i] = nextRandom() % 240;
                stars[i + 1] = nextRandom() % 960;
                stars[i + 2] = nextRandom() % 3;
            }

            if(!colorsPreset)
            {
                setColorMode(0);
            }
            colorMain = 8320000;
            colorZero = 0;
            defaultCursor = -2111488;
            cursorA = -3359744;
            cursorB = -3840000;
            idleTimer = 2000;
            scrollTarget = colorMain;
            setColorMode(0);
            wheelAngle = 0;
            wheelMax = 15;
            wheelLimit = 300;
            scrollOffset = 0;
            continueRequested = false;
            continueAllowed = false;
            startFade(0, 102, 4, (int[])null);
            // Every slot is built and passed through initEmitter, with all zero arguments and
            // true, before the first frame, so the drawing code can index any of the 30 emitters.
            emitters = new Emitter[30];
            for(int i = 0; i < 30; i++)
            {
                emitters[i] = new Emitter();
                initEmitter(i, 0, 0, 0, 0, 0, true);
            }

            (effectHeights = new int[5])[0] = 250;
            effectHeights[1] = 0;
            effectHeights[2] = 0;
            effectHeights[3] = 60;
            effectHeights[4] = 255;
            (effectScales = new int[5])[0] = 600;
            effectScales[1] = 255;
            effectScales[2] = 255;
            effectScales[3] = 100;
            effectScales[4] = 0;
            (effectAlphas = new int[5])[0] = 600;
            effectAlphas[1] = 255;
            effectAlphas[2] = 255;
            effectAlphas[3] = 210;
            effectAlphas[4] = 0;
            // All 60 cells start inactive, at the origin, with no target.
            cells2 = new Cell[60];
            for(int i = 0; i < 60; i++)
            {
                cells2[i] = new Cell();
                cells2[i].active = false;
                cells2[i].type = 0;
                cells2[i].x = 0;
                cells2[i].y = 0;
                cells2[i].age = 0;
                cells2[i].target = null;
            }

            laneSpeed = 15360;
            laneScale = 15360;
            gameOver = false;
            introSkipped = false;
            handIndex = 0;
            boardSize = 28;
            targetSlots = new int[56];
            panelTop = 33;
            bottomPanelHeight = 48;
            // With boardSize 28, the grid is 7 · 28 + 8 = 204 wide and 8 · 28 = 224 tall.
            gridWidth = 7 * boardSize + 8;
            gridHeight = 8 * boardSize;
            // This centres the grid on x = 120; for a width of 204, it is 120 - 102 - 1 = 17.
            offsetX = 120 - (gridWidth >> 1) - 1;
            handBaseX = panelTop + 1;
            // The status line sits just above the top panel edge at 33, raised by the height of
            // font 4.
            statusY = panelTop - 1 - fontHeight(4);
            fontHeight(4);
            scoreX = 120;
            livesX = 210;
            roundX = 30;
            lifeX = livesX;
            menuX = 162;
            // With a bottom panel of 48, this places the menu at 320 - 48 - 78 = 194.
            menuY = 320 - bottomPanelHeight - 78;
            // Cards and the hand start a quarter cell below the grid: 34 + 224 + 7 = 265.
            cardY = handBaseX + gridHeight + (boardSize >> 2);
            cardX = offsetX;
            handY = handBaseX + gridHeight + (boardSize >> 2);
            cardData = loadBytes(0, 0, 51, (byte[])null);
            levelBytes = loadBytes(0, 51, 11, (byte[])null);
            prepareLevel(0);
            // dirty becomes true only once every table above exists, which marks setup as complete
            // for any later run().
            dirty = true;
            enterState(0);
            ready = true;
        }
        // Whether or not setup ran, every run starts in menu mode, with no modal prompt and no
        // forced repaint pending.
        easyMode = false;
        needsRedraw2 = false;
        paused2 = false;
        inLoop = false;
        modalActive = false;
        hideMarkers = false;
        running = false;
        openMenu();
        markDirty();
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
            dialogOpen2 = false;
            while(running)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception exception1) { }
                if(gameThread == null)
                {
                    return;
                }
            }
            readInput();
            tick();
            if(gameThread == null)
            {
                return;
            }
            // Automatic paging runs only while healthPoints is odd. If the flag lists at
            // stateFlags[13..14] or [15..16] have an entry set, the view scrolls by frameDelta ·
            // 48 (96 for a delta of 2), but never before the first page or past the last.
            if(healthPoints != 0 && (healthPoints & 1) != 0)
            {
                if(isFlagSet(131085) && !isBusy() && (currentPage > 0 || scrollPos > 0))
                {
                    scrollBy(-frameDelta * 48);
                }
                if(isFlagSet(131087) && !isBusy() && currentPage < pageCount - 1)
                {
                    scrollBy(frameDelta * 48);
                }
            }
            // While a modal prompt is open, game logic and animation are frozen and the pass only
            // forces a repaint.
            if(modalActive)
            {
                inLoop = true;
            } else
            {
                if(aimed)
                {
                    updateAim(-1);
                }
                updateGame();
                updateAnimations();
            }
            if(needsRedraw2)
            {
                // A false result from the game step ends the game: state is torn down and the loop
                // drops back into the same menu state set up at startup.
                if(!runGameStep())
                {
                    if(gameThread == null)
                    {
                        return;
                    }
                    leaveGame();
                    resetKeys();
                    easyMode = false;
                    needsRedraw2 = false;
                    inLoop = false;
                    openMenu();
                    markDirty();
                }
            } else
            if(!runMenuStep())
            {
                if(gameThread == null)
                {
                    return;
                }
                // A false result from the menu step hands over to the game. The first time, when
                // easyMode is still false, a new game starts. Otherwise, the saved text layout is
                // rebuilt and the board and bar geometry saved with it are restored.
                inLoop = false;
                needsRedraw2 = true;
                if(!easyMode)
                {
                    dialogText = null;
                    resetKeys();
                    easyMode = true;
                    startGame();
                } else
                if(layoutSource != null)
                {
                    layoutText(boardOffsetY, layoutFont, layoutSource, layoutMaxW, blinkPhase, false, layoutWrap);
                    boardX = savedBoardX;
                    boardY = savedBoardY;
                    boardWidth = savedBoardWidth;
                    boardHeight = savedBoardHeight;
                    barX = savedBarX;
                    barY = savedBarY;
                    // healthPoints is restored from boardHeight2, so odd or even values again turn
                    // automatic paging on or off.
                    healthPoints = boardHeight2;
                }
                markDirty();
            }
            if(gameThread == null)
            {
                return;
            }
            postUpdate();
            if(inLoop)
            {
                // The loop repeats until the paint has finished (gameOver3) and no other code set
                // gameOver2 during the last yield. Because gameOver2 is cleared before each yield,
                // any such signal forces at least one more check.
                instance.requestRepaint();
                do
                {
                    gameOver2 = false;
                    try
                    {
                        Thread.yield();
                    }
                    catch(Exception exception2) { }
                } while(!gameOver3 || gameOver2);
                inLoop = false;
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
                catch(Exception exception3) { }
            }
            // The single & operators evaluate all three tests. The thread may block for up to 10 s
            // on waitLock, but only in menu mode, when dialogOpen2 was set during this pass, and
            // after more than 10 s since lastTime.
            if(!needsRedraw2 & dialogOpen2 & lastTime + 10000 < (int)System.currentTimeMillis())
            {
                synchronized(waitLock)
                {
                    try
                    {
                        waitLock.wait(10000L);
                    }
                    catch(Exception exception4)
                    {
                        // lastTime is refreshed only when the wait is interrupted, so after an
                        // uninterrupted timeout the next qualifying pass waits again.
                        lastTime = (int)System.currentTimeMillis();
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
        stopAudio();
        releaseResources();
    }

    private static void destroyMidlet()
    {
        // destroyApp(false) is called directly on the stored midlet, so this depends on the midlet
        // constructor having run.
        GameMidlet gamemidlet;
        (gamemidlet = midlet).destroyApp(false);
    }

    private static void resetGame()
    {
        int flag = 1;
        // Only menu mode and audio are reset here; easyMode keeps its value, so leaving the menu
        // afterwards may take run()'s resume branch rather than starting a new game.
        stopAudio();
        needsRedraw2 = false;
        openMenu();
    }

}
