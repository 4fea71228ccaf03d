/*
 * TextView that remembers its direct parent when that parent is a ScrollContainer, so that
 * subclasses can scroll it.
 */
package ch.welvitix.speecher.layout;

import android.content.Context;
import android.view.ViewParent;
import android.widget.TextView;

public class ScrollAwareTextView extends TextView {
	
	private ScrollContainer scrollView;
	private boolean linked = false;
	
	public ScrollAwareTextView(Context context) {
		super(context);
	}
	
	public void linkScrollView(){
		// Only the direct parent counts; any other parent leaves scrollView at its earlier value,
		// which is null at first.
		ViewParent parent = getParent();
		if (null != parent && parent instanceof ScrollContainer) {
			scrollView = (ScrollContainer) parent;
			linked = true;
		}
	}
	public ScrollContainer getScrollView() {
		return scrollView;
	}
	
}
