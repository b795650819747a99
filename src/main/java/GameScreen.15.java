/*
 * Runs a tile-matching board on a GameCanvas: 56 Unit cells in the static cells array, indexed
 * row*7+column over 8 rows of 7 columns, with row 0 at the top. startLevel deals the board using
 * pools from buildPools, and per-tick methods compare the static clock with stored timestamps to
 * spawn, reveal, jitter and clear tiles. Picks queued in actionQueue2 are scored, and the points
 * split among the matching cells, by resolveSelection. All state is static and shared, so
 * startLevel must run before any tick method reads cells, the pools or the timers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] buffer;

    private static int selectedIndex;
    private static int frameCounter;
    private static byte[] iendChunk = "IEND".getBytes();

    private static byte[] idatChunk = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];

    private static byte[] imageBuffer = new byte[310874];

    private static int delayTimer;

    private static int selectedIndex2 = -1;

    private static int hoverIndex2 = -1;

    private static int phase;

    private static int clock;

    private static boolean paused2;

    private static int lastKey;

    private static int hints;

    private static boolean dirty;

    private static boolean gameOver2;

    private static boolean hideMarkers;

    private static int frameCounter2;

    private static String[] stringTable = new String[194];

    private static boolean frameReady;

    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream saveStream;

    private static ByteArrayInputStream loadStream;

    private static boolean musicOn;

    private static int[] actionQueue = new int[5];

    private static int bannerY;

    private static int cursorRow;

    private static int bottomSpace;

    private static int dialogHeight;

    private static int anchorRow;

    private static int animTimer;

    private static int bonusX;

    private static int bonusY;
    private static int pickedX;
    private static int pickedY;
    private static int dropX;

    private static int boardX;

    private static int boardY;

    private static int boardWidth;

    private static int boardHeight;

    private static int barX;

    private static int barY;
    private static int maxLineWidth;

    private static int barWidth;

    private static int curLine;

    private static int bonusCount;

    private static int bestScore2;

    private static int bufferFill;

    private static byte[] levelBytes;

    private static int[] achievementFlags2;

    private static int[] cardOffsets;

    /**
     * The board is 56 cells at row*7+column, and state 1 marks an empty cell; settleCells reorders
     * entries by swapping Unit references rather than copying their fields.
     */
    private static Unit[] cells;

    private static int batchNo;
    private static boolean dirtyPosition;

    private static int availableMoves;

    private static boolean hasBonus;

    private static int themeIndex;
    private static int bonusSlot;

    private static int modeIndex;

    private static int bonusLevel;

    private static int freeSlots;

    /**
     * buildPools fills dealPool with ids from 1, colPool with ids from 101, and fullPool with the
     * colPool ids followed by ids from 201.
     */
    private static int[] dealPool;

    private static int[] colPool;

    private static int[] fullPool;

    private static boolean autoMove;

    /**
     * Cell indices of the current picks; only the first movableCount entries are valid.
     */
    private static int[] actionQueue2;
    private static int movableCount;

    private static boolean animating;

    private static boolean flipToggle;

    private static int animScore;
    private static boolean bigMatch;

    private static int bonusA;

    private static int bonusB;

    private static int bonusCountC;

    private static int bonusCountD;

    private static int bonusCountE;

    private static byte[] auxBuffer;

    /**
     * Entries 14 to 17 accumulate elapsed time, wins, bonusA and bonusB in updateStats.
     */
    private static int[] bestScores;

    private static boolean combo;

    private static int comboColor;
    private static int comboSize;

    private static int nowTime;

    private static int timeLimit;
    private static int lifeCount;

    private static int cascade;

    private static int lastTick;

    private static boolean isPendingChoice;

    private static int choiceTimer;

    private static int choiceIndex;

    /**
     * Reference times for spawnBonusTiles and clearHints, moved forward only by whole 50-tick
     * steps so the leftover time is kept.
     */
    private static int lastUpdateTick;

    private static int lastDrawTick;

    private static int par;
    private static int parSecondary;

    private static int par2;

    private static boolean dialogOpen;

    private static boolean hintShown;

    /**
     * Per-column phase: 0 while still taking 501 tiles, 1 once the column has no empty cell, 2
     * after checkFullColumn has cleared it.
     */
    private static int[] columnState;
    private static int hintStep;
    private static int hintTime;

    private static boolean hinting;

    private static int hintLen;

    private static int dragDepth;

    private static int dragBase;
    private static int scoreMark;
    private static int scoreStep;

    private static int col;

    private static int cursorPage;

    private static int boardSize;

    private static int cardX;
    private static int handY;
    private static int handBaseX;

    /**
     * Sets flags 31 onward for each index where isRequired(i + 44) holds; mode 2 sets none, and
     * mode 3 skips flags 34 to 37, for example i = 3 gives 34 and is skipped.
     */
    private static void markBlocksLeft() {
        int count = getSpriteOffsetX(modeIndex, bonusLevel - 1);
        for (int i = 0; i < count; i++) {
            if ((modeIndex == 3 ? (34 != i + 31 && 35 != i + 31 && 37 != i + 31 && 36 != i + 31) : (modeIndex != 2)) && isRequired(i + 44)) {
                achievementFlags2[i + 31] = 1;
            }
        }
    }

    /**
     * Sets flag 39 + i for each index where isRequired(i + 52) holds; mode 2 sets none.
     */
    private static void markBlocksRight() {
        int count = getSpriteOffsetY(modeIndex, bonusLevel - 1);
        for (int i = 0; i < count; i++) {
            if (modeIndex != 2 && isRequired(i + 52)) {
                achievementFlags2[i + 39] = 1;
            }
        }
    }
    /**
     * The pool must be non-empty, because a length of 0 makes the modulo throw
     * ArithmeticException.
     */
    private static int pickRandom(final int[] pool) {
        int count = pool.length;
        return pool[nextRandom() % (count)];
    }
    /**
     * Sizes come from row level*8 of getSpriteSet and from getSpriteOffsetX/Y; for example
     * dealCount 4, colCount 2 and fullCount 3 give dealPool {1,2,3,4}, colPool {101,102} and
     * fullPool {101,102,201,202,203}.
     */
    private static void buildPools(int mode) {
        if (autoMove) {
            dealPool = null;
            colPool = null;
            fullPool = null;
        }
        int srcIndex = bonusLevel - 1;
        int m = mode;
        int level = srcIndex;
        int dealCount = (getSpriteSet(m))[level * 8 + 3];
        int colCount = getSpriteOffsetX(m, level);
        int fullCount = getSpriteOffsetY(m, level);
        int dealIndex = 0;
        int colIndex = 0;
        int fullIndex = 0;
        dealPool = new int[dealCount];
        colPool = new int[colCount];
        fullPool = new int[colCount + fullCount];
        autoMove = true;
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
     * Clears animating, then plays sound 22 to 26 for bonus themes 1 to 5, and sound 21 when no
     * bonus is active or for theme 0 or any other theme.
     */
    private static void openResumeMenu() {

        animating = false;
        if (!hasBonus || themeIndex != 0) {
            if (hasBonus && themeIndex == 1)
                playSound(22, 0);
            else if (hasBonus && themeIndex == 2)
                playSound(23, 0);
            else if (hasBonus && themeIndex == 3)
                playSound(24, 0);
            else if (hasBonus && themeIndex == 4)
                playSound(25, 0);
            else if (hasBonus && themeIndex == 5)
                playSound(26, 0);
            else
                playSound(21, 0);
        }
        else {
            playSound(21, 0);
        }
        return;
    }

    /**
     * Uses the same theme mapping as openResumeMenu but goes through playCue: cues 22 to 26 for
     * bonus themes 1 to 5, otherwise 21.
     */
    private static void showResumeMenu() {

        if (!hasBonus || themeIndex != 0) {
            if (hasBonus && themeIndex == 1)
                playCue(22);
            else if (hasBonus && themeIndex == 2)
                playCue(23);
            else if (hasBonus && themeIndex == 3)
                playCue(24);
            else if (hasBonus && themeIndex == 4)
                playCue(25);
            else if (hasBonus && themeIndex == 5)
                playCue(26);
            else
                playCue(21);
        }
        else {
            playCue(21);
        }
        return;
    }

    private static void updateStats(boolean win)
    {

        // Whole thousands of clock units since lastTick, truncated; for example 125400 elapsed
        // adds 125.
        int dt = (clock - lastTick) / 1000;

        bestScores[14] += dt;

        if (win) {
            bestScores[15]++;
        }

        bestScores[16] += bonusA;

        bestScores[17] += bonusB;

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
                setUnitMove(i, 0, 0);
                cells[i].moving = 0;
            }
            cells[i].offsetX = 0;
            cells[i].offsetY = 0;
            cells[i].dx = 0;
            cells[i].dy = 0;
            setUnitMove(i, 0, 0);
            cells[i].moving = 0;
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
                        if (cells[cur].state == 1 && cells[(above)].state != 1) {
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
                dropColumn(column, 2);
                blocked = true;
                anyDrop = true;
                if (!dialogOpen) {
                    hidePanels(modeIndex); dialogOpen = true;
                }
            }
            else if (cells[column + 7].state != 1) {
                anyDrop = true;
                dropColumn(column, 1);
            }
            else {
                for (int q = column; q < 56; q += 7) {
                    cells[q].timer = 0;
                    cells[q].dx = 0;
                    cells[q].dy = 0;
                }
            }
        }
        // Panels come back only after a pass in which no column reached row 0.
        if (!blocked && dialogOpen) {
            showPanels(); dialogOpen = false;
        }
        // The intro text shows once per run of jittering passes; hintShown re-arms only after a
        // pass with no jitter at all.
        if (anyDrop && !hintShown) {
            hintShown = true;
            showLevelIntro();
        }
        if (!anyDrop) hintShown = false;

    }

    /**
     * strength 1 re-arms each cell after 150 ticks and any other strength after 50, so a larger
     * strength changes direction more often.
     */
    private static void dropColumn(int col, int strength) {
        // Makes the cells of a column jitter in a random direction.
        for (int q = col; q < 56; q += 7) {
            if (cells[q].timer == 0) {
                setUnitCooldown(q, 500);
            }
            int lim = 50;
            if (strength == 1) lim = 150;
            if ((clock - cells[q].startTime) > lim) {
                setUnitCooldown(q, 500);
            }
            // A new direction is picked only on the tick where the cell's startTime equals clock.
            // Speed is 0 or 1, plus 1 when boardSize exceeds 11, so a 0 on a small board leaves
            // the cell still for that period.
            if (cells[q].startTime == clock) {
                int speed = nextRandom() % 2;
                if (boardSize > 11) {
                    speed++;
                }
                int dir = nextRandom() % 8;
                cells[q].dx = 0;
                cells[q].dy = 0;
                switch (dir) {
                    case 0: cells[q].dx = speed * -1; break;
                    case 1: cells[q].dx = speed * 1; break;
                    case 2: cells[q].dy = speed * 1; break;
                    case 3: cells[q].dy = speed * -1; break;
                    case 4: cells[q].dx = speed * -1; cells[q].dy = speed * 1; break;
                    case 5: cells[q].dx = speed * 1; cells[q].dy = speed * 1; break;
                    case 6: cells[q].dx = speed * -1; cells[q].dy = speed * 1; break;
                    case 7: cells[q].dx = speed * -1; cells[q].dy = speed * -1; break;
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
        int comboId = 0;
        int bonusMult = 0;
        switch (size) {
            case 1:
                comboId = 8;
                break;
            case 2:
                comboId = 9;
                bonusMult = 2;
                break;
            case 3:
                comboId = 10;
                bonusMult = 3;
                break;
            case 4:
                comboId = 11;
                bonusMult = 4;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            {
                int variant = ((nextRandom()) % 3) + 1;
                bonusMult = variant + 4;
                comboId = variant + 11;
            }
            break;
            default:
                if (size > 10) {
                    int variant = ((nextRandom()) % 3) + 1;
                    bonusMult = variant + 4;
                    comboId = variant + 11;
                }

                break;
        }
        playSound(comboId, 1);
        return bonusMult;
    }

    /**
     * Row cursorPage and column col; for example page 2, column 3 gives 17.
     */
    private static int cellIndex()
    {
      return cursorPage * 7 + col;
    }

    /**
     * Locks every queued cell against further picking and sets choiceIndex to the queue length,
     * timestamping the start of the choice.
     */
    private static void beginSelection()
    {
      choiceTimer = clock;
      isPendingChoice = true;
      for (int i = 0; i < movableCount; i++) {
        (cells[(actionQueue2[i])]).selectable = false;
      }
      choiceIndex = movableCount;
    }

    /**
     * Only queued cells sharing the first cell's kind count as the match. They are moved, made
     * unselectable and scored, and the queue head is dropped by their count.
     */
    private static void resolveSelection()
    {
      if (movableCount == 0) { return; }
      int k = (cells[(actionQueue2[0])]).kind;
      int n = 0;
      for (int i = 0; i < movableCount; i++) {
        if ((cells[(actionQueue2[i])]).kind == k) {
          n++;
          if ((cells[(actionQueue2[i])]).state == 21)
          {
            // Cells already in state 21 get 0 as the third argument, all others 150.
            setUnitMove(actionQueue2[i], 1, 0);
          }
          else { setUnitMove(actionQueue2[i], 1, 150); }
          (cells[(actionQueue2[i])]).selectable = false;
        }
      }
      // A match counts as pairs, and cascade grows by the pair count rounded up; for example n = 5
      // gives sz 2 and adds 3.
      int sz = n >> 1;
      if (n % 2 != 0) { cascade += sz + 1; }
      else { cascade += sz; }
      int comboBonus = rewardCombo(cascade);
      if (cascade > 1) if (n > 2) playComboEffect(10); else playComboEffect(9);
      int chain = cascade;
      // Matches of three or more add the pair count again to the chain passed to awardPoints.
      if (n > 2) chain += sz;
      // Points are split evenly; the last matching cell gets the remainder.
      int gain = awardPoints(1, chain);
      // For example gain 100 with n = 3 gives gainRem 1 and gainShare 33, so the labels read 33,
      // 33 and 34.
      int gainRem = gain % n;
      int gainBase = gain - gainRem;
      int gainShare = gainBase / n;
      int seen = 0;
      for (int i = 0; i < movableCount; i++) {
        if ((cells[(actionQueue2[i])]).kind == k) {
          seen++;
          int award = gainShare;
          if (seen == n) { award += gainRem; }
          drawUnitLabel(actionQueue2[i], award, 0);
          drawUnitIcon(actionQueue2[i], 0, (n << 1));
        }
      }
      // availableMoves and the per-kind counters for kinds 2, 3 and 1 move by pairs; the counters
      // get twice the pair count, so an odd leftover cell is not counted.
      availableMoves -= sz;
      if (k == 2) { bonusCountC += (sz << 1); }
      else if (k == 3) { bonusCountE += (sz << 1); }
      else if (k == 1) { bonusCountD += (sz << 1); }
      if (n >= 5) { bigMatch = true; }
      if (cascade > 1) showComboText(cascade, comboBonus);
      dropQueueHead(n);
      isPendingChoice = false;
      choiceIndex = 0;
      // Matches of three or more record the kind and size for the combo effect and restart
      // choiceTimer from nowTime.
      if (n > 2) {
        combo = true;
        comboColor = k;
        comboSize = n;
        choiceTimer = nowTime;
      }
    }

    /**
     * An empty queue counts as not uniform.
     */
    private static boolean allSameType()
    {
      if (movableCount == 0) return false;
      int base = (cells[(actionQueue2[0])]).kind;
      for (int i = 1; i < movableCount; i++) {
        if ((cells[(actionQueue2[i])]).kind != base) return false;
      }
      return true;
    }

    private static boolean hasType(int t)
    {
      for (int i = 0; i < movableCount; i++) {
        if ((cells[(actionQueue2[i])]).kind == t) {
          return true;
        }
      }
      return false;
    }
    private static void spawnBonusTiles() {
        // One tile per 50 elapsed ticks; the remainder carries over.
        int delta = (clock - lastUpdateTick);
        int steps = delta / 50;
        int col = -1;
        for (int n = 0; n < steps; n++) {
            // The target is the leftmost column still in phase 0; with none left the method
            // returns without moving lastUpdateTick.
            for (int i = 0; i < (columnState).length; i++) {
                if ((columnState)[i] == 0) {
                    col = i;
                    break;
                }
            }
            if (col == -1) return;
            int target = col;
            int freeCell = -1;
            // The lowest empty cell, scanning from row 7 upward, receives a kind-501 tile in state
            // 21; a column with no empty cell is marked phase 1 instead, and that step places no
            // tile.
            for (int i = 7; i >= 0; i--) {
                int idx = i * 7 + target;
                if (((cells)[idx]).state == 1) {
                    freeCell = idx;
                    break;
                }
            }
            int idx = freeCell;
            if (idx != -1) {
                ((cells)[idx]).kind = 501;
                setUnitState(idx, 21);
            }
            else {

                columnState[col] = 1;
            }
        }
        if (steps > 0) {
            // For example delta 130 gives 2 steps, and lastUpdateTick becomes clock - 30, so the
            // 30 leftover ticks count toward the next tile.
            lastUpdateTick = clock - (delta - steps * 50);
        }
    }

    private static void clearHints()
    {
      // One cell per 50 elapsed ticks; the remainder carries over.
      int delta = clock - lastDrawTick;
      int steps = delta / 50;
      // Each step turns one state-33 cell to state 21, taking the leftmost column that has one and
      // the lowest such cell in it.
      for (int n = 0; n < steps; n++) {
        int idx = -1;
        for (int i = 0; i < 7; i++) {
          for (int j = 7; j >= 0; j--) {
            int c = j * 7 + i;
            if ((cells[(c)]).state == 33) { idx = c; break; }
          }
          if (idx != -1) break;
        }
        if (idx != -1) setUnitState(idx, 21);
      }
      if (steps > 0) {
        lastDrawTick = clock - (delta - steps * 50);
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
      for (int i = 0; i < (columnState).length; i++) {
        if ((columnState)[i] == 1) { col = i; break; }
        if ((columnState)[i] == 2) fullCount++;
      }
      if (fullCount == 7) { return true; }
      if (col == -1) return false;
      for (int i = 7; i >= 0; i--) {
        int idx = i * 7 + col;
        if ((cells)[(idx)].kind == 501) {
          if ((cells)[(idx)].state != 31) { return false; }
        }
      }
      (columnState)[col] = 2;
      // Each 501 tile in the cleared column is emptied and labelled with its own awardPoints(2, 1)
      // result.
      for (int i = 7; i >= 0; i--) {
        int idx = i * 7 + col;
        if ((cells)[(idx)].kind == 501) {
          int pts = awardPoints(2, 1);
          setUnitState(idx, 1);
          drawUnitLabel(idx, pts, 6);
        }
      }
      animScore = batchNo;
      return false;
    }

    private static void showComboText(int n2, int comboBonus)
    {
      // Strings 181 to 187 match comboBonus 2 to 8; any other bonus keeps string 181, with the
      // cascade count inserted by formatText.
      String msg = formatText((stringTable[(181)]), "" + n2, 1);
      switch (comboBonus) {
        case 2: msg = formatText((stringTable[(181)]), "" + n2, 1); break;
        case 3: msg = formatText((stringTable[(182)]), "" + n2, 1); break;
        case 4: msg = formatText((stringTable[(183)]), "" + n2, 1); break;
        case 5: msg = formatText((stringTable[(184)]), "" + n2, 1); break;
        case 6: msg = formatText((stringTable[(185)]), "" + n2, 1); break;
        case 7: msg = formatText((stringTable[(186)]), "" + n2, 1); break;
        case 8: msg = formatText((stringTable[(187)]), "" + n2, 1); break;
        default: break;
      }
      drawText(msg, 3, 120, 160);
    }

    private static void showLevelIntro() {
        String msg = (stringTable[(191)]);
        if (modeIndex == 2) msg = (stringTable[(190)]);
        drawText(msg, 3, 120, 160);
        // The emitter is raised by half of textHeight(4) so it centres on the text line at y 160.
        spawnTimedEmitter(4, 120, 160 - (textHeight(4) >> 1), 3, 10);
    }
    /**
     * Below 5 lives hinting switches off. Otherwise hintStep advances once every 80 ticks and
     * wraps to 0 after passing lifeCount; for example lifeCount 6 cycles through steps 0 to 6.
     */
    private static void updateHint() {
        if (lifeCount < 5) {
            hinting = false;
            hintStep = 0;
            return;
        }
        if (hinting) {
            if (clock - hintTime >= 80) {
                hintStep++;
                hintTime = clock;
                if (hintStep > lifeCount) {
                    hintStep = 0;
                }
            }
        }
        else {
            hinting = true;
            hintTime = clock;
            hintStep = 0;
            hintLen = 5;
        }
    }

    private static void drawHints() {
        int slot = 0;
        int y = handY;
        if (flipToggle) {
            // When flipped, for example boardSize 12 gives handBaseX + 6 - 1 - 3, that is
            // handBaseX + 2.
            y = handBaseX + (boardSize >> 1) - 1 - (boardSize >> 2);
        }
        // Draws hintStep + 1 sprites from cardOffsets[hintStep] down to cardOffsets[0]; sprite ids
        // run 746 upward and cycle every hintLen sprites.
        for (int i = hintStep; i >= 0; i--) {
            drawSpriteAt(slot + 746, cardX + cardOffsets[i], y, 3, 0);
            slot++;
            if (slot >= hintLen) slot = 0;
        }
    }

    /**
     * Writes three ints, 12 bytes with DataOutputStream: 100, bonusSlot and themeIndex during a
     * bonus level, otherwise modeIndex, the zero-based level and 0. Any exception is swallowed, so
     * a failed save leaves no sign.
     */
    private static void quickSave() {
        int m;
        int b;
        int t_local = 0;
        if (hasBonus) {
            m = 100;
            b = bonusSlot;
            t_local = themeIndex;
        }
        else {
            m = modeIndex;
            b = bonusLevel - 1;
        }
        int th = t_local;
        int lidx = b;
        int mval = m;
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveStream = new DataOutputStream(saveBuffer);
            (saveStream).writeInt(mval);
            (saveStream).writeInt(lidx);
            (saveStream).writeInt(th);
            byte[] data = (saveBuffer).toByteArray();
            saveBuffer = null;
            saveStream = null;
            saveToSlot( "quicksave", data);
        } catch (Exception ex) {
        }
    }
    private static void startLevel(boolean alreadyStarted)
    {
      // batchNo is reset only on the first start after dirtyPosition was set.
      if (dirtyPosition) {
        batchNo = 0;
        dirtyPosition = false;
      }
      cascade = 0;
      nowTime = clock;
      // Mode 3 is limited by dragDepth and dragBase from row column 0; the other modes take that
      // same column as a time limit scaled by 1000.
      if (modeIndex == 3) { dragDepth = 0; }
      else {
        resetTimerBase();
      }
      if (modeIndex == 4) { scoreStep = (17000); scoreMark = clock; }
      if (modeIndex == 3) { dragBase = getSpriteSet(3)[(bonusLevel - 1) * 8]; }
      else {
        timeLimit = getSpriteSet(modeIndex)[(bonusLevel - 1) * 8] * 1000;
      }
      // Rows above the dealt area stay empty; for example a width of 5 leaves 3 empty rows, so
      // dealing starts at index 21.
      freeSlots = 8 - getSpriteWidth(modeIndex, bonusLevel - 1);
      availableMoves = getSpriteHeight(modeIndex, bonusLevel - 1);
      par = (getSpriteSet(modeIndex))[(bonusLevel - 1) * 8 + 6];
      if (modeIndex == 2) {
        par2 = getSpriteFrames(modeIndex, bonusLevel - 1);
      } else {
        parSecondary = getSpriteFrames(modeIndex, bonusLevel - 1);
      }
      col = 0;
      cursorPage = 0;
      if (modeIndex == 2) {
        // Cells are dealt in pairs of the same kind at random free positions.
        int start = freeSlots * 7;
        int[] used = new int[56];
        buildPools(2);
        for (int i = 0; i < 56; i++) {
          if (i < start) {
            initUnit(cells[(i)], 0, 1, 0, 0);
          } else {
            if (used[i] == 0) {
              int t = pickRandom(dealPool);
              initUnit(cells[(i)], t, 33, clock, 0);
              used[i] = 1;
              // rem is 53 - i, so the partner lies between i + 1 and 53; for example i = 21 gives
              // offsets 1 to 32 and partners 22 to 53.
              int r, rem = 56 - i - 3;
              do { r = (nextRandom() % rem) + 1; } while (used[(i + r)] != 0);
              initUnit(cells[(i + r)], t, 33, clock, 0);
              used[(i + r)] = 1;
            }
          }
        }
        flipToggle = false;
        resetPending();
      } else {
        int emptyCount = getSpriteWidth(modeIndex, bonusLevel - 1) * 7;
        int startFill = 56 - emptyCount;
        for (int i = 0; i < startFill; i++) {
          initUnit((cells)[(i)], 0, 1, 0, 0);
        }
        buildPools(modeIndex);
        for (int i = startFill; i < 56; i++) {
          int t = pickRandom(dealPool);
          // A rare tile needs both special pools to be non-empty and a 1-in-10 draw. Rows above
          // the last one draw from fullPool and the last row from colPool, and both start in state
          // 101 instead of 33.
          boolean rare = (colPool.length > 0) && (fullPool.length > 0)
              && ((nextRandom() % 10) == 0);
          int state;
          if (rare && i < 49) {
            t = pickRandom(fullPool); state = 101;
          } else if (rare) {
            t = pickRandom(colPool); state = 101;
          } else {
            state = 33;
          }
          // Mode 3 folds ids 104 to 107 onto 101 to 103, with 106 and 107 both becoming 103.
          if (modeIndex == 3) {
            if (t == 104) t = 101;
            else if (t == 105) t = 102;
            else if (t == 106) t = 103;
            else if (t == 107) t = 103;
          }
          initUnit((cells)[(i)], t, state, clock, 0);
        }
        dealCards();
        flipToggle = false;
        resetPending();
        isPendingChoice = false;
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

}
