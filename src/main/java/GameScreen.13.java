/*
 * Keeps a board of 56 cells, seven to a row and eight rows, as static state on a MIDP GameCanvas,
 * and runs the per-frame logic for those cells. updateUnits computes each cell's offsets and makes
 * level calls gated by counts, resolveStates moves cells on once their moves finish and fires
 * effects that are due, and drawUnits orders the sprites and draws them. processUnit handles the
 * selection of one cell: chosen cells are kept in actionQueue2, whose live length is movableCount,
 * and it dispatches pair, merge and special actions based on the cell's state, its unitId and
 * currentMode. Each cell's state number drives all of this; cells in state 1 are not drawn and
 * count as empty for isBoardEmpty. flipToggle mirrors the rows when drawing and negates the wave
 * and slide offsets.
 */
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] imageOffsets;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * ASCII bytes of the PNG IEND chunk type, the tag that ends every PNG stream.
     */
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static byte[] resourceData = new byte[310874];
    private static boolean resourcesLoaded = false;
    private static int pendingKey = -1;
    private static int keyState;
    private static int gameState;
    private static int nextState;
    private static int stateTimer;
    private static int clock;
    private static int level;
    private static int score;
    private static int highScore;
    private static int[] slotValues = new int[20];
    private static boolean paused;
    private static boolean soundEnabled;
    private static int[] menuValues = new int[10];
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static int menuTimer;
    private static int[] textLines;
    private static int textLineCount;
    private static int[] textWidths;
    private static int textScroll;
    private static int textTimer;
    private static int loadStep;
    private static int scrollX;
    private static int scrollY;
    private static int cursorX;
    private static int cursorY;
    private static int targetX;
    private static int targetY;
    private static int animFrame;
    private static int animTimer;
    private static int fadeLevel;
    private static int fadeTimer;
    private static int messageId;
    private static int messageTimer;
    private static int comboCount;
    private static int comboTimer;
    private static int bonusLevel;
    private static int bonusTimer;
    private static int shakeAmount;
    private static int shakeTimer;
    private static int[] foundationCounts;
    private static int[] cellCounts;
    private static int[] waveTable;
    /**
     * Horizontal screen position for each cell, indexed by the cell's own index, so it does not
     * change when the board is flipped.
     */
    private static int[] cardOffsets;
    /**
     * Vertical screen position for each cell, indexed by drawIndex, which is the row-mirrored cell
     * index when flipToggle is set.
     */
    private static int[] cardSuits;
    /**
     * The board, stored row by row, so cell index = row * 7 + column. Most loops here use the
     * fixed bound 56 instead of cells.length.
     */
    private static Cell[] cells;
    private static int modeIndex;
    /**
     * Cell indices in the order they were queued. Only the first movableCount slots are live, and
     * cleared slots hold -1.
     */
    private static int[] actionQueue2;
    private static int movableCount;
    /**
     * When set, drawUnits mirrors rows top to bottom, and the wave and slide offsets change sign.
     */
    private static boolean flipToggle;
    private static int bonusA;
    private static byte[] auxBuffer;
    private static int accumulatedTime;
    /**
     * Draw order written by drawUnits: static-state cells first, then state 103, then moving
     * states 21 and 22, so later entries paint on top.
     */
    private static int[] cardOrder;
    private static int currentMode;
    private static int actionStartTime;
    private static int cursorCard;
    private static int cascade;
    private static boolean isPendingChoice;
    private static int choiceTimer;
    private static int choiceIndex;
    /**
     * Horizontal offset added to the x of every card and of every emitter position in this code.
     */
    private static int bonusPoints;
    /**
     * Despite its name, this is added to the y coordinate of every card, marker and emitter drawn
     * here.
     */
    private static int offsetX;

    /**
     * Returns the first neighbour of index whose state is not 1, trying left, right, below,
     * below-left and below-right in that order, or -1 if none qualifies.
     */
    private static int findFreeNeighbor(int index) {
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

        // Return -1 if no free neighbor is found
        return -1;
    }

    /**
     * Runs one per-frame step for every cell, chosen by its state. State 4 recomputes offsetY from
     * the wave table. States 5, 21, 22, 102 and 103 map unitId to a slot and call getUnitLevel,
     * and states 31 and 101 refresh the level icon.
     */
    private static void updateUnits() {
        int numCells = cells.length;

        for (int index = 0; index < numCells; index++) {
            switch (cells[index].state) {
                case 4: {
                    int idx = index;
                    // The wave is sampled at the time since the cell's startTime, so every
                    // wobbling cell runs its own phase of the same table.
                    int wave = sampleWave(clock - cells[idx].startTime, waveTable);
                    if (flipToggle) {
                        wave = -wave;
                    }
                    // The product is shifted right by 8, treating the wave as 8-bit fixed point:
                    // amplitude 10 with wave 128 gives 1280 >> 8 = 5. The shift rounds toward
                    // negative infinity, so -1 >> 8 is -1, not 0.
                    cells[idx].offsetY = cells[idx].amplitude * wave >> 8;
                    break;
                }
                case 5: {
                    int idx = index;
                    // Maps unitId to a slot: ids 1..8 and 108 share slot 30, ids 101..107 use
                    // 31..37 with 105 and 106 swapped (36 and 35), and any other id stays 0.
                    int type = 0;
                    switch (cells[idx].unitId) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 108:
                            type = 30;
                            break;
                        case 101:
                            type = 31;
                            break;
                        case 102:
                            type = 32;
                            break;
                        case 103:
                            type = 33;
                            break;
                        case 104:
                            type = 34;
                            break;
                        case 105:
                            type = 36;
                            break;
                        case 106:
                            type = 35;
                            break;
                        case 107:
                            type = 37;
                            break;
                        default:
                            break;
                    }
                    // Two-step lookup: the slot picks an index in foundationCounts, and that index
                    // picks a count in cellCounts. getUnitLevel is called only while that count is
                    // positive.
                    if (cellCounts[foundationCounts[type]] > 0) {
                        getUnitLevel(idx, type);
                    }
                    break;
                }
                case 21: {
                    int idx = index;
                    int type = 0;
                    // Ids 1..8 map to slots 1..8 and id 501 maps to 9. Any other id falls through
                    // to slot 0 and is gated on that slot's count.
                    if (cells[idx].unitId >= 1 && cells[idx].unitId <= 8) {
                        type = 1 + (cells[idx].unitId - 1);
                    } else if (cells[idx].unitId == 501) {
                        type = 9;
                    }
                    if (cellCounts[foundationCounts[type]] > 0) {
                        getUnitLevel(idx, type);
                    }
                    break;
                }
                case 22: {
                    int index2 = index;
                    int mode = 0;
                    // Ids 1..8 map to slots 10..17. Others use slot 0.
                    if (cells[index2].unitId >= 1 && cells[index2].unitId <= 8) {
                        mode = 10 + (cells[index2].unitId - 1);
                    }
                    if (cellCounts[foundationCounts[mode]] > 0) {
                        getUnitLevel(index2, mode);
                    }
                    break;
                }
                case 31:
                    updateUnitLevelIcon(index);
                    break;
                case 33:
                    cells[index].frame = 0;
                    break;
                case 101:
                    updateUnitLevelIcon(index);
                    break;
                case 102:
                    // A unitId of 103 is skipped here. The other mapped ids use slots 18..29,
                    // leaving out 24, and ids 201..205 take 25..29.
                    if (cells[index].unitId != 103) {
                        int idx = index;
                        int i = -1;
                        switch (cells[idx].unitId) {
                            case 101:
                                i = 18;
                                break;
                            case 102:
                                i = 19;
                                break;
                            case 104:
                                i = 20;
                                break;
                            case 105:
                                i = 21;
                                break;
                            case 106:
                                i = 22;
                                break;
                            case 107:
                                i = 23;
                                break;
                            case 201:
                                i = 25;
                                break;
                            case 202:
                                i = 26;
                                break;
                            case 203:
                                i = 27;
                                break;
                            case 204:
                                i = 28;
                                break;
                            case 205:
                                i = 29;
                                break;
                            default:
                                break;
                        }
                        // -1 marks an id with no slot, so unmapped ids never reach getUnitLevel.
                        if (i != -1 && cellCounts[foundationCounts[i]] > 0) {
                            getUnitLevel(idx, i);
                        }
                    }
                    break;
                case 103: {
                    // Every state-103 cell uses slot 24 on every pass, with no count check.
                    getUnitLevel(index, 24);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Draws all 56 cells in painter's order. It first builds cardOrder in three passes by state,
     * then draws each entry at its screen position, with mirrored rows and negated slides when
     * flipToggle is set, and adds a marker over queued basic cards.
     */
    private static void drawUnits() {
        int count = 0;

        // Plain cards first
        for (int cell = 0; cell < 56; cell++) {
            if (cells[cell].state == 1 || cells[cell].state == 4 || cells[cell].state == 5 || cells[cell].state == 31
                    || cells[cell].state == 33 || cells[cell].state == 101 || cells[cell].state == 102) {
                cardOrder[count] = cell;
                count++;
            }
        }

        // Then cards in state 103
        for (int cell = 0; cell < 56; cell++) {
            if (cells[cell].state == 103) {
                cardOrder[count] = cell;
                count++;
            }
        }

        // Moving cards are drawn on top
        for (int cell = 0; cell < 56; cell++) {
            if (cells[cell].state == 21 || cells[cell].state == 22) {
                cardOrder[count] = cell;
                count++;
            }
        }

        // Reads all 56 entries of cardOrder, which relies on every cell being in one of the states
        // the three passes collect.
        for (int i = 0; i < 56; i++) {
            int uid = cardOrder[i];
            int drawIndex = uid;
            // Rows are mirrored when the board is flipped
            if (flipToggle) {
                int row = uid / 7;
                int col = uid % 7;
                // Mirrors the row: cell 9 (row 1, column 2) is drawn in row position (7-1)*7+2 =
                // 44. Row 0 maps to row 7, so the eight rows swap top to bottom.
                drawIndex = (7 - row) * 7 + col;
            }

            int worldX = cardOffsets[uid];
            int worldY = cardSuits[drawIndex];
            int frameIndex = cells[uid].frame;

            // When flipped, slideY changes sign and the base y moves down by 14, matching the
            // mirrored layout.
            int slideDirection = 1;
            int initialDrawY = offsetX;
            if (flipToggle) {
                slideDirection = -1;
                initialDrawY = offsetX + 14;
            }

            // State-1 cells keep a place in the order but are never drawn.
            if (cells[uid].state != 1) {
                drawCellSprite(frameIndex, worldX + bonusPoints + cells[uid].offsetX + cells[uid].shiftX,
                        worldY + initialDrawY + (cells[uid].offsetY + cells[uid].slideY * slideDirection),
                        3, 0);
            }

            // Marker over queued basic cards
            if (cells[uid].unitId > 0 && cells[uid].unitId <= 8 && cells[uid].state == 31 && queueIndexOf(uid) != -1) {
                // The marker's position leaves out shiftX and slideY. It stays on the card's base
                // spot plus offsetY while the card itself slides.
                int markerY = offsetX;
                if (flipToggle) {
                    markerY = offsetX + 14;
                }
                drawCellSprite(743, cardOffsets[uid] + bonusPoints + cells[uid].offsetX,
                        cardSuits[drawIndex] + markerY + cells[uid].offsetY, 3, 0);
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
     * Advances cells whose timed motion has ended and fires effects once effectTime + effectDelay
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
                            int index2 = i;
                            // type is the row-mirrored index when flipped, using the same formula
                            // as drawUnits, so cardSuits gives the drawn row's y.
                            int type = i;
                            if (flipToggle) {
                                int row = index2 / 7;
                                int col = index2 % 7;
                                type = (7 - row) * 7 + col;
                            }
                            spawnTimedEmitter(2, cardOffsets[index2] + bonusPoints + cells[index2].offsetX, cardSuits[type] + offsetX + cells[type].offsetY, 0, 5);
                        }
                        // An effect is due once effectTime + effectDelay <= clock. For example,
                        // time 100 with delay 20 fires at clock 120 or later. Effect 103 draws an
                        // icon first, and resetUnitMove then ends the move in every case.
                        if (cells[i].effect != 0 && cells[i].effectTime + cells[i].effectDelay <= clock) {
                            if (cells[i].effect == 103) {
                                drawUnitIcon(i, cells[i].effectArg1, cells[i].effectArg2);
                            }
                            resetUnitMove(i);
                        }
                    }
                    break;
                case 21:
                    if (isUnitReady(i)) {
                        // A finished state-21 move settles into state 31.
                        setUnitState(i, 31);
                        if (cells[i].effect != 0 && cells[i].effectTime + cells[i].effectDelay <= clock) {
                            if (cells[i].effect == 103) {
                                drawUnitIcon(i, cells[i].effectArg1, cells[i].effectArg2);
                            }
                            resetUnitMove(i);
                        }
                    }
                    break;
                case 22:
                    if (isUnitReady(i)) {
                        // A finished state-22 move settles into state 33, and pending is set again
                        // so processUnit will accept this cell once more.
                        setUnitState(i, 33);
                        cells[i].pending = true;
                        if (cells[i].effect != 0 && cells[i].effectTime + cells[i].effectDelay <= clock) {
                            if (cells[i].effect == 103) {
                                drawUnitIcon(i, cells[i].effectArg1, cells[i].effectArg2);
                            }
                            resetUnitMove(i);
                        }
                    }
                    break;
                case 31:
                    if (cells[i].effect != 0 && cells[i].effectTime + cells[i].effectDelay <= clock) {
                        if (cells[i].effect == 103) {
                            drawUnitIcon(i, cells[i].effectArg1, cells[i].effectArg2);
                        }
                        resetUnitMove(i);
                    }
                    break;
                case 102:
                    // Ids 201..205 re-enter state 102 every time their move is ready.
                    if (cells[i].unitId > 200 && cells[i].unitId <= 205 && isUnitReady(i)) {
                        setUnitState(i, 102);
                    }
                    // The >= here overlaps with the <= below. With time 100 and delay 20, at clock
                    // 120 a ready cell re-enters 102 and breaks before the effect fires. At 121
                    // this test fails, and the effect fires below.
                    if (isUnitReady(i) && (cells[i].effect == 0
                            || cells[i].effect != 0 && cells[i].effectTime + cells[i].effectDelay >= clock)) {
                        setUnitState(i, 102);
                        break;
                    }
                    if (cells[i].effect != 0 && cells[i].effectTime + cells[i].effectDelay <= clock) {
                        if (cells[i].effect == 103) {
                            drawUnitIcon(i, cells[i].effectArg1, cells[i].effectArg2);
                        }
                        resetUnitMove(i);
                    }
                    break;
                case 103:
                    if (isUnitReady(i)) {
                        int idx = i;
                        // A finished state-103 cell returns to state 1, with its move, nextState,
                        // moveStep, amplitude and both offsets cleared, so it is left at rest.
                        setUnitState(i, 1);
                        setUnitMove(idx, 0, 0);
                        cells[idx].nextState = 0;
                        cells[idx].moveStep = 0;
                        cells[idx].amplitude = 0;
                        cells[idx].offsetX = 0;
                        cells[idx].offsetY = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends each of the first two queued cells into a state-22 move with argument 100 and clears
     * its pending flag, so processUnit ignores that cell until resolveStates sets the flag again.
     * It then drops both cells from the queue.
     */
    private static void clearTargets(int slot) {
        for (int i = 0; i < 2; i++) {
            if (actionQueue2[i] != -1) {
                setUnitMove(actionQueue2[i], 22, 100);
                cells[actionQueue2[i]].pending = false;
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
        int length = actionQueue2.length;
        for (int i = 0; i < length; i++) {
            actionQueue2[i] = -1;
        }

        movableCount = 0;
    }

    /**
     * Handles one selection of a cell that is waiting for input. Depending on its state, its
     * unitId and currentMode, it adds the cell to the queue or removes it, starts its move or
     * changes its state, and may resolve a pair, a merge, a choice or a special action. The first
     * action that applies returns.
     */
    private static void processUnit(int index) {
        // Cells whose pending flag is clear are ignored. clearTargets clears it, and a finished
        // state-22 move sets it again.
        if (!cells[index].pending) {
            return;
        }
        // Also skipped: cells in state 1, cells with effect 103 that have an effectTime set, and
        // state-101 cells with unitId 201..205.
        if (cells[index].state != 1 && (cells[index].effectTime == 0 || cells[index].effect != 103) && (cells[index].state != 101
                || cells[index].unitId != 201 && cells[index].unitId != 202 && cells[index].unitId != 203 && cells[index].unitId != 204 && cells[index].unitId != 205)) {
            switch (cells[index].state) {
                case 1:
                    return;
                case 21:
                    // Outside mode 105, selecting the cell toggles it in the queue. A new entry
                    // also increments bonusA.
                    if (currentMode != 105) {
                        int slot;
                        if ((slot = queueIndexOf(index)) != -1) {
                            removeFromOrder(slot);
                        } else {
                            actionQueue2[movableCount] = index;
                            movableCount++;
                            bonusA++;
                        }
                        // A nonzero target value checks first for a matching pair, then for a
                        // bonus merge. Whichever applies ends the call.
                        if (getTargetCellValue() != 0) {
                            if (hasMatchingPair()) {
                                handlePairAction();
                                return;
                            }
                            if (canTriggerBonus()) {
                                handleMergeAction();
                                return;
                            }
                        } else {
                            // With no target in mode 0, the cell is taken out of the queue again,
                            // so it does not stay queued.
                            int slot2;
                            if (currentMode == 0 && (slot2 = queueIndexOf(index)) != -1) {
                                removeFromOrder(slot2);
                            }
                        }
                        // If no action ended the call, the cell starts a state-22 move with
                        // argument 0.
                        setUnitMove(index, 22, 0);
                        return;
                    }
                    // Reached only in mode 105, where the cell is appended if absent and a cell
                    // already queued is left unchanged.
                    if (currentMode != 107 && currentMode != 106) {
                        if (queueIndexOf(index) == -1) {
                            actionQueue2[movableCount] = index;
                            movableCount++;
                            return;
                        }
                        break;
                    }
                    if (queueIndexOf(index) == -1) {
                        actionQueue2[movableCount] = index;
                        movableCount++;
                    }
                    setUnitMove(index, 0, 0);
                    setUnitState(index, 21);
                    return;
                case 22:
                    // A state-22 cell is only acted on the first time it is queued. If it is
                    // already in the queue, nothing happens.
                    if (queueIndexOf(index) == -1) {
                        actionQueue2[movableCount] = index;
                        movableCount++;
                        bonusA++;
                        setUnitMove(index, 21, 0);
                        // While a choice is open, a selection that is not all one type resolves
                        // it. Otherwise the cell's pending flag is cleared and it waits.
                        if (currentMode != 106 && isPendingChoice) {
                            if (!allSameType()) {
                                resolveSelection();
                                return;
                            }
                            cells[index].pending = false;
                            return;
                        }
                        // isFirstPairMatch reads slots 0 and 1 directly, so it is tested only
                        // after at least two cells are queued.
                        if (currentMode != 106 && movableCount >= 2 && isFirstPairMatch() && modeIndex != 2) {
                            beginSelection();
                            return;
                        }
                        if (getTargetCellValue() != 0) {
                            if (hasMatchingPair()) {
                                handlePairAction();
                                return;
                            }
                            // Without a matching pair, a merge is started only in mode 102.
                            if (currentMode == 102) {
                                handleMergeAction();
                                return;
                            }
                        }
                    }
                    break;
                case 31:
                    if (currentMode != 105) {
                        // Removes this cell from the queue before it is sent back to state 22.
                        for (int i = 0; i < movableCount; i++) {
                            if (actionQueue2[i] == index) {
                                removeFromOrder(i);
                            }
                        }
                        setUnitState(index, 22);
                        return;
                    }
                    // In mode 105, a state-31 cell is only added to the queue, once.
                    if (queueIndexOf(index) == -1) {
                        actionQueue2[movableCount] = index;
                        movableCount++;
                        return;
                    }
                    break;
                case 33:
                    // Appended with no duplicate check; the cell then moves to state 21.
                    bonusA++;
                    actionQueue2[movableCount] = index;
                    movableCount++;
                    setUnitState(index, 21);
                    if (currentMode != 107 && currentMode != 106) {
                        if (isPendingChoice) {
                            if (!allSameType()) {
                                resolveSelection();
                                return;
                            }
                            cells[index].pending = false;
                            return;
                        }
                        // A first pair with the same unitId starts a selection, except when
                        // modeIndex is 2, where the turn advances instead.
                        if (movableCount >= 2 && isFirstPairMatch() && modeIndex != 2) {
                            beginSelection();
                            return;
                        }
                        if (movableCount >= 2 && isFirstPairMatch() && modeIndex == 2) {
                            advanceTurn();
                            return;
                        }
                        if (getTargetCellValue() != 0) {
                            if (hasMatchingPair()) {
                                handlePairAction();
                                return;
                            }
                            if (canTriggerBonus()) {
                                handleMergeAction();
                                return;
                            }
                            break;
                        }
                        // With no target and two or more cells queued, the cascade count resets
                        // and the first two entries are dropped. Outside mode 105 they are also
                        // sent back through clearTargets.
                        if (movableCount >= 2) {
                            cascade = 0;
                            if (currentMode != 105) {
                                clearTargets(2);
                                return;
                            }
                            dropQueueHead(2);
                            return;
                        }
                        break;
                    }
                    // In mode 106, groups are resolved only when the fifth cell has been queued.
                    if (currentMode == 106 && movableCount == 5) {
                        resolveGroups();
                        resetPending();
                        return;
                    }
                    break;
                case 101: {
                    // A unitId of 102 cancels an open choice by clearing its index, flag and
                    // timer. Any other id resolves the choice first.
                    if (isPendingChoice && cells[index].unitId != 102) {
                        resolveSelection();
                    } else if (isPendingChoice && cells[index].unitId == 102) {
                        choiceIndex = 0;
                        isPendingChoice = false;
                        choiceTimer = 0;
                    }
                    // find the queued card that waits for a partner
                    int targetCell;
                    // In mode 0, the partner is the first queued cell that is in state 102. In
                    // other modes it is cursorCard. -1 means no partner.
                    if (currentMode == 0) {
                        targetCell = -1;
                        for (int i = 0; i < movableCount; i++) {
                            if (cells[actionQueue2[i]].state == 102) {
                                targetCell = actionQueue2[i];
                                break;
                            }
                        }
                    } else {
                        targetCell = cursorCard;
                    }
                    int cell = targetCell;
                    if (cell != -1) {
                        // The partner's unitId decides the outcome. A selected unitId 108 either
                        // retires the partner (for 101 and 102, which go to state 103) or joins
                        // the queue next to it in state 102.
                        switch (cells[cell].unitId) {
                            case 101:
                                if (cells[index].unitId == 108) {
                                    removeFromOrder(queueIndexOf(cell));
                                    setUnitState(cell, 103);
                                    break;
                                }
                                // A 101 partner with no matching pair is taken out of the queue
                                // and dropped back to state 101, and the pending flags are reset.
                                if (!hasMatchingPair()) {
                                    removeFromOrder(queueIndexOf(cell));
                                    setUnitState(cell, 101);
                                    resetPending();
                                }
                                break;
                            case 102:
                                if (cells[index].unitId == 108) {
                                    removeFromOrder(queueIndexOf(cell));
                                    setUnitState(cell, 103);
                                    break;
                                }
                                if (!canTriggerBonus()) {
                                    removeFromOrder(queueIndexOf(cell));
                                    setUnitState(cell, 101);
                                    resetPending();
                                }
                                break;
                            case 103:
                                actionQueue2[movableCount] = index;
                                movableCount++;
                                setUnitState(index, 102);
                                break;
                            case 104:
                                if (cells[index].unitId != 108) {
                                    startSpecialAction();
                                    break;
                                }
                                actionQueue2[movableCount] = index;
                                movableCount++;
                                setUnitState(index, 102);
                                break;
                            case 105:
                                if (cells[index].unitId != 108) {
                                    if (cells[index].unitId == 105) {
                                        setUnitState(cell, 103);
                                        break;
                                    }
                                    setUnitState(cell, 103);
                                    endSpecialAction();
                                    resetPending();
                                    break;
                                }
                                actionQueue2[movableCount] = index;
                                movableCount++;
                                setUnitState(index, 102);
                                break;
                            case 106:
                                if (cells[index].unitId != 108) {
                                    // An empty queue with a selected id of 101, 104 or 105 clears
                                    // the group without retiring the partner.
                                    if (movableCount == 0 && (cells[index].unitId == 101 || cells[index].unitId == 105 || cells[index].unitId == 104)) {
                                        clearSelectionGroup();
                                        resetPending();
                                        break;
                                    }
                                    setUnitState(cell, 103);
                                    resolveGroups();
                                    resetPending();
                                    break;
                                }
                                actionQueue2[movableCount] = index;
                                movableCount++;
                                setUnitState(index, 102);
                                break;
                            case 107:
                                if (cells[index].unitId != 108) {
                                    if (movableCount == 0) {
                                        clearSelectionAlt();
                                        break;
                                    }
                                    setUnitState(cell, 103);
                                    resolveGroupsAlt();
                                    resetPending();
                                    break;
                                }
                                actionQueue2[movableCount] = index;
                                movableCount++;
                                setUnitState(index, 102);
                                break;
                            case 108:
                                actionQueue2[movableCount] = index;
                                movableCount++;
                                setUnitState(index, 102);
                                break;
                            default:
                                break;
                        }
                    }
                    // The selected cell is queued in state 102 if no branch above queued it.
                    if (queueIndexOf(index) == -1) {
                        actionQueue2[movableCount] = index;
                        movableCount++;
                        setUnitState(index, 102);
                    }
                    // The selected cell's own unitId then chooses which special action starts. Id
                    // 101 acts only when a matching pair exists.
                    switch (cells[index].unitId) {
                        case 101:
                            if (hasMatchingPair()) {
                                handlePairAction();
                            }
                            return;
                        case 102:
                            handleMergeAction();
                            return;
                        case 103:
                            handleSweepAction();
                            return;
                        case 104:
                            startTimedAction();
                            return;
                        case 105:
                            startAction107Alt();
                            return;
                        case 106:
                            startSlowAction();
                            return;
                        case 107:
                            startAction107();
                            return;
                        case 108:
                            startAction108();
                            return;
                        default:
                            break;
                    }
                    return;
                }
                case 102:
                    // Selecting a cell already in state 102 backs it out or completes it,
                    // depending on its unitId. Ids 101 and 102 are unqueued and returned to state
                    // 101.
                    switch (cells[index].unitId) {
                        case 101:
                            for (int i = 0; i < movableCount; i++) {
                                if (actionQueue2[i] == index) {
                                    removeFromOrder(i);
                                }
                            }
                            setUnitState(index, 101);
                            resetPending();
                            return;
                        case 102:
                            for (int i = 0; i < movableCount; i++) {
                                if (actionQueue2[i] == index) {
                                    removeFromOrder(i);
                                }
                            }
                            setUnitState(index, 101);
                            resetPending();
                            return;
                        case 103:
                            return;
                        case 104:
                            // Id 104 retires cursorCard, adds the time since actionStartTime to
                            // accumulatedTime and applies effect 3.
                            setUnitState(cursorCard, 103);
                            accumulatedTime += clock - actionStartTime;
                            resetPending();
                            applyEffect(3);
                            return;
                        case 105:
                            for (int i = 0; i < movableCount; i++) {
                                if (actionQueue2[i] == index) {
                                    removeFromOrder(i);
                                }
                            }
                            endSpecialAction();
                            setUnitState(index, 103);
                            resetPending();
                            return;
                        case 106:
                            // Reselecting the cursor card of a 106 group clears the group. Any
                            // other cell resolves the group.
                            if (cursorCard == index) {
                                clearSelectionGroup();
                                return;
                            }
                            for (int i = 0; i < movableCount; i++) {
                                if (actionQueue2[i] == index) {
                                    removeFromOrder(i);
                                }
                            }
                            resolveGroups();
                            resetPending();
                            return;
                        case 107:
                            // For 107, the group is cleared only when the cursor card is
                            // reselected with an empty queue. Otherwise the groups are resolved.
                            if (cursorCard == index && movableCount == 0) {
                                clearSelectionAlt();
                                return;
                            }
                            resolveGroupsAlt();
                            resetPending();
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
     * Linear search of the live queue slots. Returns the first slot holding value, or -1 if value
     * is absent.
     */
    private static int queueIndexOf(int value) {
        int found = 0;
        int slot;
        for (slot = 0; slot < movableCount; slot++) {
            if (actionQueue2[slot] == value) {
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
     * Removes the first offset entries by shifting the rest down. For example, with [5, 9, 12]
     * live and offset 2, slot 0 becomes 12, slot 2 becomes -1 and the live length drops to 1. The
     * caller shown invokes it only when at least two cells are queued.
     */
    private static void dropQueueHead(int offset) {
        for (int i = offset; i < movableCount; i++) {
            actionQueue2[i - offset] = actionQueue2[i];
        }

        actionQueue2[offset] = -1;
        movableCount -= offset;
    }

    /**
     * value is a slot position, not a cell index. Later entries shift down one place and the last
     * live slot is cleared. For example, removing slot 0 from [4, 7, 9] leaves [7, 9] with -1
     * after them.
     */
    private static void removeFromOrder(int value) {
        for (int i = value + 1; i < movableCount; i++) {
            actionQueue2[i - 1] = actionQueue2[i];
        }
        // With a negative slot, the length is left unchanged. When the queue is empty, a -1 from
        // queueIndexOf then has no effect.
        if (value >= 0) {
            actionQueue2[movableCount - 1] = -1;
            movableCount--;
        }
    }

    /**
     * True when slots 0 and 1 both hold cell indices and those two cells share a unitId. It
     * returns false if either slot is -1.
     */
    private static boolean isFirstPairMatch() {
        if (actionQueue2[0] >= 0 && actionQueue2[1] >= 0) {
            return cells[actionQueue2[0]].unitId == cells[actionQueue2[1]].unitId;
        }
        return false;
    }
}
