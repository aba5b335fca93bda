package game;

/**
 * One point of a thrown body, in 24.8 fixed point. The velocity is the distance from the
 * previous position (Verlet); dx and dy hold a push that the next step adds once. Pushes are
 * given in 1/16 pixel per step, toward smaller x and y: a positive push moves the point left or up.
 */
public final class Vertex {
	/**
	 * Positions are in 1/256 pixel: a point at pixel 3 holds x = 768.
	 */
	public int     x, y;
	public int     prevX, prevY;
	public int     dx, dy;
	/** True while the point takes part in the physics step; false while the bird carries it. */
	public boolean pinned = true;

	public Vertex(int index, int x, int y) {
		this.x = prevX = x;
		this.y = prevY = y;
	}

	public void moveX(int push) {
		// Shifting by 4 turns 1/16 pixel into 1/256 pixel, so moveX(3) subtracts 48 and the point
		// moves three sixteenths of a pixel left.
		dx -= push << 4;
	}

	public void moveY(int push) {
		dy -= push << 4;
	}

	/**
	 * Carries the point sideways by step, with no speed of its own.
	 */
	public void pinTo(int step) {
		x += step;
		// Matching prevX to x leaves no sideways velocity for the next step.
		prevX = x;
	}
}
