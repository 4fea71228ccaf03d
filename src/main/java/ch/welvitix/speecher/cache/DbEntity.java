package ch.welvitix.speecher.cache;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Base row type; rowId is the SQLite _id, dirty and changed track whether the row still needs
 * writing.
 */
abstract class DbEntity {

    protected static int MODE_UNSET = -1;
    protected static int MODE_NONE = 0;
    protected static int MODE_READ = 1;
    protected static int MODE_WRITE = 2;

    // value type of string settings, as the seeds give them
    protected static int VALUE_TYPE_STRING = 4;

    public boolean dirty; // waits to be written
    public boolean changed; // is changed or unchanged
    public long rowId;

    protected void updateRow(SQLiteDatabase db) {
        try (SQLiteStatement statement = compileUpdate(db)) {
            bindUpdate(statement);
            statement.execute();
        }
    }

    /**
     * Rebinds with the insert bindings, so a statement compiled from the insert SQL is expected
     * and bindings are cleared for reuse.
     */
    protected void executeUpdate(SQLiteStatement statement) {
        statement.clearBindings();
        bindInsert(statement);
        statement.execute();
    }

    /**
     * Compiles a new statement per call; returns the new row id, or -1 on failure as SQLite
     * reports.
     */
    protected long insertRow(SQLiteDatabase db) {
        try (SQLiteStatement statement = compileInsert(db)) {
            bindInsert(statement);
            return statement.executeInsert();  // returns row id
        }
    }

    abstract SQLiteStatement compileUpdate(SQLiteDatabase db);
    abstract void bindUpdate(SQLiteStatement statement);
    abstract SQLiteStatement compileInsert(SQLiteDatabase db);
    abstract void bindInsert(SQLiteStatement statement);
}
