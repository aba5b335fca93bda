/*
 * Drives a full game through the Play helper and checks the stage flow on the static GameCanvas
 * state: stone hits leading to the result, a checkpoint boss leading to the next level, and the
 * last checkpoint reaching the ending. The methods run in name order because each test goes on
 * from where the one before stopped. a_ starts a new game, while b_ and c_ only wait for the next
 * stage to start. The private helpers pause the game, then set item or figure data and call
 * checkItemHits directly.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.caveman.GameMIDlet;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
	/** Throws the front figure, puts the main item on its body and lets the body hit it. */
	private static void hitMainItem(int kind) throws Exception {
		// Figures are six-int records; the third entry of each record that matches is zeroed
		// before the body is placed.
		int[] figures = (int[]) Play.get("actorData");
		for (int k = 0; k < figures.length; k += 6) {
			if (figures[k + 2] == 3 || figures[k + 2] == 2 && figures[k + 4] == GameCanvas.goalColumn - 2) {
				figures[k + 2] = 0;
			}
		}
		Actor body = Play.body(120, 150);
		((Actor[]) Play.get("bodies"))[0] = body;
		// Positions are fixed-point with 8 fraction bits, so 10 << 8 puts the item 10 pixels up
		// and left of the body's centre.
		GameCanvas.itemData[0] = Play.centreX(body) - (10 << 8);
		GameCanvas.itemData[1] = Play.centreY(body) - (10 << 8);
		GameCanvas.itemData[2] = kind;
		// Sets the same flag awaitStone waits for as the sign that the item is shown.
		GameCanvas.itemData[3] = 1;
		Play.call("checkItemHits", body);
	}

	private static void toNextStagePlay() throws Exception {
		Play.waitFor("the stage's start", () -> GameCanvas.phase == 2 && GameCanvas.subState == 8);
		Play.key(Play.FIRE);
		Play.waitFor("play", Play::playing);
	}

	/** Waits for the stone to show again and pauses with no body in the air. */
	private static void awaitStone() throws Exception {
		// Clearing bodies after the pause keeps a body that is already flying from hitting the
		// stone before the test's own hit.
		Play.waitFor("the stone", () -> GameCanvas.itemData[3] == 1);
		Play.pause();
		Play.clearBodies();
	}

	/** Lets a body hit the stone where it stands. */
	private static void hitStone() throws Exception {
		// Shifts the stone's fixed-point position down to pixels and adds 10 to each axis, the
		// reverse of hitMainItem's offset.
		Play.call("checkItemHits", Play.body((GameCanvas.itemData[0] >> 8) + 10, (GameCanvas.itemData[1] >> 8) + 10));
	}

	@Test
	public void a_eachHitOnTheStoneCountsAndMovesItTheLastWinsAndTheResultAddsTheBonuses() throws Exception {
		Play.toMainMenu();
		Play.newGame();
		Play.waitFor("the round's first throw", Play::flying);
		awaitStone();
		// The stone's count goes from c to c+1 on each hit, except when c+1 equals
		// damageLevels[0], where it becomes -1 and the loop ends.
		while (GameCanvas.itemData[2] != -1) {
			int hits = GameCanvas.itemData[2], x = GameCanvas.itemData[0], y = GameCanvas.itemData[1];
			hitStone();
			if (GameCanvas.itemData[2] != -1) {
				assertEquals("the hit counts", hits + 1, GameCanvas.itemData[2]);
			} else {
				assertEquals("the last count leaves the stone to break", GameCanvas.damageLevels[0], hits + 1);
			}
			assertTrue("the stone moves", x != GameCanvas.itemData[0] || y != GameCanvas.itemData[1]);
			// Resumes so the stone can show again, then awaitStone pauses once more.
			Play.resume();
			awaitStone();
		}
		// Fixed inputs make the result predictable: 100 + 30 gives 130, and 45000 ms is one full
		// 30 s, so the time bonus is 400 - 100 = 300.
		GameCanvas.baseScore = 100;
		GameCanvas.stageScore = 30;
		GameCanvas.itemsCaught = 2;
		GameCanvas.activeTime = 45000;
		hitStone();
		assertEquals("the men celebrate", 10, GameCanvas.subState);
		// Sets phase to 2 directly so the celebration runs on from the paused state.
		GameCanvas.phase = 2;
		// A one-element array lets the lambda keep the previous animStep; a drop below it means
		// the animation has restarted.
		final int[] last = { 0 };
		Play.waitFor("the celebration's next animation", () -> {
			boolean restarted = GameCanvas.subState == 10 && Play.canvas.animStep < last[0];
			last[0] = Play.canvas.animStep;
			return restarted;
		});
		Play.waitFor("the counted result", () -> GameCanvas.phase == 6 && GameCanvas.subState == 4);
		assertEquals(130, GameCanvas.baseScore);
		assertEquals(200, GameCanvas.bonusPoints[0]);
		assertEquals(20, GameCanvas.bonusPoints[1]);
		assertEquals("400 less 100 per full 30 s", 300, GameCanvas.bonusPoints[2]);
		Play.key(Play.FIRE);
		Play.waitFor("the next stage", () -> GameCanvas.phase == 2);
		// 650 is 130 plus the bonuses 200, 20 and 300.
		assertEquals(650, GameCanvas.baseScore);
		assertEquals(1, GameCanvas.stageIndex);
		assertNotNull("the game is saved", GameMIDlet.openRecord("s"));
	}

	@Test
	public void b_theCheckpointBossLeadsToTheNextLevelWithItsResources() throws Exception {
		toNextStagePlay();
		Play.pause();
		// Moving to the first checkpoint stage makes the main item of kind -2 start the boss
		// attack.
		GameCanvas.stageIndex = GameCanvas.checkpointSteps[0];
		hitMainItem(-2);
		assertEquals("the attack starts", 12, GameCanvas.subState);
		GameCanvas.phase = 2;
		Play.waitFor("the scene to scroll away", () -> GameCanvas.subState == 14);
		Play.waitFor("the counted result", () -> GameCanvas.phase == 6 && GameCanvas.subState == 4);
		Play.key(Play.FIRE);
		Play.waitFor("the next level", () -> GameCanvas.phase == 2 && GameCanvas.subState >= 17);
		assertEquals(1, GameCanvas.currentLevel);
		assertNotNull(GameCanvas.animations[1]);
		assertNotNull(((Sprite[]) Play.get("paddleSprites"))[1]);
		assertNotNull(((Sprite[]) Play.get("birdSprites"))[1]);
		assertNotNull(GameCanvas.images[1]);
		assertEquals(GameCanvas.checkpointSteps[0] + 1, GameCanvas.stageIndex);
	}

	@Test
	public void c_theLastCheckpointReachesTheEnding() throws Exception {
		toNextStagePlay();
		Play.pause();
		// Forcing level 3, stage 23, phase 3 and subState 1 makes the game move on to the next
		// stage start.
		GameCanvas.currentLevel = 3;
		GameCanvas.stageIndex = 23;
		GameCanvas.subState = 1;
		GameCanvas.phase = 3;
		toNextStagePlay();
		Play.pause();
		GameCanvas.stageIndex = GameCanvas.checkpointSteps[3];
		// Starts the result directly at the last checkpoint instead of playing to it.
		Play.call("startResult");
		Play.waitFor("the counted result", () -> GameCanvas.phase == 6 && GameCanvas.subState == 4);
		Play.key(Play.FIRE);
		Play.waitFor("the ending", () -> GameCanvas.phase == 8 && GameCanvas.subState == 2);
		assertNotNull(GameCanvas.ufoSprite);
		assertNotNull(GameCanvas.tfSprite);
		Play.key(Play.FIRE);
		Play.waitFor("a new round from level 1", () -> GameCanvas.phase == 2 && GameCanvas.subState == 1);
		assertEquals(0, GameCanvas.currentLevel);
		assertEquals("the stage count is kept", 25, GameCanvas.stageIndex);
	}
}
