/*
 * Holds the ordered setting rows of one screen, finds rows by key and writes the changed ones in a
 * batch on a background task. ScreenRow owns one of these, and ScreenRepository and ScreenRow add
 * rows straight into the list returned by getRows. persistDirtyRows runs only through
 * persistAsync, and it inserts or updates each dirty row inside one transaction.
 */
package ch.welvitix.speecher.cache;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SettingRowSet extends BaseDao {
    public List<SettingRow> rows = null;
    private final boolean dirty = true;

    public SettingRowSet() {
        this.rows = new ArrayList<>();
    }

    /**
     * Writes only the rows whose "dirty" flag is set, all in a single transaction. If any write
     * throws, none of them is committed and the flags that were already cleared stay cleared.
     */
    private void persistDirtyRows() {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getExistingInstance().getHelper().openDatabase();
        sqLiteDatabase.beginTransaction();
        try {
            for (SettingRow settingRow : this.rows) {
                if (!settingRow.dirty)
                    continue;
                // A negative rowId means the row has never been stored, so it is inserted and
                // keeps the new id for later updates.
                if (settingRow.rowId >= 0) {
                    settingRow.updateRow(sqLiteDatabase);
                } else {
                    settingRow.rowId = settingRow.insertRow(sqLiteDatabase);
                }
                settingRow.dirty = false;
            }
            sqLiteDatabase.setTransactionSuccessful();
            Log.w("ZeroDbClassInstAttrList", "persistDirtyRows: Transaction committed.");
        } finally {
            sqLiteDatabase.endTransaction();
            DatabaseManager.getExistingInstance().getHelper().closeDatabase();
        }
    }

    public List<SettingRow> getRows() {
        // Returns the live list, not a copy, so callers' additions become part of this set.
        return this.rows;
    }

    public void persistAsync() {
        class PersistAllTask extends AsyncTask<Void, Void, Void> {
            protected Void doInBackground(Void... unused) {
                persistDirtyRows();
                return null;
            }
        }
        PersistAllTask task = new PersistAllTask();
        task.execute();
    }

    /**
     * Returns the first row whose key equals the argument, or null if none does. A row with a null
     * key throws NullPointerException here.
     */
    public SettingRow findByKey(String key) {
        for (SettingRow row : rows) {
            if (row.key.equals(key)) {
                return row;
            }
        }
        return null;
    }
}
