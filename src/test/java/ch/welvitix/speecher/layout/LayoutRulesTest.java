/*
 * Covers two parsers. TextBlock reads a "key=value;" description into a title and conditions.
 * LayoutBuilder turns stored rows into Android views with their orientation, padding, sizes, text
 * style, colours, tags and parents. The last part overwrites stored rows of layout 24 and rebuilds
 * it, to show that the builder reads the repository each time.
 */
package ch.welvitix.speecher.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.welvitix.speecher.AppCase;
import ch.welvitix.speecher.cache.LanguageCache;
import ch.welvitix.speecher.cache.ScreenRepository;

import org.junit.Test;

public class LayoutRulesTest extends AppCase {
    @Test
    public void menuEntriesTakeTheirTitleAndConditionsFromTheirDescription() {
        // The language cache is fetched before any TextBlock is built. In this setup a text id
        // resolves to "Text_en_" plus the id.
        LanguageCache.getInstance();
        // cond_0 and cond_1 are parsed, but cond_2 has no closing parenthesis and is dropped, so
        // two conditions remain. The second field of a condition becomes its label, resolved like
        // txt, and the third becomes its detail.
        TextBlock entry = new TextBlock(null, 5, "7_5", "txt=10;cond_0=(0,11,);cond_1=(2,5,more);cond_2=(3,5;");
        assertEquals("Text_en_10", entry.title);
        assertEquals(2, entry.conditions.size());
        assertEquals("Text_en_11", entry.findConditionById(0).label);
        assertEquals("more", entry.findConditionById(2).detail);
        assertNull(entry.findConditionById(3));
        // A txt value that is not a number leaves the title null.
        assertNull(new TextBlock(null, 0, "7_0", "txt=x;").title);
        // Text after the last semicolon is ignored.
        assertEquals("Text_en_6", new TextBlock(null, 1, "7_1", "txt=6;junk").title);
    }

    /**
     * Converts through the activity's display metrics, so the expected pixels follow the test
     * device's density.
     */
    private float px(int unit, float value) {
        return TypedValue.applyDimension(unit, value, activity.getResources().getDisplayMetrics());
    }

    @Test
    public void storedRowsBecomeViewsWithTheirSizesAndParents() {
        launch();
        LayoutBuilder builder = new LayoutBuilder(activity, null);
        LinearLayout row = (LinearLayout) builder.build(builder.loadLayout(31), false);
        assertEquals(LinearLayout.VERTICAL, row.getOrientation());
        assertEquals((int) px(TypedValue.COMPLEX_UNIT_DIP, 16), row.getPaddingLeft());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, row.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row.getLayoutParams().height);
        TextView first = row.findViewWithTag("adaptv1");
        assertTrue(first.getLayoutParams() instanceof LinearLayout.LayoutParams);
        // The 0.5 tolerance absorbs rounding of the float size. A style of 1 is Typeface.BOLD.
        assertEquals(px(TypedValue.COMPLEX_UNIT_SP, 18), first.getTextSize(), 0.5f);
        assertEquals(1, first.getTypeface().getStyle());
        assertEquals(row, first.getParent());

        // In layout 24, child 0 is a 1dp line with a 16dp left margin and a grey background, and
        // child 1 carries the tag "lv".
        LinearLayout list = (LinearLayout) builder.build(builder.loadLayout(24), false);
        View line = list.getChildAt(0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) line.getLayoutParams();
        assertEquals((int) px(TypedValue.COMPLEX_UNIT_DIP, 1), params.height);
        assertEquals((int) px(TypedValue.COMPLEX_UNIT_DIP, 16), params.leftMargin);
        assertEquals(0xFFE5E5E5, ((ColorDrawable) line.getBackground()).getColor());
        assertEquals("lv", list.getChildAt(1).getTag());

        // Both rows of layout 24 are overwritten. The second row names par=0, and its params come
        // out as FrameLayout.LayoutParams, so it sits inside the first row's view.
        ScreenRepository.existingInstance().setStringValue(24, "9_0", "-12(lhe=-1,lwi=-1,);", false);
        ScreenRepository.existingInstance().setStringValue(24, "9_1", "-17(par=0,lhe=12px,lwi=-1,lmargl=16dp,);", false);
        FrameLayout frame = (FrameLayout) builder.build(builder.loadLayout(24), false);
        FrameLayout.LayoutParams framed = (FrameLayout.LayoutParams) frame.getChildAt(0).getLayoutParams();
        // lhe=12px stays a raw 12 pixels, while lmargl=16dp is scaled by density.
        assertEquals(12, framed.height);
        assertEquals((int) px(TypedValue.COMPLEX_UNIT_DIP, 16), framed.leftMargin);
    }
}
