/*
 * Checks that DatabaseHelper keeps the login in a single row: reply() returns a cursor of user and
 * password, save(user, password) replaces both, save(password) replaces only the password, and a
 * second helper on the same application reads the same data.
 */
package com.landavia.westerndoctorservice.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	/**
	 * Reads the only row and fails if there are none or more than one; the cursor is closed even
	 * when an assertion throws.
	 */
	private static String[] row(DatabaseHelper db) {
		Cursor c = db.reply();
		try {
			assertTrue(c.moveToFirst());
			assertEquals("one row only", 1, c.getCount());
			return new String[] { c.getString(0), c.getString(1) };
		} finally {
			c.close();
		}
	}

	@Test
	public void theLoginIsKeptInOneRowOfTheAppsDatabase() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof LandaviaApplication);
		DatabaseHelper db = DatabaseHelper.getInstance();
		assertEquals("", row(db)[0]);
		// The quote and the ";--" in the password must come back unchanged.
		db.save("13800000001", "it's;--");
		assertEquals("13800000001", row(db)[0]);
		assertEquals("it's;--", row(db)[1]);
		db.save("654321");
		assertEquals("13800000001", row(db)[0]);
		assertEquals("654321", row(db)[1]);
		DatabaseHelper again = new DatabaseHelper(RuntimeEnvironment.getApplication());
		assertEquals("654321", row(again)[1]);
		again.close();
	}
}
