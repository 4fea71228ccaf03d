/*
 * Holds the cda rows of one cd row in a mutable list and finds a row by its key.
 */
package ch.welvitix.speecher.cache;

import java.util.ArrayList;
import java.util.List;

public class CdaList extends BaseDao {

    public List<CdaEntity> entries = null;

    public CdaList() {
        entries = new ArrayList<>();
    }

    public CdaEntity findByKey(String key) {
        for (CdaEntity entry: entries) {
            // Linear scan in which the first equal key wins; it returns null when no key matches.
            if (entry.key.equals(key)) {
                return entry;
            }
        }
        return null;
    }

    public List<CdaEntity> getEntries() {
        return entries;
    }
}
