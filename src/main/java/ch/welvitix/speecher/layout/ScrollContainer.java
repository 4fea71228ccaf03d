/*
 * Plain ScrollView subtype; ScrollAwareTextView links only to a parent of this type.
 */
package ch.welvitix.speecher.layout;

import android.content.Context;
import android.widget.ScrollView;

public class ScrollContainer extends ScrollView {

    public ScrollContainer(Context context) {
        super(context);
    }

}
