package game;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.caveman.GameMIDlet;

public final class GameCanvas extends Canvas {
	public static boolean            running   = false;
	public static GameMIDlet         midlet;
	public static byte               phase     = 0;
	public static byte               nextPhase     = -1;
	/**
	 * Scaled from screen width: 3% of the width, then halved (×40/80); integer division truncates
	 * at each step, so a 176-pixel-wide screen gives (528/100)=5, then 5*40/80=2.
	 * For width 240: 720 / 100 = 7, then 7 * 40 = 280, then 280 / 80 = 3.
	 */
	public final static int          MAX_SPEED = ((Display.width * 3) / 100) * 40 / 80;
	public static int                overlayX, overlayY, overlayHeight, logoX, logoY, logoWidth, logoHeight, counter, introStep = 0;
	public static long               stepTime;
	public static byte               subState = 0;
	public static byte               offsetX  = 0;
	public static byte               offsetY  = 0;
	public static int                timer    = 0;
	public static byte               nextSubState = -1;
	public static Image              logo, overlay;
	public final static int          centerX                          = Display.width >> 1;
	public final static int[]        paddleWidths                       = { 9728, 9728, 14336, 9984 };
	public final static int[]        widePaddleWidths     = { 13312, 13312, 18688, 15104 };
	public final static int[]        narrowPaddleWidths     = { 5120, 5120, 8448, 5376 };
	public final static int[]        leftOffsets    = { 1536, 1792, 1792, 1536 };
	public final static int[]        levelRightPad    = { 5888, 7168, 6656, 6144 };
	public final static int[]        itemBottomMargins    = { 6400, 6400, 6400, 6400 };
	public final static int[]        paddleLifts   = { 2048, 2048, 0, 3328 };
	public final static int[]        paddleHeights = { 2048, 3328, 6400, 3072 };
	public final static int[]        attackFrames  = { 8, 8, 8, 9, 7, 7, 7, 8 };
	public final static int[]        bossSizes       = { 20, 27, 41, 23, 38, 26, 18, 47 };
	public final static int[]        actorOffsetsX    = { 11, 11, 9, 7, 5, 8, 17, 18 };
	public final static int[]        animIds      = { 10, 16, 10, 17, 20, 10, 10, 17 };
	public final static int[]        standFrames   = { 0, 4, 8, 0, 16, 20, 0, 15, 9, 0, 1, 2 };
	public final static int[]        trunkWidths    = { 14, 11, 11, 10, 10, 9, 13, 11 };
	public final static int[]        trunkHeights   = { 13, 11, 11, 17, 9, 14, 11, 12 };
	public final static int[]        armLengths  = { 13, 13, 13, 13, 13, 13, 13, 13 };
	public final static int[]        legLengths      = { 11, 11, 10, 9, 9, 8, 12, 15 };
	public final static int[]        palette   = { 4006922, 9792821, 4006922, 9792821, 12289853, 4006922, 9792821, 4006922, 9792821, 12289853, 13784477,
			15844483, 13784477, 13784477, 0, 6291, 11898230, 6291, 726205, 0, 12354622, 12354622, 6635533, 12354622, 10227985, 460294, 2433825, 460294,
			460294, 0, 4342342, 8289919, 4342342, 8289919, 5197647, 419607, 491804, 419607, 491804, 0 };
	public final static int          groundY       = (Display.width >> 1) - 17;
	public final static int          bottomY = (Display.height) - 10;
	public final static int          floorY2                          = (Display.height) - 210;
	public static final int[]        frameSizes            = { 30, 30, 50, 40 };
	public final static int          titledListHeight = (Display.height) - (26 + 129);
	/**
	 * Row count fits 30-pixel rows into the space above the menu, capped at 5; a short screen can
	 * give 0 or a negative value.
	 * With a screen height of 320: (320 - 155) / 30 = 5.
	 */
	public final static int          titledRows = (titledListHeight / 30) > 5 ? 5 : (titledListHeight / 30);
	public final static int          untitledListHeight = (Display.height) - (16 + 104);
	public final static int          untitledRows = (untitledListHeight / 30) > 5 ? 5 : (untitledListHeight / 30);
	public final static int          listHeight = (Display.height) - (6 + 84);
	/**
	 * Rows of 30 pixels that fit in listHeight, capped at 5.
	 */
	public final static int          listRows = (listHeight / 30) > 5 ? 5 : (listHeight / 30);
	/**
	 * Extra content Y reached past titledListHeight; the 114 and 1 are layout constants.
	 */
	public final static int          titledDownArrowY = 114 + titledListHeight + 1;
	public final static int          untitledDownArrowY = 79 + untitledListHeight + 1;
	public static final int          bottomBarY = (Display.height) - 30;
	public final static int          listDownArrowY = 49 + listHeight + 1;
	public final static int          bottomBarTextX = (Display.width) - 10;
	public static String[]           texts;
	public final static String[]     buttonLabels    = { "OK", "ACCEPTER", "OK", "OK", "ACEPTAR" };

	public final static short[][]    menuItemTables               = { { 13, 12, 4, 5, 6, 7, 8 }, { 0, 1, 2, 3, 4 }, { 10, 11 }, { 9, 47 }, { 14, 17, 15 }, { 25, 26 }, { 13, 9, 6, 8 } };

	public static int                scrollOffset          = 0, selectedRow = 0;
	public static short[]            menuItems;
	public static byte               menuTitle     = 0;
	public static TextRenderer       menuFont;
	public static TextRenderer       textRenderer;
	public static TextRenderer       hudFont;
	public static KeyDispatcher          inputHelper;
	public static byte[]             savedModes = new byte[3];
	public static byte[]             savedFlags = new byte[3];
	public static byte[]             savedTitles = new byte[3];
	public static byte[]             savedPositions = new byte[3];

	public static final int          barY = (Display.height) - ((Display.height) >> 5) - 8;
	public static final int          barWidth = (Display.width) - ((Display.width) >> 2) - 4;
	/**
	 * Subtraction binds tighter than the shift, so this is (width - barWidth) / 2, which centres
	 * the bar.
	 */
	public static final int          barX = ((Display.width) - barWidth) >> 1;
	public static final int          barFillWidth = barWidth - 6;
	public static final int          titleY = (Display.height) - 158;
	public static final int[]        backgroundColors = { 8697553, 1621747, 10926847, 10656483, 2490972 };

	public static Image[]            images;
	public static Image              hudImage;
	public static Image              titleImage;

	public static Image              cursorImage;

	public Sprite[]                  birdSprites;
	public Sprite                    adSprite;
	public static Sprite             ufoSprite;
	public static Sprite             tfSprite;
	public static Sprite[]           animations;
	public static int                actorSpacing               = -1;

	public Sprite                    bumperSprite;
	public Sprite                    bSprite;
	// Paddle animations, one per level
	public Sprite[]                  paddleSprites;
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
	public Sprite                    cSprite;
	public Sprite                    fbSprite;
	public static final int          cellWidth = Display.width / 27;
	public static final int          cellHeight = Display.height / 27;
	public final static int          lastCellX = cellWidth - 3;
	public final static int          lastCellY = cellHeight - 3;
	public final static int          midCellX = lastCellX >> 1;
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
	public static int[]              columnX;
	public static int                extraHeight;
	public int                       charIndex = 0;
	public char[]                    cheatCode = { '1', '9', '7', '8' };
	public static boolean            cheatsOn      = false;
	public static int                 bannerOffset    = 0;
	public static int                 currentTrack    = -1;
	public static int                 selectedSlot    = -1;
	public static long                soundTimeMs;
	public static int[]               slotIndices     = { -1, -1, -1, -1, -1 };
	public static int[]               trackLengths    = { 37000, 41000, 38000, 32000, 41000 };
	public static boolean             soundOn     ;
	public static boolean             loadingPending  = false;
	public static int             loadProgress;
	public static int             loadStepMax;
	public boolean     cameraLockedDebug     = false;
	public boolean     turboEnabled          = false;
	public boolean     leftHeld       = false;
	public boolean     rightHeld      = false;
	public boolean     finalRun       = false;
	// Fixed-point positions: value >> 8 is the pixel position
	public  int     playerX        = 40 * 64;
	public  int       recoilX    = 0;
	public  int   contactFlags      = 0;
	public  int animStep        = 0;
	public  int         paddleWidth      = -1;

	/**
	 * Subtraction binds tighter than the shift, so this is (height - 2) << 8. It is a y value in
	 * 8.8 fixed point, like other positions that are shifted by 8 before drawing.
	 */
	public  int floorY           = (Display.height-2) << 8;
	public static boolean                 placeLeft         = false;
	public static int                 itemsCaught          = 0;
	public static int[]               itemData            = null;
	public static int[]               effectData          = null;
	public static int                 comboTimer     = -1;
	public static int                 powerUpsSpawned        = 0;
	public static int                 hazardsSpawned    = 0;
	public static int                 lastHitX;
	public static int                 lastHitY;

	public static int                 currentLevel                = 0;
	public static int 				  scoreMultiplier = 1;
	public static int                 stageIndex    = 0;

	public static int                 baseScore;
	public static int                 stageScore        = 0;
	
	public static int                  attemptsLeft     = 0;

	public int       idleTimer;
	public int spawnTimer;


	public int                        holdTimer     =-1;
	public int                        effectTimer    = -1;
	public int                        effectType    = -1;
	
	public boolean                    isJumping     = false;
	public boolean                    isFalling       = false;
	// Six ints per entry: x, y, state, timer, step, variant.
	public  int[]    actorData   = null;
	public int[] birdData;
	public  int     birdWidth   = 0;
	public boolean            birdHolding  = false;

	public final static byte          fadeCellSize   = (byte) (Display.width / 10);
	public final static byte          fadeFullRows   = (byte) (Display.height / fadeCellSize);
	/**
	 * Eleven columns are used when the width is not an exact multiple of the cell size, so the
	 * last partial column is still covered; 176 wide gives a cell of 17 and 170 != 176, hence 11.
	 * With width 240 the cell is 24 and there are 10 columns.
	 */
	public final static byte          fadeColumns =  (fadeCellSize * 10 == Display.width) ? (byte) 10 : (byte) 11;
	/**
	 * Same rule vertically: one extra row when the height leaves a remainder after whole cells.
	 */
	public final static byte          fadeRows = (byte) (fadeFullRows * fadeCellSize == Display.height
			                                 ? fadeFullRows : fadeFullRows + 1);

	public byte[]                              fadeMask;
	public Actor[]                        bodies;
	private int[][]                     blocks;
	public static int animTimer;
	
	public static int ufoX  = 0;

	public static int fallSpeed   = 0;

	public static int fallDistance = 0;

	public static int bobY        = 0;

	public static boolean bobUp        = true;

	public static byte   menuFlags = 0;

	public static byte   menuMode  = 0;

	/**
	 * A negative value selects the stageIndex-based field in writeHeader.
	 */
	public static int    menuStackTop = -1;

	public static int    buttonIndex  =  0;

	public Menu menu         ;
	
	private final static int[] catchWidths = { 2560, 2560, 2560, 2560 };
	private final static int[] catchHeights = { 1280, 1280, 1280, 1280 };
	private final static int   screenHeightFixed       = Display.height;
	private static Random random       = new Random(System.currentTimeMillis());
	public static int                 stripeSpread           = 0;
	public static int                  stripeWidth           = 0;
	public static int                 colourJitter          = 0;
	/**
	 * Shift binds after subtraction, so this is ((width/2) - 30) << 10, a 22.10 fixed-point limit.
	 */
	public static final int           maxStripeSpread        = (Display.width / 2) - 30 << 10;
	public boolean                    menuAssetsLoaded     = false;
	public  boolean                   assetsLoaded = false;
	public static int      maxMenuItems = 10;
	public static byte     attackPhase  = 0;
	public static byte     attackOffset = 0;
	
	public static int      hudShift       = 0;
	public static int      scrollY       = 0;
	public int      textScroll       = 0;
	private static int     boxWidth            ;
	private static int     wrapWidth    = -1;
	
	private final static int           boxHeight      = Display.height >> 1;
	private final static int           arrowAreaHeight  = boxHeight >> 5;
	private final static int           textPaddingTotal      = arrowAreaHeight * 4 + 10;
	private final static int           textTop      = arrowAreaHeight * 2 + 5;
	private final static int           arrowUpY      = 5 + arrowAreaHeight;
	private final static int           arrowDownY    = boxHeight - 5 - arrowAreaHeight;
	private final static int           textAreaHeight        = boxHeight - textPaddingTotal;
	
	private final static int           textMargin             = Display.width >> 5;
	
	public boolean  textScrolls;
	public int    visibleLines;
	public short[][] wrappedLines ;
	private static int    maxTextScroll;
	private static int         spriteTop;
	public  int         bubbleText;
	public  int actorFrame     = 0;
	
	public static final int           panelX                 = (Display.width >> 5);
	public static final int           margin                 = (Display.width >> 4);
	public static final int           rightEdge              = panelX + margin;
	public static final int           boardWidth             = Display.width - 2 * panelX;
	public static final int           textWidth            = Display.width - 2 * rightEdge;
	public      static int           barThickness          = Display.width >> 5;
	public      static int           barOffsetY             = 2 * barThickness;
	public      static int actorRowHeight;
	public      static int panelHeight;
	public static int baseY;
	public static int row1IconY   =  45;
	public static int row2IconY   =  75;
	public static int separatorY  = 105;
	
	public static int               barRightX           = panelX + boardWidth - margin;
	public static final int         bannerH          = (Display.height / 6);
	
	public static final int         bannerY           = (Display.height >> 1) - (bannerH >> 1);
	public static int centerScreenX      = Display.width >> 1;
	public static int     barFillMax    = (40 * boardWidth) / 100;
	private int scrollNone = -1;
	private int scrollUp = 1;
	private int scrollDown = 2;
	/**
	 * Fields initialise in declaration order, so scrollNone already holds -1 here.
	 */
	private int scrollMode = scrollNone;
	public static int           birdStepX     = -1;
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
		logo = ResourceLoader.getInstance().loadImage("playw.png");
		logoWidth = logo.getWidth();
		logoHeight = logo.getHeight();
		logoX = (Display.width >> 1) - (logoWidth >> 1);
		logoY = ((Display.height) >> 1) - (logoHeight >> 1);

