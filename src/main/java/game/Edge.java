package game;

/**
 * A stick between two vertices of a body; the physics step keeps it at its rest length.
 */
public final class Edge {
	/**
	 * length is the rest length in 24.8, set by Actor.spawn.
	 */
	public Vertex a, b;
	public int    length;

	public Edge(Vertex a, Vertex b) {
		this.a = a;
		this.b = b;
	}
}
