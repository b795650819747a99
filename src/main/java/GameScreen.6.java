/*
 * Keeps a list of on-screen sprites, places each one from an anchor point and alignment bits,
 * keeps a draw order and a bounding box over them, and turns click events into screen, page, world
 * and level changes. Sprites live in pspSprite by storage index, while pspSpritePar lists those
 * indices in draw order, so every add or reorder must keep both arrays in step with spriteCount.
 * addSprite and pslPlaceSprite compute a sprite's top-left from its anchor before its rectangle
 * joins the bounds. Focus changes and clicks all pass through pslSetSpriteState, which stamps
 * events with tick and, for event 1, dispatches on the sprite id and the screen on top of
 * screenStack.
 */
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] tableValues;
    private static int gameState;
    /**
     * Holds the ASCII bytes of the PNG end-chunk type.
     */
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static int readOffset;
    private static byte[] resourceData;
    private static int progressMax = 100;
    private static int frameCount;
    private static int frameTime;
    private static int keyStates;
    private static int tick;
    private static int keysPressed;
    private static int pointerX;
    private static int pointerY;
    private static byte[] chunkData;
    private static byte[] paletteData;
    private static int loadStage;
    /**
     * One flag per setting slot, with 111 slots in total.
     */
    private static boolean[] settingFlags = new boolean[111];
    private static boolean screenStackActive;
    /**
     * Screen ids; the current screen is screenStack[screenStackTop], used only while
     * screenStackActive is set and the top is not negative.
     */
    private static int[] screenStack = new int[5];
    private static int screenStackTop;
    private static boolean scrolling;
    private static int scrollOffset;
    private static boolean dragging;
    private static int dragDistance;
    private static int timerValue;
    private static boolean inputHandled;
    private static boolean clickHandled;
    /**
     * boundsLeft to boundsBottom form the union rectangle of active, non-detached sprites; with no
     * such sprite they stay at the sentinels, so left exceeds right.
     */
    private static int boundsLeft;
    private static int boundsRight;
    private static int boundsTop;
    private static int boundsBottom;
    private static int spriteCount;
    private static Sprite[] pspSprite;
    /**
     * Storage indices into pspSprite, listed in draw order and kept ascending by order within the
     * range pslSpriteResort walks.
     */
    private static int[] pspSpritePar;
    /**
     * Storage index of the focused sprite, or -1 when nothing has focus.
     */
    private static int focusIndex;
    private static boolean eventsSuspended;
    private static boolean redrawNeeded;
    private static boolean transitionActive;
    private static boolean menuVisible;
    private static boolean fadeActive;
    private static boolean canClearFocus;
    private static int cameraX;
    private static int cameraY;
    private static int cameraSpeedX;
    private static int cameraSpeedY;
    private static int scrollPosition;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static boolean paused;
    private static boolean inputBlocked;
    private static int transitionTime;
    private static int transitionDuration;
    private static short[] tileData = new short[250];
    private static String statusText;
    private static byte[] progressData;
    private static int nextWorld;
    private static int currentPage;
    private static int selectedWorld;
    private static int selectedPage;
    private static int selectedLevel;
    private static boolean menuInputLocked;
    private static boolean allLevelsOpen;

    /**
     * Both parameters go unused; the lookup is always made for 2, and nothing changes when
     * pslSpriteIndex returns -1.
     */
    private static void pinSecondSprite(int id, boolean value) {
        int index;
        if ((index = pslSpriteIndex(2)) != -1) {
            pspSprite[index].selected = true;
            pspSprite[index].pinned = true;
        }
    }

    private static void pslPlaceSprite(int id, int x, int y, int w, int h) {
        int index;
        if ((index = pslSpriteIndex(id)) == -1) {
            return;
        }
        pspSprite[index].base = x;
        pspSprite[index].baseY = y;
        pspSprite[index].w = w;
        pspSprite[index].h = h;
        // The top-left must be recomputed before the limits, because pslSpriteUpdateLimits reads x
        // and y through spriteScreenX and spriteScreenY.
        pslSpriteUpdatePos(pspSprite[index]);
        pslSpriteUpdateLimits();
    }

    // Derives the top-left corner from the anchor point and alignment flags.
    private static void pslSpriteUpdatePos(Sprite sprite) {
        int states = sprite.state;
        int flags = sprite.attr;
        int qx = 0;
        int qy = 0;
        // Without attr bit 0x10, state bit 1 wins over bit 8 because it is tested later; attr bit
        // 8 flips the sign.
        if ((flags & 0x10) == 0) {
            if ((states & 8) != 0) {
                qx = 2;
            }
            if ((states & 1) != 0) {
                qx = 1;
            }
            if ((flags & 8) != 0) {
                qx = -qx;
            }
        } else {
            // With attr bit 0x10, state bit 4 gives 1 and bit 8 gives -1, bit 8 winning when both
            // are set.
            if ((states & 4) != 0) {
                qx = 1;
            }
            if ((states & 8) != 0) {
                qx = -1;
            }
        }
        if ((flags & 0x20) == 0) {
            if ((states & 0x20) != 0) {
                qy = 2;
            }
            if ((states & 2) != 0) {
                qy = 1;
            }
            if ((flags & 2) != 0) {
                qy = -qy;
            }
        } else {
            if ((states & 0x10) != 0) {
                qy = 1;
            }
            if ((states & 0x20) != 0) {
                qy = -1;
            }
        }
        // qx counts half-widths to step back from the anchor; with w 40 and base 100, qx 2 gives
        // 60, qx 1 gives 80 and qx -1 gives 120. The product is taken before the shift.
        sprite.x = sprite.base - (qx * sprite.w >> 1);
        sprite.y = sprite.baseY - (qy * sprite.h >> 1);
    }

    private static void pslSpriteMoveToBack(int id) {
        // No order can exceed this value, so the sprite always moves unless its order is already
        // Integer.MAX_VALUE.
        int order = Integer.MAX_VALUE;
        int index;
        if ((index = pslSpriteIndex(id)) != -1) {
            int previous = pspSprite[index].order;
            pspSprite[index].order = order;
            if (order > previous) {
                pslSpriteDemote(index);
            }
        }
    }

    // Moves the entry at the given draw position past all entries with a lower or equal order.
    private static void pslSpriteResort(int position) {
        // Moves only toward the end of pspSpritePar and assumes the entries after position are
        // already sorted. With orders 5,0,3,7, position 0 finds end 3, shifts two entries down and
        // gives 0,3,5,7.
        int index = pspSpritePar[position];
        int end;
        for (end = position + 1; end < spriteCount && pspSprite[index].order >= pspSprite[pspSpritePar[end]].order; end++) {}
        for (int i = position; i < end - 1; i++) {
            pspSpritePar[i] = pspSpritePar[i + 1];
        }
        pspSpritePar[end - 1] = index;
    }

    /**
     * Finds the draw position that holds this storage index; an index missing from pspSpritePar is
     * left as it is.
     */
    private static void pslSpriteDemote(int index) {
        for (int i = 0; i < spriteCount; i++) {
            if (pspSpritePar[i] == index) {
                pslSpriteResort(i);
                return;
            }
        }
    }

    private static void pslSpriteUpdateLimits() {
        // Rebuilt from the sentinels each time, so sprites that were removed or deactivated drop
        // out of the box.
        boundsLeft = Integer.MAX_VALUE;
        boundsTop = Integer.MAX_VALUE;
        boundsRight = Integer.MIN_VALUE;
        boundsBottom = Integer.MIN_VALUE;
        for (int index = 0; index < spriteCount; index++) {
            Sprite sprite;
            if ((sprite = pspSprite[index]).active && !sprite.detached) {
                // Plain indices carry no high bits, so the width-based shift in spriteScreenX is
                // zero here.
                int left = spriteScreenX(index);
                int top = spriteScreenY(index);
                int right = left + sprite.w;
                int bottom = top + sprite.h;
                if (left < boundsLeft) {
                    boundsLeft = left;
                }
                if (top < boundsTop) {
                    boundsTop = top;
                }
                if (right > boundsRight) {
                    boundsRight = right;
                }
                if (bottom > boundsBottom) {
                    boundsBottom = bottom;
                }
            }
        }
    }

    private static void clearSprites() {
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite;
            // Dropping every reference leaves the sprite objects and their event arrays to the
            // garbage collector.
            if ((sprite = pspSprite[i]).shape != null) {
                sprite.shape = null;
            }
            sprite.text = null;
            sprite.eventTicks = null;
            pspSprite[i] = null;
        }
        // With spriteCount already zero, the loop below runs no iterations.
        spriteCount = 0;
        focusIndex = -1;
        menuVisible = false;
        canClearFocus = true;
        if (eventsSuspended) {
            for (int i = 0; i < spriteCount; i++) {
                pslSetSpriteState(i, 6, false);
            }
        }
        eventsSuspended = false;
        scrolling = false;
        scrollOffset = 0;
        redrawNeeded = true;
        transitionActive = false;
        transitionTime = 0;
        // Reference clip of 240 by 320, matching the values spriteScreenX and spriteScreenY
        // measure from.
        transitionDuration = 400;
        dragging = false;
        inputBlocked = false;
        clipX = 0;
        clipY = 0;
        clipWidth = 240;
        clipHeight = 320;
        scrollPosition = 0;
        cameraSpeedY = 0;
        cameraSpeedX = 0;
        cameraY = 0;
        cameraX = 0;
        paused = false;
        fadeActive = false;
        dragDistance = 0;
        redrawNeeded = true;
        boundsLeft = Integer.MAX_VALUE;
        boundsTop = Integer.MAX_VALUE;
        boundsRight = Integer.MIN_VALUE;
        boundsBottom = Integer.MIN_VALUE;
    }

    /**
     * Returns a storage index, not a draw position, and only the first match when ids repeat.
     */
    private static int findSpriteById(int id) {
        for (int i = 0; i < spriteCount; i++) {
            if (pspSprite[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Needs room in pspSprite and pspSpritePar for one more entry. attr 5 sets bits 4 and 1, so
     * spriteScreenX and spriteScreenY return x and y unchanged, and only the state bits decide the
     * anchor offset.
     */
    private static void addSprite(int id, String text, int unused, int state, int x, int y, int w, int h) {
        Sprite template = new Sprite();
        template.type = 0;
        template.id = id;
        template.x = x;
        template.y = y;
        template.w = w;
        template.h = h;
        template.text = text;
        template.flags = 1;
        template.attr = 5;
        template.shape = null;
        template.selected = false;
        template.pinned = false;
        boolean detached = false;
        template.base = template.x;
        template.baseY = template.y;
        template.state = state;
        pslSpriteUpdatePos(template);

        // The new sprite is built from the template field by field, and the template is then
        // discarded. shape is copied element by element when present.
        pspSprite[spriteCount] = new Sprite();
        // Twelve slots, one per event number 1 to 12; Integer.MIN_VALUE marks an event that has
        // never fired.
        pspSprite[spriteCount].eventTicks = new int[12];
        for (int i = 0; i < 12; i++) {
            pspSprite[spriteCount].eventTicks[i] = Integer.MIN_VALUE;
        }
        Sprite sprite = pspSprite[spriteCount];
        sprite.type = template.type;
        sprite.id = template.id;
        sprite.index = template.index;
        sprite.attr = template.attr;
        sprite.state = template.state;
        sprite.x = template.x;
        sprite.y = template.y;
        sprite.w = template.w;
        sprite.h = template.h;
        sprite.text = template.text;
        sprite.flags = template.flags;
        sprite.selected = template.selected;
        sprite.pinned = template.pinned;
        if (template.shape == null) {
            sprite.shape = null;
        } else {
            sprite.shape = new int[template.shape.length];
            for (int i = 0; i < template.shape.length; i++) {
                sprite.shape[i] = template.shape[i];
            }
        }
        pspSprite[spriteCount].index = spriteCount;
        pspSprite[spriteCount].event = -1;
        pspSprite[spriteCount].active = true;
        pspSprite[spriteCount].visible = true;
        pspSprite[spriteCount].enabled = true;
        pspSprite[spriteCount].order = 0;
        // The new index is placed first in draw order, and pslSpriteResort(0) below then moves it
        // past every entry with order 0 or less.
        for (int i = spriteCount - 1; i >= 0; i--) {
            pspSpritePar[i + 1] = pspSpritePar[i];
        }
        pspSpritePar[0] = spriteCount;
        pspSprite[spriteCount].detached = detached;
        // Grows the bounds by this one rectangle instead of rescanning every sprite.
        if (!detached) {
            int left = spriteScreenX(spriteCount);
            int top = spriteScreenY(spriteCount);
            int right = left + template.w;
            int bottom = top + template.h;
            if (left < boundsLeft) {
                boundsLeft = left;
            }
            if (top < boundsTop) {
                boundsTop = top;
            }
            if (right > boundsRight) {
                boundsRight = right;
            }
            if (bottom > boundsBottom) {
                boundsBottom = bottom;
            }
        }
        // spriteCount must rise before the resort, since pslSpriteResort scans only up to
        // spriteCount.
        int newIndex = ++spriteCount - 1;
        pslSetSpriteState(newIndex, 6, false);
        pslSpriteResort(0);
    }

    // The high bits of the argument shift the result by a multiple of the bounds width.
    private static int spriteScreenX(int index) {
        int width = boundsRight - boundsLeft;
        int shift = 0;
        // Bit 26 gives minus four widths and bit 27 gives plus four, bit 27 winning; with bounds 0
        // to 50, bit 27 adds 200.
        if ((index & 0x4000000) != 0) {
            shift = -width << 2;
        }
        if ((index & 0x8000000) != 0) {
            shift = width << 2;
        }
        // Clears bits 24 to 27 so the rest is the storage index.
        int i = index & 0xf0ffffff;
        int w = pspSprite[i].w;
        if ((pspSprite[i].attr & 4) != 0) {
            return pspSprite[i].x + shift;
        }
        if ((pspSprite[i].attr & 0x10) != 0) {
            // Centred on 120; x 10 and w 40 give 110.
            return 120 + pspSprite[i].x - (w >> 1) + shift;
        }
        // Without attr bit 4 or 0x10, x counts leftward from 240.
        return 240 - pspSprite[i].x + shift;
    }

    // The high bits of the argument shift the result by a multiple of the bounds height.
    private static int spriteScreenY(int index) {
        int height = boundsBottom - boundsTop;
        int shift = 0;
        // Bit 24 gives minus four heights and bit 25 gives plus four, bit 25 winning.
        if ((index & 0x1000000) != 0) {
            shift = -height << 2;
        }
        if ((index & 0x2000000) != 0) {
            shift = height << 2;
        }
        int i = index & 0xf0ffffff;
        int h = pspSprite[i].h;
        if ((pspSprite[i].attr & 1) != 0) {
            return pspSprite[i].y + shift;
        }
        if ((pspSprite[i].attr & 0x20) != 0) {
            // Centred on 160; y 10 and h 40 give 150.
            return 160 + pspSprite[i].y - (h >> 1) + shift;
        }
        // Without attr bit 1 or 0x20, y counts upward from 320.
        return 320 - pspSprite[i].y + shift;
    }

    private static void resetFocus(int id) {
        // Clearing is refused while canClearFocus is false, and in that case the old focus may
        // remain.
        pslSetFocus(-1);
        int index;
        if ((index = pslSpriteIndex(-1)) != -1) {
            pslSetFocus(index);
        }
    }

    private static void pslSetFocus(int index) {
        if (index == -1 && !canClearFocus) {
            return;
        }
        if (index != -1 && !pspSprite[index].active) {
            return;
        }
        if (focusIndex != index) {
            int previous = focusIndex;
            focusIndex = index;
            // A negative index is ignored by pslSetSpriteState, so gaining focus from none sends
            // only event 4 and losing it sends only event 5.
            pslSetSpriteState(previous, 5, false);
            pslSetSpriteState(focusIndex, 4, false);
        }
        if (index != -1) {
            // Runs even when focus did not change, moving the sprite past entries whose order does
            // not exceed its own.
            pslSpriteDemote(index);
        }
    }

    private static void pslSetSpriteState(int index, int event, boolean value) {
        if (eventsSuspended || index < 0) {
            return;
        }
        // An inactive sprite accepts only event 7.
        if (!pspSprite[index].active && event != 7) {
            return;
        }
        inputHandled = true;
        if (event == 1) {
            clickHandled = true;
        }
        pspSprite[index].event = event;
        pspSprite[index].eventTick = tick;
        // Event numbers must lie from 1 to 12 to fit eventTicks.
        pspSprite[index].eventTicks[event - 1] = tick;
        if (event != 1) {
            return;
        }
        int id;
        int found;
        // Continues only when flags bit 0 is set and the first sprite with the same id is active.
        if ((pspSprite[index].flags & 1) == 0 || !((found = findSpriteById(id = pspSprite[index].id)) < -1 || pspSprite[found].active)) {
            return;
        }
        // These three ids replace every sprite with screens 14, 15 and 13. The third case does not
        // return, so it goes on to the default branch of the switch below.
        if (id == 268435456) {
            clearSprites();
            showScreen(14, 1);
            startScreen();
            return;
        }
        if (id == 268435457) {
            clearSprites();
            showScreen(15, 1);
            startScreen();
            return;
        }
        if (id == 268435458) {
            clearSprites();
            showScreen(13, 1);
        }
        // While set, blocks the navigation and level ids below.
        if (menuInputLocked) {
            return;
        }
        switch (id) {
            case 0:
                // With no usable stack top, 0 counts as the current screen, which uses the default
                // branch.
                switch (screenStackActive && screenStackTop >= 0 ? screenStack[screenStackTop] : 0) {
                    case 23:
                        // Screen 23 keeps selectedLevel within 0 to 7.
                        if (selectedLevel > 0) {
                            selectedLevel--;
                        }
                        return;
                    case 24:
                        // On screen 24 the page is reloaded only when changePage reports a change.
                        if (changePage(true, false)) {
                            selectedPage = currentPage;
                            loadPage();
                        }
                        return;
                    default:
                        changePage(true, false);
                        return;
                }
            case 1:
                switch (screenStackActive && screenStackTop >= 0 ? screenStack[screenStackTop] : 0) {
                    case 23:
                        if (selectedLevel < 7) {
                            selectedLevel++;
                        }
                        return;
                    case 24:
                        if (changePage(false, true)) {
                            selectedPage = currentPage;
                            loadPage();
                        }
                        return;
                    default:
                        changePage(false, true);
                        return;
                }
            case 2:
                if ((screenStackActive && screenStackTop >= 0 ? screenStack[screenStackTop] : 0) == 22) {
                    // Opens world selection only while progressData[0] has reached nextWorld.
                    if (progressData[0] >= nextWorld) {
                        playEffect(1, 1);
                        selectedWorld = nextWorld;
                        pushScreen(23);
                    }
                }
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                {
                    boolean allowed = false;
                    // Ids 3 to 10 map to levels 0 to 7. Only level 0 passes without allLevelsOpen.
                    if (allLevelsOpen || id - 3 < 1) {
                        allowed = true;
                    }
                    // Levels above 0 also need isLevelUnlocked for the level below, and any level
                    // is refused while pendingTaskIndex is not -1. For id 5, level 2 needs
                    // allLevelsOpen and isLevelUnlocked for level 1.
                    if (!isLevelUnlocked(selectedWorld, id - 3 - 1) && id != 3 || !allowed || pendingTaskIndex() != -1) {
                        return;
                    }
                    selectedLevel = id - 3;
                    // Sprites are cleared before the level starts.
                    clearSprites();
                    startLevel(selectedWorld, selectedLevel);
                    return;
                }
            default:
                return;
        }
    }
}
