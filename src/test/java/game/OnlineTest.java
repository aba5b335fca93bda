/*
 * Runs the online parts against the local stub service. It parses a ranking answer, follows a game
 * over to the online ranking when registration is refused, and checks the purchase URL, whose data
 * the test turns from hex, unscrambles and reads field by field. The tests run in name order, each
 * from where the last left the game, and the last one ends the MIDlet.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import z.playw.caveman.GameMIDlet;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
	/**
	 * Builds a ranking answer as readRecords reads it: a row count byte and a version int, then
	 * for each row a name as a length byte (2, for "P0" to "P9") and its bytes, a three-byte code,
	 * a long time and an int.
	 */
	private static ByteArrayInputStream ranking(int rows, int version) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(rows);
		out.writeInt(version);
		for (int i = 0; i < rows; i++) {
			out.writeByte(2);
			out.writeBytes("P" + i);
			out.writeBytes("ABC");
			out.writeLong(1000 + i);
			out.writeInt(0);
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	@Test
	public void a_withNoActivationCodeBestScoresLeadsNowhere() throws Exception {
		Play.toMainMenu();
		Play.choose(4);
		Play.waitFor("the ranking menu", () -> GameCanvas.menuStackTop == 0);
		final int mode = GameCanvas.menuMode;
		Play.choose(25);
		Thread.sleep(1000);
		assertEquals("the ranking menu stays", mode, GameCanvas.menuMode);
		assertEquals(1, GameCanvas.phase);
		Play.key(Play.BACK);
		Play.waitFor("the main menu", Play::inMainMenu);
	}

	@Test
	public void b_readRecordsClampsTheVersionAndDropsASixthRow() throws Exception {
		// With six rows, version 9 keeps all six rows and clamps recordVersion to 6, while version
		// 3 keeps the version and drops the sixth row.
		Play.call("readRecords", ranking(6, 9));
		assertEquals(6, GameCanvas.menuStates.length);
		assertEquals("the player's row takes the version", 9, GameCanvas.menuStates[5].index);
		assertEquals(6, GameCanvas.recordVersion);
		assertEquals("P0", GameCanvas.menuStates[0].label);
		assertEquals("ABC", GameCanvas.menuStates[0].code);
		assertEquals(1000, GameCanvas.menuStates[0].time);
		Play.call("readRecords", ranking(6, 3));
		assertEquals("a player in the top five drops the sixth row", 5, GameCanvas.menuStates.length);
		assertEquals(3, GameCanvas.recordVersion);
	}

	@Test
	public void c_aGameOverOffersTheRankingAndTheServiceRefusesTheRegistration() throws Exception {
		Play.newGame();
		Play.pause();
		Play.loseLastLife();
		// The life is lost while paused, so the loop leaves the stage alone; putting phase back to
		// 2 lets the loop act on the lost game.
		GameCanvas.phase = 2;
		Play.waitFor("the game over panel", () -> GameCanvas.phase == 4 && GameCanvas.subState == 1);
		Play.key(Play.FIRE);
		Play.waitFor("the ranking question", () -> GameCanvas.highScores[0].equals(Play.dialog()));
		// Each Fire accepts the dialog that is open: first the ranking offer, then the
		// registration, then the refusal, which returns to the main menu.
		Play.key(Play.FIRE);
		Play.waitFor("the registration question", () -> GameCanvas.highScores[2].equals(Play.dialog()));
		Play.key(Play.FIRE);
		Play.waitFor("the refusal", () -> GameCanvas.highScores[9].equals(Play.dialog()));
		Play.key(Play.FIRE);
		Play.waitFor("the main menu", Play::inMainMenu);
		assertEquals("", GameMIDlet.activationCode);
		assertFalse(GameMIDlet.fullVersion);
	}

	@Test
	public void d_buyHandsTheEncodedPurchaseToThePhoneAndEndsTheGame() throws Exception {
		final String[] url = new String[1];
		// MicroEmulator reports the URL handed to the phone as a message, and the listener keeps
		// that text from "http" on once it carries a ?dat= query.
		Message.addListener((level, title, text, error) -> {
			if (text != null && text.indexOf("?dat=") > 0) {
				url[0] = text.substring(text.indexOf("http"));
			}
		});
		Play.choose(5);
		Play.waitFor("the purchase question", () -> GameCanvas.highScores[16].equals(Play.dialog()));
		Play.key(Play.FIRE);
		Play.waitFor("the purchase page", () -> url[0] != null);
		Play.waitFor("the MIDlet to end", () -> !GameMIDlet.active);
		assertFalse(GameCanvas.running);
		assertTrue(url[0].startsWith("http://localhost:18765/buy?dat="));
		String hex = url[0].substring(url[0].indexOf("=") + 1);
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		// encrypt XORs each byte with one fixed key, so running it over the scrambled bytes gives
		// the plain data back.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameMIDlet.encrypt(data)));
		assertEquals("Purchase-Info 0420a0b0c0d1 starts with 042", 42, in.readShort());
		assertEquals("the odd last hex digit is dropped", 0x0a0b0c0d, in.readInt());
		assertEquals(79, in.read());
		assertEquals(1, in.read());
		assertEquals(1001, in.readInt());
		assertEquals(0, in.available());
	}
}
