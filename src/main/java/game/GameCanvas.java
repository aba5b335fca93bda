package game;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.caveman.GameMIDlet;

public final class GameCanvas extends Canvas {
	public static boolean            running   = false;
	public static GameMIDlet         midlet;
	public static byte               phase     = 0;
	public static byte               lives     = -1;
	/**
	 * Scaled from screen width: 3% of the width, then halved (×40/80); integer division truncates
	 * at each step, so a 176-pixel-wide screen gives (528/100)=5, then 5*40/80=2.
	 */
	public final static int          MAX_SPEED = ((Display.width * 3) / 100) * 40 / 80;
	public static int                advanceGrid, tick, cursorHeight, drawLabels, drawSprites, logoWidth, logoHeight, counter, level = 0;
	public static long               drawPending;
	public static byte               subState = 0;
	public static byte               offsetX  = 0;
	public static byte               offsetY  = 0;
	public static int                timer    = 0;
	public static byte               nextSubState = -1;
	public static Image              background, overlay;
	public final static int          centerX                          = Display.width >> 1;
	public final static int[]        frameFlags                       = { 9728, 9728, 14336, 9984 };
	public final static int[]        fireColors     = { 13312, 13312, 18688, 15104 };
	public final static int[]        bombColors     = { 5120, 5120, 8448, 5376 };
	public final static int[]        leftOffsets    = { 1536, 1792, 1792, 1536 };
	public final static int[]        levelRightPad    = { 5888, 7168, 6656, 6144 };
	public final static int[]        limbOffsetF    = { 6400, 6400, 6400, 6400 };
	public final static int[]        pedalOffsetG   = { 2048, 2048, 0, 3328 };
	public final static int[]        bottomInsets = { 2048, 3328, 6400, 3072 };
	public final static int[]        attackFrames  = { 8, 8, 8, 9, 7, 7, 7, 8 };
	public final static int[]        enemySizes       = { 20, 27, 41, 23, 38, 26, 18, 47 };
	public final static int[]        kickDelays    = { 11, 11, 9, 7, 5, 8, 17, 18 };
	public final static int[]        animIds      = { 10, 16, 10, 17, 20, 10, 10, 17 };
	public final static int[]        hitFrames   = { 0, 4, 8, 0, 16, 20, 0, 15, 9, 0, 1, 2 };
	public final static int[]        hopDelays    = { 14, 11, 11, 10, 10, 9, 13, 11 };
	public final static int[]        blockCounts   = { 13, 11, 11, 17, 9, 14, 11, 12 };
	public final static int[]        holdTimes  = { 13, 13, 13, 13, 13, 13, 13, 13 };
	public final static int[]        dropTimes      = { 11, 11, 10, 9, 9, 8, 12, 15 };
	public final static int[]        palette   = { 4006922, 9792821, 4006922, 9792821, 12289853, 4006922, 9792821, 4006922, 9792821, 12289853, 13784477,
			15844483, 13784477, 13784477, 0, 6291, 11898230, 6291, 726205, 0, 12354622, 12354622, 6635533, 12354622, 10227985, 460294, 2433825, 460294,
			460294, 0, 4342342, 8289919, 4342342, 8289919, 5197647, 419607, 491804, 419607, 491804, 0 };
	public final static int          groundY       = (Display.width >> 1) - 17;
	public final static int          bottomY = (Display.height) - 10;
	public final static int          floorY2                          = (Display.height) - 210;
	public static final int[]        frameSizes            = { 30, 30, 50, 40 };
	public final static int          menuTopY = (Display.height) - (26 + 129);
	/**
	 * Row count fits 30-pixel rows into the space above the menu, capped at 5; a short screen can
	 * give 0 or a negative value.
	 */
	public final static int          menuRows = (menuTopY / 30) > 5 ? 5 : (menuTopY / 30);
	public final static int          panelYB = (Display.height) - (16 + 104);
	public final static int          panelRowsB = (panelYB / 30) > 5 ? 5 : (panelYB / 30);
	public final static int          bottomY2 = (Display.height) - (6 + 84);
	public final static int          listRows = (bottomY2 / 30) > 5 ? 5 : (bottomY2 / 30);
	public final static int          hudLeft = 114 + menuTopY + 1;
	public final static int          hudTop = 79 + panelYB + 1;
	public static final int          bottomBarY = (Display.height) - 30;
	public final static int          hudBottom = 49 + bottomY2 + 1;
	public final static int          bottomBarTextX = (Display.width) - 10;
	public static String[]           texts;
	public final static String[]     buttonLabels    = { "OK", "ACCEPTER", "OK", "OK", "ACEPTAR" };

