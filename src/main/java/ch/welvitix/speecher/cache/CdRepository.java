/*
 * Keeps one shared list of cd rows and finds them by cd id. loadAll replaces the list from the
 * database, attaches each cda row to its cd row, then links each row that has a parent.
 * getInstance creates the instance lazily without locking, and getExistingInstance returns null
 * until then.
 */
package ch.welvitix.speecher.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Repository access for cd entries and their cda entries
 */
public class CdRepository extends BaseDao {

    private static CdRepository instance;
    List<CdEntity> cds;

    private CdRepository() {
        cds = new ArrayList<>();
    }

    public static CdRepository getInstance() {
        if (instance == null) {
            instance = new CdRepository();
        }
        return instance;
    }

    public static CdRepository getExistingInstance() {
        return instance;
    }

    public CdEntity findById(int id) {
        for (CdEntity spec: cds) {
            if (spec.cdId == id) return spec;
        }
        return null;
    }

    public List<CdEntity> loadAll(SQLiteDatabase db){
        Cursor cdCursor = queryTable(db, "cd");
        cds = new ArrayList<>();
        if (cdCursor.getCount()> 0) {
            cdCursor.moveToFirst();
            do {
                cds.add((CdEntity.fromCursor(cdCursor)));
            } while (cdCursor.moveToNext());
            cdCursor.close();

            // Each cda row is added to the cd row with the same cdid, so this step only runs when
            // the cd table had rows.
            Cursor cdaCursor = queryTable(db, "cda");
            if (cdaCursor.getCount() > 0) {
                cdaCursor.moveToFirst();
                do {
                    CdaEntity entry = CdaEntity.fromCursor(cdaCursor);
                    CdEntity owner = findById(entry.cdId);
                    owner.cdaList.getEntries().add(entry);
                } while (cdaCursor.moveToNext());
                cdaCursor.close();
            }
            cdaCursor.close();
        } else  {
            cdCursor.close();
        }
        // Runs in list order after all cda rows are attached, so a child gets its grandparent's
        // rows only if its parent was linked earlier.
        linkAll();
        return cds;
    }

    public void linkParent(CdEntity spec) {
        if (spec.parentId >= 0) {
            CdEntity parent = this.findById(spec.parentId);
            spec.mergeChildren(parent);
        }
    }

    public void linkAll() {
        for (CdEntity spec: cds) {
            linkParent(spec);
        }
    }
}
