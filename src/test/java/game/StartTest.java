/*
 * Launches the game, answers the start's sound question with the lower choice, then switches the
 * music on and off through the main menu's Sound entry. Whether music plays is read from the
 * SoundManager singleton's player field.
 */
package game;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest {
	@Test
	public void offAtTheStartOrInTheSoundMenuSilencesTheMusicAndOnPlaysIt() throws Exception {
		Play.start();
		Play.waitFor("the sound question", () -> GameCanvas.phase == 1 && GameCanvas.subState == 2 && GameCanvas.menuMode == 2);
		Play.key(Play.DOWN);
		Play.key(Play.FIRE);
		Play.waitFor("the main menu", Play::inMainMenu);
		assertSilent();
		sound(10);
		Play.waitFor("the music", () -> player() != null);
		sound(11);
		assertSilent();
	}

	/** Chooses the main menu's Sound entry, then On (10) or Off (11). */
	private static void sound(int answer) throws Exception {
		Play.choose(9);
		Play.waitFor("the sound menu", () -> GameCanvas.menuMode == 2);
		Play.choose(answer);
		Play.waitFor("the main menu", Play::inMainMenu);
	}

	private static void assertSilent() throws Exception {
		Play.waitFor("the music to stop", () -> player() == null);
		// After the player is gone, the test waits a second and checks again, so music that starts
		// late still fails the test.
		Thread.sleep(1000);
		assertNull("nothing plays", player());
	}

	private static Object player() throws Exception {
		return Play.get(SoundManager.getInstance(), "player");
	}
}
