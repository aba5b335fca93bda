package game;

import javax.microedition.lcdui.Graphics;

/**
 * A thrown body: eight vertices in 24.8 fixed point joined by ten edges, moved by Verlet steps.
 * Vertices 1, 2, 4 and 5 are the trunk (shoulders and hips), 0 and 3 the arms, 6 and 7 the legs.
 */
public final class Actor {
	/** Fall speed added to every free vertex each step, in 24.8 fixed point. */
	private static final int GRAVITY     = 112;
	/** How long a dead body stays on the bottom edge before it goes, in ms. */
	private static final int REMOVE_TIME = 1000;

	public boolean  active;
	public boolean  visible;
	public int      pinIndex = -1;
	public byte     kind;
	public Vertex[] points;
	public Edge[]   edges;

	private boolean alive;
	private int     deadTime;
	private int     radius;
	private int[]   palette;
	private int     colour;

	/**
	 * points and edges must be set before spawn is called; spawn and draw index points 0 to 7.
	 */
	public Actor(int kind, int id) {
		this.kind = (byte) kind;
	}

	/**
	 * Sine of a game angle, times 1024. Game angles are screen bearings: Vertex pushes go toward
	 * smaller x and y, so a push of (-sin a, -cos a) heads at a degrees clockwise from the right
	 * on a screen whose y grows downward, and 270 is straight up; sin and cos here are those of
	 * (90 - a).
	 */
	public static int sin(int angle) {
		// Adding 0.5 before floor rounds to the nearest whole number: sin(0) is sin(90 degrees),
		// so it returns 1024.
		return (int) Math.floor(Math.sin(Math.toRadians(90 - angle)) * 1024 + 0.5);
	}

	/**
	 * Cosine of a game angle, times 1024; see sin.
	 */
	public static int cos(int angle) {
		return (int) Math.floor(Math.cos(Math.toRadians(90 - angle)) * 1024 + 0.5);
	}

	/**
	 * Stands the body up with its trunk centred on (x, y). The size tables hold one entry per
	 * level and variant: trunk width, trunk height, arm length and leg length, in pixels.
	 */
	public void spawn(int x, int y, int level, int[] widths, int[] heights, int[] arms, int[] legs, int[] palette, int variant) {
		// Two entries per level, one per variant: level 1, variant 1 reads entry 3.
		int i = level * 2 + variant;
		// Shifting by 7 is half the width in 24.8 fixed point: a 20-pixel trunk gives 2560, 10
		// pixels each side of x.
		int w = widths[i] << 7;
		int h = heights[i] << 7;
		place(1, x - w, y - h);
		place(2, x + w, y - h);
		place(4, x - w, y + h);
		place(5, x + w, y + h);
		// Limbs are whole lengths (shift by 8), laid straight up from the shoulders and straight
		// down from the hips.
		place(0, x - w, y - h - (arms[i] << 8));
		place(3, x + w, y - h - (arms[i] << 8));
		place(6, x - w, y + h + (legs[i] << 8));
		place(7, x + w, y + h + (legs[i] << 8));
		// Rest lengths come from the spawn pose, so the body keeps this shape afterwards.
		for (int k = 0; k < edges.length; k++) {
			edges[k].length = distance(edges[k].a, edges[k].b);
		}
		// The larger half-extent of the trunk, in 24.8; draw uses it as the head radius.
		radius = w > h ? w : h;
		this.palette = palette;
		// Five palette entries per level and variant: entry 3 uses colours 15 to 19.
		colour = i * 5;
		pinIndex = -1;
		alive = true;
		deadTime = 0;
		visible = true;
	}

	private void place(int k, int x, int y) {
		Vertex v = points[k];
		v.x = v.prevX = x;
		v.y = v.prevY = y;
		v.dx = v.dy = 0;
		// Here pinned marks a vertex that moves. place sets it on all eight, and only pinned
		// vertices take gravity and integrate.
		v.pinned = true;
	}

	private static int distance(Vertex a, Vertex b) {
		// long because squares of 24.8 distances pass the int range beyond about 181 pixels (46341
		// units).
		long dx = b.x - a.x;
		long dy = b.y - a.y;
		return (int) Math.sqrt((double) (dx * dx + dy * dy));
	}

	public void applyGravity() {
		for (int k = 0; k < points.length; k++) {
			if (points[k].pinned) {
				points[k].dy += GRAVITY;
			}
		}
	}

