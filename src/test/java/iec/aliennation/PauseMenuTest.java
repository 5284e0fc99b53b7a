/*
 * Pauses a running game and works its pause menu: Help shown over the paused game, Settings,
 * restart and the way out to the main menu, and the move of every timer by the length of the pause
 * on resume. Each test starts its own game and stops it afterwards. Items are picked by keys, or
 * by taps at ITEM_Y plus a number of ITEM_STEPs.
 */
package iec.aliennation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class PauseMenuTest {

	// the pause menu's first item and the step to the next, on 360 x 640
	static final int ITEM_Y = 180, ITEM_STEP = 80;

	private Game game;

	@After
	public void stop() throws Exception {
		game.stop();
	}

	@Test
	public void helpShowsTheInstructionsAndReturnsToThePausedGame() throws Exception {
		game = Game.playing();
		Object board = game.board();
		game.pause();
		game.key(Game.DOWN);
		game.key(Game.DOWN);
		// Two steps down and Fire open the third item, Help, on the menu's screen, canvas state 0.
		game.key(Game.FIRE);
		assertEquals(0, game.canvasState());
		assertEquals("help", 3, game.menuState());
		Object dialog = Game.get(game.menu(), "dialog");
		assertNotNull("the instructions are shown", dialog);
		game.key(Game.DOWN);
		game.key(Game.DOWN);
		// Keys scroll the help text. The game's thread keeps running, and the same dialog stays
		// open.
		game.key(Game.UP);
		Thread.sleep(200);
		assertNotNull("the game's thread runs", Game.loop());
		assertSame(dialog, Game.get(game.menu(), "dialog"));
		// The left soft key closes Help and goes back to the same board, still in the pause menu.
		game.key(Game.SOFT_LEFT);
		assertEquals(1, game.canvasState());
		assertSame(board, game.board());
		assertEquals("the pause menu again", 3, game.gameState());
	}

	@Test
	public void resumeMovesEveryTimerOnByThePause() throws Exception {
		game = Game.playing();
		game.pause();
		Object board = game.board();
		long now = System.currentTimeMillis();
		// Every timer is set to now and the pause is made to have begun 30 seconds ago.
		String[] timers = { "selectStart", "lastScrollTime", "startTime", "lastSpecialTime", "nextSpawnTime", "stoneChangeTime", "comboStartTime" };
		for (String timer : timers) {
			Game.set(board, timer, now);
		}
		Vector<Object> spawns = (Vector<Object>) Game.get(board, "bombTimers");
		spawns.addElement(new Long(now));
		// bombTimers holds a time, then a cell as a row and column pair, as the bomb test in
		// PlayingTest reads it; the time is the entry expected to move.
		spawns.addElement(new int[] { -1, -1 });
		Game.set(board, "pauseStart", now - 30000);
		game.key(Game.SOFT_LEFT);
		assertEquals(0, game.gameState());
		for (String timer : timers) {
			long moved = ((Long) Game.get(board, timer)).longValue() - now;
			// Each timer should move by the pause's length: at least 30000 ms, and under 32000 to
			// allow for the time the resume takes.
			assertTrue(timer + " moved on by " + moved, moved >= 30000 && moved < 32000);
		}
		assertTrue(((Long) spawns.elementAt(0)).longValue() - now >= 30000);
	}

	@Test
	public void settingsRestartAndExitToTheMenuByTouchAndKeys() throws Exception {
		game = Game.playing();
		Object board = game.board();
		game.pause();
		// A tap one step below the first item opens Settings on the menu's screen.
		game.tap(180, ITEM_Y + ITEM_STEP);
		assertEquals("settings", 2, game.menuState());
		assertEquals(0, game.canvasState());
		game.key(Game.RIGHT);
		game.key(Game.FIRE);
		// RIGHT raises the level from 2 to 3; Fire keeps it and goes back to the paused game.
		assertEquals(3, Game.getInt(game.menu(), "volumeLevel"));
		assertEquals("back to the paused game", 1, game.canvasState());
		assertEquals(3, game.gameState());

		// A score is set so that the restart can be seen to put the score's text back to "0".
		Game.set(board, "sessionScore", 700);
		Game.set(board, "scoreText", "700");
		game.key(Game.UP);
		// The cursor is still on Settings, so one step up reaches the first item, which restarts
		// the game in state 1.
		game.key(Game.FIRE);
		assertEquals("restarted", 1, game.gameState());
		assertEquals("0", Game.get(board, "scoreText"));
		game.startGame();

		game.pause();
		// A tap three steps below the first item goes to the main menu through the loading screen,
		// and that menu loads its images again.
		game.tap(180, ITEM_Y + 3 * ITEM_STEP);
		assertEquals("the loading screen", 12, game.canvasState());
		game.waitForMenu();
		assertNotNull("the menu's images are back", Game.get(game.menu(), "mainBackground"));
		game.startGame();
		// Start from that menu makes a new board object.
		assertNotSame("a new game", board, game.board());
	}
}
