/*
 * Covers the saved game. Continue brings back the saved stage, level, lives, play time and score,
 * and New Game over a save asks first, keeping the save on Back and deleting it on Fire. The tests
 * run in name order, and the second pauses the play that the first ends in.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.caveman.GameMIDlet;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	/** Saves stage 6 with 2 lives, 65 s and 1234 points, as a stage's result does, and leaves for the main menu. */
	private static void saveAndLeave() throws Exception {
		// Pausing first keeps the loop from touching the fields set by hand before saveState reads
		// them.
		Play.pause();
		GameCanvas.stageIndex = 5;
		GameCanvas.attemptsLeft = 2;
		GameCanvas.activeTime = 65000;
		GameCanvas.baseScore = 1234;
		Play.call("saveState");
		Play.choose(8);
		Play.waitFor("the main menu", Play::inMainMenu);
	}

	@Test
	public void a_continueRestoresTheSavedStageLevelLivesTimeAndScore() throws Exception {
		Play.toMainMenu();
		Play.newGame();
		saveAndLeave();
		assertEquals("Continue comes first", 13, GameCanvas.menuItems[0]);
		Play.choose(13);
		Play.waitFor("the saved stage", () -> GameCanvas.phase == 2 && GameCanvas.subState == 1);
		assertEquals(5, GameCanvas.stageIndex);
		assertEquals("stage 6 is in level 2", 1, GameCanvas.currentLevel);
		assertEquals(2, GameCanvas.attemptsLeft);
		assertEquals(65000, GameCanvas.activeTime);
		assertEquals(1234, GameCanvas.baseScore);
		// The stage loads first (subState 1), then waits for Fire at its start, as a new game
		// does.
		Play.waitFor("the stage's start", () -> GameCanvas.phase == 2 && GameCanvas.subState == 8);
		Play.key(Play.FIRE);
		Play.waitFor("play", Play::playing);
	}

	@Test
	public void b_newGameOverASaveAsksFirstBackKeepsTheSaveAndYesStartsFromStage1() throws Exception {
		saveAndLeave();
		Play.choose(12);
		Play.waitFor("the question", () -> GameCanvas.texts[51].equals(Play.dialog()));
		// Back closes the question without an answer, and the half-second sleep gives time for
		// anything that would follow to show.
		Play.key(Play.BACK);
		Play.waitFor("the answer", () -> Play.dialog() == null);
		Thread.sleep(500);
		assertTrue("still in the main menu", Play.inMainMenu());
		assertNotNull("the save is kept", GameMIDlet.openRecord("s"));
		Play.choose(12);
		Play.waitFor("the question", () -> GameCanvas.texts[51].equals(Play.dialog()));
		// Fire answers yes, so the game starts over from stage index 0 with fresh lives and score.
		Play.key(Play.FIRE);
		Play.waitFor("the new game's intro", () -> GameCanvas.phase == 4 && GameCanvas.subState == 1);
		assertEquals(0, GameCanvas.stageIndex);
		assertEquals(3, GameCanvas.attemptsLeft);
		assertEquals(0, GameCanvas.baseScore);
		assertNull("the save is gone", GameMIDlet.openRecord("s"));
	}
}
