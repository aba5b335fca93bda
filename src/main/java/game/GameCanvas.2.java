package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.caveman.GameMIDlet;

public final class GameCanvas extends Canvas {

    public static boolean running = false;
    public static GameMIDlet midlet;
    public static byte phase = 0;
    public static byte lives = -1;
    public static final int MAX_SPEED = Display.screenWidth * 3 / 100 * 40 / 80;
    public static int tick;
    public static int stepTimer;
    public static int frameCounter;
    public static int seqId;
    public static byte subState = 0;
    public static int timer = 0;
    public static byte nextSubState = -1;
    public static Image background;
    public static final int centerX = Display.screenWidth  >> 1;
    public static final int[] fireColors = {0x3400, 0x3400, 0x4900, 0x3B00};
    public static final int[] bombColors = {0x1400, 0x1400, 0x2100, 0x1500};
    public static final int[] limbOffsetF = {(25 << 8), (25 << 8), (25 << 8), (25 << 8)};
    public static final int[] enemySizes = new int[] {20, 27, 41, 23, 38, 26, 18, 47};
    public static final int[] animIds = new int[] {10, 16, 10, 17, 20, 10, 10, 17};
    public static final int[] blockCounts = new int[] {13, 11, 11, 17, 9, 14, 11, 12};
    public static final int[] frameSizes = new int[] {30, 30, 50, 40};
    public static final int listRows = 5 > GameCanvas.gameBottomY2 / 30 ? GameCanvas.gameBottomY2 / 30 : 5;
    public static final int hudLeft = 114 + GameCanvas.menuTopY + 1;
    public static final int hudTop = 79 + GameCanvas.panelYB + 1;
    public static TextRenderer activeLevel;
    public static KeyDispatcher inputHelper;
    public static Image[] images;
    public static Image bgImage;
    public static Image cursorImage;
    public Sprite[] characters;
    public static Sprite[] animations;
    public static int focusIndex = -1;
    public Sprite[] counterSetsTwo;
    public Sprite[] arrowAnims;
    public static final int cellGap = GameCanvas.cellWidth - 3;
    public static final int cellInnerH = GameCanvas.cellHeight - 3;
    public static final int cellHalf = cellGap >> 1;
    public static final int[] damageLevels = {5, 6, 8, 10};
    public static final int[] checkpointSteps = {3, 8, 15, 24};
    public static final int levelCount = checkpointSteps.length;
    public static int goalColumn = 3;
    public static int[] activeIndices;
    public static boolean loadingPending = false;
    public static int loadProgress;
    public static int loadStepMax;
    public int fireColor = -1;
    public static boolean paused = false;
    public static int comboCount = 0;
    public static int[] bossData;
    public static int[] effectData;
    public static int lastHitX;
    public static int lastHitY;
    public static int currentLevel;
    public static int livesLeft = 1;
    public static int bounceOffset = 0;
    public static int baseScore;
    public static int bestMoves;
    public static int attemptsLeft;
    public int fireTimer = -1;
    public int effectType = -1;
    public boolean isJumping = false;
    public boolean isFalling = false;
    public int[] actorData;
    public Actor[] enemies;
    public static int animTimer;
    private static Random random = new Random(System.currentTimeMillis());
    public static int bgOffsetA = 0;
    public static int bgOffsetB = 0;
    public static int bgOffsetC = 0;
    public static final int maxBgOffset = ((Display.screenWidth / 2) - 30) << 10;
    public boolean pauseRequested = false;
    public static int bonusA = 0;
    public static int lastSlot = -1;
    public static long activeTime;

