package iec.aliennation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

public class PauseMenuTest {

	private Game game;

	@After
	public void stop() throws Exception {
		game.stop();
	}

	@Test
	public void helpShowsTheInstructionsAndReturnsToThePausedGame() throws Exception {
		game = Game.start();
		game.toMenu(Game.SOFT_LEFT);
		game.startGame();
		Object board = game.board();
		game.pause();
		game.key(Game.DOWN);
		game.key(Game.DOWN);
		game.key(Game.FIRE);
		assertEquals(0, game.canvasState());
		assertEquals("help", 3, game.menuState());
		Object dialog = Game.get(game.menu(), "dialog");
		assertNotNull("the instructions are shown", dialog);
		game.key(Game.DOWN);
		game.key(Game.DOWN);
		game.key(Game.UP);
		Thread.sleep(200);
		assertNotNull("the game's thread runs", Game.loop());
		assertSame(dialog, Game.get(game.menu(), "dialog"));
		game.key(Game.SOFT_LEFT);
		assertEquals(1, game.canvasState());
		assertSame(board, game.board());
		assertEquals("the pause menu again", 3, game.gameState());
	}
}
