/*
 * Renders an audio leaf: a bubble background by alignment, rich text from the action's "content",
 * and a duration label taken from the ugc "sound" entry. rebuild fills and attaches the leaf_audio
 * layout and measures it at the layout's exact size. The static measureSize returns half width
 * when not centered, a fixed audio height, and extra height when the first content item has text.
 */
package com.alvoria.kaixinbaby.home;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.richtext.RichTextViewHolder;
import com.alvoria.sdk.utils.KXJson;

public class KBLeafAudio extends KBLeafView{
	private RichTextViewHolder wordRichTextViewHolder;
	private TextView wordTextView;
	
	public KBLeafAudio(Context context) {
		super(context);
		this.containerLayout = (RelativeLayout)inflate(getContext(), R.layout.leaf_audio, null);		
	}
	
	/**
	 * Returns early with nothing attached when the json lacks "action".
	 */
	@Override
	protected void rebuild(KXJson json) {
		KXJson action = json.getJsonForKey("action");
		if (action == null) {
			return ;
		}
		drawBackground(json);
		wordTextView = (TextView)containerLayout.findViewById(R.id.audio_content);
		wordRichTextViewHolder = RichTextViewHolder.createFromJSONString(action.getStringForKey("content"));
		wordRichTextViewHolder.renderTextView(wordTextView);

		TextView tv = (TextView)containerLayout.findViewById(R.id.audio_duration);
		KXJson ugc = action.getJsonForKey("ugc");
		// The duration label is set only when sound is present; otherwise it keeps the visibility
		// it has in the layout.
		if (ugc.getJsonForKey("sound").count() > 0) {
			tv.setVisibility(View.VISIBLE);
			int play_time = ugc.getJsonForKey("sound").getIntForKey("play_time");
			// Integer division by 1000 drops the remainder, so a play_time of 65400 shows as 65".
			String durationString = String.format("%d\"",play_time / 1000);
			tv.setText(durationString);
		}
		fixBottom(action);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		this.addViewInLayout(containerLayout, -1, lp);
		measure(this.getLayout().getWidth() | MeasureSpec.EXACTLY, 
		this.getLayout().getHeight() | MeasureSpec.EXACTLY);
	}
	
	protected void drawBackground(KXJson json) {
		if (this.getAlignType() == AlignType.Left) {
			this.setBackgroundResource(R.drawable.bg_action_bubble_right);
		} else if (this.getAlignType() == AlignType.Right) {
			this.setBackgroundResource(R.drawable.bg_action_bubble_left);
		} else {
			this.setBackgroundResource(R.drawable.bg_action_bubble_middle);
		}
	}
	
	public static Point measureSize(KXJson json, AlignType align, Context context) {
		Point pt = new Point();
		pt.x = KBTreeConstants.LEAF_FULL_WIDTH;
		pt.y = KBTreeConstants.LEAF_AUDIO_HEIGHT;
		// Unlike the picture leaves, alignment changes only the width here; the height stays
		// LEAF_AUDIO_HEIGHT before the note extra is added.
		if (align != AlignType.Middle) {
			pt.x = KBTreeConstants.LEAF_HALF_WIDTH;
		}
		KXJson action = json.getJsonForKey("action");
		if (action != null) {
			if (action.getJsonForKey("content") != null && action.getJsonForKey("content").getJsonForIndex(0).getStringForKey("c").length() > 0) {
				pt.y += KBTreeConstants.LEAF_AUDIO_NOTE_HEIGHT_EXT;
			}
		}
		return pt;
	}
}
