package z.playw.caveman;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import game.GameCanvas;

/**
 * The MIDlet: shows the game canvas, runs its loop on a thread of its own and ends when the loop
 * ends. Its settings (MIDlet properties) are Url-0 (the online service), Url-1 (the purchase
 * page), Purchase-Info, Player-Name, Player-Id, and "true" or not for Ranking-Menu and Buy-Menu
 * (the main menu's entries) and Game-Over-Ranking (the ranking after a game over).
 */
public final class GameMIDlet extends MIDlet implements Runnable {
	/** Shows the main menu's Ranking entry. */
	public static boolean musicEnabled;
	/** Shows the main menu's Buy entry. */
	public static boolean sfxEnabled;
	/** A game over leads to the online ranking. */
	public static boolean rankingEnabled;
	/** Set while an activation code is stored. */
	public static boolean fullVersion;
	public static boolean soundEnabled;
	public static boolean active;
	public static String  activationCode = "";
	public static String  enteredCode    = "";
	public static String  playerName;
	public static String  playerId       = "";
	public static String  purchaseInfo;

	private static GameMIDlet instance;
	private GameCanvas        canvas;

	protected void startApp() {
		// startApp runs again after every pause, so only the first call builds the canvas and
		// starts the loop thread. Later calls only show the canvas again.
		if (canvas == null) {
			instance = this;
			musicEnabled = "true".equals(getAppProperty("Ranking-Menu"));
			sfxEnabled = "true".equals(getAppProperty("Buy-Menu"));
			rankingEnabled = "true".equals(getAppProperty("Game-Over-Ranking"));
			purchaseInfo = getAppProperty("Purchase-Info");
			playerName = getAppProperty("Player-Name");
			// Without the property, playerId stays "". playerName, by contrast, may be null.
			if (getAppProperty("Player-Id") != null) {
				playerId = getAppProperty("Player-Id");
			}
			// The stored activation code is read before the canvas is built, so fullVersion is
			// already set when it is.
			loadSettings();
			soundEnabled = true;
			active = true;
			canvas = new GameCanvas(this);
			new Thread(this).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void run() {
		canvas.gameLoop();
		// The tests wait for active to go false as the sign that the MIDlet has ended.
		active = false;
		game.SoundManager.getInstance().stop();
		notifyDestroyed();
	}

	protected void pauseApp() {
		pauseGame();
	}

	protected void destroyApp(boolean unconditional) {
		// This only stops the loop. run() then ends, stops the sound and reports the end.
		GameCanvas.running = false;
	}

	/**
	 * In play, opens the pause menu as the pause key (the right soft key) does.
	 */
	public static void pauseGame() {
		// The key is sent only in play, and only once the input helper exists. Pressing and
		// releasing -7 is the same as a tap on the right soft key.
		if (active && GameCanvas.phase == 2 && GameCanvas.subState == 4 && GameCanvas.inputHelper != null) {
			GameCanvas.inputHelper.press(-7);
			GameCanvas.inputHelper.release(-7);
		}
	}

	/**
	 * Over two seconds passed between two frames, so the phone was busy elsewhere: the game
	 * pauses.
	 */
	public static void handleTimeJump() {
		pauseGame();
	}

	/**
	 * @return the record's data, or null when no record of that name is saved
	 */
	public static DataInputStream openRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// The store holds one record. saveRecord adds it once, as id 1, and after that
			// overwrites it.
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
			// Any failure, including a store that was never created, counts as no saved record.
			return null;
		}
	}

	public static void saveRecord(String name, ByteArrayOutputStream data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte[] bytes = data.toByteArray();
			// A new store has no records, so setRecord(1, ...) would fail. The first save has to
			// use addRecord.
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void loadSettings() {
		DataInputStream in = openRecord("settings");
		if (in != null) {
			try {
				activationCode = in.readUTF();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// An empty code means the demo version.
		fullVersion = activationCode.length() > 0;
	}

	/**
	 * Stores the activation code; the full version is on while one is stored.
	 */
	public static void saveSettings() {
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			new DataOutputStream(data).writeUTF(activationCode);
			saveRecord("settings", data);
		} catch (IOException e) {
			e.printStackTrace();
		}
		fullVersion = activationCode.length() > 0;
	}

	/**
	 * Reads a string the online service sends: a length byte, then that many bytes.
	 */
	public static String readString(InputStream in) throws IOException {
		// The length byte allows 0 to 255 bytes. Length 0 gives "".
		byte[] data = new byte[in.read()];
		int n = 0;
		while (n < data.length) {
			// read() may return fewer bytes than asked for, so the loop goes on until the array is
			// full.
			int k = in.read(data, n, data.length - n);
			if (k < 0) {
				throw new IOException("string cut short");
			}
			n += k;
		}
		// The bytes are turned into characters with the platform's default encoding.
		return new String(data);
	}

	/**
	 * @param index 0 for the online service, 1 for the purchase page
	 */
	public static String getUrl(int index) {
		// instance is set by the first startApp, so this works only after that call.
		return instance.getAppProperty("Url-" + index);
	}

	/**
	 * Scrambles the bytes with a fixed key; doing it twice gives them back.
	 */
	public static byte[] encrypt(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ 0x5A);
		}
		return out;
	}

	/**
	 * Writes the bytes as hexadecimal digits, which a URL carries as they are.
	 */
	public static String encode(byte[] data, boolean upperCase) {
		String digits = "0123456789abcdef";
		StringBuffer out = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			// The shift keeps the sign of the byte and the mask drops it. Byte 0xA7 (-89) gives
			// the two digits "a7", and the output is always twice the input's length.
			out.append(digits.charAt((data[i] >> 4) & 0xF)).append(digits.charAt(data[i] & 0xF));
		}
		return out.toString();
	}
}
