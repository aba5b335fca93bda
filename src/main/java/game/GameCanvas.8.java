package game;

import javax.microedition.lcdui.Canvas;

import z.playw.caveman.GameMIDlet;

public final class GameCanvas extends Canvas {

    public static boolean running = false;
    public static GameMIDlet midlet;
    public static byte phase = 0;
    public static byte lives = -1;
    public static int advanceCount;
    public static int tick;
    public static int frameIndex;
    public static byte subState = 0;
    public static byte offsetX = 0;
    public static byte offsetY = 0;
    public static int timer = 0;
    public static byte nextSubState = -1;
    public static final int[] frameFlags = {9728, 9728, 14336, 9984};
    public static final int[] leftOffsets = {1536, 1792, 1792, 1536};
    public static final int[] levelRightPad = {5888, 7168, 6656, 6144};
    public static final int[] animIds = {10, 16, 10, 17, 20, 10, 10, 17};
    public static final int[] hitFrames = {0, 4, 8, 0, 16, 20, 0, 15, 9, 0, 1, 2};
    public static final int[] blockCounts = {13, 11, 11, 17, 9, 14, 11, 12};
    public static final int[] dropTimes = {11, 11, 10, 9, 9, 8, 12, 15};
    public static final int bottomY = Display.height - 10;
    public static final int floorY2 = Display.height - 210;
    public static final int cellLeft = 114 + GameCanvas.leftMargin + 1;
    public static final int barWidth = 79 + GameCanvas.topMargin + 1;
    public static final int singlePlusY = Display.height - 30;
    public static String[] texts;
    public static int scrollOffset = 0;
    public static int counterB = 0;
    public static TextRenderer activeLevel;
    public static TextRenderer textRenderer;
    public static final int hudTop = Display.height - (Display.height >> 5) - 8;
    public static final int navLeft = Display.width - (Display.width >> 2) - 4;
    public static final int innerTop = navLeft - 6;
    public static final int innerBottom = Display.height - 158;
    public static Sprite[] animations;
    public static int focusIndex = -1;
    public static final int cellWidth = Display.width / 27;
    public static final int cellHeight = Display.height / 27;
    public static final int cellGap = cellWidth - 3;
    public static final int cellHalf = cellGap >> 1;
    public static final int centerOffsetY = (Display.height >> 1) - (Display.height >> 4);
    public static final int[] checkpointSteps = {3, 8, 15, 24};
    public static final int[] levelTimeLimits = {15000, 12000, 10000, 8000};
    public static int goalColumn = 3;
    public static int[] activeIndices;
    public static int extraHeight;
    public static int bannerOffset = 0;
    public static int selectedSlot = -1;
    public static boolean loadingPending = false;
    public static int loadProgress;
    public static int loadStepMax;
    public boolean leftHeld = false;
    public boolean rightHeld = false;
    public boolean finalRun = false;
    public int scrollX = 2560;
    public int scrollSpeed = 0;
    public int animStep = 0;
    public int fireColor = -1;
    public static int comboCount = 0;
    public static int[] bossData;
    public static int[] effectData;
    public static int comboTimer = -1;
    public static int comboCount2 = 0;
    public static int comboScore = 0;
    public static int lastHitX;
    public static int lastHitY;
    public static int currentLevel;
    public static int livesLeft = 1;
    public static int bounceOffset = 0;
    public static int baseScore;
    public static int bestMoves;
    public int spawnTimer;
    public int bossRemain = -1;
    public int effectRemain = -1;
    public int effectType = -1;
    public boolean isJumping = false;
    public boolean isFalling = false;
    public int[] actorData;
    public Actor[] enemies;
    private int[][] blocks;
    public static int animTimer;
    public static int currentIndex = 0;
    public static int fallSpeed = 0;
    public static int fallDistance = 0;
    public static int bobY = 0;
    public static boolean bobUp = true;
    public static int recordIndex = -1;
    public static int bgOffsetA = 0;
    public static int bgOffsetB = 0;
    public static int bgOffsetC = 0;
    public static byte attackPhase;
    public static int bonusA = 0;
    public static int scrollY = 0;
    private static int lastKey = -1;
    public static int barOffsetY = GameCanvas.barGap * 2;
    public static int slotA;
    public static int baseX;
    public static int baseY;
    private int currentMode = pendingKey;
    public static final int[] levelRewards = {200, 500, 700, 1000};
    public static int bonusValue;
    public static int[] bonusPoints;
    public static long activeTime;
    public static String[] highScores;

