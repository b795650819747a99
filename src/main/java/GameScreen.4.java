/*
 * Runs the front-end menu system of a game canvas. Menus and their items are tables stored in the
 * gameData short array, and the open menus form a stack of menu ids. handleMenuKey sends each key
 * to a handler chosen by the top menu's type. activateItem then uses each item's type to open a
 * submenu, change a setting, run a built-in command or start a game mode. Items flagged in their
 * table open a confirmation dialog first, and that dialog is resolved by commands 14 and 15.
 * Drawing helpers render text pages, soft keys, arrows, the scroll bar and the title from this
 * shared static state.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Every field and method is static, so all screens share one copy of the state, and the methods
 * pass most of their data through these fields instead of parameters.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pngPixels;
    private static int pngWidth;
    private static int pngHeight;
    private static boolean pngHasAlpha;
    /**
     * PNG chunk type names as bytes, used to match chunk headers while reading a PNG stream.
     */
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static byte[] workBuffer = new byte[4096];
    private static byte[] decodedImage = new byte[310874];
    private static boolean pngDecoded;
    private static int decodedLength;
    private static byte[] dataBuffer = new byte[310874];
    private static int[] pixelErrorBuffer = new int[815];
    private static byte[] resourceData;
    private static Player musicPlayer;
    /**
     * A small bold proportional font and a small plain system font, as selected by the MIDP Font
     * face, style and size constants passed here.
     */
    private static Font boldFont = Font.getFont(64, 1, 8);
    private static Font plainFont = Font.getFont(0, 0, 8);
    private static int pressedKey = -1;
    private static int repeatKey = -1;
    private static Graphics currentGraphics = null;
    private static int displayMode;
    private static int soundEffect;
    private static int textWidth;
    private static int frameCounter;
    private static int frameDelta;
    private static int lastTickTime;
    private static boolean selectionChanged;
    private static int selectionTime;
    private static int repaintCount;
    private static int loadStep;
    /**
     * Persistent option bytes. Index 0 switches music: nonzero plays sound 4, and item value 0
     * calls updateMusic. Index 1 enables vibration. Index 2 holds the language code passed to
     * loadLanguage.
     */
    private static byte[] settings;
    /**
     * Data tables read as shorts. gameData[1801 + menuId] gives a menu's offset into the block at
     * 1677, which holds type, title string, entry count and then the entry item ids. Each item has
     * four shorts at 1827 + itemId * 4: type, value, state and label string.
     */
    private static short[] gameData;
    private static byte chosenLanguage;
    private static boolean hideSoftKeys;
    private static int textLineCount;
    /**
     * Localised strings, indexed by the string ids stored in gameData and by the fixed ids used in
     * this class.
     */
    private static String[] stringTable = new String[194];
    private static boolean[] gameFlags = new boolean[111];
    private static Graphics screenGraphics;
    private static boolean gameRunning;
    private static boolean menuDirty;
    private static boolean menuClosing;
    private static boolean splashActive;
    private static boolean confirmActive;
    private static boolean splashReady;
    private static boolean menuInitialized;
    private static int confirmItem;
    private static String confirmText;
    /**
     * Menu ids of the open menus, with menuDepth indexing the top. selectionStack keeps the
     * selected item of each lower level so popMenu can restore it. Five slots bound the nesting
     * depth.
     */
    private static int[] menuStack = new int[5];
    private static int[] selectionStack = new int[5];
    /**
     * Item ids of the current list menu in display order, filled by buildMenu. Only the first
     * itemCount entries are valid.
     */
    private static int[] menuItems = new int[10];
    private static int menuDepth;
    private static int selectedItem;
    private static int itemCount;
    private static int menuType;
    private static int menuTitle;
    private static int firstVisibleItem;
    /**
     * Menu to push after the root menu on the next enterMenu, or -1 for none. resumeMenu plays the
     * same role when re-entering while a game runs.
     */
    private static int pendingMenu;
    private static int resumeMenu;
    private static int visibleItemCount;
    private static int confirmSelection;
    private static boolean firstMenuEntry;
    private static boolean unlocked;
    /**
     * Holds the value of gameData[1942] while the copy is locked, or -1 when nothing has been
     * kept.
     */
    private static short savedMenuEntry;
    private static int highScore;
    private static int lastScore;
    private static int totalScore;
    private static int bonusScore;
    private static int currentSlot;
    /**
     * Text scroll offset in fixed point with 10 fractional bits. drawTextPage shifts it right by
     * 10, so 2048 means 2 pixels.
     */
    private static int scrollPixels;
    private static int textScroll;
    private static int savedTextScroll;
    private static short[] lineOffsets = new short[250];
    private static int pageCount;
    private static int confirmOptionCount;
    private static int textY;
    private static int textHeight;
    private static int textX;
    private static int pageIndex;
    private static String nameText;
    private static int[] progressValues;
    /**
     * The first element is the highest level that menu 22 lets the player start, and it seeds
     * chosenLevel when the menus are first set up.
     */
    private static byte[] progressLevels;
    private static int[] statValues;
    private static int selectedEntry;
    private static boolean menuMusicPlaying;
    private static int levelScroll;
    private static int levelOffset;
    private static boolean selectBusy;
    private static boolean selectLoaded;
    private static int timerDuration;
    private static int targetLevel;
    private static int browsedLevel;
    private static int levelFrame;
    private static int levelTick;
    private static boolean selectClosed;
    private static int highlightedCell;
    private static int cellAnim;
    private static int selectState;
    private static int selectPage;
    private static int chosenLevel;
    private static int activeLevel;
    /**
     * Cell in the 4 by 2 grid of menu 23, ranging from 0 to 7. Up and down move it by 4.
     */
    private static int gridCursor;
    private static boolean inputBlocked;
    private static int splashTimer;
    private static boolean splashMusicStarted;
    private static boolean allUnlocked;
    private static int[] iconPixels;
    private static boolean refreshNeeded;

    /**
     * Builds the menu stack from scratch. The splash path reloads image set 1, turns music off and
     * offers item 9's confirmation. A running game gets its resume menu or menu 2. Otherwise the
     * front-end images and one-time state are set up and the root menu is pushed, followed by any
     * pending menu and, for a locked copy, menu 7 or menu 15.
     */
    private static void enterMenu() {
        if (splashActive) {
            freeImages(1);
            loadImages(1);
            settings[0] = 0;
            confirmOrProceed(9);
            return;
        }
        // A menuDepth of -1 marks an empty stack, so the next pushMenu starts at slot 0 without
        // saving a selection.
        menuClosing = false;
        menuDepth = -1;
        if (gameRunning) {
            if (resumeMenu != -1) {
                pushMenu(resumeMenu);
                resumeMenu = -1;
            } else {
                pushMenu(2);
            }
            updateMusic();
            return;
        }
        freeImages(2);
        loadImages(2);
        if (!menuInitialized) {
            // Slot 1942 is swapped. While locked it is forced to 23 and its previous value is kept
            // in savedMenuEntry. Once unlocked, the kept value is put back.
            if (23 != gameData[1942]) {
                savedMenuEntry = gameData[1942];
            } else if (savedMenuEntry == -1) {
                savedMenuEntry = 23;
            }
            if (!unlocked) {
                gameData[1942] = 23;
            } else {
                gameData[1942] = savedMenuEntry;
            }
            if (!unlocked) {
                // Both inserts land right after item 20 in the root menu, so inserting 16 and then
                // 18 leaves the order 20, 18, 16.
                insertMenuItem(0, 16, 20);
            } else {
                gameData[1893] = 2;
            }
            insertMenuItem(0, 18, 20);
            firstMenuEntry = true;
            if (unlocked) {
                gameData[1941] = 0;
            }
            if (!menuInitialized) {
                selectLoaded = false;
                selectedEntry = -1;
                timerDuration = 4000;
                refreshNeeded = true;
                resetSelection();
                selectState = 0;
                targetLevel = 0;
                browsedLevel = 0;
                levelFrame = 0;
                levelTick = 0;
                selectClosed = false;
                highlightedCell = -1;
                cellAnim = 0;
                chosenLevel = progressLevels[0];
                gridCursor = 0;
                activeLevel = 0;
                selectPage = 0;
                levelScroll = 0;
                selectBusy = false;
                inputBlocked = false;
                levelOffset = 0;
                if (!splashMusicStarted) {
                    if (settings[0] != 0) {
                        if (!menuMusicPlaying) {
                            playSound(4, 0);
                            menuMusicPlaying = true;
                        }
                    } else {
                        menuMusicPlaying = false;
                    }
                }
                // All 57 progress counters are zeroed on each first initialisation.
                progressValues = new int[57];
                for (int index = 0; index < 57; index++) {
                    progressValues[index] = 0;
                }
                // Icon pixels are decoded once and kept for all later menu entries.
                if (iconPixels == null) {
                    iconPixels = loadImagePixels(0, 62, 40, (int[]) null);
                }
                menuInitialized = true;
            }
        }
        // The root menu always sits at depth 0, so back at that depth exits or resumes instead of
        // popping.
        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
        // On the first entry a locked copy is shown menu 15 once. On every later entry a locked
        // copy is sent to menu 7.
        if (!firstMenuEntry) {
            if (!unlocked) {
                pushMenu(7);
                return;
            }
        } else {
            if (!unlocked && firstMenuEntry) {
                pushMenu(15);
            }
            firstMenuEntry = false;
        }
    }

    /**
     * Checks the current menu before drawing and returns false only while the menu is closing. On
     * the splash screen the first call resets the timer and, if music is on, starts the menu
     * music. It then marks the splash as ready so the continue key is accepted.
     */
    private static boolean refreshMenu() {
        if (splashActive) {
            if (!splashReady && !confirmActive) {
                splashTimer = 0;
                if (settings[0] != 0) {
                    playSound(4, 0);
                    splashMusicStarted = true;
                    menuMusicPlaying = true;
                }
                splashReady = true;
            }
            menuDirty = true;
            return true;
        }
        if (menuClosing) {
            return false;
        }
        // keep the selected entry inside the visible window
        while (firstVisibleItem > selectedItem) {
            firstVisibleItem--;
        }
        // For example, with firstVisibleItem 0, visibleItemCount 7 and selectedItem 9, the window
        // advances to start at 3 and shows items 3 to 9.
        while (firstVisibleItem + visibleItemCount <= selectedItem) {
            firstVisibleItem++;
        }
        measureMenu();
        menuDirty = true;
        return true;
    }

    // Returns false when a confirmation dialog was opened instead of running the item.
    private static boolean confirmOrProceed(int itemId) {
        // The clip is reset to the whole 240 by 320 area before the dialog text is laid out.
        setClip(0, 0, 240, 320);
        // The item's value short doubles as the confirmation flag, and a value of 1 asks before
        // running. While a dialog is already open the check is skipped, which is what lets command
        // 14 re-run the confirmed item.
        short needsConfirm = gameData[1827 + ((itemId << 2) + 1)];
        if (!confirmActive && needsConfirm == 1) {
            confirmActive = true;
            confirmItem = itemId;
            // The scroll of the page behind the dialog is saved so commands 14 and 15 can restore
            // it.
            savedTextScroll = textScroll;
            // Items 26 and 32 have their own question strings. Any other item puts its label
            // string into the token of string 5.
            if ((confirmText = itemId == 26 ? stringTable[93] : itemId == 32 ? stringTable[90] : null) == null) {
                confirmText = replaceToken(stringTable[5], stringTable[gameData[1827 + ((itemId << 2) + 3)]], 1);
            }
            layoutText(4, new StringBuffer().append("\u0016").append(confirmText).toString(), 39, headerHeight(), 162, 265 - headerHeight(), 0, 0, 15,
                    false);
            setScrollPosition(-1, false);
            // The dialog opens on its first option, and handleMenuKey keeps the option between 0
            // and confirmOptionCount - 1.
            confirmSelection = 0;
            return false;
        }
        return true;
    }

    /**
     * Runs an item according to the type in its table record. Type 1 opens the submenu named by
     * its value, 4 flips the setting byte it names, 5 changes a setting by an amount set by the
     * action, 2 runs a built-in command and 3 starts a game mode. Action 1 means select, while 2
     * and 3 come from the two adjust keys. Commands and game modes pass through confirmOrProceed,
     * so a flagged item only opens the dialog on its first call.
     */
    private static void activateItem(int itemId, int action) {
        short itemType = gameData[1827 + (itemId << 2)];
        short itemValue = gameData[1827 + ((itemId << 2) + 1)];
        int currentAction = action;
        int currentItem = itemId;
        // Items 16 and 17 run the current menu's action, and item 18 opens the link. This happens
        // in addition to whatever their type does.
        if (currentAction == 1) {
            if (currentItem == 16 || currentItem == 17) {
                runMenuAction(menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0);
            }
            if (currentItem == 18) {
                openLink();
            }
        }
        if (itemType == 1 && action == 1) {
            pushMenu(itemValue);
        }
        if (itemType == 4 && action == 1) {
            // Toggle settings hold 0 or 1, so 1 minus the byte flips the value, and the change is
            // saved at once.
            settings[itemValue] = (byte) (1 - settings[itemValue]);
            saveSettings();
            if (itemValue == 0) {
                updateMusic();
            }
            // Switching vibration on gives a short vibration as feedback.
            if (itemValue == 1 && settings[1] != 0) {
                vibrate(200);
            }
            onSettingChanged(itemValue);
        }
        if (itemType == 5) {
            if (action == 1) {
                // Selecting passes 100, while the adjust keys pass +1 and -1.
                adjustSetting(itemValue, 100);
            }
            if (action == 2) {
                adjustSetting(itemValue, 1);
            }
            if (action == 3) {
                adjustSetting(itemValue, -1);
            }
            // Music is refreshed only when the music setting reaches 0 after the adjustment.
            if (itemValue == 0 && settings[itemValue] == 0) {
                updateMusic();
            }
            saveSettings();
            onSettingChanged(itemValue);
        }
        if (itemType == 2 && action == 1 && confirmOrProceed(itemId)) {
            int command = itemId;
            if (itemId == 11) {
                menuClosing = true;
            }
            if (command == 5) {
                exitApp();
            }
            if (command == 13) {
                popMenu();
            }
            if (command == 14) {
                // Command 14 confirms. The stored item is run again while confirmActive is still
                // true, so confirmOrProceed lets it through instead of reopening the dialog. Only
                // after that is the flag cleared and the page scroll restored.
                if (confirmItem != -1) {
                    activateItem(confirmItem, 1);
                    confirmActive = false;
                    setScrollPosition(savedTextScroll, false);
                } else {
                    confirmActive = false;
                }
            }
            // Command 15 cancels. It closes the dialog and, when an item was pending, restores the
            // page scroll.
            if (command == 15) {
                confirmActive = false;
                if (confirmItem != -1) {
                    setScrollPosition(savedTextScroll, false);
                }
            }
            if (command == 7) {
                // Wiping progress clears all five save slots and deletes both record stores.
                // currentSlot is restored afterwards so the slot held before the wipe stays
                // selected.
                int savedSlot = currentSlot;
                for (int slot = 0; slot < 5; slot++) {
                    clearSaveSlot(slot);
                }
                currentSlot = savedSlot;
                deleteRecordStore("savegame");
                deleteRecordStore("defaultname");
                resetProgress();
                resetStats();
                chosenLevel = 0;
                gridCursor = 0;
            }
            if (command == 9) {
                // The chosen language becomes setting 2, with 48 used when no language was chosen.
                // Music is switched on and the strings are reloaded for that language.
                settings[2] = chosenLanguage;
                if (settings[2] == 0) {
                    settings[2] = 48;
                }
                settings[0] = 1;
                loadLanguage(settings[2]);
                reloadTexts();
            }
        }
        if (itemType == 3 && action == 1 && confirmOrProceed(itemId)) {
            startGameMode(itemId);
        }
    }

    /**
     * Handles one key event. An open confirmation dialog or the splash screen takes every key.
     * Otherwise menuType picks the handler: list menus move and activate items, text menus turn
     * pages, and level-select menus steer their own cursors. Keys those handlers do not consume
     * reach the back-key handling at the end.
     */
    private static void handleMenuKey(int key) {
        if (menuClosing) {
            return;
        }
        if (confirmActive) {
            if (isKeyEvent(key, 196625)) {
                playSound(1, 1);
                activateItem(14, 1);
            }
            if (isKeyEvent(key, 43)) {
                playSound(1, 1);
                activateItem(15, 1);
            }
            // Up and down move the dialog option and clamp it to the range 0 to confirmOptionCount
            // - 1.
            if (isKeyEvent(key, 131085) && --confirmSelection < 0) {
                confirmSelection = 0;
            }
            if (isKeyEvent(key, 131087) && ++confirmSelection >= confirmOptionCount - 1) {
                confirmSelection = confirmOptionCount - 1;
            }
            return;
        }
        if (splashActive) {
            // The splash ignores keys until refreshMenu marks it ready. The continue key then
            // builds the real menu and clears pending keys, so the same press does not act on the
            // new menu.
            if (splashReady && isKeyEvent(key, 262166)) {
                splashActive = false;
                enterMenu();
                resetKeys();
            }
            return;
        }
        switch (menuType) {
            case 0:
            case 5:
                {
                    int step = 0;
                    if (isKeyEvent(key, 131085)) {
                        step = -1;
                        playSound(2, 1);
                    }
                    if (isKeyEvent(key, 131087)) {
                        step = 1;
                        playSound(2, 1);
                    }
                    // move on until an enabled entry is reached
                    while (step != 0) {
                        selectionChanged = true;
                        selectionTime = frameCounter;
                        // Moving past either end wraps, so up from item 0 selects itemCount - 1.
                        // The loop keeps stepping while the reached item's state is nonzero, which
                        // skips disabled entries.
                        if ((selectedItem += step) < 0) {
                            selectedItem = itemCount - 1;
                        }
                        if (selectedItem >= itemCount) {
                            selectedItem = 0;
                        }
                        short itemState;
                        if ((itemState = gameData[1827 + ((menuItems[selectedItem] << 2) + 2)]) == 0) {
                            step = 0;
                        }
                    }
                    int itemId = menuItems[selectedItem];
                    // Only the select key and the two adjust keys activate an item. Any other key
                    // just leaves the selection where it moved.
                    if (!isKeyEvent(key, 196625) && !isKeyEvent(key, 131098) && !isKeyEvent(key, 131100)) {
                        break;
                    }
                    int action = 1;
                    if (isKeyEvent(key, 196625)) {
                        playSound(1, 1);
                    } else if (isKeyEvent(key, 131098)) {
                        action = 2;
                    } else if (isKeyEvent(key, 131100)) {
                        action = 3;
                    }
                    activateItem(itemId, action);
                    break;
                }
            case 1:
                {
                    // Menus 6, 7 and 8 share handlePageKeys. Menu 15 pages the same way inline but
                    // runs its action and closes on select. Other text menus leave handled at 0
                    // and fall through to the back key.
                    int menuId = menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0;
                    int pressed = key;
                    int handled;
                    if (menuId == 7) {
                        handlePageKeys(pressed, menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0);
                        handled = 1;
                    } else if (menuId == 6) {
                        handlePageKeys(pressed, menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0);
                        handled = 1;
                    } else if (menuId == 8) {
                        handlePageKeys(pressed, menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0);
                        handled = 1;
                    } else if (menuId == 15) {
                        int pageKey = pressed;
                        if (isKeyEvent(pressed, 131087)) {
                            if (pageIndex < pageCount - 1) {
                                scrollPage(2);
                            }
                        } else if (isKeyEvent(pageKey, 131085)) {
                            if (pageIndex > 0 || scrollPixels > 0) {
                                scrollPage(4);
                            }
                        } else if (isKeyEvent(pageKey, 43)) {
                            popMenu();
                        } else if (isKeyEvent(pageKey, 196625)) {
                            runMenuAction(menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0);
                            popMenu();
                        }
                        handled = 1;
                    } else {
                        handled = 0;
                    }
                    if (handled != 0) {
                        return;
                    }
                    break;
                }
            // Level-select menus ignore key input while inputBlocked is set, but up and down still
            // restart the selection highlight below.
            case 2:
                if (menuDepth >= 0) {
                    int menuId = menuStack[menuDepth];
                    int pressed = key;
                    if (!inputBlocked) {
                        boolean leftPressed = isKeyEvent(pressed, 131076);
                        boolean rightPressed = isKeyEvent(pressed, 131078);
                        switch (menuId) {
                            case 14:
                                // browseLevels reports when left or right changed browsedLevel,
                                // and the new value then becomes the chosen level.
                                if (browseLevels(leftPressed, rightPressed)) {
                                    chosenLevel = browsedLevel;
                                }
                                if (isKeyEvent(pressed, 43)) {
                                    popMenu();
                                }
                                break;
                            case 22:
                                // A level can be started only when the first progress entry has
                                // reached targetLevel.
                                if ((isKeyEvent(pressed, 44) || isKeyEvent(pressed, 131083)) && progressLevels[0] >= targetLevel) {
                                    playSound(1, 1);
                                    chosenLevel = targetLevel;
                                    pushMenu(23);
                                }
                                if (browseLevels(leftPressed, rightPressed)) {
                                    chosenLevel = browsedLevel;
                                }
                                if (isKeyEvent(pressed, 43)) {
                                    popMenu();
                                }
                                break;
                            case 23:
                                if (isKeyEvent(pressed, 44) || isKeyEvent(pressed, 131083)) {
                                    // While a popup is shown, the confirm key only closes it and
                                    // resets the scroll. Otherwise it prepares and starts the
                                    // chosen level at the selected grid cell.
                                    if (activePopup() != -1) {
                                        closePopup();
                                        setScrollPosition(0, true);
                                    } else {
                                        playSound(1, 1);
                                        prepareLevel();
                                        startLevel(chosenLevel, gridCursor);
                                    }
                                }
                                if (isKeyEvent(pressed, 43) && activePopup() == -1) {
                                    gridCursor = 0;
                                    selectClosed = true;
                                    popMenu();
                                }
                                if (isKeyEvent(pressed, 131078) && activePopup() == -1) {
                                    playSound(1, 1);
                                    int canMove = 0;
                                    // Moving right needs allUnlocked or a cursor below 0, plus an
                                    // available current cell, and the cursor stops at 7.
                                    if (allUnlocked || gridCursor + 1 < 1) {
                                        canMove = 1;
                                    }
                                    if (isCellAvailable(browsedLevel, gridCursor) && canMove != 0 && ++gridCursor > 7) {
                                        gridCursor = 7;
                                    }
                                }
                                if (isKeyEvent(pressed, 131076) && activePopup() == -1) {
                                    playSound(1, 1);
                                    if (--gridCursor < 0) {
                                        gridCursor = 0;
                                    }
                                }
                                if (isKeyEvent(pressed, 131072) && activePopup() == -1) {
                                    playSound(1, 1);
                                    // Up moves back a row of four and only from the lower row, for
                                    // example cell 6 to cell 2. Down does the reverse when allowed
                                    // and cell gridCursor + 3 is available.
                                    if (gridCursor > 3) {
                                        gridCursor -= 4;
                                    }
                                }
                                if (isKeyEvent(pressed, 131074) && activePopup() == -1) {
                                    playSound(1, 1);
                                    int canMove = 1;
                                    if (!allUnlocked && gridCursor + 4 < 1) {
                                        canMove = 0;
                                    }
                                    if (isCellAvailable(browsedLevel, gridCursor + 3) && canMove != 0 && gridCursor < 4) {
                                        gridCursor += 4;
                                    }
                                }
                                break;
                            case 24:
                                if (browseLevels(leftPressed, rightPressed)) {
                                    // Menu 24 applies the browsed level at once instead of storing
                                    // it as the chosen level.
                                    activeLevel = browsedLevel;
                                    applyActiveLevel();
                                }
                                if (isKeyEvent(pressed, 43)) {
                                    popMenu();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The return below keeps level-select menus out of the generic back handling.
                if (isKeyEvent(key, 131085) || isKeyEvent(key, 131087)) {
                    selectionChanged = true;
                    selectionTime = frameCounter;
                }
                return;
            default:
                break;
        }
        // Back at the root menu runs item 11 while a game runs and item 5 otherwise. Deeper menus
        // run item 13, which pops one level.
        if (isKeyEvent(key, 43)) {
            playSound(0, 1);
            if (menuDepth == 0) {
                if (gameRunning) {
                    activateItem(11, 1);
                    return;
                }
                activateItem(5, 1);
                return;
            }
            activateItem(13, 1);
        }
    }

    /**
     * Rebuilds the top menu's state from its table. It sets the type, title and visible row count,
     * then either lays out a text menu's text or fills the list of shown item ids. The high bit of
     * the type short is masked off before use.
     */
    private static void buildMenu() {
        int menuId = menuStack[menuDepth];
        short menuOffset = gameData[menuId + 1801];
        menuType = (short) (gameData[1677 + menuOffset] & ~0x8000);
        menuTitle = gameData[1677 + (menuOffset + 1)];
        itemCount = 0;
        firstVisibleItem = 0;
        setScrollPosition(0, false);
        // Rows use the font line height, or 30 for menu type 5. For example, a header of 40 pixels
        // with 30-pixel rows gives (265 - 40) / 30 = 7 visible rows.
        int lineHeight = fontLineHeight(4);
        if (menuType == 5) {
            lineHeight = 30;
        }
        visibleItemCount = (265 - headerHeight()) / lineHeight;
        while (firstVisibleItem > selectedItem) {
            firstVisibleItem--;
        }
        while (firstVisibleItem + visibleItemCount <= selectedItem) {
            firstVisibleItem++;
        }
        int currentMenu = menuId;
        int isTextMenu;
        // Menus 7 and 15 show fixed text and skip the item list entirely.
        if (menuId == 7) {
            showMenuText(new StringBuffer().append(stringTable[28]).append(" ").append(stringTable[25]).toString());
            isTextMenu = 1;
        } else if (currentMenu == 15) {
            showMenuText(stringTable[88]);
            isTextMenu = 1;
        } else {
            isTextMenu = 0;
        }
        if (isTextMenu != 0) {
            onMenuShown(menuId);
            return;
        }
        if (menuType == 5) {
            visibleItemCount = (265 - headerHeight()) / 30;
        } else {
            visibleItemCount = (265 - headerHeight()) / fontLineHeight(4);
        }
        if (menuType != 0 && menuType != 5) {
            if (menuType == 1) {
                String text = "";
                short contentType = gameData[1677 + (menuOffset + 2)];
                short contentId = gameData[1677 + (menuOffset + 3)];
                String formatted;
                // Content kind 1 is a string id, with string 79 appended for menu 3. Kind 2
                // formats a value id below 256. Kind 3 builds special texts: id 104 fills in stat
                // values 14 to 17, and id 51 uses string 55.
                switch (contentType) {
                    case 1:
                        text = stringTable[contentId];
                        if (menuId == 3) {
                            formatted = new StringBuffer().append(text).append("\n\n").append(stringTable[79]).toString();
                            text = formatted;
                        }
                        break;
                    case 2:
                        if (contentId < 256) {
                            formatted = formatValue(contentId);
                            text = formatted;
                        }
                        break;
                    case 3:
                        if (contentId < 256) {
                            short valueId = contentId;
                            if (contentId == 104) {
                                String[] values = {new StringBuffer().append("").append(statValues[14]).toString(),
                                        new StringBuffer().append("").append(statValues[15]).toString(),
                                        new StringBuffer().append("").append(statValues[16]).toString(),
                                        new StringBuffer().append("").append(statValues[17]).toString()};
                                formatted = formatString(stringTable[104], values);
                                text = formatted;
                                break;
                            }
                            formatted = valueId == 51 ? stringTable[55] : "";
                            text = formatted;
                        }
                        break;
                    default:
                        break;
                }
                layoutText(4, text, 39, headerHeight(), 162, 265 - headerHeight(), 0, 0, 15, false);
                setScrollPosition(-1, false);
                // A text menu counts as a single item.
                itemCount++;
            }
        } else {
            int firstEnabled = -1;
            // Entries start three shorts into the menu record. Entries of -1 and items in state 2
            // are left out, and the first item in state 0 is remembered as the fallback selection.
            for (int entry = 3; entry < gameData[1677 + (menuOffset + 2)] + 3; entry++) {
                short entryItem;
                if ((entryItem = gameData[1677 + (menuOffset + entry)]) != -1 && gameData[1827 + ((entryItem << 2) + 2)] != 2) {
                    menuItems[itemCount] = entryItem;
                    if (firstEnabled == -1 && gameData[1827 + ((entryItem << 2) + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // If the restored selection points at an item that is not in state 0, the first
            // enabled item is selected instead.
            if (gameData[1827 + ((menuItems[selectedItem] << 2) + 2)] != 0 && firstEnabled > -1) {
                selectedItem = firstEnabled;
            }
        }
        onMenuShown(menuId);
        measureMenu();
    }

    /**
     * Saves the current selection, stacks the new menu and starts it at item 0. menuStack has five
     * slots, so at most five menus can be open at once.
     */
    private static void pushMenu(int menuId) {
        if (menuDepth >= 0) {
            selectionStack[menuDepth] = selectedItem;
        }
        menuDepth++;
        menuStack[menuDepth] = menuId;
        selectedItem = 0;
        buildMenu();
    }

    /**
     * menuDepth must be at least 1, because the restored selection is read at the new depth. The
     * back-key handling sends depth 0 elsewhere.
     */
    private static void popMenu() {
        menuDepth--;
        selectedItem = selectionStack[menuDepth];
        buildMenu();
    }

    /**
     * Returns the item's 0-based position in the menu's entry list, or -1 when it is absent.
     */
    private static int indexOfMenuItem(int menuId, int itemId) {
        short menuOffset = gameData[menuId + 1801];
        for (int index = 0; index < gameData[1677 + (menuOffset + 2)]; index++) {
            if (gameData[1677 + (menuOffset + 3 + index)] == itemId) {
                return index;
            }
        }
        return -1;
    }

    // Places the item in the root menu at the slot of the entry that follows item 20,
    // shifting the later entries down by one.
    private static void insertMenuItem(int menuId, int itemId, int anchorItem) {
        int anchorIndex = indexOfMenuItem(0, 20);
        short rootOffset = gameData[1801];
        // Entries begin at offset 3, so offset 4 plus the anchor's position reads the entry right
        // after the anchor.
        short nextItem = gameData[1677 + (rootOffset + 4 + anchorIndex)];
        int newItem = itemId;
        int insertIndex = indexOfMenuItem(0, nextItem);
        int value = newItem;
        short menuOffset = gameData[0 + 1801];
        // Entries are copied one place down, from the end back to the insertion point, and the
        // count is not raised, so the last entry's old value is lost. For entries 20, A, B, C: A
        // sits at 1, the loop gives 20, A, A, B, and the final write makes it 20, new, A, B.
        for (int index = gameData[1677 + (menuOffset + 2)] - 1; index > insertIndex; index--) {
            gameData[1677 + (menuOffset + index + 3)] = gameData[1677 + (menuOffset + index + 2)];
        }
        gameData[1677 + (menuOffset + insertIndex + 3)] = (short) value;
    }

    /**
     * Paging keys for text menus. Down turns a page while more remain, up works while not at the
     * start, back closes the menu, and select runs the action of menus 6, 7 and 8, closing menu 7
     * afterwards. Down or up at the limit does nothing.
     */
    private static void handlePageKeys(int key, int menuId) {
        if (isKeyEvent(key, 131087)) {
            if (pageIndex < pageCount - 1) {
                scrollPage(2);
                return;
            }
        } else if (isKeyEvent(key, 131085)) {
            if (pageIndex > 0 || scrollPixels > 0) {
                scrollPage(4);
                return;
            }
        } else {
            if (isKeyEvent(key, 43)) {
                popMenu();
                return;
            }
            if (isKeyEvent(key, 196625)) {
                int currentMenu = menuId;
                if (menuId == 6 || currentMenu == 7 || currentMenu == 8) {
                    runMenuAction(currentMenu);
                }
                if (currentMenu == 7) {
                    popMenu();
                }
            }
        }
    }

    /**
     * Lays out the text in the 162-pixel-wide area below the header and notifies onMenuShown for
     * the top menu before setting the scroll.
     */
    private static void showMenuText(String text) {
        layoutText(4, text, 39, headerHeight(), 162, 265 - headerHeight(), 0, 0, 15, true);
        onMenuShown(menuInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0);
        setScrollPosition(-1, false);
    }

    /**
     * Draws a text menu: the background, the visible text in white, the soft-key labels and the
     * scroll arrows. Menus 1 and 3 show labels 30 and 31, menu 10 shows 86 and 87, and every other
     * menu shows only 26 on the left.
     */
    private static void drawTextPage(int menuId) {
        int rightLabel = -1;
        drawBackground();
        screenGraphics.setColor(16777215);
        // Shifting scrollPixels right by 10 turns the fixed-point scroll into whole pixels.
        drawTextBlock(textX, textY, textHeight, scrollPixels >> 10);
        int leftLabel;
        if (menuId != 1 && menuId != 3) {
            leftLabel = 26;
        } else {
            leftLabel = 30;
            rightLabel = 31;
        }
        if (menuId == 10) {
            leftLabel = 86;
            rightLabel = 87;
        }
        drawSoftKeys(leftLabel, rightLabel);
        drawScrollArrows(pageIndex > 0 || scrollPixels > 0, pageIndex < pageCount - 1);
    }

    private static void openLink() {
        // The URL comes from string 85 of the loaded language.
        String link = stringTable[85];
        // drop the quote characters around the text
        for (int index = 0; index < link.length(); index++) {
            if (link.charAt(index) == '"') {
                link = new StringBuffer().append(link.substring(0, index)).append(link.substring(index + 1, link.length() - index - 1))
                        .toString();
            }
        }
        openUrl(link);
    }

    /**
     * Menu 8 opens the link. Every other menu asks MidletMain to unlock and then reads the unlock
     * state back at once.
     */
    private static void runMenuAction(int menuId) {
        if (menuId == 8) {
            openLink();
            return;
        }
        MidletMain.instance.requestUnlock();
        refreshUnlocked();
    }

    private static void refreshUnlocked() {
        unlocked = MidletMain.instance.isUnlocked();
    }

    private static void measureMenu() {
        if (menuType == 0 || menuType == 5) {
            fontLineHeight(4);
            headerHeight();
        }
    }

    private static void drawScrollArrows(boolean canScrollUp, boolean canScrollDown) {
        // The arrows are hidden together with the soft keys.
        if (hideSoftKeys) {
            return;
        }
        drawArrows(canScrollUp, canScrollDown);
    }

    /**
     * Draws a capsule-shaped thumb at x 228: a 10-pixel circle at each end, joined by a rectangle
     * offset by half a circle. The track is 10 pixels shorter than the text area so the end
     * circles fit. The length rounds up: with a 215-pixel track, position 2, visible 5 and total
     * 10, the top is 43 and the length is 107 plus 1 for the remainder, giving 108. total must be
     * above 0.
     */
    private static void drawScrollBar(int position, int visible, int total) {
        screenGraphics.setColor(6974058);
        int trackHeight;
        int thumbTop = (trackHeight = 265 - headerHeight() - 10) * position / total;
        int thumbLength = trackHeight * visible / total + (trackHeight * visible % total == 0 ? 0 : 1);
        screenGraphics.fillArc(228, headerHeight() + thumbTop, 10, 10, 0, 360);
        screenGraphics.fillArc(228, headerHeight() + thumbTop + thumbLength, 10, 10, 0, 360);
        screenGraphics.fillRect(228, headerHeight() + thumbTop + 5, 10, thumbLength);
    }

    /**
     * Draws the left and right labels at the bottom corners. -1 means no label, and
     * isSoftKeyHidden can blank either side.
     */
    private static void drawSoftKeys(int leftLabel, int rightLabel) {
        if (hideSoftKeys) {
            return;
        }
        if (isSoftKeyHidden(true, leftLabel)) {
            leftLabel = -1;
        }
        if (isSoftKeyHidden(false, rightLabel)) {
            rightLabel = -1;
        }
        screenGraphics.setColor(11184810);
        if (leftLabel != -1) {
            drawString(4, stringTable[leftLabel], 3, 319, 36);
        }
        if (rightLabel != -1) {
            drawString(4, stringTable[rightLabel], 237, 319, 40);
        }
    }

    /**
     * Draws the title string set by buildMenu at x 120 of the 240-pixel-wide screen.
     */
    private static void drawMenuTitle() {
        screenGraphics.setColor(16501760);
        drawString(5, stringTable[menuTitle], 120, 10, 17);
    }
}
