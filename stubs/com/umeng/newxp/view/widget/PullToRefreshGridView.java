// Stand-in for the Umeng exchange SDK's PullToRefreshGridView: a GridView, made from the given
// attributes, under a pull-to-refresh header.
package com.umeng.newxp.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.umeng.newxp.view.widget.pulltorefresh.PullToRefreshBase;

public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		return new GridView(context, attrs);
	}
}
