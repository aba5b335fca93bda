/*
 * Choosing the main menu's texts[8] entry must end the game loop and then the MIDlet.
 */
package game;

import org.junit.Test;

import z.playw.caveman.GameMIDlet;

public class ExitTest {
	@Test
	public void exitEndsTheGameLoopAndTheMIDlet() throws Exception {
		Play.toMainMenu();
		Play.choose(8);
		Play.waitFor("the MIDlet to end", () -> !GameMIDlet.active);
	}
}