	public final static short[][]    animationTable               = { { 13, 12, 4, 5, 6, 7, 8 }, { 0, 1, 2, 3, 4 }, { 10, 11 }, { 9, 47 }, { 14, 17, 15 }, { 25, 26 }, { 13, 9, 6, 8 } };

	public static int                scrollOffset          = 0, counterB = 0;
	public static short[]            buffer;
	public static byte               flipState     = 0;
	public static TextRenderer       activeLevel;
	public static TextRenderer       textRenderer;
	public static TextRenderer       fontInfo;
	public static KeyDispatcher          inputHelper;
	public static byte[]             keyBytes = new byte[3];
	public static byte[]             rowBufferB = new byte[3];
	public static byte[]             rowBufferC = new byte[3];
	public static byte[]             rowBufferD = new byte[3];

	public static final int          barY = (Display.height) - ((Display.height) >> 5) - 8;
	public static final int          barWidth = (Display.width) - ((Display.width) >> 2) - 4;
	public static final int          barX = ((Display.width) - barWidth) >> 1;
	public static final int          barFillWidth = barWidth - 6;
	public static final int          titleY = (Display.height) - 158;
	public static final int[]        backgroundColors = { 8697553, 1621747, 10926847, 10656483, 2490972 };

	public static Image[]            images;
	public static Image              backgroundImage;
	public static Image              bgImage;

	public static Image              cursorImage;

	public Sprite[]                  characters;
	public Sprite                    adSprite;
	public static Sprite             mainSprite;
	public static Sprite             menuSprite;
	public static Sprite[]           animations;
	public static int                focusIndex               = -1;

	public Sprite                    bumperSprite;
	public Sprite                    bSprite;
	public Sprite[]                  counterSetsTwo;
	public Sprite                    aSprite;
	public Sprite                    hudSprite;
	public Sprite[]                  arrowAnims;
	public Sprite                    bonusAnim;
	public Sprite                    pSprite;
	public Sprite                    ghostSprite;
	public Sprite                    emSprite;
	public Sprite                    lampSprite;
	public Sprite                    mSprite;

	public static Sprite             fSprite;
	public Sprite                    birdSprite;
	public Sprite                    fbSprite;
	public static final int          cellWidth = Display.width / 27;
	public static final int          cellHeight = Display.height / 27;
	public final static int          cellGap = cellWidth - 3;
	public final static int          cellInnerH = cellHeight - 3;
	public final static int          cellHalf = cellGap >> 1;
	public static final int          centerOffsetY = ((Display.height) >> 1) - ((Display.height) >> 4);

	public static final int          bottomBarH = ((Display.height) >> 1) - ((Display.height) >> 4);
	public static final int          menuGap = (Display.height) >> 6;
	public static final int          bottomPanelH = Display.height - (centerOffsetY + bottomBarH);
	public static final int          bottomRowY = (Display.height) - 100 - 35;

	public final static int[]        damageLevels     = { 5, 6, 8, 10 };
	public final static int[]        checkpointSteps       = { 3, 8, 15, 24 };
	public final static int          levelCount     = checkpointSteps.length;
	public final static int[]        levelTimeLimits       = { 15000, 12000, 10000, 8000 };
	public static int                goalColumn      = 3;
	public static int[]              activeIndices;
	public static int                extraHeight;
	public int                       charIndex = 0;
	public char[]                    cheatCode = { '1', '9', '7', '8' };
	public static boolean            canInteract      = false;
	public static int                 bannerOffset    = 0;
	public static int                 currentTrack    = -1;
	public static int                 selectedSlot    = -1;
	public static long                soundTimeMs;
	public static int[]               slotIndices     = { -1, -1, -1, -1, -1 };
	public static int[]               trackLengths    = { 37000, 41000, 38000, 32000, 41000 };
	public static boolean             isConfirmed     ;
	public static boolean             loadingPending  = false;
	public static int             loadProgress;
	public static int             loadStepMax;
	public boolean     cameraLockedDebug     = false;
	public boolean     turboEnabled          = false;
	public boolean     leftHeld       = false;
	public  int     scrollX        = 40 * 64;
	public  int       scrollSpeed    = 0;
	public  int   contactFlags      = 0;
	public  int animStep        = 0;
	public  int         fireColor      = -1;

