/*
 * Keeps one shared in-memory list of LanguageEntry texts and looks them up by numeric id and the
 * current language, which starts as "en". loadEntries replaces the whole list with the rows read
 * from the LanguageStrings table and returns that same list. findEntry scans the list linearly
 * and, on a miss, appends a generated placeholder, so later lookups of that id return the same
 * object.
 */
package ch.welvitix.speecher.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class LanguageCache extends BaseDao
{
	private String language;

	List<LanguageEntry> entries;

	private LanguageCache () { this.language = "en"; this.entries = new ArrayList<LanguageEntry>(); }

	private LanguageEntry createEntry (int lsId, String locale)
	{
		LanguageEntry tt = new LanguageEntry (lsId,locale,"Text_"+locale+"_"+lsId);
		entries.add (tt);
		return tt;
	}

	private static LanguageCache instance;
	public static LanguageCache getInstance ()
	{
		LanguageCache.instance = Optional.ofNullable(LanguageCache.instance)
				.orElseGet(LanguageCache::new);
		return LanguageCache.instance;
	}
	public static LanguageCache peekInstance () { return LanguageCache.instance; }

	public LanguageEntry findEntry (int lsId)
	{
		for (LanguageEntry entry : entries )
			if (entry.lsId == lsId && entry.locale.equals(language))
                return entry;

        // On a miss, id 99 under "en" yields the text "Text_en_99". The placeholder stays in the
        // list only until the next loadEntries replaces it.
        return createEntry (lsId,language);
	}

	public List<LanguageEntry> loadEntries (SQLiteDatabase db)
	{
		Cursor c = queryTable (db, LanguageStrings.name());
		this.entries = new ArrayList<LanguageEntry>();
		if (0 < c.getCount())
		{
			c.moveToFirst();
			do { entries.add (LanguageEntry.fromCursor(c)); } while (c.moveToNext());
		}
		c.close();
		return entries;
	}

	public void setLanguage (String language) { this.language = language; }
}
