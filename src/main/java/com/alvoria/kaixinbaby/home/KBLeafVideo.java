/*
 * Builds the video leaf of the tree and sizes it before it is built. The constructor inflates
 * leaf_video into containerLayout without attaching it. setData in KBLeafView clears the children
 * and then calls rebuild, which runs in this order: draw the background, render the rich-text
 * caption, fill the bottom row through fixBottom, attach the container, measure to the TreeLayout
 * size, and load the first cover. measureSize is a separate static pass that picks the leaf size
 * from the alignment and the caption.
 */
package com.alvoria.kaixinbaby.home;

import android.content.Context;
import android.graphics.Point;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.richtext.RichTextViewHolder;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.utils.KXJson;
import com.nostra13.universalimageloader.core.ImageLoader;

public class KBLeafVideo extends KBLeafView {
	
	private TextView wordTextView ;
	private RichTextViewHolder wordRichTextViewHolder ;
	
	private ImageView imageView;
	

	public KBLeafVideo(Context context) {
		super(context);
		// The layout is inflated with a null parent, so it stays detached until rebuild calls
		// addViewInLayout.
		containerLayout = (RelativeLayout) inflate(getContext(), R.layout.leaf_video, null);
	}
	
	@Override
	protected void rebuild(KXJson data) {
		// With no "action" the whole build is skipped, and the leaf stays empty after clear().
		KXJson action = data.getJsonForKey("action");
		if (null != action) {
			
			drawBackground(data);
			
			wordTextView = (TextView) containerLayout.findViewById(R.id.video_content);
			wordRichTextViewHolder = RichTextViewHolder.createFromJSONString(action.getStringForKey("content"));
			wordRichTextViewHolder.renderTextView(wordTextView);
			
			// fixBottom looks up the bottom-row views inside containerLayout, so it must run after
			// the inflate in the constructor.
			fixBottom(action);
			
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addViewInLayout(containerLayout, -1, lp);
			
			// The mode bits are ORed with the size taken from getLayout(), so setLayout must be
			// called before setData. This rebuild does not call the base rebuild, so the base does
			// not set the width here.
			measure(MeasureSpec.EXACTLY | getLayout().getWidth(), MeasureSpec.EXACTLY | getLayout().getHeight());
			imageView = (ImageView) containerLayout.findViewById(R.id.video_image);
			
			//show cover
			imageView.setImageResource(0);
			KXJson ugc = action.getJsonForKey("ugc");
			// Only the first cover entry is shown, requested at a quarter of the screen width
			// through getUrlFit.
			if (ugc.getJsonForKey("cover").count() > 0) {
				String coverImg = ugc.getJsonForKey("cover").getJsonForIndex(0).getStringForKey("url");
                coverImg = KXImageManager.getUrlFit(coverImg, KBLocalDisplay.SCREEN_WIDTH_PIXELS/4);

                ImageLoader.getInstance().displayImage(coverImg, imageView);
			}
		}
	}
	
	@Override
	protected void drawBackground(KXJson data) {
		// Left alignment uses the "right" background and Right uses the "left" one. Middle, or any
		// other value, uses the middle background.
		if (getAlignType() == AlignType.Left) {
			setBackgroundResource(R.drawable.bg_action_pic_single_right);
		} else if (getAlignType() == AlignType.Right) {
			setBackgroundResource(R.drawable.bg_action_pic_single_left);
		} else {
	    	setBackgroundResource(R.drawable.bg_action_pic_single_middle);
		}
	}
	
	/**
	 * Example: Left alignment with a non-empty "c" in the first content entry gives
	 * LEAF_HALF_WIDTH by LEAF_VIDEO_HEIGHT_HALF + LEAF_NOTE_HEIGHT_EXT.
	 */
	public static Point measureSize(KXJson data, AlignType alignType, Context context) {
		Point pt = new Point();
		pt.x = KBTreeConstants.LEAF_FULL_WIDTH;
		pt.y = KBTreeConstants.LEAF_VIDEO_HEIGHT_FULL;
		if (alignType != AlignType.Middle) {
			pt.x = KBTreeConstants.LEAF_HALF_WIDTH;
			pt.y = KBTreeConstants.LEAF_VIDEO_HEIGHT_HALF;
		}

		KXJson action = data.getJsonForKey("action");
		// Only the "c" string of the first content entry decides whether the note height is added.
		if (null != action && null != action.getJsonForKey("content") && action.getJsonForKey("content").getJsonForIndex(0).getStringForKey("c").length() > 0) {
			pt.y += KBTreeConstants.LEAF_NOTE_HEIGHT_EXT;
		}
		
		return pt;
	}	
	
}
