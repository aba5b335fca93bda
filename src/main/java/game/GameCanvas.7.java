package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import z.playw.caveman.GameMIDlet;

public final class GameCanvas extends Canvas {
   public static boolean running = false;
   public static byte phase = 0;
   public static byte lives = -1;
   /**
    * Integer division truncates at each step, left to right. For width 240: 720 / 100 = 7, then 7
    * * 40 = 280, then 280 / 80 = 3.
    */
   public static final int MAX_SPEED = Display.width * 3 / 100 * 40 / 80;
   public static int advanceGrid;
   public static int tick;
   public static int drawLabels;
   public static int counter;
   public static long drawPending;
   public static int level = 0;
   public static byte subState = 0;
   public static byte nextSubState = -1;
   public static final int centerX = Display.width >> 1;
   public static final int[] frameFlags = new int[]{9728, 9728, 14336, 9984};
   public static final int[] leftOffsets = new int[]{1536, 1792, 1792, 1536};
   public static final int[] levelRightPad = new int[]{5888, 7168, 6656, 6144};
   public static final int[] pedalOffsetG = new int[]{2048, 2048, 0, 3328};
   public static final int[] bottomInsets = new int[]{2048, 3328, 6400, 3072};
   public static final int[] blockCounts = new int[]{13, 11, 11, 17, 9, 14, 11, 12};
   public static final int floorY2 = Display.height - 210;
   public static final int[] frameSizes = new int[]{30, 30, 50, 40};
   public static final int menuRows = GameCanvas.menuTopY / 30 > 5 ? 5 : GameCanvas.menuTopY / 30;
   public static final int panelRowsB = GameCanvas.panelYB / 30 > 5 ? 5 : GameCanvas.panelYB / 30;
   public static final int bottomY2 = Display.height - 90;
   public static final int hudLeft = 114 + GameCanvas.menuTopY + 1;
   public static final int bottomBarY = Display.height - 30;
   public static String[] texts;
   public static int scrollOffset = 0;
   public static int counterB = 0;
   public static short[] buffer;
   public static byte flipState;
   public static KeyDispatcher inputHelper;
   public static final int barY = Display.height - (Display.height >> 5) - 8;
   public static final int barWidth = Display.width - (Display.width >> 2) - 4;
   /**
    * Subtraction binds tighter than the shift, so this is (width - barWidth) / 2, which centres
    * the bar.
    */
   public static final int barX = Display.width - barWidth >> 1;
   public static final int barFillWidth = barWidth - 6;
   public static final int titleY = Display.height - 158;
   public Sprite[] characters;
   public static int focusIndex = -1;
   public Sprite fbSprite;
   public static final int cellWidth = Display.width / 27;
   public static final int cellHeight = Display.height / 27;
   public static final int cellGap = cellWidth - 3;
   public static final int cellInnerH = cellHeight - 3;
   public static final int cellHalf = cellGap >> 1;
   public static final int centerOffsetY = (Display.height >> 1) - (Display.height >> 4);
   public static final int[] checkpointSteps = new int[]{3, 8, 15, 24};
   public static int goalColumn = 3;
   public static int[] activeIndices;
   public static int extraHeight;
   public static int bannerOffset = 0;
   public static int selectedSlot = -1;
   public static int[] slotIndices = new int[]{-1, -1, -1, -1, -1};
   public boolean leftHeld = false;
   public boolean rightHeld = false;
   public int scrollX = 2560;
   public int scrollSpeed = 0;
   public int animStep = 0;
   public int fireColor = -1;
   /**
    * Subtraction binds tighter than the shift, so this is (height - 2) << 8. It is a y value in
    * 8.8 fixed point, like other positions that are shifted by 8 before drawing.
    */
   public int floorY = Display.height - 2 << 8;
   public static int comboCount = 0;
   public static int[] bossData;
   public static int comboTimer = -1;
   public static int comboCount2 = 0;
   public static int comboScore = 0;
   public static int currentLevel;
   public static int bounceOffset = 0;
   public static int baseScore;
   public static int bestMoves;
   public static int attemptsLeft;
   public int idleTimer;
   public int holdTimer = -1;
   public int[] actorData;
   public int[] anchorPoints;
   public int bossXFixed;
   public boolean hasTarget = false;
   private int[][] blocks;
   public static int animTimer;
   public static int currentIndex = -1;
   public static byte attackPhase;
   public static int scrollY = 0;
   public int pauseFrames = 0;
   private static int lastKey = -1;
   public boolean dirty;
   private static int slideMax;
   private int fieldA = -1;
   private int fieldB = 1;
   private int fieldC = 2;
   /**
    * Fields initialise in declaration order, so fieldA already holds -1 here.
    */
   private int currentMode = this.fieldA;
   public static int lastSlot = -1;
   public static int[] bonusPoints;
   public static long animTime;
   public static long activeTime;

