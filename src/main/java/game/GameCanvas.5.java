package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.caveman.GameMIDlet;

public final class GameCanvas extends Canvas {
    public static boolean stateFlag = false;
    public static GameMIDlet midlet;
    public static byte phase = 0;
    public static int stateTimer;
    public static byte subState = 0;
    public static final int[] levelSizes = {9728, 9728, 14336, 9984};
    public static final int[] bonusSpriteSizes = {20, 27, 41, 23, 38, 26, 18, 47};
    public static final int[] actorOffsetsX = {11, 11, 9, 7, 5, 8, 17, 18};
    public static final int[] animIds = {10, 16, 10, 17, 20, 10, 10, 17};
    public static final int[] hopDelays = {14, 11, 11, 10, 10, 9, 13, 11};
    public static final int[] blockCounts = {13, 11, 11, 17, 9, 14, 11, 12};
    public static final int[] holdTimes = {13, 13, 13, 13, 13, 13, 13, 13};
    public static final int[] dropTimes = {11, 11, 10, 9, 9, 8, 12, 15};
    public static final int bottomBarYpos = Screen.height - 30;
    public static final int bottomBarTextXpos = Screen.width - 10;
    public static String[] quebrarLinhas;
    public static final String[] btnStr = {"OK", "ACCEPTER", "OK", "OK", "ACEPTAR"};
    public static TextRenderer textRenderer;
    public static final int kPrizeTitleY = Screen.height - 158;
    public static final int[] backgroundColors = {8697553, 1621747, 10926847, 10656483, 2490972};
    public static Image[] images;
    public static AnimatedImage[] animations;
    public AnimatedImage ship;
    public AnimatedImage points;
    public AnimatedImage[] arrowAnims;
    public AnimatedImage tmpLogo;
    public AnimatedImage fiel;
    public static final int[] bonusStages = {3, 8, 15, 24};
    public static int[] activeIndices;
    public static int comboCount = 0;
    public static int currentLevel;
    public static int bounceOffset = 0;
    public static int coins;
    public static int selectedMenu;
    public int[] actorData;
    /**
     * Ten columns only when ten cells fill the screen width exactly; otherwise one more column
     * covers the leftover pixels.
     */
    public static final byte maskColumns = GameCanvas.maskCellSize * 10 == Screen.width ? (byte) 10 : (byte) 11;
    /**
     * Same rule for rows: one extra row whenever the base rows do not fill the screen height
     * exactly.
     */
    public static final byte maskRows = (byte) (GameCanvas.baseMaskRows * GameCanvas.maskCellSize == Screen.height
            ? GameCanvas.baseMaskRows : GameCanvas.baseMaskRows + 1);
    public byte[] fadeMask;
    public Enemy[] enemies;
    public static int headerOffsetX = 0;
    public static int selectedButton = 0;
    public static int scrollY = 0;
    public int clippy = 0;
    private static int panelWidth;
    private static int lastKey = -1;
    private static final int panelHeight = Screen.height >> 1;
    private static final int textTop = GameCanvas.arrowAreaHeight * 2 + 5;
    private static final int upArrowY = GameCanvas.arrowAreaHeight + 5;
    private static final int downArrowY = panelHeight - 5 - GameCanvas.arrowAreaHeight;
    private static final int textAreaHeight = panelHeight - GameCanvas.textPaddingTotal;
    private static final int textMargin = Screen.width >> 5;
    public boolean hasVScroll;
    public int currentLine;
    public short[][] drawLuminosityAndQuantum;
    private static int maxClippy;
    private static int baseYOffset;
    public int currentText;
    public int cursorIndex = 0;
    public static final int frameX = Screen.width >> 5;
    public static final int xLines = frameX + GameCanvas.framePadding;
    public static final int boxWidth = Screen.width - frameX * 2;
    public static final int lineWidth = Screen.width - xLines * 2;
    public static int kTopBarHeight = Screen.width >> 5;
    public static int kBottomBarHeight = kTopBarHeight * 2;
    public static int kBarY;
    public static int baseY;
    public static int row1IconY = 45;
    public static int row2IconY = 75;
    public static int separatorY = 105;
    public static int animX = frameX + boxWidth - GameCanvas.framePadding;
    public static int bonusValue;
    public static int[] bonusPoints;
    public static long time;
    public static long activeTime;

