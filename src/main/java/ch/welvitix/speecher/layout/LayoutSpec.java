/*
 * Holds a screen's item definitions in list order; each Item pairs a definition string with the
 * view, parent index, parent view and type codes that LayoutBuilder fills in while building.
 */
package ch.welvitix.speecher.layout;

import android.view.View;

import java.util.ArrayList;

public class LayoutSpec {
    ArrayList<Item> items = new ArrayList<Item>();

    LayoutSpec() {
    }

    public void addItem(int idx, String def) {
        items.add(idx, new Item(def));
    }

    public final class Item {
        String definition = null;
        View view = null;
        View parentView = null;
        int hostType = -1;
        String label = null;
        int altType = -1;
        int groupType = -1;
        int defaultType = -1;
        int parentIndex = -1;

        Item(String def) {
            definition = def;
        }
    }
}
