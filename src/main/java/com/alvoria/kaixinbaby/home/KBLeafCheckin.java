/*
 * Shows a fixed check-in leaf from the leaf_checkin layout. rebuild only attaches it and ignores
 * the json, and measureSize always gives full width by LEAF_CHECKIN_HEIGHT, whatever the
 * alignment.
 */
package com.alvoria.kaixinbaby.home;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvoria.kaixinbaby.R;
import com.alvoria.sdk.utils.KXJson;

public class KBLeafCheckin extends KBLeafView {
	
	public KBLeafCheckin(Context context) {
		super(context);
		
		this.containerLayout = (RelativeLayout) inflate(getContext(), R.layout.leaf_checkin, null);
		View button = containerLayout.findViewById(R.id.button);
		// Turning off clicks on the layout's button leaves it display-only inside the leaf.
		button.setClickable(false);
	}

	protected void rebuild(KXJson json) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		this.addViewInLayout(containerLayout, -1, lp);
	}
	
	/**
	 * No background is set, so the layout's own look is used.
	 */
	protected void drawBackground(KXJson json) {
	}
	

	public static Point measureSize(KXJson json, AlignType align, Context context) {
		Point pt = new Point();
		pt.x = KBTreeConstants.LEAF_FULL_WIDTH;
		pt.y = KBTreeConstants.LEAF_CHECKIN_HEIGHT;
		return pt;
	}
	
}