    static private void placeEnemy(int base, boolean isBoss) {
        int x = -1, y = -1;

        // retry until a free cell inside the play area is found
        boolean ok = false;
        // Loops until a cell passes every check. A boss always gets the same cell, so if that cell
        // fails the bounds test or is taken, this never ends.
        while (!ok) {
            ok = true;
            // Ordinary placements alternate halves through the shared paused flag: the right half
            // (cellHalf+1..cellGap) when it is false, the left half (1..cellHalf) when it is true,
            // flipping it each time.
            if (isBoss) {
                x = cellGap;
                paused = true;
            } else if (!paused) {
                x = randomInRange(cellHalf + 1, cellGap);
                paused = true;
            } else {
                x = randomInRange(1, cellHalf);
                paused = false;
            }

            if (isBoss) {
                y = 1;
            } else {
                y = randomInRange(0, cellInnerH);

                // The boss cell (cellGap, 1) is kept for bosses, so random enemies retry instead
                // of landing on it.
                if (x == cellGap && y == 1) {
                    ok = false;
                    continue;
                }
            }
            // grid cell to 8-bit fixed-point pixels
            x = (x * 27) << 8;
            y = ((y + 1) * 27) << 8;

            // Rejects positions above 30 pixels (7680 = 30 << 8) or too low to fit the level's
            // limb offset above the screen bottom.
            if (y < 7680 || y > (Display.screenHeight << 8) - limbOffsetF[currentLevel]) {
                ok = false;
                continue;
            }

            // Records are 7 ints: x, y, kind, active flag and three counters. A cell held by an
            // active record is rejected; the record being placed is included in the check.
            for (int k = 0; k < bossData.length; k += 7) {
                if (bossData[k + 0] == x && bossData[k + 1] == y && bossData[k + 3] == 1) {
                    ok = false; break;
                }
            }
        }

        // Only x, y and the flag and counters are written; the kind at base+2 is left for the
        // caller to set.
        bossData[base + 0] = x;
        bossData[base + 1] = y;
        bossData[base + 3] = 1;
        bossData[base + 4] = 0;
        bossData[base + 5] = -1;
        bossData[base + 6] = 0;
    }

    static private void addEffect(int kind, int x, int y) {
        // Effect records are 4 ints: x, y, kind, age. A kind of -1 marks a free slot. If none is
        // free, the effect is dropped.
        for (int k = 0; k < effectData.length; k += 4) {
            if (effectData[k + 2] != -1) {
                continue;
            }
            effectData[k + 2] = kind;
            effectData[k + 0] = x;
            effectData[k + 1] = y;
            effectData[k + 3] = 0;
            return;
        }
    }