    // Fills the mask diagonal by diagonal from the corners, mirrored into all four quadrants.
    private void buildFadeMask(boolean opening) {
        // Mask holds maskRows by maskColumns cells in row-major order plus one trailing cell that
        // is always 0.
        int count = 0;
        fadeMask = new byte[maskRows * maskColumns + 1];
        fadeMask[fadeMask.length - 1] = 0;
        // Halves round up, so an odd row or column count gives the middle line to both mirrored
        // halves; e.g. 11 columns give halfColumns 6.
        int halfRows = maskRows % 2 == 0 ? maskRows / 2 : maskRows / 2 + 1;
        int halfColumns = maskColumns % 2 == 0 ? maskColumns / 2 : maskColumns / 2 + 1;
        // The number of anti-diagonals across a halfRows by halfColumns quadrant; e.g. 8 rows and
        // 10 columns give 4 + 5 - 1 = 8.
        int diagonals = halfRows + halfColumns - 1;
        // Opening starts at level 0 and climbs one per diagonal, otherwise it starts at diagonals
        // and falls one per diagonal, so both directions cover the same range of levels.
        byte level = opening ? (byte) 0 : (byte) (1 * diagonals);
        for (int diagonal = 0; diagonal < diagonals; diagonal++) {
            // The starting column keeps the row index diagonal - column below halfRows, so no cell
            // outside the quadrant is written.
            for (int column = diagonal >= halfRows ? diagonal - halfRows + 1 : 0; diagonal - column >= 0
                    && column < halfColumns; column++) {
                // Each cell is written negated into all four corners at once; with an odd size the
                // middle row or column is written twice with the same value.
                fadeMask[(maskRows - 1 - (diagonal - column)) * maskColumns + column] = (byte) (-1 * level);
                fadeMask[(diagonal - column) * maskColumns + column] = (byte) (-1 * level);
                fadeMask[(maskRows - 1 - (diagonal - column)) * maskColumns + (maskColumns - 1) - column] = (byte) (-1 * level);
                fadeMask[(diagonal - column) * maskColumns + (maskColumns - 1) - column] = (byte) (-1 * level);
            }
            level += opening ? 1 : -1;
        }
    }

    public static void drawBackground(Graphics g2) {

        int levelIdx = currentLevel;

        g2.setColor(backgroundColors[levelIdx]);

        // The fill stops at the prize title line, shifted by scrollY, so the same scroll moves
        // both the fill and the image below.
        g2.fillRect(0, 0, Screen.width, kPrizeTitleY + scrollY);

        if (GameCanvas.images[levelIdx] != null) {

            // Anchor 36 is BOTTOM | LEFT, so the image hangs from the bottom edge and moves with
            // scrollY.
            g2.drawImage(GameCanvas.images[levelIdx], 0, Screen.height + scrollY, 36);

        }
    }

