package game;

/**
 * Queues the canvas's key events for the game thread, which takes one per step with nextKey.
 * Digits, '*' and '#' come out as their characters; the phone's navigation keys come out as the
 * small codes the game reads: 1 back (right soft key), 2 select (fire, left soft key), 3 left,
 * 4 right, 5 up, 6 down.
 */
public final class KeyDispatcher {
	/** What nextKey gave: 0 a press, 1 a release; the game sets -100 once it has taken it. */
	public int      state = -100;
	/** The letters each digit key cycles through for text entry, from key 0 to key 9. */
	public String[] letters;

	/**
	 * A ring of 32 events; when it is full, new events are dropped until nextKey takes one.
	 */
	private final char[] keys   = new char[32];
	private final byte[] states = new byte[32];
	private int          head, count;

	/**
	 * @param keypad the letter groups of keys 0 to 9, separated by '^'
	 */
	public KeyDispatcher(String keypad) {
		letters = new String[10];
		int from = 0;
		for (int k = 0; k < letters.length; k++) {
			// The last group has no '^' after it and runs to the end of the string.
			int to = keypad.indexOf('^', from);
			letters[k] = keypad.substring(from, to < 0 ? keypad.length() : to);
			from = to + 1;
		}
	}

	public void press(int keyCode) {
		add(keyCode, (byte) 0);
	}

	public void release(int keyCode) {
		add(keyCode, (byte) 1);
	}

	private synchronized void add(int keyCode, byte kind) {
		char key = toKey(keyCode);
		// Codes toKey does not know map to 0 and are never queued.
		if (key == 0 || count == keys.length) {
			return;
		}
		// Oldest event sits at head; the free slot is count places after it, wrapping round.
		int tail = (head + count) % keys.length;
		keys[tail] = key;
		states[tail] = kind;
		count++;
	}

	private static char toKey(int keyCode) {
		if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
			return (char) keyCode;
		}
		switch (keyCode) {
		case -7:
			return 1;
		case -5:
		case -6:
			return 2;
		case -3:
			return 3;
		case -4:
			return 4;
		case -1:
			return 5;
		case -2:
			return 6;
		}
		return 0;
	}

	/**
	 * Takes the oldest queued key and sets state to 0 for a press or 1 for a release; with none
	 * queued, state is -100 and the key 0.
	 */
	public synchronized char nextKey() {
		if (count == 0) {
			state = -100;
			return 0;
		}
		char key = keys[head];
		state = states[head];
		// head wraps round the ring, as add's tail does.
		head = (head + 1) % keys.length;
		count--;
		return key;
	}
}
