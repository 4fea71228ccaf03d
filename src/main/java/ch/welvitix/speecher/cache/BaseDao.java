/*
 * Reads every row of a named table into a cursor the caller must close.
 */
package ch.welvitix.speecher.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BaseDao {

    protected Cursor queryTable(SQLiteDatabase db, String tableName) {
        return db.rawQuery("SELECT * FROM " + tableName, null);
    }
}
