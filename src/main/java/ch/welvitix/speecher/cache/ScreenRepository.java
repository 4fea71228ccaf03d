/*
 * Keeps an in-memory cache of screens, which are rows of "ci", each carrying its setting rows from
 * "cia", in one lazily created shared instance. loadAll has to run first: it rebuilds the screen
 * list, attaches each setting row to the screen whose screenId equals the row's parentId, and then
 * refreshAll merges in keys from CdRepository. The typed getters and setters find a screen by id
 * and a row by key. The setters mark the row dirty and persist it either on a background task or
 * on the calling thread.
 */
package ch.welvitix.speecher.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ScreenRepository extends BaseDao {
    private static ScreenRepository instance = null;

    List<ScreenRow> screens = new ArrayList<>();

    List<ScreenRow> extraScreens = new ArrayList<>();

    private ScreenRepository() {
    }

    public static ScreenRepository getInstance() {
        if (instance == null) {
            instance = new ScreenRepository();
        }
        return instance;
    }

    /**
     * Returns null when getInstance has not been called yet, and unlike getInstance it never
     * creates the instance.
     */
    public static ScreenRepository existingInstance() {
        return instance;
    }

    /**
     * Linear scan that returns the first screen with a matching id, or null. The getters and
     * setters use the result without checking it, so an unknown id throws NullPointerException
     * there.
     */
    public ScreenRow findById(int screenId) {
        for (ScreenRow row : screens) {
            if (row.screenId == screenId)
                return row;
        }
        return null;
    }


    public List<ScreenRow> loadAll(SQLiteDatabase db) {
        Cursor ciCursor = queryTable(db, "ci");
        // Each call replaces the list, so rows cached from an earlier load are dropped, while a
        // list that was returned earlier is left unchanged.
        screens = new ArrayList<>();
        // The "cia" table is only read when "ci" has rows, because every setting row needs a
        // parent screen to attach to.
        if (ciCursor.getCount() > 0) {
            ciCursor.moveToFirst();
            ScreenRow row;
            do {
                row = ScreenRow.fromCursor(ciCursor);
                screens.add(row);

            } while (ciCursor.moveToNext());
            ciCursor.close();

            Cursor ciaCursor = queryTable(db, "cia");
            if (ciaCursor.getCount() > 0) {
                ciaCursor.moveToFirst();
                SettingRow sRow;
                do {
                    sRow = SettingRow.fromCursor(ciaCursor);
                    // A setting row whose cid matches no screen makes found null, and the next
                    // line then throws.
                    ScreenRow found = findById(sRow.parentId);
                    found.rowSet.getRows().add(sRow);

                } while (ciaCursor.moveToNext());
                ciaCursor.close();
            } else
                ciaCursor.close();
        } else
            ciCursor.close();
        // Runs even when both tables are empty, and in that case it loops over an empty list.
        refreshAll();
        return screens;
    }

    /**
     * When storeAsync is true the write is asynchronous, and when it is false persist runs on the
     * calling thread. A missing screen or key throws.
     */
    public void setIntValue(int screenId, String key, int value, boolean storeAsync) {
        SettingRow found = this.findById(screenId).rowSet.findByKey(key);
        // The int is stored as its decimal text, so 42 becomes "42", which getIntValue parses
        // back.
        found.value = String.valueOf(value);
        found.dirty = true;
        if (storeAsync) {
            found.persistAsync();
        } else {
            found.persist();
        }
    }

    public void setStringValue(int screenId, String key, String value, boolean storeAsync) {
        SettingRow found = this.findById(screenId).rowSet.findByKey(key);
        found.value = value;
        found.dirty = true;
        if (storeAsync) {
            found.persistAsync();
        } else {
            found.persist();
        }
    }

    public void setBoolValue(int screenId, String key, boolean value, boolean storeAsync) {
        SettingRow found = this.findById(screenId).rowSet.findByKey(key);
        // Stored as "1" or "0". getBoolValue reads only the first character.
        found.value = (value) ? "1" : "0";
        found.dirty = true;
        if (storeAsync) {
            found.persistAsync();
        } else {
            found.persist();
        }
    }

    public void refreshScreen(ScreenRow row) {
        // A sourceId of -1 marks a screen without a source, so nothing is merged into it.
        if (row.sourceId == -1)
            return;
        CdEntity cd = CdRepository.getExistingInstance().findById(row.sourceId);
        if (cd == null)
            return;
        // Adds only the keys the screen does not have yet, so values loaded from "cia" are kept.
        row.addRowsFrom(CdRepository.getExistingInstance().findById(row.sourceId));
    }

    public void refreshAll() {
        for (ScreenRow scr: this.screens) {
            refreshScreen(scr);
        }
    }

    public int getIntValue(int screenId, String key) {
        // Integer.valueOf throws NumberFormatException on non-numeric text, whereas
        // SettingRow.getIntValue returns -1 in that case.
        return Integer.valueOf(this.findById(screenId).rowSet.findByKey(key).value);
    }

    public String getStringValue(int screenId, String key) {
        return this.findById(screenId).rowSet.findByKey(key).value;
    }

    public boolean getBoolValue(int screenId, String key) {
        SettingRow found = this.findById(screenId).rowSet.findByKey(key);
        // Only a missing key is caught here, and an unknown screen id still throws. Any first
        // character other than '0' gives true, so "1", "2" and "x" all read as true. An empty
        // value throws StringIndexOutOfBoundsException.
        if (found != null) {
            return (found.value.charAt(0) != '0');
        }
        return false;
    }
}
