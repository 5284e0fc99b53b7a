/*
 * Checks the board's rules for linking two cells, for which cells can be picked and for the kind
 * each cell value falls as, by calling the board's private methods through reflection. One game is
 * started for the whole class and stopped after all its tests. Before each test the board is set
 * to state 3 and every cell is emptied, so the loop leaves the cells exactly as a test writes
 * them. The last test switches back to play to watch aliens fall.
 */
package iec.aliennation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BoardRulesTest {

	/**
	 * Shared by every test in the class: play sets both fields once and stop ends the game's
	 * thread after the last test.
	 */
	private static Game game;
	private static Object board;

	@BeforeClass
	public static void play() throws Exception {
		game = Game.playing();
		board = game.board();
	}

	@AfterClass
	public static void stop() throws Exception {
		game.stop();
	}

	/** The rules are read on a still board: in the pause state the board's update leaves it as laid out. */
	@Before
	public void still() throws Exception {
		Game.set(board, "gameState", (byte) 3);
		// With no rows given, every cell is set to 0, so each test starts on an empty board.
		game.layout();
	}

	private void put(int row, int col, int cell) throws Exception {
		// Writes into the board's own cells array, which the reflective get returns, so the board
		// sees the change at once.
		game.cells()[row][col] = cell;
	}

	private int connect(int r1, int c1, int r2, int c2) throws Exception {
		// Answers 0 when no link is found; otherwise it answers the count of points in lastPath:
		// two for a straight line, three for one turn and four for two turns.
		if (!(Boolean) Game.call(board, "tryConnect", r1, c1, r2, c2, true)) {
			return 0;
		}
		return ((int[][]) Game.get(board, "lastPath")).length;
	}

	private int[] corner(int i) throws Exception {
		// Each point of lastPath is read as a row then a column, and the tests read the -1 and 19
		// of a path outside the board from it.
		return ((int[][]) Game.get(board, "lastPath"))[i];
	}

	@Test
	public void tryConnectTakesLinesOfAtMostTwoTurnsOfTheSameKind() throws Exception {
		put(5, 2, 1);
		put(5, 8, 1);
		assertEquals("straight across", 2, connect(5, 2, 5, 8));
		put(5, 8, 2);
		// Changing one end to kind 2 leaves two different kinds, which do not link even though the
		// row between them is empty.
		assertEquals("another kind", 0, connect(5, 2, 5, 8));
		put(9, 2, 1);
		assertEquals("straight down", 2, connect(5, 2, 9, 2));

		game.layout();
		put(2, 3, 1);
		put(7, 9, 1);
		assertEquals("one turn", 3, connect(2, 3, 7, 9));
		put(2, 9, 2);
		put(7, 3, 2);
		// Kind 2 at (2,9) and (7,3) fills both one-turn corners between (2,3) and (7,9), so the
		// only link left has two turns and four points.
		assertEquals("two turns", 4, connect(2, 3, 7, 9));

		game.layout();
		put(5, 5, 1);
		put(5, 10, 1);
		put(4, 5, 2);
		put(6, 5, 2);
		put(5, 4, 2);
		put(5, 6, 2);
		// Kind 2 on all four sides of (5,5) leaves it no way out.
		assertEquals("blocked", 0, connect(5, 5, 5, 10));
	}

	@Test
	public void tryConnectGoesAroundTheTopLeftAndRightEdges() throws Exception {
		put(0, 3, 1);
		put(0, 9, 1);
		put(0, 6, 2);
		// Kind 2 at (0,6) blocks the top row, so the path leaves the board: its second point is on
		// row -1, above the top row.
		assertEquals(4, connect(0, 3, 0, 9));
		assertEquals("above the top row", -1, corner(1)[0]);

		game.layout();
		put(3, 0, 1);
		put(9, 0, 1);
		put(6, 0, 2);
		assertEquals(4, connect(3, 0, 9, 0));
		assertEquals("left of the first column", -1, corner(1)[1]);

		game.layout();
		put(3, 18, 1);
		put(9, 18, 1);
		put(6, 18, 2);
		put(3, 17, 2);
		put(9, 17, 2);
		assertEquals(4, connect(3, 18, 9, 18));
		// The first column is 0 and the last is 18, so the detour goes through column 19; the kind
		// 2 cells at (3,17) and (9,17) block the turn inwards.
		assertEquals("right of the last column", 19, corner(1)[1]);
	}

	private boolean selectable(int cell) throws Exception {
		put(0, 0, cell);
		// Every check uses cell (0,0); isSelectable reads the value just written there.
		return (Boolean) Game.call(board, "isSelectable", 0, 0);
	}

	private int kind(int cell) throws Exception {
		return (Integer) Game.call(board, "cellKind", cell);
	}

	@Test
	public void isSelectableAndCellKind() throws Exception {
		assertTrue(selectable(1));
		assertTrue(selectable(20));
		assertTrue("a timed alien", selectable(100000 + 3));
		assertTrue("counting down to a lock", selectable(1000000 + 40000 + 5));
		assertFalse(selectable(0));
		assertFalse(selectable(21));
		assertFalse("a bomb", selectable(98));
		assertFalse("a UFO", selectable(99));
		assertFalse("a lock", selectable(2000000 + 3));
		assertFalse("vanishing", selectable(-1));

		assertEquals(5, kind(1));
		assertEquals(5, kind(20));
		assertEquals(5, kind(98));
		assertEquals(5, kind(99));
		// cellKind answers 5 for 1 to 20, for 98, for 99 and for a lock; it answers 0 for an empty
		// cell; it answers -1 for 199, for negative values and for 21.
		assertEquals("a lock falls like an alien", 5, kind(2000000 + 3));
		assertEquals(0, kind(0));
		assertEquals("a UFO at work", -1, kind(199));
		assertEquals(-1, kind(-5));
		assertEquals(-1, kind(21));
	}

	@Test
	public void aliensFallIntoThePlaceOfAPair() throws Exception {
		// Back to state 0 so that the board's update runs again, with calm holding off rising rows
		// and other timed events.
		Game.set(board, "gameState", (byte) 0);
		game.calm();
		// Six strings lay out rows 9 to 14: a 4 at (9,0) and a 3 at (10,0) stand above the 1 at
		// (11,0). Pairing it with (11,2) lets the 3 fall to row 11 and the 4 to row 10, which
		// leaves row 9 empty. Column 2 has nothing above its cell, so that cell stays 0.
		game.layout("4", "3", "1.1", Game.FILL, Game.FILL, Game.FILL);
		game.tapCell(11, 0);
		game.tapCell(11, 2);
		game.waitForCell(11, 0, 3);
		game.waitForCell(10, 0, 4);
		assertEquals(0, game.cells()[9][0]);
		game.waitForCell(11, 2, 0);
	}
}