   /**
    * Menu navigation applies only while subState is 2 or 6. counterB is the highlighted row and
    * scrollOffset is the first visible row.
    */
   private void scrollMenu(char key) {
      if(subState == 2 || subState == 6) {
         switch(key) {
         case 1:
            if(currentIndex >= 0) {
               releaseSlot();
               --currentIndex;
            }
            break;
         case 2:
            this.onCommand(buffer[counterB]);
            break;
         case 5:
            // The cursor moves up but never below 0. When it reaches the top visible row, the
            // window scrolls up by one, also never below 0.
            counterB = counterB - 1 >= 0?counterB - 1:0;
            if(counterB == scrollOffset) {
               scrollOffset = scrollOffset - 1 >= 0?scrollOffset - 1:0;
            }
            break;
         case 6:
            // The cursor moves down but never past buffer.length - 1. When it reaches the last
            // visible row, the window scrolls down until it shows the final cnt rows. For example,
            // with buffer.length 10 and cnt 5, scrollOffset stops at 5.
            counterB = counterB + 1 < buffer.length?counterB + 1:buffer.length - 1;
            // The number of visible rows depends on flipState: menuRows when flipState is not -1,
            // otherwise panelRowsB.
            int cnt = flipState != -1?menuRows:panelRowsB;
            if(counterB == scrollOffset + cnt - 1) {
               scrollOffset = scrollOffset + 1 <= buffer.length - cnt?scrollOffset + 1:buffer.length - cnt;
            }
         }

      }
   }

   public final void keyPressed(int keyCode) {
      if(inputHelper == null) {
         return;
      }
      inputHelper.press(keyCode);
   }

   public final void keyReleased(int keyCode) {
      if(inputHelper == null) {
         return;
      }
      inputHelper.release(keyCode);
   }

   /**
    * Each call takes one queued key. State 0 is a fresh press: it goes to cheat matching and
    * handleKey. State 1 is a release: it clears the held flags and returns currentMode to fieldA.
    * Either way the state is then set to -100, so the same event is never handled twice.
    */
   private void processKeyQueue() {
      if(inputHelper == null) {
         return;
      }else {
         char key = inputHelper.nextKey();
         if(inputHelper.state == 0) {
            this.matchCheatCode(key);
         }
         
         switch(inputHelper.state) {
         case 0:
            handleKey(key);
            inputHelper.state = -100;
            break;
         case 1:
            inputHelper.state = -100;
            leftHeld = false;
            rightHeld = false;
            currentMode = fieldA;
            break;
         }
      }
   }

   private void beginRound() {
      subState = 4;
      fireColor = frameFlags[currentLevel];

      if(attemptsLeft > goalColumn - 1) {
         resetRound();
      }

      // Records in state 2 move on one column and become state 1. A record already at goalColumn -
      // 2 becomes state 3 instead.
      for(int i = 0; i < actorData.length; i += 6) {
         if(actorData[i + 2] == 2) {
            if(actorData[i + 4] == goalColumn - 2) {
               actorData[i + 2] = 3;
            } else {
               actorData[i + 2] = 1;
               ++actorData[i + 4];
            }
         }
      }
   }

