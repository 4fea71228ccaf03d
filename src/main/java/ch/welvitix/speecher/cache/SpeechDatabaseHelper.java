/*
 * Opens the app's SQLite database through SQLiteOpenHelper, creates six tables on first open and
 * runs default seeding for five of them. A reference count lets callers share a single writable
 * handle. Callers obtain the helper with getInstance and pair each openDatabase with a
 * closeDatabase; only the first open calls getWritableDatabase, and only the close that brings the
 * count back to zero closes the handle. A separate atomic counter hands out integer ids starting
 * at 65535.
 */
package ch.welvitix.speecher.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

public class SpeechDatabaseHelper extends SQLiteOpenHelper
{
	private static SpeechDatabaseHelper instance;

	private static SQLiteDatabase db;
	private static int ref;
	private final static int database_version = 1;

	public SpeechDatabaseHelper(Context context)
	{
		// Version 1 is passed to SQLiteOpenHelper. Raising it makes the next open run onUpgrade.
		super(context, "ZeroC.db", null, database_version);
	}

	public static synchronized SpeechDatabaseHelper getInstance (Context context)
	{
		SpeechDatabaseHelper.instance = Optional.ofNullable(SpeechDatabaseHelper.instance)
				.orElseGet(() -> new SpeechDatabaseHelper(context));
		ref = 0;
		db = null;
		return SpeechDatabaseHelper.instance;
	}

