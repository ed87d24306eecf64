/*
 * A swipe-to-refresh container that always reports its child as unable to scroll up, so a downward
 * pull can start a refresh at any scroll position.
 */
package com.sellanex.weather.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class SwipeRefreshLayoutX extends SwipeRefreshLayout{

	private ScrollViewX mScrollView;
	
	public SwipeRefreshLayoutX(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeRefreshLayoutX(Context context) {
		super(context);
	}
	
	
	
	public void setScrollView(ScrollViewX mScrollView) {
		this.mScrollView = mScrollView;
	}
	
	@Override
	public boolean canChildScrollUp() {
		return false;
	}

}
