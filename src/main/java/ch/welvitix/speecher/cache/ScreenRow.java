/*
 * Models one row of the "ci" table, made of screenId, sourceId and title, together with its
 * in-memory settings in rowSet, a ValueList and a name-to-value attribute list. It is built either
 * from a cursor or from values, in which case rowId -1 marks it as not yet stored. The DbEntity
 * overrides compile and bind the insert and update SQL from CiTable. addRowsFrom fills in setting
 * keys taken from a CdEntity.
 */
package ch.welvitix.speecher.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

public class ScreenRow extends DbEntity {
    public int screenId;
    public int sourceId;
    public String title;
    public SettingRowSet rowSet;
    public ValueList values;
    public ArrayList<Attribute> attributes;
    public boolean loaded;

    public ScreenRow(int screenId, int sourceId, String title) {
        this.rowId = -1L;
        this.screenId = screenId;
        this.sourceId = sourceId;
        this.title = title;
        this.dirty = false;
        this.rowSet = new SettingRowSet();
        this.values = new ValueList();
        this.attributes = new ArrayList<Attribute>();
        this.loaded = false;
        this.changed = false;
    }

    public void reset() {

    }

    /**
     * Replaces the value of the first attribute with this name and otherwise appends one, so names
     * stay unique as long as attributes are added only through this method.
     */
    public void setAttribute(String name, Object value) {
        boolean found = false;
        for (Attribute attribute : this.attributes) {
            if (attribute.name.equals(name)) {
                attribute.value = value;
                found = true;
                break;
            }
        }
        if (!found) {
            attributes.add(new Attribute(name, value));
        }
    }

    /**
     * Returns null both when the name is absent and when the stored value is null.
     */
    public Object getAttribute(String name) {
        for (Attribute attr : attributes) {
            if (attr.name.equals(name))
                return attr.value;
        }
        return null;
    }

    private class Attribute {
        String name;
        Object value;

        Attribute(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }

    public static ScreenRow fromCursor(Cursor c) {
        return new ScreenRow(c);
    }

    public static SQLiteStatement insertStatement(SQLiteDatabase db) {
        return db.compileStatement(CiTable.getInsertSql());
    }

    /**
     * Reads cursor positions 0 to 3 as row id, screen id, source id and title. The query therefore
     * has to return the columns in that order.
     */
    public ScreenRow(Cursor c) {
        this.rowId = c.getLong(0);
        this.screenId = c.getInt(1);
        this.sourceId = c.getInt(2);
        this.title = c.getString(3);
        this.dirty = false;
        this.rowSet = new SettingRowSet();
        this.values = new ValueList();
        this.attributes = new ArrayList<Attribute>();
        this.loaded = false;
        this.changed = false;
    }

    @Override
    public SQLiteStatement compileInsert(SQLiteDatabase db) {
        return db.compileStatement(CiTable.getInsertSql());
    }

    @Override
    protected void bindInsert(SQLiteStatement stmt) {
        // The parameter order has to match the CiTable insert SQL. Android's bindString throws
        // IllegalArgumentException for a null title.
        stmt.bindLong(1, this.screenId);
        stmt.bindLong(2, this.sourceId);
        stmt.bindString(3, this.title);
    }

    @Override
    public SQLiteStatement compileUpdate(SQLiteDatabase sqLiteDatabase) {
        return sqLiteDatabase.compileStatement(CiTable.getUpdateSql());
    }

    @Override
    protected void bindUpdate(SQLiteStatement stmt) {
        stmt.bindLong(1, this.screenId);
        stmt.bindLong(2, this.sourceId);
        stmt.bindString(3, this.title);
        // rowId is bound fourth, after the three stored fields, as the key of the update.
        stmt.bindLong(4, this.rowId);
    }

    /**
     * Sets the fields first and then hands the caller's statement to the inherited executeUpdate,
     * so the statement sees the new values.
     */
    public void setFields(SQLiteStatement stmt, int screenId, int sourceId, String title) {
        this.screenId = screenId;
        this.sourceId = sourceId;
        this.title = title;
        this.executeUpdate(stmt);
    }

    /**
     * Adds only the keys that are not yet present, so existing values, including stored ones, are
     * kept. The new rows have rowId -1 and dirty false, so persistDirtyRows skips them until a
     * setter marks them.
     */
    public void addRowsFrom(CdEntity cde) {
        for (CdaEntity cdae: cde.cdaList.getEntries()) {
            // Matching uses findByKey, which compares keys with equals. If cdaList holds the same
            // key twice, the second entry is skipped because the first one was just added.
            SettingRow check = this.rowSet.findByKey(cdae.key);
            if (check == null) {
                // The new row takes this screen's id as its parentId, which is how loadAll links
                // rows to screens.
                rowSet.getRows().add(new SettingRow(this.screenId, cdae.key, cdae.state, cdae.valueType, cdae.value));
            }
        }
    }
}
