/*
 * Answers the sound prompt with music on at each start, then works the main menu from the default
 * 360 x 640 screen. The tests cover the carousel of five items by keys and taps, the volume
 * settings, the help and about text with its scrolling, and the exit prompt. The menu is read
 * through its selectedItem, volumeLevel, dialog and state fields, with state 2 to 5 meaning
 * Settings, Help, About and Exit open. One test builds a SoundPlayer on its own to set a volume
 * with no volume control.
 */
package iec.aliennation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {

	// the carousel's arrow zones and its item, and the soft keys' corners, on 360 x 640
	static final int ROW_Y = 560, LEFT_ZONE_X = 40, ITEM_X = 180, RIGHT_ZONE_X = 320;
	static final int SOFT_Y = 630, SOFT_LEFT_X = 20, SOFT_RIGHT_X = 340;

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

	private int row() throws Exception {
		return Game.getInt(game.menu(), "selectedItem");
	}

	private int volume() throws Exception {
		return Game.getInt(game.menu(), "volumeLevel");
	}

	@Test
	public void carouselMovesWrapsAndOpensItsItems() throws Exception {
		// The carousel opens on item 1, Start; from there LEFT wraps round to item 5.
		assertEquals(1, row());
		game.key(Game.LEFT);
		assertEquals("wraps from 1 to 5", 5, row());
		game.key(Game.RIGHT);
		assertEquals("wraps from 5 to 1", 1, row());
		// The number keys 6 and 4 step like RIGHT and LEFT.
		game.key(Canvas.KEY_NUM6);
		assertEquals(2, row());
		game.key(Canvas.KEY_NUM4);
		assertEquals(1, row());
		game.tap(LEFT_ZONE_X, ROW_Y);
		assertEquals(5, row());
		game.tap(RIGHT_ZONE_X, ROW_Y);
		// From item 5, two taps in the right zone go 5 to 1, then 1 to 2.
		game.tap(RIGHT_ZONE_X, ROW_Y);
		assertEquals(2, row());
		game.tap(0, ROW_Y);
		assertEquals("the screen's left edge is in the left zone", 1, row());
		game.tap(RIGHT_ZONE_X, ROW_Y);
		// One step right from item 1 reaches item 2, and a tap on the item opens it, as Fire does.
		game.tap(ITEM_X, ROW_Y);
		assertEquals("a tap on the item opens Settings", 2, game.menuState());
		game.key(Game.SOFT_LEFT);
		game.key(Game.RIGHT);
		// The left soft key closes the open item and RIGHT moves on; the 5 key opens an item like
		// Fire.
		game.key(Canvas.KEY_NUM5);
		assertEquals("Help", 3, game.menuState());
		game.key(Game.SOFT_LEFT);
		game.key(Game.RIGHT);
		game.key(Game.FIRE);
		assertEquals("About", 4, game.menuState());
		game.key(Game.SOFT_LEFT);
		game.key(Game.RIGHT);
		game.key(Game.FIRE);
		assertEquals("Exit", 5, game.menuState());
		game.key(Game.SOFT_LEFT);
		game.key(Game.RIGHT);
		// From Exit, RIGHT wraps back to item 1, Start, which startGame opens with Fire.
		game.startGame();
		assertEquals("Start", 1, game.canvasState());
	}

	@Test
	public void settingsSetTheVolumeAndKeepOrRestoreIt() throws Exception {
		game.key(Game.RIGHT);
		game.key(Game.FIRE);
		assertEquals(2, game.menuState());
		assertEquals(2, volume());
		game.key(Game.LEFT);
		game.key(Canvas.KEY_NUM4);
		// The level starts at 2; LEFT, 4 and 8 each lower it by one and it stops at 0, so the
		// third press has no effect.
		game.key(Canvas.KEY_NUM8);
		assertEquals("no lower than 0", 0, volume());
		game.key(Game.RIGHT);
		game.key(Canvas.KEY_NUM6);
		// RIGHT, 6 and 2 each raise it by one: 0 to 3. Three UPs then reach 5 and stay there, and
		// DOWN takes it to 4.
		game.key(Canvas.KEY_NUM2);
		assertEquals(3, volume());
		for (int i = 0; i < 3; i++) {
			game.key(Game.UP);
		}
		assertEquals("no higher than 5", 5, volume());
		game.key(Game.DOWN);
		assertEquals(4, volume());
		// The icons run across the screen: a tap at x 80 picks level 1 and a tap at x 300 picks
		// level 5.
		game.tap(80, 320);
		assertEquals("a tap on the first icon", 1, volume());
		game.key(Game.SOFT_LEFT);
		// The left soft key puts back the level held when Settings opened, here 2, and closes
		// Settings.
		assertEquals("the left soft key puts the old level back", 2, volume());
		assertEquals(0, game.menuState());

		// The carousel is still on item 2, so Fire reopens Settings.
		game.key(Game.FIRE);
		game.tap(300, 320);
		assertEquals("a tap on the last icon", 5, volume());
		game.tap(SOFT_RIGHT_X, SOFT_Y);
		assertEquals(0, game.menuState());
		assertEquals("the right soft key keeps it", 5, volume());
		game.key(Game.FIRE);
		// From 5, LEFT lowers the level to 4 and Fire keeps it and closes Settings.
		game.key(Game.LEFT);
		game.key(Game.FIRE);
		assertEquals("fire keeps it", 4, volume());

		game.key(Game.LEFT);
		// One step left from item 2 is Start; the menu has no music player until play begins.
		assertNull(Game.get(game.menu(), "musicPlayer"));
		game.startGame();
		assertNotNull("the music player of the game", Game.get(game.menu(), "musicPlayer"));
		assertEquals(4, volume());
	}

	@Test
	public void musicWithoutAVolumeControlLeavesTheVolumeAlone() {
		// GameConfig here is the class as the test's own loader holds it, not the running game's
		// copy. The flag is put back in the finally block, so later code in this JVM sees it as
		// before. The test passes when both setVolume calls return without an exception.
		GameConfig.soundOn = false; // an audio/mpeg player, which has no volume control in this host
		try {
			SoundPlayer music = new SoundPlayer("/alien_nation_low.mid");
			music.setVolume(80);
			music.setVolume(0);
		} finally {
			GameConfig.soundOn = true;
		}
	}

	@Test
	public void helpAndAboutShowTheirTextAndGoBack() throws Exception {
		game.key(Game.LEFT);
		// Two steps left from item 1: 5, then 4, About.
		game.key(Game.LEFT);
		game.key(Game.FIRE);
		assertEquals("About", 4, game.menuState());
		Object dialog = Game.get(game.menu(), "dialog");
		// The dialog's lines, joined, hold all of aboutText but 7 characters.
		assertEquals(new InfoText().aboutText.length(), joined(dialog).length() + 7);
		game.tap(SOFT_LEFT_X, SOFT_Y);
		assertEquals(0, game.menuState());
		// Gives the loop time to free the dialog after it closes.
		Thread.sleep(200);
		assertNull("the menu frees the text", Game.get(game.menu(), "dialog"));

		game.key(Game.LEFT);
		game.key(Game.FIRE);
		assertEquals("Help", 3, game.menuState());
		dialog = Game.get(game.menu(), "dialog");
		assertTrue(joined(dialog).startsWith("The whacky Alien Nation has landed!"));
		int max = Game.getInt(dialog, "maxScroll");
		game.key(Game.DOWN);
		game.key(Canvas.KEY_NUM8);
		// DOWN and the 8 key each scroll by 8, and the offset stops at maxScroll.
		assertEquals(Math.min(max, 16), Game.getInt(dialog, "scrollOffset"));
		game.press(100, 400);
		game.drag(100, 300);
		game.release(100, 300);
		// Dragging up by 100 pixels scrolls the text 100 further, to 116 unless maxScroll is less.
		assertEquals(Math.min(max, 116), Game.getInt(dialog, "scrollOffset"));
		game.key(Game.UP);
		game.key(Canvas.KEY_NUM2);
		// UP and the 2 key scroll back 16 and do not go below 0.
		assertEquals(Math.max(0, Math.min(max, 116) - 16), Game.getInt(dialog, "scrollOffset"));
		game.key(Game.SOFT_LEFT);
		assertEquals(0, game.menuState());
	}

	private static String joined(Object dialog) throws Exception {
		StringBuffer text = new StringBuffer();
		// The dialog keeps its text as a Vector of lines; appending them with nothing between
		// gives the text that is compared.
		for (Object line : (java.util.Vector<?>) Game.get(dialog, "lines")) {
			text.append(line);
		}
		return text.toString();
	}

	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception {
		// One step left from item 1 is Exit, which opens its prompt.
		game.key(Game.LEFT);
		game.key(Game.FIRE);
		assertEquals(5, game.menuState());
		assertTrue((Boolean) Game.get(game.menu(), "exitPrompt"));
		game.key(Game.SOFT_LEFT);
		assertEquals("cancelled", 0, game.menuState());
		assertFalse((Boolean) Game.get(game.menu(), "exitPrompt"));
		assertSame(game.midlet, MIDletBridge.getCurrentMIDlet());
		game.key(Game.FIRE);
		assertEquals(5, game.menuState());
		game.key(Game.SOFT_RIGHT);
		// After the right soft key the host's current MIDlet is no longer this one.
		assertNotSame("notifyDestroyed ended the game", game.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
