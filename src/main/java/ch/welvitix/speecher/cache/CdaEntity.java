/*
 * Holds one cda row in memory: the cd id that owns it, a key, a state, a value type and a string
 * value. Rows are read from a cursor through fromCursor or built new with rowId -1. The compile
 * and bind methods give DbEntity's insert and update steps their SQL and parameter order. update
 * sets all five fields and writes them through a statement the caller passes in, which lets
 * seeding reuse one statement for many rows.
 */
package ch.welvitix.speecher.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Row of the cda table
 */
public class CdaEntity extends DbEntity {
    public int cdId; // owning cd id
    public String key; // element key
    public int state; // state
    public int valueType; // value type
    public String value; // value of element

    // new element
    public CdaEntity(int cdid,  String key, int state, int type, String value) {
        rowId = -1;
        this.cdId = cdid;
        this.key = key;
        this.state = state;
        this.valueType = type;
        this.value = value;
        dirty = false;
        changed = false;
    }

    // single database sqlite cursor
    private CdaEntity(Cursor dbCursor) {
        // Reads by position, so it expects the cursor columns in CdaTable.COLUMNS order.
        this.rowId = dbCursor.getLong(0);
        this.cdId = dbCursor.getInt(1);
        this.key = dbCursor.getString(2);
        this.state = dbCursor.getInt(3);
        this.valueType = dbCursor.getInt(4);
        this.value = dbCursor.getString(5);
        dirty = false;
        changed = false;
    }

    // ----- database mgmnt

    public static CdaEntity fromCursor(Cursor dbCursor) {
        return new CdaEntity(dbCursor);
    }

    public static SQLiteStatement prepareInsert(SQLiteDatabase db) {
        return db.compileStatement(CdaTable.getInsertSql());
    }

    @Override
    public SQLiteStatement compileUpdate(SQLiteDatabase db) { return db.compileStatement(CdaTable.getUpdateSql()); }

    @Override
    protected void bindUpdate(SQLiteStatement statement) {
        // Parameters 1 to 5 follow the SET order, and parameter 6 is the _id in the WHERE clause.
        statement.bindLong(1, cdId);
        statement.bindString(2, key);
        statement.bindLong(3, state);
        statement.bindLong(4, valueType);
        statement.bindString(5, value);
        statement.bindLong(6,  rowId);
    }

    public void update(SQLiteStatement statement, int cdid,  String key, int state, int type, String value) {
        this.cdId = cdid;
        this.key = key;
        this.state = state;
        this.valueType = type;
        this.value = value;
        executeUpdate(statement);
    }

    @Override
    public SQLiteStatement compileInsert(SQLiteDatabase db) {
        return db.compileStatement(CdaTable.getInsertSql());
    }

    @Override
    protected void bindInsert(SQLiteStatement statement) {
        statement.bindLong(1, cdId);
        statement.bindString(2, key);
        statement.bindLong(3, state);
        statement.bindLong(4, valueType);
        statement.bindString(5, value);
    }

   @Override
    public void executeUpdate(SQLiteStatement statement) {
        // Clearing first drops any value left from the previous row, so one compiled statement can
        // serve every call before the five insert values are bound.
        statement.clearBindings();
        bindInsert(statement);
        statement.execute();
    }

}
