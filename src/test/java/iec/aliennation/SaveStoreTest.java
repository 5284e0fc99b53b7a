/*
 * Checks that SaveStore keeps one record per name across separate store instances, and that a
 * later save replaces that record instead of adding another. One Game is started before all tests
 * and stopped after them, because the stores exist only while it runs.
 */
package iec.aliennation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SaveStoreTest {

	private static Game game;

	@BeforeClass
	public static void start() throws Exception {
		game = Game.start(); // the record stores are the host's
	}

	@AfterClass
	public static void stop() throws Exception {
		game.stop();
	}

	@Test
	public void noRecordYetThenOneRecordThatASaveReplaces() throws Exception {
		String name = "saveStoreTest";
		// A name never saved reads as an empty array, not null.
		SaveStore store = new SaveStore();
		assertFalse(store.hasRecords(name));
		assertEquals(0, store.readAll(name).length);
		store.close();

		// Each step uses a new store after closing the last, so the reads prove the data persisted
		// rather than sat in one object.
		store = new SaveStore();
		store.saveRecord(name, "1200", 1);
		store.close();
		store = new SaveStore();
		assertTrue(store.hasRecords(name));
		assertArrayEquals(new String[] { "1200" }, store.readAll(name));
		store.close();

		store = new SaveStore();
		store.saveRecord(name, "860", 1);
		store.close();
		store = new SaveStore();
		assertArrayEquals("the one record is replaced", new String[] { "860" }, store.readAll(name));
		store.close();
	}

	@Test
	public void aClosedStoreOpensAgainForTheNextSaveAndRead() throws Exception {
		String name = "saveStoreReopened";
		SaveStore store = new SaveStore();
		store.saveRecord(name, "300", 1);
		store.close();
		// The same instance is used again after close, so saveRecord and readAll must reopen it.
		store.saveRecord(name, "450", 1);
		store.close();
		assertArrayEquals(new String[] { "450" }, store.readAll(name));
		store.close();
	}
}
