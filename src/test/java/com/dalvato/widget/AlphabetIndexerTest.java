package com.dalvato.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.database.MatrixCursor;

/**
 * Where each letter of the fast-scroll alphabet starts in a name-sorted contact list.
 */
@RunWith(RobolectricTestRunner.class)
public class AlphabetIndexerTest {
	private static final String[] ALPHABET = { "A", "B", "C", "E", "Z" };

	@Test
	public void eachLetterStartsAtTheFirstNameAtOrAfterIt() {
		MatrixCursor names = new MatrixCursor(new String[] { "_id", "display_name" });
		for (String name : new String[] { "alice", "Bob", "Bruno", "Émile", "Eve" }) {
			names.addRow(new Object[] { names.getCount(), name });
		}
		names.moveToPosition(3);
		AlphabetIndexer indexer = new AlphabetIndexer(names, 1, ALPHABET);

		assertEquals(0, indexer.indexOf(0));
		assertEquals(1, indexer.indexOf(1));
		// no C: the next name, accents and case ignored
		assertEquals(3, indexer.indexOf(2));
		assertEquals(3, indexer.indexOf(3));
		// past every name
		assertEquals(5, indexer.indexOf(4));
		// the list's own position is kept
		assertEquals(3, names.getPosition());

		indexer.setCursor(null);
		assertEquals(0, indexer.indexOf(1));
		names.close();
	}
}
