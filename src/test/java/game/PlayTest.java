/*
 * Plays one game in a shared emulator run, with the tests in name order and each starting from the
 * state the last one left. They cover the first throws, the paddle's limits, pausing on hide, the
 * cheat code, rebounds, the bird, the items, power-up timing and lost lives. Most tests pause
 * first, since the paused loop leaves the stage alone, and then call the canvas's private physics
 * and item methods on bodies built by hand.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.caveman.GameMIDlet;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@Test
	public void a_aNewGameReachesPlayAndFireThrowsTheFrontMan() throws Exception {
		Play.toMainMenu();
		Play.newGame();
		assertEquals(3, GameCanvas.attemptsLeft);
		// The round throws its first body by itself; the test clears that body while paused, and
		// then Fire throws the next one.
		Play.waitFor("the round's first throw", Play::flying);
		Play.pause();
		Play.clearBodies();
		Play.resume();
		Play.key(Play.FIRE);
		Play.waitFor("the next throw", Play::flying);
		Play.pause();
		Play.clearBodies();
		Play.resume();
	}

	@Test
	public void b_leftAndRightMoveThePaddleUpToItsLimits() throws Exception {
		// The limits are in 24.8 fixed point. At the left limit, playerX is minus the level-0 left
		// offset plus padding, which puts the paddle's left edge at 0. The right limit subtracts
		// that sum and the paddle width from the screen width, so the paddle's right edge sits at
		// the screen's right.
		int reach = GameCanvas.leftOffsets[0] + GameCanvas.levelRightPad[0];
		hold(Play.LEFT, -reach);
		hold(Play.RIGHT, (Display.width << 8) - reach - (Integer) Play.get("paddleWidth"));
	}

	/**
	 * Keeps the key held down, checks that the first move goes the key's way, waits for the limit,
	 * then holds 200 ms longer to see the paddle stay there.
	 */
	private static void hold(int key, int limit) throws Exception {
		final int from = (Integer) Play.get("playerX");
		Play.canvas.keyPressed(key);
		Play.waitFor("the paddle to move", () -> (Integer) Play.get("playerX") != from);
		assertEquals("toward the key's side", key == Play.LEFT, (Integer) Play.get("playerX") < from);
		Play.waitFor("the limit", () -> (Integer) Play.get("playerX") == limit);
		Thread.sleep(200);
		assertEquals("the paddle stops there", limit, Play.get("playerX"));
		Play.canvas.keyReleased(key);
	}

	@Test
	public void c_hidingTheCanvasPausesAndContinueResumesUnchanged() throws Exception {
		int playerX = (Integer) Play.get("playerX");
		int[] items = GameCanvas.itemData.clone();
		Play.canvas.hideNotify();
		Play.waitFor("the pause menu", () -> GameCanvas.phase == 1 && GameCanvas.subState == 6);
		assertEquals(6, GameCanvas.menuMode);
		Play.resume();
		assertEquals(playerX, Play.get("playerX"));
		assertEquals(3, GameCanvas.attemptsLeft);
		assertEquals(items[0], GameCanvas.itemData[0]);
		assertEquals(items[2], GameCanvas.itemData[2]);
	}

	@Test
	public void d_typing1978UnlocksTheCheatKeys() throws Exception {
		int hits = GameCanvas.itemData[2];
		Play.key('1');
		// The wait on the input helper only makes sure the key was handled before itemData[2] is
		// compared.
		Play.waitFor("the key to be taken", () -> GameCanvas.inputHelper.state == -100);
		assertEquals("locked", hits, GameCanvas.itemData[2]);
		Play.key('9');
		Play.key('7');
		Play.key('8');
		// Once 1, 9, 7 and 8 are typed, cheatsOn is set and the same key 1 now adds one to
		// itemData[2].
		Play.waitFor("the code", () -> GameCanvas.cheatsOn);
		Play.key('1');
		Play.waitFor("the next item", () -> GameCanvas.itemData[2] == hits + 1);
	}

	@Test
	public void e_aBodyReboundsUpFromThePaddleTowardTheSideItHitsAndBackFromASideEdge() throws Exception {
		Play.pause();
		int left = (Integer) Play.get("playerX") + GameCanvas.leftOffsets[0] + GameCanvas.levelRightPad[0];
		int width = (Integer) Play.get("paddleWidth");
		int top = (Integer) Play.get("floorY") - GameCanvas.paddleLifts[0] - GameCanvas.paddleHeights[0];
		// Two bodies are placed 2 pixels above the paddle, at one eighth and seven eighths of its
		// width. Each is given a fall of 2 pixels per step by lowering prevY by 512, and must
		// bounce up and toward its own side. For a paddle 32 pixels wide, the two offsets are 4
		// and 28 pixels.
		int[] quarters = { width / 8, width - width / 8 };
		for (int q = 0; q < quarters.length; q++) {
			Actor body = Play.body((left + quarters[q]) >> 8, (top >> 8) - 2);
			for (int k = 0; k < body.points.length; k++) {
				body.points[k].prevY -= 512;
			}
			int x = Play.centreX(body), y = Play.centreY(body);
			Play.call("updateBodyPhysics", body.points, body);
			body.integrate();
			assertTrue("up", Play.centreY(body) < y);
			assertTrue(q == 0 ? "left" : "right", q == 0 ? Play.centreX(body) < x : Play.centreX(body) > x);
		}
		Actor[] bodies = (Actor[]) Play.get("bodies");
		Actor kept = bodies[0];
		// A body 4 pixels past the right edge, moving right 2 pixels per step, takes bodies[0]'s
		// place so that updateBodies steps it. Its centre must be back inside the screen within 16
		// steps, and then the kept body is put back.
		Actor body = bodies[0] = Play.body(Display.width + 4, 60);
		for (int k = 0; k < body.points.length; k++) {
			body.points[k].prevX -= 512;
		}
		for (int step = 0; step < 16 && Play.centreX(body) >= Display.width << 8; step++) {
			Play.call("updateBodies");
		}
		assertTrue("the right edge pushes the body back", Play.centreX(body) < Display.width << 8);
		bodies[0] = kept;
		Play.resume();
	}

	@Test
	public void f_theBirdGrabsALimbInItsBoxThrowsTheBodyDownAndComesBackAfterHiding() throws Exception {
		Play.pause();
		Actor[] bodies = (Actor[]) Play.get("bodies");
		Actor body = Play.body(120, 150);
		Actor kept = bodies[0];
		bodies[0] = body;
		// The bird sits at point 3's x, one pixel below it, in state 2. pinLimbsToBird then grabs
		// point 3, takes it out of the physics and hangs it 5 pixels (1280) above the bird.
		int[] bird = (int[]) Play.get("birdData");
		bird[0] = body.points[3].x;
		bird[1] = body.points[3].y + 256;
		bird[2] = 2;
		Play.call("pinLimbsToBird", body.points, body);
		assertEquals(3, body.pinIndex);
		assertFalse(body.points[3].pinned);
		assertEquals(bird[1] - 1280, body.points[3].y);
		// In state 4 the bird lets go: point 3 rejoins the physics, and each point gets a dy above
		// 0, which is a push toward larger y, downward.
		bird[2] = 4;
		Play.call("pinLimbsToBird", body.points, body);
		assertEquals(-1, body.pinIndex);
		assertTrue(body.points[3].pinned);
		for (int k = 0; k < body.points.length; k++) {
			assertTrue("thrown down", body.points[k].dy > 0);
		}
		bird[2] = 5;
		bird[5] = -80;
		Play.call("updateBird");
		assertEquals("hidden while it waits", 5, bird[2]);
		Play.call("updateBird");
		assertEquals("back after the wait", 1, bird[2]);
		bodies[0] = kept;
		Play.resume();
	}

	@Test
	public void g_eachItemAppliesItsEffect() throws Exception {
		Play.pause();
		int[] men = ((int[]) Play.get("actorData")).clone();
		Actor body = Play.body(120, 150);
		int[] kinds = { 1, 2, 3, 4, 5, 6, 7, 9, 11, 0 };
		for (int i = 0; i < kinds.length; i++) {
			Play.call("resetBoard");
			int lives = GameCanvas.attemptsLeft, combo = GameCanvas.itemsCaught, points = GameCanvas.stageScore;
			int[] figures = ((int[]) Play.get("actorData")).clone();
			takeItem(body, kinds[i]);
			int[] actorData = (int[]) Play.get("actorData");
			switch (kinds[i]) {
			case 1:
				assertEquals(combo + 1, GameCanvas.itemsCaught);
				assertEquals(points + 10, GameCanvas.stageScore);
				break;
			case 2:
				assertEquals(2, Play.get("effectType"));
				break;
			case 3:
				assertEquals(GameCanvas.widePaddleWidths[0], Play.get("paddleWidth"));
				break;
			case 4:
				assertEquals(lives + 1, GameCanvas.attemptsLeft);
				break;
			case 5:
			case 6:
			case 7:
				// Kinds 5, 6 and 7 give score multipliers of 2, 3 and 4.
				assertEquals(kinds[i] - 3, GameCanvas.scoreMultiplier);
				break;
			case 9:
				int moved = 0;
				// actorData holds six ints per figure. Each figure with a nonzero third int that
				// stands in column goalColumn - 2 must jump (3) and stay where it is, while the
				// others step (1) one column on.
				for (int k = 0; k < figures.length; k += 6) {
					if (figures[k + 2] != 0) {
						boolean front = figures[k + 4] == GameCanvas.goalColumn - 2;
						assertEquals("the front figure jumps, the others step on", front ? 3 : 1, actorData[k + 2]);
						assertEquals(figures[k + 4] + (front ? 0 : 1), actorData[k + 4]);
						moved++;
					}
				}
				assertTrue("the figures move", moved > 0);
				break;
			case 11:
				assertEquals(GameCanvas.narrowPaddleWidths[0], Play.get("paddleWidth"));
				break;
			case 0:
				assertEquals("the push item turns into its hit animation", 10, GameCanvas.itemData[9]);
				assertTrue("the body is pushed", body.points[1].dx != 0);
				break;
			}
			if (kinds[i] != 0) {
				assertEquals("the item is taken", 0, GameCanvas.itemData[10]);
			}
		}
		// Restores the board, three lives and the figure data copied before the loop, so the later
		// tests start from the same game.
		Play.call("resetBoard");
		GameCanvas.attemptsLeft = 3;
		System.arraycopy(men, 0, Play.get("actorData"), 0, men.length);
		Play.resume();
	}

	/** Puts an item of the kind on the body's centre and lets the body hit it. */
	private static void takeItem(Actor body, int kind) throws Exception {
		// Puts the item's position 10 pixels up and left of the body's centre, with itemData[10]
		// at 1; the test expects that value back at 0 once the item is taken.
		GameCanvas.itemData[3] = 0;
		GameCanvas.itemData[7] = Play.centreX(body) - (10 << 8);
		GameCanvas.itemData[8] = Play.centreY(body) - (10 << 8);
		GameCanvas.itemData[9] = kind;
		GameCanvas.itemData[10] = 1;
		Play.call("checkItemHits", body);
	}

	@Test
	public void h_aPowerUpEndsWhenItsTimeRunsOut() throws Exception {
		// Each power-up runs unpaused and must end more than 3 seconds later, with effectType at
		// -1 and the plain paddle width and multiplier back.
		int[] kinds = { 2, 3, 5 };
		for (int i = 0; i < kinds.length; i++) {
			Play.pause();
			takeItem(Play.body(120, 150), kinds[i]);
			assertEquals(kinds[i], Play.get("effectType"));
			Play.resume();
			long start = System.currentTimeMillis();
			Play.waitFor("the power-up to end", () -> (Integer) Play.get("effectType") == -1);
			assertTrue("it lasts", System.currentTimeMillis() - start > 3000);
			assertEquals("the paddle's own width", GameCanvas.paddleWidths[0], Play.get("paddleWidth"));
			assertEquals("single points", 1, GameCanvas.scoreMultiplier);
		}
	}

	@Test
	public void i_aBodyOffTheBottomCostsALifeAndTheLastEndsTheGameAndItsSave() throws Exception {
		Play.pause();
		Play.clearBodies();
		GameCanvas.attemptsLeft = 2;
		// With two lives, one physics call on a body 40 pixels below the screen kills it, costs a
		// life, restarts holdTimer at 0 and sets subState to 6.
		Actor body = Play.body(120, Display.height + 40);
		Play.call("updateBodyPhysics", body.points, body);
		assertFalse(body.isAlive());
		assertEquals(1, GameCanvas.attemptsLeft);
		assertEquals("the banner shows", 0, Play.get("holdTimer"));
		assertEquals(6, GameCanvas.subState);
		Play.call("saveState");
		assertNotNull(GameMIDlet.openRecord("s"));
		Play.loseLastLife();
		assertEquals(0, GameCanvas.attemptsLeft);
		assertEquals(9, GameCanvas.subState);
		assertNull("the save is gone", GameMIDlet.openRecord("s"));
		assertEquals("the main menu offers no Continue", 12, ((short[]) Play.call("buildMenuOptions"))[0]);
		// Setting phase to 2 lets the loop act on the lost game, which leads to the game over
		// panel.
		GameCanvas.phase = 2;
		Play.waitFor("the game over panel", () -> GameCanvas.phase == 4 && GameCanvas.subState == 1 && (Integer) Play.get("bubbleText") == 32);
	}
}
