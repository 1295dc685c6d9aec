/*
 * Checks Db against Robolectric's SQLite. A second insert with an id already saved returns -1 and
 * leaves the first row as it was, and deleteDBrow removes only the row with the given id. In the
 * cursor, column 1 holds the first insert argument, column 5 the fifth and column 6 the sixth.
 */
package brivinex.vidsgifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brivinex.vidsgifs.data.Db;

@RunWith(RobolectricTestRunner.class)
public class DbTest {
    @Test
    public void anIdIsSavedOnceAndDeleteRemovesJustThatRow() {
        Db db = new Db(RuntimeEnvironment.getApplication());
        db.openToWrite();
        assertTrue(db.insertDatatoDB("a", "A", "poster a", "video a", "gif a", "1") > 0);
        // -1 is what the insert returns when the row is rejected.
        assertEquals(-1, db.insertDatatoDB("a", "A again", "p", "v", "g", "2"));
        assertTrue(db.insertDatatoDB("b", "B", "poster b", "video b", "gif b", "3") > 0);
        db.deleteDBrow("a");

        Cursor cursor = db.getDb();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("b", cursor.getString(1));
        assertEquals("gif b", cursor.getString(5));
        assertEquals("3", cursor.getString(6));
        cursor.close();
        db.close();
    }
}
