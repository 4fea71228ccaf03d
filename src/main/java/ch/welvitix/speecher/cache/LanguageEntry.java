/*
 * Holds one localized string row (id, locale, text) and binds it to the insert and update SQL
 * built by LanguageStrings. An entry is built either from values, with rowId -1, or from a cursor
 * read by column position. setFields overwrites the three values and passes a compiled statement
 * to executeUpdate.
 */
package ch.welvitix.speecher.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class LanguageEntry extends DbEntity
{
	public int lsId;
	public String locale;
	public String text;

	public LanguageEntry (int lsId, String locale, String text)
	{
		super();

		rowId = -1L;
		this.lsId = lsId;
		this.locale = locale;
		this.text = text;
		this.dirty = false;
	}

	public LanguageEntry (Cursor c)
	{
		super();

		// Positions 0 to 3 follow the order of LanguageStrings.columns: _ID, lsid, locid, lstxt.
		rowId = c.getLong (0);
		this.lsId = c.getInt (1);
		this.locale = c.getString (2);
		this.text = c.getString (3);
		this.dirty = false;
	}
	
	static public LanguageEntry fromCursor (Cursor c) { return new LanguageEntry(c); }

	static public SQLiteStatement compileInsertStatement (SQLiteDatabase db) { return db.compileStatement (LanguageStrings.insertSql()); }

	@Override
	public SQLiteStatement compileUpdate (SQLiteDatabase db) { return db.compileStatement (LanguageStrings.updateSql()); }

	@Override
	protected void bindUpdate (SQLiteStatement s)
	{
		s.bindLong (1, this.lsId);
		s.bindString (2, this.locale);
		s.bindString (3, this.text);

		// Parameter 4 is the WHERE _ID placeholder, which comes after the three SET columns.
		s.bindLong (4, rowId);
	}

	public void setFields (SQLiteStatement s, int lsId, String locale, String text)
	{
		this.lsId = lsId;
		this.locale = locale;
		this.text = text;
		executeUpdate (s);
	}

	@Override
	public SQLiteStatement compileInsert (SQLiteDatabase db) { return db.compileStatement (LanguageStrings.insertSql()); }

	@Override
	protected void bindInsert (SQLiteStatement s)
	{
		s.bindLong (1, this.lsId);
		s.bindString (2, this.locale);
		s.bindString (3, this.text);
	}
}