	public  int floorY           = (Display.height-2) << 8;
	public static boolean                 paused         = false;
	public static int                 comboCount          = 0;
	public static int[]               bossData            = null;
	public static int[]               effectData          = null;
	public static int                 comboTimer     = -1;
	public static int                 comboCount2        = 0;
	public static int                 comboScore    = 0;
	public static int                 lastHitX;
	public static int                 lastHitY;

	public static int                 currentLevel                = 0;
	public static int 				  livesLeft = 1;
	public static int                 bounceOffset    = 0;

	public static int                 baseScore;
	public static int                 bestMoves        = 0;
	
	public static int                  attemptsLeft     = 0;

	public int       idleTimer;
	public int direction;


	public int                        holdTimer     =-1;
	public int                        fireTimer    = -1;
	public int                        effectType    = -1;
	
	public boolean                    isJumping     = false;
	public boolean                    isFalling       = false;
	public  int[]    actorData   = null;
	public int[] anchorPoints;
	public  int     bossXFixed   = 0;
	public boolean            hasTarget  = false;

	public final static byte          cellSizeA   = (byte) (Display.width / 10);
	public final static byte          rowCountB   = (byte) (Display.height / cellSizeA);
	/**
	 * Eleven columns are used when the width is not an exact multiple of the cell size, so the
	 * last partial column is still covered; 176 wide gives a cell of 17 and 170 != 176, hence 11.
	 */
	public final static byte          colCountC =  (cellSizeA * 10 == Display.width) ? (byte) 10 : (byte) 11;
	/**
	 * Same rule vertically: one extra row when the height leaves a remainder after whole cells.
	 */
	public final static byte          gridRows = (byte) (rowCountB * cellSizeA == Display.height
			                                 ? rowCountB : rowCountB + 1);

	public byte[]                              byteBuffer;
	public Actor[]                        enemies;
	private int[][]                     blocks;
	public static int animTimer;
	
	public static int headerY  = 0;

	public static int fallSpeed   = 0;

	public static int fallDistance = 0;

	public static int bobY        = 0;

	public static boolean bobUp        = true;

	public static byte   menuFlags = 0;

	public static byte   menuMode  = 0;

	public static int    currentIndex = -1;

	public static int    buttonIndex  =  0;

	public Menu menu         ;
	
	private final static int[] pointOffsetsA = { 2560, 2560, 2560, 2560 };
	private final static int[] pointOffsetsB = { 1280, 1280, 1280, 1280 };
	private final static int   screenHeightFixed       = Display.height;
	private static Random random       = new Random(System.currentTimeMillis());
	public static int                 bgOffsetA           = 0;
	public static int                  bgOffsetB           = 0;
	public static int                 bgOffsetC          = 0;
	/**
	 * Shift binds after subtraction, so this is ((width/2) - 30) << 10, a 22.10 fixed-point limit.
	 */
	public static final int           maxBgOffset        = (Display.width / 2) - 30 << 10;
	public boolean                    pauseRequested     = false;
	public  boolean                   assetsLoaded = false;
	public static int      maxMenuItems = 10;
	public static byte     attackPhase  = 0;
	public static byte     attackOffset = 0;
	
	public static int      bonusA       = 0;
	public static int      scrollY       = 0;
	public int      bonusC       = 0;
	private static int     boxWidth            ;
	private static int     lastKey    = -1;
	