    private void drawHeader(Graphics g2) {
        int tmpX;

        if (phase != 8) {
            // This value is overwritten below when the layout is rebuilt; it is only used when
            // lastKey already holds a cached width.
            tmpX = activeIndices[activeIndices.length - 1] + ship.frameWidth(3) + textMargin;
            ship.frameHeight(3);
        } else {
            tmpX = headerOffsetX + 34 + 3;
        }
        int tmpY = 0;
        // Text layout is computed once and reset by setting lastKey back to -1.
        if (lastKey == -1) {
            clippy = 0;
            int arrowsDisplace = 0;
            if (phase == 8) {
                currentText = 56;
            } else if (selectedMenu == 0) {
                currentText = 32;
            } else {
                // Menu text is chosen by the position inside a 25-step cycle: the level's bonus
                // stage gives the level text, step 0 gives text 27. Any other step keeps the
                // previous currentText.
                if (bounceOffset % 25 == bonusStages[currentLevel]) {
                    currentText = 28 + currentLevel;
                    arrowsDisplace = bonusSpriteSizes[(currentLevel << 1) + 1];
                } else if (bounceOffset % 25 == 0) {
                    currentText = 27;
                    arrowsDisplace = 20;
                }
            }
            tmpX = activeIndices[activeIndices.length - 1] + ship.frameWidth(3) + textMargin;
            ship.frameHeight(3);
            panelWidth = Screen.width - textMargin - tmpX;
            // lastKey stores the wrap width, panel width less one sixteenth; e.g. 160 gives 150.
            // Being non-negative, it also marks the layout as cached.
            lastKey = panelWidth - (panelWidth >> 4);
            drawLuminosityAndQuantum = textRenderer.wrap(quebrarLinhas[currentText].toCharArray(), lastKey);
            // arrowsDisplace adds room below the text for the sprite drawn under it, so that
            // sprite counts toward the scroll range.
            int requiredHeight = drawLuminosityAndQuantum.length * (textRenderer.fontHeight + textRenderer.lineSpacing) + arrowsDisplace;
            currentLine = textAreaHeight / (textRenderer.fontHeight + textRenderer.lineSpacing);
            // maxClippy is the pixel scroll that brings the last wrapped line into view; it is
            // negative when everything fits, and then hasVScroll stays false.
            maxClippy = (drawLuminosityAndQuantum.length - currentLine) * (textRenderer.fontHeight + textRenderer.lineSpacing) + arrowsDisplace;
            int textHeight;
            if (requiredHeight > textAreaHeight) {
                hasVScroll = true;
                textHeight = requiredHeight;
            } else {
                hasVScroll = false;
                textHeight = textAreaHeight;
            }
            // baseYOffset places the sprite right after the text, measured from the text top
            // before scrolling.
            baseYOffset = textHeight - arrowsDisplace;
        }
        int xOff = currentLevel * 2 + 0;

        int tmpLimitY2 = animations[currentLevel].frameHeight(animIds[xOff]);

        // Centres the panel against the free height above the actor frame, less half the text
        // area.
        int tmpExtraPixels = (Screen.height - tmpLimitY2 >> 1) - (textAreaHeight >> 1);
        g2.setColor(0x717100);

        g2.fillRoundRect(tmpX, tmpExtraPixels, panelWidth, panelHeight, 10, 10);
        g2.setColor(0x000000);

        g2.drawRoundRect(tmpX, tmpExtraPixels, panelWidth, panelHeight, 10, 10);

        // Speech bubble tail pointing left
        int tailX = tmpX - 8 + 1;
        int tailY = tmpExtraPixels + 10;
        g2.setColor(0x000000);
        g2.fillRect(tailX, tailY, 8, 1);
        for (int ci = 1; ci < 8; ci++) {
            g2.setColor(0x000000);
            g2.fillRect(tailX + ci, tailY + ci, 1, 1);
            g2.setColor(0x717100);
            g2.fillRect(tailX + ci + 1, tailY + ci, 8 - ci, 1);
        }

        if (hasVScroll) {

            g2.setColor(0x000000);
            for (int ci = 0; ci < 5; ci++) {

                int cj = 9 - 2 * ci;
                int mx = tmpX + (panelWidth - cj >> 1);
                // The up arrow shows only once scrolled, the down arrow only while more text is
                // left.
                if (clippy > 0)
                    g2.drawLine(mx, tmpExtraPixels + upArrowY - ci, mx + cj, tmpExtraPixels + upArrowY - ci);
                if (clippy < maxClippy)
                    g2.drawLine(mx, tmpExtraPixels + downArrowY + ci, mx + cj, tmpExtraPixels + downArrowY + ci);
            }
        }

        // Text and the sprites below are clipped to the text area so scrolled content never spills
        // over the panel border.
        g2.setClip(tmpX + textMargin, tmpExtraPixels + textTop, lastKey, textAreaHeight);

        if (selectedMenu != 0) {

            if (bounceOffset % 25 == 0) {
                int centerX = tmpX + textMargin + (lastKey >> 1);
                tmpLogo.resetSequence(0);
                tmpLogo.paintFrame(g2, 1, time, centerX - 10, baseYOffset + tmpExtraPixels + textTop - clippy, (byte) 0, true);
                tmpLogo.paintFrame(g2, 0, time, centerX - 10 - 20, baseYOffset + tmpExtraPixels + textTop - clippy, (byte) 0, true);
                tmpLogo.paintFrame(g2, 2, time, centerX - 10 + 20, baseYOffset + tmpExtraPixels + textTop - clippy, (byte) 0, true);
            } else if (phase != 8 && bounceOffset % 25 == bonusStages[currentLevel]) {
                arrowAnims[currentLevel + 1].paintFrame(g2, 0, time, tmpX + textMargin + (lastKey >> 1) - (bonusSpriteSizes[currentLevel * 2] >> 1), baseYOffset + tmpExtraPixels + textTop - clippy, (byte) 0, true);
            }
        }

        if (hasVScroll) {
            // Only the lines from clippy / lineHeight onward are drawn, with the leftover pixels
            // taken off the y position, plus two extra lines to cover the partial rows at both
            // ends.
            textRenderer.drawWrapped(g2, quebrarLinhas[currentText].toCharArray(), drawLuminosityAndQuantum, tmpX + textMargin, tmpExtraPixels + textTop - clippy % (textRenderer.fontHeight + textRenderer.lineSpacing), lastKey, 1, clippy / (textRenderer.fontHeight + textRenderer.lineSpacing), currentLine + 2);
        } else {
            textRenderer.drawText(g2, quebrarLinhas[currentText].toCharArray(), tmpX + textMargin, tmpExtraPixels + textTop, lastKey, textAreaHeight, 3);
        }
    }