		overlay = ResourceLoader.getInstance().loadImage("zed.png");
		overlayHeight = overlay.getHeight();
		overlayX = (Display.width >> 1) - 63;
		overlayY = ((Display.height) >> 1) - (overlayHeight >> 1);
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
	 * releasing it once birdData[2] reaches 4; otherwise it tries to grab one of the four limb
	 * points 0, 3, 6 or 7 that lies inside the bird's catch box.
	 */
	private void pinLimbsToBird(Vertex[] points, Actor body) {
		if (birdData == null) return;
		if (birdData[2] == 5) return;
		for (int i = 0; i < bodies.length; i++) {
			if (bodies[i].pinIndex != -1) {
				if (birdData[2] == 4) {
					birdData[2] = 2;
					bodies[i].points[bodies[i].pinIndex]
						.pinned = true;
					bodies[i].pinIndex = -1;
					// Previous positions are synced before the push so the Verlet-style step does
					// not read the old held position as velocity.
					syncPreviousPositions(bodies[i].points);
					// The launch angle is between 45 and 135 degrees, and the push is scaled by
					// screen height; the >> 10 removes the sin/cos fixed-point factor.
					int dirRand = randomInRange(45, 135);
					for (int k = 0; k < bodies[i].points.length; k++) {
						bodies[i].points[k].moveX((-Actor.sin(dirRand) * screenHeightFixed) >> 10);
						bodies[i].points[k].moveY((-Actor.cos(dirRand) * screenHeightFixed) >> 10);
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
			// The catch box is catchWidths wide, centred on bird x, and runs from
			// catchHeights above bird y down to bird y itself; with level 0 that is ±1280 (±5
			// px) horizontally and 1280 (5 px) vertically.
			if (points[pIdx].x >= birdData[0] - (catchWidths[currentLevel] >> 1)) {
				if (points[pIdx].x <= birdData[0] - (catchWidths[currentLevel] >> 1) + catchWidths[currentLevel]) {
					if (points[pIdx].y >= birdData[1] - catchHeights[currentLevel]) {
						if (points[pIdx].y <= birdData[1] - catchHeights[currentLevel] + catchHeights[currentLevel]) {
							points[pIdx].pinned = false;
							points[pIdx].x = birdData[0];
							// The grabbed point is snapped to the top of the box and unpinned, so
							// the physics step no longer holds it fixed while the bird carries
							// it.
							points[pIdx].y = birdData[1] - catchHeights[currentLevel];
							body.pinIndex = pIdx;
							birdHolding = true;
							birdData[3] = 0;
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
				cheatsOn = true;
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
		if (!soundOn) {
			SoundManager.getInstance().stop();
			soundTimeMs = 0;
			return;
		}
		if (currentTrack != index || soundTimeMs == 0 && soundOn) {
			SoundManager.getInstance().stop();
			SoundManager.getInstance().play(slotIndices[index], false);
			soundTimeMs = 0;
			currentTrack = index;
		}
		if (soundOn) soundTimeMs += 40;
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

	// A body falling past the bottom edge, and its bounces off the paddle and the screen's side edges
	private void updateBodyPhysics(Vertex[] points, Actor actor) {
		int   bounce  = 0;

			int   hitRight = 0;
			int   hitLeft    = 0;
			int   newAngle   = 270;

		
			// The body centre is the mean of points 1, 2, 4 and 5; >> 2 divides by four.
			int    avgX   = (points[1].x + points[2].x + points[4].x + points[5].x) >> 2;
			int   avgY   = (points[1].y + points[2].y + points[4].y + points[5].y) >> 2;
			int   radius = actor.getRadius();
			
		// Below the bottom edge the actor dies once; only when no active body is still alive is
		// an attempt used and the round reset.
		if (avgY > Display.height << 8 && actor.isAlive()) {
			
			actor.die();
			boolean allDead = true;
			for(int i=0;i<bodies.length;i++) {
				if(bodies[i].active && bodies[i].isAlive()) {
					allDead = false;
					break;
				}
			}
			if (allDead) {
				attemptsLeft -= 1;
				stageScore    = 0;
				resetRoundState();
				holdTimer  = 0;
				spawnTimer  = 0;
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
			int bodyLeft = avgX - radius;
			// The paddle's horizontal span starts at playerX plus the level offsets and is
			// paddleWidth wide.
			int paddleLeft = playerX + leftOffsets[currentLevel] + levelRightPad[currentLevel];
			int paddleRight = paddleLeft + paddleWidth;
			int bodyTop = avgY - radius;
			int paddleTop = floorY - paddleLifts[currentLevel] - paddleHeights[currentLevel];
			int bodyBottom = avgY + radius;
			int paddleBottom = paddleTop + paddleHeights[currentLevel];
			boolean overlap = bodyBottom >= paddleTop && bodyTop <= paddleBottom && avgX + radius >= paddleLeft && bodyLeft <= paddleRight;
			if (overlap) {
				// Hit position on the paddle steers the rebound: the outer quarters bend 40
				// degrees from straight up (270) and the inner quarters 20, so the left edge gives
				// 230 and the right edge 310.
				if (avgX < paddleLeft + (paddleWidth >> 2))
					newAngle -= 40;
				else if (avgX < paddleLeft + (paddleWidth >> 1))
					newAngle -= 20;
				else if (avgX < paddleLeft + (paddleWidth >> 1) + (paddleWidth >> 2))
					newAngle += 20;
				else
					newAngle += 40;
				bounce = 1;
				contactFlags |= 4;
				animStep   = 0;
			}
			// With effect 2 the speed is two thirds; stageIndex raises it. Point 7 is launched
			// 25 degrees off and a third slower so the body turns in flight.
			speed = (effectType == 2 ? 167 : 250) + stageIndex;
			if (bounce != 0) {
				syncPreviousPositions(points);
				for (int i = 0; i < actor.points.length; i++) {
					int bx, by;
					if (i == 7) {
						bx = (-Actor.sin(newAngle - 25) * (speed - (speed / 3))) >> 10;
						by = (-Actor.cos(newAngle - 25) * (speed - (speed / 3))) >> 10;
					} else {
						bx = (-Actor.sin(newAngle) * speed) >> 10;
						by = (-Actor.cos(newAngle) * speed) >> 10;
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
						bx = (-Actor.sin(blocks[i][3] - 30) * (speed + (blocks[i][2] >> 2))) >> 10;
						by = (-Actor.cos(blocks[i][3] - 30) *  (speed + (blocks[i][2] >> 2))) >> 10;
					} else {
						bx = (-Actor.sin(blocks[i][3]) * speed) >> 10;
						by = (-Actor.cos(blocks[i][3]) * speed) >> 10;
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

	private static void fillCircle(Graphics g, int x, int y, int r) {
		g.fillArc(x - r, y - r, r << 1, r << 1, 0, 360);
	}

	/**
	 * The round is won: the bodies still flying leave the field.
	 */
	private void clearShots() {
		for (int i = 0; i < bodies.length; i++) {
			bodies[i].remove();
		}
	}

	/**
	 * A life was lost: the bird and the hit marker start over as at the start of a stage; the
	 * figures and the lives stay.
	 */
	private void resetRoundState() {
		birdHolding = false;
		initBird();
		lastHitX = -1;
		lastHitY = -1;
	}


    static private void placeItem(int base, boolean isBoss) {
        int x = -1, y = -1;

        // retry until a free cell inside the play area is found
        boolean ok = false;
        // Loops until a cell passes every check. A boss always gets the same cell, so if that cell
        // fails the bounds test or is taken, this never ends.
        while (!ok) {
            ok = true;
            // Ordinary placements alternate halves through the shared placeLeft flag: the right
            // half (midCellX+1..lastCellX) when it is false, the left half (1..midCellX) when it is
            // true, flipping it each time.
            if (isBoss) {
                x = lastCellX;
                placeLeft = true;
            } else if (!placeLeft) {
                x = randomInRange(midCellX + 1, lastCellX);
                placeLeft = true;
            } else {
                x = randomInRange(1, midCellX);
                placeLeft = false;
            }

            if (isBoss) {
                y = 1;
            } else {
                y = randomInRange(0, lastCellY);

                // The boss cell (lastCellX, 1) is kept for bosses, so random items retry instead
                // of landing on it.
                if (x == lastCellX && y == 1) {
                    ok = false;
                    continue;
                }
            }
            // grid cell to 8-bit fixed-point pixels
            x = (x * 27) << 8;
            y = ((y + 1) * 27) << 8;

            // Rejects positions above 30 pixels (7680 = 30 << 8) or too low to fit the level's
            // limb offset above the screen bottom.
            if (y < 7680 || y > (Display.height << 8) - itemBottomMargins[currentLevel]) {
                ok = false;
                continue;
            }

            // Records are 7 ints: x, y, kind, active flag and three counters. A cell held by an
            // active record is rejected; the record being placed is included in the check.
            for (int k = 0; k < itemData.length; k += 7) {
                if (itemData[k + 0] == x && itemData[k + 1] == y && itemData[k + 3] == 1) {
                    ok = false; break;
                }
            }
        }

        // Only x, y and the flag and counters are written; the kind at base+2 is left for the
        // caller to set.
        itemData[base + 0] = x;
        itemData[base + 1] = y;
        itemData[base + 3] = 1;
        itemData[base + 4] = 0;
        itemData[base + 5] = -1;
        itemData[base + 6] = 0;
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
        stripeSpread += 400;
        if (stripeSpread > maxStripeSpread) {
            stripeSpread = maxStripeSpread;
        }
        stripeWidth += 400;
        if (stripeWidth > 10240) {
            stripeWidth = 10240;
        }
        colourJitter += 600;
        if (colourJitter > 102400) {
            colourJitter = 102400;
        }

        // saturation jitter clamped to 0..100
        int saturation = 50 + (randomInRange(-colourJitter, colourJitter) >> 10);
        graphics.setColor(hsvToRgb(193, saturation < 0 ? 0 : saturation > 100 ? 100 : saturation, 100));
        graphics.fillRect(0, baseY, Display.width, Display.height);

        // Six stripes drift right from baseX and six drift left from the right edge, each with a
        // random width and brightness.
        for (int i = 0; i < 6; i++) {
            saturation = 50 + (randomInRange(-colourJitter, colourJitter) >> 10);
            graphics.setColor(hsvToRgb(193, saturation < 0 ? 0 : saturation > 100 ? 100 : saturation, randomInRange(90, 100)));
            graphics.fillRect(baseX + (randomInRange(0, stripeSpread) >> 10), 0, randomInRange(1, stripeWidth) >> 10, Display.height);
        }

        for (int i = 0; i < 6; i++) {
            saturation = 50 + (randomInRange(-colourJitter, colourJitter) >> 10);
            graphics.setColor(hsvToRgb(193, saturation < 0 ? 0 : saturation > 100 ? 100 : saturation, randomInRange(90, 100)));
            int offset = randomInRange(0, stripeSpread);
            graphics.fillRect(baseX + Display.width - (offset >> 10), 0, randomInRange(1, stripeWidth) >> 10, Display.height);
        }
    }

    private void restartGame() {
        // Rebuilds the grid before the phase and sub-state change, so the new state starts on a
        // fresh board. nextPhase is reset to 6.
        buildFadeMask(true);
        phase = 5;
        nextSubState = 0;
        nextPhase = 6;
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
        itemData[3] = 0;
    }

    private void addMan() {
        attemptsLeft++;
        if (hasSpareActors()) {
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

            startMoving();
            return;
        }
    }

    private void checkItemHits(Actor actor) {
        // The actor centre is the mean of vertices 1, 2, 4 and 5, in 8-bit fixed point.
        int midX = (actor.points[1].x + actor.points[2].x + actor.points[4].x + actor.points[5].x) >> 2;
        int midY = (actor.points[1].y + actor.points[2].y + actor.points[4].y + actor.points[5].y) >> 2;
        int radius = actor.getRadius();

        for (int slot = 0; slot < itemData.length; slot += 7) {
            if (itemData[slot + 3] == 0) {
                continue;
            }

            // The default box is 80 << 6 = 20 pixels in 8-bit fixed point. Kind -2 uses the
            // level's width and height pair from bossSizes.
            int extentY = 80 << 6;
            int extentX = 80 << 6;

            if (itemData[slot + 2] == -2) {
                extentX = bossSizes[currentLevel << 1] << 8;
                extentY = bossSizes[(currentLevel << 1) + 1] << 8;
            }

            int actorLeft = midX - radius;
            int bossLeft = itemData[slot + 0];
            int actorRight = midX + radius;
            int bossRight = itemData[slot + 0] + extentX;
            int actorTop = midY - radius;
            int bossTop = itemData[slot + 1];
            int actorBottom = midY + radius;
            int bossBottom = itemData[slot + 1] + extentY;

            // Axis-aligned overlap test between the actor's square and the record's box.
            if (actorBottom < bossTop || actorTop > bossBottom || actorRight < bossLeft || actorLeft > bossRight) {
                continue;
            }

            // Record 0 is the boss. Kind -2 starts an attack, -1 ends the round, and otherwise the
            // kind counts hits toward damageLevels.
            if (slot == 0) {
                if (itemData[2] == -2) {
                    startAttack(midX >> 8, midY >> 8);
                } else if (itemData[2] == -1) {
                    subState = 10;
                    resetBoard();
                    itemData[3] = 0;

                    for (int k = 0; k < actorData.length; k += 6) {
                        if (actorData[k + 2] == 2 || actorData[k + 2] == 6) {
                            actorData[k + 2] = 3;
                            actorData[k + 3] = 0;
                        }
                    }

                    clearShots();
                    animTimer = 0;
                } else if (itemData[2] + 1 == damageLevels[currentLevel]) {
                    int index;
                    boolean flag;
                    lastHitX = itemData[slot + 0];
                    lastHitY = itemData[slot + 1];

                    if (checkpointSteps[currentLevel] == stageIndex % 25) {
                        itemData[2] = -2;
                        flag = true;
                        index = 0;
                    } else {
                        itemData[2] = -1;
                        flag = false;
                        index = 0;
                    }

                    placeItem(index, flag);
                    itemData[4] = 0;
                    itemData[slot + 3] = 0;
                } else {
                    lastHitX = itemData[slot + 0];
                    lastHitY = itemData[slot + 1];
                    hudShift = 21;
                    placeItem(slot, false);
                    itemData[2]++;
                    itemData[4] = 0;
                    itemData[slot + 3] = 0;
                }
            } else {
                switch (itemData[slot + 2]) {
                    case 0:
                        // slot+3+1 is the first counter. Kind 10 marks this record as already hit,
                        // so it does not repeat.
                        itemData[slot + 3 + 1] = 0;
                        itemData[slot + 2] = 10;
                        syncPreviousPositions(actor.points);
                        // The angle falls in 225..315, so the push -cos/-sin * 300 >> 10 sends the
                        // four body vertices back along that direction.
                        int angle = randomInRange(0, 90);
                        if (angle < 0) {
                            angle *= -1;
                        }
                        angle += 225;

                        actor.points[1].moveX((int) (-Actor.cos(angle) * 300L) >> 10);
                        actor.points[2].moveX((int) (-Actor.cos(angle) * 300L) >> 10);
                        actor.points[4].moveX((int) (-Actor.cos(angle) * 300L) >> 10);
                        actor.points[5].moveX((int) (-Actor.cos(angle) * 300L) >> 10);
                        actor.points[1].moveY((int) (-Actor.sin(angle) * 300L) >> 10);
                        actor.points[2].moveY((int) (-Actor.sin(angle) * 300L) >> 10);
                        actor.points[4].moveY((int) (-Actor.sin(angle) * 300L) >> 10);
                        actor.points[5].moveY((int) (-Actor.sin(angle) * 300L) >> 10);
                        break;
                    case 1:
                        itemsCaught++;
                        itemData[slot + 3] = 0;
                        // The score and the effect kind both scale with scoreMultiplier, for
                        // example scoreMultiplier 2 adds 20 and shows kind 30.
                        stageScore += 10 * scoreMultiplier;
                        addEffect(10 * (scoreMultiplier + 1), itemData[slot + 0] >> 8, itemData[slot + 1] >> 8);
                        break;
                    case 2:
                        itemData[slot + 3] = 0;
                        effectTimer = 0;
                        effectType = 2;
                        addEffect(2, itemData[slot + 0] >> 8, itemData[slot + 1] >> 8);
                        break;
                    case 3:
                        itemData[slot + 3] = 0;
                        paddleWidth = widePaddleWidths[currentLevel];
                        effectTimer = 0;
                        effectType = 3;
                        addEffect(3, itemData[slot + 0] >> 8, itemData[slot + 1] >> 8);
                        break;
                    case 4:
                        itemData[slot + 3] = 0;
                        addMan();
                        addEffect(4, itemData[slot + 0] >> 8, itemData[slot + 1] >> 8);
                        break;
                    case 5:
                        itemData[slot + 3] = 0;
                        // Cases 5 to 7 only raise scoreMultiplier to 2, 3 or 4, never lower it. A
                        // pickup that would not raise it is still consumed.
                        if (scoreMultiplier < 2) {
                            addEffect(5, itemData[slot + 0] >> 8, itemData[slot + 1] >> 8);
                            scoreMultiplier = 2;
                            effectTimer = 0;
                            effectType = 5;
                        }
                        break;
                    case 6:
                        itemData[slot + 3] = 0;
                        if (scoreMultiplier < 3) {
                            addEffect(6, itemData[slot + 0] >> 8, itemData[slot + 1] >> 8);
                            scoreMultiplier = 3;
                            effectTimer = 0;
                            effectType = 6;
                        }
                        break;
                    case 7:
                        itemData[slot + 3] = 0;
                        if (scoreMultiplier < 4) {
                            addEffect(7, itemData[slot + 0] >> 8, itemData[slot + 1] >> 8);
                            scoreMultiplier = 4;
                            effectTimer = 0;
                            effectType = 7;
                        }
                        break;
                    case 9:
                        itemData[slot + 3] = 0;
                        addEffect(9, itemData[slot + 0] >> 8, itemData[slot + 1] >> 8);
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

                        startMoving();

                        if (!finished) {
                            isJumping = true;
                        }
                        break;
                    case 11:
                        itemData[slot + 3] = 0;
                        paddleWidth = narrowPaddleWidths[currentLevel];
                        effectTimer = 0;
                        effectType = 11;
                        addEffect(11, itemData[slot + 0] >> 8, itemData[slot + 1] >> 8);
                        break;
                }
            }
        }
    }

    private void updateBodies() {
        for (int i = 0; i < bodies.length; i++) {
            if (!bodies[i].active) {
                continue;
            }

            int pinIndex;
            // A pinned body follows birdStepX and skips collision until it is released.
            if ((pinIndex = bodies[i].pinIndex) != -1) {
                bodies[i].points[pinIndex].pinTo(birdStepX);
            }

            bodies[i].applyGravity();
            bodies[i].integrate();

            if (bodies[i].isDead()) {
                bodies[i].remove();
            } else {
                bodies[i].update();
            }

            if (bodies[i].pinIndex == -1) {
                checkItemHits(bodies[i]);
                bounceOffObstacles(bodies[i]);
            }

            pinLimbsToBird(bodies[i].points, bodies[i]);
            updateBodyPhysics(bodies[i].points, bodies[i]);
        }
    }

    private void loadMenuAssets() {
        // Sets currentLevel to levelCount, one past the last level index, so the level-indexed
        // tables must not be read until it is reset.
        currentLevel = levelCount;

        // The first call loads the menu assets. Later calls only mark loading as done.
        if (!menuAssetsLoaded) {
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
                menuFont = TextRenderer.create(ResourceLoader.getInstance().loadBytes("fm.nfont"));
                ResourceLoader.getInstance().release("fm.nfont");
            }

            // Two increments keep the progress count matching loadStepMax, as two steps are
            // counted here without work of their own.
            loadProgress++;
            loadProgress++;

            if (loadingPending) {
                repaint();
                serviceRepaints();
                titleImage = ResourceLoader.getInstance().loadImage("l.png");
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
            menuAssetsLoaded = true;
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
            menuFont = TextRenderer.create(ResourceLoader.getInstance().loadBytes("fm.nfont"));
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
        birdSprites = new Sprite[levelCount];
        animations = new Sprite[levelCount];
        paddleSprites = new Sprite[levelCount];
        images = new Image[5];
        // This gives 6 records of 7 ints for itemData and 6 records of 4 ints for effectData.
        itemData = new int[42];
        effectData = new int[24];
    }

    private static void saveState() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // Field order must match readState and loadGame: int, int, long, int.
            out.writeInt(stageIndex);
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
            stageIndex = input.readInt();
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
            stageIndex = input.readInt();
            int remaining = stageIndex;
            int cycleStep;
            // Reduces stageIndex into 1..24 by subtracting the last checkpoint, for example 30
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
        // actorSpacing is the wider of the level's two animation widths plus 10%, for example 40
        // becomes 44.
        int leftWidth = animations[currentLevel].getFrameWidth(animIds[currentLevel * 2 + 0]);
        int rightWidth = animations[currentLevel].getFrameWidth(animIds[currentLevel * 2 + 1]);
        actorSpacing = leftWidth > rightWidth ? leftWidth : rightWidth;
        actorSpacing += actorSpacing / 10;
        goalColumn = 2;

        // Both branches leave goalColumn at 2, so this test changes nothing.
        if (actorSpacing * goalColumn > frameSizes[currentLevel] + actorSpacing) {
            goalColumn = 2;
        }

        columnX = new int[goalColumn];
        int segment = frameSizes[currentLevel] / goalColumn;

        for (int i = 0; i < goalColumn; i++) {
            // Column positions are spread evenly over the frame size, with the remainder added to
            // each. For example, size 30 gives 15 and 30.
            columnX[i] = segment * (i + 1) + frameSizes[currentLevel] % goalColumn;
        }

        // goalColumn ends one above the number of columns.
        goalColumn++;
    }

    /**
     * Loads the current level's assets, then on the first run loads the shared assets too. Each
     * step bumps loadProgress and repaints, so the loading screen advances between reads. Every
     * step is skipped once loadingPending is cleared, which lets loading stop part way.
     */
    private void loadAssets() {
        scrollY = 0;
        loadProgress++;
        String[] assetNames = {
            "c" + currentLevel + ".aej",
            "plt" + currentLevel + ".aej",
            "b" + currentLevel + ".png",
            "b" + currentLevel + ".ajo"
        };
        // Preloads the whole batch up front. Each file is released right after it is turned into a
        // sprite or image, which keeps peak memory down. finishLoading at the end closes the batch.
        ResourceLoader.getInstance().load(assetNames);
        if (loadingPending) {
            repaint();
            serviceRepaints();

            animations[currentLevel] = new Sprite(
                ResourceLoader.getInstance().loadBytes("c" + currentLevel + ".aej"),
                null, false, 4900);
            // Runs right after animations[currentLevel] is built, while the level's c*.aej data is
            // still loaded.
            computeLayout();
            ResourceLoader.getInstance().release("c" + currentLevel + ".aej");
        }
        if (loadingPending) {
            repaint();
            serviceRepaints();

            paddleSprites[currentLevel] = new Sprite(
                ResourceLoader.getInstance().loadBytes("plt" + currentLevel + ".aej"),
                null, false, 4900);
        }

        loadProgress++;
        ResourceLoader.getInstance().release("plt" + currentLevel + ".aej");
        if (loadingPending) {
            repaint();
            serviceRepaints();

            loadInvaderSprite();
        }

        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();

            images[currentLevel] = ResourceLoader.getInstance().loadImage(
                "b" + currentLevel + ".png");
            ResourceLoader.getInstance().release("b" + currentLevel + ".png");
        }

        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();

            birdSprites[currentLevel] = new Sprite(
                ResourceLoader.getInstance().loadBytes("b" + currentLevel + ".ajo"));
            ResourceLoader.getInstance().release("b" + currentLevel + ".ajo");
        }

        loadProgress++;
        // Shared assets load only once per canvas. Later calls take the else branch, which marks
        // loading finished and sets the progress to its maximum.
        if (!assetsLoaded) {
            String[] sharedAssets = {
                "fg.nfont", "bumper.aej", "sI.aej", "ad.aej",
                "p.aej", "b.aej", "l.aej", "ad.ajo",
                "em.aej", "ml.aej", "f.aej", "g.aej",
                "m.aej", "i.png", "a.aej", "fi.nfont",
                "oI.ajo", "c.aej", "fb.aej"
            };
            ResourceLoader.getInstance().load(sharedAssets);

            if (loadingPending) {
                repaint();
                serviceRepaints();

                adSprite = new Sprite(
                    ResourceLoader.getInstance().loadBytes("ad.ajo"));
                ResourceLoader.getInstance().release("ad.ajo");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                hudImage = ResourceLoader.getInstance().loadImage("i.png");
                ResourceLoader.getInstance().release("i.png");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                bSprite = new Sprite(
                    ResourceLoader.getInstance().loadBytes("b.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("b.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                hudSprite = new Sprite(
                    ResourceLoader.getInstance().loadBytes("oI.ajo"));
                ResourceLoader.getInstance().release("oI.ajo");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                aSprite = new Sprite(
                    ResourceLoader.getInstance().loadBytes("a.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("a.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                bumperSprite = new Sprite(
                    ResourceLoader.getInstance().loadBytes("bumper.aej"),
                    null, false, 528);
                ResourceLoader.getInstance().release("bumper.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                hudFont = TextRenderer.create(
                    ResourceLoader.getInstance().loadBytes("fi.nfont"));
                ResourceLoader.getInstance().release("fi.nfont");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                textRenderer = TextRenderer.create(
                    ResourceLoader.getInstance().loadBytes("fg.nfont"));
                ResourceLoader.getInstance().release("fg.nfont");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                bonusAnim = new Sprite(
                    ResourceLoader.getInstance().loadBytes("sI.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("sI.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                pSprite = new Sprite(
                    ResourceLoader.getInstance().loadBytes("p.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("p.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                ghostSprite = new Sprite(
                    ResourceLoader.getInstance().loadBytes("l.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("l.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                emSprite = new Sprite(
                    ResourceLoader.getInstance().loadBytes("em.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("em.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                lampSprite = new Sprite(
                    ResourceLoader.getInstance().loadBytes("ml.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("ml.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                fSprite = new Sprite(
                    ResourceLoader.getInstance().loadBytes("f.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("f.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                mSprite = new Sprite(
                    ResourceLoader.getInstance().loadBytes("m.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("m.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                cSprite = new Sprite(
                    ResourceLoader.getInstance().loadBytes("c.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("c.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                fbSprite = new Sprite(
                    ResourceLoader.getInstance().loadBytes("fb.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("fb.aej");
            }

            loadProgress++;
            assetsLoaded = true;
        } else {
            loadingPending = false;
            loadProgress = loadStepMax;
        }
        ResourceLoader.getInstance().finishLoading();
    }

    private void loadInvaderSprite() {
        // Loads the level-specific invader sheet only when stageIndex % 25 matches this level's
        // entry in checkpointSteps. Otherwise the generic sheet goes into slot 0. The size argument
        // uses bossSizes[currentLevel + 1], so currentLevel must be below 7.
        if (checkpointSteps[currentLevel] == stageIndex % 25) {
            arrowAnims[currentLevel + 1] = new Sprite(
                ResourceLoader.getInstance().loadBytes("i" + currentLevel + ".aej"),
                null, false, bossSizes[currentLevel] * bossSizes[currentLevel + 1]);
        } else {
            arrowAnims[0] = new Sprite(
                ResourceLoader.getInstance().loadBytes("ina.aej"),
                null, false, 40);
        }
    }

    private void loadBonusSprites() {
        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();
            ufoSprite = new Sprite(ResourceLoader.getInstance().loadBytes("ovni.aej"), null, false, -1);
        }

        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();
            tfSprite = new Sprite(ResourceLoader.getInstance().loadBytes("tf.aej"), null, false, -1);
        }
    }

    /**
     * Same sequence as loadAssets, but resources are not released here. The hit boxes come from
     * "<stageIndex % 25>.dat", so 25 files, 0 to 24, are expected.
     */
    private void setupLevel() {
        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();

            animations[currentLevel] = new Sprite(
                ResourceLoader.getInstance().loadBytes("c" + currentLevel + ".aej"),
                null, false, 4900);
            computeLayout();
        }

        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();

            paddleSprites[currentLevel] = new Sprite(
                ResourceLoader.getInstance().loadBytes("plt" + currentLevel + ".aej"),
                null, false, 4900);
        }

        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();

            images[currentLevel] = ResourceLoader.getInstance().loadImage(
                "b" + currentLevel + ".png");
        }

        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();
            loadBlocks(stageIndex % 25 + ".dat");
        }

        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();
            resetBoard();
        }

        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();

            birdSprites[currentLevel] = new Sprite(
                ResourceLoader.getInstance().loadBytes("b" + currentLevel + ".ajo"));
        }

        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();
            initBird();
        }

        // Worked example for level 0 with paddleWidth -1: -(1536*2 + 5888 - 1) = -8959. Bodies are
        // deactivated after initLaunchers runs.
        playerX = -(leftOffsets[currentLevel] * 2 + levelRightPad[currentLevel] + paddleWidth);
        initLaunchers();

        for (int i = 0; i < bodies.length; i++) {
            bodies[i].active = false;
        }
    }

    /**
     * Frees the previous level's slots, so currentLevel must be at least 1. The short sleep after
     * gc gives the collector time on devices where gc only schedules the work.
     */
    private void releaseLevel() {
        animations[currentLevel - 1] = null;
        birdSprites[currentLevel - 1] = null;
        images[currentLevel - 1] = null;
        paddleSprites[currentLevel - 1] = null;
        System.gc();
        try {
            Thread.sleep(20L);
        } catch (Exception e) {
        }
    }

    /**
     * Fills a fixed scratch array of maxMenuItems slots, then copies out exactly the used count.
     * The most items added is 8, which stays under the limit of 10. Each value is an index into
     * texts.
     */
    private static short[] buildMenuOptions() {
        short[] result = new short[maxMenuItems];
        int count = 0;
        // The first entry appears only when GameMIDlet.openRecord("s") returns non-null.
        if (GameMIDlet.openRecord("s") != null) {
            result[count++] = 13;
        }
        result[count++] = 12;
        result[count++] = 9;
        if (GameMIDlet.musicEnabled) {
            result[count++] = 4;
        }
        if (GameMIDlet.sfxEnabled) {
            result[count++] = 5;
        }
        result[count++] = 6;
        result[count++] = 7;
        result[count++] = 8;
        short[] trimmed = new short[count];
        for (int i = 0; i < count; i++) {
            trimmed[i] = result[i];
        }
        return trimmed;
    }

    public static void setMenuState(byte mode, byte flags, byte flip) {
        // Flag bit 4 saves the current menu before switching, so it can be restored later.
        // menuStackTop starts at -1, so the first push lands in slot 0. The four save arrays hold
        // 3 entries, so a fourth nested push without a pop overflows them.
        if ((flags & 4) == 4) {
            menuStackTop++;
            savedModes[menuStackTop] = menuMode;
            savedFlags[menuStackTop] = menuFlags;
            savedTitles[menuStackTop] = menuTitle;
            // The scroll offset and the selected row share one byte: scroll in the high nibble,
            // selection in the low nibble. For example, scroll 2 and row 3 pack to 0x23. Both must
            // stay within 0..15 to survive the round trip.
            savedPositions[menuStackTop] = (byte) (scrollOffset << 4);
            savedPositions[menuStackTop] = (byte) (savedPositions[menuStackTop] | selectedRow & 0xF);
        }

        // Selection and scroll are reset only after the old values have been saved above; swapping
        // these steps would save zeros.
        selectedRow = 0;
        scrollOffset = 0;
        menuMode = mode;
        menuTitle = flip;
        // Mode 0 builds its item list at call time, so the optional entries follow the current
        // settings. Any other mode indexes menuItemTables directly, so mode must be below 7.
        menuItems = (mode == 0) ? buildMenuOptions() : menuItemTables[mode];
        menuFlags = flags;
    }

    private static String replaceText(String str, String from, String to) {
        // Empty input or an empty search string returns str unchanged. An empty from would
        // otherwise match at 0 forever.
        if (str.length() == 0) {
            return str;
        }
        int fromLen = from.length();
        if (fromLen == 0) {
            return str;
        }
        StringBuffer result = new StringBuffer();
        String remaining = str;
        int pos;
        // Replaces every occurrence of from, scanning left to right with no overlaps. The
        // remaining string is cut past each match, so text inserted by to is never rescanned.
        while ((pos = remaining.indexOf(from)) != -1) {
            if (pos != 0) {
                // pos - fromLen + from.length() equals pos, so this appends the text before the
                // match followed by to.
                result.append(remaining.substring(0, pos - fromLen + from.length()) + to);
            } else {
                result.append(to);
            }
            remaining = remaining.substring(pos + fromLen);
        }
        result.append(remaining);
        return result.toString();
    }

    /**
     * Splits the resource on '\n' (byte 10) and decodes each line as UTF-8. Bytes after the last
     * newline are never added, so a file without a trailing newline loses its final line. Any
     * exception, including a failed read, returns null rather than a partial array.
     */
    private static String[] loadLines(String resourceName) {
        String[] result = null;
        try {
            byte[] data = ResourceLoader.getInstance().loadBytes(resourceName);
            Vector lines = new Vector();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ByteArrayOutputStream lineBuf = new ByteArrayOutputStream();
            int b;
            while ((b = bais.read()) != -1) {
                if (b != 10) {
                    lineBuf.write(b);
                }
                if (b == 10) {
                    lines.addElement(new String(lineBuf.toByteArray(), "UTF-8"));
                    lineBuf.reset();
                }
            }
            result = new String[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                result[i] = (String) lines.elementAt(i);
                // A '^' in the data file stands for an in-text line break.
                result[i] = replaceText(result[i], "^", "\n");
                // Strips the '\r' left by CRLF line endings. Only one trailing '\r' is removed,
                // and only after the '^' substitution.
                if (result[i].endsWith("\r")) {
                    result[i] = result[i].substring(0, result[i].length() - 1);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    private static void loadTexts() {
        texts = loadLines("lang.dat");
        highScores = loadLines("HighScores.dat");
    }

    private static void unloadImages() {
        logo = null;
        overlay = null;
        System.gc();
    }

    public final void showNotify() {
    }

    /**
     * The game pauses whenever the canvas is hidden, for example by an incoming call.
     */
    public final void hideNotify() {
        GameMIDlet.pauseGame();
    }

    /**
     * Bit 2 of menuFlags shows the localized OK label, bit 1 shows texts[48], and bit 4 shows
     * texts[49]. All three share the same bar at the bottom of the screen.
     */
    private static void drawBottomBar(Graphics g, TextRenderer font) {
        g.setColor(2298170);
        g.fillRect(0, bottomBarY, Display.width, 30);
        g.setColor(16776960);
        g.drawLine(0, bottomBarY, Display.width, bottomBarY);
        if ((menuFlags & 2) == 2) {
            font.drawText(g, buttonLabels[buttonIndex], 5, bottomBarY, bottomBarTextX, 30, Graphics.LEFT | Graphics.VCENTER);
        }
        if ((menuFlags & 1) == 1) {
            font.drawText(g, texts[48], 5, bottomBarY, bottomBarTextX, 30, Graphics.RIGHT | Graphics.VCENTER);
        }
        if ((menuFlags & 4) == 4) {
            font.drawText(g, texts[49], 5, bottomBarY, bottomBarTextX, 30, Graphics.RIGHT | Graphics.VCENTER);
        }
    }

    /**
     * Fills a 28 px band inside the 30 px row at y, with a 1 px bright edge on its top and bottom.
     */
    public static void drawSelectionBar(Graphics g, int y) {
        g.setColor(10027008);
        g.fillRect(0, y + 1, Display.width, 28);
        g.setColor(16711680);
        g.fillRect(0, y + 1, Display.width, 1);
        g.fillRect(0, y + 1 + 30 - 2, Display.width, 1);
    }

    private void drawMenu(Graphics g, TextRenderer font) {
        g.setColor(16776960);
        int x = 0;
        int y = listDownArrowY;
        // Draws two small yellow triangles, with widths shrinking 9, 7, 5, 3, 1, as the up and
        // down scroll markers.
        for (int i = 0; i < 5; i++) {
            int halfW = 9 - 2 * i;
            int left = Display.width - halfW >> 1;
            g.drawLine(left, y + i, left + halfW, y + i);
            g.drawLine(left, 39 - i, left + halfW, 39 - i);
        }

        int scroll = scrollOffset;
        font.drawText(g, texts[menuTitle], x, 0, Display.width, 30, Graphics.HCENTER | Graphics.VCENTER);
        // The last item drawn is the end of menuItems or scroll + listRows, whichever is smaller.
        // The block is centred vertically in listHeight when it has fewer rows than fit.
        int end = scroll + listRows < menuItems.length ? scroll + listRows : menuItems.length;
        int itemsVisible = listRows < menuItems.length ? listRows : menuItems.length;
        int contentY = 45 + (listHeight - itemsVisible * 30 >> 1);

        for (int i = scroll; i < end; i++) {
            if (i == selectedRow) {
                drawSelectionBar(g, contentY);
            }
            font.drawText(g, texts[menuItems[i]], x, contentY, Display.width, 30, Graphics.HCENTER | Graphics.VCENTER);
            contentY += 30;
        }
        g.setClip(0, 0, Display.width, Display.height);

        drawBottomBar(g, font);
    }

    private void drawOptionsMenu(Graphics g) {
        g.setColor(16776960);
        int hudTopY;
        int hudBottomY;
        int contentStart;
        // menuTitle -1 means the menu has no title row. That layout uses the taller panel area and
        // starts 35 px higher.
        if (menuTitle != -1) {
            hudTopY = titledDownArrowY;
            hudBottomY = 104;
            contentStart = 110;
        } else {
            hudTopY = untitledDownArrowY;
            hudBottomY = 69;
            contentStart = 75;
        }
        for (int i = 0; i < 5; i++) {
            int halfW = 9 - 2 * i;
            int left = Display.width - halfW >> 1;
            g.drawLine(left, hudTopY + i, left + halfW, hudTopY + i);
            g.drawLine(left, hudBottomY - i, left + halfW, hudBottomY - i);
        }

        int items;
        int scroll;
        int contentY = contentStart;
        if (menuTitle != -1) {
            drawSelectionBar(g, 65);
            menuFont.drawText(g, texts[menuTitle], 0, 65, Display.width, 30, Graphics.HCENTER | Graphics.VCENTER);
            scroll = scrollOffset;
            items = scroll + titledRows < menuItems.length ? scroll + titledRows : menuItems.length;
            int visibleRows = titledRows < menuItems.length ? titledRows : menuItems.length;
            contentY = contentStart + (titledListHeight - visibleRows * 30 >> 1);
        } else {
            scroll = scrollOffset;
            items = scroll + untitledRows < menuItems.length ? scroll + untitledRows : menuItems.length;
            int visibleRows = untitledRows < menuItems.length ? untitledRows : menuItems.length;
            contentY = contentStart + (untitledListHeight - visibleRows * 30 >> 1);
        }
        g.setClip(0, 0, Display.width, Display.height);
        for (int i = scroll; i < items; i++) {
            if (i == selectedRow) {
                drawSelectionBar(g, contentY);
            }
            menuFont.drawText(g, texts[menuItems[i]], 0, contentY, Display.width, 30, Graphics.HCENTER | Graphics.VCENTER);
            contentY += 30;
        }

        drawBottomBar(g, menuFont);
    }

    /**
     * Fills a right triangle with rows stepping up from startY. Each row is one pixel narrower on
     * the left.
     */
    private static void drawWedge(Graphics g, int startX, int startY, int halfWidth) {
        for (int i = 0; i < halfWidth; i++) {
            g.drawLine(startX + i, startY - i, startX + halfWidth, startY - i);
        }
    }

    /**
     * Draws lines at every other pixel in both directions, producing a 2 px checker-style mesh. An
     * odd width or height leaves the last pixel uncovered.
     */
    private static void drawGrid(Graphics g, int x, int y, int w, int h) {
        int rows = h >> 1;
        for (int i = 0; i < rows; i++) {
            g.drawLine(x, y + (i << 1), x + w, y + (i << 1));
        }
        int cols = w >> 1;
        for (int i = 0; i < cols; i++) {
            g.drawLine(x + (i << 1), y, x + (i << 1), y + h);
        }
    }

    private void drawScene(Graphics g) {
        switch (introStep) {
            case 1:
                g.setColor(0xFF9ECE0E);
                g.fillRect(0, 0, Display.width, Display.height);
                g.drawImage(overlay, overlayX, overlayY, Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
                g.setColor(0x000000);
                fillCircle(g, overlayX + 126 - 24, overlayY + overlayHeight, 24);
                g.drawLine(overlayX - counter, overlayY, overlayX + 126 + counter, overlayY);
                g.drawLine(overlayX - counter, overlayY + overlayHeight, overlayX + 126 + counter, overlayY + overlayHeight);
                g.drawLine(overlayX, overlayY - counter, overlayX, overlayY + overlayHeight + counter);
                g.drawLine(overlayX + 126, overlayY - counter, overlayX + 126, overlayY + overlayHeight + counter);
                break;
            case 3:
                g.setClip(0, 0, Display.width, Display.height);
                g.setColor(0x000000);
                int x, y, w, h;
                // Each counter value from 0 to 7 blacks out one band around the 126-pixel-wide box
                // at (overlayX, overlayY); any other value draws nothing.
                switch (counter) {
                    case 0:
                        x = 0;
                        y = overlayY + overlayHeight;
                        w = overlayX;
                        h = Display.height - (overlayY + overlayHeight);
                        break;
                    case 1:
                        x = overlayX;
                        y = 0;
                        w = 126;
                        h = overlayY;
                        break;
                    case 2:
                        x = overlayX + 126;
                        y = overlayY + overlayHeight;
                        w = Display.width - (overlayX + 126);
                        h = Display.height - (overlayY + overlayHeight);
                        break;
                    case 3:
                        x = overlayX + 126;
                        y = 0;
                        w = Display.width - (overlayX + 126);
                        h = overlayY;
                        break;
                    case 4:
                        x = 0;
                        y = overlayY;
                        w = overlayX;
                        h = overlayHeight;
                        break;
                    case 5:
                        x = overlayX;
                        y = overlayY + overlayHeight;
                        w = 126;
                        h = Display.height - (overlayY + overlayHeight);
                        break;
                    case 6:
                        x = 0;
                        y = 0;
                        w = 126;
                        h = overlayY;
                        break;
                    case 7:
                        x = overlayX + 126;
                        y = overlayY;
                        w = Display.width - (overlayX + 126);
                        h = overlayHeight;
                        break;
                    default:
                        return;
                }
                g.fillRect(x, y, w, h);
                break;
            case 4:
                g.setColor(0x000000);
                drawGrid(g, overlayX, overlayY, overlay.getWidth(), overlayHeight);
                break;
            case 5:
                g.setColor(0x000000);
                g.drawImage(logo, logoX, logoY, Graphics.TOP | Graphics.LEFT);
                drawGrid(g, logoX, logoY, logoWidth, logoHeight);
                break;
            case 6:
                g.setColor(0x000000);
                g.drawImage(logo, logoX, logoY, Graphics.LEFT | Graphics.TOP);
                break;
        }
    }

    // Loads the current row's animation state from the row tables
    private static void restoreMenuState() {
        // Row type 0 builds its options at runtime; any other value indexes menuItemTables, so
        // savedModes values must stay below its length of 7.
        menuItems = savedModes[menuStackTop] == 0 ? buildMenuOptions() : menuItemTables[savedModes[menuStackTop]];
        menuMode = savedModes[menuStackTop];
        menuFlags = savedFlags[menuStackTop];
        menuTitle = savedTitles[menuStackTop];
        // The high nibble of savedPositions is the scroll offset and the low nibble is selectedRow;
        // the shift is signed, so a byte with its top bit set gives a negative offset.
        scrollOffset = savedPositions[menuStackTop] >> 4;
        selectedRow = savedPositions[menuStackTop] & 0xF;
    }

    // Plays the contact animation while flag 4 is set; returns whether it drew
    private boolean drawContact(Graphics g, int yOffset) {
        // Picks the paddle variant from the current paddle width: 1 for this level's wide width, 2
        // for its narrow width, 0 otherwise; with both tables indexed by currentLevel, it must stay
        // within 0 to 3.
        int paddleVariant = paddleWidth == widePaddleWidths[currentLevel] ? 1 : paddleWidth == narrowPaddleWidths[currentLevel] ? 2 : 0;
        if ((contactFlags & 4) != 0) {
            int base = currentLevel != 3 ? 3 : 0;
            // The non-looping draw returns -1 once the animation ends, which clears flag 4 so the
            // normal frame shows again on later calls.
            if (-1 == paddleSprites[currentLevel].drawAnimation(g, base + paddleVariant, animStep, playerX >> 8,
                    (floorY >> 8) + yOffset, (byte) 0, false)) {
                contactFlags &= ~4;
            }
            return true;
        }
        return false;
    }

    private static void updateAttackOffset() {
        // Levels 0 and 4 always use attack animation 6; other levels choose 6 or 7 at random.
        attackOffset = (byte) (6 + randomInRange(0, currentLevel != 4 && currentLevel != 0 ? 1 : 0));
    }

    private void drawPaddle(Graphics g, int yOffset) {
        if (subState == 10) {
            if (-1 == paddleSprites[currentLevel].drawAnimation(g, attackOffset, animStep, playerX >> 8, (floorY >> 8) + yOffset, (byte) 0, true)) {
                updateAttackOffset();
                animStep = 0;
            }
            return;
        }
        int paddleVariant = (paddleWidth == widePaddleWidths[currentLevel]) ? 1 :
                (paddleWidth == narrowPaddleWidths[currentLevel]) ? 2 : 0;
        if (paddleVariant == 2) {
            System.out.println("a");
        }

        int frame;

        if (attackPhase == 0) {
            // On level 3 the standing frame is always used, whatever movement keys are held.
            if ((!leftHeld && !rightHeld && !finalRun || currentLevel == 3)) {
                if (!drawContact(g, yOffset)) {
                    // standFrames holds three entries per level, one for each paddleVariant value.
                    paddleSprites[currentLevel].drawFrame(g, standFrames[currentLevel * 3 + paddleVariant], playerX >> 8, (floorY >> 8) + yOffset, (byte) 0);
                }
            } else if (!drawContact(g, yOffset)) {
                paddleSprites[currentLevel].drawAnimation(g, paddleVariant, animStep, playerX >> 8,
                        (floorY >> 8) + yOffset, (byte) 0, true);
            }
            return;
        } else if (attackPhase == 1) {
            // attackFrames holds four entries per level starting at level 2, so attackPhase 1 and
            // 2 assume currentLevel is 2 or 3; the fourth entry is the looping frame used in phase
            // 2.
            frame = attackFrames[(currentLevel - 2) * 4 + paddleVariant];
            if (-1 == paddleSprites[currentLevel].drawAnimation(g, frame, animStep, playerX >> 8, (floorY >> 8) + yOffset, (byte) 0, false)) {
                // Phase 1 plays once and hands over to phase 2 when the animation ends.
                attackPhase = 2;
            }
        } else if (attackPhase == 2) {
            frame = attackFrames[(currentLevel - 2) * 4 + 3];
            paddleSprites[currentLevel].drawAnimation(g, frame, animTime, playerX >> 8,
                    (floorY >> 8) + yOffset, (byte) 0, true);
            paddleSprites[currentLevel].drawAnimation(g, paddleVariant, animStep, recoilX >> 8,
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
            String label = "";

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

            textRenderer.drawTextAt(g, label, effectData[i + 0], effectData[i + 1], Graphics.HCENTER | Graphics.VCENTER);

        }
    }

    // Entry 0 of itemData is the main item; further entries follow with a stride of 7
    private void drawItems(Graphics g) {
        // Slot 3 equal to 1 marks the item as visible, and items whose slot 5 reaches 250 are
        // hidden. Slot 2 chooses the sprite: -2 uses the level arrow, -1 the default arrow, others
        // use bonusAnim.
        if (itemData[3] == 1 && itemData[5] < 250) {
            if (itemData[2] == -2) {
                arrowAnims[currentLevel + 1].drawAnimation(g, 0, animTime, itemData[0] >> 8, itemData[1] >> 8, (byte) 0, true);
            } else if (itemData[2] == -1) {
                arrowAnims[0].drawAnimation(g, 0, animTime, itemData[0] >> 8, itemData[1] >> 8, (byte) 0, true);
            } else {
                bonusAnim.selectVariant(itemData[2] % 5);
                bonusAnim.drawAnimation(g, itemData[2], animTime, itemData[0] >> 8, itemData[1] >> 8, (byte) 0, true);
            }
        }
        // Slot 4 is the impact animation timer. When the impact animation ends at an explicit
        // lastHitX, it resets to 0 and clears the position; when it ends at the item, it resets to
        // -1 and shows the item.
        if (itemData[4] >= 0) {
            if (lastHitX != -1) {
                if (-1 == adSprite.drawAnimation(g, 0, itemData[4], (lastHitX >> 8) + 10, (lastHitY >> 8) + 10, (byte) 0, false)) {
                    itemData[4] = 0;
                    lastHitX = -1;
                    lastHitY = -1;
                }
            } else if (-1 == adSprite.drawAnimation(g, 0, itemData[4], (itemData[0] >> 8) + 10, (itemData[1] >> 8) + 10, (byte) 0, false)) {
                itemData[4] = -1;
                itemData[3] = 1;
            }
        }
        for (int i = 7; i < itemData.length; i += 7) {
            if (itemData[i + 3] == 1 && itemData[i + 5] < 250) {
                switch (itemData[i + 2]) {
                    case 0:
                        bSprite.drawFrame(g, 0, (itemData[i + 0] >> 8) + 10, (itemData[i + 1] >> 8) + 10, (byte) 0);
                        break;
                    case 1:
                        pSprite.drawAnimation(g, 0, animTime, itemData[i + 0] >> 8, itemData[i + 1] >> 8, (byte) 0, true);
                        break;
                    case 2:
                        lampSprite.selectVariant(0);
                        lampSprite.drawAnimation(g, 0, animTime, itemData[i + 0] >> 8, itemData[i + 1] >> 8, (byte) 0, true);
                        break;
                    case 3:
                        emSprite.drawAnimation(g, 0, animTime, itemData[i + 0] >> 8, itemData[i + 1] >> 8, (byte) 0, true);
                        break;
                    case 4:
                        ghostSprite.drawAnimation(g, 0, animTime, itemData[i + 0] >> 8, itemData[i + 1] >> 8, (byte) 0, true);
                        break;
                    case 5:
                        mSprite.selectVariant(0);
                        mSprite.drawAnimation(g, 0, animTime, itemData[i + 0] >> 8, itemData[i + 1] >> 8, (byte) 0, true);
                        break;
                    case 6:
                        mSprite.selectVariant(1);
                        mSprite.drawAnimation(g, 1, animTime, itemData[i + 0] >> 8, itemData[i + 1] >> 8, (byte) 0, true);
                        break;
                    case 7:
                        mSprite.selectVariant(2);
                        mSprite.drawAnimation(g, 2, animTime, itemData[i + 0] >> 8, itemData[i + 1] >> 8, (byte) 0, true);
                        break;
                    case 9:
                        cSprite.drawAnimation(g, 0, animTime, itemData[i + 0] >> 8, itemData[i + 1] >> 8, (byte) 0, true);
                        break;
                    case 10:
                        if (-1 == bSprite.drawAnimation(g, 0, itemData[i + 4], (itemData[i + 0] >> 8) + 10, (itemData[i + 1] >> 8) + 10,
                                (byte) 0, false)) {
                            itemData[i + 3] = 0;
                        }
                        break;
                    case 11:
                        emSprite.drawAnimation(g, 1, animTime, itemData[i + 0] >> 8, itemData[i + 1] >> 8, (byte) 0, true);
                        break;
                    case 12:
                        fbSprite.drawFrame(g, 0, itemData[i + 0] >> 8, itemData[i + 1] >> 8, (byte) 0);
                        break;
                    default:
                        break;
                }
                // Types 10 and 12 play no impact overlay; type 10 hides itself once its own
                // animation ends.
                if (itemData[i + 4] >= 0 && itemData[i + 2] != 10 && itemData[i + 2] != 12) {
                    if (-1 == adSprite.drawAnimation(g, 1, itemData[i + 4], itemData[i + 0] >> 8, itemData[i + 1] >> 8, (byte) 0, false)) {
                        itemData[i + 4] = -1;
                    } else {
                        System.out.println("[" + i + "]");
                    }
                }
            }
        }
    }

    private void drawHud(Graphics g) {

        g.drawImage(hudImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        hudSprite.drawAnimation(g, 0, animTime, 8, 6, (byte) 0, true);

        // Bonus icon
        if (effectType != -1) {
            int bonusFrame = -1;

            switch (effectType) {
                case 2:
                    // effectTimer maps onto HUD frames 2 to 4: for example, 0 gives 2 and 3333
                    // gives 3. A full 5000 gives 5, which the check below clamps to 4. The result
                    // is the same for every listed type.
                    bonusFrame = 2 + (effectTimer * 3) / 5000;
                    break;
                case 3:
                case 11:
                    bonusFrame = 2 + (effectTimer * 3) / 5000;
                    break;
                case 5:
                case 6:
                case 7:
                    bonusFrame = 2 + (effectTimer * 3) / 5000;
                    break;
            }

            // Clamp for an effectTimer of exactly 5000 or above 4999; larger values still pass
            // through unclamped.
            if (bonusFrame == 5) {
                bonusFrame--;
            }
            hudSprite.drawFrame(g, bonusFrame, 51, 3, (byte) 0);
        }

        // Score
        hudFont.drawText(g, "" + (baseScore + stageScore), 78, 7, 66, 14, Graphics.RIGHT | Graphics.VCENTER);

        // Lives
        hudFont.drawText(g, "X" + attemptsLeft, 27, 7,                     19, 14, Graphics.HCENTER | Graphics.VCENTER);

        // s = index of the first item slot, p = frame of the item drawn in the current slot
        int s, p;
        // s is the value before the first slot's item index, taken from damageLevels for the arrow
        // kinds and from itemData[2] otherwise, so p starts at that item's HUD frame.
        if (itemData[2] == 0) {
            s = -1;
        } else {
            int[] arr = (itemData[2] == -2) ? damageLevels : (itemData[2] == -1) ? damageLevels : itemData;
            int idx = (itemData[2] == -2) ? currentLevel : (itemData[2] == -1) ? currentLevel : 2;
            s = arr[idx] - 1;
        }

        p = s + 5;
        int slotX = 174;

        // Draw the three item slots on the HUD
        for (int k = 0; k < 3; k++) {
            // Skips the frame of the item that is currently held, by jumping 15 frames ahead.
            if (p == itemData[2] + 5) {
                p += 15;
            }
            switch (k) {
                case 1:
                    slotX = 195 + hudShift;
                    break;
                case 2:
                    slotX = 217 + hudShift;
                    break;
                case 0:
                    slotX = 174 + hudShift;
                    break;
            }
            if (p - 5 == damageLevels[currentLevel]) {
                int cpIdx = 0;
                // On one step of every 25-frame cycle, the level's arrow is shown instead of the
                // default one.
                if (stageIndex % 25 == checkpointSteps[currentLevel]) {
                    cpIdx = currentLevel + 1;
                } else {
                    cpIdx = 0;
                }
                // Draws the second-to-last frame of the arrow animation, so each arrow animation
                // needs at least 2 frames.
                arrowAnims[cpIdx].drawFrame(g, arrowAnims[cpIdx].frames.length - 2, slotX, 14,  (byte) 0);
            } else if (p != 4 && (slotX != 217 || (slotX == 217 && p - 5 < damageLevels[currentLevel]))) {
                hudSprite.drawFrame(g, p, slotX, 14, (byte) 0);
            }
            p = s + 5 + k + 1;
        }
    }

    // Activates the first free actor slot (actorData[s+2] == 0); slots have a stride of 6
    private void startMoving() {
        for (int i = 0; i < actorData.length; i += 6) {
            if (actorData[i + 2] == 0) {
                // The cast to byte keeps only the low 8 bits of -actorSpacing.
                actorData[i + 0] = (byte) -actorSpacing;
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

    // Draws the cell grid; the last byte of fadeMask is set to 1 once every cell is fully grown.
    private void drawCells(Graphics g, boolean grow) {
        int pink = 1;

        int x = 0, y = 0;
        g.setColor(0);

        // Rows are fadeColumns cells wide; the loop stops one short of the end because the last
        // byte of fadeMask is the all-grown flag, not a cell.
        for (int cell = 0; cell < fadeMask.length - 1; cell += fadeColumns) {
            x = 0;
            for (int i = 0; i < fadeColumns; i++) {
                if (fadeMask[cell + i] > 0) {
                    if (grow) {
                        // Centers a growing square in its cell: with fadeCellSize 24 and a size of
                        // 10, the square starts 7 pixels in on each side.
                        int growSize = (fadeCellSize - fadeMask[cell + i]) >> 1;
                        g.fillRect(x + growSize, y + growSize, fadeMask[cell + i],
                                fadeMask[cell + i]);
                        if (fadeMask[cell + i] < fadeCellSize) {
                            pink = 0;
                        }
                    } else {
                        // In the non-grow pass the stored value is read the other way round, as
                        // the amount already removed, so a value of 10 in a 24-pixel cell draws a
                        // 14-pixel square offset by 5.
                        g.fillRect(x + (fadeMask[cell + i] >> 1), y + (fadeMask[cell + i] >> 1),
                                (fadeCellSize - fadeMask[cell + i]),
                                (fadeCellSize - fadeMask[cell + i]));
                    }
                } else {
                    // A cell at zero or below keeps the flag from being set, and in the non-grow
                    // pass it is drawn as a full cell.
                    pink = 0;
                    if (!grow) {
                        g.fillRect(x, y, fadeCellSize, fadeCellSize);
                    }
                }
                x += fadeCellSize;
            }
            y += fadeCellSize;
        }

        // The flag is only ever set here, never cleared, so growCells keeps returning true once
        // every cell has reached fadeCellSize in a grow pass.
        if (pink != 0) {
            fadeMask[fadeMask.length - 1] = 1;
        }

    }

    // Grows all cells by 1 pixel. Returns true once the last element == 1.
    private boolean growCells() {
        // Cells above zero grow by one and are capped at fadeCellSize; cells at zero or below also
        // step up by one each call until they become positive.
        for (int i = 0; i < fadeMask.length - 1; i++) {
            if (fadeMask[i] > 0) {
                if (fadeMask[i] >= fadeCellSize) {
                    continue;
                }
                fadeMask[i]++;
                if (fadeMask[i] > fadeCellSize) {
                    fadeMask[i] = fadeCellSize;
                }
            } else {
                fadeMask[i]++;
            }
        }

        // The result depends on the flag written by drawCells, so growCells reports completion
        // only after a grow pass has drawn every cell at full size.
        if (fadeMask[fadeMask.length - 1] == 1) {
            return true;
        }
        return false;
    }

    // Fills the mask diagonal by diagonal from the corners, mirrored into all four quadrants.
    private void buildFadeMask(boolean opening) {
        // Mask holds fadeRows by fadeColumns cells in row-major order plus one trailing cell that
        // is always 0.
        int count = 0;
        fadeMask = new byte[fadeRows * fadeColumns + 1];
        fadeMask[fadeMask.length - 1] = 0;
        // Halves round up, so an odd row or column count gives the middle line to both mirrored
        // halves; e.g. 11 columns give halfColumns 6.
        int halfRows = fadeRows % 2 == 0 ? fadeRows / 2 : fadeRows / 2 + 1;
        int halfColumns = fadeColumns % 2 == 0 ? fadeColumns / 2 : fadeColumns / 2 + 1;
        // The number of anti-diagonals across a halfRows by halfColumns quadrant; e.g. 8 rows and
        // 10 columns give 4 + 5 - 1 = 8.
        int diagonals = halfRows + halfColumns - 1;
        // Opening starts at level 0 and climbs one per diagonal, otherwise it starts at diagonals
        // and falls one per diagonal, so both directions cover the same range of levels.
        byte level = opening ? (byte) 0 : (byte) diagonals;
        for (int diagonal = 0; diagonal < diagonals; diagonal++) {
            // The starting column keeps the row index diagonal - column below halfRows, so no cell
            // outside the quadrant is written.
            for (int column = diagonal >= halfRows ? diagonal - halfRows + 1 : 0; diagonal - column >= 0
                    && column < halfColumns; column++) {
                // Each cell is written negated into all four corners at once; with an odd size the
                // middle row or column is written twice with the same value.
                fadeMask[(fadeRows - 1 - (diagonal - column)) * fadeColumns + column] = (byte) -level;
                fadeMask[(diagonal - column) * fadeColumns + column] = (byte) -level;
                fadeMask[(fadeRows - 1 - (diagonal - column)) * fadeColumns + (fadeColumns - 1) - column] = (byte) -level;
                fadeMask[(diagonal - column) * fadeColumns + (fadeColumns - 1) - column] = (byte) -level;
            }
            level += opening ? 1 : -1;
        }
    }

    public static void drawBackground(Graphics g2) {

        g2.setColor(backgroundColors[currentLevel]);

        // The fill stops at the prize title line, shifted by scrollY, so the same scroll moves
        // both the fill and the image below.
        g2.fillRect(0, 0, Display.width, titleY + scrollY);

        if (GameCanvas.images[currentLevel] != null) {

            // The image hangs from the bottom edge and moves with scrollY.
            g2.drawImage(GameCanvas.images[currentLevel], 0, Display.height + scrollY, Graphics.BOTTOM | Graphics.LEFT);

        }
    }

    private void drawSpeechBubble(Graphics g2) {
        int bubbleX;

        if (phase != 8) {
            // This value is overwritten below when the layout is rebuilt; it is only used when
            // wrapWidth already holds a cached width.
            bubbleX = columnX[columnX.length - 1] + aSprite.getFrameWidth(3) + textMargin;
        } else {
            bubbleX = ufoX + 34 + 3;
        }
        // Text layout is computed once and reset by setting wrapWidth back to -1.
        if (wrapWidth == -1) {
            textScroll = 0;
            int arrowsDisplace = 0;
            if (phase == 8) {
                bubbleText = 56;
            } else if (attemptsLeft == 0) {
                bubbleText = 32;
            } else {
                // Menu text is chosen by the position inside a 25-step cycle: the level's bonus
                // stage gives the level text, step 0 gives text 27. Any other step keeps the
                // previous bubbleText.
                if (stageIndex % 25 == checkpointSteps[currentLevel]) {
                    bubbleText = 28 + currentLevel;
                    arrowsDisplace = bossSizes[(currentLevel << 1) + 1];
                } else if (stageIndex % 25 == 0) {
                    bubbleText = 27;
                    arrowsDisplace = 20;
                }
            }
            bubbleX = columnX[columnX.length - 1] + aSprite.getFrameWidth(3) + textMargin;
            boxWidth = Display.width - textMargin - bubbleX;
            // wrapWidth stores the wrap width, panel width less one sixteenth; e.g. 160 gives 150.
            // Being non-negative, it also marks the layout as cached.
            wrapWidth = boxWidth - (boxWidth >> 4);
            wrappedLines = textRenderer.wrap(texts[bubbleText].toCharArray(), wrapWidth);
            // arrowsDisplace adds room below the text for the sprite drawn under it, so that
            // sprite counts toward the scroll range.
            int requiredHeight = wrappedLines.length * (textRenderer.fontHeight + textRenderer.lineSpacing) + arrowsDisplace;
            visibleLines = textAreaHeight / (textRenderer.fontHeight + textRenderer.lineSpacing);
            // maxTextScroll is the pixel scroll that brings the last wrapped line into view; it is
            // negative when everything fits, and then textScrolls stays false.
            maxTextScroll = (wrappedLines.length - visibleLines) * (textRenderer.fontHeight + textRenderer.lineSpacing) + arrowsDisplace;
            int textHeight;
            if (requiredHeight > textAreaHeight) {
                textScrolls = true;
                textHeight = requiredHeight;
            } else {
                textScrolls = false;
                textHeight = textAreaHeight;
            }
            // spriteTop places the sprite right after the text, measured from the text top
            // before scrolling.
            spriteTop = textHeight - arrowsDisplace;
        }
        int xOff = currentLevel * 2 + 0;

        int actorHeight = animations[currentLevel].getFrameHeight(animIds[xOff]);

        // Centres the panel against the free height above the actor frame, less half the text
        // area.
        int bubbleY = (Display.height - actorHeight >> 1) - (textAreaHeight >> 1);
        g2.setColor(0x717100);

        g2.fillRoundRect(bubbleX, bubbleY, boxWidth, boxHeight, 10, 10);
        g2.setColor(0x000000);

        g2.drawRoundRect(bubbleX, bubbleY, boxWidth, boxHeight, 10, 10);

        // Speech bubble tail pointing left
        int tailX = bubbleX - 8 + 1;
        int tailY = bubbleY + 10;
        g2.setColor(0x000000);
        g2.fillRect(tailX, tailY, 8, 1);
        for (int ci = 1; ci < 8; ci++) {
            g2.setColor(0x000000);
            g2.fillRect(tailX + ci, tailY + ci, 1, 1);
            g2.setColor(0x717100);
            g2.fillRect(tailX + ci + 1, tailY + ci, 8 - ci, 1);
        }

        if (textScrolls) {

            g2.setColor(0x000000);
            for (int ci = 0; ci < 5; ci++) {

                int cj = 9 - 2 * ci;
                int mx = bubbleX + (boxWidth - cj >> 1);
                // The up arrow shows only once scrolled, the down arrow only while more text is
                // left.
                if (textScroll > 0)
                    g2.drawLine(mx, bubbleY + arrowUpY - ci, mx + cj, bubbleY + arrowUpY - ci);
                if (textScroll < maxTextScroll)
                    g2.drawLine(mx, bubbleY + arrowDownY + ci, mx + cj, bubbleY + arrowDownY + ci);
            }
        }

        // Text and the sprites below are clipped to the text area so scrolled content never spills
        // over the panel border.
        g2.setClip(bubbleX + textMargin, bubbleY + textTop, wrapWidth, textAreaHeight);

        if (attemptsLeft != 0) {

            if (stageIndex % 25 == 0) {
                int centerX = bubbleX + textMargin + (wrapWidth >> 1);
                bonusAnim.selectVariant(0);
                bonusAnim.drawAnimation(g2, 1, animTime, centerX - 10, spriteTop + bubbleY + textTop - textScroll, (byte) 0, true);
                bonusAnim.drawAnimation(g2, 0, animTime, centerX - 10 - 20, spriteTop + bubbleY + textTop - textScroll, (byte) 0, true);
                bonusAnim.drawAnimation(g2, 2, animTime, centerX - 10 + 20, spriteTop + bubbleY + textTop - textScroll, (byte) 0, true);
            } else if (phase != 8 && stageIndex % 25 == checkpointSteps[currentLevel]) {
                arrowAnims[currentLevel + 1].drawAnimation(g2, 0, animTime, bubbleX + textMargin + (wrapWidth >> 1) - (bossSizes[currentLevel * 2] >> 1), spriteTop + bubbleY + textTop - textScroll, (byte) 0, true);
            }
        }

        if (textScrolls) {
            // Only the lines from textScroll / lineHeight onward are drawn, with the leftover
            // pixels taken off the y position, plus two extra lines to cover the partial rows at
            // both ends.
            textRenderer.drawWrapped(g2, texts[bubbleText].toCharArray(), wrappedLines, bubbleX + textMargin, bubbleY + textTop - textScroll % (textRenderer.fontHeight + textRenderer.lineSpacing), wrapWidth, Graphics.HCENTER, textScroll / (textRenderer.fontHeight + textRenderer.lineSpacing), visibleLines + 2);
        } else {
            textRenderer.drawText(g2, texts[bubbleText].toCharArray(), bubbleX + textMargin, bubbleY + textTop, wrapWidth, textAreaHeight, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // actorData holds six ints per actor: x, y, state, frame, unused, variant.
    private void drawActors(Graphics g2, int sprY) {

        g2.setClip(0, 0, Display.width, Display.height);

        for (int i = 0; i < actorData.length; i += 6) {

            final int xOff = currentLevel * 2 + actorData[i + 5];

            switch (actorData[i + 2]) {
                case 1:

                    animations[currentLevel].drawAnimation(g2, actorData[i + 5] * 2 + 2, animTime, actorData[i + 0] - actorOffsetsX[xOff], actorData[i + 1] + sprY, (byte) 0, true);

                    break;
                case 2:

                    animations[currentLevel].drawFrame(g2, animIds[xOff], actorData[i + 0] - actorOffsetsX[xOff], actorData[i + 1] + sprY, (byte) 0);

                    break;
                case 3:

                    if (subState != 10) {
                        // Frame -1 marks the end of a one-shot animation; the actor then becomes
                        // a thrown body in the first free slot and is set to state 0 so it is not
                        // spawned again. If no slot is free it plays again next frame.
                        if (-1 == animations[currentLevel].drawAnimation(g2, actorData[i + 5] * 2 + 3, actorData[i + 3], actorData[i + 0] - actorOffsetsX[xOff], actorData[i + 1] + sprY, (byte) 0, false)) {

                            for (int m = 0; m < bodies.length; m++) {

                                if (!bodies[m].active) {

                                    // Positions are shifted left by 8 for fixed point, and the
                                    // spawn point is raised 30 pixels above the actor.
                                    bodies[m].spawn(actorData[i + 0] - actorOffsetsX[xOff] << 8, (actorData[i + 1] - 30) << 8, currentLevel, trunkWidths, trunkHeights, armLengths, legLengths, palette, actorData[i + 5]);

                                    bodies[m].kind = (byte) actorData[i + 5];

                                    actorData[i + 2] = 0;

                                    bodies[m].active = true;

                                    break;
                                }
                            }
                        }
                    } else {

                        animations[currentLevel].drawAnimation(g2, actorData[i + 5] * 2 + 3, animTime, actorData[i + 0] - actorOffsetsX[xOff], actorData[i + 1] + sprY, (byte) 0, true);

                    }

                    break;
                case 5:

                    // Unlike the other states, this one ignores sprY and stays in place while the
                    // rest scroll.
                    animations[currentLevel].drawFrame(g2, animIds[xOff], actorData[i + 0] - actorOffsetsX[xOff], actorData[i + 1], (byte) 0);

                    actorFrame = animIds[xOff];

                    break;
                case 6:

                    if (-1 == animations[currentLevel].drawAnimation(g2, actorData[i + 5] + 6,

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
        g2.fillRect(0, 0, Display.width, Display.height);
        textRenderer.drawText(g2, texts[52], 0, 5, Display.width, 30, Graphics.HCENTER | Graphics.VCENTER);

        textRenderer.drawText(g2, texts[54] + " " + (stageIndex + 1), rightEdge, baseY, textWidth, 30, Graphics.LEFT | Graphics.VCENTER);
        pSprite.drawAnimation(g2, 0, animTime, rightEdge, baseY + row1IconY - (pSprite.getFrameHeight(0) >> 1), (byte) 0, true);

        textRenderer.drawText(g2, " X " + itemsCaught, rightEdge + 20, baseY + 30, textWidth, 30, Graphics.LEFT | Graphics.VCENTER);
        hudSprite.drawAnimation(g2, 1, animTime, rightEdge, baseY + row2IconY - (hudSprite.getFrameHeight(2) >> 1), (byte) 0, true);

        // activeTime is in milliseconds; e.g. 125000 shows as 02:05. Minutes are not wrapped, so
        // 100 minutes or more show three digits.
        int secs = (int) (activeTime / 1000L);

        String mn = (secs / 60 < 10) ? ("0" + String.valueOf(secs / 60)) : String.valueOf(secs / 60);

        String sc = ((secs % 60) < 10) ? ("0" + String.valueOf(secs % 60)) : String.valueOf(secs % 60);

        textRenderer.drawText(g2, mn + ":" + sc, rightEdge + hudSprite.getFrameWidth(2), baseY + 30 + 30, textWidth, 30, Graphics.LEFT | Graphics.VCENTER);

        g2.setColor(0xFFFF00);
        g2.drawRect(rightEdge, baseY + separatorY, textWidth, 0);
        textRenderer.drawText(g2, texts[55], rightEdge, baseY + 120, textWidth, 30, Graphics.LEFT | Graphics.VCENTER);

        int total = baseScore;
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
        // The total is baseScore plus only the bonus lines shown so far, so it grows step by step
        // with subState.
        total += subTotal;
        textRenderer.drawText(g2, "" + a, rightEdge, baseY, textWidth, 30, Graphics.RIGHT | Graphics.VCENTER);
        textRenderer.drawText(g2, "" + b, rightEdge, baseY + 30, textWidth, 30, Graphics.RIGHT | Graphics.VCENTER);
        textRenderer.drawText(g2, "" + c2, rightEdge, baseY + 60, textWidth, 30, Graphics.RIGHT | Graphics.VCENTER);

        textRenderer.drawText(g2, "" + total, rightEdge, baseY + 120, textWidth, 30, Graphics.RIGHT | Graphics.VCENTER);
        // Width is twice the frame width of the first actor's sprite, so actorData must hold at
        // least one actor here.
        int offsetX = animations[currentLevel].getFrameWidth(animIds[currentLevel * 2 + actorData[5]]) << 1;
        g2.setClip(0, 0, Display.width, Display.height);
        g2.fillRect(barRightX - offsetX, baseY + panelHeight - barThickness, offsetX, barThickness);
        g2.fillRect(barRightX - (offsetX >> 1) - (offsetX >> 2), baseY + panelHeight - barOffsetY, offsetX >> 1, barThickness);

        // Passing 0 for sprY draws actors unscrolled inside the status box.
        drawActors(g2, 0);
        g2.drawRect(panelX, baseY, boardWidth, panelHeight);

        textRenderer.drawText(g2, buttonLabels[buttonIndex], 5, bottomBarY, bottomBarTextX, 30, Graphics.LEFT | Graphics.VCENTER);
    }

    // Small downward arrow in the bottom-right corner.
    private static void drawSeparator(Graphics g2) {
        final int y = Display.height - 5 - 2;
        g2.setColor(0x000000);
        for (int i = 0; i < 5; i++) {
            // Rows shrink by 2 each: widths 9, 7, 5, 3, 1, centred near x = width - 9.
            int bandW = 9 - 2 * i;
            int lineX = Display.width - 9 - (bandW >> 1);
            g2.drawLine(lineX, y + i, lineX + bandW, y + i);
        }
    }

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
                    this.drawScene(graphics);
                    break;
                case 1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Display.width, Display.height);
                    switch (subState) {
                        case 1:
                            drawBackground(graphics);
                            graphics.drawImage(titleImage, centerX, 32, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(cursorImage, (Display.width >> 1) + offsetX, (Display.height >> 1) + offsetY + (scrollY << 1), Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        case 2:
                            if (menuMode != 2 || menuStackTop >= 0) {
                                drawBackground(graphics);
                                graphics.drawImage(titleImage, centerX, 32, Graphics.HCENTER | Graphics.VCENTER);
                            }

                            drawOptionsMenu(graphics);
                            break;
                        case 3:
                            drawCells(graphics, true);
                            break;
                        case 6:
                            drawMenu(graphics, menuFont != null ? menuFont : textRenderer);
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
                            graphics.drawImage(images[currentLevel], 0, Display.height - bottomPanelH, Graphics.BOTTOM | Graphics.LEFT);
                            int animIndex = currentLevel * 2;
                            int frameWidth = animations[currentLevel].getFrameWidth(animIds[animIndex]);
                            animations[currentLevel].drawFrame(graphics, animIds[animIndex], (Display.width >> 1) - (frameWidth << 1), Display.height - bottomPanelH - menuGap - (menuGap >> 1), (byte) 0);
                            animations[currentLevel].drawFrame(graphics, animIds[animIndex + 1], Display.width >> 1, Display.height - bottomPanelH - menuGap - (menuGap >> 1), (byte) 0);
                            graphics.setColor(2298170);
                            graphics.fillRect(0, bottomBarH + extraHeight + menuGap, Display.width, 1);
                            graphics.fillRect(0, Display.height - (bottomPanelH + extraHeight) - menuGap, Display.width, 1);
                            graphics.fillRect(0, 0, Display.width, bottomBarH + extraHeight);
                            graphics.fillRect(0, Display.height - (bottomPanelH + extraHeight), Display.width, bottomPanelH + extraHeight);
                            int lineHeight = bottomBarH >> 1;
                            TextRenderer font = menuFont == null ? textRenderer : menuFont;
                            font.drawText(graphics, texts[34 + currentLevel], 0, 0, Display.width, lineHeight, Graphics.HCENTER | Graphics.VCENTER);
                            font.drawText(graphics, texts[54] + " " + (stageIndex % 25 + 1) + "/" + 25, 0, lineHeight, Display.width, lineHeight, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        case 4:
                        case 10:
                            drawBackground(graphics);
                            drawActors(graphics, scrollY);
                            drawBird(graphics, scrollY);

                            for (int i = 0; i < this.bodies.length; i++) {
                                if (this.bodies[i].visible) {
                                    this.bodies[i].draw(graphics);
                                }
                            }

                            drawPaddle(graphics, scrollY);
                            drawBlocks(graphics, 0);
                            drawItems(graphics);
                            drawHud(graphics);
                            drawScores(graphics);
                            if (subState == 10) {
                                textRenderer.drawTextAt(graphics, texts[44], Display.width >> 1, Display.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            } else if (this.holdTimer > 0) {
                                graphics.setColor(-16777216);
                                graphics.fillRect(0, bannerY, Display.width, bannerH);
                                textRenderer.drawText(graphics, texts[33], 0, bannerY, Display.width, bannerH >> 1, Graphics.HCENTER | Graphics.VCENTER);
                                textRenderer.drawText(graphics, texts[54] + " " + (stageIndex % 25 + 1) + "/" + 25, 0, bannerY + (bannerH >> 1), Display.width, bannerH >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            }

                            drawSeparator(graphics);
                            break;
                        case 5:
                            drawBackground(graphics);
                            drawBlocks(graphics, 0);
                            drawCells(graphics, false);
                            break;
                        case 6:
                            drawBackground(graphics);
                            drawBlocks(graphics, scrollY);
                            drawActors(graphics, scrollY);
                            drawHud(graphics);
                            break;
                        case 7:
                            drawBackground(graphics);
                            drawBlocks(graphics, 0);
                            drawPaddle(graphics, scrollY);
                            drawActors(graphics, scrollY);
                            drawHud(graphics);
                            break;
                        case 8:
                            drawBackground(graphics);
                            drawBlocks(graphics, 0);
                            drawPaddle(graphics, scrollY);
                            drawActors(graphics, scrollY);
                            drawHud(graphics);
                            graphics.setColor(-16777216);
                            graphics.fillRect(0, bannerY, Display.width, bannerH);
                            textRenderer.drawText(graphics, texts[24], 0, bannerY, Display.width, bannerH >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            textRenderer.drawText(graphics, texts[54] + " " + (stageIndex % 25 + 1) + "/" + 25, 0, bannerY + (bannerH >> 1), Display.width, bannerH >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        case 9:
                            textRenderer.drawTextAt(graphics, texts[46], Display.width >> 1, Display.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        case 12:
                            drawBackground(graphics);
                            drawBlocks(graphics, scrollY);
                            drawActors(graphics, scrollY);
                            drawPaddle(graphics, scrollY);
                            textRenderer.drawTextAt(graphics, texts[45], Display.width >> 1, Display.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        case 13:
                            drawBackground(graphics);
                            drawBlocks(graphics, scrollY);
                            drawPaddle(graphics, scrollY);
                            drawActors(graphics, scrollY);
                            break;
                        case 14:
                            drawBackground(graphics, 0, 0);
                            drawBlocks(graphics, scrollY);
                            drawActors(graphics, scrollY);
                            drawPaddle(graphics, scrollY);
                            break;
                        case 15:
                        case 16:
                            drawBackground(graphics, 0, 0);
                            drawActors(graphics, scrollY);
                            break;
                        case 18:
                        case 19:
                            drawBackground(graphics);
                            drawBlocks(graphics, scrollY);
                            drawActors(graphics, scrollY);
                    }
                    break;
                case 4:
                    switch (subState) {
                        case 0:
                            drawBackground(graphics);
                            this.aSprite.drawAnimation(graphics, 0, animTime, columnX[0], floorY2, (byte) 0, true);
                            drawCells(graphics, false);
                            break;
                        case 1:
                            drawBackground(graphics);
                            this.aSprite.drawAnimation(graphics, 0, animTime, columnX[0], floorY2, (byte) 0, true);
                            drawSpeechBubble(graphics);
                            drawActors(graphics, 0);
                            textRenderer.drawText(graphics, buttonLabels[buttonIndex], 5, bottomBarY, bottomBarTextX, 30, Graphics.LEFT | Graphics.VCENTER);
                    }
                    break;
                case 5:
                    drawCells(graphics, true);
                    break;
                case 6:
                    if (subState == 0) {
                        return;
                    }

                    drawStatusPanel(graphics);
                    break;
                case 8:
                    if (subState != 0) {
                        graphics.setClip(0, 0, Display.width, Display.height);
                        scrollY = 0;
                        drawBackground(graphics);
                    }

                    switch (subState) {
                        case 1:
                            ufoSprite.draw(graphics, 0, animTime, ufoX, 39, true);
                            animations[levelCount - 1].drawFrame(graphics, this.actorFrame, Display.width >> 1, bobY >> 8, (byte) 0);
                            break;
                        case 2:
                            ufoSprite.draw(graphics, 0, animTime, ufoX, 39, true);
                            drawSpeechBubble(graphics);
                            graphics.setClip(0, 0, Display.width, Display.height);
                            animations[levelCount - 1].drawFrame(graphics, this.actorFrame, Display.width >> 1, bobY >> 8, (byte) 0);
                            break;
                        case 3:
                            ufoSprite.draw(graphics, 0, animTime, ufoX, 39, true);
                            graphics.setClip(0, 0, Display.width, Display.height);
                            animations[levelCount - 1].drawFrame(graphics, this.actorFrame, Display.width >> 1, bobY >> 8, (byte) 0);
                            // The animation reports -1 once it has finished playing.
                            if (tfSprite.drawAnimation(graphics, 0, bannerOffset, Display.width >> 1, Display.height, (byte) 0, false) == -1) {
                                fallDistance = groundY;
                                bobY = bottomY;
                                fallSpeed = 39;
                                subState = 4;
                            }
                            break;
                        case 4:
                            ufoSprite.draw(graphics, 0, animTime, ufoX, fallSpeed, true);
                            ufoSprite.draw(graphics, 0, animTime, fallDistance, bobY, true);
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
                stageIndex = 0;
                baseScore = 0;
                setMenuState((byte) 5, (byte) 6, (byte) -1);
                break;
            case 5:
                if (Menu.open(highScores[16], menuFont, -1, 1, this) == 1) {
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
                    Menu.open(texts[21] + texts[22], menuFont != null ? menuFont : textRenderer, 7, 4, this);
                } else {
                    Menu.open(texts[21] + GameMIDlet.playerName + texts[22], menuFont != null ? menuFont : textRenderer, 7, 4, this);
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
                    soundOn = true;
                    if (subState == 6) {
                        selectedSlot = slotIndices[slotIndices.length == 2 ? 1 : currentLevel + 1];
                    } else {
                        selectedSlot = slotIndices[0];
                    }
                } else {
                    soundOn = false;
                }

                if (menuStackTop >= 0) {
                    restoreMenuState();
                    --menuStackTop;
                } else {
                    setMenuState((byte) 0, (byte) 2, (byte) -1);
                    subState = 0;
                }
                break;
            case 12:
                boolean startNew = false;
                DataInputStream stream;
                if ((stream = GameMIDlet.openRecord("s")) != null) {
                    // A saved game exists: only start over once the player confirms.
                    if (Menu.open(texts[51], menuFont, -1, 1, this) == 1) {
                        readState(stream);
                        RecordStore.record(activeTime, stageIndex + 1, 1, 0);
                        startNew = true;
                        if (stream != null) {
                            GameMIDlet.deleteRecord("s");
                        }
                    }
                } else {
                    startNew = true;
                }

                if (startNew) {
                    currentLevel = 0;
                    stageIndex = 0;
                    activeTime = 0L;
                    baseScore = 0;
                    stageScore = 0;
                    itemsCaught = 0;
                    this.holdTimer = -1;
                    attemptsLeft = 3;
                    nextPhase = 3;
                    nextSubState = 0;
                    phase = 5;
                    buildFadeMask(true);
                }
                break;
            case 13:
                if (subState == 6) {
                    phase = 2;
                    subState = 4;
                } else {
                    loadGame();
                    nextPhase = 3;
                    nextSubState = 0;
                    phase = 5;
                    buildFadeMask(true);
                }
                break;
            case 14:
                Menu.open(texts[18], menuFont != null ? menuFont : textRenderer, 14, 4, this);
                break;
            case 15:
                Menu.open(texts[19], menuFont != null ? menuFont : textRenderer, 15, 4, this);
                break;
            case 17:
                Menu.open(texts[20], menuFont != null ? menuFont : textRenderer, 17, 4, this);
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
        powerUpsSpawned = 0;
        hazardsSpawned = 0;
        this.effectType = -1;
        this.effectTimer = -1;
        scoreMultiplier = 1;
        attackPhase = 0;
        this.paddleWidth = paddleWidths[currentLevel];
        this.isFalling = false;
        this.isJumping = false;

        for (int i = 0; i < itemData.length; i += 7) {
            itemData[i + 3] = 0;
        }

        for (int i = 0; i < effectData.length; i += 4) {
            effectData[i + 2] = -1;
        }

        itemData[3] = 1;
        itemData[2] = 0;
        placeItem(0, false);
    }

    private void initBubbles() {
        this.actorData = new int[centerScreenX / actorSpacing * 6];

        for (int i = 0; i < this.actorData.length; i += 6) {
            this.actorData[i + 2] = 2;
            this.actorData[i + 0] = (Display.width >> 2) + i / 6 * actorSpacing;
            this.actorData[i + 4] = 0;
            this.actorData[i + 1] = Display.height - 2;
            this.actorData[i + 3] = 0;
            this.actorData[i + 5] = randomInRange(0, 1);
        }

    }

    private void initLaunchers() {
        this.actorData = new int[goalColumn * 6];
        this.actorData[2] = 5;
        this.actorData[0] = Display.width >> 1;
        this.actorData[4] = 0;
        this.actorData[1] = Display.height >> 1;
        this.actorData[3] = 0;
        this.actorData[5] = randomInRange(0, 1);

        for (int i = 6; i < this.actorData.length; i += 6) {
            this.actorData[i + 2] = 0;
            this.actorData[i + 0] = (byte) (-actorSpacing);
            this.actorData[i + 4] = 0;
            this.actorData[i + 1] = floorY2;
            this.actorData[i + 3] = 0;
        }

    }

    private void initBubbleRow() {
        this.actorData = new int[goalColumn * 6];

        for (int i = 0; i < this.actorData.length; i += 6) {
            this.actorData[i + 2] = 0;
            this.actorData[i + 0] = -actorSpacing;
            this.actorData[i + 4] = 0;
            this.actorData[i + 5] = randomInRange(0, 1);
            this.actorData[i + 1] = floorY2;
            this.actorData[i + 3] = 0;
        }

        this.actorData[2] = 1;
    }

    private void initAimLine() {
        int count = barFillMax / actorSpacing;
        this.actorData = new int[(count + 1) * 6];
        this.actorData[2] = 2;
        this.actorData[5] = randomInRange(0, 1);
        int frameWidth = animations[currentLevel].getFrameWidth(animIds[currentLevel * 2 + this.actorData[5]]);
        this.actorData[0] = barRightX - frameWidth - (frameWidth >> 1);
        this.actorData[4] = 0;
        this.actorData[1] = baseY + panelHeight - barOffsetY;
        this.actorData[3] = 0;
        // Centre the row in the space left of the first entry.
        int startX = (barRightX - (frameWidth << 1) - margin - rightEdge - count * actorSpacing) >> 1;

        for (int i = 6; i < this.actorData.length; i += 6) {
            this.actorData[i + 2] = 2;
            this.actorData[i + 5] = randomInRange(0, 1);
            this.actorData[i + 0] = startX + i / 6 * actorSpacing;
            this.actorData[i + 4] = 0;
            this.actorData[i + 1] = baseY + panelHeight;
            this.actorData[i + 3] = 0;
        }

    }

    private void initBird() {
        this.birdData = new int[6];
        // Positions are kept in 24.8 fixed point.
        this.birdWidth = this.birdSprites[currentLevel].getFrameWidth(0) << 8;
        this.birdData[0] = (Display.width << 8) + this.birdWidth;
        this.birdData[2] = 1;
        this.birdData[1] = floorY2 << 8;
        this.birdData[3] = 0;
        this.birdData[5] = -randomInRange(20000, 60000);
    }

    private void onKey(char key) {
        switch (key) {
            case '\u0001':
                setMenuState((byte) 6, (byte) 2, (byte) 2);
                phase = 1;
                subState = 6;
                return;
            case '\u0002':
                for (int i = 0; i < this.bodies.length; i++) {
                    if (this.bodies[i].visible) {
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
                    this.startMoving();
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
                if (!cheatsOn) {
                    return;
                }

                lastHitX = itemData[0];
                lastHitY = itemData[1];
                placeItem(0, false);
                if (itemData[2] + 1 == damageLevels[currentLevel]) {
                    if (checkpointSteps[currentLevel] == stageIndex) {
                        itemData[2] = -2;
                    } else {
                        itemData[2] = -1;
                    }
                } else {
                    itemData[2] += 1;
                }

                itemData[4] = 0;
                itemData[3] = 0;
                return;
            case '3':
                if (!cheatsOn) {
                    return;
                }

                if (stageIndex % 25 != checkpointSteps[currentLevel]) {
                    stageIndex = stageIndex / 25 + checkpointSteps[currentLevel] - 1;
                    this.restartGame();
                    return;
                }

                if (itemData[2] != -2) {
                    lastHitX = itemData[0];
                    lastHitY = itemData[1];
                    itemData[2] = -2;
                    placeItem(0, true);
                    itemData[4] = 0;
                    itemData[3] = 0;
                    return;
                }
                break;
            case '7':
                return;
            case '9':
                this.buildFadeMask(true);
                return;
            default:
                break;
        }

    }

   /**
    * Menu navigation applies only while subState is 2 or 6. selectedRow is the highlighted row and
    * scrollOffset is the first visible row.
    */
   private void scrollMenu(char key) {
      if(subState == 2 || subState == 6) {
         switch(key) {
         case 1:
            if(menuStackTop >= 0) {
               restoreMenuState();
               --menuStackTop;
            }
            break;
         case 2:
            this.onCommand(menuItems[selectedRow]);
            break;
         case 5:
            // The cursor moves up but never below 0. When it reaches the top visible row, the
            // window scrolls up by one, also never below 0.
            selectedRow = selectedRow - 1 >= 0?selectedRow - 1:0;
            if(selectedRow == scrollOffset) {
               scrollOffset = scrollOffset - 1 >= 0?scrollOffset - 1:0;
            }
            break;
         case 6:
            // The cursor moves down but never past menuItems.length - 1. When it reaches the last
            // visible row, the window scrolls down until it shows the final cnt rows. For example,
            // with menuItems.length 10 and cnt 5, scrollOffset stops at 5.
            selectedRow = selectedRow + 1 < menuItems.length?selectedRow + 1:menuItems.length - 1;
            // The number of visible rows depends on menuTitle: titledRows when menuTitle is not -1,
            // otherwise untitledRows.
            int cnt = menuTitle != -1?titledRows:untitledRows;
            if(selectedRow == scrollOffset + cnt - 1) {
               scrollOffset = scrollOffset + 1 <= menuItems.length - cnt?scrollOffset + 1:menuItems.length - cnt;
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
    * handleKey. State 1 is a release: it clears the held flags and returns scrollMode to
    * scrollNone. Either way the state is then set to -100, so the same event is never handled
    * twice.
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
            scrollMode = scrollNone;
            break;
         }
      }
   }

   private void beginRound() {
      subState = 4;
      paddleWidth = paddleWidths[currentLevel];

      if(attemptsLeft > goalColumn - 1) {
         startMoving();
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
      if(key == '2') {
         key = 5;
      } else if(key == '8') {
         key = 6;
      } else if(key == '4') {
         key = 3;
      } else if(key == '6') {
         key = 4;
      } else if(key == '5' || key == 0) {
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
               this.onKey(key);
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
               scrollMode = scrollUp;
               return;
            }

            if(key == 6) {
               scrollMode = scrollDown;
            } else if(key == 2) {
               wrapWidth = -1;

               if(attemptsLeft == 0) {
                  phase = 5;
                  RecordStore.record(activeTime, stageIndex + 1, 1, 0);
                  activeTime = 0;
                  GameMIDlet.deleteRecord("s");
                  if(GameMIDlet.rankingEnabled) {
                     nextPhase = 7;
                     nextSubState = 0;
                  } else {
                     nextPhase = 1;
                     nextSubState = 4;
                     this.setMenuState((byte)0, (byte)2, (byte)-1);
                     buildFadeMask(true);
                     selectedSlot = slotIndices[0];
                  }
               } else {
                  phase = 5;
                  nextPhase = 2;
                  nextSubState = 1;
                  extraHeight = centerOffsetY >> 1;
                  buildFadeMask(true);
               }
            }
         }
         break;
      case 6:
         switch(subState) {
         case 4:
            baseScore += bonusPoints[0] + bonusPoints[1] + bonusPoints[2];
            stageScore = 0;
            itemsCaught = 0;
            if(attemptsLeft != 0) {
               RecordStore.record(activeTime, 0, 0, 0);
               activeTime = 0;
            }

            if(stageIndex % 25 == checkpointSteps[currentLevel] && currentLevel == 3) {
               phase = 5;
               nextPhase = 8;
               nextSubState = 0;
            } else if(stageIndex % 25 == checkpointSteps[currentLevel]) {
               ++stageIndex;
               ++currentLevel;
               phase = 3;
               subState = 1;
            } else if(stageIndex % 25 == checkpointSteps[currentLevel] - 1) {
               ++stageIndex;
               this.loadInvaderSprite();
               initBubbles();
               phase = 5;
               nextPhase = 4;
               nextSubState = 0;
            } else {
               ++stageIndex;
               phase = 5;
               nextPhase = 2;
               nextSubState = 1;
               extraHeight = centerOffsetY >> 1;
               buildFadeMask(true);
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
            if(key == 5) {
               scrollMode = scrollUp;
            } else if(key == 6) {
               scrollMode = scrollDown;
            } else {
               if(key != 2 && key != 0 && key != '5') {
                  break;
               }

               bannerOffset = 0;
               scrollMode = '5';
            }
         default:
         }
      }

   }

   /**
    * introStep counts the splash steps. Each case waits on a time gap or a counter before
    * nextSplashStep moves on by one. Case 7 ends loading and switches to the menu phase.
    */
   private void updateSplash() {
      switch(introStep) {
      case 0:
         loadImages();
         nextSplashStep();
         break;
      case 1:
         if(animTime - stepTime > 1000L) {
            nextSplashStep();
         }
         break;
      case 2:
         counter += MAX_SPEED;
         // The counter must pass both overlayX and overlayY before moving on. It restarts at 0 for
         // the next use.
         if(counter > overlayX && counter > overlayY) {
            nextSplashStep();
            counter = 0;
         }
         break;
      case 3:
         // Eight steps, each at least 100 ms apart. The final advance waits another 100 ms after
         // the last step.
         if(animTime - stepTime > 100L && counter < 8) {
            ++counter;
            stepTime = animTime;
         }
         if(counter >= 8 && animTime - stepTime > 100L) {
            nextSplashStep();
         }
         break;
      case 4:
         if(animTime - stepTime > 100L) {
            nextSplashStep();
         }
         break;
      case 5:
         if(animTime - stepTime > 100L) {
            nextSplashStep();
         }
         break;
      case 6:
         if(animTime - stepTime > 100L) {
            nextSplashStep();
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
   private static void nextSplashStep() {
      stepTime = animTime;
      ++introStep;
   }

   /**
    * All eight vertices start at the same point (x, y). The ten edges fix which vertices are
    * joined. The shape is created invisible.
    */
   private static Actor createShape(int x, int y, int id) {
      Actor shape = new Actor(-4, id);
      Vertex[] vertices = new Vertex[]{new Vertex(0, x, y), new Vertex(1, x, y), new Vertex(2, x, y), new Vertex(3, x, y), new Vertex(4, x, y), new Vertex(5, x, y), new Vertex(6, x, y), new Vertex(7, x, y)};
      shape.points = vertices;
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
   private void loadBlocks(String path) {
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

   // Picks an item type at random, then puts it into the first free slot of itemData.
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

               if(powerUpsSpawned + hazardsSpawned == 3) {
                  nType = 1;
                  comboTimer = 0;
                  continue;
               }

               // itemData uses records of 7 ints, starting at index 7, so the first 7 ints are
               // never an item slot.
               for(i = 7; i < itemData.length; i += 7) {
                  if(itemData[i + 3] == 1 && itemData[i + 2] != 1) {
                     nType = 1;
                     break;
                  }
               }

               if(nType != -1) {
                  continue;
               }

               // The random pick is used only while both counters are below their limits.
               // Otherwise the side whose limit is not yet reached is forced.
               if(powerUpsSpawned < 2 && hazardsSpawned < 1) {
                  rand1 = this.randomInRange(0, 1);
               } else {
                  rand1 = powerUpsSpawned < 2?0:1;
               }

               int rand2;
               if(rand1 == 1) {
                  // At level 2 or above the range extends to 29, which opens the band for type 12.
                  if(currentLevel >= 2) {
                     rand2 = this.randomInRange(0, 29);
                  } else {
                     rand2 = this.randomInRange(0, 19);
                  }

                  ++hazardsSpawned;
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

               ++powerUpsSpawned;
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
               if(i >= itemData.length) {
                  break place;
               }

               if(itemData[i + 3] == 0) {
                  placeItem(i, false);
                  if(nType == 12) {
                     // Type 12 starts above the screen, by one frame height, and is horizontally
                     // centred. Width << 7 is half the width in 8.8 fixed point.
                     itemData[i + 1] = -(this.fbSprite.getFrameHeight(0) << 8);
                     itemData[i + 0] = Display.width << 7;
                  }

                  itemData[i + 2] = nType;
                  break pick;
               }

               i += 7;
            }
         }

         return;
      }

   }

   private void updateBird() {
      if(birdData != null) {
         // birdData[5] grows by 40 per update. A negative value is a wait period, during
         // which the bird does not move.
         birdData[5] += 40;
         if(birdData[5] < 0) {
            return;
         }

         if(birdData[2] == 5) {
            birdData[2] = 1;
         }

         birdStepX = -1;
         switch(birdData[2]) {
         case 1:
            // 768 is 3 pixels per update in 8.8 fixed point. birdStepX records the signed step.
            birdData[0] -= 768;
            birdStepX = -768;
            if(birdData[0] < (this.birdWidth >> 1) + 2816) {
               birdData[2] = 2;
            }
         	
            break;
         case 2:
            birdData[0] += 768;
            birdStepX =768;
            if(birdData[0] > (Display.width << 8) - ((this.birdWidth >> 1) + 2816) && (birdData[5] < 10000 || birdData[5] >= 10000 && this.birdHolding)) {
               birdData[2] = 1;
            }

            // Once fully off the right edge, the bird hides as state 5. It waits a random 20000
            // to 60000 units before returning.
            if(birdData[0] > (Display.width << 8) + (this.birdWidth >> 1)) {
               birdData[2] = 5;
               birdData[5] = -this.randomInRange(20000, 60000);
            }
            break;
         }

         birdData[3] += 40;
         // An attack, state 3, starts only when there is a target and index 3 has reached 3000.
         if(this.birdHolding && birdData[3] >= 3000) {
            birdData[2] = 3;
            birdData[3] = 0;
            this.birdHolding = false;

         }
      }
   }

   private void drawBird(Graphics g, int yOffset) {
      if(birdData != null) {
         if(birdData[2] != 5) {
            switch(birdData[2]) {
            case 1:
            case 2:
               // State 1 moves left and draws unflipped. State 2 draws flipped.
               int flip = birdData[2] == 1?0:1;
               if(currentLevel >= 2) {
                  birdSprites[currentLevel].drawFrame(g, 0, birdData[0] >> 8, (birdData[1] >> 8) + yOffset, (byte)flip);
               } else {
                  birdSprites[currentLevel].drawAnimation(g, 0, animTime, birdData[0] >> 8, (birdData[1] >> 8) + yOffset, (byte)flip, true);
               }
               break;
            case 3:
               if(currentLevel >= 2) {
                  // A return value of -1 means the one-shot animation has ended, so the bird moves
                  // to state 4.
                  if(-1 == this.birdSprites[currentLevel].drawAnimation(g, 0, birdData[3], birdData[0] >> 8, (birdData[1] >> 8) + yOffset, (byte)1, false)) {
                     birdData[2] = 4;
                  }
               } else if(-1 == this.birdSprites[currentLevel].drawAnimation(g, 1, birdData[3], birdData[0] >> 8, (birdData[1] >> 8) + yOffset, (byte)1, false)) {
                  birdData[2] = 4;
               }
            }

         }
      }
   }

   private void checkPaddleHit() {
      int left;
      int right;
      int top;
      if(attackPhase == 0) {
         for(int i = 7; i < itemData.length; i += 7) {
            if(itemData[i + 3] == 1 && itemData[i + 2] == 12) {
               // The player box is in 8.8 fixed point and built from per-level offsets. The width
               // comes from paddleWidth, which beginRound sets from paddleWidths.
               left = this.playerX + leftOffsets[currentLevel] + levelRightPad[currentLevel];
               right = left + this.paddleWidth;
               top = this.floorY - paddleLifts[currentLevel] - paddleHeights[currentLevel];
               int bottom = top + paddleHeights[currentLevel];
               int minX = itemData[i + 0] - this.fbSprite.getRadius(0);
               int maxX = itemData[i + 0] + this.fbSprite.getRadius(0);
               int minY = itemData[i + 1] - this.fbSprite.getRadius(0);
               int maxY = itemData[i + 1] + this.fbSprite.getRadius(0);
               // bounding boxes overlap
               if(maxY >= top && minY <= bottom && maxX >= left && minX <= right) {
                  attackPhase = 1;
                  this.animStep = 0;
                  // A hit starts attack phase 1 and resets its animation.
                  this.recoilX = Display.width << 8;
               }
            }
         }
      }

   }

   private void startIdleAnimation() {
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
    * scrollUp lowers textScroll by 5 per call, down to 0. scrollDown raises it toward
    * maxTextScroll. Both happen only while textScrolls is set.
    */
   private void slideView() {
      if(this.scrollMode == this.scrollUp) {
         if(!this.textScrolls) {
            return;
         }

         this.textScroll -= 5;
         if(this.textScroll >= 0) {
            return;
         }

         this.textScroll = 0;
      } else {
         if(this.scrollMode != this.scrollDown || !this.textScrolls) {
            return;
         }

         this.textScroll += 5;
         if(this.textScroll < maxTextScroll) {
            return;
         }

         this.textScroll = maxTextScroll;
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

      int k = columnX.length - 1;

      // Active records take positions from columnX in reverse order, so the last index goes
      // to the first active record.
      for(int slot = 0; slot < this.actorData.length; slot += 6) {
         if(this.actorData[slot + 2] == 2 && k >= 0) {
            this.actorData[slot + 0] = columnX[k];
            this.actorData[slot + 4] = k;
            --k;
         }
      }

      // This centres the player span horizontally. width << 7 is half the width in 8.8 fixed
      // point.
      this.playerX = (Display.width<<7) - ((leftOffsets[currentLevel] + levelRightPad[currentLevel] * 2 + this.paddleWidth)>>1);
      subState = 8;
      animTimer = 0;
      phase = 2;
      scrollY = 0;
   }

   private void startResult() {
      buildFadeMask(true);
      phase = 5;
      nextSubState = 0;
      nextPhase = 6;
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
                        loadBonusSprites();
                        subState = 1;
                        bobY = bottomY << 8;
                        ufoX = 0;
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
                        if (ufoX + 1 < 11) {
                            ufoX += 1;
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
                        if (scrollMode == '5') {
                            subState = 3;
                        }

                        break;
                    case 3:
                        bannerOffset += 40;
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
                        wrapWidth = -1;
                        stageIndex += 1;
                        currentLevel = 0;
                        phase = 5;
                        nextPhase = 3;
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
                        loadMenuAssets();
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
                            scrollY += 3;
                            if (scrollY > (Display.height >> 1)) {
                                subState = 2;
                            }
                        }
                        break;
                    case 4:
                        stageIndex = 0;
                        currentLevel = 4;
                        scrollY = (Display.height >> 1);
                        baseScore = 0;
                        activeTime = 0;

                        loadStepMax = 5;
                        loadProgress = 0;
                        loadingPending = true;
                        loadMenuAssets();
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
                            bodies = new Actor[4];
                            for (int i = 0; i < bodies.length; i++) {
                                bodies[i] = createShape(0, 0, i);
                            }
                            loadProgress += 1;
                            repaint();
                            serviceRepaints();
                            // The layout file name wraps every 25 stages: for example,
                            // stageIndex 27 loads "2.dat".
                            loadBlocks(stageIndex % 25 + ".dat");
                            loadProgress += 1;
                            repaint();
                            serviceRepaints();
                            resetBoard();
                            loadProgress += 1;
                            repaint();
                            serviceRepaints();
                            initBubbleRow();

                            initBird();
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
                            buildFadeMask(false);
                            subState = 5;
                        }
                        break;
                    case 4:

                        // Actor records hold six ints each. Offset 0 is the step, 2 the state, 3
                        // the anim clock and 4 the column index into columnX. A state-1
                        // actor walks until its step reaches the target for its column.
                        for (int i = 0; i < actorData.length; i += 6) {
                            switch (actorData[i + 2]) {
                                case 1:
                                    if (actorData[i + 0] >= columnX[actorData[i + 4]]) {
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
                        startIdleAnimation();
                        if (attackPhase == 0) {
                            if (leftHeld) {
                                playerX -= 1536;

                                // Clamps playerX so the paddle can slide left by at most its own
                                // width, leaving some of it on screen.
                                playerX = playerX + leftOffsets[currentLevel] + levelRightPad[currentLevel] < 0
                                        ? -(leftOffsets[currentLevel] + levelRightPad[currentLevel]) : playerX;
                            } else if (rightHeld) {
                                playerX += 1536;
                                // Clamps the right edge to the screen width in 8.8 fixed point.
                                // paddleWidth is part of the paddle width.
                                playerX = playerX + (leftOffsets[currentLevel] + (levelRightPad[currentLevel]) + (paddleWidth)) > Display.width << 8
                                        ? (Display.width << 8) - (leftOffsets[currentLevel] + (levelRightPad[currentLevel]) + (paddleWidth)) : playerX;

                            }
                        } else if (attackPhase == 2) {
                            // Recoil: the view slides off to the left while recoilX eases
                            // back. Control returns (attackPhase 0) only once both have passed
                            // their limits.
                            playerX -= 1536;
                            if (recoilX >= (Display.width << 7) - (leftOffsets[currentLevel] * 2 + levelRightPad[currentLevel] + (paddleWidth))) {
                                recoilX -= 1536;
                            }
                            if (playerX <= -(leftOffsets[currentLevel] * 2 + levelRightPad[currentLevel] + (paddleWidth))
                                    && recoilX <= (Display.width << 7) - (leftOffsets[currentLevel] * 2 + levelRightPad[currentLevel] + (paddleWidth))) {
                                playerX = recoilX;
                                attackPhase = 0;
                            }
                        }
                        // Timed power-ups last past 5000 units (125 frames). Types 3 and 11
                        // restore the level's normal paddle width and types 5 to 7 restore
                        // scoreMultiplier to 1.
                        if (effectTimer >= 0) {
                            effectTimer += 40;
                            switch (effectType) {
                                case 2:
                                    if (effectTimer > 5000) {
                                        effectTimer = -1;
                                        effectType = -1;
                                    }
                                    break;

                                case 3:
                                case 11:
                                    if (effectTimer > 5000) {
                                        paddleWidth = paddleWidths[currentLevel];
                                        effectTimer = -1;
                                        effectType = -1;
                                    }
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                    if (effectTimer > 5000) {
                                        scoreMultiplier = 1;
                                        effectTimer = -1;
                                        effectType = -1;
                                    }
                                    break;
                            }
                        }
                        if (holdTimer >= 0) {
                            holdTimer += 40;
                            if (holdTimer > 3000) {
                                holdTimer = -1;
                            }
                        }

                        animStep += delta;
                        spawnTimer += delta;

                        // Once the combo clock is past one second, the chain resets, but the clock
                        // itself keeps running.
                        if (comboTimer >= 0) {
                            comboTimer += delta;
                            if (comboTimer > 1000) {
                                powerUpsSpawned = 0;
                                hazardsSpawned = 0;

                            }
                        }

                        // Schedules a spawn every five seconds of delta.
                        if (spawnTimer > 5000) {
                            chooseSpawn();

                            spawnTimer = 0;
                        }
                        updateBird();
                        // Collision checks only run from level 2 on.
                        if (currentLevel >= 2) {
                            checkPaddleHit();
                        }
                        updateBodies();
                        for (int i = 0; i < blocks.length; i++) {
                            if (blocks[i][5] == 0) {
                                blocks[i][6] += delta;
                            }
                        }
                        if (hudShift != 0) {
                            hudShift--;
                            if (hudShift < 0) {
                                hudShift = 0;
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

                        // States -1 and -2 freeze the main item's own timer at index 6. When
                        // that timer passes the level limit, e.g. 15000 on level 0, the item is
                        // re-placed and the count at index 2 drops toward zero.
                        if (itemData[2] != -2 && itemData[2] != -1) {
                            itemData[6] += delta;
                            if (itemData[6] > levelTimeLimits[currentLevel]) {
                                lastHitX = -1;
                                lastHitY = -1;
                                placeItem(0, false);
                                if (itemData[2] > 0) {
                                    itemData[2]--;
                                }
                                itemData[5] = -1;
                                itemData[4] = 0;
                            }
                            if (itemData[6] > 5000 && itemData[5] == -1) {
                                itemData[5] = 0;
                            }
                            if (itemData[5] >= 0) {
                                itemData[5] += 40;
                            }

                            // Index 5 runs from 0 up past 500 and is then reset to 0, so the flash
                            // restarts while the body stays active.
                            if (itemData[5] > 500 && itemData[5] != 0) {
                                itemData[5] = 0;
                            }
                            if (itemData[4] >= 0) {
                                itemData[4] += delta;
                            }
                        } else if (itemData[4] >= 0) {
                            itemData[4] += delta;
                        }

                        // entries after the first seven values, seven values each
                        for (int i = 7; i < itemData.length; i += 7) {
                            if (itemData[i + 2] == 12) {
                                itemData[i + 1] += 768;
                            } else {
                                if (itemData[i + 5] >= 0) {
                                    itemData[i + 5] += 40;
                                }
                                itemData[i + 6] += 40;
                                if (itemData[i + 6] > 30000) {
                                    itemData[i + 3] = 0;
                                } else {
                                    if (itemData[i + 4] >= 0) {
                                        itemData[i + 4] += delta;
                                    }
                                }
                            }

                        }
                        break;

                    case 5:
                        if (growCells()) {
                            subState = 6;
                        }
                        break;
                    case 6: {

                        for (int i = 0; i < actorData.length; i += 6) {

                            switch (actorData[i + 2]) {
                                case 1:
                                    if (actorData[i + 0] >= columnX[actorData[i + 4]]) {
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
                                playerX = -(leftOffsets[currentLevel] * 2 + levelRightPad[currentLevel] + (paddleWidth));
                            } else {
                                for (int i = 0; i < actorData.length; i += 6) {
                                    if (actorData[i + 2] == 2) {
                                        actorData[i + 4]++;
                                        actorData[i + 2] = 1;
                                    }

                                }
                                if (hasFreeLane()) {
                                    startMoving();
                                }
                            }
                        }

                        break;
                    }
                    case 7:
                        playerX += 768;
                        animStep += delta;
                        // All of these are 8.8 fixed point, so Display.width << 7 is half the
                        // screen width.
                        int heroX = playerX + ((leftOffsets[currentLevel] + ((levelRightPad[currentLevel]) * 2) + (paddleWidth)) >> 1);
                        if (heroX >= Display.width << 7) {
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
                            nextPhase = 4;
                            nextSubState = 0;
                            buildFadeMask(true);
                            initBubbles();
                        }
                        break;
                    case 10:
                        animStep += 40;
                        for (int i = 0; i < actorData.length; i += 6) {
                            actorData[i + 3] += 40;
                        }
                        if (animTimer >= 5000) {
                            startResult();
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
                            stripeSpread = 0;
                            stripeWidth = 0;
                            colourJitter = 0;
                        }
                        break;
                    case 14:
                        if (stripeWidth >= 10240 && colourJitter >= 102400) {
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

                        actorData[1] += 5;
                        // The actor falls until its sprite top clears the bottom edge. It then
                        // re-enters from the left as a fresh idle actor in column 0 with a random
                        // variant.
                        if (actorData[1] - animations[currentLevel].getFrameHeight(animIds[(currentLevel << 1) + actorData[5]]) > Display.height) {
                            actorData[5] = randomInRange(0, 1);
                            subState = 19;
                            actorData[4] = 0;
                            actorData[2] = 0;
                            actorData[0] = -actorSpacing;
                            actorData[1] = floorY2;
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
                        if (checkpointSteps[currentLevel] != stageIndex % 25 && stageIndex != 0) {
                            phase = 2;
                            subState = 1;
                            extraHeight = centerOffsetY >> 1;
                        } else {
                            initBubbles();
                            subState = 0;
                            phase = 4;
                            buildFadeMask(false);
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
                        stripeSpread = 0;
                        stripeWidth = 0;
                        colourJitter = 0;
                        scrollY = Display.height;
                        break;
                }
                break;

            // Transition phase: once the grid animation finishes, it jumps to the phase stored in
            // nextPhase and the sub-step in nextSubState.
            case 5:
                if (growCells()) {
                    subState = nextSubState;
                    phase = nextPhase;
                    buildFadeMask(false);

                }
                break;
            case 4:
                switch (subState) {
                    case 0:
                        if (growCells()) {
                            subState = 1;
                        }
                        break;
                    case 1:
                        slideView();
                        startIdleAnimation();
                        for (int i = 0; i < actorData.length; i += 6) {
                            actorData[i + 3] += 40;
                        }
                        break;
                }

                break;
            case 6:
                switch (subState) {
                    case 0: {
                        bonusPoints = new int[3];
                        bonusPoints[0] = levelRewards[currentLevel];
                        bonusPoints[1] = itemsCaught * 10;
                        // Time bonus: 400 minus 100 for each full 30 s played, never below zero.
                        // For example, 75 s gives 400 - 200 = 200.
                        bonusPoints[2] = (400 - (int) ((activeTime / (1000L * 30L)) * 100L));
                        bonusPoints[2] = bonusPoints[2] > 0 ? bonusPoints[2] : 0;
                        bonusValue = 0;
                        subState = 1;
                        baseScore += stageScore;
                        actorRowHeight = animations[currentLevel].getFrameHeight(animIds[currentLevel << 1]) + barOffsetY;
                        panelHeight = 150 + actorRowHeight;
                        baseY = ((Display.height - 80 - panelHeight) >> 1) + 40;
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
                        int res = menuStackTop < 0
                                ? Menu.open(highScores[0], menuFont != null ? menuFont : textRenderer, 4, 1, this)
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
                        Menu.open(null, menuFont != null ? menuFont : textRenderer, 4, 0, this);
                        if (menuStackTop >= 0) {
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

    // Time since the previous frame, capped at 120 ms.
    private static long computeFrameDelta() {
        long now = System.currentTimeMillis();
        long elapsed = now - animTime;
        if (elapsed > 2000L)
            GameMIDlet.handleTimeJump();
        // Only time spent in phase 2, sub-state 4 is added to activeTime, and it is the uncapped
        // delta.
        if (phase == 2 && subState == 4)
            activeTime += elapsed;
        animTime = now;
        // The cap stops a long pause from forcing a burst of catch-up updates; a jump over 2000 ms
        // is still reported above before capping.
        if (elapsed < 120L) {

            return elapsed;
        }
        return 120L;
    }

    // Runs the game logic in fixed 40 ms steps until running is cleared.
    public final void gameLoop() {
        animTime = System.currentTimeMillis();
        accumulator = 0;
        running = true;
        do {
            if (!running)
                break;
            // Consume elapsed time in whole 40 ms steps; any remainder up to 40 ms carries into
            // the next frame. With the 120 ms cap on a frame's delta, one pass runs at most three
            // updates, e.g. accumulator 35 plus delta 120 gives 155, three steps, 35 left over.
            for (accumulator += computeFrameDelta(); accumulator > 40 && running; accumulator -= 40)
                updateGame(40);

            repaint();
            serviceRepaints();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (true);

        // Reached only after running is cleared, to flush a repaint still pending.
        serviceRepaints();
    }

    private static void writeHeader(byte kind, DataOutputStream out)
            throws IOException {
        out.writeByte(kind);
        RecordStore.reset();
        RecordStore.writeInfo(out);
        out.writeByte(5);
        // The length is written as a single byte ahead of the raw bytes, so a playerId whose byte
        // form is longer than 255 would not match its prefix on reading.
        byte[] id = GameMIDlet.playerId.getBytes();
        out.writeByte(id.length);
        out.write(id);
        out.writeInt(baseScore);
        // The last field is stageIndex + 1 while menuStackTop is negative and 0 otherwise, so a
        // sent value of 0 never collides with a valid offset.
        out.writeInt(menuStackTop < 0 ? stageIndex + 1 : 0);
    }

    private boolean readRecords(ByteArrayInputStream in)
            throws IOException {
        DataInputStream data = new DataInputStream(
                in);
        // The first byte is the entry count; a count of 0 yields an empty array and no version int
        // follows.
        int count = data.readByte();
        if (count == 0)
            menuStates = new MenuState[0];
        if (count != 0) {
            recordVersion = data.readInt();
            menuStates = new MenuState[count];
            for (int i = 0; i < menuStates.length; i++) {
                menuStates[i] = new MenuState();
                // Entries are numbered from 1 in read order.
                menuStates[i].index = i + 1;
                menuStates[i].label = GameMIDlet.readString(in);
                byte codeBytes[] = new byte[3];
                // The three code bytes are read with a single read call, whose return count is not
                // checked.
                data.read(codeBytes);
                menuStates[i].code = new String(codeBytes);
                menuStates[i].time = data.readLong();
                // Each entry ends with an int that is read and ignored.
                data.readInt();
            }

            // When the version exceeds the count, the last entry takes the version as its index
            // and the version is clamped to the count. For example 6 entries with version 9 gives
            // the last entry index 9 and version 6.
            if (recordVersion > count) {
                menuStates[count - 1].index = recordVersion;
                recordVersion = count;
            }
            // With more than five entries and a version of five or less, the last entry is
            // dropped, e.g. 6 entries become 5.
            if (recordVersion <= 5 && count > 5) {
                MenuState kept[] = new MenuState[count - 1];
                for (int i = 0; i < count - 1; i++)
                    kept[i] = menuStates[i];

                menuStates = kept;
            }
        }
        return true;
    }

    /**
     * Dialogs draw with menuFont when it is set and fall back to textRenderer otherwise.
     */
    private int showPrompt(String text) {
        return Menu.open(text, menuFont != null ? menuFont
                                                      : textRenderer, 4, 1, this);
    }

    private void runRequest(String text, Thread thread) throws Exception {
        Menu.showProgress(text, menuFont != null ? menuFont
                                                 : textRenderer, thread, this);
    }

    private void showMessage(String text) {
        Menu.open(text,
                        menuFont != null ? menuFont : textRenderer,
                        4, 0, this);
    }

    private String fetchText(String text, int min, int max) {
        return Menu.inputText(text,
                              menuFont != null ? menuFont
                                                  : textRenderer,
                              this, min, max);
    }

    /**
     * Either stream may be null when a request failed early, so each one is checked and closed on
     * its own; a failed close is only printed.
     */
    private static void closeStreams(RecordStore request) {
        if (request != null && request.input != null)
            try {
                request.input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        if (request != null && request.connection != null)
            try {
                request.connection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        System.gc();
    }

    /**
     * Registration is skipped once an activation code is stored; answer 2 on the prompt declines.
     * The loop retries until handleResponse reports it should stop.
     */
    private boolean checkRegistration() {
        if (!GameMIDlet.activationCode.equals(""))
            return true;
        if (showPrompt(highScores[2]) == 2)
            return false;
        RecordStore request = null;
        boolean stop = false;
        try {
            while (!stop) {
                request = new RecordStore(3, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                thread.start();
                runRequest(highScores[8], thread);
                // Code 0 means success, which here leads on to entering an activation code.
                if (request.code == 0) {
                    closeStreams(request);
                    return activateCode();
                }
                stop = handleResponse(request);
                closeStreams(request);
                // A response may have stored a code during handleResponse, which counts as
                // registered.
                if (!GameMIDlet.activationCode.equals(""))
                    return true;
            }
        } catch (Exception exception) {
            showMessage("-7: " + highScores[7]);
            closeStreams(request);
            return false;
        }
        closeStreams(request);
        return false;
    }

    private boolean activateCode() {
        GameMIDlet.enteredCode = fetchText(highScores[5], 3, 8);
        if (!GameMIDlet.enteredCode.equals(""))
            return submitCode();
        else
            return false;
    }

    private boolean submitCode() {
        RecordStore request = null;
        boolean stop = false;
        try {
            while (!stop) {
                // The entered code is written to the output before the request thread starts, so
                // it is part of the request.
                request = new RecordStore(2, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                request.output.write(GameMIDlet.enteredCode.getBytes());
                thread.start();
                runRequest(highScores[6], thread);
                if (request.code == 0) {
                    // The code is stored and saved only when the request returns code 0.
                    GameMIDlet.activationCode = GameMIDlet.enteredCode;
                    GameMIDlet.saveSettings();
                    closeStreams(request);
                    return true;
                }
                stop = handleResponse(request);
                closeStreams(request);
            }
        } catch (Exception exception) {
            showMessage("-7: " + highScores[7]);
            closeStreams(request);
            return false;
        }
        closeStreams(request);
        return false;
    }

    private boolean requestRecord(byte kind) {
        RecordStore request = null;
        boolean stop = false;
        try {
            while (!stop) {
                request = new RecordStore(0, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                DataOutputStream out = new DataOutputStream(
                        request.output);
                writeHeader(kind, out);
                thread.start();
                runRequest(highScores[6], thread);
                // The output is closed only after runRequest returns, so the request has finished
                // with it by then.
                out.close();
                if (request.code == 0) {
                    boolean found = readRecords(request.input);
                    closeStreams(request);
                    return found;
                }
                stop = handleResponse(request);
                closeStreams(request);
            }
        } catch (Exception exception) {
            showMessage("-7: " + highScores[7]);
            closeStreams(request);
            return false;
        }
        closeStreams(request);
        return false;
    }

    // Returns true when the request loop should stop.
    private boolean handleResponse(RecordStore request) throws Exception {
        switch (request.code) {
            case 3:
                GameMIDlet.enteredCode = GameMIDlet.readString(request.input).toUpperCase();
                int answer = showPrompt(highScores[11] + " " + GameMIDlet.enteredCode);
                if (answer == 2) {
                    activateCode();
                    return true;
                }
                break;
            case 4:
                GameMIDlet.activationCode = GameMIDlet.readString(request.input).toUpperCase();
                GameMIDlet.saveSettings();
                showMessage(highScores[13] + " " + GameMIDlet.activationCode);
                return true;
            case 5:
                showMessage(highScores[12]);
                GameMIDlet.enteredCode = "";
                return true;
            case 1:
                showMessage(highScores[9]);
                return true;
            case 2:
                showMessage(highScores[10]);
                activateCode();
                return true;
            case 7:
                // Code 7 clears and saves the stored activation code before asking whether to
                // enter a new one.
                GameMIDlet.activationCode = "";
                GameMIDlet.saveSettings();
                answer = showPrompt(highScores[1]);
                if (answer == 1)
                    activateCode();
                return true;
            case 6:
                // A single byte after the status is shown as an error number.
                byte errorCode = (byte) request.input.read();
                answer = showPrompt(errorCode + ": " + highScores[7] + ". " + highScores[14]);
                if (answer == 2)
                    return true;
                break;
            default:
                int retry = showPrompt(highScores[7] + ". " + highScores[14]);
                if (retry == 2)
                    return true;
                break;
        }
        return false;
    }

    private static void openUrl() throws Exception {
        try {
            // purchaseInfo holds a three-digit decimal number followed by hex digits; the number
            // is written as a short ahead of the decoded bytes.
            int number = Integer.parseInt(GameMIDlet.purchaseInfo.substring(0, 3));
            byte bytes[] = hexToBytes(GameMIDlet.purchaseInfo.substring(3));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(
                    buffer);
            out.writeShort(number);
            out.write(bytes);
            out.write(79);
            out.write(1);
            out.writeInt(1001);
            String data = GameMIDlet.encode(
                    GameMIDlet.encrypt(buffer.toByteArray()), false);
            // After handing the URL to the platform the game loop and the MIDlet's active flag are
            // both stopped.
            midlet.platformRequest(GameMIDlet.getUrl(1) + "?dat=" + data);
            running = false;
            GameMIDlet.active = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static byte[] hexToBytes(String hex) {
        // Pairs of hex digits become one byte each; an odd trailing digit is ignored, e.g. "0aff1"
        // gives two bytes, 0x0a and 0xff.
        byte bytes[] = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(
                    hex.substring(i * 2, i * 2 + 2), 16);

        return bytes;
    }
}
