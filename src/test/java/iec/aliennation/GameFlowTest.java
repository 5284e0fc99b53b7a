/*
 * Plays whole games on the emulated phone, each test with a fresh game that is stopped after it.
 * The tests cover rows rising and the move to the next level, game over and the results, the best
 * score kept in a record store across two starts, skipping the results, playing again or going to
 * the menu, hiding the app, the landscape notice and the right soft key's print of the board.
 * Timers and scores are written straight into the board to reach an event at once. Each test then
 * polls the board's fields until the game's own thread has acted.
 */
package iec.aliennation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameFlowTest {

	private static final String FILL = Game.FILL;

	/**
	 * Set by play or by Game.start in each test, and stopped after it.
	 */
	private Game game;

	@After
	public void stop() throws Exception {
		game.stop();
	}

	private void play(String... args) throws Exception {
		// Answers the sound prompt, starts play, then holds off every timed event for a minute so
		// only what a test triggers happens.
		game = Game.playing(args);
		game.calm();
	}

	private String text(String name) throws Exception {
		return (String) Game.get(game.board(), name);
	}

	/** A score, then a column at the top when the next row rises: the board is cleared, then the results. */
	private void gameOver(int score) throws Exception {
		game.calm();
		// Fifteen strings fill all fifteen rows. Row 0 has an alien at column 4, so the board is
		// full up to its top row when the next row rises.
		game.layout("....1", FILL, FILL, FILL, FILL, FILL, FILL, FILL, FILL, FILL, FILL, FILL, FILL, FILL, FILL);
		Game.set(game.board(), "sessionScore", score);
		// The score's text is a separate field from the score, so both are set for the results to
		// show the same value.
		Game.set(game.board(), "scoreText", String.valueOf(score));
		// The last rise is moved eleven seconds back so that the next row rises on the loop's next
		// update, which ends the game.
		Game.set(game.board(), "lastScrollTime", System.currentTimeMillis() - 11000);
		Game.waitFor("game over", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// State 4 is game over and state 5 is the results, which follow it.
				return game.gameState() == 4;
			}
		});
		Game.waitFor("the results", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return game.gameState() == 5;
			}
		});
	}

	private void waitForTotal(final String total) throws Exception {
		Game.waitFor("the total " + total, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The results are done counting when the total reads the score, the score's text
				// reads "0" and a best score text is set.
				return text("totalText").equals(total) && text("scoreText").equals("0") && text("bestScoreText") != null;
			}
		});
	}

	@Test
	public void rowsRiseAndAScorePastTheLevelMovesToTheNext() throws Exception {
		play();
		// Row 11 is "1.1" with rows 12 to 14 filled under it. After one rise each row moves up
		// one: the 1 reaches (10,0), (13,0) holds the 5 from row 14, and row 14 is a new row with
		// an alien in each of its 19 columns.
		game.layout("1.1", FILL, FILL, FILL);
		Game.set(game.board(), "lastScrollTime", System.currentTimeMillis() - 11000);
		game.waitForCell(10, 0, 1);
		assertEquals(5, game.cells()[13][0]);
		for (int c = 0; c < 19; c++) {
			assertTrue("a new row at the bottom", game.cells()[14][c] != 0);
		}
		game.calm();
		// A score of 1990, then a pair, which the test expects to pass the first level's score and
		// move to level 2.
		Game.set(game.board(), "sessionScore", 1990);
		game.tapCell(10, 0);
		game.tapCell(10, 2);
		Game.waitFor("level 2", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return text("levelText").equals("2");
			}
		});
		assertTrue("its banner", (Boolean) Game.get(game.board(), "bannerShown"));
		assertEquals("its aliens", 5, ((int[]) Game.get(game.board(), "pieceTypes")).length);
		assertEquals("its speed", 90, Game.getInt(game.board(), "refreshTime"));
		assertTrue("the time bonus", Game.getInt(game.board(), "timeBonus") > 0);
	}

	@Test
	public void gameOverCountsTheTotalAndKeepsTheBestScoreForTheNextStart() throws Exception {
		// Deletes the record store file left by an earlier run, so that the first start has no top
		// score.
		new File(System.getProperty("user.home"), ".microemulator/suite-null/octopusBarrier_rms.rs").delete();
		// With the file record store the scores are kept on disk, so the second start can read
		// them back.
		play("--rms", "file", "--resizableDevice", "360", "640");
		assertNull(Game.get(game.menu(), "topScore"));
		gameOver(1500);
		// All 19 x 15 = 285 cells are empty: the board is cleared before the results.
		assertEquals("the remaining aliens are cleared", 19 * 15, game.count(0));
		assertEquals("saved when there was none", "1500", Game.get(game.menu(), "topScore"));
		waitForTotal("1500");
		assertEquals("1500", text("bestScoreText"));
		// Stopped here because the next line replaces the game; the game from the second start is
		// stopped after the test.
		game.stop();

		play("--rms", "file", "--resizableDevice", "360", "640");
		assertEquals("read back", "1500", Game.get(game.menu(), "topScore"));
		// 900 is below the stored 1500, so the top score and the best score text keep 1500.
		gameOver(900);
		waitForTotal("900");
		assertEquals("not beaten", "1500", Game.get(game.menu(), "topScore"));
		assertEquals("1500", text("bestScoreText"));
		SaveStore store = new SaveStore();
		// The store, read outside the game, holds 1500 as its first entry.
		assertEquals("1500", store.readAll("octopusBarrier_rms")[0]);
		store.close();
	}

	@Test
	public void resultsSkipOnAKeyOrATapThenPlayAgainOrGoToTheMenu() throws Exception {
		play();
		Object board = game.board();
		gameOver(99999990);
		// Fire is pressed during the results; waitForTotal then waits for the total, the score's
		// text "0" and the best score text.
		game.key(Game.FIRE);
		waitForTotal("99999990");
		// The right soft key plays again on the same board object, in state 1 with the score's
		// text back at "0"; startGame then goes on past the level banner.
		game.key(Game.SOFT_RIGHT);
		assertSame(board, game.board());
		assertEquals("a new game", 1, game.gameState());
		assertEquals("0", text("scoreText"));
		game.startGame();

		gameOver(99999999);
		// 99999999 beats the 99999990 before it, and the menu holds the new top score right after
		// game over.
		assertEquals("beaten", "99999999", Game.get(game.menu(), "topScore"));
		// A tap in the middle of the 360 x 640 screen also skips the results.
		game.tap(180, 300);
		waitForTotal("99999999");
		// The left soft key goes to the menu through the loading screen, state 12, and the board
		// field becomes null.
		game.key(Game.SOFT_LEFT);
		assertEquals("the loading screen", 12, game.canvasState());
		Game.waitFor("the board to go", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return game.board() == null;
			}
		});
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		// The volume level stays at 2 when the app is hidden and shown during the loading screen.
		assertEquals("hidden and shown while it loads the menu", 2, Game.getInt(game.menu(), "volumeLevel"));
		game.waitForMenu();
		assertNull(game.board());
	}

	@Test
	public void hidingTheGameStopsPlayAndItsReturnShowsThePauseMenu() throws Exception {
		play();
		// Hiding the app during play moves the board to state 3, the pause menu, and sets
		// pauseStart.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(3, game.gameState());
		assertTrue(Game.getInt(game.board(), "pauseStart") != 0);
		MIDletBridge.getMIDletAccess().startApp();
		assertEquals("the pause menu", 3, game.gameState());
		// The left soft key in the pause menu goes back to play, state 0.
		game.key(Game.SOFT_LEFT);
		assertEquals(0, game.gameState());
	}

	@Test
	public void landscapeShowsTheNoticeAndIgnoresKeys() throws Exception {
		// A 640 x 360 screen, wider than it is tall.
		game = Game.start("--resizableDevice", "640", "360");
		Game.waitFor("the notice", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return (Boolean) Game.get(game.canvas(), "wrongOrientation");
			}
		});
		// Menu state 0 is the one in which the sound prompt is shown, so the key would reach the
		// prompt if the notice let it through.
		Game.set(game.menu(), "state", 0);
		game.key(Game.SOFT_LEFT);
		assertTrue("the sound prompt did not take the key", (Boolean) Game.get(game.menu(), "introVisible"));

		// its last line centred: as the same font draws it alone in the middle of a black line
		Font font = (Font) game.staticField("GameConfig", "smallFont");
		String line = "change to vertical screen mode.";
		final int height = font.getHeight();
		// The notice is taken as six lines of the small font, centred in the 360 pixel height, and
		// the line checked starts four lines down. For a font 16 pixels high: (360 - 96) / 2 =
		// 132, plus 64, gives 196.
		final int y = (360 - height * 6) / 2 + (height << 2);
		Image expected = Image.createImage(640, height);
		Graphics g = expected.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 640, height);
		g.setColor(0xFFFFFF);
		g.setFont(font);
		// Draws the line alone in white on black, centred in the 640 pixels: (640 - width) / 2.
		g.drawString(line, (640 - font.stringWidth(line)) / 2, 0, 0);
		final int[] centred = new int[640 * height];
		expected.getRGB(centred, 0, 640, 0, 0, 640, height);
		Game.waitFor("the last line centred", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				int[] shown = new int[centred.length];
				((Image) Game.get(game.canvas(), "offscreenBuffer")).getRGB(shown, 0, 640, 0, y, 640, height);
				return Arrays.equals(centred, shown);
			}
		});
	}

	@Test
	public void rightSoftKeyPrintsTheBoard() throws Exception {
		play();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is caught as UTF-8 while the keys are pressed and put back in the
		// finally block, so a failing key press leaves output as it was.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			game.key(Game.SOFT_RIGHT);
			game.key(Game.SOFT_RIGHT);
		} finally {
			System.setOut(out);
		}
		String dump = printed.toString("UTF-8");
		// The dump is cut from its marker text to "selectData" and split on each '{': one piece
		// before the first brace and one for each of the 15 rows.
		String[] rows = dump.substring(dump.indexOf("最后的"), dump.indexOf("selectData")).split("\\{");
		assertEquals(1 + 15, rows.length);
		// With spaces removed, the last piece starts with the bottom row's first cell, the one at
		// (14,0).
		assertTrue(rows[15].replace(" ", "").startsWith("," + game.cells()[14][0] + ","));
		// After the two presses the board's debugDump flag reads false again.
		assertFalse((Boolean) Game.get(game.board(), "debugDump"));
	}
}
