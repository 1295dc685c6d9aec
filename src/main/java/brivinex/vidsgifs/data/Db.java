/*
 * SQLite store for favourites: Helper creates the table on first open, and each Db keeps one
 * database handle that its insert, query and delete all use, so openToWrite or openToRead must run
 * before them and close after them.
 */
package brivinex.vidsgifs.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The favourites store. Column 0 is the row id, 1 to 6 are the gfycat id (unique), title, poster
 * link, video link, gif link and date.
 */
public class Db {
    private static final String TABLE = "favorites";
    private final Helper helper;
    /**
     * Null until an open call, so insertDatatoDB, getDb and deleteDBrow throw NullPointerException
     * before one.
     */
    private SQLiteDatabase database;

    public Db(Context context) {
        helper = new Helper(context);
    }

    public void openToWrite() {
        database = helper.getWritableDatabase();
    }

    public void openToRead() {
        database = helper.getReadableDatabase();
    }

    public void close() {
        // Closing the helper closes the database it handed out, so finish with any Cursor from
        // getDb before this.
        helper.close();
    }

    /**
     * Returns the new row id, or -1 when that gfycat id is already saved.
     */
    public long insertDatatoDB(String gfycatid, String title, String posterlink, String videolink,
                               String giflink, String date) {
        ContentValues values = new ContentValues();
        values.put("gfycatid", gfycatid);
        values.put("title", title);
        values.put("posterlink", posterlink);
        values.put("videolink", videolink);
        values.put("giflink", giflink);
        values.put("date", date);
        // The UNIQUE gfycatid column makes a repeat insert conflict, and CONFLICT_IGNORE then
        // skips that row instead of throwing.
        return database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public Cursor getDb() {
        // All columns, oldest first: AUTOINCREMENT ids only grow, so _id order is insertion order.
        return database.query(TABLE, null, null, null, null, null, "_id");
    }

    public void deleteDBrow(String gfycatid) {
        // The id is a bound argument, and an id that is not saved deletes nothing.
        database.delete(TABLE, "gfycatid = ?", new String[]{gfycatid});
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "favorites.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, gfycatid TEXT UNIQUE NOT NULL, "
                    + "title TEXT, posterlink TEXT, videolink TEXT, giflink TEXT, date TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
