/*
 * Renders an album leaf: a background chosen by alignment, rich text from the action's "content",
 * and the first picture of the action's ugc, loaded at a quarter of the screen width. rebuild
 * fills and attaches the leaf_album layout. The static measureSize gives the leaf's size from the
 * same JSON without a view: half width and shorter when not centered, and taller when the first
 * content item has text.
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

public class KBLeafAlbum extends KBLeafView {
	private RichTextViewHolder wordTextHolder;
	private TextView wordTextView;
	private ImageView imageView;
	
	public KBLeafAlbum(Context context) {
		super(context);
		this.containerLayout = (RelativeLayout)inflate(getContext(), R.layout.leaf_album, null);
	}
	

	@Override
	protected void rebuild(KXJson json) {
		KXJson action = json.getJsonForKey("action");
		// A json with no "action" leaves the leaf empty, with no background, text or layout
		// attached.
		if (action == null) {
			return ;
		}
		drawBackground(json);
		wordTextView = (TextView)containerLayout.findViewById(R.id.album_content);
		wordTextHolder = RichTextViewHolder.createFromJSONString(action.getStringForKey("content"));
		wordTextHolder.renderTextView(wordTextView);
		fixBottom(action);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		this.addViewInLayout(containerLayout, -1, lp);

		// Measures the leaf at exactly its layout width and height once the container is in place,
		// before the image is requested.
		measure(this.getLayout().getWidth() | MeasureSpec.EXACTLY, 
		this.getLayout().getHeight() | MeasureSpec.EXACTLY);
		
		imageView = (ImageView)containerLayout.findViewById(R.id.album_image);
		// Clears any earlier image, so a leaf whose ugc has no pics shows none.
		imageView.setImageResource(0);
		KXJson ugc = action.getJsonForKey("ugc");
		if (ugc.getJsonForKey("pics").count() > 0) {
			String url = ugc.getJsonForKey("pics").getJsonForIndex(0).getStringForKey("url");
			url = KXImageManager.getUrlFit(url, KBLocalDisplay.SCREEN_WIDTH_PIXELS / 4);
			ImageLoader.getInstance().displayImage(url, imageView);
		}
	}
	
	protected void drawBackground(KXJson json) {
		if (this.getAlignType() == AlignType.Left) {
			containerLayout.setBackgroundResource(R.drawable.bg_action_pic_single_right);
		} else if (this.getAlignType() == AlignType.Right) {
			this.setBackgroundResource(R.drawable.bg_action_pic_single_left);
		} else {
			this.setBackgroundResource(R.drawable.bg_action_pic_single_middle);
		}
	}
	
	public static Point measureSize(KXJson json, AlignType align, Context context) {
		Point pt = new Point();
		pt.x = KBTreeConstants.LEAF_FULL_WIDTH;
		pt.y = KBTreeConstants.LEAF_ALBUM_HEIGHT_FULL;
		if (align != AlignType.Middle) {
			pt.x = KBTreeConstants.LEAF_HALF_WIDTH;
			pt.y = KBTreeConstants.LEAF_ALBUM_HEIGHT_HALF;
		}
		KXJson action = json.getJsonForKey("action");
		if (action != null) {
			// Adds note height only when the first item of "content" has a non-empty "c"; with
			// align Left the size is LEAF_HALF_WIDTH by LEAF_ALBUM_HEIGHT_HALF plus
			// LEAF_NOTE_HEIGHT_EXT.
			if (action.getJsonForKey("content") != null && action.getJsonForKey("content").getJsonForIndex(0).getStringForKey("c").length() > 0) {
				pt.y += KBTreeConstants.LEAF_NOTE_HEIGHT_EXT;
			}
		}
		return pt;
	}
}
