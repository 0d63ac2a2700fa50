/*
 * Renders a custom leaf: always the middle single-picture background and full width at
 * LEAF_CUSTOM_HEIGHT, with the image loaded straight from the action's "pic" URL without resizing.
 * rebuild attaches the leaf_custom layout and measures it at the layout's exact size before the
 * load starts.
 */
package com.alvoria.kaixinbaby.home;

import android.content.Context;
import android.graphics.Point;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvoria.kaixinbaby.R;
import com.alvoria.sdk.utils.KXJson;
import com.nostra13.universalimageloader.core.ImageLoader;

public class KBLeafCustom extends KBLeafView {
	private ImageView imageView;

	public KBLeafCustom(Context context) {
		super(context);
		this.containerLayout = (RelativeLayout) inflate(getContext(), R.layout.leaf_custom, null);
	}

	@Override
	protected void rebuild(KXJson json) {
		KXJson action = json.getJsonForKey("action");
		if (action == null) {
			return;
		}
		drawBackground(json);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		this.addViewInLayout(containerLayout, -1, lp);
		
		measure(this.getLayout().getWidth() | MeasureSpec.EXACTLY,this.getLayout().getHeight() | MeasureSpec.EXACTLY);
		
		imageView = (ImageView)containerLayout.findViewById(R.id.custom_image);
		// Clears any earlier image; an empty "pic" string leaves the view blank.
		imageView.setImageResource(0);
		if (action.getStringForKey("pic").length() > 0) {
			String url = action.getStringForKey("pic");
			ImageLoader.getInstance().displayImage(url, imageView);
		}
	}
	
	protected void drawBackground(KXJson json) {
		this.setBackgroundResource(R.drawable.bg_action_pic_single_middle);
	}

	/**
	 * Alignment and json are ignored, so every custom leaf gets the same size.
	 */
	public static Point measureSize(KXJson json, AlignType align, Context context) {
		Point pt = new Point();
		pt.y = KBTreeConstants.LEAF_CUSTOM_HEIGHT;
		pt.x = KBTreeConstants.LEAF_FULL_WIDTH;
		return pt;
	}
}