   /**
    * Digit characters '2', '8', '4', '6' and '5' are folded into the codes 5, 6, 3, 4 and 2. The
    * code 0 also becomes 2. Later checks can therefore compare against the small codes only.
    */
   private void handleKey(char key) {
      if(key == 50) {
         key = 5;
      } else if(key == 56) {
         key = 6;
      } else if(key == 52) {
         key = 3;
      } else if(key == 54) {
         key = 4;
      } else if(key == 53 || key == 0) {
         key = 2;
      }

      switch(phase) {
      case 1:
         this.scrollMenu(key);
         break;
      case 2:
         switch(subState) {
         case 2:
            extraHeight = 0;
            subState = 3;
            break;
         case 4:
            if(holdTimer > 0) {
               if(holdTimer > 1000) {
                  holdTimer = -1;
               }
            } else {
               this.onCommand(key);
            }
            break;
         case 8:
            if(key == 2) {
               beginRound();
            }
            break;
         case 14:
         case 15:
         case 16:
            startResult();
            break;
         case 17:
         case 18:
         case 19:
            this.startLevel();
         }
         break;
      case 4:
         switch(subState) {
         case 1:
            if(key == 5) {
               currentMode = fieldB;
               return;
            }

            if(key == 6) {
               currentMode = fieldC;
            } else if(key == 2) {
               lastKey = -1;

               if(attemptsLeft == 0) {
                  phase = 5;
                  RecordStore.record(activeTime, bounceOffset + 1, 1, 0);
                  activeTime = 0;
                  GameMIDlet.notifyState("s");
                  if(GameMIDlet.enabled) {
                     lives = 7;
                     nextSubState = 0;
                  } else {
                     lives = 1;
                     nextSubState = 4;
                     this.setMenuState((byte)0, (byte)2, (byte)-1);
                     initGrid(true);
                     selectedSlot = slotIndices[0];
                  }
               } else {
                  phase = 5;
                  lives = 2;
                  nextSubState = 1;
                  extraHeight = centerOffsetY >> 1;
                  initGrid(true);
               }
            }
         }
         break;
      case 6:
         switch(subState) {
         case 4:
            baseScore += bonusPoints[0] + bonusPoints[1] + bonusPoints[2];
            bestMoves = 0;
            comboCount = 0;
            if(attemptsLeft != 0) {
               RecordStore.record(activeTime, 0, 0, 0);
               activeTime = 0;
            }

            if(bounceOffset % 25 == checkpointSteps[currentLevel] && currentLevel == 3) {
               phase = 5;
               lives = 8;
               nextSubState = 0;
            } else if(bounceOffset % 25 == checkpointSteps[currentLevel]) {
               ++bounceOffset;
               ++currentLevel;
               phase = 3;
               subState = 1;
            } else if(bounceOffset % 25 == checkpointSteps[currentLevel] - 1) {
               ++bounceOffset;
               this.loadInvaderSprite();
               initBubbles();
               phase = 5;
               lives = 4;
               nextSubState = 0;
            } else {
               ++bounceOffset;
               phase = 5;
               lives = 2;
               nextSubState = 1;
               extraHeight = centerOffsetY >> 1;
               initGrid(true);
            }

            if(attemptsLeft > 0) {
               saveState();
            }
            break;
         case 1:
         case 2:
         case 3:
            subState = 4;
         }
      // Phase 6 has no break of its own and falls through to this break.
      case 3:
      case 5:
      case 7:
      default:
         break;
      case 8:
         switch(subState) {
         case 2:
            GameCanvas target;
            int mode;
            if(key == 5) {
               target = this;
               mode = fieldB;
            } else if(key == 6) {
               target = this;
               mode = fieldC;
            } else {
               if(key != 2 && key != 0 && key != 53) {
                  break;
               }

               bannerOffset = 0;
               target = this;
               // This stores 53, the same value as the character '5'.
               mode = 51 + 2;
            }

            target.currentMode = mode;
         default:
         }
      }

   }

