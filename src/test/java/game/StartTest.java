package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startAsksForSoundThenShowsTheMainMenu() throws Exception {
		Play.start();
		Play.waitFor("the sound question", () -> GameCanvas.phase == 1 && GameCanvas.subState == 2 && GameCanvas.menuMode == 2);
		assertEquals(9, GameCanvas.flipState);
		Play.key(Play.DOWN);
		Play.key(Play.FIRE);
		Play.waitFor("the main menu", Play::inMainMenu);
		assertEquals("Off turns the music off", false, GameCanvas.isConfirmed);
		assertTrue(GameCanvas.buffer.length > 0);
	}
}
