/*
 * Renders a photo leaf: rich text from the action's "content", the first ugc picture at a quarter
 * of the screen width, and a background that depends on both alignment and whether the post has
 * more than one picture. rebuild fills and attaches the leaf_photo layout, measures it at its
 * exact size, then starts the image load. The static measureSize starts from a base height set by
 * alignment and adds height for note text and for sound.
 */
package com.alvoria.kaixinbaby.home;

import android.content.Context;
import android.graphics.Point;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.bizman.ImageLoaderMan;
import com.alvoria.kaixinbaby.richtext.RichTextViewHolder;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.utils.KXJson;
import com.nostra13.universalimageloader.core.ImageLoader;

public class KBLeafPhoto extends KBLeafView {
	
	private RichTextViewHolder wordRichTextViewHolder;
	private TextView wordTextView;
	private ImageView imageView;
	
	public KBLeafPhoto(Context context) {
		super(context);
		this.containerLayout = (RelativeLayout)inflate(getContext(), R.layout.leaf_photo, null);
	}
	
	protected void rebuild(KXJson json) {
		KXJson action = json.getJsonForKey("action");
		if (action == null) {
			return ;
		}
		drawBackground(json);
		wordTextView = (TextView)containerLayout.findViewById(R.id.photo_content);
		wordRichTextViewHolder = RichTextViewHolder.createFromJSONString(action.getStringForKey("content"));
		wordRichTextViewHolder.renderTextView(wordTextView);
		fixBottom(action);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		this.addViewInLayout(containerLayout, -1, lp);
		
		measure(this.getLayout().getWidth() | MeasureSpec.EXACTLY, 
		this.getLayout().getHeight() | MeasureSpec.EXACTLY);
		
		imageView = (ImageView)containerLayout.findViewById(R.id.photo_image);
		// Clears the previous bitmap, so a leaf without pics shows no image.
		imageView.setImageBitmap(null);
		
		KXJson ugc = action.getJsonForKey("ugc");
		if (ugc.getJsonForKey("pics").count() > 0) {
			String url = ugc.getJsonForKey("pics").getJsonForIndex(0).getStringForKey("url");
			url = KXImageManager.getUrlFit(url, KBLocalDisplay.SCREEN_WIDTH_PIXELS / 4);
			// Loads with ImageLoaderMan.noSaveOptions rather than the default options the other
			// leaves use.
			ImageLoader.getInstance().displayImage(url, imageView, ImageLoaderMan.noSaveOptions);
		}
	}
	
	protected void drawBackground(KXJson json) {
		KXJson action = json.getJsonForKey("action");
		if (action == null) return;
		// A pics_total above 1 picks the multi-picture drawables, while 0 or 1 picks the single
		// ones. In both sets a Left-aligned leaf takes the right-named drawable and a
		// Right-aligned one takes the left-named drawable.
		if (action.getJsonForKey("ugc").getIntForKey("pics_total") > 1) {
			if (this.getAlignType() == AlignType.Left) {
				this.setBackgroundResource(R.drawable.bg_action_pic_multi_right);
			} else if (this.getAlignType() == AlignType.Right) {
				this.setBackgroundResource(R.drawable.bg_action_pic_multi_left);
			} else {
				this.setBackgroundResource(R.drawable.bg_action_pic_multi_middle);
			}
		} else {
			if (this.getAlignType() == AlignType.Left) {
				this.setBackgroundResource(R.drawable.bg_action_pic_single_right);
			} else if (this.getAlignType() == AlignType.Right) {
				this.setBackgroundResource(R.drawable.bg_action_pic_single_left);
			} else {
				this.setBackgroundResource(R.drawable.bg_action_pic_single_middle);
			}
		}
	}
	
	/**
	 * This no-argument overload does nothing; rebuild calls the KXJson one.
	 */
	protected void drawBackground() {
	}
	
	public static Point measureSize(KXJson json, AlignType align, Context context) {
		Point pt = new Point();
		pt.x = KBTreeConstants.LEAF_FULL_WIDTH;
		pt.y = KBTreeConstants.LEAF_PHOTO_HEIGHT_FULL;
		// The base size is full width by LEAF_PHOTO_HEIGHT_FULL when centered, and half width by
		// LEAF_PHOTO_HEIGHT_HALF otherwise.
		if (align != AlignType.Middle) {
			pt.x = KBTreeConstants.LEAF_HALF_WIDTH;
			pt.y = KBTreeConstants.LEAF_PHOTO_HEIGHT_HALF;
		}
		
		KXJson action = json.getJsonForKey("action");
		if (action != null) {
			if (action.getJsonForKey("content") != null && action.getJsonForKey("content").getJsonForIndex(0).getStringForKey("c").length() > 0) {
				pt.y += KBTreeConstants.LEAF_NOTE_HEIGHT_EXT;
			}
		}

		// Sound height is added only when the sound entry counts more than one, so a centered leaf
		// with note text ends at LEAF_PHOTO_HEIGHT_FULL plus LEAF_NOTE_HEIGHT_EXT plus
		// LEAF_PHOTO_AUDIO_HEIGHT_FULL.
		if (action.getJsonForKey("ugc").getJsonForKey("sound").count() > 1) {
			if (align == AlignType.Middle)
				pt.y += KBTreeConstants.LEAF_PHOTO_AUDIO_HEIGHT_FULL;
			else
				pt.y += KBTreeConstants.LEAF_PHOTO_AUDIO_HEIGHT_HALF;
		}
		
		return pt;
	}
}
