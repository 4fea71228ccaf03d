/*
 * Turns a screen's stored layout definitions into a live view tree. loadLayout reads the
 * definition strings into a LayoutSpec and records the root container's type code. build then
 * makes three passes: parseItem creates each view from the number before '(' and reads its par
 * parent index, linkChildren walks those links from the top level down to give each item its
 * parent's container code, and buildViews applies the other attributes, picks matching layout
 * params and adds each view to its parent. Sizes are converted with the display metrics read in
 * the constructor.
 */
package ch.welvitix.speecher.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.welvitix.speecher.ValueHolder;
import ch.welvitix.speecher.cache.LanguageCache;
import ch.welvitix.speecher.cache.ScreenRepository;
import ch.welvitix.speecher.cache.SettingRowSet;
import ch.welvitix.speecher.cache.SpeechDatabaseHelper;

import java.util.ArrayList;
import java.util.IllegalFormatException;

public class LayoutBuilder {
    private final boolean pinned = false;
    private Activity activity;
    private ViewGroup root;
    /**
     * Read once from the default display; parseDimension scales dp by its density and sp by its
     * scaled density.
     */
    private DisplayMetrics metrics;
    /**
     * Container code of root from viewTypeCode, or -1 for a null root. Only loadLayout sets it and
     * build passes it to linkChildren, so loadLayout must run first.
     */
    private int rootType;

    public LayoutBuilder(Activity activity, ViewGroup root) {
        this.activity = activity;
        this.root = root;
        metrics = new DisplayMetrics();
        Display dpy = activity.getWindowManager().getDefaultDisplay();
        dpy.getMetrics(metrics);
    }

    // maps a view to the type code used in layout definitions
    private int viewTypeCode(View view) {
        // Order matters: a ListView is a ViewGroup and a RadioGroup is a LinearLayout, so both are
        // tested before the broader types. A ScrollView falls to -12 as a FrameLayout, and a
        // non-container view gives -1.
        if (view instanceof ListView) {
            return -18;
        }
        if (view instanceof RadioGroup) {
            return -21;
        }
        if (view instanceof LinearLayout) {
            return -10;
        }
        if (view instanceof RelativeLayout) {
            return -11;
        }
        if (view instanceof FrameLayout) {
            return -12;
        }
        if (view instanceof ViewGroup) {
            return -13;
        }
        return -1;
    }

    /**
     * Converts a size string to whole pixels. With a 'dp' or 'sp' suffix the number is scaled by
     * applyDimension and truncated, e.g. '16dp' at density 2.0 gives 32 and '15dp' at 1.5 gives
     * 22. With 'px' the suffix is dropped and the rest read as an integer. Anything else,
     * including two-character values like '-1' or '-2', is read whole, so sizes can be written as
     * MATCH_PARENT (-1) or WRAP_CONTENT (-2).
     */
    private int parseDimension(String s) {
        boolean isDip = true;
        int dimType = TypedValue.COMPLEX_UNIT_DIP;

        int len = s.length();
        if (len > 2) {
            String suffix = s.substring(len - 2);
            if (suffix.equals("px")) {
                dimType = TypedValue.COMPLEX_UNIT_PX;
                s = s.substring(0, len - 2);
                isDip = false;
            } else if (suffix.equals("dp")) {
                dimType = TypedValue.COMPLEX_UNIT_DIP;
            } else if (suffix.equals("sp")) {
                dimType = TypedValue.COMPLEX_UNIT_SP;
            } else {
                isDip = false;
            }
        } else {
            isDip = false;
        }
        int result = 0;
        if (isDip) {
            String dp = s.substring(0, len - 2);
            // A zero size returns at once without using the metrics.
            if (dp.equals("0")) {
                return 0;
            }
            float dpf = 0;
            try {
                dpf = Float.valueOf(dp);
            } catch (IllegalFormatException e) {
            }
            result = (int) TypedValue.applyDimension(dimType, dpf, metrics);
        } else {
            try {
                result = Integer.valueOf(s);
            } catch (IllegalFormatException e) {
            }
        }
        return result;
    }