    // actorData holds six ints per actor: x, y, state, frame, unused, variant.
    private void drawCommands(Graphics g2, int sprY) {

        g2.setClip(0, 0, Screen.width, Screen.height);

        for (int i = 0; i < actorData.length; i += 6) {

            final int xOff = currentLevel * 2 + actorData[i + 5];

            switch (actorData[i + 2]) {
                case 1:

                    animations[currentLevel].paintFrame(g2, actorData[i + 5] * 2 + 2, time, actorData[i + 0] - actorOffsetsX[xOff], actorData[i + 1] + sprY, (byte) 0, true);

                    break;
                case 2:

                    animations[currentLevel].paintAt(g2, animIds[xOff], actorData[i + 0] - actorOffsetsX[xOff], actorData[i + 1] + sprY, (byte) 0);

                    break;
                case 3:

                    if (subState != 10) {
                        // Frame -1 marks the end of a one-shot animation; the actor then becomes
                        // an enemy in the first free slot and is set to state 0 so it is not
                        // spawned again. If no slot is free it plays again next frame.
                        if (-1 == animations[currentLevel].paintFrame(g2, actorData[i + 5] * 2 + 3, actorData[i + 3], actorData[i + 0] - actorOffsetsX[xOff], actorData[i + 1] + sprY, (byte) 0, false)) {

                            for (int m = 0; m < enemies.length; m++) {

                                if (!enemies[m].active) {

                                    // Positions are shifted left by 8 for fixed point, and the
                                    // spawn point is raised 30 pixels above the actor.
                                    enemies[m].spawn(actorData[i + 0] - actorOffsetsX[xOff] << 8, (actorData[i + 1] - 30) << 8, currentLevel, hopDelays, blockCounts, holdTimes, dropTimes, palette, actorData[i + 5]);

                                    enemies[m].kind = (byte) actorData[i + 5];

                                    actorData[i + 2] = 0;

                                    enemies[m].active = true;

                                    break;
                                }
                            }
                        }
                    } else {

                        animations[currentLevel].paintFrame(g2, actorData[i + 5] * 2 + 3, time, actorData[i + 0] - actorOffsetsX[xOff], actorData[i + 1] + sprY, (byte) 0, true);

                    }

                    break;
                case 5:

                    // Unlike the other states, this one ignores sprY and stays in place while the
                    // rest scroll.
                    animations[currentLevel].paintAt(g2, animIds[xOff], actorData[i + 0] - actorOffsetsX[xOff], actorData[i + 1], (byte) 0);

                    cursorIndex = animIds[xOff];

                    break;
                case 6:

                    if (-1 == animations[currentLevel].paintFrame(g2, actorData[i + 5] + 6,

                            actorData[i + 3], actorData[i + 0] - actorOffsetsX[xOff], actorData[i + 1] + sprY, (byte) 0, false)) {
                        // When the one-shot animation ends, the actor falls back to state 2, the
                        // static frame.
                        actorData[i + 2] = 2;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void drawStatusPanel(Graphics g2) {
        g2.setColor(0x23113A);
        g2.fillRect(0, 0, Screen.width, Screen.height);
        textRenderer.drawText(g2, quebrarLinhas[52], 0, 5, Screen.width, 30, 3);

        textRenderer.drawText(g2, quebrarLinhas[54] + " " + (bounceOffset + 1), xLines, baseY, lineWidth, 30, 6);
        fiel.paintFrame(g2, 0, time, xLines, baseY + row1IconY - (fiel.frameHeight(0) >> 1), (byte) 0, true);

        textRenderer.drawText(g2, " X " + comboCount, xLines + 20, baseY + 30, lineWidth, 30, 6);
        points.paintFrame(g2, 1, time, xLines, baseY + row2IconY - (points.frameHeight(2) >> 1), (byte) 0, true);

        // activeTime is in milliseconds; e.g. 125000 shows as 02:05. Minutes are not wrapped, so
        // 100 minutes or more show three digits.
        int secs = (int) (activeTime / 1000L);

        String mn = (secs / 60 < 10) ? ("0" + String.valueOf(secs / 60)) : String.valueOf(secs / 60);

        String sc = ((secs % 60) < 10) ? ("0" + String.valueOf(secs % 60)) : String.valueOf(secs % 60);

        textRenderer.drawText(g2, mn + ":" + sc, xLines + points.frameWidth(2), baseY + 30 + 30, lineWidth, 30, 6);

        g2.setColor(0xFFFF00);
        g2.drawRect(xLines, baseY + separatorY, lineWidth, 0);
        textRenderer.drawText(g2, quebrarLinhas[55], xLines, baseY + 120, lineWidth, 30, 6);

        int total = coins;
        int subTotal = 0, a = 0, b = 0, c2 = 0;
        // Bonus lines are revealed one by one; the current one shows a quarter of bonusValue.
        switch (subState) {
            case 1:
                // While a line is being revealed it shows a quarter of bonusValue; finished lines
                // show their final bonusPoints.
                a = bonusValue >> 2;
                break;
            case 2:
                a = bonusPoints[0];
                b = bonusValue >> 2;
                break;
            case 3:
                a = bonusPoints[0];
                b = bonusPoints[1];
                c2 = bonusValue >> 2;
                break;
            case 4:
                a = bonusPoints[0];
                b = bonusPoints[1];
                c2 = bonusPoints[2];
                break;
            default:
                break;
        }
        subTotal += a + b + c2;
        // The total is coins plus only the bonus lines shown so far, so it grows step by step with
        // subState.
        total += subTotal;
        textRenderer.drawText(g2, "" + a, xLines, baseY, lineWidth, 30, 10);
        textRenderer.drawText(g2, "" + b, xLines, baseY + 30, lineWidth, 30, 10);
        textRenderer.drawText(g2, "" + c2, xLines, baseY + 60, lineWidth, 30, 10);

        textRenderer.drawText(g2, "" + total, xLines, baseY + 120, lineWidth, 30, 10);
        // Width is twice the frame width of the first actor's sprite, so actorData must hold at
        // least one actor here.
        int offsetX = animations[currentLevel].frameWidth(animIds[currentLevel * 2 + actorData[5]]) << 1;
        g2.setClip(0, 0, Screen.width, Screen.height);
        g2.fillRect(animX - offsetX, baseY + kBarY - kTopBarHeight, offsetX, kTopBarHeight);
        g2.fillRect(animX - (offsetX >> 1) - (offsetX >> 2), baseY + kBarY - kBottomBarHeight, offsetX >> 1, kTopBarHeight);

        // Passing 0 for sprY draws actors unscrolled inside the status box.
        drawCommands(g2, 0);
        g2.drawRect(frameX, baseY, boxWidth, kBarY);

        textRenderer.drawText(g2, btnStr[selectedButton], 5, bottomBarYpos, bottomBarTextXpos, 30, 6);
    }

    // Small downward arrow in the bottom-right corner.
    private static void drawSeparator(Graphics g2) {
        final int y = Screen.height - 5 - 2;
        g2.setColor(0x000000);
        for (int i = 0; i < 5; i++) {
            // Rows shrink by 2 each: widths 9, 7, 5, 3, 1, centred near x = width - 9.
            int bandW = 9 - 2 * i;
            int lineX = Screen.width - 9 - (bandW >> 1);
            g2.drawLine(lineX, y + i, lineX + bandW, y + i);
        }
    }

}
