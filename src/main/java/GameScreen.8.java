/*
 * Runs the game's effects and board logic on shared static state. A pool of 30 particle emitters
 * is spawned, stepped by frame time and drawn, and its positions are kept in fixed point. A table
 * of message flags queues dialogs, which showEventMessage opens and marks as shown. Board units in
 * cells are animated through offset tables, with timing measured from clock stamps. setGameState
 * is the entry point that, for each state, resets effects, starts play or shows the next pending
 * message.
 */
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int pngReadPos;
    private static int pngChunkLength;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] resourceData = new byte[310874];
    private static int resourceSize;
    private static boolean resourcesLoaded = false;
    private static int pressedKey = -1;
    private static int releasedKey = -1;
    private static int screenWidth;
    private static int screenHeight;
    private static int frameStart;
    private static int clock;
    private static int frameDelta;
    private static int keyStates;
    private static int keyRepeatTick;
    private static int pointerState;
    private static int pointerX;
    private static int pointerY;
    private static int[] randomTable;
    private static boolean paused;
    private static int randomIndex;
    private static String[] stringTable = new String[194];
    private static int[] menuStack = new int[20];
    private static int menuDepth = 0;
    private static boolean soundEnabled;
    private static int menuIndex;
    private static int menuScroll;
    private static int menuCount;
    private static int menuTop;
    private static int menuLeft;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuTick;
    private static int menuAnim;
    private static short[] levelData = new short[250];
    private static int levelNumber;
    private static int levelCount;
    private static int unlockedLevels;
    private static int movesLeft;
    private static int movesUsed;
    private static int timeLeft;
    private static int timeLimit;
    private static int stageScore;
    /**
     * Thirty emitter slots, each holding 60 particles. A slot's particles array must be allocated
     * through initEmitter with z true before spawnEmitter writes into it.
     */
    private static ParticleEmitter[] emitters;
    private static boolean hasActiveEmitter;
    private static int[] foundationCounts;
    private static int[] cellCounts;
    /**
     * One entry per message id (0 to 56): 0 means idle, 1 means pending, and 2 means
     * showEventMessage has already shown it.
     */
    private static int[] achievementFlags2;
    private static int dealOrder;
    private static int actionType;
    private static int actionTarget;
    private static int actionArg;
    /**
     * Indexed by cell for the horizontal draw position. cardSuits gives the vertical position, and
     * drawUnitLabel and drawUnitIcon add offsetX and handBaseX to these.
     */
    private static int[] cardOffsets;
    private static int[] cardSuits;
    private static Unit[] cells;
    private static int batchNo;
    private static boolean hasBonus;
    private static int themeIndex;
    private static int bonusSlot;
    private static int modeIndex;
    private static int bonusLevel;
    private static boolean flipToggle;
    private static int gameState;
    private static int animScore;
    private static int animTime;
    private static int[] bestScores;
    private static short[] savedScores;
    private static boolean continueAllowed;
    private static boolean continueRequested;
    private static boolean combo;
    /**
     * Ten lanes. resetLevelState sets the volume of every one, so the array must hold at least ten
     * entries.
     */
    private static AudioLane[] channels;
    private static int laneSpeed;
    private static int laneScale;
    private static boolean fadeC;
    private static int blendC;
    private static boolean fadeA;
    private static int blendA;
    private static boolean fadeB;
    private static int blendB;
    private static TextLabel[] cells2;
    private static int lastTick;
    private static boolean newRecord;
    private static int lastUpdateTick;
    private static int lastDrawTick;
    private static boolean hintActiveA;
    private static boolean hintActiveB;
    private static int par;
    private static boolean dialogOpen;
    private static boolean hintShown;
    /**
     * In every mode except mode 2, entering game state 6 sets every entry back to zero.
     */
    private static int[] columnState;
    private static boolean dragPending;
    private static int dragStart;
    private static int dragDelta;
    private static int boardSize;
    private static int offsetX;
    private static int handBaseX;

    /**
     * Volumes cycle through three multiples of laneScale by lane index modulo 3. With laneScale 1,
     * lane 4 gives 4 % 3 = 1 and so a volume of 24576, while lanes 0, 3, 6 and 9 get 16384.
     */
    private static void resetLevelState() {
        fadeC = false;
        fadeA = false;
        fadeB = false;
        blendC = 0;
        blendA = 0;
        blendB = 0;
        laneScale = 1;
        // Derived from laneScale, so it must be computed after laneScale is set.
        laneSpeed = laneScale * 15360;
        for (int i = 0; i < 10; i++) {
            switch (i % 3) {
                case 0:
                    channels[i].volume = laneScale << 14;
                    break;
                case 1:
                    channels[i].volume = laneScale * 24576;
                    break;
                case 2:
                    channels[i].volume = laneScale * 43008;
                    break;
            }
        }
    }

    private static void hidePanels(int i) {
        applyVolumeLevel(1);
        applyVolumeLevel(5);
    }

    private static void showPanels() {
        applyMuteVolume(1);
        applyMuteVolume(5);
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
    private static boolean spawnEmitter(int i, int i2, int i3, int i4, int i5) {
        for (int i6 = 0; i6 < 30; i6++) {
            if (!emitters[i6].active) {
                initEmitter(i6, i, i2, i3, i4, i5, false);
                return true;
            }
        }
        return false;
    }

    /**
     * With z true it only allocates 60 particles and leaves the slot inactive. With z false it
     * activates the slot and seeds the first i6 particles from type i2, taking their spread, speed
     * divisors, lifetime cap and gravity from the switch. Particles past i6 keep whatever life
     * they already had.
     */
    private static void initEmitter(int i, int i2, int i3, int i4, int i5, int i6, boolean z) {
        if (z) {
            emitters[i].particles = new Particle2[60];
            emitters[i].active = false;
            emitters[i].baseX = 0;
            emitters[i].baseY = 0;
            emitters[i].gravity = 0;
        } else {
            emitters[i].active = true;
        }
        emitters[i].baseX = i3;
        emitters[i].baseY = i4;
        if (z) {
            for (int i7 = 0; i7 < 60; i7++) {
                emitters[i].particles[i7] = new Particle2();
            }
            return;
        }
        for (int n = 0; n < i6; n++) {
            int spreadX = boardSize >> 1;
            int spreadY = boardSize >> 1;
            int speedDivY = 1;
            int speedDivX = 1;
            int maxLife = 800;
            // Gravity scales with frameDelta because updateEmitters adds it to vy once per update.
            // For example, frameDelta 50 gives 256 * 50 / 85 = 150.
            emitters[i].gravity = 256 * frameDelta / 85;
            switch (i2) {
                case 2:
                    emitters[i].gravity = 256 * frameDelta / 42;
                    spreadX = boardSize;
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
                    spreadX = textWidth(4, animScore + "") >> 1;
                    spreadY = 1300 * getSlotSize(4) >> 10 >> 1;
                    break;
                case 4:
                    emitters[i].gravity = 512 * frameDelta / 58;
                    spreadX = textWidth(4, cells2[0].label) >> 1;
                    spreadY = 512 * getSlotSize(4) >> 10;
                    speedDivX = 1;
                    speedDivY = 0;
                    maxLife = 900;
                    break;
                case 5:
                    emitters[i].gravity = 512 * frameDelta / 107;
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
            int i11 = -1;
            if (nextRandom() % 2 == 1) {
                i11 = 1;
            }
            int i12 = -1;
            if (nextRandom() % 2 == 1) {
                i12 = 1;
            }
            // positions are stored in 22.10 fixed point
            if (spreadX != 0) {
                // The shift binds after the addition, so the whole pixel position (base plus
                // offset) is converted to fixed point.
                emitters[i].particles[n].x = emitters[i].baseX + i11 * (nextRandom() % spreadX) << 10;
            } else {
                emitters[i].particles[n].x = emitters[i].baseX;
            }
            if (spreadY != 0) {
                emitters[i].particles[n].y = emitters[i].baseY + i12 * (nextRandom() % spreadY) << 10;
            } else {
                // When there is no vertical spread, particles start 14 pixels above the base,
                // again shifted as a whole.
                emitters[i].particles[n].y = emitters[i].baseY - 14 << 10;
            }
            emitters[i].particles[n].frame = i5;
            if (speedDivX != 0) {
                emitters[i].particles[n].vx = randomVelocity() / speedDivX;
            } else {
                emitters[i].particles[n].vx = 0;
            }
            if (speedDivY != 0) {
                emitters[i].particles[n].vy = randomVelocity() / speedDivY;
            } else {
                emitters[i].particles[n].vy = 0;
            }
            emitters[i].particles[n].kind = nextRandom() % 3;
            // Lifetimes are staggered up to maxLife, so particles die out over time instead of all
            // at once.
            emitters[i].particles[n].life = nextRandom() % maxLife;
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
                boolean z = false;
                for (int i2 = 0; i2 < 60; i2++) {
                    emitters[i].particles[i2].x += emitters[i].particles[i2].vx * frameDelta / 60;
                    emitters[i].particles[i2].vy += emitters[i].gravity;
                    emitters[i].particles[i2].y += emitters[i].particles[i2].vy * frameDelta / 60;
                    emitters[i].particles[i2].life -= frameDelta;
                    if (emitters[i].particles[i2].life > 0) {
                        z = true;
                    }
                }
                emitters[i].active = z;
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
                for (int i2 = 0; i2 < 60; i2++) {
                    if (emitters[i].particles[i2].life > 0) {
                        hasActiveEmitter = true;
                        // Each frame value owns a run of three sprites starting at 14, and kind
                        // chooses among them. The shift by 10 turns the fixed-point position back
                        // into pixels.
                        drawSprite(14 + (3 * emitters[i].particles[i2].frame) + emitters[i].particles[i2].kind, emitters[i].particles[i2].x >> 10, emitters[i].particles[i2].y >> 10, 3, 0);
                    }
                }
            }
        }
    }

    /**
     * Maps an intensity to a particle count for types 1, 3 and 5. The intensity is capped at 10,
     * so the count never exceeds the 60 particles in a slot. For example, intensity 5 gives (5120
     * / 10) * 60 >> 10 = 30. Types 2 and 4 ignore i4 and i5 and use a fixed frame and count.
     */
    private static void spawnTimedEmitter(int i, int i2, int i3, int i4, int i5) {
        switch (i) {
            case 1:
                if (i5 > 10) {
                    i5 = 10;
                }
                spawnEmitter(i, i2, i3, i4, ((i5 << 10) / 10) * 60 >> 10);
                return;
            case 2:
                spawnEmitter(i, i2, i3, 3, 30);
                return;
            case 3:
                if (i5 > 10) {
                    i5 = 10;
                }
                spawnEmitter(i, i2, i3, i4, ((i5 << 10) / 10) * 60 >> 10);
                return;
            case 4:
                spawnEmitter(i, i2, i3, 6, 60);
                return;
            case 5:
                if (i5 > 10) {
                    i5 = 10;
                }
                spawnEmitter(i, i2, i3, i4, ((i5 << 10) / 10) * 60 >> 10);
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
            if (achievementFlags2[i] == 1) {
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
    private static void showEventMessage(int i) {
        String name;
        String formatText;
        String str = "";
        if (i == 7) {
            startDialog(stringTable[146]);
        } else if (i >= 9 && i <= 12) {
            startDialog(stringTable[147 + (i - 9)]);
        } else if (i >= 26 && i <= 30) {
            startDialog(stringTable[151 + (i - 26)]);
        } else if (i < 1 || i > 6) {
            if (i < 44 || i > 51) {
                if (i >= 13 && i <= 25) {
                    startDialog(stringTable[157 + (i - 13)]);
                } else if (i >= 31 && i <= 43) {
                    startDialog(stringTable[62 + (i - 31)]);
                } else if (i == 53) {
                    startDialog(stringTable[156]);
                } else if (i == 8) {
                    startDialog(stringTable[180]);
                } else if (i == 52) {
                    if (hasBonus) {
                        if (newRecord) {
                            // bestScores keeps eight entries per theme after the first 30. For
                            // example, theme 2, slot 3 reads index 30 + 16 + 3 = 49.
                            str = formatTextWithCount(stringTable[179], bestScores[30 + (themeIndex << 3) + bonusSlot] + "", 1);
                        }
                        // When there is no new record, str is still an empty string, so the
                        // template receives an empty second argument.
                        startDialog(formatText(stringTable[142], new String[]{getTotalScore() + "", str}));
                    } else {
                        startDialog(stringTable[141]);
                    }
                } else if (i == 54) {
                    startDialog(stringTable[143]);
                } else if (i == 55) {
                    startDialog(stringTable[192]);
                } else if (i == 56) {
                    startDialog(stringTable[193]);
                }
            } else {
                if (hasBonus) {
                    // The slot is shown to the player counting from 1.
                    int i2 = bonusSlot + 1;
                    int i3 = bestScores[30 + (themeIndex << 3) + bonusSlot];
                    if (i3 > 0) {
                        formatTextWithCount(stringTable[178], i3 + "", 1);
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
                            // The last argument comes from getSpriteHeight for the current mode at
                            // the zero-based bonusLevel.
                            formatText = formatText(stringTable[174], new String[]{name, i2 + "", getSpriteHeight(1, bonusLevel - 1) + ""});
                            break;
                        case 2:
                            formatText = formatText(stringTable[175], new String[]{name, i2 + ""});
                            break;
                        case 3:
                            formatText = formatText(stringTable[176], new String[]{name, i2 + "", getSpriteHeight(3, bonusLevel - 1) + ""});
                            break;
                        case 4:
                            formatText = formatText(stringTable[177], new String[]{name, i2 + "", getSpriteHeight(4, bonusLevel - 1) + ""});
                            break;
                        default:
                            formatText = "";
                            break;
                    }
                    str = formatText;
                } else {
                    String str2 = bonusLevel + "";
                    switch (modeIndex) {
                        case 1:
                            str = formatText(stringTable[170], new String[]{str2, getSpriteHeight(1, bonusLevel - 1) + ""});
                            break;
                        case 2:
                            str = formatText(stringTable[171], new String[]{str2});
                            break;
                        case 3:
                            str = formatText(stringTable[172], new String[]{str2, getSpriteHeight(3, bonusLevel - 1) + ""});
                            break;
                        case 4:
                            str = formatText(stringTable[173], new String[]{str2, getSpriteHeight(4, bonusLevel - 1) + ""});
                            break;
                    }
                }
                startDialog(str);
            }
        } else {
            startDialog(stringTable[39 + (i - 1)]);
        }
        // Marking the id as shown (2) is what stops setGameState from opening the same dialog
        // again.
        achievementFlags2[i] = 2;
        continueAllowed = true;
        continueRequested = false;
    }

    /**
     * Every id is reset to idle, including ones already shown, so those messages can be queued
     * again.
     */
    private static void clearMessageStates() {
        for (int i = 0; i < 57; i++) {
            achievementFlags2[i] = 0;
        }
    }

    /**
     * Uses the same animation table layout as getUnitLevel, with actionType as the start tick.
     * Once the elapsed frame index passes the last frame, actionArg goes up by one on every call.
     */
    private static void advanceStageCounter() {
        int i = foundationCounts[actionTarget];
        int i2 = clock - actionType;
        int i3 = i2 / cellCounts[i + 1];
        if (i3 > cellCounts[i] - 1) {
            actionArg++;
        }
    }

    /**
     * Makes the unit active with the given kind and state, and zeroes every timer, offset and
     * frame. The stateTick comes from the caller instead of clock.
     */
    private static void initUnit(Unit unit, int i, int i2, int i3, int i4) {
        unit.kind = i;
        unit.active = true;
        unit.state = i2;
        unit.stateTick = i3;
        unit.timer = 0;
        unit.timerTick = 0;
        unit.value = 0;
        unit.valueA = 0;
        unit.valueTick = 0;
        unit.pairA = 0;
        unit.pairB = 0;
        unit.extraK = 0;
        unit.frame = 0;
        unit.extraM = 0;
        unit.accumX = 0;
        unit.posX = 0;
        unit.posY = 0;
        unit.extraQ = 0;
        unit.extraR = 0;
    }

    /**
     * The copy runs from the first argument into the second, field by field.
     */
    private static void copyUnit(Unit unit, Unit unit2) {
        unit2.kind = unit.kind;
        unit2.active = unit.active;
        unit2.state = unit.state;
        unit2.stateTick = unit.stateTick;
        unit2.timer = unit.timer;
        unit2.timerTick = unit.timerTick;
        unit2.value = unit.value;
        unit2.valueA = unit.valueA;
        unit2.valueTick = unit.valueTick;
        unit2.pairA = unit.pairA;
        unit2.pairB = unit.pairB;
        unit2.extraK = unit.extraK;
        unit2.frame = unit.frame;
        unit2.extraM = unit.extraM;
        unit2.accumX = unit.accumX;
        unit2.posX = unit.posX;
        unit2.posY = unit.posY;
        unit2.extraQ = unit.extraQ;
        unit2.extraR = unit.extraR;
    }

    /**
     * Stamping the clock here restarts the animation timing that getUnitLevel and isUnitReady
     * measure from stateTick.
     */
    private static void setUnitState(int i, int i2) {
        cells[i].state = i2;
        cells[i].stateTick = clock;
    }

    private static void setUnitCooldown(int i, int i2) {
        cells[i].timer = 500;
        cells[i].timerTick = clock;
    }

    /**
     * Also changes posY, which drawUnitLabel and drawUnitIcon add to the drawn vertical position.
     */
    private static void addUnitValue(int i, int i2) {
        cells[i].accumX += i2;
        cells[i].posY += i2;
    }

    /**
     * Stores a pending state in value, to be applied later by resetUnitMove.
     */
    private static void setUnitMove(int i, int i2, int i3) {
        cells[i].value = i2;
        cells[i].valueA = i3;
        cells[i].valueTick = clock;
    }

    /**
     * The pending state must be applied before value is cleared, because setUnitState reads it.
     */
    private static void resetUnitMove(int i) {
        setUnitState(i, cells[i].value);
        cells[i].value = 0;
        cells[i].valueA = 0;
        cells[i].valueTick = 0;
    }

    private static void setUnitSlot(int i, int i2, int i3) {
        cells[i].pairA = i2;
        cells[i].pairB = i3;
    }

    /**
     * Maps each kind range to a frame: kinds 1 to 8 give 572 to 579, 101 to 108 give 1 to 8, 201
     * to 205 give 9 to 13, 501 gives 580, and any other kind gives 0.
     */
    private static void updateUnitLevelIcon(int i) {
        int i2 = 0;
        if (cells[i].kind < 1 || cells[i].kind > 8) {
            if (cells[i].kind < 101 || cells[i].kind > 108) {
                if (cells[i].kind < 201 || cells[i].kind > 205) {
                    if (cells[i].kind == 501) {
                        i2 = 580;
                    }
                } else {
                    i2 = 9 + (cells[i].kind - 201);
                }
            } else {
                i2 = 1 + (cells[i].kind - 101);
            }
        } else {
            i2 = 572 + (cells[i].kind - 1);
        }
        cells[i].frame = i2;
    }

    /**
     * Kinds 1 to 8 and kind 108 share one image. Any kind not listed returns -1.
     */
    private static int getUnitImageId(int i) {
        switch (i) {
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
     * foundationCounts[i2] gives an offset into cellCounts. At that offset come the frame count,
     * then the ticks per frame, then the frame values. For example, with 4 frames of 100 ticks,
     * 250 elapsed ticks give frame index 2, and 900 ticks are clamped to 3. With a count of zero,
     * the frame is left alone and 0 is returned.
     */
    private static int getUnitLevel(int i, int i2) {
        int i3 = foundationCounts[i2];
        int i4 = clock - cells[i].stateTick;
        int i5 = i4 / cellCounts[i3 + 1];
        if (i5 > cellCounts[i3] - 1) {
            i5 = cellCounts[i3] - 1;
        }
        if (cellCounts[i3] != 0) {
            cells[i].frame = cellCounts[i3 + 2 + i5];
        } else {
            i5 = 0;
        }
        return i5;
    }

    /**
     * Picks an animation id from the unit's state and kind, and reports true once more time has
     * passed than frames times ticks per frame, that is, once that animation has finished. For
     * example, state 22 with kind 3 uses id 12. Kinds 103 and 108 in state 102 are never ready,
     * and combinations not listed use id 0.
     */
    private static boolean isUnitReady(int i) {
        int i2 = 0;
        if (cells[i].state == 21) {
            if (cells[i].kind >= 1 && cells[i].kind <= 8) {
                i2 = 1 + (cells[i].kind - 1);
            } else if (cells[i].kind == 501) {
                i2 = 9;
            }
        } else if (cells[i].state == 22) {
            if (cells[i].kind >= 1 && cells[i].kind <= 8) {
                i2 = 10 + (cells[i].kind - 1);
            }
        } else if (cells[i].state == 5) {
            if (cells[i].kind == 108 || (cells[i].kind >= 1 && cells[i].kind <= 8)) {
                i2 = 30;
            } else if (cells[i].kind >= 101 && cells[i].kind <= 107) {
                i2 = 31 + (cells[i].kind - 101);
            }
        } else if (cells[i].state == 102) {
            switch (cells[i].kind) {
                case 101:
                    i2 = 18;
                    break;
                case 102:
                    i2 = 19;
                    break;
                case 103:
                case 108:
                    return false;
                case 104:
                    i2 = 20;
                    break;
                case 105:
                    i2 = 21;
                    break;
                case 106:
                    i2 = 22;
                    break;
                case 107:
                    i2 = 23;
                    break;
                case 201:
                    i2 = 25;
                    break;
                case 202:
                    i2 = 26;
                    break;
                case 203:
                    i2 = 27;
                    break;
                case 204:
                    i2 = 28;
                    break;
                case 205:
                    i2 = 29;
                    break;
            }
        } else if (cells[i].state == 103) {
            i2 = 24;
        }
        int i3 = foundationCounts[i2];
        if (clock - cells[i].stateTick > cellCounts[i3 + 1] * cellCounts[i3]) {
            return true;
        }
        return false;
    }

    /**
     * The number is styled 0 below par, 1 below one and a half times par, and 2 otherwise. With
     * par 20, scores 15, 25 and 30 give styles 0, 1 and 2. A type 3 burst of 30 particles is then
     * spawned at the same point.
     */
    private static void drawUnitLabel(int i, int i2, int i3) {
        int i4 = i;
        // mirror the row when the board is flipped
        if (flipToggle) {
            // Eight rows of seven cells. For example, cell 9 (row 1, column 2) maps to 6 * 7 + 2 =
            // 44. Only the vertical lookup uses the mirrored index.
            i4 = ((7 - (i / 7)) * 7) + (i % 7);
        }
        int i5 = 2;
        if (i2 < par) {
            i5 = 0;
        } else if (i2 < par + (par >> 1)) {
            i5 = 1;
        }
        drawText(i2 + "", i5, cardOffsets[i] + offsetX + cells[i].posX, cardSuits[i4] + handBaseX + cells[i4].posY);
        spawnTimedEmitter(3, cardOffsets[i] + offsetX + cells[i].posX, cardSuits[i4] + handBaseX + cells[i4].posY, i3, 5);
    }

    /**
     * Maps an icon code to an emitter frame (1 to 6, 2 to 1, 3 to 5, any other code to 0) and
     * spawns a type 1 burst, with i3 as the intensity.
     */
    private static void drawUnitIcon(int i, int i2, int i3) {
        int i4 = i;
        // mirror the row when the board is flipped
        if (flipToggle) {
            i4 = ((7 - (i / 7)) * 7) + (i % 7);
        }
        int i5 = 0;
        switch (i2) {
            case 1:
                i5 = 6;
                break;
            case 2:
                i5 = 1;
                break;
            case 3:
                i5 = 5;
                break;
        }
        spawnTimedEmitter(1, cardOffsets[i] + offsetX + cells[i].posX, cardSuits[i4] + handBaseX + cells[i4].posY, i5, i3);
    }

    /**
     * The state is stored before the switch, so any calls made in the switch that read gameState
     * already see the new value. States 1 and 3 run the same full reset. States 2, 4, 7 and 9 only
     * open the next pending message, if there is one.
     */
    private static void setGameState(int i) {
        gameState = i;
        switch (i) {
            case 1:
                quickSave();
                resetEmitters();
                clearEffects();
                resetLevelState();
                clearMessageStates();
                updateUnlocks();
                updateSpecialUnlocks();
                markBlocksLeft();
                markBlocksRight();
                return;
            case 2:
                dealOrder = findPendingIndex();
                if (dealOrder > 0) {
                    showEventMessage(dealOrder);
                    return;
                }
                return;
            case 3:
                quickSave();
                resetEmitters();
                clearEffects();
                resetLevelState();
                clearMessageStates();
                updateUnlocks();
                updateSpecialUnlocks();
                markBlocksLeft();
                markBlocksRight();
                return;
            case 4:
                dealOrder = findPendingIndex();
                if (dealOrder > 0) {
                    showEventMessage(dealOrder);
                    return;
                }
                return;
            case 5:
                combo = false;
                setScrollAnchor(0, true);
                for (int i2 = 0; i2 < 56; i2++) {
                    // At the start of play, units of kind 201 to 205 that are in state 101 move to
                    // state 102, which also restarts their animation timing.
                    if (cells[i2].state == 101 && cells[i2].kind > 200 && cells[i2].kind <= 205) {
                        setUnitState(i2, 102);
                    }
                }
                lastTick = clock;
                animScore = batchNo;
                animTime = 0;
                hintActiveA = false;
                hintActiveB = false;
                dialogOpen = false;
                hintShown = false;
                clearQueue();
                dragPending = true;
                dragStart = clock;
                dragDelta = 0;
                return;
            case 6:
                releaseFrozen();
                settleCells();
                // Queues the result message (id 52), which opens later through findPendingIndex.
                achievementFlags2[52] = 1;
                lastUpdateTick = clock;
                lastDrawTick = clock;
                hintActiveA = false;
                if (modeIndex != 2) {
                    int i3 = 0;
                    while (true) {
                        int i4 = i3;
                        if (i4 < columnState.length) {
                            columnState[i4] = 0;
                            i3 = i4 + 1;
                        } else {
                            return;
                        }
                    }
                } else {
                    return;
                }
            case 7:
                dealOrder = findPendingIndex();
                if (dealOrder > 0) {
                    showEventMessage(dealOrder);
                    return;
                }
                return;
            case 8:
                releaseFrozen();
                showResumeMenu();
                settleCells();
                setBoardLimit(5, 1);
                lastDrawTick = clock;
                return;
            case 9:
                // Queues message 55 before the lookup, so it is shown in this same call unless a
                // lower pending id comes first.
                achievementFlags2[55] = 1;
                dealOrder = findPendingIndex();
                if (dealOrder > 0) {
                    showEventMessage(dealOrder);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
