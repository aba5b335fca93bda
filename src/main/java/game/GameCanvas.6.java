package game;

import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.caveman.GameMIDlet;

public final class GameCanvas extends Canvas {
    public static boolean running = false;
    public static byte phase = 0;
    public static byte lives = -1;
    public static int tick;
    public static int elapsed;
    public static int pendingTick;
    public static int counter;
    public static byte subState = 0;
    public static byte offsetX = 0;
    public static byte offsetY = 0;
    public static int timer = 0;
    public static byte nextSubState = -1;
    public static final int centerX = ScreenSize.width >> 1;
    public static final int[] frameFlags = new int[] {9728, 9728, 14336, 9984};
    public static final int[] animIds = new int[] {10, 16, 10, 17, 20, 10, 10, 17};
    public static final int[] blockCounts = new int[] {13, 11, 11, 17, 9, 14, 11, 12};
    public static final int groundY = (ScreenSize.width >> 1) - 17;
    public static final int bottomY = ScreenSize.height - 10;
    public static final int floorY2 = ScreenSize.height - 210;
    public static final int bottomY2 = ScreenSize.height - 90;
    public static final int hudLeft = 114 + GameCanvas.menuTopY + 1;
    public static final int hudTop = 79 + GameCanvas.panelYB + 1;
    public static final int bottomBarY = ScreenSize.height - 30;
    public static final int hudBottom = 49 + bottomY2 + 1;
    public static final int bottomBarTextX = ScreenSize.width - 10;
    public static String[] texts;
    public static final String[] buttonLabels = new String[] {"OK", "ACCEPTER", "OK", "OK", "ACEPTAR"};
    public static int scrollOffset = 0;
    public static int counterB = 0;
    public static TextRenderer activeLevel;
    public static TextRenderer textRenderer;
    public static Image[] images;
    public static Image bgImage;
    public static Image cursorImage;
    public SpriteSheet[] characters;
    public static SpriteSheet mainSprite;
    public static SpriteSheet menuSprite;
    public static SpriteSheet[] animations;
    public static int focusIndex = -1;
    public SpriteSheet aSprite;
    public static final int centerOffsetY = (ScreenSize.height >> 1) - (ScreenSize.height >> 4);
    public static final int bottomBarH = (ScreenSize.height >> 1) - (ScreenSize.height >> 4);
    public static final int menuGap = ScreenSize.height >> 6;
    public static final int bottomPanelH = ScreenSize.height - (centerOffsetY + bottomBarH);
    public static final int[] damageLevels = new int[] {5, 6, 8, 10};
    public static final int[] checkpointSteps = new int[] {3, 8, 15, 24};
    public static final int levelCount = checkpointSteps.length;
    public static int goalColumn = 3;
    public static int[] activeIndices;
    public static int extraHeight;
    public static boolean canInteract = false;
    public static int bannerOffset = 0;
    public static int selectedSlot = -1;
    public static int[] slotIndices = new int[] {-1, -1, -1, -1, -1};
    public static boolean isConfirmed;
    public static boolean loadingPending = false;
    public static int loadProgress;
    public static int loadStepMax;
    public boolean leftHeld = false;
    public boolean rightHeld = false;
    public int fireColor = -1;
    public static int comboCount = 0;
    public static int[] bossData;
    public static int[] effectData;
    public static int comboCount2 = 0;
    public static int comboScore = 0;
    public static int lastHitX;
    public static int lastHitY;
    public static int currentLevel;
    public static int livesLeft = 1;
    public static int bounceOffset = 0;
    public static int baseScore;
    public static int bestMoves;
    public static int attemptsLeft;
    public int holdTimer = -1;
    public int fireTimer = -1;
    public int effectType = -1;
    public boolean isJumping = false;
    public boolean isFalling = false;
    // Six ints per entry: x, y, state, timer, step, variant.
    public int[] actorData;
    public int[] anchorPoints;
    public int bossXFixed;
    public Actor[] enemies;
    public static int headerY = 0;
    public static int fallSpeed = 0;
    public static int fallDistance = 0;
    public static int bobY = 0;
    public static byte menuMode = 0;
    public static int currentIndex = -1;
    public static int buttonIndex = 0;
    public Menu menu;
    public static byte attackPhase;
    public static int scrollY = 0;
    public int cursorIndex = 0;
    public static final int margin = ScreenSize.width >> 4;
    public static final int rightEdge = GameCanvas.panelX + margin;
    public static int barOffsetY = GameCanvas.barThickness * 2;
    public static int baseX;
    public static int baseY;
    public static int barRightX = GameCanvas.panelX + GameCanvas.boardWidth - margin;
    public static final int bannerH = ScreenSize.height / 6;
    public static final int bannerY = (ScreenSize.height >> 1) - (bannerH >> 1);
    public static int centerScreenX = ScreenSize.width >> 1;
    public static int barFillMax = GameCanvas.boardWidth * 40 / 100;
    public static long animTime;
    public static long activeTime;
    public static String[] highScores;

