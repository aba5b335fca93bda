package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@Test
	public void a_aNewGameReachesPlay() throws Exception {
		Play.toMainMenu();
		Play.newGame();
		assertEquals(3, GameCanvas.attemptsLeft);
		assertEquals(0, GameCanvas.bounceOffset);
		assertEquals(4, ((Actor[]) Play.get("enemies")).length);
	}

	@Test
	public void b_hidingTheCanvasPausesAndContinueResumesUnchanged() throws Exception {
		int scrollX = (Integer) Play.get("scrollX");
		int[] items = GameCanvas.bossData.clone();
		Play.canvas.hideNotify();
		Play.waitFor("the pause menu", () -> GameCanvas.phase == 1 && GameCanvas.subState == 6);
		assertEquals(6, GameCanvas.menuMode);
		Play.resume();
		assertEquals(scrollX, Play.get("scrollX"));
		assertEquals(3, GameCanvas.attemptsLeft);
		assertEquals(items[0], GameCanvas.bossData[0]);
		assertEquals(items[2], GameCanvas.bossData[2]);
	}

	@Test
	public void c_typing1978UnlocksTheCheatKeys() throws Exception {
		int hits = GameCanvas.bossData[2];
		Play.key('1');
		Play.waitFor("the key to be taken", () -> GameCanvas.inputHelper.state == -100);
		assertEquals("locked", hits, GameCanvas.bossData[2]);
		Play.key('9');
		Play.key('7');
		Play.key('8');
		Play.waitFor("the code", () -> GameCanvas.canInteract);
		Play.key('1');
		Play.waitFor("the next item", () -> GameCanvas.bossData[2] == hits + 1);
	}

	@Test
	public void d_aBodyReboundsUpFromThePaddleTowardTheSideItHitsAndBackFromASideEdge() throws Exception {
		Play.pause();
		int left = (Integer) Play.get("scrollX") + GameCanvas.leftOffsets[0] + GameCanvas.levelRightPad[0];
		int width = (Integer) Play.get("fireColor");
		int top = (Integer) Play.get("floorY") - GameCanvas.pedalOffsetG[0] - GameCanvas.bottomInsets[0];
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
		Actor[] enemies = (Actor[]) Play.get("enemies");
		Actor kept = enemies[0];
		Actor body = enemies[0] = Play.body(Display.width + 4, 60);
		for (int k = 0; k < body.points.length; k++) {
			body.points[k].prevX -= 512;
		}
		for (int step = 0; step < 16 && Play.centreX(body) >= Display.width << 8; step++) {
			Play.call("updateEnemies");
		}
		assertTrue("the right edge pushes the body back", Play.centreX(body) < Display.width << 8);
		enemies[0] = kept;
		Play.resume();
	}

	@Test
	public void e_theBirdGrabsALimbInItsBoxAndThrowsTheBodyDown() throws Exception {
		Play.pause();
		Actor[] enemies = (Actor[]) Play.get("enemies");
		Actor body = Play.body(120, 150);
		Actor kept = enemies[0];
		enemies[0] = body;
		int[] bird = (int[]) Play.get("anchorPoints");
		bird[0] = body.points[3].x;
		bird[1] = body.points[3].y + 256;
		bird[2] = 2;
		Play.call("pinLimbsToAnchor", body.points, body);
		assertEquals(3, body.pinIndex);
		assertFalse(body.points[3].pinned);
		assertEquals(bird[1] - 1280, body.points[3].y);
		bird[2] = 4;
		Play.call("pinLimbsToAnchor", body.points, body);
		assertEquals(-1, body.pinIndex);
		assertTrue(body.points[3].pinned);
		for (int k = 0; k < body.points.length; k++) {
			assertTrue("thrown down", body.points[k].dy > 0);
		}
		enemies[0] = kept;
		Play.resume();
	}

	@Test
	public void f_eachItemAppliesItsEffect() throws Exception {
		Play.pause();
		Actor body = Play.body(120, 150);
		int[] kinds = { 1, 2, 3, 4, 5, 6, 7, 9, 11, 0 };
		for (int i = 0; i < kinds.length; i++) {
			Play.call("resetBoard");
			int lives = GameCanvas.attemptsLeft, combo = GameCanvas.comboCount, points = GameCanvas.bestMoves;
			int[] figures = ((int[]) Play.get("actorData")).clone();
			GameCanvas.bossData[3] = 0;
			GameCanvas.bossData[7] = Play.centreX(body) - (10 << 8);
			GameCanvas.bossData[8] = Play.centreY(body) - (10 << 8);
			GameCanvas.bossData[9] = kinds[i];
			GameCanvas.bossData[10] = 1;
			Play.call("checkCollisions", body);
			int[] actorData = (int[]) Play.get("actorData");
			switch (kinds[i]) {
			case 1:
				assertEquals(combo + 1, GameCanvas.comboCount);
				assertEquals(points + 10, GameCanvas.bestMoves);
				break;
			case 2:
				assertEquals(2, Play.get("effectType"));
				break;
			case 3:
				assertEquals(GameCanvas.fireColors[0], Play.get("fireColor"));
				break;
			case 4:
				assertEquals(lives + 1, GameCanvas.attemptsLeft);
				break;
			case 5:
			case 6:
			case 7:
				assertEquals(kinds[i] - 3, GameCanvas.livesLeft);
				break;
			case 9:
				for (int k = 0; k < figures.length; k += 6) {
					if (figures[k + 2] != 0 && figures[k + 4] != GameCanvas.goalColumn - 2) {
						assertEquals("a figure steps on", figures[k + 4] + 1, actorData[k + 4]);
					}
				}
				break;
			case 11:
				assertEquals(GameCanvas.bombColors[0], Play.get("fireColor"));
				break;
			case 0:
				assertEquals("the push item turns into its hit animation", 10, GameCanvas.bossData[9]);
				assertTrue("the body is pushed", body.points[1].dx != 0);
				break;
			}
			if (kinds[i] != 0) {
				assertEquals("the item is taken", 0, GameCanvas.bossData[10]);
			}
		}
		Play.call("resetBoard");
		GameCanvas.attemptsLeft = 3;
		Play.resume();
	}

	@Test
	public void g_aBodyOffTheBottomCostsALifeAndTheLastEndsTheGame() throws Exception {
		Play.pause();
		Actor[] enemies = (Actor[]) Play.get("enemies");
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].remove();
		}
		GameCanvas.attemptsLeft = 2;
		Actor body = Play.body(120, Display.height + 40);
		Play.call("updateBodyPhysics", body.points, body);
		assertFalse(body.isAlive());
		assertEquals(1, GameCanvas.attemptsLeft);
		assertEquals("the banner shows", 0, Play.get("holdTimer"));
		assertEquals(6, GameCanvas.subState);
		Play.loseLastLife();
		assertEquals(0, GameCanvas.attemptsLeft);
		assertEquals(9, GameCanvas.subState);
		GameCanvas.phase = 2;
		Play.waitFor("the game over panel", () -> GameCanvas.phase == 4 && GameCanvas.subState == 1 && (Integer) Play.get("cursorY") == 32);
	}
}
