package iec.aliennation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMID in MicroEmulator's headless host, as a phone would, and drives it
 * with keys and touch. The game's classes live in MicroEmulator's class loader,
 * so its state is read by reflection.
 */
final class Game {

	/**
	 * Negative codes, handed straight to the display as the game actions and soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	final MIDlet midlet;

	private Game(MIDlet midlet) {
		this.midlet = midlet;
	}

	static Game start(String... args) throws Exception {
		// Kept so that the wait can tell the new MIDlet from the one a previous test left.
		final MIDlet old = MIDletBridge.getCurrentMIDlet();
		List<String> argv = new ArrayList<String>();
		if (args.length == 0) {
			// The 360 x 640 portrait screen that the tests' tap coordinates assume.
			args = new String[] { "--resizableDevice", "360", "640" };
		}
		argv.addAll(Arrays.asList(args));
		// The MIDlet's class name goes after the host's options.
		argv.add("iec.aliennation.GameMID");
		Headless.main(argv.toArray(new String[0]));
		waitFor("the MIDlet", new Callable<Boolean>() {
			public Boolean call() {
				return MIDletBridge.getCurrentMIDlet() != old;
			}
		});
		return new Game(MIDletBridge.getCurrentMIDlet());
	}

	/** The game's own thread, MainCanvas.run, or null once it has ended. */
	static Thread loop() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Found by its stack, so it counts while it is anywhere inside MainCanvas.run; the
			// first match is returned.
			if (Arrays.toString(t.getStackTrace()).contains("MainCanvas.run")) {
				return t;
			}
		}
		return null;
	}

	/** Ends the game's thread: with no scene its loop throws, and the host's thread ends quietly. */
	void stop() throws Exception {
		Thread loop = loop();
		Object canvas = canvas();
		set(canvas, "scene", null);
		set(canvas, "state", (byte) 1);
		if (loop != null) {
			// Waits at most 5 s. A loop that has not ended by then is left running.
			loop.join(5000);
		}
		// the next start destroys this MIDlet, and hideNotify reads the scene in state 1
		set(canvas, "state", (byte) 0);
	}

	Object canvas() throws Exception {
		return staticField("GameMID", "gameScreen");
	}

	Object menu() throws Exception {
		return staticField("MainCanvas", "stateManager");
	}

	Object board() throws Exception {
		return get(canvas(), "scene");
	}

	int canvasState() throws Exception {
		return getInt(canvas(), "state");
	}

	int menuState() throws Exception {
		return getInt(menu(), "state");
	}

	int gameState() throws Exception {
		return getInt(board(), "gameState");
	}

	Object staticField(String className, String name) throws Exception {
		// The class is loaded through the MIDlet's loader, so this reads the statics the running
		// game uses rather than the test loader's copies.
		return field(midlet.getClass().getClassLoader().loadClass("iec.aliennation." + className), name).get(null);
	}

	static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	static int getInt(Object o, String name) throws Exception {
		// Through Number, so byte, short, int and long fields all read as int.
		return ((Number) get(o, name)).intValue();
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		// Only the object's own class is searched. The first method with the name and argument
		// count wins, so overloads with the same count cannot be told apart.
		for (Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		// Walks up the superclasses, so a field in a subclass hides one of the same name further
		// up.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the super class
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** A key press; during play the board takes it on its next frame, which this waits for. */
	void key(int code) throws Exception {
		DisplayAccess display = display();
		// Press and release are sent together; the 60 ms sleep gives the board a frame before the
		// wait.
		display.keyPressed(code);
		display.keyReleased(code);
		Thread.sleep(60);
		waitFor("the key to be taken", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Outside play (canvas state not 1) no board takes keys, so there is nothing to
				// wait for.
				return canvasState() != 1 || getInt(board(), "pendingKey") == 1000;
			}
		});
	}

	void tap(int x, int y) throws Exception {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		Thread.sleep(60);
	}

	void press(int x, int y) {
		display().pointerPressed(x, y);
	}

	void drag(int x, int y) throws Exception {
		display().pointerDragged(x, y);
		Thread.sleep(60);
	}

	void release(int x, int y) throws Exception {
		display().pointerReleased(x, y);
		Thread.sleep(60);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 20 s; fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Waits for the sound prompt after the logos and answers it: left soft key music on, right off. */
	void toMenu(int softKey) throws Exception {
		waitForMenu();
		key(softKey);
	}

	/** The menu's screen with nothing open over it: the sound prompt at the start, the menu after the way back. */
	void waitForMenu() throws Exception {
		waitFor("the menu", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Canvas and menu both in state 0: no dialog, settings or game over it.
				return canvasState() == 0 && menuState() == 0;
			}
		});
	}

	/** From the menu's first item: Start, the loading screen, the level banner, then play. */
	void startGame() throws Exception {
		key(FIRE);
		waitFor("play", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Canvas in play and the board past its banner (game state 0).
				return canvasState() == 1 && gameState() == 0;
			}
		});
	}

	/** Holds off the timed events of play (rising rows, bombs, timed aliens, locks) for a minute. */
	void calm() throws Exception {
		Object board = board();
		// A minute from now; a test that runs longer gets the events back.
		long later = System.currentTimeMillis() + 60000;
		set(board, "lastScrollTime", later);
		set(board, "lastSpecialTime", later);
		set(board, "nextSpawnTime", 0L);
		set(board, "stoneChangeTime", 0L);
	}

	int[][] cells() throws Exception {
		return (int[][]) get(board(), "cells");
	}

	/**
	 * Lays out the board's bottom rows, the last string the bottom row, and empties the rows above:
	 * '.' is empty, a digit or a letter from 'a' an alien kind (1 to 9, 10 on), 'B' a bomb, 'U' a UFO.
	 */
	void layout(String... bottomRows) throws Exception {
		int[][] cells = cells();
		for (int r = 0; r < cells.length; r++) {
			// The index into bottomRows, negative above them. With 15 rows and 3 strings, rows 12,
			// 13 and 14 take strings 0, 1 and 2.
			int i = r - (cells.length - bottomRows.length);
			for (int c = 0; c < cells[r].length; c++) {
				// A short string leaves the rest of its row empty; a long one is cut at the row's
				// width.
				char ch = i >= 0 && c < bottomRows[i].length() ? bottomRows[i].charAt(c) : '.';
				// Radix 36 maps '1'..'9' to 1..9 and 'a'..'k' to 10..20; any other character gives
				// -1.
				cells[r][c] = ch == '.' ? 0 : ch == 'B' ? 98 : ch == 'U' ? 99 : Character.digit(ch, 36);
			}
		}
	}

	/** Filler rows of kind 5 under a test's rows, so that the board holds enough aliens to play on. */
	static final String FILL = "5555555555555555555";

	int count(int cell) throws Exception {
		int n = 0;
		for (int[] row : cells()) {
			for (int c : row) {
				if (c == cell) {
					n++;
				}
			}
		}
		return n;
	}

	int cellX(int col) throws Exception {
		// The centre of the column. With boardX 10 and cellPitch 18, column 2 is at 10 + 36 + 9 =
		// 55.
		return getInt(board(), "boardX") + col * getInt(board(), "cellPitch") + getInt(board(), "cellPitch") / 2;
	}

	int cellY(int row) throws Exception {
		// Rows step by cellHeight, which can differ from the columns' cellPitch.
		return getInt(board(), "boardY") + row * getInt(board(), "cellHeight") + getInt(board(), "cellHeight") / 2;
	}

	void tapCell(int row, int col) throws Exception {
		tap(cellX(col), cellY(row));
	}

	void waitForCell(final int row, final int col, final int value) throws Exception {
		waitFor("cell " + row + "," + col + " to be " + value, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return cells()[row][col] == value;
			}
		});
	}

	/** A new start, music on at the sound prompt, then Start from the menu until play begins. */
	static Game playing(String... args) throws Exception {
		Game game = start(args);
		game.toMenu(SOFT_LEFT);
		game.startGame();
		return game;
	}

	/** The left soft key during play first slides its hint in; pressed until the pause menu shows. */
	void pause() throws Exception {
		// At most 5 presses, 100 ms apart, since the first only slides the hint in.
		for (int i = 0; i < 5 && gameState() != 3; i++) {
			key(SOFT_LEFT);
			Thread.sleep(100);
		}
		assertEquals("the pause menu", 3, gameState());
	}
}