	private void setupInitialRows (SQLiteDatabase db)
	{
		// Each table is seeded in its own transaction. The finally block always ends it, and it
		// counts as successful only if setTransactionSuccessful was reached.
		db.beginTransaction();
		try
		{
			SQLiteStatement s = CdEntity.prepareInsert(db);
			CdTable.fillDefaults(new CdEntity(0, 0, "0"), s);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

		db.beginTransaction();
		try
		{
			SQLiteStatement s = CdaEntity.prepareInsert(db);
			CdaTable.fillDefaults(new CdaEntity(1, "", 0, 0, ""), s);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

		db.beginTransaction();
		try {
			SQLiteStatement s = ScreenRow.insertStatement(db);
			CiTable.fillDefaults(new ScreenRow (0,0,"0"), s);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

		db.beginTransaction();
		try {
			SQLiteStatement s = SettingRow.insertStatement(db);
			LayoutSeed.seedRows(new SettingRow(1,"inst_attr",0,DbEntity.VALUE_TYPE_STRING,"instval"), s);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

		db.beginTransaction();
		try {
			SQLiteStatement s = LanguageEntry.compileInsertStatement(db);
			// The entry only carries values. seedStrings replaces all three of its constructor
			// values before each setFields call reaches executeUpdate.
			LanguageStrings.seedStrings(new LanguageEntry(0,"0","0"), s);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}
    private final static AtomicInteger id = new AtomicInteger(65535);
	public static int nextId ()
	{
		return SpeechDatabaseHelper.reserveId();
	}

	// hands out the current id and advances the counter, wrapping from 0xffffff back to 1
	private static int reserveId ()
	{
		int current;
		int next;
		do
		{
			// compareAndSet fails if another thread changed the counter since get(), so the loop
			// rereads the value and retries. For example, at 16777215 the stored value becomes 1
			// and 16777215 is returned.
			current = SpeechDatabaseHelper.id.get();
			next = current + 1;
			if (next > 0x00ffffff)
				next = 1;
		}
		while (!SpeechDatabaseHelper.id.compareAndSet(current, next));
		return current;
	}

	public synchronized SQLiteDatabase openDatabase ()
	{
		// This is a post-increment check. The first caller sees 0 and opens the handle, leaving
		// ref at 1; later callers only raise the count and share that handle.
		if (0==SpeechDatabaseHelper.ref++)
			SpeechDatabaseHelper.db = getWritableDatabase();
		return SpeechDatabaseHelper.db;
	}

	public synchronized void closeDatabase ()
	{
		// A close when nothing is open is ignored, so ref never goes below 0.
		if (0 != SpeechDatabaseHelper.ref && null != SpeechDatabaseHelper.db)
		{
			if (0 == --SpeechDatabaseHelper.ref)
			{
				// close() on the helper closes the database that getWritableDatabase opened. db is
				// cleared so that the next openDatabase opens it again.
				close();
				SpeechDatabaseHelper.db = null;
			}
		}
	}

	@Override
	public void onCreate (SQLiteDatabase db)
	{
		// create tables 
		db.execSQL ("CREATE TABLE " +  CdTable.name() + " (" +  android.provider.BaseColumns._ID + " INTEGER PRIMARY KEY," + CdTable.COLUMN_NAME_1 + " INTEGER," + CdTable.COLUMN_NAME_2 + " INTEGER," + CdTable.COLUMN_NAME_3 + " TEXT )");
		db.execSQL ("CREATE TABLE " +  CdaTable.name() + " (" +  android.provider.BaseColumns._ID + " INTEGER PRIMARY KEY," + CdaTable.COLUMN_NAME_1 + " INTEGER," + CdaTable.COLUMN_NAME_2 + " TEXT," + CdaTable.COLUMN_NAME_3 + " INTEGER," + CdaTable.COLUMN_NAME_4 + " INTEGER," + CdaTable.COLUMN_NAME_5 + " TEXT )");
        db.execSQL ("CREATE TABLE " + CiTable.name() + " (" + android.provider.BaseColumns._ID + " INTEGER PRIMARY KEY," + CiTable.COLUMN_NAME_1 + " INTEGER," + CiTable.COLUMN_NAME_2 + " INTEGER," + CiTable.COLUMN_NAME_3 + " TEXT )");
        db.execSQL ("CREATE TABLE " + LayoutSeed.name() + " (" + android.provider.BaseColumns._ID + " INTEGER PRIMARY KEY," + LayoutSeed.COLUMN_NAME_1 + " INTEGER," + LayoutSeed.COLUMN_NAME_2 + " TEXT," + LayoutSeed.COLUMN_NAME_3 + " INTEGER," + LayoutSeed.COLUMN_NAME_4 + " INTEGER," + LayoutSeed.COLUMN_NAME_5 + " TEXT )");
        db.execSQL ("CREATE TABLE " + CvaTable.name() + " (" + android.provider.BaseColumns._ID + " INTEGER PRIMARY KEY," + CvaTable.COLUMN_NAME_1 + " INTEGER," + CvaTable.COLUMN_NAME_2 + " TEXT," + CvaTable.COLUMN_NAME_3 + " INTEGER," + CvaTable.COLUMN_NAME_4 + " INTEGER," + CvaTable.COLUMN_NAME_5 + " TEXT )");
        db.execSQL ("CREATE TABLE " + LanguageStrings.name() + " (" + android.provider.BaseColumns._ID + " INTEGER PRIMARY KEY," + LanguageStrings.COLUMN_NAME_1 + " INTEGER," + LanguageStrings.COLUMN_NAME_2 + " TEXT," + LanguageStrings.COLUMN_NAME_3 + " TEXT )");
        // Seeding runs after every CREATE TABLE, because compiling each insert statement needs its
        // table to exist.
        this.setupInitialRows(db);
	}

	@Override
	public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version increase drops all six tables and rebuilds them through onCreate, so stored
		// rows are replaced by the defaults.
		db.execSQL("DROP TABLE IF EXISTS " +  CdTable.name());
		db.execSQL("DROP TABLE IF EXISTS " +  CdaTable.name());
		db.execSQL("DROP TABLE IF EXISTS " + CiTable.name());
		db.execSQL("DROP TABLE IF EXISTS " + LayoutSeed.name());
		db.execSQL("DROP TABLE IF EXISTS " + CvaTable.name());
		db.execSQL("DROP TABLE IF EXISTS " + LanguageStrings.name());
		onCreate (db);
	}

	/**
	 * Left empty so that a downgrade does not throw, as the SQLiteOpenHelper default does. The
	 * tables stay as they are.
	 */
	@Override
	public void onDowngrade (SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
