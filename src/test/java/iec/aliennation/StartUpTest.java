/*
 * Drives a full start-up and checks it from the menu's internal state. The menu state moves from
 * 21 to 22 on its own. A soft key then sets the music volume: right gives 0 and left gives 2.
 * Nothing is saved between runs, since topScore starts null.
 */
package iec.aliennation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class StartUpTest {

	@Test
	public void logosThenSoundPromptThenMenu() throws Exception {
		final Game game = Game.start();
		assertEquals(21, game.menuState());
		Game.waitFor("the second logo", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return game.menuState() == 22;
			}
		});
		game.toMenu(Game.SOFT_RIGHT);
		assertEquals(false, Game.get(game.menu(), "introVisible"));
		assertEquals("music off", 0, Game.getInt(game.menu(), "volumeLevel"));
		assertNull("no best score on a fresh record store", Game.get(game.menu(), "topScore"));
		game.stop();

		// Starting again after stop gives a new menu object, so no state carries over from the
		// first game.
		Game other = Game.start();
		other.toMenu(Game.SOFT_LEFT);
		assertEquals(false, Game.get(other.menu(), "introVisible"));
		assertEquals("music on", 2, Game.getInt(other.menu(), "volumeLevel"));
		assertTrue(other.menu() != game.menu());
		other.stop();
	}
}
