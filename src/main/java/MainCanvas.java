/*
 * Runs the frame logic and input handling of a tile-matching card game whose whole state lives in
 * static fields shared by every method. updateGameState advances a numbered state machine once per
 * frame: intro states 1 and 3, message states 2 and 4, play state 5, end sequences 6 and 8, and
 * the waiting states 7 and 9. handleAction maps input codes onto the same states and moves the
 * cursor over a 56-cell board laid out seven cells per row. Scoring runs in two steps: awardPoints
 * raises the target batchNo, and updateAnimation then counts animScore up toward it over time.
 * Bonus flags collected during play are turned into achievement entries by applyBonuses, and
 * drawTiledRegion saves and restores the clip rectangle around tiled drawing.
 */
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Every field and method is static, so all methods read and write one shared game state, and the
 * order in which a frame calls them decides what each one sees.
 */
public final class MainCanvas extends GameCanvas implements Runnable {

	private static int[] scratch;
	private static int score;
	private static int timeLeft;
	/**
	 * Holds the ASCII bytes of IEND, the chunk name that closes a PNG stream.
	 */
	private static byte[] iendChunk = "IEND".getBytes();
	private static byte[] readBuffer = new byte[4096];
	private static Player audioPlayer;
	private static int lastLayoutMode = -1;
	/**
	 * drawTiledRegion saves these four values before it changes the clip and passes them back to
	 * setClip afterwards.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	/**
	 * The timestamp that the one-second end delays, the choice window and the score count-up are
	 * all measured against.
	 */
	private static int clock;
	/**
	 * The time step of the current frame; it is capped at 300 when added to nowTime and scales
	 * wheel rotation in advanceWheelAngle.
	 */
	private static int frameDelta;
	private static boolean paused;
	private static int drawOffset;
	private static int moveCount;
	private static int fileOffset;
	private static int scratchCount;
	private static int imagesLoaded = 0;
	private static int cellX;
	private static int cellY;
	private static int[] menuCursorStack = new int[5];
	private static int[] foundationSlots = new int[10];
	private static int cellWidth;
	private static int cellHeight;
	private static int frameCounter;
	private static int width;
	private static int height;
	private static int fps;
	private static int offsetX;
	private static boolean tutorialSeen;
	private static int offsetY;
	private static int cardWidth;
	private static int currentCmd;
	private static int diamondSelCount;
	private static int lastKey;
	private static int hints;
	private static int animPhase2;
	private static int[] cardImageIds;
	private static int frameCounter2;
	private static int lastTime;
	private static int pendingAction;
	private static int stackTop;
	private static int bannerY;
	private static int bannerHeight;
	private static int[] fallbackIds;
	private static int bannerTimer;
	private static int bannerState;
	private static int avgDeltaTime;
	private static int lastTouchX;
	private static short[] itemFlagTable = new short[250];
	private static int lastTouchY;
	private static int gridCols;
	private static String loadedText;
	private static int gridRows;
	private static int canvasWidth;
	private static int canvasHeight;
	private static int dealOrder;
	private static int lastX;
	private static int bottomSpace;
	private static int dialogWidth;
	private static int dialogHeight;
	private static int minX;
	private static int drawMode;
	private static int focusedSprite;
	private static int topHeight;
	private static int anchorTick;
	private static byte[] cardData;
	private static int[] foundationCounts;
	/**
	 * Achievement and event entries: applyBonuses sets indices 13 to 25, state 8 sets 54, and
	 * dismissing a message clears the entry at bossDefeated.
	 */
	private static int[] achievementFlags2;
	private static boolean needsRedraw;
	/**
	 * Index of the event message on screen; above zero a message is showing, 55 gets special
	 * handling in states 7 and 9, and below zero no message is pending.
	 */
	private static int bossDefeated;
	private static boolean canFinish;
	private static int[] cardOffsets;
	private static int[] cardSuits;
	/**
	 * The board, indexed as cursorPage * 7 + col; cells 49 to 55 form the row whose special tiles
	 * earn bonus points.
	 */
	private static Cell[] cells;
	/**
	 * The target score. awardPoints raises it at once, while animScore trails behind it for
	 * display.
	 */
	private static int batchNo;
	private static int availableMoves;
	private static boolean hasBonus;
	private static int worldIndex;
	private static int stageIndex;
	private static int modeIndex;
	private static int stageParam;
	private static int[] dealPool;
	private static int[] colPool;
	private static int[] fullPool;
	/**
	 * Its first movableCount entries are cell indices that the pair and selection checks read.
	 */
	private static int[] actionQueue2;
	private static int movableCount;
	private static boolean animating2;
	private static boolean reversedControls;
	private static boolean finalUnlocked;
	private static int focusCard;
	/**
	 * Selects the branch that updateGameState and handleAction run, with states 1 to 9.
	 */
	private static int gameState;
	private static int animScore;
	private static int animTime;
	private static boolean aceBonus;
	private static boolean twoBonus;
	private static boolean modeOneDone;
	private static boolean fourBonus;
	private static boolean fiveBonus;
	private static boolean modeFourDone;
	private static boolean finalDone;
	private static boolean bigMatch;
	private static int bonusA;
	private static int bonusB;
	private static int bonusCountC;
	private static int bonusCountD;
	private static int bonusCountE;
	private static byte[] strBuffer;
	/**
	 * Entry 18 + modeIndex gives the score a restarted level begins with in state 9.
	 */
	private static int[] scoreTable;
	private static int menuState;
	private static int cursorOut;
	/**
	 * Wheel angle in fixed point with 10 fractional bits; advanceWheelAngle keeps it in [0, 30).
	 */
	private static int wheelAngle;
	private static int lastChoice;
	private static int layoutMode;
	private static int layoutType;
	private static int[] layoutA;
	private static int[] layoutB;
	private static int[] layoutC;
	private static int computedCount;
	private static boolean finishRequested;
	private static boolean continueAllowed;
	private static boolean continueRequested;
	private static boolean combo;
	private static boolean gameOver;
	/**
	 * Play time that grows by frameDelta, at most 300 per frame, while state 5 runs.
	 */
	private static int nowTime;
	private static int timeLimit;
	/**
	 * Subtracted from nowTime when mode 2 works out how much of timeLimit is left.
	 */
	private static int actionScore;
	private static int currentMode;
	private static int cascade;
	private static boolean isPendingChoice;
	private static int choiceTimer;
	private static int choiceIndex;
	/**
	 * Clock at which the end delay A began; once hintActiveA is set, state 5 waits 1000 before
	 * calling onLevelComplete.
	 */
	private static int hintStartA;
	private static boolean hintActiveA;
	/**
	 * Clock at which the end delay B began; once hintActiveB is set, state 5 waits 1000 before
	 * moving to state 8.
	 */
	private static int hintStartB;
	private static boolean hintActiveB;
	private static int par;
	private static int parSecondary;
	private static int par2;
	private static boolean hintShown;
	private static int[] columnState;
	/**
	 * Mode 3 counts taps on cards of type 1 to 8 here, and the board scrolls once dragDepth >> 1
	 * reaches dragBase + 1.
	 */
	private static int dragDepth;
	private static int dragBase;
	/**
	 * In mode 4, compactColumns runs each time nowTime moves scoreStep past the time stored here.
	 */
	private static int scoreMark;
	private static int scoreStep;
	private static int col;
	private static int cursorPage;
	private static boolean dragPending;
	private static boolean inputLocked;

