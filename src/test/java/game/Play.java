package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

import stubs.ServiceStub;

/**
 * Runs the MIDlet in MicroEmulator without a window, one run per test class, and plays it: keys
 * go to the canvas as the phone sends them, and the game's private members are reached by name.
 * While the game is paused its loop leaves the stage alone, so tests set a stage up then.
 */
final class Play {
	/**
	 * The negative codes the phone sends for the arrows, fire and the right soft key. BACK is also
	 * the pause key in play.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

	static GameCanvas canvas;

	interface Condition {
		boolean holds() throws Exception;
	}

	static synchronized void start() throws Exception {
		// Later calls return at once, so any test may call start() or toMainMenu() first.
		if (canvas != null) {
			return;
		}
		// The stub goes up before the emulator, so the game's first request already gets an
		// answer.
		ServiceStub.start(18765);
		final String jad = new java.io.File(Play.class.getResource("/test.jad").toURI()).getPath();
		Thread emulator = new Thread() {
			public void run() {
				// Loading the MIDlet with the system class loader makes the GameCanvas the tests
				// read the same class whose statics the game sets.
				Headless.main(new String[] { "--appclassloader", "system", "z.playw.caveman.GameMIDlet", "--propertiesjad", jad });
			}
		};
		// A daemon thread does not keep the JVM alive after the last test.
		emulator.setDaemon(true);
		emulator.start();
		// The canvas field is read only after the loop runs, since startApp sets it before
		// starting the thread.
		waitFor("the game loop", () -> GameCanvas.running);
		canvas = (GameCanvas) get(GameCanvas.midlet, "canvas");
	}

	/** Starts the game and answers the sound question with On. */
	static void toMainMenu() throws Exception {
		start();
		waitFor("the sound question", () -> GameCanvas.phase == 1 && GameCanvas.subState == 2 && GameCanvas.menuMode == 2);
		key(FIRE);
		waitFor("the main menu", Play::inMainMenu);
	}

	static boolean inMainMenu() {
		return GameCanvas.phase == 1 && GameCanvas.subState == 2 && GameCanvas.menuMode == 0;
	}

	/** From the main menu, starts a new game and plays up to the first throw. */
	static void newGame() throws Exception {
		choose(12);
		waitFor("the level intro", () -> GameCanvas.phase == 4 && GameCanvas.subState == 1);
		key(FIRE);
		waitFor("the stage's start", () -> GameCanvas.phase == 2 && GameCanvas.subState == 8);
		key(FIRE);
		waitFor("play", Play::playing);
	}

	static boolean playing() {
		return GameCanvas.phase == 2 && GameCanvas.subState == 4;
	}

	static void pause() throws Exception {
		key(BACK);
		waitFor("the pause menu", () -> GameCanvas.phase == 1 && GameCanvas.subState == 6);
	}

	static void resume() throws Exception {
		choose(13);
		waitFor("play", Play::playing);
	}

	/** Moves the menu's selection to the entry showing texts[text] and chooses it. */
	static void choose(int text) throws Exception {
		int index = -1;
		// If several entries show the same text, the last one is chosen.
		for (int i = 0; i < GameCanvas.menuItems.length; i++) {
			if (GameCanvas.menuItems[i] == text) {
				index = i;
			}
		}
		if (index < 0) {
			throw new AssertionError("the menu has no entry " + text);
		}
		// The selection moves one row per key. Each move is waited for, because the game's loop
		// handles the key.
		while (GameCanvas.selectedRow != index) {
			final int from = GameCanvas.selectedRow;
			key(from < index ? DOWN : UP);
			waitFor("the selection to move", () -> GameCanvas.selectedRow != from);
		}
		key(FIRE);
	}

	/** The text of the dialog that is open, or null. */
	static String dialog() throws Exception {
		Menu menu = canvas.menu;
		return menu == null ? null : new String((char[]) get(menu, "text"));
	}

	/** Takes the thrown bodies off the field. */
	static void clearBodies() throws Exception {
		Actor[] bodies = (Actor[]) get("bodies");
		for (int i = 0; i < bodies.length; i++) {
			bodies[i].remove();
		}
	}

	static boolean flying() throws Exception {
		Actor[] bodies = (Actor[]) get("bodies");
		for (int i = 0; i < bodies.length; i++) {
			if (bodies[i].active) {
				return true;
			}
		}
		return false;
	}

	/** Loses every life left but one, then the last, with bodies that fall off the bottom. */
	static void loseLastLife() throws Exception {
		clearBodies();
		// With one life left, the single fall below takes the last one.
		GameCanvas.attemptsLeft = 1;
		// 40 pixels below the bottom edge, so the first physics step finds the body out.
		Actor body = body(120, Display.height + 40);
		call("updateBodyPhysics", body.points, body);
	}

	static void waitFor(String what, Condition condition) throws Exception {
		// Polls every 20 ms and gives up after 60 seconds.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static void key(int code) throws InterruptedException {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		// The pause gives the game loop time to take one key before the next arrives.
		Thread.sleep(120);
	}

	/** A body of level 0 standing with its trunk centred on (x, y) pixels. */
	static Actor body(int x, int y) throws Exception {
		Actor body = (Actor) call("createShape", 0, 0, 0);
		// Pixels shifted by 8 become the 24.8 fixed point that Vertex uses.
		body.spawn(x << 8, y << 8, 0, GameCanvas.trunkWidths, GameCanvas.trunkHeights, GameCanvas.armLengths, GameCanvas.legLengths, GameCanvas.palette, 0);
		body.active = true;
		return body;
	}

	static int centreX(Actor body) {
		Vertex[] p = body.points;
		// The mean of points 1, 2, 4 and 5, in 24.8. The shift by 2 divides the sum by four.
		return (p[1].x + p[2].x + p[4].x + p[5].x) >> 2;
	}

	static int centreY(Actor body) {
		Vertex[] p = body.points;
		return (p[1].y + p[2].y + p[4].y + p[5].y) >> 2;
	}

	static Object call(String name, Object... args) throws Exception {
		for (Method m : GameCanvas.class.getDeclaredMethods()) {
			// The first method with that name and parameter count wins. Overloads with equal
			// counts cannot be told apart.
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(canvas, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object get(String name) throws Exception {
		return get(canvas, name);
	}

	static Object get(Object owner, String name) throws Exception {
		// Only fields declared on the owner's own class are found, not inherited ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