    static private int randomInRange(int min, int max) {
        // Inclusive range min..max; max must be >= min. Math.abs(Integer.MIN_VALUE) stays
        // negative, so a rare result can fall below min.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Saturation and value are percentages 0..100, hue is in degrees 0..360. Returns packed
     * 0xRRGGBB. Example: (193, 50, 100) gives sector 3, fraction 21, low 50, falling 89, so rgb is
     * 127, 226, 255.
     */
    static private int hsvToRgb(int hue, int saturation, int value) {
        int[] rgb = new int[3];

        if (saturation == 0) {
            rgb[0] = value * 255 / 100;
            rgb[1] = value * 255 / 100;
            rgb[2] = value * 255 / 100;
        } else {
            // 360 wraps to 0 so the sector index stays within 0..5.
            if(hue == 360) {
                hue = 0;
            }

            // Hue in hundredths of a sector; fraction is the 0..99 position inside the sector.
            int scaledHue = hue * 100 / 60;
            int sectorBase = hue / 60 * 100;
            int fraction = scaledHue - sectorBase;
            int low = value * (100 - saturation) / 100;
            int fallingMid = (100 - saturation * fraction / 100) * value / 100;
            int risingMid = (100 - saturation * (100 - fraction) / 100) * value / 100;

            switch (sectorBase / 100) {
                case 0:
                    rgb[0] = value * 255 / 100;
                    rgb[1] = risingMid * 255 / 100;
                    rgb[2] = low * 255 / 100;
                    break;
                case 1:
                    rgb[0] = fallingMid * 255 / 100;
                    rgb[1] = value * 255 / 100;
                    rgb[2] = low * 255 / 100;
                    break;
                case 2:
                    rgb[0] = low * 255 / 100;
                    rgb[1] = value * 255 / 100;
                    rgb[2] = risingMid * 255 / 100;
                    break;
                case 3:
                    rgb[0] = low * 255 / 100;
                    rgb[1] = fallingMid * 255 / 100;
                    rgb[2] = value * 255 / 100;
                    break;
                case 4:
                    rgb[0] = risingMid * 255 / 100;
                    rgb[1] = low * 255 / 100;
                    rgb[2] = value * 255 / 100;
                    break;
                case 5:
                    rgb[0] = value * 255 / 100;
                    rgb[1] = low * 255 / 100;
                    rgb[2] = fallingMid * 255 / 100;
                    break;
                default:
                    break;
            }
        }

        return rgb[0] << 16 | rgb[1] << 8 | rgb[2];
    }

    static private void drawBackground(Graphics graphics, int baseX, int baseY) {
        // The offsets grow every frame up to their caps, so the stripe spread, width and colour
        // jitter widen over time and then level off. All three are fixed point with 10 fraction
        // bits.
        bgOffsetA += 400;
        if (bgOffsetA > maxBgOffset) {
            bgOffsetA = maxBgOffset;
        }
        bgOffsetB += 400;
        if (bgOffsetB > 10240) {
            bgOffsetB = 10240;
        }
        bgOffsetC += 600;
        if (bgOffsetC > 102400) {
            bgOffsetC = 102400;
        }

        // saturation jitter clamped to 0..100
        int saturation = 50 + (randomInRange(-bgOffsetC, bgOffsetC) >> 10);
        graphics.setColor(hsvToRgb(193, saturation < 0 ? 0 : saturation > 100 ? 100 : saturation, 100));
        graphics.fillRect(0, baseY, Display.screenWidth, Display.screenHeight);

        // Six stripes drift right from baseX and six drift left from the right edge, each with a
        // random width and brightness.
        for (int i = 0; i < 6; i++) {
            saturation = 50 + (randomInRange(-bgOffsetC, bgOffsetC) >> 10);
            graphics.setColor(hsvToRgb(193, saturation < 0 ? 0 : saturation > 100 ? 100 : saturation, randomInRange(90, 100)));
            graphics.fillRect(baseX + (randomInRange(0, bgOffsetA) >> 10), 0, randomInRange(1, bgOffsetB) >> 10, Display.screenHeight);
        }

        for (int i = 0; i < 6; i++) {
            saturation = 50 + (randomInRange(-bgOffsetC, bgOffsetC) >> 10);
            graphics.setColor(hsvToRgb(193, saturation < 0 ? 0 : saturation > 100 ? 100 : saturation, randomInRange(90, 100)));
            int offset = randomInRange(0, bgOffsetA);
            graphics.fillRect(baseX + Display.screenWidth - (offset >> 10), 0, randomInRange(1, bgOffsetB) >> 10, Display.screenHeight);
        }
    }

    private void restartGame() {
        // Rebuilds the grid before the phase and sub-state change, so the new state starts on a
        // fresh board. lives is reset to 6.
        initGrid(true);
        phase = 5;
        nextSubState = 0;
        lives = 6;
    }

    private void startAttack(int x, int y) {
        int slot;
        // find the first free actor slot
        for (slot = 0; actorData[slot + 2] != 0; slot += 6) {
        }
        actorData[slot + 2] = 5;
        actorData[slot + 0] = x;
        actorData[slot + 1] = y;
        subState = 12;
        animTimer = 0;
        // Turns off record 0, the boss, once the attack starts.
        bossData[3] = 0;
    }

    private void advanceStage() {
        attemptsLeft++;
        if (isStageComplete()) {
            boolean found = false;

            // States 1 and 2 count as actors still moving. When none remain, isFalling is set
            // before the actors are reset.
            for (int idx = 0; idx < actorData.length; idx += 6) {
                if (actorData[idx + 2] == 1 || actorData[idx + 2] == 2) {
                    found = true; break;
                }
            }

            if (!found) {
                isFalling = true;
            }

            resetActors();
            return;
        }
    }

    private void checkCollisions(Actor actor) {
        // The actor centre is the mean of vertices 1, 2, 4 and 5, in 8-bit fixed point.
        int midX = (actor.vertices[1].x + actor.vertices[2].x + actor.vertices[4].x + actor.vertices[5].x) >> 2;
        int midY = (actor.vertices[1].y + actor.vertices[2].y + actor.vertices[4].y + actor.vertices[5].y) >> 2;
        int radius = actor.radius();

        for (int slot = 0; slot < bossData.length; slot += 7) {
            if (bossData[slot + 3] == 0) {
                continue;
            }

            // The default box is 80 << 6 = 20 pixels in 8-bit fixed point. Kind -2 uses the
            // level's width and height pair from enemySizes.
            int extentY = 80 << 6;
            int extentX = 80 << 6;

            if (bossData[slot + 2] == -2) {
                extentX = enemySizes[currentLevel << 1] << 8;
                extentY = enemySizes[(currentLevel << 1) + 1] << 8;
            }

            int actorLeft = midX - radius;
            int bossLeft = bossData[slot + 0];
            int actorRight = midX + radius;
            int bossRight = bossData[slot + 0] + extentX;
            int actorTop = midY - radius;
            int bossTop = bossData[slot + 1];
            int actorBottom = midY + radius;
            int bossBottom = bossData[slot + 1] + extentY;

            // Axis-aligned overlap test between the actor's square and the record's box.
            if (actorBottom < bossTop || actorTop > bossBottom || actorRight < bossLeft || actorLeft > bossRight) {
                continue;
            }

            // Record 0 is the boss. Kind -2 starts an attack, -1 ends the round, and otherwise the
            // kind counts hits toward damageLevels.
            if (slot == 0) {
                if (bossData[2] == -2) {
                    startAttack(midX >> 8, midY >> 8);
                } else if (bossData[2] == -1) {
                    subState = 10;
                    resetBoard();
                    bossData[3] = 0;

                    for (int k = 0; k < actorData.length; k += 6) {
                        if (actorData[k + 2] == 2 || actorData[k + 2] == 6) {
                            actorData[k + 2] = 3;
                            actorData[k + 3] = 0;
                        }
                    }

                    clearShots();
                    animTimer = 0;
                } else if (bossData[2] + 1 == damageLevels[currentLevel]) {
                    int index;
                    boolean flag;
                    lastHitX = bossData[slot + 0];
                    lastHitY = bossData[slot + 1];

                    if (checkpointSteps[currentLevel] == bounceOffset % 25) {
                        bossData[2] = -2;
                        flag = true;
                        index = 0;
                    } else {
                        bossData[2] = -1;
                        flag = false;
                        index = 0;
                    }

                    placeEnemy(index, flag);
                    bossData[4] = 0;
                    bossData[slot + 3] = 0;
                } else {
                    lastHitX = bossData[slot + 0];
                    lastHitY = bossData[slot + 1];
                    bonusA = 21;
                    placeEnemy(slot, false);
                    bossData[2]++;
                    bossData[4] = 0;
                    bossData[slot + 3] = 0;
                }
            } else {
                switch (bossData[slot + 2]) {
                    case 0:
                        // slot+3+1 is the first counter. Kind 10 marks this record as already hit,
                        // so it does not repeat.
                        bossData[slot + 3 + 1] = 0;
                        bossData[slot + 2] = 10;
                        syncPreviousPositions(actor.vertices);
                        // The angle falls in 225..315, so the push -cos/-sin * 300 >> 10 sends the
                        // four body vertices back along that direction.
                        int angle = randomInRange(0, 90);
                        if (angle < 0) {
                            angle *= -1;
                        }
                        angle += 225;

                        actor.vertices[1].pushX((int) (-Actor.cos(angle) * 300L) >> 10);
                        actor.vertices[2].pushX((int) (-Actor.cos(angle) * 300L) >> 10);
                        actor.vertices[4].pushX((int) (-Actor.cos(angle) * 300L) >> 10);
                        actor.vertices[5].pushX((int) (-Actor.cos(angle) * 300L) >> 10);
                        actor.vertices[1].pushY((int) (-Actor.sin(angle) * 300L) >> 10);
                        actor.vertices[2].pushY((int) (-Actor.sin(angle) * 300L) >> 10);
                        actor.vertices[4].pushY((int) (-Actor.sin(angle) * 300L) >> 10);
                        actor.vertices[5].pushY((int) (-Actor.sin(angle) * 300L) >> 10);
                        break;
                    case 1:
                        comboCount++;
                        bossData[slot + 3] = 0;
                        // The score and the effect kind both scale with livesLeft, for example
                        // livesLeft 2 adds 20 and shows kind 30.
                        bestMoves += 10 * livesLeft;
                        addEffect(10 * (livesLeft + 1), bossData[slot + 0] >> 8, bossData[slot + 1] >> 8);
                        break;
                    case 2:
                        bossData[slot + 3] = 0;
                        fireTimer = 0;
                        effectType = 2;
                        addEffect(2, bossData[slot + 0] >> 8, bossData[slot + 1] >> 8);
                        break;
                    case 3:
                        bossData[slot + 3] = 0;
                        fireColor = fireColors[currentLevel];
                        fireTimer = 0;
                        effectType = 3;
                        addEffect(3, bossData[slot + 0] >> 8, bossData[slot + 1] >> 8);
                        break;
                    case 4:
                        bossData[slot + 3] = 0;
                        advanceStage();
                        addEffect(4, bossData[slot + 0] >> 8, bossData[slot + 1] >> 8);
                        break;
                    case 5:
                        bossData[slot + 3] = 0;
                        // Cases 5 to 7 only raise livesLeft to 2, 3 or 4, never lower it. A pickup
                        // that would not raise it is still consumed.
                        if (livesLeft < 2) {
                            addEffect(5, bossData[slot + 0] >> 8, bossData[slot + 1] >> 8);
                            livesLeft = 2;
                            fireTimer = 0;
                            effectType = 5;
                        }
                        break;
                    case 6:
                        bossData[slot + 3] = 0;
                        if (livesLeft < 3) {
                            addEffect(6, bossData[slot + 0] >> 8, bossData[slot + 1] >> 8);
                            livesLeft = 3;
                            fireTimer = 0;
                            effectType = 6;
                        }
                        break;
                    case 7:
                        bossData[slot + 3] = 0;
                        if (livesLeft < 4) {
                            addEffect(7, bossData[slot + 0] >> 8, bossData[slot + 1] >> 8);
                            livesLeft = 4;
                            fireTimer = 0;
                            effectType = 7;
                        }
                        break;
                    case 9:
                        bossData[slot + 3] = 0;
                        addEffect(9, bossData[slot + 0] >> 8, bossData[slot + 1] >> 8);
                        boolean finished = false;

                        for (int j = 0; j < actorData.length; j += 6) {
                            if (actorData[j + 2] != 0) {
                                // Actors already at goalColumn - 2 finish (state 3). Others step
                                // one column on. isJumping is set only when none finished.
                                if (actorData[j + 4] == goalColumn - 2) {
                                    actorData[j + 2] = 3;
                                    finished = true;
                                } else {
                                    actorData[j + 2] = 1;
                                    actorData[j + 4]++;
                                }
                            }
                        }

                        resetActors();

                        if (!finished) {
                            isJumping = true;
                        }
                        break;
                    case 11:
                        bossData[slot + 3] = 0;
                        fireColor = bombColors[currentLevel];
                        fireTimer = 0;
                        effectType = 11;
                        addEffect(11, bossData[slot + 0] >> 8, bossData[slot + 1] >> 8);
                        break;
                }
            }
        }
    }

    private void updateEnemies() {
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].active) {
                continue;
            }