	private final static int           boxHeight      = Display.height >> 1;
	private final static int           unitH  = boxHeight >> 5;
	private final static int           rowSpan      = unitH * 4 + 10;
	private final static int           halfSpan      = unitH * 2 + 5;
	private final static int           arrowUpY      = 5 + unitH;
	private final static int           arrowDownY    = boxHeight - 5 - unitH;
	private final static int           rowTop        = boxHeight - rowSpan;
	
	private final static int           margin2             = Display.width >> 5;
	
	public boolean  dirty;
	public int    cursorX;
	public short[][] tileMap ;
	private static int    slideMax;
	private static int         startY;
	public  int         cursorY;
	public  int cursorIndex     = 0;
	
	public static final int           panelX                 = (Display.width >> 5);
	public static final int           margin                 = (Display.width >> 4);
	public static final int           rightEdge              = panelX + margin;
	public static final int           boardWidth             = Display.width - 2 * panelX;
	public static final int           boardHeight            = Display.width - 2 * rightEdge;
	public      static int           barThickness          = Display.width >> 5;
	public      static int           barOffsetY             = 2 * barThickness;
	public      static int slotA;
	public      static int baseX;
	public static int baseY;
	public static int angleLow   =  45;
	public static int angleMid   =  75;
	public static int angleHigh  = 105;
	
	public static int               barRightX           = panelX + boardWidth - margin;
	public static final int         bannerH          = (Display.height / 6);
	
	public static final int         bannerY           = (Display.height >> 1) - (bannerH >> 1);
	public static int centerScreenX      = Display.width >> 1;
	public static int     barFillMax    = (40 * boardWidth) / 100;
	private int fieldA = -1;
	private int fieldB = 1;
	private int fieldC = 2;
	private int currentMode = fieldA;
	public static int           lastSlot     = -1;
	public static final int[]         levelRewards    = {  200,  500,  700,  1000 };
	public static int               bonusValue   = 0;
	public static int[]               bonusPoints = null; 
	public static long                animTime  = 0;
	public static long                activeTime      ;
	
	
	public int accumulator    = 0;
	
	public static String[]            highScores;
	public static MenuState[]   menuStates;
	public static int                 recordVersion      = 0;
	
	/**
	 * Only one canvas is expected: the MIDlet reference is stored in a static and every later
	 * instance overwrites it.
	 */
	public GameCanvas(GameMIDlet midlet) {
		GameCanvas.midlet = midlet;
		applyFullScreen(true);
	}

	private void applyFullScreen(boolean fullScreen) {
		super.setFullScreenMode(fullScreen);
	}

	/**
	 * Logo and overlay positions are computed from the loaded image sizes, so this must run before
	 * anything draws them; a failed load leaves a null image and the size calls throw.
	 */
	private static void loadImages() {
		background = ResourceLoader.getInstance().loadImage("playw.png");
		logoWidth = background.getWidth();
		logoHeight = background.getHeight();
		drawLabels = (Display.width >> 1) - (logoWidth >> 1);
		drawSprites = ((Display.height) >> 1) - (logoHeight >> 1);

		overlay = ResourceLoader.getInstance().loadImage("zed.png");
		cursorHeight = overlay.getHeight();
		advanceGrid = (Display.width >> 1) - 63;
		tick = ((Display.height) >> 1) - (cursorHeight >> 1);
	}

	/**
	 * The fill width grows in whole steps of barFillWidth / loadStepMax, so the bar can stop short
	 * of the full width; loadStepMax of 0 would divide by zero, and progress past the maximum is
	 * clamped.
	 */
	private static void drawProgressBar(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(barX, barY, barWidth, 8);

		g.setColor(0xFFFF00);
		g.drawRect(barX + 1, barY + 1, barWidth - 3 , 5);

		int fillW = loadProgress > loadStepMax ? loadStepMax : loadProgress;
		g.fillRect(barX + 3, barY + 3, fillW * (barFillWidth / loadStepMax), 2);
	}
	
