package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends PopupCanvas implements ResultListener, Runnable {
   protected boolean cheatEnabled;
   private int counter;
   private int[] highScores;
   private int originX;
   private int originY;
   private int turnDelta;
   private int turnTarget;
   private int distance;
   private int delay;
   private int stepCount;
   private int turnKey;
   private int[] cursorPath;
   private int cursorY;
   private char[][] highScoreNames;
   private int bonusTotal;
   private int loadTimer;
   private int bonus;
   private boolean hasHeader;
   private char[][] helpText;
   private Board font;
   private Object backCommand;
   private Object buttonB;
   private int idleTime;
   private int choiceCount;
   private Object cancelLabel;
   private boolean moveActive;
   private int activeIndex;
   private int bounceTimer;
   private int bounceCount;
   private int bounceBase;
   private int bounceOffset;
   private int bottomOffset;
   private char[] savedName;
   private int bulletLimit;
   private char[] hudText;
   private int[] glyphWidths;
   private char[] hudLabel;
   private int[] glyphHeights;
   private char[] summaryText;
   private int[] glyphFlags;
   private int[] boundsBox;
   public int animTimer;
   public int currentSpeed;
   public int activeRow;
   public Board[] players;
   public int dropColumn;
   public boolean infoVisible;
   public boolean dropEnabled;
   public Board activeSprite;
   public Board board;
   public int bestIndex;
   public int bestLevel;
   public int cursorIndex;
   public boolean bonusReady;
   public boolean canUndo;
   public int pageSize;
   public int bonusCount = 0;
   public boolean[] awardFlags;
   public int scrollOffset;
   int activePlayer;

   public final void loadState(DataInputStream stream) {
      try {
         // Only saves written by the same MIDlet version are restored
         if(((MIDlet)BaseMidlet.instance).getAppProperty("MIDlet-Version").equals(stream.readUTF())) {
            this.savedName = stream.readUTF().toCharArray();
            this.bonusCount = stream.readInt();
            // The loaded bonus is copied to the first player only when the players already exist.
            if(this.players != null) {
               Board player;
               if((player = this.players[0]) != null) {
                  player.bonusCount = this.bonusCount;
               }
            }

            this.bestIndex = stream.readInt();
            int count = stream.readInt();
            // A negative count from a corrupt stream makes the array allocation throw, and that is
            // rethrown unchecked below.
            this.highScoreNames = new char[count][];
            this.highScores = new int[count];

            for(int index = 0; index < count; ++index) {
               this.highScoreNames[index] = stream.readUTF().toCharArray();
               this.highScores[index] = stream.readInt();
            }

            this.setPlayerName(stream.readUTF().toCharArray());
            this.setStage(stream.readInt());
            super.progress = stream.readInt();
            // The number of award flags read comes from the existing array, so the save must hold
            // exactly that many flags.
            int flagCount = this.awardFlags.length;

            for(int index = 0; index < flagCount; ++index) {
               this.awardFlags[index] = stream.readBoolean();
            }

            Board.savedCounter = stream.readInt();
            this.bestLevel = stream.readInt();
         }

      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

    public final void handleCheat(String code) {
      int menuType = this.getMenuType();
      // Most codes apply only on menu type 8; #3000 and the #4289 suffix work on any menu.
      if(menuType == 8 && code.equals("#3939")) {
         super.selectedIndex = 18;
         this.awardFlags[super.selectedIndex] = true;
         // Opens popup 18 and leaves selectedIndex at 19.
         this.openPopup(super.selectedIndex++);
         super.awardMode = true;
      }

      if(menuType == 8 && code.equals("#9719")) {
         this.cheatEnabled = true;
      }

      if(code.equals("#3000")) {
         this.setPlayerName((char[])null);
         this.saveGame(-1);
      }

      if(menuType == 8 && code.equals("#7172")) {
         this.players[0].points = this.players[0].points + 5000;
      }

      if(code.equals("#3738") && this.getMenuType() == 8) {
         this.bonusReady = true;
         this.canScrollDown();
      }

      if(menuType == 8 && code.equals("#2879")) {
         this.showScreen(7);
      }

      if(menuType == 8 && code.equals("#6364")) {
         this.infoVisible = true;
      }

      if(menuType == 8 && code.equals("#4686")) {
         this.dropEnabled = true;
      }

      if(menuType == 8 && code.equals("#4687")) {
         this.dropEnabled = false;
      }

      // Any input ending in this code matches, not only an exact one.
      if(code.endsWith("#4289")) {
         this.setEnabled(false);
         this.refresh();
      }

   }

   private void resolveLevel() {
      // idleTime is cleared only on calls where canUndo was false beforehand.
      if(!this.canUndo) {
         this.idleTime = 0;
      }

      this.canUndo = this.animTimer >= 27;
      this.currentSpeed = this.animTimer;
      if(this.canUndo) {
         if(this.animTimer >= 36) {
            if(!this.canScrollUp()) {
               this.choiceCount = 1;
            } else {
               this.choiceCount = 2;
            }
         } else {
            // Between 27 and 35 the choice range shrinks by one every 3 steps: 27 gives 4, 30
            // gives 3 and 33 gives 2.
            this.choiceCount = 4 - (this.animTimer - 27) / 3;
         }

         // The result is 1..choiceCount, assuming randomBelow returns 0..n-1.
         this.choiceCount = randomBelow(this.choiceCount);
         ++this.choiceCount;
         // When scrolling up is possible at least two choices are always offered.
         if(this.canScrollUp() && this.choiceCount <= 1) {
            this.choiceCount = 2;
         }

         // Caps the timer at 27 so the next call starts from the same threshold.
         this.animTimer = 27;
      }

   }

   private void startMove() {
      if(this.animTimer != 0 && this.cursorIndex != 15) {
         this.moveActive = true;
         this.bounceTimer = 0;
         this.bounceBase = this.activePlayer;
         this.bounceOffset = this.bounceBase + this.glyphWidths[this.animTimer];
         this.bottomOffset = this.bounceBase - this.glyphHeights[this.animTimer];
         // Keeps the span [bottomOffset, bounceOffset] inside 0..segmentCount-1 by shifting any
         // overflow to the other end, clamping only when the span is wider than the board.
         if(this.bounceOffset < this.board.segmentCount) {
            if(this.bottomOffset < 0) {
               this.bounceOffset -= this.bottomOffset;
               if(this.bounceOffset >= this.board.segmentCount) {
                  this.bounceOffset = this.board.segmentCount - 1;
               }

               this.bottomOffset = 0;
            }
         } else {
            // Moves the start down by the overshoot past the last segment, e.g. segmentCount 10
            // and bounceOffset 12 lowers bottomOffset by 3.
            this.bottomOffset -= this.bounceOffset - this.board.segmentCount + 1;
            if(this.bottomOffset < 0) {
               this.bottomOffset = 0;
            }

            this.bounceOffset = this.board.segmentCount - 1;
         }

         this.bounceCount = this.glyphFlags[this.animTimer];
         // Vibration fires only in demo mode for timers of 27 or more when scrolling up is not
         // possible.
         if(this.animTimer >= 27 && demoMode && !this.canScrollUp()) {
            vibrate(500);
         }

      }
   }

    public final char[] buildLabel(boolean detailed) {
      // A last segment that has 3 points counts as finished, so the label shows the full count;
      // otherwise it shows segments done plus optional progress, e.g. "4 <text 49> 2/3".
      int points = this.board.segments[this.board.segmentCount - 1].points;
      String label;
      if(points != 3) {
         StringBuffer buffer = (new StringBuffer()).append(this.board.segmentCount - 1);
         String suffix;
         if(detailed) {
            StringBuffer suffixBuffer = (new StringBuffer()).append(" ");
            String text = String.valueOf(this.getText(49, this.helpText, 0));
            suffix = suffixBuffer.append(text).append(' ').append(points).append("/").append(3).toString();
         } else {
            suffix = "";
         }

         label = buffer.append(suffix).toString();
      } else {
         label = (new StringBuffer()).append("").append(this.board.segmentCount).toString();
      }

      return label.toCharArray();
   }

   private final void cycleLane(int key) {
      Board sprite = this.activeSprite;
      int heading = this.board.headingIndex;
      heading = sprite.headings[heading];
      boolean mirrored = this.activeSprite.isMirrored(this.board.headingIndex);
      int lane = this.board.lane;
      int nextLane;
      // Mirroring and heading 3 each flip the direction of the keys, and when heading is 3 key 18
      // pairs with 15 instead of 17.
      if(mirrored) {
         if(heading != 3) {
            if(key != 15 && key != 17) {
               nextLane = lane + 1;
            } else {
               nextLane = lane - 1;
            }
         } else if(key != 15 && key != 18) {
            nextLane = lane + 1;
         } else {
            nextLane = lane - 1;
         }
      } else if(heading != 3) {
         if(key != 15 && key != 17) {
            nextLane = lane - 1;
         } else {
            nextLane = lane + 1;
         }
      } else if(key != 15 && key != 18) {
         nextLane = lane - 1;
      } else {
         nextLane = lane + 1;
      }

      // Lanes wrap around between 0 and 2
      if(nextLane >= 0) {
         if(nextLane > 2) {
            nextLane = 0;
         }
      } else {
         nextLane = 2;
      }

      Board segment = this.board.segments[this.board.currentSegment];
      this.board.lane = nextLane;
      if(!segment.lanes[nextLane].isAvailable()) {
         // Recurses until an available lane is found; if none of the three lanes in the segment is
         // available this never ends and overflows the stack.
         this.cycleLane(key);
      }
   }

   private void prepareTurn(boolean nearEnd) {
      this.activeRow = 1;
      // Availability is taken from the active player's segment, while the focused cell depends
      // only on nearEnd.
      boolean available = this.board.segments[this.activePlayer].lanes[this.activeRow].isAvailable();
      if(available) {
         this.activeRow = 0;
      }

      int cell;
      if(nearEnd) {
         // Near the end the focus goes to the second-to-last segment, which needs segmentCount of
         // at least 2.
         cell = this.board.segmentCount - 2;
      } else {
         cell = 6;
      }

      this.activeRow = 1;
      if(available) {
         this.activeRow = 0;
      }

      this.focusCell(cell);
      Board sprite = this.activeSprite;
      int index = this.activeIndex;
      if(sprite.headings[index] == 3) {
         this.dropColumn = 5;
      } else {
         this.dropColumn = 2;
      }

   }

   /**
    * Odd segments use side 1 headings and even segments use side 0.
    */
   private int classifyMove(int segment) {
      int side = (segment & 1) != 0 ? 1 : 0;
      if(this.activeSprite.headings[side] == 3 && this.dropColumn == 5 || this.activeSprite.headings[side] == 11 && this.dropColumn == 2) {
         return !this.board.segments[segment].lanes[1].isAvailable()?1:(this.activeSprite.isMirrored(side) || this.dropColumn == 2)?2:0;
      } else if(!this.activeSprite.isMirrored(side)) {
         return this.board.segments[segment].lanes[0].isAvailable()?1:0;
      } else {
         return this.board.segments[segment].lanes[2].isAvailable()?1:2;
      }
   }

   private int classifyPosition(int position) {
      boolean mirrored = this.activeSprite.isMirrored(this.activeIndex);
      // While scrolling down the result is always 3; otherwise mirroring, dropColumn 5 and
      // position 1 or 3 each swap the result between 1 and 2.
      return this.scrollDown()?3:(mirrored?(position != 1 && position != 3?(this.dropColumn == 5?2:1):(this.dropColumn == 5?1:2)):(position != 1 && position != 3?(this.dropColumn == 5?1:2):(this.dropColumn == 5?2:1)));
   }

   protected final Board createMenu(int menuId, int arg) {
      switch(menuId) {
         case 11:
         case 41:
            this.beginMenu(menuId, -2, this.getText(25, this.helpText, 0), -2, arg, this.buttonB, this.backCommand);
            this.addMenuItem(menuId, 0, this.getText(9, this.helpText, 0), null, 12);
            this.addMenuItem(menuId, 1, this.getText(8, this.helpText, 0), null, 13);
            this.addMenuItem(menuId, 2, this.getText(10, this.helpText, 0), null, 14);
            if (menuId == 11) {
               this.addMenuItem(menuId, 3, this.getText(13, this.helpText, 0), null, 15);
            }
            return this.finishMenu();
         case 12:
         case 14: {
            int hintId;
            int labelId;
            if (menuId != 12) {
               hintId = 10;
               labelId = 11;
            } else {
               hintId = 9;
               labelId = 12;
            }
            return this.buildPrompt(menuId, hintId, this.helpText, labelId, null, arg);
         }
         case 13: {
            char[][] extra = new char[2][];
            extra[0] = (char[]) this.cancelLabel;
            return this.buildPrompt(menuId, 8, this.helpText, 52, extra, arg);
         }
         case 15: {
            char[][] extra = {this.summaryText, this.hudText, this.hudLabel};
            return this.buildPrompt(15, 13, this.helpText, 14, extra, arg);
         }
         default:
            return null;
      }
   }

   public final void releaseResources() {
        int menuType = this.getMenuType();

        switch (menuType) {
            case 9:
            case 10:
            case 11:
                if (menuType == 9) {
                    this.activeSprite = null;
                }

                // Type 10 skips the release and reaches only the shared bonus and splash step
                // below.
                if (menuType == 9 || menuType == 11) {
                    if (Resources.levelData != null) {
                        Resources.levelData = null;
                    }

                    if (Resources.background != null) {
                        Resources.background.release();
                        Resources.background = null;
                    }

                    if (Resources.scenery != null) {
                        Resources.scenery.release();
                        Resources.scenery = null;
                    }

                    if (Resources.groundLayer != null) {
                        Resources.groundLayer.release();
                        Resources.groundLayer = null;
                    }

                    if (Resources.skyLayer != null) {
                        Resources.skyLayer.release();
                        Resources.skyLayer = null;
                    }

                    if (Resources.propsSheet != null) {
                        Resources.propsSheet.release();
                        Resources.propsSheet = null;
                    }

                    if (Resources.effectsSheet != null) {
                        Resources.effectsSheet.release();
                        Resources.effectsSheet = null;
                    }

                    if (Resources.playerSheet != null) {
                        Resources.playerSheet.release();
                        Resources.playerSheet = null;
                    }

                    if (Resources.rivalSheet != null) {
                        Resources.rivalSheet.release();
                        Resources.rivalSheet = null;
                    }

                    if (Resources.shadowSheet != null) {
                        Resources.shadowSheet.release();
                        Resources.shadowSheet = null;
                    }

                    if (Resources.obstacleSheet != null) {
                        Resources.obstacleSheet.release();
                        Resources.obstacleSheet = null;
                    }

                    if (Resources.pickupSheet != null) {
                        Resources.pickupSheet.release();
                        Resources.pickupSheet = null;
                    }

                    if (Resources.hudSheet != null) {
                        Resources.hudSheet.release();
                        Resources.hudSheet = null;
                    }

                    if (Resources.digitsSheet != null) {
                        Resources.digitsSheet.release();
                        Resources.digitsSheet = null;
                    }

                    if (Resources.iconSheet != null) {
                        Resources.iconSheet.release();
                        Resources.iconSheet = null;
                    }

                    if (Resources.arrowSheet != null) {
                        Resources.arrowSheet.release();
                        Resources.arrowSheet = null;
                    }

                    if (Resources.markerSheet != null) {
                        Resources.markerSheet.release();
                        Resources.markerSheet = null;
                    }

                    if (Resources.frameSheet != null) {
                        Resources.frameSheet.release();
                        Resources.frameSheet = null;
                    }

                    if (Resources.bigBangFrames != null) {
                        // Assumes bigBangFrames holds at least 4 entries; a shorter array throws
                        // here.
                        for(int bigBangIndex = 0; bigBangIndex < 4; ++bigBangIndex) {
                           if(Resources.bigBangFrames[bigBangIndex] != null) {
                              Resources.bigBangFrames[bigBangIndex].release();
                              Resources.bigBangFrames[bigBangIndex] = null;
                           }
                        }

                        Resources.bigBangFrames = null;
                    }

                    if (Resources.splashSheet != null) {
                        Resources.splashSheet.release();
                        Resources.splashSheet = null;
                    }

                    // Requested only after every sheet reference has been dropped, so the freed
                    // images can be collected.
                    System.gc();
                }
            // Menu types 9, 10 and 11 fall through into this case, so the pending bonus is folded
            // in and the splash opens after any resource release.
            case 8:
                if (this.bonusTotal > 0) {
                    // Blends bonus toward 1.0 (65536 in 16.16 fixed point) by the share of queued
                    // events already consumed, (loadTimer - bonusTotal) / loadTimer; e.g. bonus 0,
                    // loadTimer 4, bonusTotal 1 adds 0.75 (49152).
                    this.bonus += Board.fixedDiv(Board.fixedMul(65536 - this.bonus, this.loadTimer - this.bonusTotal << 16), this.loadTimer << 16);
                    this.hasHeader = true;
                    this.bonusTotal = 0;
                }

                this.openSplash();
        }

        // Runs for every menu type, including those handled by the switch above; menu type 5 only
        // counts for choices 1, 3 or 4.
        if (menuType == 2 || menuType == 5 && (this.menuChoice == 4 || this.menuChoice == 3 || this.menuChoice == 1)) {
            this.bulletLimit = this.menuChoice;
            this.pushValue(14);
        }

    }

   private void applyDirection(int page) {
      this.pageSize = page;
      if(page == 0) {
         int target = this.activeSprite.headings[2];
         int current = this.activeSprite.headings[this.activeIndex];
         this.distance = 0;
         if(target != current) {
            // Headings take 16 steps, so a raw gap over 8 becomes the shorter one the other way
            // round, e.g. 3 to 14 gives 11, then 5.
            this.distance = Math.abs(target - current);
            // Direction comes from the sign of turnDelta, not from which heading is larger.
            this.turnKey = 18;
            if(this.turnDelta > 0) {
               this.turnKey = 17;
            }

            // Headings wrap after 16 steps; take the shorter way round
            if(this.distance > 8) {
               this.distance = 16 - this.distance;
            }
         }
      }

   }

   private void updateBranches(boolean mirrored, boolean shifted) {
      boolean[] prevLanes = new boolean[]{true, true, true};
      boolean[] nextLanes = new boolean[]{false, false, false};
      int inset;
      if(!shifted) {
         inset = 0;
      } else {
         inset = 65536;
      }

      // The first and last segments use all-true and all-false neighbour defaults.
      if(this.activePlayer > 0) {
         prevLanes = this.board.segments[this.activePlayer - 1].laneFlags;
      }

      if(this.activePlayer < this.board.segmentCount - 1) {
         nextLanes = this.board.segments[this.activePlayer + 1].laneFlags;
      }

      if(!mirrored) {
         // Bounds are 16.16 fixed point; 1376256 is 21.0 and 458752 is 7.0, and a shifted bound is
         // pulled in by 1.0.
         this.boundsBox[2] = 1376256 - inset;
         this.boundsBox[3] = inset - 1376256;
         // An outer lane edge opens to the full width only when both neighbours have that lane, or
         // the next one does while shifted; otherwise it stays at the narrow 7.0 bound.
         if(prevLanes[0] && nextLanes[0] || nextLanes[0] && shifted) {
            this.boundsBox[0] = this.boundsBox[3];
         } else {
            this.boundsBox[0] = inset - 458752;
         }

         if(prevLanes[2] && nextLanes[2] || nextLanes[2] && shifted) {
            this.boundsBox[1] = this.boundsBox[2];
         } else {
            this.boundsBox[1] = 458752 - inset;
         }
      }

      if(mirrored) {
         this.boundsBox[0] = inset - 1376256;
         this.boundsBox[1] = 1376256 - inset;
         if(prevLanes[0] && nextLanes[0] || nextLanes[0] && shifted) {
            this.boundsBox[3] = this.boundsBox[0];
         } else {
            this.boundsBox[3] = inset - 458752;
         }

         if(prevLanes[2] && nextLanes[2] || nextLanes[2] && shifted) {
            this.boundsBox[2] = this.boundsBox[1];
         } else {
            this.boundsBox[2] = 458752 - inset;
         }
      }

   }

    // Clips each segment against the rectangle and reports whether any part of one lies inside it
    private static final boolean segmentsCross(int left, int right, int bottom, int top, int[] xs, int[] ys) {
      int length = xs.length;
      boolean crosses = false;

      for(int index = 0; index < length; ++index) {
         int x1 = xs[index];
         int y1 = ys[index];
         // Points are read in pairs, so xs and ys must have equal, even length; an odd length
         // reads past the end.
         ++index;
         int x2 = xs[index];
         int y2 = ys[index];
         ++index;
         int code1 = regionCode(x1, y1, left, right, top, bottom);
         int code2 = regionCode(x2, y2, left, right, top, bottom);
         // Accepted as soon as either end lies inside; this is the same as at least one outcode
         // being zero.
         if(code1 == 0 && code2 == 0 || code1 == 0 && code2 != 0 || code1 != 0 && code2 == 0) {
            crosses = true;
            break;
         }

         // Both ends outside on the same side; the loop stops here instead of testing later
         // segments, so a later crossing segment can still be missed.
         if((code1 & code2) != 0) {
            break;
         }

         if(x1 != x2) {
            if(y1 != y2) {
               // Slope is in 16.16 fixed point, which Board.fixedMul and fixedDiv expect; only
               // computed when the segment is neither vertical nor horizontal, so neither division
               // can be by zero.
               int slope = Board.fixedDiv(y2 - y1, x2 - x1);
               if(code1 != 0) {
                  if((code1 & 1) == 1) {
                     y1 = Board.fixedMul(slope, left - x2) + y2;
                     x1 = left;
                  } else if((code1 & 2) == 2) {
                     y1 = Board.fixedMul(slope, right - x2) + y2;
                     x1 = right;
                  } else if((code1 & 4) == 4) {
                     y1 = bottom;
                     x1 = Board.fixedDiv(bottom - y2, slope) + x2;
                  } else {
                     x1 = Board.fixedDiv(top - y2, slope) + x2;
                     y1 = top;
                  }
               }

               if(code2 != 0) {
                  if((code2 & 1) == 1) {
                     x2 = left;
                     y2 = Board.fixedMul(slope, left - x1) + y1;
                  } else if((code2 & 2) == 2) {
                     x2 = right;
                     y2 = Board.fixedMul(slope, right - x1) + y1;
                  } else if((code2 & 4) == 4) {
                     x2 = Board.fixedDiv(bottom - y1, slope) + x1;
                     y2 = bottom;
                  } else {
                     y2 = top;
                     x2 = Board.fixedDiv(top - y1, slope) + x1;
                  }
               }
            } else {
               if(code1 != 0) {
                  if((code1 & 1) == 1) {
                     x1 = left;
                  } else {
                     x1 = right;
                  }
               }

               if(code2 != 0) {
                  if((code2 & 1) == 1) {
                     x2 = left;
                  } else {
                     x2 = right;
                  }
               }
            }
         } else {
            if(code1 != 0) {
               if((code1 & 8) == 8) {
                  y1 = top;
               } else {
                  y1 = bottom;
               }
            }

            if(code2 != 0) {
               if((code2 & 8) == 8) {
                  y2 = top;
               } else {
                  y2 = bottom;
               }
            }
         }

         // After one clip step each end is recoded; one pass moves a point to a single edge only,
         // so a segment that still misses after that is treated as outside.
         code1 = regionCode(x1, y1, left, right, top, bottom);
         code2 = regionCode(x2, y2, left, right, top, bottom);
         if(code1 == 0 && code2 == 0 || code1 == 0 && code2 != 0 || code1 != 0 && code2 == 0) {
            crosses = true;
            break;
         }

         if((code1 & code2) != 0) {
            break;
         }
      }

      return crosses;
   }

   protected final int paintItems(Graphics g, Board lineFont, char[][] lines, int x, int y, int width, int start, int maxLines, boolean centered, int spacing) {
      int lineCount = lines.length;
      int drawn = 0;

      for(int index = start; index < lineCount && drawn < maxLines; ) {
         int lineX;
         if(centered) {
            lineX = lineFont.charsWidth(lines[index], lines[index].length);
            // Centering uses half the spare width, e.g. width 100 and text 40 indents by 30.
            lineX = x + (width - lineX >> 1);
         } else {
            lineX = x;
         }

         lineFont.drawChars(g, lines[index], lines[index].length, lineX, y, 20);
         ++index;
         ++drawn;
         y += lineFont.getHeight() + spacing;
      }

      return y;
   }

   // Outcode of a point: 1 left, 2 right, 4 below bottom, 8 above top
   private static final int regionCode(int x, int y, int left, int right, int top, int bottom) {
      int code = 0;
      if(x >= left) {
         if(x > right) {
            code = 2;
         }
      } else {
         code = 1;
      }

      // y increases downward here: top is the smaller value and bottom the larger.
      if(y <= bottom) {
         if(y < top) {
            code |= 8;
         }
      } else {
         code |= 4;
      }

      return code;
   }

    public final void handleEvent(Board source, int command, Object data) {
      int menuType = this.getMenuType();
      // Menu types 5, 6, 15 and 16 go to the command handler, 7 goes to the result handler, and
      // all others are ignored.
      if(menuType != 5 && menuType != 6 && menuType != 15 && menuType != 16) {
         if(menuType == 7) {
            this.handleResult(command, data);
         }
      } else {
         this.handleCommand(source, command, data);
      }

   }

    public final void paintTitle(Graphics g, char[] leftTitle, char[] rightTitle) {
        // Titles sit on the bottom line of a 128-pixel-wide, 128-pixel-tall area, with a 1-pixel
        // margin at each side.
        int textY = 128 - this.font.getHeight();
        g.setColor(16777215);

        if (leftTitle != null) {
            this.font.drawChars(g, leftTitle, leftTitle.length, 1, textY, 20);
        }

        if (rightTitle != null) {
            int rightX = 128 - this.font.charsWidth(rightTitle, rightTitle.length) - 1;
            this.font.drawChars(g, rightTitle, rightTitle.length, rightX, textY, 20);
        }

    }

   // Appends to a ring buffer that grows by 10 slots when full
   public final void enqueueEvent(int event) {
      this.hasHeader = false;
      // An empty queue starts over with a new 10-slot buffer and resets the running total in
      // loadTimer.
      if(this.bonusTotal == 0) {
         this.cursorPath = new int[10];
         this.cursorY = 0;
         this.loadTimer = 0;
      }

      int capacity = this.cursorPath.length;
      if(this.bonusTotal == capacity) {
         int[] grown = new int[capacity + 10];
         // Unrolls the ring so the oldest event lands at index 0: first the run from the read
         // position to the end, then the wrapped part before it.
         int tailLength = capacity - this.cursorY;
         System.arraycopy(this.cursorPath, this.cursorY, grown, 0, tailLength);
         System.arraycopy(this.cursorPath, 0, grown, tailLength, this.cursorY);
         this.cursorPath = grown;
         this.cursorY = 0;
         capacity += 10;
      }

      // Writes after the newest entry; e.g. capacity 10, cursorY 7, bonusTotal 5 stores at (7 + 5)
      // % 10 = 2.
      this.cursorPath[(this.cursorY + this.bonusTotal) % capacity] = event;
      ++this.bonusTotal;
      // loadTimer counts every event since the queue was last empty and never decreases here, so
      // it serves as the denominator in the bonus blend.
      ++this.loadTimer;
   }
}