            int pinIndex;
            // A pinned enemy follows lastSlot and skips collision until it is released.
            if ((pinIndex = enemies[i].pinIndex) != -1) {
                enemies[i].vertices[pinIndex].pinTo(lastSlot);
            }

            enemies[i].applyGravity();
            enemies[i].integrate();

            if (enemies[i].isDead()) {
                enemies[i].remove();
            } else {
                enemies[i].update();
            }

            if (enemies[i].pinIndex == -1) {
                checkCollisions(enemies[i]);
                bounceOffObstacles(enemies[i]);
            }

            pinLimbsToAnchor(enemies[i].vertices, enemies[i]);
            updateBodyPhysics(enemies[i].vertices, enemies[i]);
        }
    }

    private void loadImages2() {
        // Sets currentLevel to levelCount, one past the last level index, so the level-indexed
        // tables must not be read until it is reset.
        currentLevel = levelCount;

        // The first call loads the menu assets. Later calls only mark loading as done.
        if (!pauseRequested) {
            String[] names = new String[] {"bmenu.png", "l.png", "cS.png", "fm.nfont"};
            ResourceLoader.getInstance().load(names);
            loadProgress++;

            // Each step repaints and waits so the progress bar shows, then checks loadingPending
            // again so loading can stop between steps.
            if (loadingPending) {
                repaint();
                serviceRepaints();
                images[4] = ResourceLoader.getInstance().loadImage("bmenu.png");
            }

            if (loadingPending) {
                repaint();
                serviceRepaints();
                activeLevel = TextRenderer.create(ResourceLoader.getInstance().loadBytes("fm.nfont"));
                ResourceLoader.getInstance().release("fm.nfont");
            }

            // Two increments keep the progress count matching loadStepMax, as two steps are
            // counted here without work of their own.
            loadProgress++;
            loadProgress++;

            if (loadingPending) {
                repaint();
                serviceRepaints();
                bgImage = ResourceLoader.getInstance().loadImage("l.png");
                ResourceLoader.getInstance().release("l.png");
            }

            loadProgress++;

            if (loadingPending) {
                repaint();
                serviceRepaints();
                cursorImage = ResourceLoader.getInstance().loadImage("cS.png");
                ResourceLoader.getInstance().release("cS.png");
            }

            loadProgress++;
            pauseRequested = true;
        } else {
            loadProgress = loadStepMax;
            loadingPending = false;
        }

        ResourceLoader.getInstance().finishLoading();
    }

    private void loadFonts() {
        loadProgress++;

        if (loadingPending) {
            repaint();
            serviceRepaints();
            activeLevel = TextRenderer.create(ResourceLoader.getInstance().loadBytes("fm.nfont"));
        }

        loadProgress++;

        if (loadingPending) {
            repaint();
            serviceRepaints();
            // Keypad map: each group between ^ lists the characters cycled by one key, from key 0
            // to key 9.
            inputHelper = new KeyDispatcher("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");
        }

        loadProgress++;

        if (loadingPending) {
            repaint();
            serviceRepaints();
            loadMusicTracks();
        }
    }

    private void initArrays() {
        arrowAnims = new Sprite[5];
        characters = new Sprite[4];
        animations = new Sprite[4];
        counterSetsTwo = new Sprite[4];
        images = new Image[5];
        // This gives 6 records of 7 ints for bossData and 6 records of 4 ints for effectData.
        bossData = new int[42];
        effectData = new int[24];
    }

    private static void saveState() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // Field order must match readState and loadGame: int, int, long, int.
            out.writeInt(bounceOffset);
            out.writeInt(attemptsLeft);
            out.writeLong(activeTime);
            out.writeInt(baseScore);
            GameMIDlet.saveRecord("s", buffer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void readState(DataInputStream input) {
        try {
            bounceOffset = input.readInt();
            // attempts and active time are skipped
            input.readInt();
            input.readLong();
            baseScore = input.readInt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void loadGame() {
        try {
            DataInputStream input = GameMIDlet.openRecord("s");
            bounceOffset = input.readInt();
            int remaining = bounceOffset;
            int cycleStep;
            // Reduces bounceOffset into 1..24 by subtracting the last checkpoint, for example 30
            // becomes 6, which maps to level 1 (6 <= 8). A value of 0 or below maps to level 0.
            while (true) {
                cycleStep = remaining;
                if (remaining <= checkpointSteps[checkpointSteps.length - 1]) {
                    break;
                }
                remaining = cycleStep - checkpointSteps[checkpointSteps.length - 1];
            }

            for (int i = 0; i < levelCount; i++) {
                if (cycleStep <= checkpointSteps[i]) {
                    currentLevel = i;
                    break;
                }
            }

            attemptsLeft = input.readInt();
            activeTime = input.readLong();
            baseScore = input.readInt();
            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void computeLayout() {
        // focusIndex is the wider of the level's two animation widths plus 10%, for example 40
        // becomes 44.
        int leftWidth = animations[currentLevel].measure(animIds[currentLevel * 2 + 0]);
        int rightWidth = animations[currentLevel].measure(animIds[currentLevel * 2 + 1]);
        focusIndex = leftWidth > rightWidth ? leftWidth : rightWidth;
        focusIndex += focusIndex / 10;
        goalColumn = 2;

        // Both branches leave goalColumn at 2, so this test changes nothing.
        if (focusIndex * goalColumn > frameSizes[currentLevel] + focusIndex) {
            goalColumn = 2;
        }

        activeIndices = new int[goalColumn];
        int segment = frameSizes[currentLevel] / goalColumn;

        for (int i = 0; i < goalColumn; i++) {
            // Column positions are spread evenly over the frame size, with the remainder added to
            // each. For example, size 30 gives 15 and 30.
            activeIndices[i] = segment * (i + 1) + frameSizes[currentLevel] % goalColumn;
        }

        // goalColumn ends one above the number of columns.
        goalColumn++;
    }

}
