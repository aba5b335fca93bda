package game;

/**
 * The screen size the game's layout is drawn for.
 */
public final class Display {
	/**
	 * Layout code uses these constants, not the real canvas size.
	 */
	public static final int width  = 240;
	public static final int height = 320;
}
