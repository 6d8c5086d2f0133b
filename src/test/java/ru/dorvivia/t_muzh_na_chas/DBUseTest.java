/*
 * Tests DBUse on the DB_PREF settings table. A fresh row reads 0 for id_REG and an empty type,
 * DB_EDIT_PREF answers "Ok" and the written values read back, and a cursor from DB_READ_CURSOR
 * stays readable after the DBUse reference is dropped.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;

public class DBUseTest extends AppTestBase {

    @Test
    public void settingsRowStartsEmptyAndKeepsWhatIsWritten() {
        DBUse db = new DBUse(null, "DB_PREF");
        assertEquals("0", db.DB_READ_PREF("id_REG"));
        assertEquals("", db.DB_READ_PREF("type"));
        assertEquals("Ok", db.DB_EDIT_PREF("id_REG", "42", 0));
        assertEquals("Ok", db.DB_EDIT_PREF("type", "master", 0));
        assertEquals(42, Integer.parseInt(db.DB_READ_PREF("id_REG")));
        assertEquals("master", db.DB_READ_PREF("type"));
    }

    @Test
    public void cursorOutlivesItsDBUse() {
        DBUse db = new DBUse(null, "DB_PREF");
        db.DB_EDIT_PREF("city", "Казань", 0);
        Cursor c = db.DB_READ_CURSOR("select * from DB_PREF", null);
        db = null;
        assertTrue(c.moveToFirst());
        assertEquals("Казань", c.getString(c.getColumnIndexOrThrow("city")));
        // Only city was written in this test, so id_REG still reads as the integer 0 through the
        // cursor.
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("id_REG")));
        c.close();
    }
}
