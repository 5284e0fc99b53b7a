/*
 * Plays on the board with keys and touch: the start and first rows, pairs by keys and by taps,
 * chains by dragging, how a path is drawn, the UFO and the super combo, bombs, UFO sweeps, timed
 * aliens and locks. Each test starts at a fresh menu. play() begins play and holds off all timed
 * events, so only what a test triggers happens. Cells are laid out through Game.layout and the
 * board's fields are polled until its own thread has acted.
 */
package iec.aliennation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class PlayingTest {

	private static final String FILL = Game.FILL;

	private Game game;

	@Before
	public void start() throws Exception {
		game = Game.start();
		game.toMenu(Game.SOFT_LEFT);
	}

	@After
	public void stop() throws Exception {
		game.stop();
	}

	private void play() throws Exception {
		game.startGame();
		game.calm();
	}

	private int selected() throws Exception {
		// Packs the selection as row * 100 + column: 1102 is row 11, column 2, and -101 is row -1,
		// column -1, no selection.
		return Game.getInt(game.board(), "selectedRow") * 100 + Game.getInt(game.board(), "selectedCol");
	}

	@Test
	public void startLoadsTheGameShowsTheLevelThenPlaysOnFourFullRows() throws Exception {
		game.key(Game.FIRE);
		// Fire on Start shows the loading screen, state 12, and then the canvas turns to play with
		// the level banner, game state 1.
		assertEquals("the loading screen", 12, game.canvasState());
		Game.waitFor("the level banner", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return game.canvasState() == 1;
			}
		});
		assertEquals("the level banner", 1, game.gameState());
		Object board = game.board();
		assertNotNull(Game.get(board, "spriteSheet"));
		assertNotNull(Game.get(board, "totalFont"));
		assertNotNull(Game.get(board, "lockPiecesImage"));
		assertNotNull(game.staticField("PathBuilder", "bombImage"));
		assertNull("the menu's images are freed", Game.get(game.menu(), "mainBackground"));
		assertNull(Game.get(game.menu(), "musicIcon"));
		int[][] cells = game.cells();
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				// Of the 15 rows, rows 11 to 14 are full and all the rows above are empty.
				assertEquals(r >= 11, cells[r][c] != 0);
			}
		}
		// startGame's Fire goes past the banner and waits for play.
		game.startGame();
	}

	@Test
	public void pairByKeys() throws Exception {
		play();
		game.layout("1.2.1", FILL, FILL, FILL);
		for (int i = 0; i < 3; i++) {
			// Three UPs bring the cursor to row 11, column 0, as 1100 shows.
			game.key(Game.UP);
		}
		game.key(Game.FIRE);
		assertEquals(1100, selected());
		game.key(Game.RIGHT);
		game.key(Game.FIRE);
		// One RIGHT lands on column 2, the 2, and Fire on another kind moves the selection there.
		assertEquals("another kind takes the selection", 1102, selected());
		game.key(Game.FIRE);
		assertEquals("fire again drops it", -101, selected());
		game.key(Game.LEFT);
		game.key(Game.FIRE);
		game.key(Game.RIGHT);
		game.key(Game.RIGHT);
		// The 2 at (11,2) blocks the straight line, so the 1s at columns 0 and 4 pair by a path
		// round it, and the 2 stays.
		game.key(Game.FIRE);
		game.waitForCell(11, 0, 0);
		game.waitForCell(11, 4, 0);
		assertEquals(2, game.cells()[11][2]);
		Game.waitFor("the score to count up", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Object score = Game.get(game.board(), "scoreText");
				// Waits until the score's text has left "0" and matches the score.
				return !score.equals("0") && score.equals(String.valueOf(Game.get(game.board(), "sessionScore")));
			}
		});
	}

	@Test
	public void pairByTouchThenDragJoinsTheChain() throws Exception {
		play();
		game.layout("1.1.12", FILL, FILL, FILL);
		// Row 11 is 1 . 1 . 1 2: the taps pair columns 0 and 2, and a cell at 0 or below is empty
		// or vanishing.
		game.tapCell(11, 0);
		assertEquals(1100, selected());
		game.tapCell(11, 2);
		assertTrue(game.cells()[11][0] <= 0 && game.cells()[11][2] <= 0);
		game.press(game.cellX(3), game.cellY(11));
		game.drag(game.cellX(4), game.cellY(11));
		game.drag(game.cellX(5), game.cellY(11));
		// The drag starts on the 1 at column 3 and crosses the 1 at column 4, which joins the
		// chain, and the 2 at column 5, which does not.
		game.release(game.cellX(5), game.cellY(11));
		assertTrue("joined", game.cells()[11][4] <= 0);
		assertEquals("another kind is not", 2, game.cells()[11][5]);
		assertEquals("1", Game.get(game.board(), "comboText"));
	}

	/** The host's graphics on an image of the screen, noting each image drawn: the image, its x and y, and its clip's y. */
	private static class Recorder extends J2SEDisplayGraphics {
		final Vector<Object[]> draws = new Vector<Object[]>();

		Recorder() {
			super(screen(), null);
		}

		private static Graphics2D screen() {
			Graphics2D g = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB).createGraphics();
			// A clip over the whole 360 x 640 screen, so a link's clip is whatever the board
			// itself sets.
			g.setClip(0, 0, 360, 640);
			return g;
		}

		@Override
		public void drawImage(Image image, int x, int y, int anchor) {
			// Noted before the draw, with the clip in force at the call.
			draws.add(new Object[] { image, x, y, getClipY() });
			super.drawImage(image, x, y, anchor);
		}
	}

	@Test
	public void aPathDownAlongAndUpIsDrawnOnItsColumnsWithEachLinkInItsClip() throws Exception {
		play();
		Object board = game.board();
		// Sleeps so the frame in progress ends before the test draws the board itself.
		Game.set(game.canvas(), "state", (byte) 2); // the loop no longer updates or draws the board
		Thread.sleep(200);
		Vector<Object> lines = (Vector<Object>) Game.get(board, "lines");
		lines.removeAllElements();
		// A path down column 3 from row 8 to row 12, along row 12 to column 6, then up to row 8.
		lines.addElement(new int[][] { { 8, 3, 0 }, { 12, 3 }, { 12, 6 }, { 8, 6 } });
		Recorder g = new Recorder();
		Game.call(board, "drawPlayfield", g);
		Image[] links = (Image[]) Game.get(board, "linkImages");
		int vertical = 0;
		for (Object[] draw : g.draws) {
			if (draw[0] == links[2]) {
				vertical++;
				// A vertical link's x plus half a link's width has to land on the centre of column
				// 3 or column 6.
				int x = (Integer) draw[1] + links[0].getWidth() / 2;
				assertTrue("on a column's centre: " + x, x == game.cellX(3) || x == game.cellX(6));
			} else if (draw[0] == links[1]) {
				assertEquals("a link drawn where its clip is", draw[3], draw[2]);
			}
		}
		assertTrue(vertical > 0);
	}

	@Test
	public void chainsPutAUfoThenStartTheSuperCombo() throws Exception {
		play();
		// Row 11 gets 1s in columns 0 to 5, a 3 in column 6 and 5s on to column 18; the 20th
		// character is past the last column and is not read.
		game.layout("11111135555555555555", FILL, FILL, FILL);
		Game.waitFor("the super combo to be ready", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Waits until comboTicks is past 20, which the test takes as the super combo being
				// ready.
				return Game.getInt(game.board(), "comboTicks") > 20;
			}
		});
		game.tapCell(11, 0);
		game.tapCell(11, 1);
		game.press(game.cellX(1), game.cellY(11));
		game.drag(game.cellX(2), game.cellY(11));
		assertEquals(0, game.count(99));
		game.drag(game.cellX(3), game.cellY(11));
		// The pair and then a drag from column 1 to column 3 make a chain of 2, which puts one UFO
		// on the board, either waiting (99) or at work (199).
		assertEquals("a chain of 2 puts a UFO", 1, game.count(99) + game.count(199));
		assertEquals("2", Game.get(game.board(), "comboText"));
		game.drag(game.cellX(4), game.cellY(11));
		assertEquals(0, Game.getInt(game.board(), "forcedPiece"));
		game.drag(game.cellX(5), game.cellY(11));
		// Dragging on to column 5 makes a chain of 4, which sets forcedPiece to 1.
		assertEquals("a chain of 4 starts the super combo", 1, Game.getInt(game.board(), "forcedPiece"));
		game.drag(game.cellX(6), game.cellY(11));
		game.release(game.cellX(6), game.cellY(11));
		// Column 6 holds a 3, yet it joins the chain of 1s and the combo reaches 5.
		assertEquals("in which any aliens pair", "5", Game.get(game.board(), "comboText"));
		assertTrue(game.cells()[11][6] <= 0);
	}

	@Test
	public void bombsAppearBesideAliensAndBlastTheirSquare() throws Exception {
		play();
		game.layout("1.1", FILL, FILL, FILL);
		// The last special event is moved nine seconds back, so the loop puts a bomb down at once.
		Game.set(game.board(), "lastSpecialTime", System.currentTimeMillis() - 9000);
		Game.waitFor("a bomb", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return game.count(98) == 1;
			}
		});
		// The second entry of bombTimers is the bomb's cell, as a row and column.
		int[] at = (int[]) ((Vector<?>) Game.get(game.board(), "bombTimers")).elementAt(1);
		int[][] cells = game.cells();
		assertEquals(98, cells[at[0]][at[1]]);
		// With 1s at (11,0) and (11,2), the empty cells beside an alien are (10,0), (10,2) and the
		// cells of row 11 other than columns 0 and 2.
		assertTrue("next to an alien", at[0] == 10 && (at[1] == 0 || at[1] == 2) || at[0] == 11 && at[1] != 0 && at[1] != 2);
		// Another bomb is held off for a minute so it cannot change the blast check.
		Game.set(game.board(), "lastSpecialTime", System.currentTimeMillis() + 60000);

		// The pair of 1s sets off the bomb between them: the bomb's cell and row 12's columns 0 to
		// 2 are cleared, while (12,3) and (13,1) keep their 5s.
		game.layout("1B1", FILL, FILL, FILL);
		game.tapCell(11, 0);
		game.tapCell(11, 2);
		game.waitForCell(11, 1, 0);
		game.waitForCell(12, 0, 0);
		game.waitForCell(12, 1, 0);
		game.waitForCell(12, 2, 0);
		assertEquals("outside the blast", 5, game.cells()[12][3]);
		assertEquals(5, game.cells()[13][1]);
	}

	@Test
	public void aUfoBesideAPairSweepsDownItsColumn() throws Exception {
		play();
		// The pair's neighbour is the UFO at (11,1): rows 12 to 14 of column 1 are cleared, the 5s
		// in columns 0 and 2 stay, and then the UFO's own cell is cleared.
		game.layout("1U1", FILL, FILL, FILL);
		game.tapCell(11, 0);
		game.tapCell(11, 2);
		for (int r = 12; r < 15; r++) {
			game.waitForCell(r, 1, 0);
			assertEquals(5, game.cells()[r][0]);
			assertEquals(5, game.cells()[r][2]);
		}
		game.waitForCell(11, 1, 0);
	}

	@Test
	public void timedAliensChangeKindAndCountdownsTurnIntoLocksThatPairsOpen() throws Exception {
		play();
		game.layout("..3", FILL, FILL, FILL);
		// The next spawn is moved nine seconds back, so the loop makes a timed alien, a value
		// above 100000 and below 200000, somewhere in rows 11 to 14.
		Game.set(game.board(), "nextSpawnTime", System.currentTimeMillis() - 9000);
		Game.waitFor("a timed alien", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				int[][] cells = game.cells();
				for (int r = 11; r < 15; r++) {
					for (int c = 0; c < 19; c++) {
						if (cells[r][c] > 100000 && cells[r][c] < 200000) {
							return true;
						}
					}
				}
				return false;
			}
		});
		Game.set(game.board(), "nextSpawnTime", 0L);
		// Spawns stop and (11,2) is made a timed alien of kind 3, which turns into a plain alien
		// of kind 1 to 20 other than 3.
		game.cells()[11][2] = 100000 + 3;
		Game.waitFor("a new kind", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				int cell = game.cells()[11][2];
				return cell > 0 && cell <= 20 && cell != 3;
			}
		});

		game.layout("1.1", FILL, FILL, FILL);
		// A countdown cell between the two 1s turns into the lock 2000000 + 2; pairing the 1s
		// around it opens the lock back to a plain 2.
		game.cells()[11][1] = 1000000 + 170 * 1000 + 2;
		game.waitForCell(11, 1, 2000000 + 2);
		game.tapCell(11, 0);
		game.tapCell(11, 2);
		game.waitForCell(11, 1, 2);
	}
}
