/*
 * Runs one tile-matching board held in static state: 56 cells read as 8 rows of 7, a list of
 * selected cell indices, and per-level counters for score, combo and pairs left. Cells whose value
 * is 101 to 108 act as skills. canUseSkill checks the current selection for a given skill, and
 * useSkill carries it out. Timed skills record activeSkill, skillStartTime and skillDuration so
 * that updateSkill can later call finishSkill and then clearSkill. Every skill path ends by
 * trimming or clearing the selection. startLevel resets the board, and finishLevel turns the
 * level's score into records, stage progress and achievement flags.
 */
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A single canvas for the game. All its data is static, so every method shares one board and one
 * clock, currentTime, which the time checks here read but never set.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixelData;
    private static int decodeOffset;
    private static int decodeLength;
    // PNG chunk tags
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    /**
     * Fixed 4096-byte scratch buffer, allocated once for the whole class.
     */
    private static byte[] chunkBuffer = new byte[4096];
    /**
     * Allocated once at 310874 bytes and never resized in the code shown.
     */
    private static byte[] resourceData = new byte[310874];
    /**
     * Starts at -1 before anything has been stored here.
     */
    private static int loadedResource = -1;
    private static int currentTime;
    private static boolean statusFlag;
    private static boolean auxFlag;
    private static int auxCounter;
    private static int auxValue;
    private static byte[] options;
    private static int stateValue;
    private static int pendingState = 0;
    private static boolean busyFlag;
    private static boolean comboFlag;
    private static int[] slotValues = new int[5];
    private static int rewardIndex;
    private static int unlockValue;
    private static boolean firstLevelPlayed;
    private static int layoutValue;
    private static int queueValue;
    private static int removeValue;
    private static int skillValue;
    private static int resetValue;
    private static int dealValue;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int textX;
    private static int textY;
    private static int iconX;
    private static int iconY;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int titleX;
    private static int titleY;
    private static int scoreX;
    private static int scoreY;
    private static int timeX;
    private static int timeY;
    private static int resultValue;
    private static int boardCheckValue;
    private static int animationValue;
    private static int[] levelTable;
    private static int[] modeTable;
    private static int[] achievements;
    /**
     * The board, where cell i sits in column i % 7 and row i / 7. Indices 49 to 55 are the bottom
     * row that incoming tiles fill.
     */
    private static Unit[] cells;
    /**
     * Seven cells copied into the bottom row, index for index, each time the rows shift up.
     */
    private static Unit[] incomingRow;
    private static int levelScore;
    private static boolean resultReady;
    private static int pairsLeft;
    private static boolean challengeMode;
    private static int stage;
    private static int stageLevel;
    private static int mode;
    private static int modeLevel;
    /**
     * Cell indices in the order they were chosen, valid up to selectionCount. useMergeSkill writes
     * -1 into slots it drops.
     */
    private static int[] selection;
    private static int selectionCount;
    private static boolean playing;
    private static boolean allStagesCleared;
    private static int lastScore;
    private static boolean mode1Cleared;
    private static boolean mode2Cleared;
    private static boolean mode3Cleared;
    private static boolean mode4Cleared;
    private static boolean finalStageCleared;
    private static int typeTwoMatches;
    private static int typeOneMatches;
    private static int typeThreeMatches;
    private static byte[] progress;
    private static int[] records;
    private static int nextScreen;
    private static int screenTimer;
    private static boolean dialogOpen;
    private static boolean newRecord;
    private static int dialogCursor;
    private static boolean unlockShown;
    private static boolean unlockAnimating;
    private static boolean unlockDone;
    private static int levelStartTime;
    private static int bonusTime;
    private static int modeTwoBonus;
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
    private static int combo;
    private static boolean recordBroken;
    private static int clearedTileBonus;
    private static int resultStep;
    private static int rowDelay;

    /**
     * combo is raised before the bonus is read, so the first pair of a run is scored at combo 1.
     * The returned points are split evenly across the two popups, for example 15 becomes 7 and 7.
     */
    private static void resolvePairMatch() {
        int comboBonusValue = comboBonus(++combo);
        playSound(8, 1);
        int points = addScore(1, combo);
        pairsLeft--;
        // Cells of kind 21 or 22 get the clear effect with duration 0, and all others get 150. The
        // same rule is applied to the second cell below.
        if (cells[selection[0]].kind != 21 && cells[selection[0]].kind != 22) {
            setCellEffect(selection[0], 1, 150);
        } else {
            setCellEffect(selection[0], 1, 0);
        }
        cells[selection[0]].locked = false;
        if (cells[selection[1]].kind != 21 && cells[selection[1]].kind != 22) {
            setCellEffect(selection[1], 1, 150);
        } else {
            setCellEffect(selection[1], 1, 0);
        }
        cells[selection[1]].locked = false;
        // Only the first cell's value is checked, because a pair shares one value. Each match adds
        // 2 to that value's tally.
        if (cells[selection[0]].value == 2) {
            typeTwoMatches += 2;
        } else if (cells[selection[0]].value == 3) {
            typeThreeMatches += 2;
        } else if (cells[selection[0]].value == 1) {
            typeOneMatches += 2;
        }
        showScorePopup(selection[0], points >> 1, 0);
        showScorePopup(selection[1], points >> 1, 0);
        startCellAnimation(selection[0], 0, 2);
        startCellAnimation(selection[1], 0, 2);
        // The combo banner appears only from the second match in a row onward.
        if (combo > 1) {
            showCombo(combo, comboBonusValue);
        }
        clearSelection(2);
    }

    // Moves every row up by one and fills the bottom row from the incoming row.
    private static void shiftRowsUp() {
        // Nothing reads this local.
        int step = 1;
        for (int i = 7; i < 56; i++) {
            copyCell(cells[i], cells[i - 7]);
        }
        // rowDelay counts down one step per shift, only while option 4 is set to 1, and it stops
        // at 0.
        if (options[4] == 1 && rowDelay > 0) {
            rowDelay--;
        }
        for (int i = 0; i < 7; i++) {
            // Each new bottom cell keeps its dealt kind in nextKind and shows kind 5 for now.
            copyCell(incomingRow[i], cells[i + 49]);
            cells[i + 49].nextKind = cells[i + 49].kind;
            setCellKind(i + 49, 5);
            // While the freeze skill runs, new tiles with values 1 to 8 arrive with effect 21
            // already on them.
            if (activeSkill == 105 && cells[i + 49].value > 0 && cells[i + 49].value <= 8) {
                setCellEffect(i + 49, 21, 0);
            }
        }
        checkBoard();
        // The board moved up one row, so every selected index drops by 7. For example, cell 30
        // becomes cell 23.
        for (int i = 0; i < selectionCount; i++) {
            selection[i] = selection[i] - 7;
        }
        if (skillCell != -1 && skillCell > 7) {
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
                // poll where currentTime is at least 7000.
                if (currentTime - skillStartTime >= skillDuration) {
                    finishSkill(activeSkill);
                    clearSkill();
                    return;
                }
                break;
            case 106:
                {
                    // Only selected cells are counted. The gather skill ends once five of them are
                    // of kind 31.
                    int openCount = 0;
                    for (int i = 0; i < selectionCount; i++) {
                        if (cells[selection[i]].kind == 31) {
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
                // Letting the timer skill run to the end grants its full 6000 as bonusTime, and
                // its cell is marked as used with kind 103.
                bonusTime += 6000;
                setCellKind(skillCell, 103);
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
     * Returns the value of the first selected cell whose kind or nextKind is 102, or 0 if there is
     * none.
     */
    private static int getSelectedSkill() {
        for (int i = 0; i < selectionCount; i++) {
            if (i >= 0 && i < 56 && selection[i] >= 0 && (cells[selection[i]].kind == 102 || cells[selection[i]].nextKind == 102)) {
                return cells[selection[i]].value;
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
                return isSkillSelected(103);
            case 104:
                return isSkillSelected(104);
            case 105:
                return isSkillSelected(105);
            case 106:
                return isSkillSelected(106);
            case 107:
                if (skillCell == 107) {
                    return true;
                }
                return false;
            case 108:
                return isSkillSelected(108);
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
     * other is of kind 21, 22 or 31 or carries overlay 21.
     */
    private static boolean canUsePairSkill() {
        if (selectionCount >= 2) {
            if (cells[selection[0]].value == 101
                    && (cells[selection[1]].kind == 21 || cells[selection[1]].kind == 22 || cells[selection[1]].kind == 31 || cells[selection[1]].overlayKind == 21)
                    || cells[selection[1]].value == 101
                    && (cells[selection[0]].kind == 31 || cells[selection[0]].kind == 21 || cells[selection[0]].kind == 22 || cells[selection[0]].overlayKind == 21)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void usePairSkill() {
        playSound(16, 1);
        int skillIndex = -1;
        int targetIndex = -1;
        // There is no break, so the last matching entry in the selection wins for both the skill
        // cell and the target.
        for (int i = 0; i < selectionCount; i++) {
            if (cells[selection[i]].kind == 102 && cells[selection[i]].value == 101 || cells[selection[i]].nextKind == 102 && cells[selection[i]].value == 101) {
                skillIndex = selection[i];
            }
        }
        for (int i = 0; i < selectionCount; i++) {
            if (cells[selection[i]].kind == 31 || cells[selection[i]].kind == 21 || cells[selection[i]].overlayKind == 21 || cells[selection[i]].kind == 22) {
                targetIndex = selection[i];
            }
        }
        setCellEffect(skillIndex, 103, 0);
        queueCellEffect(skillIndex, 1, 2);
        // Both cells get effect 103, but the target's lasts 150 while the skill cell's lasts 0.
        // Both then queue effect 1 with step 2.
        setCellEffect(targetIndex, 103, 150);
        queueCellEffect(targetIndex, 1, 2);
        startEffect(8);
        clearSelection(2);
        // Using this skill removes one pair from the count, just as a normal match does.
        pairsLeft--;
    }

    /**
     * Needs a selected cell with value 102 and at least one selected tile with value 1 to 8. The
     * check fails as soon as any such tile is of kind 33.
     */
    private static boolean canUseMergeSkill() {
        boolean found = false;
        for (int i = 0; i < selectionCount; i++) {
            if (cells[selection[i]].value == 102) {
                found = true;
                break;
            }
        }
        if (!found) {
            return false;
        }
        int tileCount = 0;
        for (int i = 0; i < selectionCount; i++) {
            if (cells[selection[i]].value > 0 && cells[selection[i]].value <= 8 && cells[selection[i]].kind == 33) {
                return false;
            }
            if (cells[selection[i]].value > 0 && cells[selection[i]].value <= 8) {
                tileCount++;
            }
        }
        if (tileCount > 0) {
            return true;
        }
        return false;
    }

    private static void useMergeSkill() {
        playSound(16, 1);
        int tileValue = -1;
        int skillIndex = -1;
        for (int i = 0; i < selectionCount; i++) {
            if (cells[selection[i]].value == 102) {
                skillIndex = selection[i];
            }
        }
        // If the selection holds tiles of different values, the last one found decides which value
        // is swept.
        for (int i = 0; i < selectionCount; i++) {
            if (cells[selection[i]].value > 0 && cells[selection[i]].value <= 8) {
                tileValue = cells[selection[i]].value;
            }
        }
        if (skillIndex != -1 && tileValue != -1) {
            startFlash(100);
            // order first counts up past every board cell with the chosen value, so the queued
            // steps start after that count. With 3 matches, order reaches 4, the cells get 4, 5
            // and 6, and the skill cell gets 7.
            int order = 1;
            for (int i = 0; i < 56; i++) {
                if (cells[i].value == tileValue) {
                    order++;
                }
            }
            for (int i = 0; i < 56; i++) {
                if (cells[i].value == tileValue) {
                    // Cleared cells (kind 1) and cells of kind 31 keep their kind. Every other
                    // matching cell becomes kind 21 before its effect starts.
                    if (cells[i].kind != 31 && cells[i].kind != 1) {
                        setCellKind(i, 21);
                    }
                    setCellEffect(i, 103, 150);
                    queueCellEffect(i, 2, order);
                    order++;
                }
            }
            setCellEffect(skillIndex, 103, 0);
            queueCellEffect(skillIndex, 2, order);
            startEffect(8);
            int value = tileValue;
            int first = -1;
            for (int i = 0; i < selectionCount; i++) {
                if (cells[selection[i]].value == value) {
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
                        if (cells[selection[i]].value == value) {
                            removed = true;
                        }
                        selection[i - 1] = selection[i];
                    }
                    if (selectionCount > 0) {
                        selection[selectionCount - 1] = -1;
                        selectionCount--;
                    }
                } while (removed);
            }
            removeFromSelection(skillIndex);
            return;
        }
    }

    // Clears the whole row and column of the selected cross skill cell.
    private static void useCrossSkill() {
        playSound(17, 1);
        startFlash(100);
        int i;
        // Stops at the first selected cell with value 103. A selection without one would make
        // center read past selectionCount.
        for (i = 0; i < selectionCount && cells[selection[i]].value != 103; i++) {}
        int center = selection[i];
        int order = 1;
        // For center 23, column is 2 and row is 3, so the row is cells 21 to 27 and the column is
        // 2, 9, ... 51.
        int column = center % 7;
        // order becomes 1 plus the number of cells in the row and column that are not yet cleared
        // (kind 1). The center is counted in both. Every cell hit uses this same step.
        for (int k = 0; k < 7; k++) {
            if (cells[center - column + k].kind != 1) {
                order++;
            }
        }
        int row = center / 7;
        for (int k = 0; k < 8; k++) {
            if (cells[center - row * 7 + k * 7].kind != 1) {
                order++;
            }
        }
        for (int k = 0; k < 7; k++) {
            int cell = center - column + k;
            // Cleared cells and other cross skills are not overwritten here. A cell cleared before
            // this skill stays cleared.
            if (cells[cell].kind != 1 && cells[cell].value != 103) {
                setCellKind(cell, 103);
                startCellAnimation(cell, 3, order);
            }
            if (cell != center) {
                if (cells[cell].value == 103) {
                    // A second cross skill in the line that is still of kind 101 and not selected
                    // is added to the selection and set to kind 102, so it can be fired next.
                    if (cells[cell].kind == 101 && indexInSelection(cell) == -1) {
                        selection[selectionCount] = cell;
                        selectionCount++;
                        setCellKind(cell, 102);
                    }
                } else {
                    int selected;
                    // Any other selected cell in the line is dropped from the selection. If the
                    // cell is instead the running timer skill (value 104), that timer is cancelled
                    // and its elapsed time banked.
                    if ((selected = indexInSelection(cell)) != -1) {
                        removeFromSelection(selected);
                    } else if (cell == skillCell) {
                        switch (cells[skillCell].value) {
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
            if (cells[cell].kind != 1 && cells[cell].value != 103) {
                setCellKind(cell, 103);
                startCellAnimation(cell, 3, order);
            }
            if (cell != center) {
                if (cells[cell].value == 103) {
                    if (cells[cell].kind == 101 && indexInSelection(cell) == -1) {
                        selection[selectionCount] = cell;
                        selectionCount++;
                        setCellKind(cell, 102);
                    }
                } else {
                    int selected;
                    if ((selected = indexInSelection(cell)) != -1) {
                        removeFromSelection(selected);
                    } else if (cell == skillCell) {
                        switch (cells[skillCell].value) {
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
        setCellKind(center, 103);
        startCellAnimation(center, 3, order);
        startEffect(8);
        removeFromSelection(indexInSelection(center));
    }

    private static void useTimerSkill() {
        playSound(18, 1);
        // The search runs over the whole array rather than selectionCount. It relies on a
        // value-104 entry being present.
        int length = selection.length;
        int i;
        for (i = 0; i < length && cells[selection[i]].value != 104; i++) {}
        activeSkill = 104;
        // Starts a 6000 run on the shared clock. updateSkill ends it through finishSkill(104), or
        // cancelTimerSkill ends it early.
        skillStartTime = currentTime;
        skillDuration = 6000;
        skillCell = selection[i];
        int modeAtStart = mode;
        startEffect(3);
        startEffect(8);
        removeFromSelection(i);
    }

    /**
     * Ends the timer early. Only the time it actually ran is added to bonusTime, for example 2500
     * if it is cancelled 2500 after it started.
     */
    private static void cancelTimerSkill() {
        setCellKind(skillCell, 103);
        bonusTime += currentTime - skillStartTime;
        clearSkill();
        stopEffect(3);
    }

    private static void useFreezeSkill() {
        playSound(19, 1);
        int length = selection.length;
        int i;
        for (i = 0; i < length && cells[selection[i]].value != 105; i++) {}
        int cellCount = cells.length;
        // Cells of kind 33 or 22 become kind 21. Other cells with overlay 22 lose it and are
        // locked. Cells of kind 4 whose nextKind is not a skill (101 or 102) will become 21 when
        // they turn.
        for (int c = 0; c < cellCount; c++) {
            if (cells[c].kind != 33 && cells[c].kind != 22) {
                if (cells[c].overlayKind == 22) {
                    cells[c].overlayKind = 0;
                    cells[c].overlayA = 0;
                    cells[c].overlayB = 0;
                    cells[c].locked = true;
                } else if (cells[c].kind == 4 && cells[c].nextKind != 101 && cells[c].nextKind != 102) {
                    cells[c].nextKind = 21;
                }
            } else {
                setCellKind(c, 21);
            }
        }
        // The effect on the skill cell lasts 6000, the same as skillDuration, and the cell is kept
        // unlocked while the freeze runs.
        setCellEffect(selection[i], 103, 6000);
        cells[selection[i]].locked = false;
        activeSkill = 105;
        skillStartTime = currentTime;
        skillDuration = 6000;
        skillCell = selection[i];
        startEffect(8);
        removeFromSelection(i);
    }

    /**
     * Undoes the freeze on every cell outside the selection. Kind 31 goes back to 22, kind 21 and
     * kind-4 cells that are about to become 31 get effect 22, and visible tiles of kind 5 lose
     * their overlay.
     */
    private static void endFreezeSkill() {
        for (int c = 0; c < 56; c++) {
            if (indexInSelection(c) == -1) {
                if (cells[c].kind == 31) {
                    setCellKind(c, 22);
                } else if (cells[c].kind != 21 && (cells[c].kind != 4 || cells[c].nextKind != 31)) {
                    if (cells[c].kind == 5 && cells[c].value > 0 && cells[c].value <= 8) {
                        cells[c].overlayKind = 0;
                        cells[c].overlayA = 0;
                        cells[c].overlayB = 0;
                    }
                } else {
                    setCellEffect(c, 22, 0);
                }
            }
        }
        setCellKind(skillCell, 103);
    }

    /**
     * Sets no duration. updateSkill ends this skill only when five selected cells are of kind 31,
     * and cancelGatherSkill can end it earlier.
     */
    private static void useGatherSkill() {
        playSound(19, 1);
        int i;
        for (i = 0; i < selectionCount && cells[selection[i]].value != 106; i++) {}
        skillCell = selection[i];
        removeFromSelection(i);
        activeSkill = 106;
        skillStartTime = currentTime;
        startEffect(8);
    }

    private static void endGatherSkill() {
        setCellKind(skillCell, 103);
        // Sized from selectionCount at entry. clearSelection at the end uses the same count.
        boolean[] handled = new boolean[selectionCount];
        for (int i = 0; i < selectionCount; i++) {
            handled[i] = false;
        }
        for (int i = 0; i < selectionCount; i++) {
            if (!handled[i]) {
                // Groups the selection by value. For each group, the first entry is kept and later
                // equal entries are cleared and marked handled so they are not counted again.
                int count = 1;
                int value = cells[selection[i]].value;
                for (int k = i + 1; k < selectionCount; k++) {
                    if (cells[selection[k]].value == value) {
                        setCellKind(selection[k], 1);
                        startCellAnimation(selection[k], 0, 2);
                        count++;
                        handled[k] = true;
                    }
                }
                // A group of 2 or more is cleared. combo grows by half the count rounded up, and
                // pairsLeft shrinks by half rounded down. Three cells of one value add 2 to combo
                // and remove 1 pair. A lone cell is set to kind 22.
                if (count > 1) {
                    if (count % 2 != 0) {
                        combo += (count >> 1) + 1;
                    } else {
                        combo += count >> 1;
                    }
                    pairsLeft -= count >> 1;
                    addScore(1, combo);
                    setCellKind(selection[i], 1);
                    startCellAnimation(selection[i], 0, 2);
                } else {
                    setCellKind(selection[i], 22);
                }
            }
        }
        clearSelection(selectionCount);
    }

    /**
     * Aborts a gather. The skill cell goes back to kind 101 so it can be chosen again, and every
     * selected cell becomes kind 33.
     */
    private static void cancelGatherSkill() {
        setCellKind(skillCell, 101);
        for (int i = 0; i < selectionCount; i++) {
            setCellKind(selection[i], 33);
        }
        clearSelection(selectionCount);
        clearSkill();
    }

    /**
     * Runs for 4000, shorter than the 6000 of the timer and freeze skills, with effect 2 shown
     * while it lasts.
     */
    private static void useBloomSkill() {
        playSound(19, 1);
        int length = selection.length;
        int i;
        for (i = 0; i < length && cells[selection[i]].value != 107; i++) {}
        activeSkill = 107;
        skillStartTime = currentTime;
        skillDuration = 4000;
        skillCell = selection[i];
        int modeAtStart = mode;
        startEffect(2);
        startEffect(8);
        removeFromSelection(i);
    }

    /**
     * Scores the selection the same way endGatherSkill does, then stops the bloom's effect 2.
     */
    private static void endBloomSkill() {
        setCellKind(skillCell, 103);
        boolean[] handled = new boolean[selectionCount];
        for (int i = 0; i < selectionCount; i++) {
            handled[i] = false;
        }
        for (int i = 0; i < selectionCount; i++) {
            if (!handled[i]) {
                int count = 1;
                int value = cells[selection[i]].value;
                for (int k = i + 1; k < selectionCount; k++) {
                    if (cells[selection[k]].value == value) {
                        setCellKind(selection[k], 1);
                        startCellAnimation(selection[k], 0, 2);
                        count++;
                        handled[k] = true;
                    }
                }
                if (count > 1) {
                    if (count % 2 != 0) {
                        combo += (count >> 1) + 1;
                    } else {
                        combo += count >> 1;
                    }
                    pairsLeft -= count >> 1;
                    addScore(1, combo);
                    setCellKind(selection[i], 1);
                    startCellAnimation(selection[i], 0, 2);
                } else {
                    setCellKind(selection[i], 22);
                }
            }
        }
        stopEffect(2);
        clearSelection(selectionCount);
    }

    /**
     * Aborts a bloom. The skill cell goes back to kind 101, selected cells become kind 22, and
     * effect 2 is stopped.
     */
    private static void cancelBloomSkill() {
        setCellKind(skillCell, 101);
        for (int i = 0; i < selectionCount; i++) {
            setCellKind(selection[i], 22);
        }
        stopEffect(2);
        clearSelection(selectionCount);
        clearSkill();
    }

    /**
     * The only result is that the skill cell is marked as used (kind 103) and removed from the
     * selection.
     */
    private static void useTreeSkill() {
        playSound(19, 1);
        int length = selection.length;
        int i;
        for (i = 0; i < length && cells[selection[i]].value != 108; i++) {}
        setCellKind(selection[i], 103);
        removeFromSelection(i);
    }

    /**
     * The order matters: counters and combo are reset before prepareBoard, and effects and
     * animations are reset before dealTiles fills the board. Only then does the state change to 3.
     */
    private static void startLevel() {
        playSound(7, 1);
        playing = true;
        resultStep = 0;
        rowDelay = 0;
        levelStartTime = currentTime;
        resetCounters();
        combo = 0;
        prepareBoard(true);
        resetEffects();
        resetAnimations();
        dealTiles();
        setState(3);
    }

    private static void finishLevel() {
        // In mode 2, the mode bonus is added before lastScore is taken, so lastScore includes the
        // bonus.
        if (mode == 2) {
            addScore(3, modeTwoBonus);
            lastScore = levelScore;
        }
        pauseClock();
        playSound(6, 1);
        // Each stage has 8 levels, so this equals 1 only for stage 0, level 0.
        if ((stage << 3) + stageLevel + 1 == 1 && !firstLevelPlayed) {
            achievements[56] = 1;
        }
        // Reaching modeLevel 12 outside challenge mode completes the mode. This saves with level
        // 0, sets the mode's flag and achievement slot (26 to 29), unlocks its reward and moves to
        // state 8 instead of state 6.
        if (!challengeMode && modeLevel == 12) {
            saveProgress(mode, 0);
            switch (mode) {
                case 1:
                    achievements[26] = 1;
                    mode1Cleared = true;
                    achievements[26] = 1;
                    unlockReward(3);
                    break;
                case 2:
                    mode2Cleared = true;
                    achievements[27] = 1;
                    unlockReward(5);
                    break;
                case 3:
                    mode3Cleared = true;
                    achievements[28] = 1;
                    unlockReward(6);
                    break;
                case 4:
                    mode4Cleared = true;
                    achievements[29] = 1;
                    unlockReward(7);
                    break;
                default:
                    break;
            }
            setState(8);
        } else {
            int score = levelScore;
            // Outside mode 2, each cleared cell (kind 1) adds clearedTileBonus. With a bonus of 10
            // and 40 cleared cells, 400 is added.
            if (mode != 2) {
                int clearedCount = 0;
                for (int c = 0; c < 56; c++) {
                    if (cells[c].kind == 1) {
                        clearedCount++;
                    }
                }
                score = score + clearedTileBonus * clearedCount;
            }
            if (challengeMode) {
                int stageIndex = stage;
                int levelIndex = stageLevel;
                newRecord = false;
                // Challenge records start at slot 30, with 8 slots per stage. Stage 2, level 3
                // uses slot 30 + 16 + 3 = 49. A record is replaced only when the new score is
                // strictly higher.
                if (records[30 + (stageIndex << 3) + levelIndex] < score) {
                    records[30 + (stageIndex << 3) + levelIndex] = score;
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
                    // the dialog fields and shows the unlock screen, with nextScreen set to 2.
                    if (stage == 5) {
                        finalStageCleared = true;
                        allStagesCleared = true;
                        achievements[30] = 1;
                        unlockReward(11);
                    } else {
                        nextScreen = 2;
                        unlockShown = true;
                        unlockAnimating = false;
                        unlockDone = false;
                        dialogOpen = false;
                        dialogCursor = 0;
                        screenTimer = 0;
                        showUnlock();
                    }
                    achievements[53] = 1;
                }
                recordBroken = newRecord;
            } else {
                // Outside challenge mode, the score is added to a running total for each mode, in
                // slots 19 to 22 for modes 1 to 4, and play moves on to the next level.
                saveProgress(mode, modeLevel);
                records[18 + mode] = records[18 + mode] + score;
                modeLevel++;
            }
            setState(6);
        }
        if (challengeMode) {
            resultReady = true;
        }
    }

    /**
     * Turns goal checks into achievement flags. Goal 21 is checked in every mode except 2, goal 20
     * in all modes, goals 22 to 25 each in their own mode (1 to 4), and goals 14 to 19 only in
     * challenge mode, one per stage 0 to 5.
     */
    private static void checkAchievements() {
        if (mode != 2 && checkGoal(21)) {
            achievements[8] = 1;
        }
        if (checkGoal(20)) {
            achievements[7] = 1;
        }
        if (mode == 1 && checkGoal(22)) {
            achievements[9] = 1;
        }
        if (mode == 2 && checkGoal(23)) {
            achievements[10] = 1;
        }
        if (mode == 3 && checkGoal(24)) {
            achievements[11] = 1;
        }
        if (mode == 4 && checkGoal(25)) {
            achievements[12] = 1;
        }
        if (challengeMode) {
            if (stage == 0 && checkGoal(14)) {
                achievements[1] = 1;
            }
            if (stage == 1 && checkGoal(15)) {
                achievements[2] = 1;
            }
            if (stage == 2 && checkGoal(16)) {
                achievements[3] = 1;
            }
            if (stage == 3 && checkGoal(17)) {
                achievements[4] = 1;
            }
            if (stage == 4 && checkGoal(18)) {
                achievements[5] = 1;
            }
            if (stage == 5 && checkGoal(19)) {
                achievements[6] = 1;
            }
        }
    }

    /**
     * Sets one flag for modes 1 to 4: slots 44 to 47 in challenge mode and 48 to 51 otherwise. Any
     * other mode sets nothing.
     */
    private static void markModeComplete() {
        if (challengeMode) {
            switch (mode) {
                case 1:
                    achievements[44] = 1;
                    return;
                case 2:
                    achievements[45] = 1;
                    return;
                case 3:
                    achievements[46] = 1;
                    return;
                case 4:
                    achievements[47] = 1;
                    break;
                default:
                    break;
            }
            return;
        }
        switch (mode) {
            case 1:
                achievements[48] = 1;
                return;
            case 2:
                achievements[49] = 1;
                return;
            case 3:
                achievements[50] = 1;
                return;
            case 4:
                achievements[51] = 1;
                break;
            default:
                break;
        }
    }
}
