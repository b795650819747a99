/*
 * Keeps all game state in static fields and covers part of a MIDP game canvas: soft-key setup per
 * command, menu and screen setup on each state change, a loading screen with animated dots, an
 * intro cue, and a ten-item falling backdrop. handleStateChange fills in the date, the screen
 * stack, the shared stateFlags and the cursors before a screen shows. On its first run it may
 * resume a quicksave. initParticles must run before updateParticles and drawParticles, because it
 * fills the shared channels array that they read each frame.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] buffer;
	private static int selectedIndex;
	/**
	 * Fixed 4 KiB scratch buffer, allocated once when the class loads.
	 */
	private static byte[] pageBuffer = new byte[4 * 1024];
	private static byte[] dataBuffer = new byte[310874];
	private static byte[] dataBuffer2;
	private static int phase;
	private static int cursorX;
	private static int frameDelta;
	private static int connectionState;
	private static byte[] settingsBytes;
	private static short[] stateFlags;
	private static boolean gameOver2;
	private static int gear;
	/**
	 * Text is looked up by fixed index, for example entry 47 is the loading caption, so the table
	 * must hold at least that many entries.
	 */
	private static String[] stringTable = new String[194];
	private static Graphics graphics;
	private static ByteArrayInputStream loadStream;
	private static DataInputStream dataSource;
	private static boolean easyMode;
	private static boolean inLoop;
	private static boolean dialogOpen3;
	/**
	 * Top of the screen stack that pushScreen grows.
	 */
	private static int stackTop;
	private static int bannerX;
	private static int bannerY;
	private static int bannerHeight;
	private static int bannerAlpha;
	private static int bannerTimer;
	private static int bannerState;
	private static int lastTouchX;
	private static boolean bonusEnabled;
	private static int bottomSpace;
	private static int dialogWidth;
	private static int maxX;
	private static int maxY;
	private static int spriteCount;
	private static int focusedSprite;
	private static int cloudIndex;
	private static short[] itemFlagTable = new short[250];
	private static int bonusCount;
	private static int bestScore2;
	private static int boardWidth3;
	private static int boardHeight3;
	private static String label;
	private static boolean hasBonus;
	private static int themeIndex;
	private static int modeIndex;
	private static byte[] auxBuffer;
	private static short[] sineTable;
	private static byte difficulty;
	/**
	 * A pending menu request that state 0 acts on once and then resets to -1.
	 */
	private static int menuState;
	private static boolean introShown;
	private static int backScreen;
	private static int itemIndex;
	private static boolean mapLoaded;
	private static int defaultCursor;
	private static int cursorA;
	private static int cursorB;
	private static int scrollTarget;
	private static int cursorOut;
	private static int limit;
	private static int anchor;
	private static boolean isLevelWon;
	private static int currentSlot;
	private static int confirmedChoice;
	private static int choiceCursor;
	private static boolean autoRepeat;
	private static int dotTicks;
	/**
	 * Only the first ten elements are used, and each one is a backdrop item.
	 */
	private static Channel[] channels;
	/**
	 * Drift rate with 10 fractional bits that eases toward laneSpeed.
	 */
	private static int currentRotation;
	private static int laneSpeed;
	private static boolean muteRequested;
	/**
	 * Its sign gives the drift direction and is flipped each time muteRequested is set.
	 */
	private static int laneScale;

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
	private static void handleCommand(int command) {
		switch (command) {
			case 14:
				computeLayout();
				setSoftKeys(-1, 7);
				break;
			case 23:
				computeLayout();
				updateEmitters();
				if (findPendingIndex() == -1) {
					setSoftKeys(6, 7);
				} else {
					setSoftKeys(6, -1);
				}
				break;
			case 22:
				computeLayout();
				// The (6, 7) pair appears only once the count in auxBuffer[0] reaches limit.
				if (auxBuffer[0] >= limit) {
					setSoftKeys(6, 7);
				} else {
					setSoftKeys(-1, 7);
				}

				return;
			case 24:
				computeLayout();
				setSoftKeys(-1, 7);
		}

	}

	/**
	 * Does nothing unless gameOver2 is set. Otherwise it refreshes the date fields and resets the
	 * scene, then sets up the screen for the given state.
	 */
	private static void handleStateChange(int state) {
		if (gameOver2) {
			// 只有在游戏状态激活时才执行
			// split the clock into seconds of the day and a day/month/year triple
			int seconds = (int) (System.currentTimeMillis() / 1000L) + 2;
			bestScore2 = seconds / 86400 + 718812 + 730 - 28 - 31;
			bonusCount = seconds % 86400;
			// boardWidth3 comes out in the range 0..11. Values 10 and 11 give yearCarry 1, so they
			// roll into months 1 and 2 of the next year, and 0..9 become months 3..12.
			boardHeight3 = ((bestScore2 << 2) + 3) / 1461;
			bestScore2 -= boardHeight3 * 1461 / 4;
			boardWidth3 = (bestScore2 * 5 + 2) / 153;
			bestScore2 += 1 - (boardWidth3 * 153 + 2) / 5;
			int yearCarry = boardWidth3 / 10;
			boardWidth3 += 3 - yearCarry * 12;
			boardHeight3 += yearCarry;
			resetScene();
			switch (state) {
			case 0:
				autoRepeat = bonusEnabled;
				if (!autoRepeat) {
					stateFlags[1949] = 1;
				} else {
					stateFlags[1949] = 0;
				}
				if (!dialogOpen3) {
					if (settingsBytes[0] != 0 && !introShown) {
						playCue(4, 0);
						introShown = true;
					}

					// Each of the three flags is cleared when auxBuffer[13] exceeds its threshold
					// of 0, 1 or 2. For example, a count of 2 clears the first two flags and sets
					// the third to 1.
					if (auxBuffer[13] > 0) {
						stateFlags[1965] = 0;
					} else {
						stateFlags[1965] = 1;
					}

					if (auxBuffer[13] > 1) {
						stateFlags[1969] = 0;
					} else {
						stateFlags[1969] = 1;
					}

					if (auxBuffer[13] > 2) {
						stateFlags[1973] = 0;
					} else {
						stateFlags[1973] = 1;
					}

					cursorOut = defaultCursor;
					switch (menuState) {
						case 1:
							pushScreen(22);
							pushScreen(23);
							isLevelWon = true;
							cursorOut = cursorB;
							scrollTarget = cursorB;
							break;
						case 2:
							pushScreen(22);
							pushScreen(23);
							cursorOut = cursorB;
							scrollTarget = cursorB;
							itemIndex = 0;
							break;
						case 3:
							pushScreen(20);
							cursorOut = 0;
							scrollTarget = 0;
							break;
						case 4:
							pushScreen(21);
							pushScreen(24);
							cursorOut = 0;
							scrollTarget = cursorOut;
							break;
					}

					// Clearing menuState means the request is acted on only once.
					menuState = -1;
					// The quicksave is tried only the first time, because mapLoaded becomes true
					// whether a record exists or not. With no record, nothing is started.
					if (!mapLoaded) {
						byte[] cursorOut3 = loadRecord("quicksave");
						int savedMode = 0;
						int savedStage = 0;
						int savedVariant = 0;
						if (cursorOut3 != null) {
							try {
								loadStream = new ByteArrayInputStream(cursorOut3);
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

							resetScene();
						}

						mapLoaded = true;
					}
				}

				return;
			case 2:
				if (easyMode) {
					stateFlags[1841] = 2;
				} else {
					stateFlags[1841] = 0;
				}

				if (hasBonus) {
					stateFlags[1986] = 134;
					stateFlags[1878] = 135;
				} else {
					stateFlags[1986] = 136;
					stateFlags[1878] = 137;
				}

				return;
			case 3:
				cursorOut = 0;
				return;
			// Falls through into the next cases, so the result is the same as theirs.
			case 9:
				cursorOut = 0;
			case 1:
			case 21:
				cursorOut = 0;
				return;
			case 14:
				anchor = 4;
				setPanelMode(4);
				setBannerMode(anchor);
				cursorOut = 0;
				return;
			// After a successful check it falls into default and returns. The other difficulty
			// cases behave the same and differ only in the slot they check.
			case 16:
				difficulty = 0;
				if (checkSlot(1) == 0) {
					showNotice(26);
					return;
				}
			default:
				return;
			case 17:
				difficulty = 1;
				if (checkSlot(2) == 0) {
					showNotice(26);
					return;
				}

				return;
			case 18:
				difficulty = 2;
				if (checkSlot(3) == 0) {
					showNotice(26);
					return;
				}

				return;
			case 19:
				difficulty = 3;
				if (checkSlot(4) == 0) {
					showNotice(26);
				}
				return;
			case 20:
				bannerX = backScreen;
				return;
			case 22:
				setBannerMode(currentSlot);
				cursorOut = cursorA;
				clearMenus();
				return;
			case 23:
				autoRepeat = bonusEnabled;
				itemIndex = 0;

				// With autoRepeat false, forced is already true at slot 0, so the cursor goes to
				// 0. If no slot qualifies, choiceCursor keeps its previous value.
				for (int slot = 0; slot < 8; ++slot) {
					boolean forced = false;
					if (!autoRepeat && slot + 1 >= 1) {
						forced = true;
					}

					if (!isFree(currentSlot, slot) || forced) {
						choiceCursor = slot;
						break;
					}
				}

				setBannerMode(currentSlot);
				cursorOut = cursorB;
				return;
			case 24:
				setBannerMode(confirmedChoice);
				cursorOut = 0;
				clearMenus();
				finishChoice();
			}
		}
	}

	private static void drawLoading() {
		drawFillRect(0, 0, 240, 320);
		String dots = "";

		// Shows 0, 1 or 2 dots from dotTicks % 3. For example, dotTicks 5 gives two dots.
		for (int i = 1; i <= dotTicks % 3; ++i) {
			dots = new StringBuffer().append(dots).append(".").toString();
		}

		if (gameOver2) {

			drawBackdrop();
			drawFrame(35, 120, 160, 3, 0);
			graphics.setColor(16777215);
			drawText(4, stringTable[47], 120, 206, 17);
			// The dots start at the right edge of the centred caption: 120 plus half its width,
			// anchored left and top.
			drawText(4, dots, 120 + (textWidth(4, stringTable[47]) >> 1), 206, 20);
		} else {
			drawGradientRect(0, 0, 240, 320, 7122126, 12970492, 10);
			graphics.setColor(2577258);
			drawText(0, stringTable[47], 120, 160, 17);
			int dotsX = 120 + (textWidth(0, stringTable[47]) >> 1);
			drawText(0, dots, dotsX, 160, 20);
		}

	}

	/**
	 * Acts only for mode 0. When settingsBytes[0] is zero it clears introShown, so cue 4 plays
	 * again the next time that setting is turned on.
	 */
	private static void checkIntro(int mode) {
		if (mode == 0) {
			if (settingsBytes[0] != 0) {
				if (!easyMode && !introShown) {
					playCue(4, 0);
					introShown = true;
				} else {
					playCue(2, 1);
				}
			} else {
				introShown = false;
			}
		}

	}

	/**
	 * Picks one image and half-size for each of three depth layers, from themeIndex in bonus mode
	 * and from modeIndex otherwise. Mode 4 returns and leaves the channels untouched. Values with
	 * no case keep image 0 and zero sizes.
	 */
	private static void initParticles() {
		int farImage = 0;
		int farHalfWidth = 0;
		int farHalfHeight = 0;
		int midImage = 0;
		int midHalfWidth = 0;
		int midHalfHeight = 0;
		int nearImage = 0;
		int nearHalfWidth = 0;
		int nearHalfHeight = 0;
		if (hasBonus) {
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
			channels[index].x = nextRandom() % 240;
			channels[index].y = nextRandom() % 320 << 10;
			nextRandom();
			switch (index % 3) {
				case 0:
					// The speeds keep 10 fractional bits: 16, 24 and 42 px per frameDelta unit for
					// far, mid and near.
					channels[index].speed = 16384;
					channels[index].targetSpeed = 16384;
					channels[index].imageId = farImage;
					channels[index].halfWidth = farHalfWidth;
					channels[index].halfHeight = farHalfHeight;
					break;
				case 1:
					channels[index].speed = 24576;
					channels[index].targetSpeed = 24576;
					channels[index].imageId = midImage;
					channels[index].halfWidth = midHalfWidth;
					channels[index].halfHeight = midHalfHeight;
					break;
				case 2:
					channels[index].speed = 43008;
					channels[index].targetSpeed = 43008;
					channels[index].imageId = nearImage;
					channels[index].halfWidth = nearHalfWidth;
					channels[index].halfHeight = nearHalfHeight;
					break;
			}
		}

	}

	/**
	 * Reverses direction at most once per request, then eases both the backdrop rotation and each
	 * item's speed toward its target without overshooting. Items that leave the screen wrap back
	 * to the opposite edge.
	 */
	private static void updateParticles() {
		// reverse the drift direction when requested
		if (muteRequested) {
			laneScale = -laneScale;
			laneSpeed = laneScale * 15360;
		}

		// Moves by frameDelta*30 per call, clamped at laneSpeed, so a flip from +15360 to -15360
		// takes several frames.
		if (currentRotation > laneSpeed) {
			currentRotation -= frameDelta * 30;
			if (currentRotation < laneSpeed) {
				currentRotation = laneSpeed;
			}
		} else if (currentRotation < laneSpeed) {
			currentRotation += frameDelta * 30;
			if (currentRotation > laneSpeed) {
				currentRotation = laneSpeed;
			}
		}

		// Only the integer part of the drift, after dropping the 10 fractional bits, is passed on.
		advanceWheelAngle(currentRotation >> 10);

		for (int index = 0; index < 10; ++index) {
			if (muteRequested) {

				switch (index % 3) {
					case 0:
						// laneScale<<14 equals laneScale*16384, so each layer keeps its base speed
						// with the new sign.
						channels[index].targetSpeed = laneScale << 14;
						break;
					case 1:
						channels[index].targetSpeed = laneScale * 24576;
						break;
					case 2:
						channels[index].targetSpeed = laneScale * 43008;
				}
			}
			if (channels[index].speed > channels[index].targetSpeed) {
				channels[index].speed -= frameDelta * 60;
				if (channels[index].speed < channels[index].targetSpeed) {
					channels[index].speed = channels[index].targetSpeed;
				}
			}

			if (channels[index].speed < channels[index].targetSpeed) {
				channels[index].speed += frameDelta * 60;
				if (channels[index].speed > channels[index].targetSpeed) {
					channels[index].speed = channels[index].targetSpeed;
				}
			}

			channels[index].y += (channels[index].speed >> 10) * frameDelta;
			// A negative target means the items rise, so they wrap to just below the bottom.
			// Otherwise they wrap to just above the top. For example, with half-height 22 an item
			// falling to y 342 goes back to -22.
			if (channels[index].targetSpeed < 0) {
				if (channels[index].y >> 10 <= -channels[index].halfHeight || channels[index].x <= -channels[index].halfWidth || channels[index].x >= 240 + channels[index].halfWidth) {
					channels[index].y = (320 + channels[index].halfHeight << 10);
					channels[index].x = nextRandom() % 240;
				}
			} else if (channels[index].y >> 10 >= 320 + channels[index].halfHeight || channels[index].x <= -channels[index].halfWidth || channels[index].x >= 240 + channels[index].halfWidth) {
				channels[index].y = (-channels[index].halfHeight << 10);
				channels[index].x = nextRandom() % 240;
			}
		}

		// Cleared at the end, so the flip is applied only in this call.
		muteRequested = false;
	}

	private static void drawParticles() {
		for (int index = 0; index < 10; ++index) {
			// Each pixel of y moves the index by 4, so the 512-step sway repeats every 128 px of
			// fall.
			int wave = sineTable[channels[index].y >> 8 & 511];
			int halfWidth = channels[index].halfWidth;
			// The horizontal sway is the table value times the half-width, divided by 1024.
			int sway = wave * halfWidth >> 10;
			int x = channels[index].x;
			int anchorFlags = 17;
			int y = channels[index].y;
			// Anchor 17 is HCENTER|TOP, so x is the item's centre.
			drawFrame(channels[index].imageId, x + sway, y >> 10, anchorFlags, 0);
		}

	}
}