    /**
     * Reads one key=value pair from idx into p and v: the key runs to the next '=', the value to
     * the next ',' or the end, so a ')' right after a value stays in it. Returns the index after
     * that comma while more remains, -1 when this pair was the last (end reached or ')' next), and
     * -2 with p and v untouched when no '=' is left. Example: on 'par=0,lwi=-1,)' from 0 it
     * returns 6 with par/0, then -1 with lwi/-1.
     */
    private int parseAttribute(String s, int idx, ValueHolder<String> p, ValueHolder<String> v) {
        int len = s.length();
        int k = idx;
        while ((k < len) && (s.charAt(k) != '=')) {
            k++;
        }
        if (k == len) {
            k = idx;
            while ((k < len) && (s.charAt(k) != ',')) {
                k++;
            }
            if (k < len) {
                k++;
                while ((k < len) && (s.charAt(k) != '=')) {
                    k++;
                }
            }
        }
        if (k == len) {
            return -2;
        }
        String key = s.substring(idx, k);
        idx = k + 1;
        k = idx;
        while ((k < len) && (s.charAt(k) != ',')) {
            k++;
        }
        String value = s.substring(idx, k);
        idx = k + 1;
        p.set(key);
        v.set(value);
        if ((idx < len) && (s.charAt(idx) != ')')) {
            return idx;
        } else {
            return -1;
        }
    }

    private int parseInt(String s) {
        int result;
        try {
            result = Integer.valueOf(s);
        } catch (IllegalFormatException e) {
            result = -1;
        }
        return result;
    }

    private int parseSize(String s) {
        return parseDimension(s);
    }

    /**
     * Used for lwi, lhe and lwe, so a weight such as 'lwe=1' is read as the integer 1.
     */
    private int parseLayoutSize(String s) {
        return parseDimension(s);
    }

    /**
     * The value is a raw Gravity bit mask written as a decimal integer.
     */
    private void applyGravity(View view, String s) {
        int value = parseInt(s);
        if (view instanceof RelativeLayout) {
            ((RelativeLayout) view).setGravity(value);
        } else if (view instanceof LinearLayout) {
            ((LinearLayout) view).setGravity(value);
        } else if (view instanceof TextView) {
            ((TextView) view).setGravity(value);
        } else {
            ((LinearLayout) view).setGravity(value);
        }
    }

    /**
     * Builds the view named by the number before '('; a non-numeric name gives null, as do -1 and
     * 0. Codes below -1 create framework widgets with a fresh id from
     * SpeechDatabaseHelper.nextId(), and only the plain containers -10, -11 and -12 record their
     * code in defaultType for linkChildren to hand to their children. Codes 15 and 16 use the code
     * itself as id and tag and store a framework code in altType; 15 also sets defaultType -12, so
     * its children get FrameLayout params.
     */
    private View createView(Context context, LayoutSpec.Item item, String name) {
        int objId;
        View view = null;
        try {
            objId = Integer.valueOf(name);
        } catch (NumberFormatException e) {
            return view;
        }
        if (objId < -1) {
            if (objId == -10) {
                view = new LinearLayout(activity);
                item.defaultType = objId;
            } else if (objId == -11) {
                view = new RelativeLayout(activity);
                item.defaultType = objId;
            } else if (objId == -12) {
                view = new FrameLayout(activity);
                item.defaultType = objId;
            } else if (objId == -21) {
                view = new RadioGroup(activity);
            } else if (objId == -22) {
                view = new RadioButton(activity);
            } else if (objId == -18) {
                view = new ListView(activity);
            } else if (objId == -20) {
                view = new CheckBox(activity);
            } else if (objId == -19) {
                view = new EditText(activity);
            } else if (objId == -23) {
                view = new Button(activity);
            } else if (objId == -17) {
                view = new View(activity);
            } else if (objId == -15) {
                view = new TextView(activity);
            } else if (objId == -16) {
                view = new ScrollView(activity);
            } else if (objId == -14) {
                view = new ProgressBar(activity);
            }
            view.setId(SpeechDatabaseHelper.nextId());
            return view;
        }
        if (objId > 0) {
            if (objId == 15) {
                view = new ScrollContainer(activity);
                item.altType = -16;
                item.defaultType = -12;
            } else if (objId == 16) {
                view = new HighlightTextView(activity);
                item.altType = -15;
            }
            view.setId(objId);
            view.setTag(String.valueOf(objId));
        }
        return view;
    }

