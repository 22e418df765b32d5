/*
 * A TextView that acts as if it always has focus, so a marquee on it keeps scrolling even when
 * focus or window focus moves elsewhere.
 */
package teldedor.khmerradio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Always report focus so the marquee keeps scrolling.
	@Override
	public boolean isFocused() {
		return true;
	}

	/**
	 * Only focus gains are passed to TextView. A loss is dropped, so the state set when focus was
	 * gained is never undone.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	// Losing window focus is ignored so scrolling does not stop.
	@Override
	public void onWindowFocusChanged(boolean windowFocused) {
		if (windowFocused) {
			super.onWindowFocusChanged(windowFocused);
		}
	}

}