	/**
	 * Positions here are 24.8 fixed point. While a limb is already held, the only work is
	 * releasing it once anchorPoints[2] reaches 4; otherwise it tries to grab one of the four limb
	 * points 0, 3, 6 or 7 that lies inside the anchor's catch box.
	 */
	private void pinLimbsToAnchor(Vertex[] points, Actor enemyA) {
		if (anchorPoints == null) return;
		if (anchorPoints[2] == 5) return;
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].pinIndex != -1) {
				if (anchorPoints[2] == 4) {
					anchorPoints[2] = 2;
					enemies[i].points[enemies[i].pinIndex]
						.pinned = true;
					enemies[i].pinIndex = -1;
					// Previous positions are synced before the push so the Verlet-style step does
					// not read the old held position as velocity.
					syncPreviousPositions(enemies[i].points);
					// The launch angle is between 45 and 135 degrees, and the push is scaled by
					// screen height; the >> 10 removes the sin/cos fixed-point factor.
					int dirRand = randomInRange(45, 135);
					for (int k = 0; k < enemies[i].points.length; k++) {
						enemies[i].points[k].moveX((int)(-Actor.sin(dirRand) * screenHeightFixed) >> 10);
						enemies[i].points[k].moveY((int)(-Actor.cos(dirRand) * screenHeightFixed) >> 10);
					}
				}
				// Returns after the first held limb, whether or not it was released, so at most
				// one limb is pinned at a time.
				return;
			}
		}
		for (int j = 0; j < 4; j++) {
			int pIdx = -1;
			switch (j) {
			case 0:
				pIdx = 0;
				break;
			case 1:
				pIdx = 3;
				break;
			case 2:
				pIdx = 6;
				break;
			case 3:
				pIdx = 7;
				break;
			}
			// The catch box is pointOffsetsA wide, centred on anchor x, and runs from
			// pointOffsetsB above anchor y down to anchor y itself; with level 0 that is ±1280 (±5
			// px) horizontally and 1280 (5 px) vertically.
			if (points[pIdx].x >= anchorPoints[0] - (pointOffsetsA[currentLevel] >> 1)) {
				if (points[pIdx].x <= anchorPoints[0] - (pointOffsetsA[currentLevel] >> 1) + pointOffsetsA[currentLevel]) {
					if (points[pIdx].y >= anchorPoints[1] - pointOffsetsB[currentLevel]) {
						if (points[pIdx].y <= anchorPoints[1] - pointOffsetsB[currentLevel] + pointOffsetsB[currentLevel]) {
							points[pIdx].pinned = false;
							points[pIdx].x = anchorPoints[0];
							// The grabbed point is snapped to the top of the box and unpinned, so
							// the physics step no longer holds it fixed while the anchor carries
							// it.
							points[pIdx].y = anchorPoints[1] - pointOffsetsB[currentLevel];
							enemyA.pinIndex = pIdx;
							hasTarget = true;
							anchorPoints[3] = 0;
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Any wrong character restarts matching from the beginning, so a typo partway through needs
	 * the whole sequence again; the sequence also does not restart on its own first character.
	 */
	private void matchCheatCode(char c) {
		if (c == cheatCode[charIndex]) {
			charIndex++;
			if (charIndex == cheatCode.length) {
				canInteract = true;
				charIndex = 0;
			}
		} else {
			charIndex = 0;
		}
	}

	private static void loadMusicTracks() {
		slotIndices[0] = SoundManager.getInstance().loadTrack("m.mid");
		slotIndices[1] = SoundManager.getInstance().loadTrack("m1.mid");
		slotIndices[2] = SoundManager.getInstance().loadTrack("m2.mid");
		slotIndices[3] = SoundManager.getInstance().loadTrack("m3.mid");
		slotIndices[4] = SoundManager.getInstance().loadTrack("m4.mid");
	}

	/**
	 * Called once per frame: each call adds 40 ms, so the length check assumes about 25 calls per
	 * second. When the elapsed time passes the level's track length, currentTrack is cleared so
	 * the same track is restarted.
	 */
	private static void playMusicTrack(int index) {
		// The length is looked up by currentLevel, not by index, so the restart time follows the
		// level even when another track is playing.
		if (soundTimeMs > trackLengths[currentLevel]) {
			currentTrack = -1;
		}
		// With sound off, playback stops and the clock resets, so turning sound on again starts
		// the track from its beginning.
		if (!isConfirmed) {
			SoundManager.getInstance().stop();
			soundTimeMs = 0;
			return;
		}
		if (currentTrack != index || soundTimeMs == 0 && isConfirmed) {
			SoundManager.getInstance().stop();
			SoundManager.getInstance().play(slotIndices[index], false);
			soundTimeMs = 0;
			currentTrack = index;
		}
		if (isConfirmed) soundTimeMs += 40;
		System.out.println("sound:" + soundTimeMs + " Total:[" + trackLengths[currentLevel] + "]");
	}

	/**
	 * Setting prev equal to the current position zeroes implied velocity, so the next impulse
	 * alone decides motion.
	 */
	private static void syncPreviousPositions(Vertex[] points) {
		for (int i = 0; i < points.length; i++) {
			points[i].dy = 0;
			points[i].dx = 0;
			points[i].prevY = points[i].y;
			points[i].prevX = points[i].x;
		}
	}

	/**
	 * Unlike syncPreviousPositions, only prevX is reset: horizontal motion is cancelled while
	 * vertical falling speed is kept, so a wall bounce does not stop a fall.
	 */
	private static void resetPointVelocities(Vertex[] points) {
		for (int i = 0; i < points.length; i++) {
			points[i].dy = 0;
			points[i].dx = 0;
			points[i].prevX = points[i].x;
		}
	}

	// Падение тела за нижний край, отскок от платформы и от боковых краёв экрана
	private void updateBodyPhysics(Vertex[] points, Actor actor) {
		int   bounce  = 0;

			int   hitRight = 0;
			int   hitLeft    = 0;
			int   newAngle   = 270;
			int   lvl       = currentLevel;

		
			// The body centre is the mean of points 1, 2, 4 and 5; >> 2 divides by four.
			int    avgX   = (points[1].x + points[2].x + points[4].x + points[5].x) >> 2;
			int   avgY   = (points[1].y + points[2].y + points[4].y + points[5].y) >> 2;
			int   radius = actor.getRadius();
			
		// Below the bottom edge the actor dies once; only when no active enemy is still alive is
		// an attempt used and the round reset.
		if (avgY > Display.height << 8 && actor.isAlive()) {
			
			actor.die();
			boolean allDead = true;
			for(int i=0;i<enemies.length;i++) {
				if(enemies[i].active && enemies[i].isAlive()) {
					allDead = false;
					break;
				}
			}
			if (allDead) {
				attemptsLeft -= 1;
				bestMoves    = 0;
				resetRoundState();
				holdTimer  = 0;
				direction  = 0;
				resetBoard();
				// On the last attempt the saved record "s" is deleted, so a finished game cannot
				// be resumed.
				if (attemptsLeft==0) {
					DataInputStream dis = GameMIDlet.openRecord("s");
					if (dis != null) {
						GameMIDlet.deleteRecord("s");
					}
					subState = 9;
					animTimer   = 0;
				}
			}
		
		}
		
		for (int i = 0; i < points.length; i++) {
			if (i == 1 || i == 2 || i == 4 || i == 5) {
				if (points[i].x < (0 << 8)) {
					hitLeft = 1;
				} else if (points[i].x > (Display.width << 8)) {
					hitRight = 1;
				}
			}
		}
		int speed = 0;
		if (actor.isAlive()) {
			int headLeft = avgX - radius;
			// The paddle's horizontal span starts at scrollX plus the level offsets and is
			// fireColor wide.
			int headRight = scrollX + leftOffsets[lvl] + levelRightPad[lvl];
			int headTop = headRight + fireColor;
			int headBottom = avgY - radius;
			int bTop = floorY - pedalOffsetG[lvl] - bottomInsets[lvl];
			int pedalRight = avgY + radius;
			int pedalLeft = bTop + bottomInsets[lvl];
			boolean overlap = pedalRight >= bTop && headBottom <= pedalLeft && avgX + radius >= headRight && headLeft <= headTop;
			if (overlap) {
				// Hit position on the paddle steers the rebound: the outer quarters bend 40
				// degrees from straight up (270) and the inner quarters 20, so the left edge gives
				// 230 and the right edge 310.
				if (avgX < headRight + (fireColor >> 2))
					newAngle -= 40;
				else if (avgX < headRight + (fireColor >> 1))
					newAngle -= 20;
				else if (avgX < headRight + (fireColor >> 1) + (fireColor >> 2))
					newAngle += 20;
				else
					newAngle += 40;
				bounce = 1;
				contactFlags |= 4;
				animStep   = 0;
			}
			// With effect 2 the speed is two thirds; bounceOffset raises it. Point 7 is launched
			// 25 degrees off and a third slower so the body turns in flight.
			speed = (effectType == 2 ? 167 : 250) + bounceOffset;
			if (bounce != 0) {
				syncPreviousPositions(points);
				for (int i = 0; i < actor.points.length; i++) {
					int bx, by;
					if (i == 7) {
						bx = (int)(-Actor.sin(newAngle - 25) * (speed - (speed / 3))) >> 10;
						by = (int)(-Actor.cos(newAngle - 25) * (speed - (speed / 3))) >> 10;
					} else {
						bx = (int)(-Actor.sin(newAngle) * speed) >> 10;
						by = (int)(-Actor.cos(newAngle) * speed) >> 10;
					}
					actor.points[i].moveX(bx);
					actor.points[i].moveY(by);
				}
				// A paddle bounce returns at once, so wall pushes are skipped on that frame.
				return;
			}
			speed = effectType == 2 ? 42 : 62;
		} else {
			// Once dead, points are clamped to the bottom edge and wall pushes use the small speed
			// 10.
			speed = 10;
			for (int i = 0; i < points.length; i++) {
				if (points[i].y > Display.height << 8) {
					points[i].y = Display.height << 8;
				}
			}
		}
		// A right-edge hit pushes by +speed and a left-edge hit by -speed; with both set in one
		// frame the pushes cancel.
		if (hitRight != 0) {
			resetPointVelocities(points);
			for (int i = 0; i < actor.points.length; i++) {
				int force = i == 7 ? speed - (speed / 3) : speed;
				actor.points[i].moveX(force);
			}
		}
		if (hitLeft != 0) {
			resetPointVelocities(points);
			for (int i = 0; i < actor.points.length; i++) {
				int force = i == 7 ? speed - (speed / 3) : speed;
				actor.points[i].moveX(-force);
			}
		}
	}
	
	/**
	 * Only the first live block hit is handled; it is then cleared (fields 5 and 6), so each block
	 * bounces the actor once. Field 2 is the speed and field 3 the angle.
	 */
	private boolean bounceOffObstacles(Actor actor) {
		int   avgX   = (actor.points[1].x + actor.points[2].x + actor.points[4].x + actor.points[5].x) >> 2;
		int   avgY   = (actor.points[1].y + actor.points[2].y + actor.points[4].y + actor.points[5].y) >> 2;
		int   radius = actor.getRadius();

		for (int i = 0; i < blocks.length; i++) {
			if (blocks[i][5] == 0) continue;
			int   platformLeft   = blocks[i][0];
			int   platformRight  = blocks[i][1];

			// The vertical reach (6 << 10) is about 24 px, four times the horizontal 11 px (11 <<
			// 8), because the shift amounts differ.
			if (avgY  + radius >= platformRight &&
				avgY  - radius <= platformRight + (6 << 10) &&
				avgX + radius >=  platformLeft  &&
				avgX - radius <= platformLeft  + (11 << 8)) {
				syncPreviousPositions(actor.points);
				int speed = effectType == 2 ? blocks[i][2] - (blocks[i][2] / 3) : blocks[i][2];
				for (int j = 0; j < actor.points.length; j++) {
					int bx, by;
					if (j == 7) {
						bx = (int)(-Actor.sin(blocks[i][3] - 30) * (speed + (blocks[i][2] >> 2))) >> 10;
						by = (int)(-Actor.cos(blocks[i][3] - 30) *  (speed + (blocks[i][2] >> 2))) >> 10;
					} else {
						bx = (int)(-Actor.sin(blocks[i][3]) * speed) >> 10;
						by = (int)(-Actor.cos(blocks[i][3]) * speed) >> 10;
					}
					actor.points[j].moveX(bx);
					actor.points[j].moveY(by);

				}
				blocks[i][5] = 0;
				blocks[i][6] = 0;
				return true;
			}
		}
		return false;
	}

}