    /**
     * Final pass: applies each item's attributes except par and returns the first non-null view of
     * an item with parentIndex -1, or null if none. Single-property attributes are applied as
     * read. Sizes, weight, margins, padding and input type are collected and applied after the
     * loop because each call needs several values together. txtsize, txtsty, tvgrv and txtstr need
     * a TextView, orie a LinearLayout and inpty an EditText.
     */
    private View buildViews(ArrayList<LayoutSpec.Item> items, ViewGroup root) {
        View result = null;
        int i = 0;
        while (i < items.size()) {
            LayoutSpec.Item item = items.get(i);
            if ((item.parentIndex == -1) && (result == null)) {
                result = item.view;
            }
            String s = item.definition;
            // searching (
            int len = s.length();
            int idx = 0;
            while ((idx < len) && (s.charAt(idx) != '(')) {
                idx++;
            }
            // if no ( found - Unknown
            if (idx == len) {
                i++;
                continue;
            }
            // starting attribute parser following (
            idx++;
            // create value holder for attribute parsing
            ValueHolder<String> p = new ValueHolder<>();
            ValueHolder<String> v = new ValueHolder<>();
            int valueInt;
            // layout attributes
            boolean hasLayoutPars = false;
            // Both sizes default to MATCH_PARENT, so giving only lwi still fills the parent's
            // height.
            int w = ViewGroup.LayoutParams.MATCH_PARENT;
            int h = ViewGroup.LayoutParams.MATCH_PARENT;
            // -1 leaves the weight unset; only 0 or more is written into LinearLayout params.
            int wt = -1;
            // margin layout attributes
            boolean hasMargins = false;
            int mLeft = 0, mTop = 0, mRight = 0, mBottom = 0;
            // padding attributes
            boolean hasPadding = false;
            int pLeft, pRight, pTop, pBottom;
            pLeft = pRight = pTop = pBottom = 0;
            // input type attributes
            boolean hasInputType = false;
            int inType = 0;
            // parent attribute is not handled here
            while (idx >= 0) {
                idx = parseAttribute(s, idx, p, v);
                // -2 means no pair was read; -1 still delivers a pair, which is handled before the
                // loop condition ends the scan.
                if (idx < -1) {
                    break;
                }
                if (p.get().equals("par")) {
                    continue;
                }
                if (p.get().equals("lwi")) {
                    w = parseLayoutSize(v.get());
                    hasLayoutPars = true;
                    continue;
                }
                if (p.get().equals("lhe")) {
                    h = parseLayoutSize(v.get());
                    hasLayoutPars = true;
                    continue;
                }
                if (p.get().equals("lwe")) {
                    wt = parseLayoutSize(v.get());
                    hasLayoutPars = true;
                    continue;
                }
                if (p.get().equals("lmargl")) {
                    mLeft = parseSize(v.get());
                    hasMargins = true;
                    continue;
                }
                if (p.get().equals("lmargr")) {
                    mRight = parseSize(v.get());
                    hasMargins = true;
                    continue;
                }
                if (p.get().equals("lmargt")) {
                    mTop = parseSize(v.get());
                    hasMargins = true;
                    continue;
                }
                if (p.get().equals("lmargb")) {
                    mBottom = parseSize(v.get());
                    hasMargins = true;
                    continue;
                }
                if (p.get().equals("gra")) {
                    applyGravity(item.view, v.get());
                    continue;
                }
                if (p.get().equals("tag")) {
                    item.view.setTag(v.get());
                    continue;
                }
                if (p.get().equals("txtsize")) {
                    // parseSize already returns pixels, with sp scaled by the font scale, so the
                    // size is set in PX to avoid scaling it twice.
                    int txtSize = parseSize(v.get());
                    ((TextView) item.view).setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
                    continue;
                }
                if (p.get().equals("txtsty")) {
                    valueInt = parseInt(v.get());
                    ((TextView) item.view).setTypeface(((TextView) item.view).getTypeface(), valueInt);
                    continue;
                }
                if (p.get().equals("tvgrv")) {
                    valueInt = parseInt(v.get());
                    ((TextView) item.view).setGravity(valueInt);
                    continue;
                }
                if (p.get().equals("orie")) {
                    ((LinearLayout) item.view).setOrientation(parseInt(v.get()));
                    continue;
                }
                if (p.get().equals("txtstr")) {
                    int strId = parseInt(v.get());
                    LanguageCache lang = LanguageCache.peekInstance();
                    String s2 = lang.findEntry(strId).text;
                    ((TextView) item.view).setText(s2);
                    continue;
                }
                if (p.get().equals("bgcol")) {
                    // parseColor takes forms such as '#RRGGBB' or '#AARRGGBB' and throws
                    // IllegalArgumentException on text it cannot read.
                    int color = Color.parseColor(v.get());
                    item.view.setBackgroundColor(color);
                    continue;
                }
                if (p.get().equals("padl")) {
                    pLeft = parseSize(v.get());
                    hasPadding = true;
                    continue;
                }
                if (p.get().equals("padr")) {
                    pRight = parseSize(v.get());
                    hasPadding = true;
                    continue;
                }
                if (p.get().equals("padt")) {
                    pTop = parseSize(v.get());
                    hasPadding = true;
                    continue;
                }
                if (p.get().equals("padb")) {
                    pBottom = parseSize(v.get());
                    hasPadding = true;
                    continue;
                }
                if (p.get().equals("inpty")) {
                    // Repeated inpty entries are OR-ed together, e.g. 1 and 2 give 3.
                    inType |= parseInt(v.get());
                    hasInputType = true;
                    continue;
                }
            }
            // parsing attributes done
            int layoutType = item.groupType;
            // groupType is the parent's container code from linkChildren; when it is -1 the item's
            // own defaultType picks the params class.
            if (layoutType == -1) {
                layoutType = item.defaultType;
            }
            // Params are built only when lwi, lhe or lwe is present and the code is one of those
            // listed, so margins take effect only alongside a size attribute. Otherwise addView
            // gives the new view its parent's default params.
            if (hasLayoutPars) {
                ViewGroup.LayoutParams params = null;
                if (layoutType == -10) {
                    params = new LinearLayout.LayoutParams(w, h);
                    if (wt >= 0) {
                        ((LinearLayout.LayoutParams) params).weight = wt;
                    }
                    item.view.setLayoutParams(params);
                } else if (layoutType == -11) {
                    params = new RelativeLayout.LayoutParams(w, h);
                    item.view.setLayoutParams(params);
                } else if (layoutType == -12) {
                    params = new FrameLayout.LayoutParams(w, h);
                    item.view.setLayoutParams(params);
                } else if (layoutType == -21) {
                    params = new RadioGroup.LayoutParams(w, h);
                    item.view.setLayoutParams(params);
                } else if (layoutType == -18) {
                    params = new AbsListView.LayoutParams(w, h);
                    item.view.setLayoutParams(params);
                } else if (layoutType == -13) {
                    params = new ViewGroup.LayoutParams(w, h);
                    item.view.setLayoutParams(params);
                }
                // The linear, relative, frame and radio group params carry margins; the others
                // have none.
                if (hasMargins && params instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) params).setMargins(mLeft, mTop, mRight, mBottom);
                }
            }
            if (hasPadding) {
                // setPadding takes left, top, right, bottom; sides not given are 0, so any pad
                // attribute replaces all four sides.
                item.view.setPadding(pLeft, pTop, pRight, pBottom);
            }
            if (hasInputType) {
                ((EditText) item.view).setInputType(inType);
            }
            // Children are added in item order, so siblings appear in definition order.
            // LinearLayout covers RadioGroup and FrameLayout covers ScrollView; top-level items
            // are left for build to attach.
            if (item.parentView != null) {
                View pv = item.parentView;
                if (pv instanceof LinearLayout) {
                    ((LinearLayout) pv).addView(item.view);
                } else if (pv instanceof RelativeLayout) {
                    ((RelativeLayout) pv).addView(item.view);
                } else if (pv instanceof FrameLayout) {
                    ((FrameLayout) pv).addView(item.view);
                }
            }
            i++;
        }
        return result;
    }

    private void updateRootType() {
        rootType = (root == null ? -1 : viewTypeCode(root));
    }

    /**
     * Depth-first walk of the par links from the top level (rootIdx -1), rescanning the whole list
     * at each level. A matched child takes its parent's defaultType as groupType and its parent's
     * view, while a top-level item takes the root's code and no parent view. A child without its
     * own container code inherits rootLayout as defaultType. Example: under a LinearLayout root
     * (-10), top-level '-11(...)' gets groupType -10, and its child '-15(par=0,...)' gets
     * groupType -11 and defaultType -11.
     */
    private void linkChildren(ArrayList<LayoutSpec.Item> items, int rootLayout, int rootIdx) {
        for (int i = 0; i < items.size(); i++) {
            LayoutSpec.Item item = items.get(i);
            if (item.parentIndex == rootIdx) {
                if (rootIdx != -1) {
                    LayoutSpec.Item rootItem = items.get(rootIdx);
                    item.groupType = rootItem.defaultType;
                    item.parentView = rootItem.view;
                } else {
                    item.groupType = rootLayout;
                }
                if (item.defaultType == -1) {
                    item.defaultType = rootLayout;
                }
                linkChildren(items, item.defaultType, i);
            }
        }
    }

    /**
     * First pass for one item: creates its view and stores par as parentIndex, -1 meaning top
     * level. defaultType is reset before createView because createView sets it only for some
     * codes. Other attributes are skipped here and read again by buildViews; a definition without
     * '(' returns before anything is set.
     */
    public void parseItem(int defIdx, ArrayList<LayoutSpec.Item> items) {
        LayoutSpec.Item item = items.get(defIdx);
        String s = item.definition;

        int len = s.length();
        int idx = 0;
        while ((idx < len) && (s.charAt(idx) != '(')) {
            idx++;
        }
        // if no ( found - Unknown
        if (idx == len) {
            return;
        }
        String name = s.substring(0, idx);
        // starting attribute parser following (
        idx++;
        item.defaultType = -1;
        item.view = createView(activity, item, name);
        item.parentIndex = -1;
        // create value holder for attribute parsing
        ValueHolder<String> p = new ValueHolder<>();
        ValueHolder<String> v = new ValueHolder<>();
        // get parent attribute in following loop
        while (idx >= 0) {
            idx = parseAttribute(s, idx, p, v);
            if (idx < -1) {
                return;
            }
            if (p.get().equals("par")) {
                try {
                    item.parentIndex = Integer.valueOf(v.get());
                } catch (IllegalFormatException e) {
                }
            }
        }
    }

    /**
     * Views for all items must exist before linkChildren reads parent views by index, hence the
     * full parseItem loop first. With pinned true and a non-null root, the top view is added to
     * root and root is returned; the parameter decides this, not the field of the same name.
     */
    public View build(LayoutSpec spec, boolean pinned) {
        ArrayList<LayoutSpec.Item> items = spec.items;
        // creating views and parent/child relations
        for (int i = 0; i < items.size(); i++) {
            parseItem(i, items);
        }
        linkChildren(items, rootType, -1);
        View vRoot = buildViews(items, root);
        if (pinned && root != null) {
            root.addView(vRoot);
            vRoot = root;
        }
        return vRoot;
    }

    /**
     * Key '8' holds the item count and keys '9_0', '9_1', ... the definitions, e.g. a count of 3
     * reads 9_0 to 9_2. Each definition's list position is the index other items name in par.
     */
    public LayoutSpec loadLayout(int screenId) {
        updateRootType();
        SettingRowSet rs = ScreenRepository.existingInstance().findById(screenId).rowSet;
        int num = rs.findByKey("8").getIntValue();
        LayoutSpec spec = new LayoutSpec();
        for (int i = 0; i < num; i++) {
            String key = "9_" + Integer.toString(i);
            String value = rs.findByKey(key).getValue();
            spec.addItem(i, value);
        }
        return spec;
    }
}
