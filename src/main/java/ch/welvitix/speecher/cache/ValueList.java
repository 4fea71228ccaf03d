/*
 * Wraps a mutable list of arbitrary objects that starts empty, and ScreenRow gives each screen
 * one.
 */
package ch.welvitix.speecher.cache;

import java.util.ArrayList;
import java.util.List;

public class ValueList extends BaseDao {
    public List<Object> items = null;
    public ValueList() {
        this.items = new ArrayList<>();
    }
}
