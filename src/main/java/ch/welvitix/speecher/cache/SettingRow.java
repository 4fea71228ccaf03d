/*
 * Holds one "cia" row in memory and writes it to the database. A row read from a cursor keeps its
 * stored id, while a row built from values starts with rowId -1 and changed set to true. persist
 * opens the database through DatabaseManager and, inside one transaction, either inserts or
 * updates. persistAsync runs persist on an AsyncTask. setFields together with executeUpdate is a
 * separate seeding path that binds insert values onto a statement supplied by the caller and
 * ignores rowId.
 */
package ch.welvitix.speecher.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;

/**
 * One row of the "cia" table: parentId is cid, key is aky, state is ast, valueType is avt and
 * value is ava.
 */
public class SettingRow extends DbEntity {
    public int parentId;
    public String key;
    public int state;
    public int valueType;
    public String value;

    /**
     * changed is true only for rows built here, which distinguishes them from rows read through
     * the cursor constructor.
     */
    public SettingRow(int parentId, String key, int state, int valueType, String value) {
        this.rowId = -1L;
        this.parentId = parentId;
        this.key = key;
        this.state = state;
        this.valueType = valueType;
        this.value = value;
        this.dirty = false;
        this.changed = true;
    }

    public static SettingRow fromCursor(Cursor c) {
        return new SettingRow(c);
    }

    public static SQLiteStatement insertStatement(SQLiteDatabase db) {
        return db.compileStatement(LayoutSeed.insertSql());
    }

    /**
     * Reads positions 0 to 5 in the order of LayoutSeed.columnNames.
     */
    private SettingRow(Cursor c) {
        this.rowId = c.getLong(0);
        this.parentId = c.getInt(1);
        this.key = c.getString(2);
        this.state = c.getInt(3);
        this.valueType = c.getInt(4);
        this.value = c.getString(5);
        this.dirty = false;
        this.changed = false;
    }

    @Override
    public SQLiteStatement compileInsert(SQLiteDatabase db) {
        return db.compileStatement(LayoutSeed.insertSql());
    }

    @Override
    protected void bindInsert(SQLiteStatement stmt) {
        stmt.bindLong(1, this.parentId);
        stmt.bindString(2, this.key);
        stmt.bindLong(3, this.state);
        stmt.bindLong(4, this.valueType);
        // Android's bindString throws IllegalArgumentException for a null key or value, so a null
        // passed to setStringValue fails when the row is written.
        stmt.bindString(5, this.value);
    }

    /**
     * Inserts the row when rowId is negative and updates it otherwise. It stores the new id so a
     * later call becomes an update. "dirty" is cleared here, because the setters in
     * ScreenRepository set it to mark pending changes. The database is closed only after the
     * transaction has ended.
     */
    protected void persist() {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getExistingInstance().getHelper().openDatabase();
        try {
            sqLiteDatabase.beginTransaction();
            if (this.rowId >= 0) {
                this.updateRow(sqLiteDatabase);
            } else {
                long _rowId = this.insertRow(sqLiteDatabase);
                // The id is stored so that the next persist updates this row instead of inserting
                // a duplicate.
                this.rowId = _rowId;
            }
            this.dirty = false;
            sqLiteDatabase.setTransactionSuccessful();
            Log.d("ZeroDbClassInstAttrEn..", "persistRow: Transaction commited");
        } finally {
            sqLiteDatabase.endTransaction();
            DatabaseManager.getExistingInstance().getHelper().closeDatabase();
        }
    }

    @Override
    public SQLiteStatement compileUpdate(SQLiteDatabase sqLiteDatabase) {
        return sqLiteDatabase.compileStatement(LayoutSeed.updateSql());
    }

    @Override
    protected void bindUpdate(SQLiteStatement stmt) {
        stmt.bindLong(1, this.parentId);
        stmt.bindString(2, this.key);
        stmt.bindLong(3, this.state);
        stmt.bindLong(4, this.valueType);
        stmt.bindString(5, this.value);
        // rowId is bound as the sixth parameter, which is the _id in the WHERE clause of
        // updateSql.
        stmt.bindLong(6, this.rowId);
    }

    @Override
    public void executeUpdate(SQLiteStatement statement) {
        // clearBindings drops the values from the previous call, which matters because seedRows
        // reuses one statement for every row. This always binds the five insert values, whatever
        // the statement is, and it leaves rowId and dirty unchanged.
        statement.clearBindings();
        bindInsert(statement);
        statement.execute();
    }

    public void persistAsync() {
        // Each call starts a new task. persist reads the fields when the task runs, not when it is
        // started, so two quick setter calls may both write the later value.
        class PersistTask extends AsyncTask<Void, Void, Void> {
            protected Void doInBackground(Void... unused) {
                persist();
                return null;
            }
        }
        new PersistTask().execute();
    }

    public void setFields(SQLiteStatement stmt, int parentId, String key, int state, int valueType, String value) {
        this.parentId = parentId;
        this.key = key;
        this.state = state;
        this.valueType = valueType;
        this.value = value;
        this.executeUpdate(stmt);
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns -1 for non-numeric text and for null, since parseInt throws NumberFormatException
     * for both. A stored "-1" therefore looks the same as a parse failure.
     */
    public int getIntValue() {
        try {
            return Integer.parseInt(this.value);
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

}