    /**
     * Advances the state machine one frame: phase selects the screen, subState the step within it.
     * Many steps add a fixed 40 rather than delta, so those timers count frames at 40 each, not
     * elapsed time.
     */
    private void updateGame(int delta) {
        playMusicTrack(selectedSlot);
        animTimer += delta;
        switch (phase) {
            case 0:
                updateSplash();
                break;
            case 8:
                switch (subState) {
                    case 0:
                        loadingPending = true;
                        loadProgress = 0;
                        loadStepMax = 2;
                        loadIntro();
                        subState = 1;
                        bobY = bottomY << 8;
                        currentIndex = 0;
                        break;
                    case 1:
                        // Bob goes up and down one pixel (256 in 8.8) per frame within five pixels
                        // of bottomY. The shift binds after the subtraction, so (bottomY - 5) << 8
                        // is meant.
                        if (bobUp) {
                            bobY -= 256;
                            if (bobY < bottomY - 5 << 8) {
                                bobUp = false;
                            }
                        } else {
                            bobY += 256;
                            if (bobY > bottomY + 5 << 8) {
                                bobUp = true;
                            }
                        }
                        // Counts ten frames (index 0 to 10) before the intro accepts input.
                        if (currentIndex + 1 < 11) {
                            currentIndex += 1;
                        } else {
                            subState = 2;
                        }
                        break;
                    case 2:
                        slideView();
                        if (bobUp) {
                            bobY -= 256;
                            if (bobY < bottomY - 5 << 8) {
                                bobUp = false;
                            }
                        } else {
                            bobY += 256;
                            if (bobY > bottomY + 5 << 8) {
                                bobUp = true;
                            }
                        }
                        // 53 is the key code of '5'
                        if (currentMode == 53) {
                            subState = 3;
                        }

                        break;
                    case 3:
                        bannerOffset += 2 * 20;
                        break;
                    case 4:
                        // The screen drop ends once fallDistance reaches the display width.
                        if (fallDistance >= Display.width) {
                            subState = 5;
                        }
                        fallDistance += 1;
                        fallSpeed--;
                        break;
                    case 5:
                        lastKey = -1;
                        bounceOffset += 1;
                        currentLevel = 0;
                        phase = 5;
                        lives = 3;
                        nextSubState = 0;
                        break;
                }

                break;
            case 1:
                switch (subState) {
                    case 0:
                        loadStepMax = 5;
                        loadProgress = 0;
                        loadingPending = true;
                        loadImages2();
                        subState = 1;

                        offsetX = 0;
                        offsetY = 0;
                        timer = 0;
                        scrollY = 0;
                        animTimer = 0;
                        break;
                    case 1:
                        timer += 15;
                        // Keeps the angle in degrees within 0 to 360 while it steps by 15.
                        if (timer > 360) {
                            timer -= 360;
                        }
                        // Uses a circle of radius three pixels. The sin and cos values appear
                        // scaled so that >> 10 gives pixels.
                        offsetX = (byte) (3L * Actor.sin(timer) >> 10);
                        offsetY = (byte) (3L * Actor.cos(timer) >> 10);

                        if (animTimer > 2500) {
                            scrollY += 1 * 3;
                            if (scrollY > (Display.height >> 1)) {
                                subState = 2;
                            }
                        }
                        break;
                    case 4:
                        bounceOffset = 0;
                        currentLevel = 4;
                        scrollY = (Display.height >> 1);
                        baseScore = 0;
                        activeTime = 0;

                        loadStepMax = 5;
                        loadProgress = 0;
                        loadingPending = true;
                        loadImages2();
                        subState = 2;
                        break;
                    // loadFonts runs twice: the first run only counts steps into loadProgress, and
                    // that count becomes loadStepMax for the loading bar in the second run.
                    case 5:
                        loadProgress = 0;
                        loadFonts();
                        loadStepMax = loadProgress;
                        loadProgress = 0;
                        loadingPending = true;
                        loadFonts();
                        subState = nextSubState;
                        break;
                }
                break;
            case 2:
                selectedSlot = currentLevel + 1;

                switch (subState) {
                    case 1:
                        if (extraHeight > 0) {
                            extraHeight--;
                        } else {
                            animTimer = 0;
                            loadStepMax = 4;
                            loadProgress = 0;
                            // Each repaint plus serviceRepaints pair forces the loading bar to
                            // draw at once, because this work blocks the frame loop.
                            repaint();
                            serviceRepaints();
                            enemies = new Actor[4];
                            for (int i = 0; i < enemies.length; i++) {
                                enemies[i] = createShape(0, 0, i);
                            }
                            loadProgress += 1;
                            repaint();
                            serviceRepaints();
                            // The layout file name wraps every 25 stages: for example,
                            // bounceOffset 27 loads "2.dat".
                            loadHitBoxes(bounceOffset % 25 + ".dat");
                            loadProgress += 1;
                            repaint();
                            serviceRepaints();
                            resetBoard();
                            loadProgress += 1;
                            repaint();
                            serviceRepaints();
                            initBubbleRow();

                            initMovingSprite();
                            lastHitX = -1;
                            lastHitY = -1;
                            loadProgress += 1;
                            repaint();
                            serviceRepaints();
                            subState = 2;
                            break;
                        }
                        break;
                    case 2:
                        if (animTimer >= 3000) {
                            extraHeight = 0;
                            subState = 3;
                        }
                        break;
                    case 3:
                        if (extraHeight < centerOffsetY >> 1) {
                            extraHeight += 1;
                        } else {
                            initGrid(false);
                            subState = 5;
                        }
                        break;
                    case 4:

                        // Actor records hold six ints each. Offset 0 is the step, 2 the state, 3
                        // the anim clock and 4 the column index into activeIndices. A state-1
                        // actor walks until its step reaches the target for its column.
                        for (int i = 0; i < actorData.length; i += 6) {
                            switch (actorData[i + 2]) {
                                case 1:
                                    if (actorData[i + 0] >= activeIndices[actorData[i + 4]]) {
                                        // While jumping or falling, the actor goes on to the next
                                        // column instead of settling, and the flag ends at the
                                        // goal column.
                                        if (isJumping) {
                                            if (actorData[i + 4] == goalColumn - 2) {
                                                actorData[i + 2] = 3;
                                                actorData[i + 3] = 0;
                                                isJumping = false;
                                            } else {
                                                actorData[i + 4]++;
                                            }
                                        } else if (isFalling) {
                                            if (actorData[i + 4] == goalColumn - 2) {
                                                isFalling = false;
                                            } else {
                                                actorData[i + 4]++;
                                            }
                                        } else {
                                            actorData[i + 2] = 2;
                                        }

                                    } else {
                                        actorData[i + 0]++;
                                    }
                                    break;
                                case 3:
                                    actorData[i + 3] += delta;
                                    break;
                            }
                            // State-3 actors get delta twice, once above and once here, so their
                            // clock runs at double speed.
                            actorData[i + 3] += delta;
                        }
                        randomizeObstacle();
                        if (attackPhase == 0) {
                            if (leftHeld) {
                                scrollX -= 1536;

                                // Clamps scrollX so the strip can slide left by at most its own
                                // width, leaving some of it on screen.
                                scrollX = scrollX + leftOffsets[currentLevel] + levelRightPad[currentLevel] < 0
                                        ? -(leftOffsets[currentLevel] + levelRightPad[currentLevel]) : scrollX;
                            } else if (rightHeld) {
                                scrollX += 1536;
                                // Clamps the right edge to the screen width in 8.8 fixed point.
                                // fireColor is part of the strip width.
                                scrollX = scrollX + (leftOffsets[currentLevel] + (levelRightPad[currentLevel]) + (fireColor)) > Display.width << 8
                                        ? (Display.width << 8) - (leftOffsets[currentLevel] + (levelRightPad[currentLevel]) + (fireColor)) : scrollX;

                            }
                        } else if (attackPhase == 2) {
                            // Recoil: the view slides off to the left while scrollSpeed eases
                            // back. Control returns (attackPhase 0) only once both have passed
                            // their limits.
                            scrollX -= 1536;
                            if (scrollSpeed >= (Display.width << 7) - (leftOffsets[currentLevel] * 2 + levelRightPad[currentLevel] + (fireColor))) {
                                scrollSpeed -= 1536;
                            }
                            if (scrollX <= -(leftOffsets[currentLevel] * 2 + levelRightPad[currentLevel] + (fireColor))
                                    && scrollSpeed <= (Display.width << 7) - (leftOffsets[currentLevel] * 2 + levelRightPad[currentLevel] + (fireColor))) {
                                scrollX = scrollSpeed;
                                attackPhase = 0;
                            }
                        }
                        // Timed power-ups last past 5000 units (125 frames). Types 3 and 11
                        // restore the level's normal strip width and types 5 to 7 restore
                        // livesLeft to 1.
                        if (effectRemain >= 0) {
                            effectRemain += 40;
                            switch (effectType) {
                                case 2:
                                    if (effectRemain > 5000) {
                                        effectRemain = -1;
                                        effectType = -1;
                                    }
                                    break;

                                case 3:
                                case 11:
                                    if (effectRemain > 5000) {
                                        fireColor = frameFlags[currentLevel];
                                        effectRemain = -1;
                                        effectType = -1;
                                    }
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                    if (effectRemain > 5000) {
                                        livesLeft = 1;
                                        effectRemain = -1;
                                        effectType = -1;
                                    }
                                    break;
                            }
                        }
                        if (bossRemain >= 0) {
                            bossRemain += 40;
                            if (bossRemain > 3000) {
                                bossRemain = -1;
                            }
                        }

                        animStep += delta;
                        spawnTimer += delta;

                        // Once the combo clock is past one second, the chain resets, but the clock
                        // itself keeps running.
                        if (comboTimer >= 0) {
                            comboTimer += delta;
                            if (comboTimer > 1000) {
                                comboCount2 = 0;
                                comboScore = 0;

                            }
                        }

                        // Schedules a spawn every five seconds of delta.
                        if (spawnTimer > 5000) {
                            chooseSpawn();

                            spawnTimer = 0;
                        }
                        updateHero();
                        // Collision checks only run from level 2 on.
                        if (currentLevel >= 2) {
                            checkCollision();
                        }
                        updateEnemies();
                        for (int i = 0; i < blocks.length; i++) {
                            if (blocks[i][5] == 0) {
                                blocks[i][6] += delta;
                            }
                        }
                        if (bonusA != 0) {
                            bonusA--;
                            if (bonusA < 0) {
                                bonusA = 0;
                            }
                        }

                        // Effects use four ints each and expire 2000 units (50 frames) after they
                        // start. Offset 1 drifts up by one each frame.
                        for (int i = 0; i < effectData.length; i += 4) {
                            if (effectData[i + 3] >= 0) {
                                effectData[i + 1]--;
                                effectData[i + 3] += 40;
                                if (effectData[i + 3] > 2000) {
                                    effectData[i + 2] = -1;
                                }
                            }
                        }

                        // States -1 and -2 freeze the primary body's own timer at index 6. When
                        // that timer passes the level limit, e.g. 15000 on level 0, the enemy is
                        // re-placed and the count at index 2 drops toward zero.
                        if (bossData[2] != -2 && bossData[2] != -1) {
                            bossData[6] += delta;
                            if (bossData[6] > levelTimeLimits[currentLevel]) {
                                lastHitX = -1;
                                lastHitY = -1;
                                placeEnemy(0, false);
                                if (bossData[2] > 0) {
                                    bossData[2]--;
                                }
                                bossData[5] = -1;
                                bossData[4] = 0;
                            }
                            if (bossData[6] > 5000 && bossData[5] == -1) {
                                bossData[5] = 0;
                            }
                            if (bossData[5] >= 0) {
                                bossData[5] += 40;
                            }

                            // Index 5 runs from 0 up past 500 and is then reset to 0, so the flash
                            // restarts while the body stays active.
                            if (bossData[5] > 500 && bossData[5] != 0) {
                                bossData[5] = 0;
                            }
                            if (bossData[4] >= 0) {
                                bossData[4] += delta;
                            }
                        } else if (bossData[4] >= 0) {
                            bossData[4] += delta;
                        }

                        // entries after the first seven values, seven values each
                        for (int i = 7; i < bossData.length; i += 7) {
                            if (bossData[i + 2] == 12) {
                                bossData[i + 1] += 768;
                            } else {
                                if (bossData[i + 5] >= 0) {
                                    bossData[i + 5] += 40;
                                }
                                bossData[i + 6] += 40;
                                if (bossData[i + 6] > 30000) {
                                    bossData[i + 3] = 0;
                                } else {
                                    if (bossData[i + 4] >= 0) {
                                        bossData[i + 4] += delta;
                                    }
                                }
                            }

                        }
                        break;

                    case 5:
                        if (advanceGrid()) {
                            subState = 6;
                        }
                        break;
                    case 6: {

                        for (int i = 0; i < actorData.length; i += 6) {

                            switch (actorData[i + 2]) {
                                case 1:
                                    if (actorData[i + 0] >= activeIndices[actorData[i + 4]]) {
                                        actorData[i + 2] = 2;
                                    } else {
                                        actorData[i + 0]++;
                                    }
                                    break;
                            }

                        }

                        // all actors idle or settled; one settled on the last column ends the level
                        boolean allSettled = true;
                        boolean reachedGoal = false;
                        for (int i = 0; i < actorData.length; i += 6) {
                            if (actorData[i + 2] == 2 || actorData[i + 2] == 0) {
                                if (actorData[i + 2] == 2) {

                                    if (actorData[i + 4] == goalColumn - 2) {
                                        reachedGoal = true;
                                    }
                                }
                            } else {
                                allSettled = false;
                                break;
                            }
                        }
                        if (allSettled) {
                            if (reachedGoal) {
                                subState = 7;
                                finalRun = true;
                                // The run starts just off the left edge. Case 7 then moves right
                                // until the hero centre reaches mid-screen.
                                scrollX = -(leftOffsets[currentLevel] * 2 + levelRightPad[currentLevel] + (fireColor));
                            } else {
                                for (int i = 0; i < actorData.length; i += 6) {
                                    if (actorData[i + 2] == 2) {
                                        actorData[i + 4]++;
                                        actorData[i + 2] = 1;
                                    }

                                }
                                if (hasFreeLane()) {
                                    advanceLane();
                                }
                            }
                        }

                        break;
                    }
                    case 7:
                        scrollX += 768;
                        animStep += delta;
                        // All of these are 8.8 fixed point, so Display.width << 7 is half the
                        // screen width.
                        int hero_x = scrollX + ((leftOffsets[currentLevel] + ((levelRightPad[currentLevel]) * 2) + (fireColor)) >> 1);
                        if (hero_x >= Display.width << 7) {
                            subState = 8;
                            animTimer = 0;
                            finalRun = false;
                        }

                        break;
                    case 8:
                        if (animTimer > 10000) {
                            beginRound();
                        }

                        break;
                    case 9:
                        if (animTimer >= 3000) {
                            phase = 5;
                            lives = 4;
                            nextSubState = 0;
                            initGrid(true);
                            initBubbles();
                        }
                        break;
                    case 10:
                        animStep += 40;
                        for (int i = 0; i < actorData.length; i += 6) {
                            actorData[i + 3] += 40;
                        }
                        if (animTimer >= 5000) {
                            endRound();
                        }
                        break;
                    case 12:
                        if (animTimer >= 5000) {
                            subState = 13;
                            animTimer = 0;
                        }
                        break;
                    case 13:

                        scrollY += 5;
                        for (int i = 0; i < actorData.length; i += 6) {
                            if (actorData[i + 2] != 5) {
                                continue;
                            }
                            if (actorData[i + 0] > Display.width >> 1) {
                                actorData[i + 0] -= 1;
                            } else {
                                actorData[i + 0] += 1;
                            }
                            // Only the first actor in state 5 drifts toward the horizontal centre.
                            break;
                        }
                        if (scrollY > Display.height) {
                            subState = 14;
                            bgOffsetA = 0;
                            bgOffsetB = 0;
                            bgOffsetC = 0;
                        }
                        break;
                    case 14:
                        if (bgOffsetB >= 10240 && bgOffsetC >= 102400) {
                            subState = 15;
                        }
                        break;
                    case 15: {
                        int i;
                        // This loop has no bound: some actor must have state 5 here, or the index
                        // runs past actorData.
                        for (i = 0; actorData[i + 2] != 5; i += 6) {
                        }
                        actorData[i + 1] += 5;
                        if (actorData[i + 1] > Display.height - 20) {
                            subState = 16;
                        }
                        break;
                    }
                    case 16: {
                        int i;
                        // Same search as in step 15; it needs an actor with state 5.
                        for (i = 0; actorData[i + 2] != 5; i += 6) {
                        }
                        actorData[i + 1] -= 10;
                        if (actorData[i + 1] < 0) {
                            startResult();
                        }
                        break;
                    }
                    case 17:
                        subState = 18;
                        scrollY = Display.height;
                        break;
                    case 18:

                        actorData[0 + 1] += 5;
                        // The actor falls until its sprite top clears the bottom edge. It then
                        // re-enters from the left as a fresh idle actor in column 0 with a random
                        // variant.
                        if (actorData[0 + 1] - animations[currentLevel].getHeight(animIds[(currentLevel << 1) + actorData[0 + 5]]) > Display.height) {
                            actorData[0 + 5] = randomInRange(0, 1);
                            subState = 19;
                            actorData[0 + 4] = 0;
                            actorData[0 + 2] = 0;
                            actorData[0 + 0] = -focusIndex;
                            actorData[0 + 1] = floorY2;
                        }
                        break;
                    case 19:
                        scrollY--;
                        if (scrollY <= 0) {
                            subState = 6;
                        }
                        break;
                }
                break;
            case 3:
                switch (subState) {
                    case 0:
                        loadStepMax = 22;
                        loadProgress = 0;
                        loadingPending = true;
                        loadAssets();


                        // On a stage that is not the level checkpoint, the next board is played.
                        // The checkpoint stage, or the very first start, goes to the level intro
                        // screen instead.
                        if (checkpointSteps[currentLevel] != bounceOffset % 25 && bounceOffset != 0) {
                            phase = 2;
                            subState = 1;
                            extraHeight = centerOffsetY >> 1;
                        } else {
                            initBubbles();
                            subState = 0;
                            phase = 4;
                            initGrid(false);
                        }
                        break;
                    case 1:
                        releaseLevel();
                        loadProgress = 0;
                        setupLevel();
                        // Same two-pass pattern as loadFonts: the first setupLevel counts the
                        // steps and the second runs with the loading bar.
                        loadStepMax = loadProgress;
                        loadProgress = 0;
                        loadingPending = true;
                        setupLevel();
                        phase = 2;
                        subState = 17;
                        bgOffsetA = 0;
                        bgOffsetB = 0;
                        bgOffsetC = 0;
                        scrollY = Display.height;
                        break;
                }
                break;

            // Transition phase: once the grid animation finishes, it jumps to the phase stored in
            // lives and the sub-step in nextSubState.
            case 5:
                if (advanceGrid()) {
                    subState = nextSubState;
                    phase = lives;
                    initGrid(false);

                }
                break;
            case 4:
                switch (subState) {
                    case 0:
                        if (advanceGrid()) {
                            subState = 1;
                        }
                        break;
                    case 1:
                        slideView();
                        randomizeObstacle();
                        for (int i = 0; i < actorData.length; i += 6) {
                            actorData[i + 3] += 40;
                        }
                        break;
                }

                break;
            case 6:
                switch (subState) {
                    case 0: {
                        int i = currentLevel;
                        bonusPoints = new int[3];
                        bonusPoints[0] = levelRewards[currentLevel];
                        bonusPoints[1] = comboCount * 10;
                        // Time bonus: 400 minus 100 for each full 30 s played, never below zero.
                        // For example, 75 s gives 400 - 200 = 200.
                        bonusPoints[2] = (400 - (int) ((activeTime / (1000L * 30L)) * 100L));
                        bonusPoints[2] = bonusPoints[2] > 0 ? bonusPoints[2] : 0;
                        bonusValue = 0;
                        subState = 1;
                        baseScore += bestMoves;
                        slotA = animations[i].getHeight(animIds[i << 1]) + barOffsetY;
                        baseX = 150 + slotA;
                        baseY = ((Display.height - 80 - baseX) >> 1) + 40;
                        initAimLine();
                        break;
                    }
                    case 1:
                    case 2:
                    case 3: {
                        // Counts each bonus up in steps of about 1/50 of four times its value,
                        // with a minimum step of 1. For example, 500 counts up by 40 until past
                        // 2000, then the next bonus starts.
                        int step = (bonusPoints[subState - 1]) * 4 / 50;
                        bonusValue += step > 1 ? step : 1;
                        if (bonusValue > (bonusPoints[subState - 1]) * 4) {
                            bonusValue = 0;
                            subState++;
                        }
                        break;
                    }
                }
                break;
            case 7:
                switch (subState) {
                    case 0: {
                        // With no record slot yet, this asks through a menu. Only a yes, a valid
                        // registration and a successful request lead to step 1; every other path
                        // returns to the main menu.
                        int res = recordIndex < 0
                                ? Menu.runMenu(highScores[0], activeLevel != null ? activeLevel : textRenderer, 4, 1, this)
                                : 1;
                        if (res == 1 && checkRegistration() && requestRecord((byte) 1)) {
                            subState = 1;
                        } else {
                            phase = 1;
                            subState = 4;
                            setMenuState((byte) 0, (byte) 2, (byte) -1);
                        }
                        break;
                    }
                    case 1:
                        Menu.runMenu(null, activeLevel != null ? activeLevel : textRenderer, 4, 0, this);
                        if (recordIndex >= 0) {
                            phase = 1;
                            subState = 2;
                        } else {
                            phase = 1;
                            subState = 4;
                            setMenuState((byte) 0, (byte) 2, (byte) -1);
                        }
                        break;
                }
                break;
        }
        // Queued key input is handled after the frame update, so state changes made here take
        // effect before the keys are read.
        processKeyQueue();
    }
}
