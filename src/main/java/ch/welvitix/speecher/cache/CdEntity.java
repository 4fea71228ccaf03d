/*
 * Holds one cd table row in memory along with the cda rows that belong to it. A row comes either
 * from a cursor during loading or from the first constructor as a new entry with rowId -1. The
 * compile and bind methods give DbEntity's insert and update steps their SQL and parameter order.
 * mergeChildren adds the parent's cda rows whose key this row does not already have.
 */
package ch.welvitix.speecher.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

/**
 * Row of the cd table
 */
public class CdEntity extends DbEntity {

    public int cdId; // cd id
    public String name; // cd name
    public int parentId; // parent cd id, negative for none
    public CdaList cdaList;

    public boolean loaded;

    // new element
    public CdEntity(int cdid, int pid, String name) {
        rowId = -1;
        this.cdId = cdid;
        this.parentId = pid;
        this.name = name;
        dirty = false;
        cdaList = new CdaList();
        loaded = false;
        changed = false;
    }

    // single database sqlite cursor
    public CdEntity(Cursor dbCursor) {
        // Reads by position, so it relies on the cursor columns arriving in CdTable.COLUMNS order.
        this.rowId = dbCursor.getLong(0);
        this.cdId = dbCursor.getInt(1);
        this.parentId = dbCursor.getInt(2);
        this.name = dbCursor.getString(3);
        dirty = false;
        cdaList = new CdaList();
        loaded = false;
        changed = false;
    }

    // ----- database mgmnt

    public static CdEntity fromCursor(Cursor dbCursor) {
        return new CdEntity(dbCursor);
    }

    public static SQLiteStatement prepareInsert(SQLiteDatabase db) {
        return db.compileStatement(CdTable.getInsertSql());
    }

    @Override
    public SQLiteStatement compileUpdate(SQLiteDatabase db) { return db.compileStatement(CdTable.getUpdateSql()); }

    @Override
    protected void bindUpdate(SQLiteStatement statement) {
        // Parameters 1 to 3 follow the SET order of the update SQL, and parameter 4 is the _id in
        // the WHERE clause.
        statement.bindLong(1, cdId);
        statement.bindLong(2, parentId);
        statement.bindString(3, name);
        statement.bindLong(4, rowId);
    }

    /**
     * Sets the fields, then clears the statement's bindings, binds the three insert values and
     * executes it, so one statement can be reused for many rows.
     */
    public void update(SQLiteStatement statement, int cdid, int parentId, String name) {
        this.cdId = cdid;
        this.parentId = parentId;
        this.name = name;
        executeUpdate(statement);
    }

    public void mergeChildren(CdEntity parentSpec) {
        List<CdaEntity> children = parentSpec.cdaList.getEntries();
        for (CdaEntity child : children) {
            if (cdaList.findByKey(child.key) == null) {
                cdaList.getEntries().add(child);
            }
        }
    }

    @Override
    public SQLiteStatement compileInsert(SQLiteDatabase db) {
        return db.compileStatement(CdTable.getInsertSql());
    }

    @Override
    protected void bindInsert(SQLiteStatement statement) {
        statement.bindLong(1, cdId);
        statement.bindLong(2, parentId);
        statement.bindString(3, name);
    }

}
