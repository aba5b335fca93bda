package game;

import javax.microedition.lcdui.Graphics;

/**
 * A modal dialog that runs on the game thread: while it is open the canvas paints it, and it
 * reads the keys itself until it is answered. Kind 0 shows a message, kind 1 asks yes (OK) or
 * no (Back), kind 4 shows a long text that Up and Down scroll. A null text shows the ranking.
 */
public final class Menu {
	private static final int TITLE_H = 30;
	private static final int BAR_H   = 30;

	private final TextRenderer font;
	private final int          title;
	private final int          kind;
	private char[]             text;
	private short[][]          lines;
	private int                top;
	private boolean            busy;
	private StringBuffer       input;

	private Menu(String text, TextRenderer font, int title, int kind) {
		this.font = font;
		this.title = title;
		this.kind = kind;
		setText(text);
	}

	private void setText(String text) {
		this.text = text.toCharArray();
		lines = font.wrap(this.text, Display.width - 20);
	}

	/**
	 * @param title index of the title in GameCanvas.texts, or -1 for none
	 * @return 1 for OK, 2 for Back when kind is 1; 1 otherwise
	 */
	public static int open(String text, TextRenderer font, int title, int kind, GameCanvas canvas) {
		Menu menu = new Menu(text != null ? text : ranking(), font, title, kind);
		canvas.menu = menu;
		int answer = 0;
		// Returns when the game stops running, even with no answer.
		while (answer == 0 && GameCanvas.running) {
			show(canvas);
			char key = GameCanvas.inputHelper.nextKey();
			// Only presses act; releases and empty polls just repaint.
			if (GameCanvas.inputHelper.state != 0) {
				continue;
			}
			int code = fold(key);
			if (code == 5 && menu.top > 0) {
				menu.top--;
			} else if (code == 6 && menu.top < menu.lines.length - menu.rows()) {
				menu.top++;
			} else if (code == 2) {
				answer = 1;
			} else if (code == 1) {
				// Back means no only for a yes/no dialog; elsewhere it closes like OK.
				answer = kind == 1 ? 2 : 1;
			}
		}
		close(canvas);
		// A dialog left because the game stopped reports 2.
		return answer == 0 ? 2 : answer;
	}

	/**
	 * Shows the text until the thread has ended.
	 */
	public static void showProgress(String text, TextRenderer font, Thread thread, GameCanvas canvas) {
		Menu menu = new Menu(text, font, -1, 0);
		menu.busy = true;
		canvas.menu = menu;
		while (thread.isAlive()) {
			show(canvas);
			// Keys are drained so they cannot pile up and act in the next dialog.
			GameCanvas.inputHelper.nextKey();
		}
		close(canvas);
	}

	/**
	 * Lets the player type min to max characters with the keypad, each digit key cycling through
	 * its letters. OK takes the text, Back removes the last character or, with none, gives up.
	 *
	 * @return the text typed, or "" when the player gave up
	 */
	public static String inputText(String text, TextRenderer font, GameCanvas canvas, int min, int max) {
		Menu menu = new Menu(text, font, -1, 0);
		menu.input = new StringBuffer();
		canvas.menu = menu;
		char last = 0;
		int taps = 0;
		long lastTime = 0;
		String result = null;
		while (result == null && GameCanvas.running) {
			show(canvas);
			char key = GameCanvas.inputHelper.nextKey();
			// The raw key is used here, not fold, so 2, 5 and 8 type letters instead of moving.
			if (GameCanvas.inputHelper.state != 0) {
				continue;
			}
			StringBuffer in = menu.input;
			if (key >= '0' && key <= '9') {
				String letters = GameCanvas.inputHelper.letters[key - '0'];
				long now = System.currentTimeMillis();
				// Same key within a second cycles the last letter; an empty field always starts a
				// new one.
				if (key == last && now - lastTime < 1000 && in.length() > 0) {
					// taps wraps round the key's letters: with three letters, the fourth tap gives
					// the first again.
					taps = (taps + 1) % letters.length();
					in.setCharAt(in.length() - 1, letters.charAt(taps));
				} else if (in.length() < max) {
					taps = 0;
					in.append(letters.charAt(0));
				}
				last = key;
				lastTime = now;
			} else if (key == 2 && in.length() >= min) {
				result = in.toString();
			} else if (key == 1 || key == 3) {
				// Resetting last makes the next digit start a new letter instead of cycling the
				// one before.
				last = 0;
				if (in.length() == 0) {
					result = "";
				} else {
					in.setLength(in.length() - 1);
				}
			}
		}
		close(canvas);
		return result == null ? "" : result;
	}