	/**
	 * Moves every free vertex by its speed (the distance from its previous position) plus its
	 * pending push.
	 */
	public void integrate() {
		for (int k = 0; k < points.length; k++) {
			Vertex v = points[k];
			if (!v.pinned) {
				continue;
			}
			// Verlet step: the speed is implicit in prevX and prevY, so writing x alone also
			// changes the speed.
			int nx = v.x + (v.x - v.prevX) + v.dx;
			int ny = v.y + (v.y - v.prevY) + v.dy;
			v.prevX = v.x;
			v.prevY = v.y;
			v.x = nx;
			v.y = ny;
			// Pushes last one step only.
			v.dx = v.dy = 0;
		}
	}

	/**
	 * Pulls every edge back to its rest length; a vertex the bird carries stays where it is and
	 * the other end moves the whole way. A dead body counts down to its removal.
	 */
	public void update() {
		// Three relaxation passes; each pass can stretch edges that an earlier one fixed.
		for (int pass = 0; pass < 3; pass++) {
			for (int k = 0; k < edges.length; k++) {
				Vertex a = edges[k].a;
				Vertex b = edges[k].b;
				int d = distance(a, b);
				// Two vertices on one spot have no direction to push along, and d would divide by
				// zero.
				if (d == 0) {
					continue;
				}
				// The product of a 24.8 difference and a length error can overflow int, hence
				// long.
				int ex = (int) ((long) (b.x - a.x) * (d - edges[k].length) / d);
				int ey = (int) ((long) (b.y - a.y) * (d - edges[k].length) / d);
				if (a.pinned && b.pinned) {
					a.x += ex >> 1;
					a.y += ey >> 1;
					// b takes the rounded-off remainder, so the pair closes exactly ex: with ex 5,
					// a moves 2 and b moves 3.
					b.x -= ex - (ex >> 1);
					b.y -= ey - (ey >> 1);
				} else if (a.pinned) {
					a.x += ex;
					a.y += ey;
				} else if (b.pinned) {
					b.x -= ex;
					b.y -= ey;
				}
			}
		}
		if (!alive) {
			// 40 per call, one call per step; with REMOVE_TIME 1000 and a strict test, isDead
			// turns true after 26 calls.
			deadTime += 40;
		}
	}

	public int getRadius() {
		return radius;
	}

	public boolean isAlive() {
		return alive;
	}

	public void die() {
		alive = false;
		deadTime = 0;
	}

	public boolean isDead() {
		return !alive && deadTime > REMOVE_TIME;
	}

	public void remove() {
		active = false;
		visible = false;
	}

	/**
	 * Draws the trunk, the limbs and the head in the five palette colours of the body's level and
	 * variant: arms, trunk, left leg, right leg, head.
	 */
	public void draw(Graphics g) {
		Vertex[] p = points;
		g.setColor(palette[colour + 1]);
		// The trunk is two triangles, 1-2-5 and 1-5-4, so it must stay a convex quad to fill
		// cleanly.
		g.fillTriangle(p[1].x >> 8, p[1].y >> 8, p[2].x >> 8, p[2].y >> 8, p[5].x >> 8, p[5].y >> 8);
		g.fillTriangle(p[1].x >> 8, p[1].y >> 8, p[5].x >> 8, p[5].y >> 8, p[4].x >> 8, p[4].y >> 8);
		limb(g, palette[colour], p[1], p[0]);
		limb(g, palette[colour], p[2], p[3]);
		limb(g, palette[colour + 2], p[4], p[6]);
		limb(g, palette[colour + 3], p[5], p[7]);
		int sx = (p[1].x + p[2].x) >> 1;
		int sy = (p[1].y + p[2].y) >> 1;
		// The head sits past the shoulder midpoint by half the hips-to-shoulders vector, so it
		// follows the trunk's tilt.
		int hx = sx + ((sx - ((p[4].x + p[5].x) >> 1)) >> 1);
		int hy = sy + ((sy - ((p[4].y + p[5].y) >> 1)) >> 1);
		int r = radius >> 8;
		g.setColor(palette[colour + 4]);
		g.fillArc((hx >> 8) - r, (hy >> 8) - r, r << 1, r << 1, 0, 360);
	}

	private static void limb(Graphics g, int colour, Vertex from, Vertex to) {
		g.setColor(colour);
		g.drawLine(from.x >> 8, from.y >> 8, to.x >> 8, to.y >> 8);
		// A second line one pixel to the right makes each limb two pixels wide.
		g.drawLine((from.x >> 8) + 1, from.y >> 8, (to.x >> 8) + 1, to.y >> 8);
	}
}
