/*
 * Draws the game's menu screens and handles focus navigation between on-screen sprites, using only
 * static state shared through one canvas instance. drawMenuScreen picks a layout from textScreen,
 * splashShowing, the top of dialogStack and menuType, then reads menu rows from dataTable and
 * labels from stringTable. adjustVolume changes settingsBytes, which the menus display. Direction
 * keys reach handleMovement directly or through the updateScroll2 key-repeat timer. handleMovement
 * first measures gaps around fixed sprites into shared fields, which spriteScreenX/Y then read
 * while pickCloser and compareProximity choose the sprite to focus next.
 */
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] buffer;
   private static int bufferLen;
   private static int bufferPos;
   private static byte[] pngTransparencyTag = "tRNS".getBytes();
   private static byte[] readBuffer = new byte[4096];
   private static byte[] dataBuffer = new byte[310874];
   private static int dataLength;
   private static int dataOffset;
   private static byte[] imageBuffer = new byte[310874];
   private static int imageLength;
   private static int imageOffset;
   private static Object[] itemList;
   private static Font boldFont = Font.getFont(64, 1, 8);
   private static int selectedSlot = -1;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   private static int tickCounter;
   private static int lastTickTime;
   private static int frameDelta;
   private static boolean blinkOn;
   private static int loadStep;
   private static int viewState;
   private static int nextViewState;
   private static byte[] settingsBytes;
   private static byte[] saveData;
   /**
    * Menu rows are read from index 1827 onward as four shorts per entry; the splash screen also
    * reads index 17.
    */
   private static short[] dataTable;
   private static boolean showSoftKeys;
   private static byte defaultSaveSlot;
   private static boolean hideArrows;
   private static int screenState;
   /**
    * Label strings are looked up by ids stored in dataTable.
    */
   private static String[] stringTable = new String[194];
   private static Graphics graphics;
   private static boolean hasFocus;
   private static GameScreen instance;
   private static boolean menuDrawn;
   private static boolean splashShowing;
   private static boolean textScreen;
   private static boolean dialogOpen;
   /**
    * Open dialogs as a stack of type ids; dialogDepth indexes the top entry, so at most five can
    * nest.
    */
   private static int[] dialogStack = new int[5];
   /**
    * Indices of the dataTable menu entries shown in the current menu, in display order;
    * selectedItem and firstVisible index into this array, not into dataTable.
    */
   private static int[] menuItems = new int[10];
   private static int dialogDepth;
   private static int selectedItem;
   private static int itemCount;
   private static int menuType;
   private static int firstVisible;
   private static int pendingAction;
   private static int visibleCount;
   private static boolean moveEnabled;
   private static boolean allowDiagonal;
   private static int selectedIndex2;
   /**
    * selectedIndex2, lastX, topSpace and bottomSpace hold the widest gaps measured by
    * handleMovement on the left, right, top and bottom; spriteScreenX/Y push fixed sprites outward
    * by these amounts.
    */
   private static int lastX;
   private static int bottomSpace;
   private static int topSpace;
   /**
    * Key bits being held for auto-repeat; updateScroll2 resets it to 0 once isFlagSet reports it
    * released.
    */
   private static int activeTick;
   /**
    * dialogWidth counts repeats fired for the held key, and dialogHeight is the tickCounter time
    * of the last repeat.
    */
   private static int dialogWidth;
   private static int dialogHeight;
   private static int minX;
   private static int maxX;
   private static int minY;
   private static int maxY;
   private static int spriteCount;
   private static Sprite[] sprites2;
   private static boolean selectionDone;
   private static int focusedSprite;
   private static boolean isRendering;
   private static boolean isClamped;
   private static boolean flatMode;
   private static int cloudIndex;
   /**
    * anchorRow is added to centerX and animPhase to centerY as the extent of the centre area.
    */
   private static int centerX;
   private static int centerY;
   private static int anchorRow;
   private static int animPhase;
   /**
    * Scroll offset in fixed point with 10 fractional bits; callers shift it right by 10 to get a
    * pixel offset.
    */
   private static int scrollPos;
   private static boolean needsScrollRedraw;
   private static short[] lineOffsets = new short[250];
   private static int lineCount;
   private static int helpTextIndex;
   private static int textTopY;
   private static int textIndex;
   private static int scrollLine;
   private static int splashTimer;

   /**
    * Always resets the clip to the full 240x320 screen first, so no clip left by earlier drawing
    * carries over. Text and splash screens return early, and dialog types 7 and 15 replace the
    * menu entirely. The right soft key becomes 7 inside a nested dialog, 10 with focus and 9
    * otherwise.
    */
   private static void drawMenuScreen() {
      setClip(0, 0, 240, 320);
      if (textScreen) {
         drawBackground();
         int text = textIndex;
         graphics.setColor(16777215);
         // scrollPos >> 10 turns the fixed-point scroll value into whole pixels; the up arrow
         // shows once either the line or the pixel offset has moved.
         drawWrappedText(4, textTopY, text, scrollPos >> 10);
         drawScrollArrows(scrollLine > 0 || scrollPos > 0, scrollLine < lineCount - 1);
         drawSoftKeys(3, 4);
         return;
      }
      if (splashShowing) {
         // frameDelta accumulates into the timer: image 541 shows for the first 2000 ms, then 542,
         // and after 4000 ms a key press is simulated so the splash closes without user input.
         splashTimer += frameDelta;
         int frame = 0;
         if (splashTimer > 2000) {
            frame++;
         }
         if (splashTimer > 4000) {
            instance.keyPressed(dataTable[17] - 50);
         }
         fillBackground();
         drawBox(frame + 541, 120, 160, 3, 0);
         drawSoftKeys(76, -1);
         return;
      }
      menuDrawn = true;
      // A closed dialog or a negative depth counts as type 0, so the normal menu is drawn.
      int dialogType = dialogOpen && dialogDepth >= 0 ? dialogStack[dialogDepth] : 0;
      boolean handled;
      if (dialogType == 7) {
         drawDialog(3);
         handled = true;
      } else if (dialogType == 15) {
         drawDialog(10);
         handled = true;
      } else {
         handled = false;
      }
      if (handled) {
         return;
      }
      drawBackground();
      int y = menuTop();
      drawTitle();
      int leftKey = -1;
      int rightKey;
      if (dialogDepth > 0) {
         rightKey = 7;
      } else if (hasFocus) {
         rightKey = 10;
      } else {
         rightKey = 9;
      }
      switch (menuType) {
         case 0:
            // Draws at most visibleCount rows starting at firstVisible, each fontHeight(4) pixels
            // below the previous one.
            for (int item = firstVisible; item < itemCount && item - firstVisible < visibleCount; item++) {
               // each menu entry takes four shorts: kind, option, disabled flag, label id
               int entry = menuItems[item] << 2;
               short kind = dataTable[entry + 1827];
               short option = dataTable[1827 + (entry + 1)];
               short disabled = dataTable[1827 + (entry + 2)];
               short labelId = dataTable[1827 + (entry + 3)];
               String label = stringTable[labelId];
               int color = 16777215;
               // Kind 4 is an on/off setting: its label gets string 11 when settingsBytes[option]
               // is 1 and string 12 for any other value.
               if (kind == 4) {
                  String prefix = label + " : ";
                  if (settingsBytes[option] == 1) {
                     label = prefix + stringTable[11];
                  } else {
                     label = prefix + stringTable[12];
                  }
               }
               int labelX = 120;
               if (kind == 5) {
                  label = label + " : ";
                  int labelWidth = textWidth(4, label);
                  // Centres label and a 72-pixel bar as one block: with labelWidth 60, barX = 120
                  // - 66 + 60 = 114 and labelX = 84, so the label covers 54..114 and the bar
                  // 114..186, centred on 120.
                  int barX = 120 - (labelWidth + 72 >> 1) + labelWidth;
                  labelX = barX - (labelWidth >> 1);
                  // Option 0 reads the volume from settingsBytes[2], the same byte adjustVolume
                  // changes.
                  if (option == 0) {
                     fontHeight(4);
                     drawVolumeBar(barX, y, settingsBytes[2]);
                  } else {
                     fontHeight(4);
                     drawVolumeBar(barX, y, settingsBytes[option]);
                  }
               }
               // Disabled rows stay grey even when selected, and then leftKey is not assigned, so
               // no left soft key is offered for them.
               if (disabled == 1) {
                  color = 5592405;
               } else if (item == selectedItem) {
                  color = 16711680;
                  if (kind == 4) {
                     leftKey = 8;
                  } else if (kind == 5) {
                     if (option == 0) {
                        // For a volume row the left key depends on whether the volume is currently
                        // zero.
                        leftKey = settingsBytes[2] != 0 ? 12 : 11;
                     } else {
                        leftKey = settingsBytes[option] != 0 ? 12 : 11;
                     }
                  } else {
                     leftKey = 6;
                  }
               }
               graphics.setColor(color);
               drawString(4, label, labelX, y, 17);
               if ((kind == 5 || kind == 6) && item == selectedItem) {
                  int width = textWidth(4,
                        stringTable[dataTable[1827 + ((entry >> 2 << 2) + 3)]] + (kind == 5 ? " : " : ""));
                  int rowY = y;
                  // Arrow span covers the label, the 72-pixel bar (or 1 pixel for kind 6) and 5
                  // pixels of padding.
                  int span = width + (kind == 5 ? 72 : 1) + 2 + 3;
                  if (!hideArrows) {
                     int midY = rowY + (fontHeight(4) >> 1);
                     int halfHeight = fontHeight(4) >> 1;
                     int halfSpan = span >> 1;
                     int leftX = 120 - halfSpan;
                     int rightX = halfSpan + 120;
                     // Forces the arrow width odd: halfHeight 7 stays 7, while 8 becomes 9.
                     int arrowWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
                     boolean clamped = false;
                     // Arrows that would leave the 240-pixel screen are pushed back to its edge
                     // and marked clamped.
                     if (leftX - arrowWidth < 0) {
                        leftX = arrowWidth;
                        clamped = true;
                     }
                     if (rightX + arrowWidth >= 240) {
                        rightX = 240 - arrowWidth;
                        clamped = true;
                     }
                     // arrows pushed against the screen edge only show while blinking
                     if (!clamped || blinkOn) {
                        graphics.setColor(16711680);
                        DirectUtils.getDirectGraphics(graphics)
                              .fillTriangle(leftX - 1, midY - halfHeight, leftX - arrowWidth, midY, leftX - 1, midY + halfHeight,
                              graphics.getColor() & 0xffffff | 0xff000000);
                        DirectUtils.getDirectGraphics(graphics)
                              .fillTriangle(rightX + 1, midY - halfHeight, rightX + arrowWidth, midY, rightX + 1, midY + halfHeight,
                              graphics.getColor() & 0xffffff | 0xff000000);
                     }
                  }
               }
               y += fontHeight(4);
            }
            if (itemCount > visibleCount) {
               drawScrollBar(firstVisible, visibleCount, itemCount);
            }
            drawSoftKeys(leftKey, rightKey);
            return;
         case 1:
            graphics.setColor(16777215);
            drawWrappedText(4, 39, helpTextIndex, scrollPos >> 10);
            if (needsScrollRedraw) {
               // Scroll bar values stay in the same 10-bit fixed point as scrollPos: viewport
               // height 265 - menuTop() against total height, last line offset plus viewport. It
               // is drawn only while needsScrollRedraw is set, which is then cleared.
               drawScrollBar(scrollPos, 265 - menuTop() << 10, (lineOffsets[lineCount - 1] << 10) + (265 - menuTop() << 10));
               needsScrollRedraw = false;
            }
            drawScrollArrows(scrollLine > 0 || scrollPos > 0, scrollLine < lineCount - 1);
            drawSoftKeys(-1, rightKey);
            return;
         case 2:
            // The popup layout returns without drawing soft keys.
            drawPopup(dialogStack[dialogDepth]);
            break;
         case 5:
            // Button-style menu: every row is 30 pixels high, and the clip is saved before each
            // row and restored after it.
            for (int item = firstVisible; item < itemCount && item - firstVisible < visibleCount; item++) {
               int entry = menuItems[item] << 2;
               short kind = dataTable[entry + 1827];
               if (dataTable[1827 + (entry + 2)] != 1 && item == selectedItem) {
                  if (kind != 4 && kind != 5) {
                     leftKey = 6;
                  } else {
                     leftKey = 8;
                  }
               }
               int index = entry >> 2;
               int rowY = y;
               int savedClipX = clipX;
               int savedClipY = clipY;
               int savedClipWidth = clipWidth;
               int savedClipHeight = clipHeight;
               String label = stringTable[dataTable[1827 + ((index << 2) + 3)]];
               // Disabled rows replace their label with string 106.
               if (dataTable[1827 + ((index << 2) + 2)] == 1) {
                  label = stringTable[106];
               }
               if (dataTable[1827 + (index << 2)] == 4 || dataTable[1827 + (index << 2)] == 5) {
                  label = label + " : ";
               }
               if (dataTable[1827 + (index << 2)] == 4) {
                  if (settingsBytes[dataTable[1827 + ((index << 2) + 1)]] == 1) {
                     label = label + stringTable[11];
                  } else {
                     label = label + stringTable[12];
                  }
               }
               // Button width is the label, plus 72 for a volume bar, plus 36 for the rounded
               // ends.
               int buttonWidth = textWidth(4, label);
               int barWidth = 0;
               if (dataTable[1827 + (index << 2)] == 5) {
                  barWidth = 72;
                  buttonWidth += 72;
               }
               buttonWidth += 36;
               int buttonX = 120 - (buttonWidth >> 1);
               // The selected row is 3 pixels wider and drawn from three pieces: 23-pixel end caps
               // around a centre strip; unselected rows use 33-pixel caps shifted down 3 pixels.
               if (index == menuItems[selectedItem]) {
                  int wideWidth = buttonWidth + 3;
                  int wideX = 120 - (wideWidth >> 1);
                  int wideY = rowY;
                  drawBox(58, wideX, wideY, 0, 0);
                  drawStrip(wideX + 23, wideY, wideWidth - 23 - 23, 33, 59, true);
                  drawBox(60, wideX + wideWidth - 23, wideY, 0, 0);
               } else {
                  drawBox(56, buttonX, rowY + 3, 0, 0);
                  drawStrip(buttonX + 33, rowY + 3, buttonWidth - 66, 27, 57, true);
                  drawBox(56, buttonX + buttonWidth - 33, rowY + 3, 0, 4);
               }
               if (index == menuItems[selectedItem]) {
                  int innerClipX = clipX;
                  int innerClipY = clipY;
                  int innerClipWidth = clipWidth;
                  int innerClipHeight = clipHeight;
                  // The cursor is drawn with the full-screen clip so it is not cut off by the row,
                  // then the row clip is put back.
                  setClip(0, 0, 240, 320);
                  drawCursor();
                  setClip(innerClipX, innerClipY, innerClipWidth, innerClipHeight);
               }
               if (dataTable[1827 + ((index << 2) + 2)] != 1) {
                  graphics.setColor(16777215);
                  // Text is moved left by half the bar width so label and bar stay centred
                  // together, and sits vertically centred on the 16-pixel midline of the row.
                  drawString(4, label, 120 - (barWidth >> 1), rowY + 16 - (fontHeight(4) >> 1), 17);
               } else {
                  graphics.setColor(7829367);
                  drawString(4, stringTable[106], 120 - (barWidth >> 1), rowY + 16 - (fontHeight(4) >> 1), 17);
               }
               if (dataTable[1827 + (index << 2)] == 5) {
                  int barX = 120 - (barWidth >> 1) + (textWidth(4, label) >> 1);
                  rowY += 6;
                  // The bar starts at the right edge of the label; this layout always reads
                  // settingsBytes[2].
                  drawVolumeBar(barX, rowY, settingsBytes[2]);
               }
               setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
               y += 30;
            }
            if (itemCount > visibleCount) {
               drawScrollBar(firstVisible, visibleCount, itemCount);
            }
            drawSoftKeys(leftKey, rightKey);
            return;
         default:
            break;
      }
   }

   /**
    * Draws an icon for the soft key action only when showSoftKeys is set and the action maps to an
    * icon; returns false otherwise, so the caller knows nothing was drawn.
    */
   private static boolean drawKeyIcon(boolean left, int action) {
      int iconId;
      if (showSoftKeys) {
         int icon;
         switch (action) {
            case 3:
            case 6:
            case 8:
            case 76:
               icon = 62;
               break;
            case 4:
            case 12:
               icon = 63;
               break;
            case 7:
            case 9:
            case 10:
               icon = 61;
               break;
            case 46:
               icon = 64;
               break;
            case 139:
               icon = 65;
               break;
            default:
               icon = -1;
               break;
         }
         if (icon != -1) {
            iconId = icon;
         } else {
            iconId = -1;
         }
      } else {
         iconId = -1;
      }
      if (iconId == -1) {
         return false;
      }
      // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT from Graphics; masking with 0xd keeps the
      // horizontal bits, so a right anchor moves x to 238, two pixels in from the edge.
      int anchor = left ? 36 : 40;
      int x = 2;
      if ((anchor & 0xd) == 8) {
         x = 238;
      }
      drawBox(iconId, x, 318, anchor, 0);
      return true;
   }

   /**
    * Only setting 0 is handled; volume lives in settingsBytes[2] in steps of 8 from 0 to 64, and
    * settingsBytes[0] records whether sound is on.
    */
   private static void adjustVolume(int setting, int step) {
      if(setting == 0) {
         byte oldVolume = settingsBytes[2];
         // Step 100 toggles between mute and full: any non-zero volume becomes 0, and 0 becomes
         // 64.
         if(step == 100) {
            if(settingsBytes[2] > 0) {
               settingsBytes[2] = 0;
            } else {
               settingsBytes[2] = 64;
            }
         } else if(step > 0) {
            // Stepping wraps around: 64 + 8 = 72 exceeds 64 and becomes 0, and 0 - 8 becomes 64.
            settingsBytes[2] += 8;
            if(settingsBytes[2] > 64) {
               settingsBytes[2] = 0;
            }
         } else {
            settingsBytes[2] -= 8;
            if(settingsBytes[2] < 0) {
               settingsBytes[2] = 64;
            }
         }

         if(settingsBytes[2] == 0) {
            settingsBytes[0] = 0;
         } else {
            settingsBytes[0] = 1;
            updateVolume();
         }

         // checkIntro runs only when the volume crosses zero in either direction, not on every
         // step.
         if(settingsBytes[2] == 0 && oldVolume != 0 || settingsBytes[2] != 0 && oldVolume == 0) {
            checkIntro(2);
         }

         applyMusic(settingsBytes[2]);
      }

   }

   /**
    * A sprite of -1 means no target and is ignored. Phase 2 is expanded into phase 0 followed by
    * phase 1, and only event 0 in phase 0 acts, setting sprite state 1.
    */
   private static void notifyEvent(int sprite, int event, int phase) {
      if(sprite != -1) {
         if(phase == 2) {
            notifyEvent(sprite, event, 0);
            notifyEvent(sprite, event, 1);
         } else {
            switch(event) {
            case 0:
               if(phase == 0) {
                  setSpriteState(sprite, 1, true);
               }
            default:
            }
         }
      }

   }

   /**
    * Only visible sprites can take focus; an invisible one leaves the focus unchanged.
    */
   private static void releaseSprite(int sprite) {
      if(sprites2[sprite].visible) {
         setFocus(sprite);
      }

   }

   /**
    * Runs its body once, until selectionDone is cleared elsewhere: it clears state 9 from the
    * cloudIndex sprite and, if nothing is focused, focuses the sprite whose id is 0.
    */
   private static void ensureSelected(boolean force) {
      if(!selectionDone) {
         selectionDone = true;
         if(spriteCount > 0) {
            if(cloudIndex != -1) {
               setSpriteState(cloudIndex, 9, false);
               cloudIndex = -1;
            }

            if(focusedSprite == -1) {
               int slot;
               if((slot = findSlot(0)) != -1) {
                  releaseSprite(slot);
               }
            }
         }
      }

   }

   // the top bits of a sprite handle are direction flags; masking them leaves the sprite index
   private static int spriteScreenX(int handle) {
      // A sprite not marked fixed keeps its raw position; a fixed one left of the centre line
      // centerX + anchorRow/2 moves left by the measured left gap, and otherwise moves right by
      // the right gap.
      int x = spriteScreenX2(handle);
      if(!sprites2[handle & 0xf0ffffff].fixed) {
         return x;
      } else if(x < centerX + (anchorRow >> 1)) {
         return x - selectedIndex2;
      } else {
         return x + lastX;
      }
   }

   /**
    * Same as spriteScreenX along the vertical axis, using centerY + animPhase/2 as the dividing
    * line and topSpace or bottomSpace as the shift.
    */
   private static int spriteScreenY(int handle) {
      int y = spriteScreenY2(handle);
      if(!sprites2[handle & 0xf0ffffff].fixed) {
         return y;
      } else if(y < centerY + (animPhase >> 1)) {
         return y - topSpace;
      } else {
         return y + bottomSpace;
      }
   }

   /**
    * Compares candidates 1 and 2 by their centre offsets from sprite 0. Each weight is axial
    * distance << 16 divided by squared total distance, and it returns -1 when candidate 1 weighs
    * more. Example: dist 10 with cross 0 gives 655360/100 = 6553, while dist 10 with cross 10
    * gives 3276, so a candidate straight ahead beats a diagonal one at the same distance.
    */
   private static int compareProximity(int x0, int w0, int x1, int w1, int x2, int w2, int unused, int y0, int h0, int y1, int h1, int y2, int h2) {
      int dist1 = x0 + (w0 >> 1) - (x1 + (w1 >> 1)) < 0 ? -(x0 + (w0 >> 1) - (x1 + (w1 >> 1)))
            : x0 + (w0 >> 1) - (x1 + (w1 >> 1));
      int dist2 = x0 + (w0 >> 1) - (x2 + (w2 >> 1)) < 0 ? -(x0 + (w0 >> 1) - (x2 + (w2 >> 1)))
            : x0 + (w0 >> 1) - (x2 + (w2 >> 1));
      int cross1 = y0 + (h0 >> 1) - (y1 + (h1 >> 1)) < 0 ? -(y0 + (h0 >> 1) - (y1 + (h1 >> 1)))
            : y0 + (h0 >> 1) - (y1 + (h1 >> 1));
      int cross2 = y0 + (h0 >> 1) - (y2 + (h2 >> 1)) < 0 ? -(y0 + (h0 >> 1) - (y2 + (h2 >> 1)))
            : y0 + (h0 >> 1) - (y2 + (h2 >> 1));

      int weight1 = (dist1 << 16) / (dist1 * dist1 + cross1 * cross1);
      int weight2 = (dist2 << 16) / (dist2 * dist2 + cross2 * cross2);
      return weight1 == weight2?0:(weight1 > weight2?-1:1);
   }

   private static int pickCloser(int dx, int dy, int focusX, int focusY, int focusW, int focusH, int candX, int candY, int candW, int candH, int candidate, int best) {
      // Rejects a candidate that is invisible or does not reach past the focus in the move
      // direction; moving right, for example, its right edge must lie beyond the focus's right
      // edge.
      if(dx > 0 && candX + candW <= focusX + focusW || dx < 0 && candX >= focusX || dy > 0 && candY + candH <= focusY + focusH || dy < 0 && candY >= focusY
            || !sprites2[candidate & 0xf0ffffff].visible) {
         return best;
      }
      // The first candidate that passes becomes best without being compared.
      if(best == -1) {
         return candidate;
      }
      // Positions for the comparison are read again from focusedSprite, candidate and best rather
      // than taken from the arguments; flatMode then collapses every horizontal position to 0 with
      // width 1.
      int focused = focusedSprite;
      int focusLeft = spriteScreenX(focused);
      int focusTop = spriteScreenY(focused);
      int focusWidth = sprites2[focused & 0xf0ffffff].width;
      int focusHeight = sprites2[focused & 0xf0ffffff].height;
      int candLeft = spriteScreenX(candidate);
      int candTop = spriteScreenY(candidate);
      int candWidth = sprites2[candidate & 0xf0ffffff].width;
      int candHeight = sprites2[candidate & 0xf0ffffff].height;
      int bestLeft = spriteScreenX(best);
      int bestTop = spriteScreenY(best);
      int bestWidth = sprites2[best & 0xf0ffffff].width;
      int bestHeight = sprites2[best & 0xf0ffffff].height;
      if(flatMode) {
         focusLeft = 0;
         candLeft = 0;
         bestLeft = 0;
         focusWidth = 1;
         candWidth = 1;
         bestWidth = 1;
      }

      // Horizontal moves compare along x with y as the cross axis, and pure vertical moves the
      // reverse; when both dx and dy are set, the current best is kept.
      if(dy == 0 ? compareProximity(focusLeft, focusWidth, candLeft, candWidth, bestLeft, bestWidth, 0, focusTop, focusHeight, candTop, candHeight, bestTop, bestHeight) == -1
            : dx == 0 && compareProximity(focusTop, focusHeight, candTop, candHeight, bestTop, bestHeight, 0, focusLeft, focusWidth, candLeft, candWidth, bestLeft, bestWidth) == -1) {
         return candidate;
      }
      return best;
   }

   /**
    * Key-repeat timer: while the held key stays down, the first repeat fires once more than 400 ms
    * have passed and later ones after 100 ms. The loop catches up after a slow frame: 650 ms
    * elapsed with no repeats yet fires at 650, 250 and 150 remaining, then stops at 50.
    */
   private static void updateScroll2() {
      if(!isFlagSet(activeTick)) {
         activeTick = 0;
      } else {
         int elapsed;
         // first repeat after 400 ms, then every 100 ms
         while((elapsed = tickCounter - dialogHeight) > 400 && dialogWidth < 1 || elapsed > 100 && dialogWidth >= 1) {
            handleMovement(activeTick);
            if(dialogWidth < 1) {
               dialogHeight += 400;
            } else {
               dialogHeight += 100;
            }

            ++dialogWidth;
         }

      }
   }

   private static void handleMovement(int keys) {
      // Nothing moves while rendering, with no sprites, or when movement is disabled.
      if(!isRendering && spriteCount > 0) {
         if(!moveEnabled) {
            return;
         }
         // Focus is noted before it is given automatically, so the first key press only sets focus
         // and does not also move it.
         boolean hadFocus = focusedSprite != -1;
         if(selectionDone && focusedSprite == -1) {
            setFocus(0);
         }

         if(!selectionDone) {
            ensureSelected(true);
            if(focusedSprite == -1) {
               releaseSprite(0);
            }
         }

         boolean activated = false;
         if(hadFocus) {
            // Activation takes priority; a press that activates the focused sprite does not also
            // move focus.
            if(isFlagSetInRange(keys, 196616)) {
               notifyEvent(focusedSprite, 0, 0);
               activated = true;
            }

            if(!activated) {
               int dx = 0;
               int dy = 0;
               // Horizontal steps are taken only when isClamped is set; vertical ones always.
               if(isFlagSetInRange(keys, 131076) && isClamped) {
                  --dx;
               }

               if(isFlagSetInRange(keys, 131078) && isClamped) {
                  ++dx;
               }

               if(isFlagSetInRange(keys, 131072)) {
                  --dy;
               }

               if(isFlagSetInRange(keys, 131074)) {
                  ++dy;
               }

               if(dx != 0 || dy != 0) {
                  int best = -1;
                  int focusX;
                  int focusY;
                  int focusW;
                  int focusH;
                  if(focusedSprite != -1) {
                     focusX = spriteScreenX(focusedSprite);
                     focusY = spriteScreenY(focusedSprite);
                     focusW = sprites2[focusedSprite].width;
                     focusH = sprites2[focusedSprite].height;
                  } else {
                     // With no focus, a 1x1 box at the origin stands in as the starting point.
                     focusX = 0;
                     focusY = 0;
                     focusH = 1;
                     focusW = 1;
                  }

                  // The gaps are reset and measured here, before any candidate is scored, because
                  // spriteScreenX/Y read them to place fixed sprites.
                  selectedIndex2 = 0;
                  lastX = 0;
                  bottomSpace = 0;
                  topSpace = 0;

                  // measure how far fixed sprites reach past the centre area on each side
                  for(int i = 0; i < spriteCount; ++i) {
                     if(sprites2[i].fixed && sprites2[i].visible) {
                        int x = spriteScreenX2(i);
                        int y = spriteScreenY2(i);
                        int w = sprites2[i].width;
                        // Horizontal gaps are measured only for fixed sprites overlapping the
                        // minY..maxY band, and vertical gaps only for those overlapping
                        // minX..maxX.
                        if(y + sprites2[i].height > minY && y < maxY) {
                           if(x < centerX && x > minX) {
                              int gap;
                              if((gap = x - minX) > selectedIndex2) {
                                 selectedIndex2 = gap;
                              }
                           } else {
                              int gap;
                              if(x > centerX + anchorRow && x < maxX && (gap = maxX - x) > lastX) {
                                 lastX = gap;
                              }
                           }
                        }

                        if(x + w > minX && x < maxX) {
                           if(y < centerY && y > minY) {
                              int gap;
                              if((gap = y - minY) > topSpace) {
                                 topSpace = gap;
                              }
                           } else {
                              int gap;
                              if(y > centerY + animPhase && y < maxY && (gap = maxY - y) > bottomSpace) {
                                 bottomSpace = gap;
                              }
                           }
                        }
                     }
                  }

                  // Every movable sprite other than the focused one is scored, and best keeps the
                  // winner so far.
                  for(int i = 0; i < spriteCount; ++i) {
                     if(i != focusedSprite && sprites2[i].movable) {
                        int x = spriteScreenX(i);
                        int y = spriteScreenY(i);
                        int w = sprites2[i].width;
                        int h = sprites2[i].height;
                        if(flatMode) {
                           best = pickCloser(0, dy, 0, focusY, 1, focusH, 0, y, 1, h, i, best);
                        } else {
                           best = pickCloser(dx, dy, focusX, focusY, focusW, focusH, x, y, w, h, i, best);
                        }

                        // With diagonal moves allowed, each sprite is tried again under a handle
                        // with a direction flag bit set, scored at the position spriteScreenX/Y
                        // give for that handle.
                        if(allowDiagonal) {
                           if(dy > 0) {
                              y = spriteScreenY(i | 0x2000000);
                              best = pickCloser(dx, dy, focusX, focusY, focusW, focusH, x, y, w, h, i | 0x2000000, best);
                           }

                           if(dy < 0) {
                              y = spriteScreenY(i | 0x1000000);
                              best = pickCloser(dx, dy, focusX, focusY, focusW, focusH, x, y, w, h, i | 0x1000000, best);
                           }

                           if(isClamped) {
                              if(dx < 0) {
                                 best = pickCloser(dx, dy, focusX, focusY, focusW, focusH, spriteScreenX(i | 0x4000000), y, w, h, i | 0x4000000, best);
                              }

                              if(dx > 0) {
                                 best = pickCloser(dx, dy, focusX, focusY, focusW, focusH, spriteScreenX(i | 0x8000000), y, w, h, i | 0x8000000, best);
                              }
                           }
                        }
                     }
                  }

                  if(best != -1) {
                     // The flag bits are stripped so focus always receives a plain sprite index.
                     setFocus(best & 0xf0ffffff);
                  }
               }
            }
         }

      }
   }

   /**
    * Eases from one value to another over duration with a quadratic ease-out; times before 0 or
    * after duration return the end values.
    */
   private static int easeValue(int from, int to, int time, int duration) {
      if (time < 0) {
         return from;
      }
      if (time > duration) {
         return to;
      }
      // progress = time * (2 - time/duration) in 8-bit fixed point, reaching duration at the end.
      // Example: from 0 to 100 over 100 at time 50 gives 50 * 384 >> 8 = 75, then value (0 * 25 +
      // 100 * 75) / 100 = 75.
      int progress = time * (-(time << 8) / duration + 512) >> 8;
      int value;
      // Integer rounding could overshoot, so the result is clamped between the smaller and the
      // larger of from and to.
      if ((value = (from * (duration - progress) + to * progress) / duration) < (from < to ? from : to)) {
         value = from < to ? from : to;
      }
      if (value > (from > to ? from : to)) {
         value = from > to ? from : to;
      }
      return value;
   }

   /**
    * Linear search returning the first sprite index whose id matches, or -1 when none does.
    */
   private static int findSlot(int id) {
      for(int i = 0; i < spriteCount; ++i) {
         if(sprites2[i].id == id) {
            return i;
         }
      }

      return -1;
   }
}