	/**
	 * Runs one frame for the current gameState. States 1 and 3 play out their animation until
	 * isFinished, then move to 2 or 4. Those show pending messages and pass to play state 5 when
	 * none is left. States 6 and 8 run the end sequences, and 7 and 9 keep the message dialog
	 * going while waiting for input.
	 */
	private static void updateGameState() {
		switch (gameState) {
			case 1:
				updateParticles();
				updateUnits();
				resolveStates();
				if (isFinished()) {
					setGameState(2);
					return;
				}
				break;
			case 2:
				updateParticles();
				// A message above zero holds this state until handleAction dismisses it; when no
				// message is left the board moves straight into play.
				if (bossDefeated > 0) {
					advanceDialog();
					needsRedraw = true;
					if (canFinish) {
						advanceStageCounter();
						return;
					}
					break;
				}
				setGameState(5);
				return;
			case 3:
				updateParticles();
				updateUnits();
				resolveStates();
				if (isFinished()) {
					setGameState(4);
					return;
				}
				break;
			case 4:
				updateParticles();
				if (bossDefeated > 0) {
					advanceDialog();
					needsRedraw = true;
					if (canFinish) {
						advanceStageCounter();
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
					if (hintActiveA && clock - hintStartA > 1000) {
						onLevelComplete();
						break;
					}
					if (hintActiveB && clock - hintStartB > 1000) {
						setGameState(8);
						break;
					}
					updateParticles();
					if (animating2) {
						openResumeMenu();
						animating2 = false;
					}
					// The cap stops one long frame from using up a large part of the time limit; a
					// frameDelta of 1200 adds only 300.
					nowTime += frameDelta <= 300 ? frameDelta : 300;
					if (isBoardEmpty() && !hintActiveA) {
						hintActiveA = true;
						hintStartA = clock;
						applyVolumeLevel(7);
					}
					// For example, timeLimit 60000, nowTime 55000 and actionScore 5000 leave
					// 10000, which opens phase 1 and shows the intro once, guarded by hintShown.
					int timeRemaining = timeLimit - (nowTime - actionScore);
					boolean timerPhase1 = timeRemaining <= 10000;
					if (!hintShown && timerPhase1) {
						hintShown = true;
						showLevelIntro();
						hidePanels(modeIndex);
					}
					if (isTimerElapsed() && !hintActiveB) {
						hintActiveB = true;
						hintStartB = clock;
						applyVolumeLevel(6);
					}
					int action;
					// A nonzero target value runs its action only when isActionReady agrees;
					// otherwise two queued cards are compared, a match advances the turn, and a
					// mismatch resets cascade and clears both targets.
					if ((action = getTargetCellValue()) != 0) {
						if (isActionReady(action)) {
							runAction(action);
						}
					} else if (movableCount >= 2) {
						if (isFirstPairMatch()) {
							advanceTurn();
						} else {
							cascade = 0;
							clearTargets(2);
						}
					}
					settlePieces();
					jumpToFreePile();
					updateSlide();
					// The timer stops advancing as soon as either end delay has begun.
					if (!hintActiveA && !hintActiveB) {
						updateTimerMode(2);
					}
					resolveStates();
					updateUnits();
					updateAnimation();
					updateEffects();
					updateEmitters();
					return;
				}
				if (hintActiveA && clock - hintStartA > 1000) {
					onLevelComplete();
					break;
				}
				if (hintActiveB && clock - hintStartB > 1000) {
					setGameState(8);
					break;
				}
				updateParticles();
				if (animating2) {
					openResumeMenu();
					animating2 = false;
				}
				nowTime += frameDelta <= 300 ? frameDelta : 300;
				// This is true exactly when availableMoves is zero or below; the first time it
				// happens, twoBonus is earned if the top row still holds cards.
				boolean checkPhase1 = (availableMoves > 0 ? 0 : 1) != 0;
				if (checkPhase1 && !hintActiveA) {
					if (!isTopRowEmpty()) {
						twoBonus = true;
					}
					hintActiveA = true;
					hintStartA = clock;
					applyVolumeLevel(7);
				}
				// The board counts as cleared only when all 56 cells are in state 1, which earns
				// aceBonus and scrolls in new cards.
				boolean checkPhase2 = true;
				for (int i = 0; i < 56; i++) {
					if (cells[i].state != 1) {
						checkPhase2 = false;
						break;
					}
				}
				if (!checkPhase2) {
					// The board is stuck when no two open cards share a type and no wild card pair is available
					boolean wildSeen = false;
					boolean noPairs = true;
					// An open card of type 1 to 8 looks for a later open card of the same type. A
					// wild cell, whose state and type are both 101 or 102, also counts as a
					// partner when it comes after the card. A wild cell seen earlier lets the next
					// open card end the scan.
					scan: for (int i = 0; i < 56; i++) {
						if (cells[i].state != 1 && cells[i].type > 0 && cells[i].type <= 8) {
							int type = cells[i].type;
							if (wildSeen) {
								noPairs = false;
								break;
							}
							for (int j = i + 1; j < 56; j++) {
								if (cells[j].state != 1 && cells[j].type == type) {
									noPairs = false;
									break scan;
								}
								if ((cells[j].state == 101 || cells[j].state == 102)
										&& (cells[j].type == 101 || cells[j].type == 102)) {
									noPairs = false;
									break scan;
								}
							}
						} else if ((cells[i].state == 101 || cells[i].state == 102)
								&& (cells[i].type == 101 || cells[i].type == 102)) {
							wildSeen = true;
						}
					}
					// A stuck board is refilled: mode 3 resets its drag count, other modes restart
					// the timer, and then the board scrolls.
					if (noPairs) {
						if (modeIndex == 3) {
							dragDepth = 0;
						} else {
							restartTimer();
						}
						scrollBoard();
					}
				} else {
					aceBonus = true;
					if (modeIndex == 3) {
						dragDepth = 0;
					} else {
						restartTimer();
					}
					scrollBoard();
				}
				// Automatic scrolling is skipped while a choice is pending, in mode 104, or once
				// end delay B has started.
				if (!isPendingChoice && currentMode != 104 && !hintActiveB) {
					boolean timerCond = modeIndex != 3 && isTimerElapsed();
					// For example, with dragBase 2 a dragDepth of 6 triggers, since 6 >> 1 = 3 >=
					// 3, while 5 gives 2 and does not.
					boolean dragCond = modeIndex == 3 && dragDepth >> 1 >= dragBase + 1;
					if (timerCond || dragCond) {
						// An empty top row lets the board scroll; otherwise the level ends through
						// end delay B with panels shown and volume level 6.
						if (isTopRowEmpty()) {
							if (modeIndex == 3) {
								dragDepth = 0;
							}
							scrollBoard();
						} else {
							if (isPendingChoice) {
								resolveSelection();
							} else {
								hintActiveB = true;
								hintStartB = clock;
								showPanels();
								applyVolumeLevel(6);
							}
						}
					}
				}
				// Worked example: scoreStep 5000, scoreMark 10000 and nowTime 15000 compact the
				// columns and move scoreMark to 15000.
				if (modeIndex == 4) {
					boolean checkPhase4;
					if (nowTime - scoreMark >= scoreStep) {
						scoreMark = nowTime;
						checkPhase4 = true;
					} else {
						checkPhase4 = false;
					}
					if (checkPhase4) {
						compactColumns();
					}
				}
				int action;
				if ((action = getTargetCellValue()) != 0) {
					if (isActionReady(action)) {
						runAction(action);
					}
				} else if (isPendingChoice) {
					// A pending choice stays open for 1000 clock units while every queued card has
					// the same type. It is resolved early once the same-type pairs use up the
					// moves left; for example, 2 moves and 4 matching queued cards give 2 pairs,
					// so 2 - 2 = 0 resolves it.
					if (clock - choiceTimer <= 1000 && allSameType()) {
						if (movableCount > choiceIndex) {
							beginSelection();
						}
						int movesLeft = availableMoves;
						int pairs;
						if (movableCount == 0) {
							pairs = 0;
						} else {
							int targetType = cells[actionQueue2[0]].type;
							int count = 0;
							for (int i = 0; i < movableCount; i++) {
								if (cells[actionQueue2[i]].type == targetType) {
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
				} else if (currentMode != 106 && currentMode != 107 && movableCount >= 2) {
					if (isFirstPairMatch() && !isPendingChoice && availableMoves > 1 && currentMode != 105) {
						beginSelection();
					} else if (isFirstPairMatch() && !isPendingChoice) {
						resolveSelection();
					} else {
						cascade = 0;
						if (currentMode != 105) {
							clearTargets(2);
						} else {
							dropQueueHead(2);
						}
					}
				}

				// Bonus payout begins only when some bottom-row cell is in state 101 or 102 and
				// holds a type from 201 to 205.
				boolean checkPhase3 = false;
				for (int i = 49; i < 56; i++) {
					if ((cells[i].state == 101 || cells[i].state == 102)) {
						if (cells[i].type == 201 || cells[i].type == 202
								|| cells[i].type == 203 || cells[i].type == 204
								|| cells[i].type == 205) {
							checkPhase3 = true;
							break;
						}
					}
				}
				if (checkPhase3) {
					int n = 0;
					int s = 0;
					for (int i = 49; i < 56; i++) {
						boolean hit = false;
						// Each special type maps to a points case of awardPoints; for example 0xCB
						// gives n = 12, which pays 1500 and passes s = 1 to the label.
						switch (cells[i].type) {
							case 0xC9:
								hit = true;
								n = 0xA;
								s = 6;
								break;
							case 0xCA:
								hit = true;
								n = 0xB;
								s = 2;
								break;
							case 0xCB:
								hit = true;
								n = 0xC;
								s = 1;
								break;
							case 0xCC:
								hit = true;
								n = 0xD;
								s = 3;
								break;
							case 0xCD:
								hit = true;
								n = 0xE;
								s = 3;
								break;
							default:
								break;
						}
						if (hit) {
							playSound(20, 1);
							int pts = awardPoints(n, 1);
							bonusB++;
							setUnitState(i, 0x67);
							drawUnitLabel(i, pts, s);
						}
					}
				}
				// checkPendingAction runs only while currentMode is nonzero.
				if (currentMode != 0) {
					checkPendingAction();
				}
				settlePieces();
				jumpToFreePile();
				updateSlide();
				updateColumns();
				// The mode 1 timer pauses in mode 3, in mode 104, during either end delay and
				// while a choice is pending.
				if (modeIndex != 3 && currentMode != 104 && !hintActiveA && !hintActiveB && !isPendingChoice) {
					updateTimerMode(1);
				}
				resolveStates();
				updateUnits();
				updateAnimation();
				updateEffects();
				updateEmitters();
				updateHint();
				// combo lasts only while less than 1000 has passed since choiceTimer.
				if (nowTime - choiceTimer > 1000) {
					combo = false;
				}
				return;
			}
			case 6:
				// The level saves and moves to state 7 only after the score count-up has caught up
				// with batchNo and 1000 has passed since end delay A began.
				if (hintActiveA && animScore == batchNo && clock - hintStartA > 1000) {
					saveState();
					saveSnapshot("quicksave");
					setGameState(7);
					return;
				}
				if (modeIndex != 2) {
					spawnBonusTiles();
					clearHints();
				}
				updateParticles();
				resolveStates();
				updateUnits();
				updateAnimation();
				updateEffects();
				updateEmitters();
				// Mode 2 starts the end delay on the first frame, and other modes wait for
				// checkFullColumn; applyBonuses and updateStats(true) run once, guarded by
				// hintActiveA.
				if (modeIndex == 2 && !hintActiveA && !gameOver) {
					hintActiveA = true;
					hintStartA = clock;
					applyBonuses();
					updateStats(true);
					return;
				}
				if (modeIndex != 2 && checkFullColumn() && !hintActiveA && !gameOver) {
					hintActiveA = true;
					hintStartA = clock;
					applyBonuses();
					updateStats(true);
					return;
				}
				break;
			case 7:
				if (bossDefeated > 0) {
					advanceDialog();
					needsRedraw = true;
					if (canFinish) {
						advanceStageCounter();
					}
				}
				updateParticles();
				return;
			case 8:
				updateParticles();
				resolveStates();
				updateUnits();
				updateAnimation();
				updateEffects();
				updateEmitters();
				clearHints();
				// Outside mode 2 this state waits for isGameWon, then records bonuses and stats,
				// saves, sets entry 54 and moves to state 9, opening the menu when hasBonus is
				// set.
				if (modeIndex != 2 && !isGameWon()) {
					break;
				}
				applyBonuses();
				updateStats(false);
				saveState();
				saveSnapshot("quicksave");
				achievementFlags2[54] = 1;
				setGameState(9);
				if (hasBonus) {
					int stage = stageIndex;
					int first = 0;
					int last = stage;
					menuState = 1;
					openMenu();
					return;
				}
				break;
			case 9:
				// This waiting state does no play updates; it only keeps the message dialog and
				// particles moving.
				if (bossDefeated > 0) {
					advanceDialog();
					needsRedraw = true;
					if (canFinish) {
						advanceStageCounter();
					}
				}
				updateParticles();
				break;
			default:
				break;
		}
	}

	/**
	 * Drops the board work arrays and locks input; it runs when the player leaves from state 9, so
	 * the arrays must be built again before play resumes.
	 */
	private static void releaseBuffers() {
		dealPool = null;
		colPool = null;
		fullPool = null;
		inputLocked = true;
		columnState = null;
		actionQueue2 = null;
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
				// When continueAllowed is set, dismissing only sets continueRequested. Otherwise
				// the message entry is cleared and the next one is fetched; if none is left, the
				// next frame sees bossDefeated at zero or below and enters state 5.
				if (handled) {
					if (bossDefeated > 0) {
						if (continueAllowed) {
							continueRequested = true;
							return;
						}
						achievementFlags2[bossDefeated] = 0;
						if ((bossDefeated = findPendingIndex()) > 0) {
							showEventMessage(bossDefeated);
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
					if (bossDefeated > 0) {
						if (continueAllowed) {
							continueRequested = true;
							return;
						}
						achievementFlags2[bossDefeated] = 0;
						if ((bossDefeated = findPendingIndex()) > 0) {
							showEventMessage(bossDefeated);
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
				if (!hintActiveA && !hintActiveB) {
					switch (action) {
						case 2: {
							dragPending = false;
							// findNextCell works on the linear index, which is split back into
							// column and row; a result of 23 gives col 2 and cursorPage 3.
							int next = findNextCell(cursorPage * 7 + col, 1);
							col = next % 7;
							cursorPage = next / 7;
							break;
						}
						case 3: {
							dragPending = false;
							int next = findNextCell(cursorPage * 7 + col, 2);
							col = next % 7;
							cursorPage = next / 7;
							break;
						}
						case 4:
							dragPending = false;
							// Mode 4 with reversedControls swaps the left and right actions.
							if (modeIndex == 4 && reversedControls) {
								moveCursorRight();
							} else {
								moveCursorLeft();
							}
							break;
						case 5:
							dragPending = false;
							if (modeIndex == 4 && reversedControls) {
								moveCursorLeft();
							} else {
								moveCursorRight();
							}
							break;
						case 6: {
							dragPending = false;
							int idx = cellIndex();
							// Only indices inside the 56-cell board select and process a unit; in
							// mode 3, picking a card of type 1 to 8 also counts toward the scroll
							// trigger.
							if (idx >= 0 && idx < 56) {
								setCursorIndex(idx);
								processUnit(idx);
							}
							if (modeIndex == 3 && idx != -1 && cells[idx].type > 0 && cells[idx].type <= 8
									&& currentMode != 106 && currentMode != 107) {
								dragDepth++;
							}
							break;
						}
						case 7: {
							dragPending = false;
							int idx;
							// Action 7 acts only when the cell under the cursor equals focusCard,
							// and cells already in state 1 are skipped.
							if ((idx = cellIndex()) == focusCard) {
								if (idx >= 0 && idx < 56 && cells[idx].state != 1) {
									setCursorIndex(idx);
									processUnit(idx);
								}
								if (modeIndex == 3 && idx != -1 && cells[idx].type > 0 && cells[idx].type <= 8
										&& currentMode != 106 && currentMode != 107) {
									dragDepth++;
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
									scrollBoard();
									if (modeIndex == 3) {
										dragDepth = 0;
									} else {
										restartTimer();
									}
								} else {
									hintActiveB = true;
									hintStartB = clock;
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
						if (modeIndex == 4 && bossDefeated == 55) {
							startLevel();
							break;
						}
						handled = true;
						break;
					default:
						break;
				}
				if (handled) {
					if (bossDefeated > 0) {
						if (continueAllowed) {
							continueRequested = true;
							return;
						}
						achievementFlags2[bossDefeated] = 0;
						if ((bossDefeated = findPendingIndex()) > 0) {
							showEventMessage(bossDefeated);
						}
					}
					// With no message pending, the game either stops at the final stage, leaving
					// only when finalUnlocked is set, or moves to the next stage and starts it.
					if (bossDefeated < 0) {
						if (hasBonus && stageIndex == 7) {
							if (finalUnlocked) {
								leaveGame(true);
							}
							inputLocked = true;
							return;
						}
						// The very first stage ends here until the tutorial has been seen
						if ((worldIndex << 3) + stageIndex + 1 == 1 && !tutorialSeen) {
							inputLocked = true;
							return;
						}
						if (hasBonus) {
							stageIndex++;
							modeIndex = modeForStage(worldIndex, stageIndex);
							stageParam = paramForStage(worldIndex, stageIndex);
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
						if (bossDefeated == 55) {
							// Message 55 here restarts the level with the mode's starting score
							// taken from scoreTable.
							batchNo = scoreTable[18 + modeIndex];
							startLevel();
							break;
						}
						handled = true;
						break;
					default:
						break;
				}
				if (handled) {
					if (bossDefeated > 0) {
						if (continueAllowed) {
							continueRequested = true;
							return;
						}
						achievementFlags2[bossDefeated] = 0;
						if ((bossDefeated = findPendingIndex()) > 0) {
							showEventMessage(bossDefeated);
						}
					}
					// Once no message is pending, the game is left and the buffers dropped, and
					// input stays locked when hasBonus is set.
					if (bossDefeated < 0) {
						leaveGame(true);
						releaseBuffers();
						if (hasBonus) {
							inputLocked = true;
						}
					}
				}
				if (action == 10 && bossDefeated == 55) {
					leaveGame(true);
					releaseBuffers();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Moves animScore toward batchNo in whole steps of 10 for every 10 clock units elapsed. Time
	 * under 10 keeps building until a step fits, and the remainder is dropped when animTime
	 * resets. For example, animScore 1000 and 37 units elapsed give 1030; once the step would pass
	 * batchNo, animScore snaps to it.
	 */
	private static void updateAnimation() {
		if (animScore == batchNo) {
			return;
		}
		int elapsed = clock - animTime;
		int steps = elapsed / 10;
		int d = steps * 10;
		if (steps > 0) {
			if (animScore + d > batchNo) {
				animScore = batchNo;
			} else {
				animScore += d;
			}
			animTime = clock;
		}
	}

	/**
	 * Types 1 to 3 scale the par values by count, types 10 to 14 pay fixed amounts, and any other
	 * type adds nothing. For example, type 0xB with count 2 adds 1500. The amount goes into
	 * batchNo and is returned, and animTime restarts so updateAnimation counts up from this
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
				delta += par2 * count;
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
		batchNo += delta;
		animTime = clock;
		return delta;
	}

	/**
	 * Clears every flag and counter that applyBonuses later checks, so one level's bonuses do not
	 * carry into the next.
	 */
	private static void resetBonuses() {
		aceBonus = false;
		twoBonus = false;
		modeOneDone = false;
		fourBonus = false;
		fiveBonus = false;
		modeFourDone = false;
		finalDone = false;
		bigMatch = false;
		bonusA = 0;
		bonusB = 0;
		bonusCountC = 0;
		bonusCountD = 0;
		bonusCountE = 0;
	}

	/**
	 * Check i sets achievementFlags2[13 + i] when isBonusMatch accepts its value: boolean bonuses
	 * pass 1 only when earned, and counters pass their count. Check 11 also sets finalUnlocked,
	 * which state 7 needs before the game can be left at the final stage. Entries are only ever
	 * set here, never cleared.
	 */
	private static void applyBonuses() {
		for (int i = 0; i < 13; i++) {
			switch (i) {
				case 0:
					if (aceBonus && isBonusMatch(i, 1)) {
						achievementFlags2[13] = 1;
					}
					break;
				case 1:
					if (isBonusMatch(i, bonusA)) {
						achievementFlags2[14] = 1;
					}
					break;
				case 2:
					if (twoBonus && isBonusMatch(i, 1)) {
						achievementFlags2[15] = 1;
					}
					break;
				case 3:
					if (modeOneDone && isBonusMatch(i, 1)) {
						achievementFlags2[16] = 1;
					}
					break;
				case 4:
					if (isBonusMatch(i, bonusB)) {
						achievementFlags2[17] = 1;
					}
					break;
				case 5:
					if (fourBonus && isBonusMatch(i, 1)) {
						achievementFlags2[18] = 1;
					}
					break;
				case 6:
					if (fiveBonus && isBonusMatch(i, 1)) {
						achievementFlags2[19] = 1;
					}
					break;
				case 7:
					if (modeFourDone && isBonusMatch(i, 1)) {
						achievementFlags2[20] = 1;
					}
					break;
				case 8:
					if (isBonusMatch(i, bonusCountC)) {
						achievementFlags2[21] = 1;
					}
					break;
				case 9:
					if (isBonusMatch(i, bonusCountD)) {
						achievementFlags2[22] = 1;
					}
					break;
				case 10:
					if (isBonusMatch(i, bonusCountE)) {
						achievementFlags2[23] = 1;
					}
					break;
				case 11:
					if (finalDone && isBonusMatch(i, 1)) {
						finalUnlocked = true;
						achievementFlags2[24] = 1;
					}
					break;
				case 12:
					if (bigMatch && isBonusMatch(i, 1)) {
						achievementFlags2[25] = 1;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Counts how often lastChoice appears in the layout array chosen by layoutType: 0 uses
	 * layoutC, 1 uses layoutA and 2 uses layoutB. finishRequested is set only for type 2 with
	 * layoutMode 2, and an unknown type leaves the count at 0.
	 */
	private static void computeLayout() {
		clearLayout();
		computedCount = 0;
		finishRequested = false;
		switch (layoutType) {
			case 0:
				computedCount = countMatches(lastChoice, layoutC);
				break;
			case 1:
				computedCount = countMatches(lastChoice, layoutA);
				break;
			case 2:
				computedCount = countMatches(lastChoice, layoutB);
				if (layoutMode == 2) {
					finishRequested = true;
				}
				break;
			default:
				break;
		}
	}

	private static void drawRegion(int x, int y, int w, int h, int step) {
		drawTiledRegion(x, y, w, h, step, false);
	}

	/**
	 * Fills the region with frame step, placing tiles from the top-left corner at intervals of the
	 * frame's width and height while the clip trims the last row and column. For example, w 50
	 * with 16-wide frames draws at x, x + 16, x + 32 and x + 48, and only 2 pixels of the last one
	 * show. With keepClipY the old vertical clip is kept, and the saved clip is restored at the
	 * end.
	 */
	private static void drawTiledRegion(int x, int y, int w, int h, int step, boolean keepClipY) {
		int oldX = clipX;
		int oldY = clipY;
		int oldW = clipWidth;
		int oldH = clipHeight;

		if (keepClipY) {
			setClip(x, oldY, w, oldH);
		} else {
			setClip(x, y, w, h);
		}

		for (int i = x; i < x + w; i += getFrameWidth(step)) {
			for (int j = y; j < y + h; j += getFrameHeight(step)) {
				drawTile(step, i, j, 0, 0);
			}
		}
		setClip(oldX, oldY, oldW, oldH);
	}

	private static void setViewOffset(int offset) {
		cursorOut = offset;
	}

	// The angle is kept in 22.10 fixed point and wrapped into [0, 30)
	private static void advanceWheelAngle(int steps) {
		// 30720 is 30 << 10, so one pass subtracts or adds exactly a full turn; for example 30208
		// (29.5) plus 1024 gives 31232, whose integer part 30 wraps it to 512 (0.5).
		if ((wheelAngle += steps * frameDelta) >> 10 >= 30) {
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