   /**
    * level works as a loading step counter. Each case waits on a time gap or a counter before
    * advanceSubState moves on by one. Case 7 ends loading and switches to the menu phase.
    */
   private void runSubState() {
      switch(level) {
      case 0:
         loadImages();
         advanceSubState();
         break;
      case 1:
         if(animTime - drawPending > 1000L) {
            advanceSubState();
         }
         break;
      case 2:
         counter += MAX_SPEED;
         // The counter must pass both advanceGrid and tick before moving on. It restarts at 0 for
         // the next use.
         if(counter > advanceGrid && counter > tick) {
            advanceSubState();
            counter = 0;
         }
         break;
      case 3:
         // Eight steps, each at least 100 ms apart. The final advance waits another 100 ms after
         // the last step.
         if(animTime - drawPending > 100L && counter < 8) {
            ++counter;
            drawPending = animTime;
         }
         if(counter >= 8 && animTime - drawPending > 100L) {
            advanceSubState();
         }
         break;
      case 4:
         if(animTime - drawPending > 100L) {
            advanceSubState();
         }
         break;
      case 5:
         if(animTime - drawPending > 100L) {
            advanceSubState();
         }
         break;
      case 6:
         if(animTime - drawPending > 100L) {
            advanceSubState();
         }
         break;
      case 7:
         unloadImages();
         initArrays();
         phase = 1;
         subState = 5;
         loadTexts();
         nextSubState = 2;
         setMenuState((byte)2, (byte)2, (byte)9);
         break;
      }
   }

   /**
    * This stamps the time so the next step's delay is measured from now.
    */
   private static void advanceSubState() {
      drawPending = animTime;
      ++level;
   }

   /**
    * All eight vertices start at the same point (x, y). The ten edges fix which vertices are
    * joined. The shape is created invisible.
    */
   private static Actor createShape(int x, int y, int id) {
      Actor shape = new Actor(-4, id);
      Vertex[] vertices = new Vertex[]{new Vertex(0, 0 + x, 0 + y), new Vertex(1, 0 + x, 0 + y), new Vertex(2, 0 + x, 0 + y), new Vertex(3, 0 + x, 0 + y), new Vertex(4, 0 + x, 0 + y), new Vertex(5, 0 + x, 0 + y), new Vertex(6, 0 + x, 0 + y), new Vertex(7, 0 + x, 0 + y)};
      shape.vertices = vertices;
      Edge[] edges = new Edge[]{new Edge(vertices[0], vertices[1]), new Edge(vertices[1], vertices[2]), new Edge(vertices[2], vertices[3]), new Edge(vertices[1], vertices[4]), new Edge(vertices[2], vertices[5]), new Edge(vertices[4], vertices[5]), new Edge(vertices[4], vertices[6]), new Edge(vertices[5], vertices[7]), new Edge(vertices[1], vertices[5]), new Edge(vertices[2], vertices[4])};

      shape.edges = edges;
      shape.visible = false;
      return shape;
   }

   /**
    * Each record holds five ints. The first two are percentages of screen width and height,
    * converted to 8.8 fixed point. For example, 50 on a width of 240 gives 120 << 8. Index 5
    * always starts at 1, and index 6 stays 0.
    */
   private void loadHitBoxes(String path) {
      byte[] data = ResourceLoader.getInstance().loadBytes(path);
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);

