/*
 * Tests DBHelper's one shared row in the PSShareData.db database: insert, read, update, count,
 * delete, and table recreation on upgrade. row reads columns 1 to 3 of what getData(15) returns
 * and gives null when the cursor is empty.
 */
package in.mellavo.common;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Nothing in the program uses DBHelper; it is tested as the shared-data API it offers. */
@RunWith(RobolectricTestRunner.class)
public class UtilDBHelperTest {
	/** allGamesData, dqData and lastUpdate of the shared row, or null. */
	private static String row(DBHelper db) {
		try (Cursor c = db.getData(15)) {
			return c.moveToFirst() ? c.getString(1) + " " + c.getString(2) + " " + c.getLong(3) : null;
		}
	}

	@Test
	public void sharedRowWrittenReadUpdatedCountedAndDeleted() {
		Context app = RuntimeEnvironment.getApplication();
		DBHelper db = new DBHelper(app);
		// An update before any insert changes nothing, so the count stays 0.
		db.updateContact("{g:0}", "{q:0}", 1);
		assertEquals(0, db.numberOfRows());
		assertTrue(db.insertContact("{g:1}", "{q:1}", 100));
		assertTrue(app.getDatabasePath("PSShareData.db").exists());
		assertEquals("{g:1} {q:1} 100", row(db));
		db.insertContact("{g:2}", "{q:2}", 200);
		// The second insert doesn't add a row; the count is still one.
		assertEquals(1, db.numberOfRows());
		db.updateContact("{g:3}", "{q:3}", 300);
		assertEquals("{g:3} {q:3} 300", row(db));
		// Deleting with another id removes nothing and returns 0.
		assertEquals(Integer.valueOf(0), db.deleteContact(7));
		assertEquals(Integer.valueOf(1), db.deleteContact(15));
		assertNull(row(db));
		db.close();
	}

	@Test
	public void upgradeRecreatesTheTable() {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.insertContact("{g:1}", "{q:1}", 100);
		// Called directly with versions 1 to 2; the recreated table starts empty.
		db.onUpgrade(db.getWritableDatabase(), 1, 2);
		assertEquals(0, db.numberOfRows());
		db.close();
	}
}