	private static String ranking() {
		StringBuffer rows = new StringBuffer();
		MenuState[] states = GameCanvas.menuStates;
		for (int i = 0; states != null && i < states.length; i++) {
			// recordVersion counts from 1, so row recordVersion - 1 gets the "> " marker.
			rows.append(i == GameCanvas.recordVersion - 1 ? "> " : "").append(states[i].index).append(". ")
				.append(states[i].label).append(' ').append(states[i].code).append(' ').append(states[i].time).append('\n');
		}
		return rows.toString();
	}

	/**
	 * Folds the digit keys 2, 8 and 5 into the codes of Up, Down and select.
	 */
	private static int fold(char key) {
		return key == '2' ? 5 : key == '8' ? 6 : key == '5' ? 2 : key;
	}

	private static void show(GameCanvas canvas) {
		// serviceRepaints waits for the paint; the 40 ms sleep then paces the modal loops.
		canvas.repaint();
		canvas.serviceRepaints();
		try {
			Thread.sleep(40);
		} catch (InterruptedException e) {
		}
	}

	private static void close(GameCanvas canvas) {
		canvas.menu = null;
		canvas.repaint();
	}

	private int rows() {
		// The input box takes two font heights: a 12-pixel font with spacing 2 gives (320 - 60) /
		// 14 = 18 rows, 16 with input.
		return (Display.height - TITLE_H - BAR_H - (input != null ? font.fontHeight * 2 : 0)) / (font.fontHeight + font.lineSpacing);
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, Display.width, Display.height);
		g.setColor(0x23113A);
		g.fillRect(0, 0, Display.width, Display.height);
		if (title != -1) {
			GameCanvas.drawSelectionBar(g, 0);
			font.drawText(g, GameCanvas.texts[title], 0, 0, Display.width, TITLE_H, Graphics.HCENTER | Graphics.VCENTER);
		}
		int y = TITLE_H + 4;
		font.drawWrapped(g, text, lines, 10, y, Display.width - 20, kind == 4 ? Graphics.LEFT : Graphics.HCENTER, top, rows());
		if (lines.length > rows()) {
			g.setColor(0xFFFF00);
			if (top > 0) {
				g.fillTriangle(Display.width >> 1, TITLE_H - 6, (Display.width >> 1) - 5, TITLE_H - 1, (Display.width >> 1) + 5, TITLE_H - 1);
			}
			if (top < lines.length - rows()) {
				int by = Display.height - BAR_H - 6;
				g.fillTriangle(Display.width >> 1, by + 5, (Display.width >> 1) - 5, by, (Display.width >> 1) + 5, by);
			}
		}
		if (input != null) {
			int iy = Display.height - BAR_H - font.fontHeight * 2;
			g.setColor(0xFFFFFF);
			g.drawRect(10, iy - 2, Display.width - 21, font.fontHeight + 4);
			font.drawText(g, input.toString() + "_", 10, iy, Display.width - 20, font.fontHeight, Graphics.HCENTER | Graphics.TOP);
		}
		// A progress box has no buttons to offer, so no bottom bar.
		if (busy) {
			return;
		}
		g.setColor(2298170);
		g.fillRect(0, Display.height - BAR_H, Display.width, BAR_H);
		font.drawText(g, GameCanvas.buttonLabels[GameCanvas.buttonIndex], 5, Display.height - BAR_H, Display.width - 10, BAR_H, Graphics.LEFT | Graphics.VCENTER);
		if (kind == 1 || input != null) {
			font.drawText(g, GameCanvas.texts[49], 5, Display.height - BAR_H, Display.width - 10, BAR_H, Graphics.RIGHT | Graphics.VCENTER);
		}
	}
}