    public final void paint(Graphics graphics) {
        if (this.menu != null) {
            this.menu.paint(graphics);
        } else {
            if (loadingPending) {
                drawProgressBar(graphics);
                if (loadProgress != loadStepMax) {
                    return;
                }

                loadingPending = false;
            }

            switch (phase) {
                case 0:
                    this.paintScene(graphics);
                    break;
                case 1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                    switch (subState) {
                        case 1:
                            drawBackground(graphics);
                            graphics.drawImage(bgImage, centerX, 32, 3);
                            graphics.drawImage(cursorImage, (ScreenSize.width >> 1) + offsetX, (ScreenSize.height >> 1) + offsetY + (scrollY << 1), 3);
                            break;
                        case 2:
                            if (menuMode != 2 || currentIndex >= 0) {
                                drawBackground(graphics);
                                graphics.drawImage(bgImage, centerX, 32, 3);
                            }

                            drawOptionsMenu(graphics);
                            break;
                        case 3:
                            drawForeground(graphics, true);
                            break;
                        case 6:
                            drawMenu(graphics, activeLevel != null ? activeLevel : textRenderer);
                    }
                    break;
                case 2:
                    switch (subState) {
                        case 0:
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, 128, 128);
                            break;
                        case 1:
                        case 3:
                            graphics.drawImage(images[currentLevel], 0, ScreenSize.height - bottomPanelH, 36);
                            int animIndex = currentLevel * 2;
                            int frameWidth = animations[currentLevel].getFrameWidth(animIds[animIndex]);
                            animations[currentLevel].drawFrame(graphics, animIds[animIndex], (ScreenSize.width >> 1) - (frameWidth << 1), ScreenSize.height - bottomPanelH - menuGap - (menuGap >> 1), (byte) 0);
                            animations[currentLevel].drawFrame(graphics, animIds[animIndex + 1], ScreenSize.width >> 1, ScreenSize.height - bottomPanelH - menuGap - (menuGap >> 1), (byte) 0);
                            graphics.setColor(2298170);
                            graphics.fillRect(0, bottomBarH + extraHeight + menuGap, ScreenSize.width, 1);
                            graphics.fillRect(0, ScreenSize.height - (bottomPanelH + extraHeight) - menuGap, ScreenSize.width, 1);
                            graphics.fillRect(0, 0, ScreenSize.width, bottomBarH + extraHeight);
                            graphics.fillRect(0, ScreenSize.height - (bottomPanelH + extraHeight), ScreenSize.width, bottomPanelH + extraHeight);
                            int lineHeight = bottomBarH >> 1;
                            TextRenderer font;
                            (font = activeLevel == null ? textRenderer : activeLevel).drawText(graphics, texts[34 + currentLevel], 0, 0, ScreenSize.width, lineHeight, 3);
                            font.drawText(graphics, new StringBuffer().append(texts[54]).append(" ").append(bounceOffset % 25 + 1).append("/").append(25).toString(), 0, lineHeight, ScreenSize.width, lineHeight, 3);
                            break;
                        case 4:
                        case 10:
                            drawBackground(graphics);
                            drawCommands(graphics, scrollY);
                            drawHero(graphics, scrollY);

                            for (int i = 0; i < this.enemies.length; i++) {
                                if (this.enemies[i].visible) {
                                    this.enemies[i].draw(graphics);
                                }
                            }

                            drawHudBar(graphics, scrollY);
                            drawActors(graphics, 0);
                            drawSprites(graphics);
                            drawHud(graphics);
                            drawLabels(graphics);
                            if (subState == 10) {
                                textRenderer.drawTextAt(graphics, texts[44], ScreenSize.width >> 1, ScreenSize.height >> 1, 3);
                            } else if (this.holdTimer > 0) {
                                graphics.setColor(-16777216);
                                graphics.fillRect(0, bannerY, ScreenSize.width, bannerH);
                                textRenderer.drawText(graphics, texts[33], 0, bannerY, ScreenSize.width, bannerH >> 1, 3);
                                textRenderer.drawText(graphics, new StringBuffer().append(texts[54]).append(" ").append(bounceOffset % 25 + 1).append("/").append(25).toString(), 0, bannerY + (bannerH >> 1), ScreenSize.width, bannerH >> 1, 3);
                            }

                            drawSeparator(graphics);
                            break;
                        case 5:
                            drawBackground(graphics);
                            drawActors(graphics, 0);
                            drawForeground(graphics, false);
                            break;
                        case 6:
                            drawBackground(graphics);
                            drawActors(graphics, scrollY);
                            drawCommands(graphics, scrollY);
                            drawHud(graphics);
                            break;
                        case 7:
                            drawBackground(graphics);
                            drawActors(graphics, 0);
                            drawHudBar(graphics, scrollY);
                            drawCommands(graphics, scrollY);
                            drawHud(graphics);
                            break;
                        case 8:
                            drawBackground(graphics);
                            drawActors(graphics, 0);
                            drawHudBar(graphics, scrollY);
                            drawCommands(graphics, scrollY);
                            drawHud(graphics);
                            graphics.setColor(-16777216);
                            graphics.fillRect(0, bannerY, ScreenSize.width, bannerH);
                            textRenderer.drawText(graphics, texts[24], 0, bannerY, ScreenSize.width, bannerH >> 1, 3);
                            textRenderer.drawText(graphics, new StringBuffer().append(texts[54]).append(" ").append(bounceOffset % 25 + 1).append("/").append(25).toString(), 0, bannerY + (bannerH >> 1), ScreenSize.width, bannerH >> 1, 3);
                            break;
                        case 9:
                            textRenderer.drawTextAt(graphics, texts[46], ScreenSize.width >> 1, ScreenSize.height >> 1, 3);
                            break;
                        case 12:
                            drawBackground(graphics);
                            drawActors(graphics, scrollY);
                            drawCommands(graphics, scrollY);
                            drawHudBar(graphics, scrollY);
                            textRenderer.drawTextAt(graphics, texts[45], ScreenSize.width >> 1, ScreenSize.height >> 1, 3);
                            break;
                        case 13:
                            drawBackground(graphics);
                            drawActors(graphics, scrollY);
                            drawHudBar(graphics, scrollY);
                            drawCommands(graphics, scrollY);
                            break;
                        case 14:
                            drawBackgroundAt(graphics, 0, 0);
                            drawActors(graphics, scrollY);
                            drawCommands(graphics, scrollY);
                            drawHudBar(graphics, scrollY);
                            break;
                        case 15:
                        case 16:
                            drawBackgroundAt(graphics, 0, 0);
                            drawCommands(graphics, scrollY);
                            break;
                        case 18:
                        case 19:
                            drawBackground(graphics);
                            drawActors(graphics, scrollY);
                            drawCommands(graphics, scrollY);
                    }
                    break;
                case 4:
                    switch (subState) {
                        case 0:
                            drawBackground(graphics);
                            this.aSprite.drawTransformed(graphics, 0, animTime, activeIndices[0], floorY2, (byte) 0, true);
                            drawForeground(graphics, false);
                            break;
                        case 1:
                            drawBackground(graphics);
                            this.aSprite.drawTransformed(graphics, 0, animTime, activeIndices[0], floorY2, (byte) 0, true);
                            drawHeader(graphics);
                            drawCommands(graphics, 0);
                            textRenderer.drawText(graphics, buttonLabels[buttonIndex], 5, bottomBarY, bottomBarTextX, 30, 6);
                    }
                    break;
                case 5:
                    drawForeground(graphics, true);
                    break;
                case 6:
                    if (subState == 0) {
                        return;
                    }

                    drawStatusPanel(graphics);
                    break;
                case 8:
                    if (subState != 0) {
                        graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                        scrollY = 0;
                        drawBackground(graphics);
                    }

                    switch (subState) {
                        case 1:
                            mainSprite.draw(graphics, 0, animTime, headerY, 39, true);
                            animations[levelCount - 1].drawFrame(graphics, this.cursorIndex, ScreenSize.width >> 1, bobY >> 8, (byte) 0);
                            break;
                        case 2:
                            mainSprite.draw(graphics, 0, animTime, headerY, 39, true);
                            drawHeader(graphics);
                            graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                            animations[levelCount - 1].drawFrame(graphics, this.cursorIndex, ScreenSize.width >> 1, bobY >> 8, (byte) 0);
                            break;
                        case 3:
                            mainSprite.draw(graphics, 0, animTime, headerY, 39, true);
                            graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                            animations[levelCount - 1].drawFrame(graphics, this.cursorIndex, ScreenSize.width >> 1, bobY >> 8, (byte) 0);
                            // The animation reports -1 once it has finished playing.
                            if (menuSprite.drawTransformed(graphics, 0, bannerOffset, ScreenSize.width >> 1, ScreenSize.height, (byte) 0, false) == -1) {
                                fallDistance = groundY;
                                bobY = bottomY;
                                fallSpeed = 39;
                                subState = 4;
                            }
                            break;
                        case 4:
                            mainSprite.draw(graphics, 0, animTime, headerY, fallSpeed, true);
                            mainSprite.draw(graphics, 0, animTime, fallDistance, bobY, true);
                    }
            }

        }
    }

    private void onCommand(int command) {
        switch (command) {
            case 1:
                setMenuState((byte) 3, (byte) 6, (byte) -1);
                break;
            case 4:
                bounceOffset = 0;
                baseScore = 0;
                setMenuState((byte) 5, (byte) 6, (byte) -1);
                break;
            case 5:
                if (Menu.open(highScores[16], activeLevel, -1, 1, this) == 1) {
                    try {
                        openUrl();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                break;
            case 6:
                setMenuState((byte) 4, (byte) 6, (byte) 6);
                break;
            case 7:
                if (GameMIDlet.playerName == null) {
                    Menu.open(new StringBuffer().append(texts[21]).append(texts[22]).toString(), activeLevel != null ? activeLevel : textRenderer, 7, 4, this);
                } else {
                    Menu.open(new StringBuffer().append(texts[21]).append(GameMIDlet.playerName).append(texts[22]).toString(), activeLevel != null ? activeLevel : textRenderer, 7, 4, this);
                }
                break;
            case 8:
                if (subState == 6) {
                    selectedSlot = slotIndices[0];
                    phase = 1;
                    subState = 4;
                    setMenuState((byte) 0, (byte) 2, (byte) -1);
                } else {
                    running = false;
                    GameMIDlet.soundEnabled = false;
                }
                break;
            case 9:
                setMenuState((byte) 2, (byte) 6, (byte) 9);
                break;
            case 10:
            case 11:
                if (10 == command) {
                    isConfirmed = true;
                    if (subState == 6) {
                        selectedSlot = slotIndices[slotIndices.length == 2 ? 1 : currentLevel + 1];
                    } else {
                        selectedSlot = slotIndices[0];
                    }
                } else {
                    isConfirmed = false;
                }

                if (currentIndex >= 0) {
                    advanceAttack();
                    --currentIndex;
                } else {
                    setMenuState((byte) 0, (byte) 2, (byte) -1);
                    subState = 0;
                }
                break;
            case 12:
                boolean startNew = false;
                DataInputStream stream;
                if ((stream = GameMIDlet.openStream("s")) != null) {
                    // A saved game exists: only start over once the player confirms.
                    if (Menu.open(texts[51], activeLevel, -1, 1, this) == 1) {
                        readState(stream);
                        SaveData.save(activeTime, bounceOffset + 1, 1, 0);
                        startNew = true;
                        if (stream != null) {
                            GameMIDlet.closeStream("s");
                        }
                    }
                } else {
                    startNew = true;
                }

                if (startNew) {
                    currentLevel = 0;
                    bounceOffset = 0;
                    activeTime = 0L;
                    baseScore = 0;
                    bestMoves = 0;
                    comboCount = 0;
                    this.holdTimer = -1;
                    attemptsLeft = 3;
                    lives = 3;
                    nextSubState = 0;
                    phase = 5;
                    initGrid(true);
                }
                break;
            case 13:
                if (subState == 6) {
                    phase = 2;
                    subState = 4;
                } else {
                    loadGame();
                    lives = 3;
                    nextSubState = 0;
                    phase = 5;
                    initGrid(true);
                }
                break;
            case 14:
                Menu.open(texts[18], activeLevel != null ? activeLevel : textRenderer, 14, 4, this);
                break;
            case 15:
                Menu.open(texts[19], activeLevel != null ? activeLevel : textRenderer, 15, 4, this);
                break;
            case 17:
                Menu.open(texts[20], activeLevel != null ? activeLevel : textRenderer, 17, 4, this);
                break;
            case 25:
                if (!GameMIDlet.fullVersion) {
                    break;
                }

                phase = 7;
                subState = 0;
                break;
            case 26:
                if (!GameMIDlet.fullVersion) {
                    break;
                }

                phase = 7;
                subState = 0;
        }

    }

    private void resetBoard() {
        comboCount2 = 0;
        comboScore = 0;
        this.effectType = -1;
        this.fireTimer = -1;
        livesLeft = 1;
        attackPhase = 0;
        this.fireColor = frameFlags[currentLevel];
        this.isFalling = false;
        this.isJumping = false;

        for (int i = 0; i < bossData.length; i += 7) {
            bossData[i + 3] = 0;
        }

        for (int i = 0; i < effectData.length; i += 4) {
            effectData[i + 2] = -1;
        }

        bossData[3] = 1;
        bossData[2] = 0;
        placeEnemy(0, false);
    }

    private void initBubbles() {
        this.actorData = new int[centerScreenX / focusIndex * 6];

        for (int i = 0; i < this.actorData.length; i += 6) {
            this.actorData[i + 2] = 2;
            this.actorData[i + 0] = (ScreenSize.width >> 2) + i / 6 * focusIndex;
            this.actorData[i + 4] = 0;
            this.actorData[i + 1] = ScreenSize.height - 2;
            this.actorData[i + 3] = 0;
            this.actorData[i + 5] = randomInRange(0, 1);
        }

    }

    private void initLaunchers() {
        this.actorData = new int[goalColumn * 6];
        this.actorData[2] = 5;
        this.actorData[0] = ScreenSize.width >> 1;
        this.actorData[4] = 0;
        this.actorData[1] = ScreenSize.height >> 1;
        this.actorData[3] = 0;
        this.actorData[5] = randomInRange(0, 1);

        for (int i = 6; i < this.actorData.length; i += 6) {
            this.actorData[i + 2] = 0;
            this.actorData[i + 0] = (byte) (-focusIndex);
            this.actorData[i + 4] = 0;
            this.actorData[i + 1] = floorY2;
            this.actorData[i + 3] = 0;
        }

    }

    private void initBubbleRow() {
        this.actorData = new int[goalColumn * 6];

        for (int i = 0; i < this.actorData.length; i += 6) {
            this.actorData[i + 2] = 0;
            this.actorData[i + 0] = -focusIndex;
            this.actorData[i + 4] = 0;
            this.actorData[i + 5] = randomInRange(0, 1);
            this.actorData[i + 1] = floorY2;
            this.actorData[i + 3] = 0;
        }

        this.actorData[2] = 1;
    }

    private void initAimLine() {
        int count = barFillMax / focusIndex;
        this.actorData = new int[(count + 1) * 6];
        this.actorData[2] = 2;
        this.actorData[5] = randomInRange(0, 1);
        int frameWidth = animations[currentLevel].getFrameWidth(animIds[currentLevel * 2 + this.actorData[5]]);
        this.actorData[0] = barRightX - frameWidth - (frameWidth >> 1);
        this.actorData[4] = 0;
        this.actorData[1] = baseY + baseX - barOffsetY;
        this.actorData[3] = 0;
        // Centre the row in the space left of the first entry.
        int startX = (barRightX - (frameWidth << 1) - margin - rightEdge - count * focusIndex) >> 1;

        for (int i = 6; i < this.actorData.length; i += 6) {
            this.actorData[i + 2] = 2;
            this.actorData[i + 5] = randomInRange(0, 1);
            this.actorData[i + 0] = startX + i / 6 * focusIndex;
            this.actorData[i + 4] = 0;
            this.actorData[i + 1] = baseY + baseX;
            this.actorData[i + 3] = 0;
        }

    }

    private void initMovingSprite() {
        this.anchorPoints = new int[6];
        // Positions are kept in 24.8 fixed point.
        this.bossXFixed = this.characters[currentLevel].getFrameWidth(0) << 8;
        this.anchorPoints[0] = (ScreenSize.width << 8) + this.bossXFixed;
        this.anchorPoints[2] = 1;
        this.anchorPoints[1] = floorY2 << 8;
        this.anchorPoints[3] = 0;
        this.anchorPoints[5] = -randomInRange(20000, 60000);
    }

    private void onKey(char key) {
        switch (key) {
            case '\u0001':
                setMenuState((byte) 6, (byte) 2, (byte) 2);
                phase = 1;
                subState = 6;
                return;
            case '\u0002':
                for (int i = 0; i < this.enemies.length; i++) {
                    if (this.enemies[i].visible) {
                        return;
                    }
                }

                for (int i = 0; i < this.actorData.length; i += 6) {
                    if (this.actorData[i + 2] == 3) {
                        return;
                    }
                }

                int activeCount = 0;

                int offset;
                for (offset = 0; offset < this.actorData.length; offset += 6) {
                    if (this.actorData[offset + 2] == 1 || this.actorData[offset + 2] == 2 || this.actorData[offset + 2] == 6) {
                        ++activeCount;
                    }
                }

                if (attemptsLeft > activeCount) {
                    this.loseAttempt();
                }

                for (offset = 0; offset < this.actorData.length; offset += 6) {
                    if (this.actorData[offset + 2] != 0) {
                        if (this.actorData[offset + 4] == goalColumn - 2) {
                            this.actorData[offset + 2] = 3;
                            this.actorData[offset + 3] = 0;
                        } else {
                            this.actorData[offset + 2] = 1;
                            this.actorData[offset + 4] = this.actorData[offset + 4] + 1;
                        }
                    }
                }
                break;
            case '\u0003':
            case '4':
                this.leftHeld = true;
                return;
            case '\u0004':
            case '6':
                this.rightHeld = true;
                return;
            case '1':
                if (!canInteract) {
                    return;
                }

                lastHitX = bossData[0];
                lastHitY = bossData[1];
                placeEnemy(0, false);
                if (bossData[2] + 1 == damageLevels[currentLevel]) {
                    if (checkpointSteps[currentLevel] == bounceOffset) {
                        bossData[2] = -2;
                    } else {
                        bossData[2] = -1;
                    }
                } else {
                    bossData[2] += 1;
                }

                bossData[4] = 0;
                bossData[3] = 0;
                return;
            case '3':
                if (!canInteract) {
                    return;
                }

                if (bounceOffset % 25 != checkpointSteps[currentLevel]) {
                    bounceOffset = bounceOffset / 25 + checkpointSteps[currentLevel] - 1;
                    this.restartGame();
                    return;
                }

                if (bossData[2] != -2) {
                    lastHitX = bossData[0];
                    lastHitY = bossData[1];
                    bossData[2] = -2;
                    placeEnemy(0, true);
                    bossData[4] = 0;
                    bossData[3] = 0;
                    return;
                }
                break;
            case '7':
                return;
            case '9':
                this.initGrid(true);
                return;
            default:
                break;
        }

    }
}
