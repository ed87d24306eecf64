/*
 * Lets a single listener hear each scroll change and, through a delayed callback reposted on every
 * change, one stop signal once the movement pauses.
 */
package com.sellanex.weather.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener of each scroll change, and once it stops moving.
 */
public class ScrollViewX extends ScrollView {

	public interface OnScrollListener {
		void onScrollChanged(int l, int t, int oldl, int oldt);

		void onScrolling();

		void onScrollStopped();
	}

	/** A scroll counts as stopped when no change comes for this long. **/
	private static final int STOP_DELAY = 100;

	private OnScrollListener onScrollListener;

	private final Runnable stopCheck = new Runnable() {
		@Override
		public void run() {
			if (onScrollListener != null) {
				onScrollListener.onScrollStopped();
			}
		}
	};

	public ScrollViewX(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewX(Context context) {
		super(context);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null) {
			onScrollListener.onScrollChanged(l, t, oldl, oldt);
			onScrollListener.onScrolling();
		}
		// Each change cancels the pending check and posts a fresh one, so onScrollStopped fires
		// only after STOP_DELAY ms with no change; changes at 0, 50 and 120 ms give one stop at
		// 220 ms.
		removeCallbacks(stopCheck);
		postDelayed(stopCheck, STOP_DELAY);
	}

	public boolean isAtTop() {
		return getScrollY() <= 0;
	}

	public boolean isAtBottom() {
		// Compares the bottom of the visible area with the first child's measured height, so that
		// child must exist; scrollY 300 plus height 500 against a child of 800 gives true.
		return getScrollY() + getHeight() >= getChildAt(0).getMeasuredHeight();
	}
}