      try {
         blocks = new int[dis.readInt()][];

         for(int i = 0; i < blocks.length; ++i) {
            blocks[i] = new int[7];
            blocks[i][0] = dis.readInt() * Display.width / 100 << 8;
            blocks[i][1] = dis.readInt() * Display.height / 100 << 8;
            blocks[i][2] = dis.readInt();
            blocks[i][3] = dis.readInt();
            blocks[i][4] = dis.readInt();
            blocks[i][5] = 1;
            if(blocks[i][4] == 1) {
               // 2816 is 11 << 8, so records flagged 1 shift left by 11 pixels.
               blocks[i][0] -= 2816;
            }
         }
      } catch (IOException e) {
         // On a read error, the blocks already read stay in place and later rows stay null.
         e.printStackTrace();
      }

   }

   // Picks an enemy type at random, then puts it into the first free slot of bossData.
   private void chooseSpawn() {
      // Every continue goes back to the top. Once nType is set, control drops through to the slot
      // search. If a roll lands in no band, nType stays -1 and the roll is repeated.
      int nType = -1;

      int i;
      place:
      while(true) {
         pick:
         while(true) {
            int rand1;
            if(nType == -1) {
               rand1 = this.randomInRange(0, 99);
               // Type 1 is chosen 80% of the time without consulting the counters.
               if(rand1 < 80) {
                  nType = 1;
                  continue;
               }

               if(comboCount2 + comboScore == 3) {
                  nType = 1;
                  comboTimer = 0;
                  continue;
               }

               // bossData uses records of 7 ints, starting at index 7, so the first 7 ints are
               // never an enemy slot.
               for(i = 7; i < bossData.length; i += 7) {
                  if(bossData[i + 3] == 1 && bossData[i + 2] != 1) {
                     nType = 1;
                     break;
                  }
               }

               if(nType != -1) {
                  continue;
               }

               // The random pick is used only while both counters are below their limits.
               // Otherwise the side whose limit is not yet reached is forced.
               if(comboCount2 < 2 && comboScore < 1) {
                  rand1 = this.randomInRange(0, 1);
               } else {
                  rand1 = comboCount2 < 2?0:1;
               }

               int rand2;
               if(rand1 == 1) {
                  // At level 2 or above the range extends to 29, which opens the band for type 12.
                  if(currentLevel >= 2) {
                     rand2 = this.randomInRange(0, 29);
                  } else {
                     rand2 = this.randomInRange(0, 19);
                  }

                  ++comboScore;
                  if(rand2 < 10) {
                     nType = 0;
                     continue;
                  }

                  if(rand2 < 20) {
                     nType = 11;
                     continue;
                  }

                  if(rand2 < 30) {
                     nType = 12;
                     continue;
                  }
                  continue;
               }

               if(currentLevel >= 2) {
                  rand2 = this.randomInRange(0, 65);
               } else {
                  rand2 = this.randomInRange(0, 55);
               }

               ++comboCount2;
               if(rand2 < 15) {
                  nType = 2;
                  continue;
               }

               if(rand2 < 26) {
                  nType = 3;
                  continue;
               }

               if(rand2 < 39) {
                  nType = 5;
                  continue;
               }

               if(rand2 < 46) {
                  nType = 6;
                  continue;
               }

               if(rand2 < 51) {
                  nType = 7;
                  continue;
               }

               if(rand2 < 56) {
                  nType = 4;
                  continue;
               }

               if(rand2 < 66) {
                  nType = 9;
                  continue;
               }
               continue;
            }

            // This finds the first slot whose index 3 is 0. If every slot is taken, the method
            // returns without placing anything.
            i = 7;

            while(true) {
               if(i >= bossData.length) {
                  break place;
               }

               if(bossData[i + 3] == 0) {
                  placeEnemy(i, false);
                  if(nType == 12) {
                     // Type 12 starts above the screen, by one frame height, and is horizontally
                     // centred. Width << 7 is half the width in 8.8 fixed point.
                     bossData[i + 1] = -(this.fbSprite.getFrameHeight(0) << 8);
                     bossData[i + 0] = Display.width << 7;
                  }

                  bossData[i + 2] = nType;
                  break pick;
               }

               i += 7;
            }
         }

         return;
      }

   }

   private void updateHero() {
      if(anchorPoints != null) {
         if(anchorPoints[2] != 5) {
            // anchorPoints[5] grows by 40 per update. A negative value is a wait period, during
            // which the hero does not move.
            anchorPoints[5] += 40;
            if(anchorPoints[5] < 0) {
               return;
            }

            if(anchorPoints[2] == 5) {
               anchorPoints[2] = 1;
            }

            lastSlot = -1;
            switch(anchorPoints[2]) {
            case 1:
               // 768 is 3 pixels per update in 8.8 fixed point. lastSlot records the signed step.
               anchorPoints[0] -= 768;
               lastSlot = -768;
               if(anchorPoints[0] < (this.bossXFixed >> 1) + 2816) {
                  anchorPoints[2] = 2;
               }
            	
               break;
            case 2:
               anchorPoints[0] += 768;
               lastSlot =768;
               if(anchorPoints[0] > (Display.width << 8) - ((this.bossXFixed >> 1) + 2816) && (anchorPoints[5] < 10000 || anchorPoints[5] >= 10000 && this.hasTarget)) {
                  anchorPoints[2] = 1;
               }

               // Once fully off the right edge, the hero hides as state 5. It waits a random 20000
               // to 60000 units before returning.
               if(anchorPoints[0] > (Display.width << 8) + (this.bossXFixed >> 1)) {
                  anchorPoints[2] = 5;
                  anchorPoints[5] = -this.randomInRange(20000, 60000);
               }
               break;
            }

            anchorPoints[3] += 40;
            // An attack, state 3, starts only when there is a target and index 3 has reached 3000.
            if(this.hasTarget && anchorPoints[3] >= 3000) {
               anchorPoints[2] = 3;
               anchorPoints[3] = 0;
               this.hasTarget = false;

            }
         }
      }
   }

   private void drawHero(Graphics g, int yOffset) {
      if(anchorPoints != null) {
         if(anchorPoints[2] != 5) {
            switch(anchorPoints[2]) {
            case 1:
            case 2:
               // State 1 moves left and draws unflipped. State 2 draws flipped.
               int flip = anchorPoints[2] == 1?0:1;
               if(currentLevel >= 2) {
                  characters[currentLevel].drawFrame(g, 0, anchorPoints[0] >> 8, (anchorPoints[1] >> 8) + yOffset, (byte)flip);
               } else {
                  characters[currentLevel].drawAnimation(g, 0, animTime, anchorPoints[0] >> 8, (anchorPoints[1] >> 8) + yOffset, (byte)flip, true);
               }
               break;
            case 3:
               if(currentLevel >= 2) {
                  // A return value of -1 means the one-shot animation has ended, so the hero moves
                  // to state 4.
                  if(-1 == this.characters[currentLevel].drawAnimation(g, 0, anchorPoints[3], anchorPoints[0] >> 8, (anchorPoints[1] >> 8) + yOffset, (byte)1, false)) {
                     anchorPoints[2] = 4;
                  }
               } else if(-1 == this.characters[currentLevel].drawAnimation(g, 1, anchorPoints[3], anchorPoints[0] >> 8, (anchorPoints[1] >> 8) + yOffset, (byte)1, false)) {
                  anchorPoints[2] = 4;
               }
            }

         }
      }
   }

   private void checkCollision() {
      int left;
      int right;
      int top;
      if(attackPhase == 0) {
         for(int i = 7; i < bossData.length; i += 7) {
            if(bossData[i + 3] == 1 && bossData[i + 2] == 12) {
               // The player box is in 8.8 fixed point and built from per-level offsets. The width
               // comes from fireColor, which beginRound sets from frameFlags.
               left = this.scrollX + leftOffsets[currentLevel] + levelRightPad[currentLevel];
               right = left + this.fireColor;
               top = this.floorY - pedalOffsetG[currentLevel] - bottomInsets[currentLevel];
               int bottom = top + bottomInsets[currentLevel];
               int minX = bossData[i + 0] - this.fbSprite.getRadius(0);
               int maxX = bossData[i + 0] + this.fbSprite.getRadius(0);
               int minY = bossData[i + 1] - this.fbSprite.getRadius(0);
               int maxY = bossData[i + 1] + this.fbSprite.getRadius(0);
               // bounding boxes overlap
               if(maxY >= top && minY <= bottom && maxX >= left && minX <= right) {
                  attackPhase = 1;
                  this.animStep = 0;
                  // A hit starts attack phase 1 and resets its animation.
                  this.scrollSpeed = Display.width << 8;
               }
            }
         }
      }

   }

   private void randomizeObstacle() {
      this.idleTimer += 40;
      // This runs every 1000 units in phase 4 and every 3000 otherwise.
      if(this.idleTimer > (phase == 4?1000:3000)) {
         int last = this.actorData.length / 6 - 1;
         int slot = this.randomInRange(0, last) * 6;
         int tries;

         // Starting from a random 6-int record, the loop walks forward looking for state 2. tries
         // caps the walk, so it always ends.
         for(tries = 0; this.actorData[slot + 2] != 2 && tries < last; ++tries) {
            slot += 6;
            if(slot > last * 6) {
               slot -= last * 6;
            }
         }

         if(tries < last) {
            this.actorData[slot + 3] = 0;
            this.actorData[slot + 2] = 6;
         }

         this.idleTimer = 0;
      }

   }

   /**
    * fieldB lowers pauseFrames by 5 per call, down to 0. fieldC raises it toward slideMax. Both
    * happen only while dirty is set.
    */
   private void slideView() {
      if(this.currentMode == this.fieldB) {
         if(!this.dirty) {
            return;
         }

         this.pauseFrames -= 5;
         if(this.pauseFrames >= 0) {
            return;
         }

         this.pauseFrames = 0;
      } else {
         if(this.currentMode != this.fieldC || !this.dirty) {
            return;
         }

         this.pauseFrames += 5;
         if(this.pauseFrames < slideMax) {
            return;
         }

         this.pauseFrames = slideMax;
      }

   }

   private void startLevel() {
      int i = 1;

      for(int slot = 0; slot < this.actorData.length; slot += 6) {
         this.actorData[slot + 5] = this.randomInRange(0, 1);
         // Up to attemptsLeft records, and at most goalColumn - 1 of them, are set to state 2. The
         // walk stops at the record whose index 4 equals goalColumn - 2.
         if(i <= attemptsLeft && i <= goalColumn - 1) {
            this.actorData[slot + 2] = 2;
         } else {
            this.actorData[slot + 2] = 0;
         }

         ++i;
         this.actorData[slot + 1] = floorY2;
         if(this.actorData[slot + 4] == goalColumn - 2) {
            break;
         }
      }

      int k = activeIndices.length - 1;

      // Active records take positions from activeIndices in reverse order, so the last index goes
      // to the first active record.
      for(int slot = 0; slot < this.actorData.length; slot += 6) {
         if(this.actorData[slot + 2] == 2 && k >= 0) {
            this.actorData[slot + 0] = activeIndices[k];
            this.actorData[slot + 4] = k;
            --k;
         }
      }

      // This centres the player span horizontally. width << 7 is half the width in 8.8 fixed
      // point.
      this.scrollX = (Display.width<<7) - ((leftOffsets[currentLevel] + levelRightPad[currentLevel] * 2 + this.fireColor)>>1);
      subState = 8;
      animTimer = 0;
      phase = 2;
      scrollY = 0;
   }

   private void startResult() {
      initGrid(true);
      phase = 5;
      nextSubState = 0;
      lives = 6;
   }

   /**
    * This returns true only when attemptsLeft is greater than the number of records in state 1 or
    * 2.
    */
   private boolean hasFreeLane() {
      int count = 0;

      for(int slot = 0; slot < this.actorData.length; slot += 6) {
         if(this.actorData[slot + 2] == 2 || this.actorData[slot + 2] == 1) {
            ++count;
         }
      }

      if(attemptsLeft > count) {
         return true;
      } else {
         return false;
      }
   }


}
