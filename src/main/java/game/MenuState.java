package game;

/**
 * One row of the online ranking, as the service sends it.
 */
public final class MenuState {
	/**
	 * Menu.ranking prints these in the order index, label, code, time.
	 */
	public int    index;
	public String label;
	public String code;
	public long   time;
}
