package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    public static boolean active = false;
    public static int advanceGrid;
    public static int tick;
    public static int cursorHeight;
    public static int drawLabels;
    public static int drawSprites;
    public static int logoWidth;
    public static int logoHeight;
    public static int counter;
    public static long lastTime;
    public static int level = 0;
    public static byte subState = 0;
    public static Image background;
    public static Image overlay;

    public static final int[] fireColors = {13312, 13312, 18688, 15104};
    public static final int[] bombColors = {5120, 5120, 8448, 5376};
    public static final int[] attackFrames = {8, 8, 8, 9, 7, 7, 7, 8};
    public static final int[] hitFrames = {0, 4, 8, 0, 16, 20, 0, 15, 9, 0, 1, 2};
    public static final int[] frameTable = {13, 11, 11, 17, 9, 14, 11, 12};

    public static final int floorY2 = Screen.height - 210;
    public static final int bottomY2 = Screen.height - 90;
    /**
     * Rows of 30 pixels that fit in bottomY2, capped at 5.
     */
    public static final int listRows = bottomY2 / 30 > 5 ? 5 : bottomY2 / 30;
    public static final int hudLeft = 114 + GameCanvas.rowHeight + 1;

    public static String[] texts;

    public static final short[][] animationTable = {{13, 12, 4, 5, 6, 7, 8}, {0, 1, 2, 3, 4}, {10, 11}, {9, 47},
            {14, 17, 15}, {25, 26}, {13, 9, 6, 8}};

    public static int scrollOffset = 0;
    public static int counterB = 0;
    public static short[] buffer;
    public static byte flipState;
    public static BitmapFont textRenderer;
    public static BitmapFont fontInfo;
    public static byte[] keyBytes = new byte[3];
    public static byte[] rowBufferB = new byte[3];
    public static byte[] rowBufferC = new byte[3];
    public static byte[] rowBufferD = new byte[3];

    public static Image backgroundImage;

    public Sprite impactSprite;
    public static int focusIndex = -1;
    public Sprite bumperSprite;
    public Sprite bonusSprite;
    // Hero animations, one per level
    public Sprite[] counterSetsTwo;
    public Sprite hudSprite;
    public Sprite[] arrowAnims;
    public Sprite bSprite;
    public Sprite birdSprite;
    public Sprite pickupSprite;
    public Sprite coinSprite;
    public Sprite gemSprite;
    public Sprite mSprite;
    public Sprite heartSprite;
    public Sprite bannerSprite;

    public static final int[] damageLevels = {5, 6, 8, 10};
    public static final int[] checkpointSteps = {3, 8, 15, 24};

    public boolean leftHeld = false;
    public boolean rightHeld = false;
    public boolean finalRun = false;
    // Fixed-point positions: value >> 8 is the pixel position
    public int scrollX = 10 * 256;
    public int scrollSpeed = 0;
    public int contactFlags = 0;
    public int currentFrame = 0;
    public int fireColor = -1;
    public int floorY = Screen.height - 2 << 8;

    public static int[] bossData;
    public static int[] effectData;
    public static int impactX;
    public static int impactY;
    public static int currentLevel;
    public static int frameCounter = 0;
    public static int baseScore;
    public static int bestMoves;
    public static int attemptsLeft;

    public int fireTimer = -1;
    public int effectType = -1;
    public int[] actorData;

    public static final byte cellSizeA = (byte) (Screen.width / 10);
    /**
     * Adds an eleventh column when the width is not an exact multiple of ten, so a partial cell
     * covers the right edge; with width 240 the cell is 24 and there are 10 columns, with width
     * 176 the cell is 17 and there are 11.
     */
    public static final byte colCountC = 10 * cellSizeA == Screen.width ? (byte) 10 : (byte) 11;
    public byte[] byteBuffer;

    private int[][] blocks;

    public static byte menuFlags = 0;
    public static byte menuMode = 0;
    public static int currentIndex = -1;
    public static byte attackPhase;
    public static byte attackOffset;
    public static int bonusA = 0;
    public static long animTime;

    private void drawScene(Graphics g) {
        switch (level) {
            case 1:
                g.setColor(0xFF9ECE0E);
                g.fillRect(0, 0, Screen.width, Screen.height);
                g.drawImage(overlay, advanceGrid, tick, Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
                g.setColor(0x000000);
                fillCircle(g, advanceGrid + 126 - 24, tick + cursorHeight, 24);
                g.drawLine(advanceGrid - counter, tick, advanceGrid + 126 + counter, tick);
                g.drawLine(advanceGrid - counter, tick + cursorHeight, advanceGrid + 126 + counter, tick + cursorHeight);
                g.drawLine(advanceGrid, tick - counter, advanceGrid, tick + cursorHeight + counter);
                g.drawLine(advanceGrid + 126, tick - counter, advanceGrid + 126, tick + cursorHeight + counter);
                break;
            case 3:
                g.setClip(0, 0, Screen.width, Screen.height);
                g.setColor(0x000000);
                int x, y, w, h;
                // Each counter value from 0 to 7 blacks out one band around the 126-pixel-wide box
                // at (advanceGrid, tick); any other value draws nothing.
                switch (counter) {
                    case 0:
                        x = 0;
                        y = tick + cursorHeight;
                        w = advanceGrid;
                        h = Screen.height - (tick + cursorHeight);
                        break;
                    case 1:
                        x = advanceGrid;
                        y = 0;
                        w = 126;
                        h = tick;
                        break;
                    case 2:
                        x = advanceGrid + 126;
                        y = tick + cursorHeight;
                        w = Screen.width - (advanceGrid + 126);
                        h = Screen.height - (tick + cursorHeight);
                        break;
                    case 3:
                        x = advanceGrid + 126;
                        y = 0;
                        w = Screen.width - (advanceGrid + 126);
                        h = tick;
                        break;
                    case 4:
                        x = 0;
                        y = tick;
                        w = advanceGrid;
                        h = cursorHeight;
                        break;
                    case 5:
                        x = advanceGrid;
                        y = tick + cursorHeight;
                        w = 126;
                        h = Screen.height - (tick + cursorHeight);
                        break;
                    case 6:
                        x = 0;
                        y = 0;
                        w = 126;
                        h = tick;
                        break;
                    case 7:
                        x = advanceGrid + 126;
                        y = tick;
                        w = Screen.width - (advanceGrid + 126);
                        h = cursorHeight;
                        break;
                    default:
                        return;
                }
                g.fillRect(x, y, w, h);
                break;
            case 4:
                g.setColor(0x000000);
                drawGrid(g, advanceGrid, tick, overlay.getWidth(), cursorHeight);
                break;
            case 5:
                g.setColor(0x000000);
                g.drawImage(background, drawLabels, drawSprites, Graphics.TOP | Graphics.LEFT);
                drawGrid(g, drawLabels, drawSprites, logoWidth, logoHeight);
                break;
            case 6:
                g.setColor(0x000000);
                g.drawImage(background, drawLabels, drawSprites, Graphics.LEFT | Graphics.TOP);
                break;
        }
    }

    // Loads the current row's animation state from the row tables
    private static void selectBuffer() {
        // Row type 0 builds its options at runtime; any other value indexes animationTable, so
        // keyBytes values must stay below its length of 7.
        buffer = keyBytes[currentIndex] == 0 ? buildMenuOptions() : animationTable[keyBytes[currentIndex]];
        menuMode = keyBytes[currentIndex];
        menuFlags = rowBufferB[currentIndex];
        flipState = rowBufferC[currentIndex];
        // The high nibble of rowBufferD is the scroll offset and the low nibble is counterB; the
        // shift is signed, so a byte with its top bit set gives a negative offset.
        scrollOffset = rowBufferD[currentIndex] >> 4;
        counterB = rowBufferD[currentIndex] & 0xF;
    }

    // Plays the contact animation while flag 4 is set; returns whether it drew
    private boolean drawContact(Graphics g, int yOffset) {
        // Picks the hero variant from the current fire color: 1 for this level's fire color, 2 for
        // its bomb color, 0 otherwise; with both tables indexed by currentLevel, it must stay
        // within 0 to 3.
        int bombBonus = fireColor == fireColors[currentLevel] ? 1 : fireColor == bombColors[currentLevel] ? 2 : 0;
        if ((contactFlags & 4) != 0) {
            int base = currentLevel != 3 ? 3 : 0;
            // The non-looping draw returns -1 once the animation ends, which clears flag 4 so the
            // normal frame shows again on later calls.
            if (-1 == counterSetsTwo[currentLevel].drawAnimation(g, base + bombBonus, currentFrame, scrollX >> 8,
                    (floorY >> 8) + yOffset, (byte) 0, false)) {
                contactFlags &= ~4;
            }
            return true;
        }
        return false;
    }

    private static void updateAttackOffset() {
        // Levels 0 and 4 always use attack animation 6; other levels choose 6 or 7 at random.
        attackOffset = (byte) (6 + randomInt(0, currentLevel != 4 && currentLevel != 0 ? 1 : 0));
    }

    private void drawActor(Graphics g, int yOffset) {
        if (subState == 10) {
            if (-1 == counterSetsTwo[currentLevel].drawAnimation(g, attackOffset, currentFrame, scrollX >> 8, (floorY >> 8) + yOffset, (byte) 0, true)) {
                updateAttackOffset();
                currentFrame = 0;
            }
            return;
        }
        int bombBonus = (fireColor == fireColors[currentLevel]) ? 1 :
                (fireColor == bombColors[currentLevel]) ? 2 : 0;
        if (bombBonus == 2) {
            System.out.println("a");
        }

        int frame;

        if (attackPhase == 0) {
            // On level 3 the standing frame is always used, whatever movement keys are held.
            if ((!leftHeld && !rightHeld && !finalRun || currentLevel == 3)) {
                if (!drawContact(g, yOffset)) {
                    // hitFrames holds three entries per level, one for each bombBonus value.
                    counterSetsTwo[currentLevel].drawFrame(g, hitFrames[currentLevel * 3 + bombBonus], scrollX >> 8, (floorY >> 8) + yOffset, (byte) 0);
                }
            } else if (!drawContact(g, yOffset)) {
                counterSetsTwo[currentLevel].drawAnimation(g, bombBonus, currentFrame, scrollX >> 8,
                        (floorY >> 8) + yOffset, (byte) 0, true);
            }
            return;
        } else if (attackPhase == 1) {
            // attackFrames holds four entries per level starting at level 2, so attackPhase 1 and
            // 2 assume currentLevel is 2 or 3; the fourth entry is the looping frame used in phase
            // 2.
            frame = attackFrames[(currentLevel - 2) * 4 + bombBonus];
            if (-1 == counterSetsTwo[currentLevel].drawAnimation(g, frame, currentFrame, scrollX >> 8, (floorY >> 8) + yOffset, (byte) 0, false)) {
                // Phase 1 plays once and hands over to phase 2 when the animation ends.
                attackPhase = 2;
            }
        } else if (attackPhase == 2) {
            frame = attackFrames[(currentLevel - 2) * 4 + 3];
            counterSetsTwo[currentLevel].drawAnimation(g, frame, animTime, scrollX >> 8,
                    (floorY >> 8) + yOffset, (byte) 0, true);
            counterSetsTwo[currentLevel].drawAnimation(g, bombBonus, currentFrame, scrollSpeed >> 8,
                    (floorY >> 8) + yOffset, (byte) 0, true);
        }
    }

    /** Draws the blocks; each one plays its animation once, then stays on its final frame. */
    private void drawBlocks(Graphics g, int yOffset) {
        for (int i = 0; i < blocks.length; i++) {
            int mirror = (blocks[i][4] == 0) ? 0 : 1;
            // Mirrored blocks are drawn 2816 fixed-point units (11 pixels) to the right, but the
            // final-frame draw below uses the unshifted x.
            int atX = ((blocks[i][4] == 0) ? blocks[i][0] : blocks[i][0] + 1536 + 1280) >> 8;
            bumperSprite.selectVariant(currentLevel);

            // Column 5 marks a block whose one-shot animation has finished; column 6 holds its
            // animation timer.
            if (blocks[i][5] == 0) {
                if (-1 == bumperSprite.drawAnimation(g, 0, blocks[i][6], atX, yOffset + (blocks[i][1] >> 8), (byte) mirror, false)) {
                    blocks[i][5] = 1;
                }
            } else {
                bumperSprite.drawLastFrame(g, 0, blocks[i][0] >> 8, yOffset + (blocks[i][1] >> 8), (byte) mirror);
            }
        }

    }

    /** Draws the pop-up score labels. */
    private static void drawScores(Graphics g) {
        // effectData stores four ints per label: x, y, label type and one unused slot. Unknown
        // types draw an empty string.
        for (int i = 0; i < effectData.length; i += 4) {
            String label = new String("");

            switch (effectData[i + 2]) {
                case 2:
                    label = texts[38];            break;
                case 3:
                    label = texts[39];            break;
                case 4:
                    label = texts[40];            break;
                case 5: label = "X2";                               break;
                case 6: label = "X3";                               break;
                case 7: label = "X4";                               break;
                case 11:
                    label = texts[43];            break;
                case 20:
                    label = "10";                               break;
                case 30:
                    label = "20";                               break;
                case 40:
                    label = "30";                               break;
                case 50:
                    label = "40";                               break;
            }

            textRenderer.drawString(g, label, effectData[i + 0], effectData[i + 1], 3);

        }
    }

    // Entry 0 of bossData is the main item; further entries follow with a stride of 7
    private void drawItems(Graphics g) {
        // Slot 3 equal to 1 marks the item as visible, and items whose slot 5 reaches 250 are
        // hidden. Slot 2 chooses the sprite: -2 uses the level arrow, -1 the default arrow, others
        // use bSprite.
        if (bossData[3] == 1 && bossData[5] < 250) {
            if (bossData[2] == -2) {
                arrowAnims[currentLevel + 1].drawAnimation(g, 0, animTime, bossData[0] >> 8, bossData[1] >> 8, (byte) 0, true);
            } else if (bossData[2] == -1) {
                arrowAnims[0].drawAnimation(g, 0, animTime, bossData[0] >> 8, bossData[1] >> 8, (byte) 0, true);
            } else {
                bSprite.selectVariant(bossData[2] % 5);
                bSprite.drawAnimation(g, bossData[2], animTime, bossData[0] >> 8, bossData[1] >> 8, (byte) 0, true);
            }
        }
        // Slot 4 is the impact animation timer. When the impact animation ends at an explicit
        // impactX, it resets to 0 and clears the position; when it ends at the item, it resets to
        // -1 and shows the item.
        if (bossData[4] >= 0) {
            if (impactX != -1) {
                if (-1 == impactSprite.drawAnimation(g, 0, bossData[4], (impactX >> 8) + 10, (impactY >> 8) + 10, (byte) 0, false)) {
                    bossData[4] = 0;
                    impactX = -1;
                    impactY = -1;
                }
            } else if (-1 == impactSprite.drawAnimation(g, 0, bossData[4], (bossData[0] >> 8) + 10, (bossData[1] >> 8) + 10, (byte) 0, false)) {
                bossData[4] = -1;
                bossData[3] = 1;
            }
        }
        for (int i = 7; i < bossData.length; i += 7) {
            if (bossData[i + 3] == 1 && bossData[i + 5] < 250) {
                switch (bossData[i + 2]) {
                    case 0:
                        bonusSprite.drawFrame(g, 0, (bossData[i + 0] >> 8) + 10, (bossData[i + 1] >> 8) + 10, (byte) 0);
                        break;
                    case 1:
                        birdSprite.drawAnimation(g, 0, animTime, bossData[i + 0] >> 8, bossData[i + 1] >> 8, (byte) 0, true);
                        break;
                    case 2:
                        gemSprite.selectVariant(0);
                        gemSprite.drawAnimation(g, 0, animTime, bossData[i + 0] >> 8, bossData[i + 1] >> 8, (byte) 0, true);
                        break;
                    case 3:
                        coinSprite.drawAnimation(g, 0, animTime, bossData[i + 0] >> 8, bossData[i + 1] >> 8, (byte) 0, true);
                        break;
                    case 4:
                        pickupSprite.drawAnimation(g, 0, animTime, bossData[i + 0] >> 8, bossData[i + 1] >> 8, (byte) 0, true);
                        break;
                    case 5:
                        mSprite.selectVariant(0);
                        mSprite.drawAnimation(g, 0, animTime, bossData[i + 0] >> 8, bossData[i + 1] >> 8, (byte) 0, true);
                        break;
                    case 6:
                        mSprite.selectVariant(1);
                        mSprite.drawAnimation(g, 1, animTime, bossData[i + 0] >> 8, bossData[i + 1] >> 8, (byte) 0, true);
                        break;
                    case 7:
                        mSprite.selectVariant(2);
                        mSprite.drawAnimation(g, 2, animTime, bossData[i + 0] >> 8, bossData[i + 1] >> 8, (byte) 0, true);
                        break;
                    case 9:
                        heartSprite.drawAnimation(g, 0, animTime, bossData[i + 0] >> 8, bossData[i + 1] >> 8, (byte) 0, true);
                        break;
                    case 10:
                        if (-1 == bonusSprite.drawAnimation(g, 0, bossData[i + 4], (bossData[i + 0] >> 8) + 10, (bossData[i + 1] >> 8) + 10,
                                (byte) 0, false)) {
                            bossData[i + 3] = 0;
                        }
                        break;
                    case 11:
                        coinSprite.drawAnimation(g, 1, animTime, bossData[i + 0] >> 8, bossData[i + 1] >> 8, (byte) 0, true);
                        break;
                    case 12:
                        bannerSprite.drawFrame(g, 0, bossData[i + 0] >> 8, bossData[i + 1] >> 8, (byte) 0);
                        break;
                    default:
                        break;
                }
                // Types 10 and 12 play no impact overlay; type 10 hides itself once its own
                // animation ends.
                if (bossData[i + 4] >= 0 && bossData[i + 2] != 10 && bossData[i + 2] != 12) {
                    if (-1 == impactSprite.drawAnimation(g, 1, bossData[i + 4], bossData[i + 0] >> 8, bossData[i + 1] >> 8, (byte) 0, false)) {
                        bossData[i + 4] = -1;
                    } else {
                        System.out.println("[" + i + "]");
                    }
                }
            }
        }
    }

    private void drawHud(Graphics g) {

        g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        hudSprite.drawAnimation(g, 0, animTime, 8, 6, (byte) 0, true);

        // Bonus icon
        if (effectType != -1) {
            int bonusFrame = -1;

            switch (effectType) {
                case 2:
                    // fireTimer maps onto HUD frames 2 to 4: for example, 0 gives 2 and 3333 gives
                    // 3. A full 5000 gives 5, which the check below clamps to 4. The result is the
                    // same for every listed type.
                    bonusFrame = 2 + (fireTimer * 3) / 5000;
                    break;
                case 3:
                case 11:
                    bonusFrame = 2 + (fireTimer * 3) / 5000;
                    break;
                case 5:
                case 6:
                case 7:
                    bonusFrame = 2 + (fireTimer * 3) / 5000;
                    break;
            }

            // Clamp for a fireTimer of exactly 5000 or above 4999; larger values still pass
            // through unclamped.
            if (bonusFrame == 5) {
                bonusFrame--;
            }
            hudSprite.drawFrame(g, bonusFrame, 51, 3, (byte) 0);
        }

        // Score
        fontInfo.drawAligned(g, "" + (baseScore + bestMoves), 78, 7, 66, 14, 10);

        // Lives
        fontInfo.drawAligned(g, "X" + attemptsLeft, 27, 7,                     19, 14, 3);

        // s = index of the first item slot, p = frame of the item drawn in the current slot
        int s, p;
        // s is the value before the first slot's item index, taken from damageLevels for the arrow
        // kinds and from bossData[2] otherwise, so p starts at that item's HUD frame.
        if (bossData[2] == 0) {
            s = -1;
        } else {
            int[] arr = (bossData[2] == -2) ? damageLevels : (bossData[2] == -1) ? damageLevels : bossData;
            int idx = (bossData[2] == -2) ? currentLevel : (bossData[2] == -1) ? currentLevel : 2;
            s = arr[idx] - 1;
        }

        p = s + 5;
        int X = 174;

        // Draw the three item slots on the HUD
        for (int k = 0; k < 3; k++) {
            // Skips the frame of the item that is currently held, by jumping 15 frames ahead.
            if (p == bossData[2] + 5) {
                p += 15;
            }
            switch (k) {
                case 1:
                    X = 195 + bonusA;
                    break;
                case 2:
                    X = 217 + bonusA;
                    break;
                case 0:
                    X = 174 + bonusA;
                    break;
            }
            if (p - 5 == damageLevels[currentLevel]) {
                int cpIdx = 0;
                // On one step of every 25-frame cycle, the level's arrow is shown instead of the
                // default one.
                if (frameCounter % 25 == checkpointSteps[currentLevel]) {
                    cpIdx = currentLevel + 1;
                } else {
                    cpIdx = 0;
                }
                // Draws the second-to-last frame of the arrow animation, so each arrow animation
                // needs at least 2 frames.
                arrowAnims[cpIdx].drawFrame(g, arrowAnims[cpIdx].frames.length - 2, X, 14,  (byte) 0);
            } else if (p != 4 && (X != 217 || (X == 217 && p - 5 < damageLevels[currentLevel]))) {
                hudSprite.drawFrame(g, p, X, 14, (byte) 0);
            }
            p = s + 5 + k + 1;
        }
    }

    // Activates the first free actor slot (actorData[s+2] == 0); slots have a stride of 6
    private void startMoving() {
        for (int i = 0; i < actorData.length; i += 6) {
            if (actorData[i + 2] == 0) {
                // The cast to byte keeps only the low 8 bits of -focusIndex.
                actorData[i + 0] = (byte) -focusIndex;
                actorData[i + 1] = floorY2;
                actorData[i + 4] = 0;
                // Marking the slot active comes last, after its fields are set; then the method
                // returns so only one slot is taken.
                actorData[i + 2] = 1;
                return;
            }
        }
    }

    // Counts free actor slots (actorData[s+2] == 0) and returns whether at least 2 are free.
    private boolean hasSpareActors() {
        int counter = 0;
        for (int i = 0; i < actorData.length; i += 6) {
            if (actorData[i + 2] == 0) {
                counter++;
            }
        }
        // Two or more free slots are needed to report a spare.
        if (counter >= 2) {
            return true;
        }
        return false;
    }

    // Draws the cell grid; the last byte of byteBuffer is set to 1 once every cell is fully grown.
    private void drawCells(Graphics g, boolean grow) {
        int pink = 1;

        int x = 0, y = 0;
        g.setColor(0);

        // Rows are colCountC cells wide; the loop stops one short of the end because the last byte
        // of byteBuffer is the all-grown flag, not a cell.
        for (int cell = 0; cell < byteBuffer.length - 1; cell += colCountC) {
            x = 0;
            for (int i = 0; i < colCountC; i++) {
                if (byteBuffer[cell + i] > 0) {
                    if (grow) {
                        // Centers a growing square in its cell: with cellSizeA 24 and a size of
                        // 10, the square starts 7 pixels in on each side.
                        int growSize = (cellSizeA - byteBuffer[cell + i]) >> 1;
                        g.fillRect(x + growSize, y + growSize, byteBuffer[cell + i],
                                byteBuffer[cell + i]);
                        if (byteBuffer[cell + i] < cellSizeA) {
                            pink = 0;
                        }
                    } else {
                        // In the non-grow pass the stored value is read the other way round, as
                        // the amount already removed, so a value of 10 in a 24-pixel cell draws a
                        // 14-pixel square offset by 5.
                        g.fillRect(x + (byteBuffer[cell + i] >> 1), y + (byteBuffer[cell + i] >> 1),
                                (cellSizeA - byteBuffer[cell + i]),
                                (cellSizeA - byteBuffer[cell + i]));
                    }
                } else {
                    // A cell at zero or below keeps the flag from being set, and in the non-grow
                    // pass it is drawn as a full cell.
                    pink = 0;
                    if (!grow) {
                        g.fillRect(x, y, cellSizeA, cellSizeA);
                    }
                }
                x += cellSizeA;
            }
            y += cellSizeA;
        }

        // The flag is only ever set here, never cleared, so growCells keeps returning true once
        // every cell has reached cellSizeA in a grow pass.
        if (pink != 0) {
            byteBuffer[byteBuffer.length - 1] = 1;
        }

    }

    // Grows all cells by 1 pixel. Returns true once the last element == 1.
    private boolean growCells() {
        // Cells above zero grow by one and are capped at cellSizeA; cells at zero or below also
        // step up by one each call until they become positive.
        for (int i = 0; i < byteBuffer.length - 1; i++) {
            if (byteBuffer[i] > 0) {
                if (byteBuffer[i] >= cellSizeA) {
                    continue;
                }
                byteBuffer[i]++;
                if (byteBuffer[i] > cellSizeA) {
                    byteBuffer[i] = cellSizeA;
                }
            } else {
                byteBuffer[i]++;
            }
        }

        // The result depends on the flag written by drawCells, so growCells reports completion
        // only after a grow pass has drawn every cell at full size.
        if (byteBuffer[byteBuffer.length - 1] == 1) {
            return true;
        }
        return false;
    }
}
