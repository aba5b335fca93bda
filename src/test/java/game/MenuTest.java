/*
 * Drives the main and help menus by key. A list longer than its shown rows scrolls, Back returns
 * to the row and scroll a sub-menu was opened from, and a help text longer than its box scrolls
 * line by line. The tests run in name order because the second starts in the main menu where the
 * first ends.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@Test
	public void a_theMenuScrollsAndBackReturnsToTheEntryASubMenuCameFrom() throws Exception {
		Play.toMainMenu();
		for (int i = 1; i <= 5; i++) {
			final int next = i;
			Play.key(Play.DOWN);
			Play.waitFor("the selection to move down", () -> GameCanvas.selectedRow == next);
		}
		assertEquals("five rows show, so the sixth entry scrolls the list by two", 2, GameCanvas.scrollOffset);
		Play.key(Play.UP);
		Play.waitFor("the selection on Help", () -> GameCanvas.selectedRow == 4);
		assertEquals(6, GameCanvas.menuItems[GameCanvas.selectedRow]);
		Play.key(Play.FIRE);
		Play.waitFor("the help menu", () -> GameCanvas.menuMode == 4);
		// Opening a sub-menu raises the stack top from -1 to 0 and starts the selection again at
		// row 0.
		assertEquals(0, GameCanvas.menuStackTop);
		assertEquals(0, GameCanvas.selectedRow);
		Play.key(Play.BACK);
		Play.waitFor("the main menu", Play::inMainMenu);
		// Back pops that level and brings back row 4 and scroll offset 2.
		assertEquals(-1, GameCanvas.menuStackTop);
		assertEquals(4, GameCanvas.selectedRow);
		assertEquals(2, GameCanvas.scrollOffset);
	}

	@Test
	public void b_aHelpTextLongerThanItsBoxScrolls() throws Exception {
		Play.choose(6);
		Play.waitFor("the help menu", () -> GameCanvas.menuMode == 4);
		Play.choose(15);
		Play.waitFor("the help text", () -> Play.canvas.menu != null);
		Menu menu = Play.canvas.menu;
		assertEquals(GameCanvas.texts[19], new String((char[]) Play.get(menu, "text")));
		assertTrue("the text is longer than its box", ((short[][]) Play.get(menu, "lines")).length > (Integer) rows(menu));
		Play.key(Play.DOWN);
		Play.key(Play.DOWN);
		Play.waitFor("the text to scroll", () -> (Integer) Play.get(menu, "top") == 2);
		Play.key(Play.UP);
		Play.waitFor("the text to scroll back", () -> (Integer) Play.get(menu, "top") == 1);
		Play.key(Play.BACK);
		Play.waitFor("the help text to close", () -> Play.canvas.menu == null);
		assertNull(Play.canvas.menu);
		assertEquals(4, GameCanvas.menuMode);
	}

	/**
	 * Calls the menu's private rows() by reflection, and the test compares its result with the
	 * number of wrapped lines.
	 */
	private static Object rows(Menu menu) throws Exception {
		java.lang.reflect.Method rows = Menu.class.getDeclaredMethod("rows");
		rows.setAccessible(true);
		return rows.invoke(menu);
	}
}
