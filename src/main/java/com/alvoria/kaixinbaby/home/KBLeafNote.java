/*
 * Renders a text note leaf in a bubble background chosen by alignment. rebuild renders the
 * action's rich "content" into the leaf_note layout and attaches it. The static measureSize
 * inflates a separate copy of that layout, renders the same text and measures it, so the leaf's
 * height follows the length of the text.
 */
package com.alvoria.kaixinbaby.home;

import android.content.Context;
import android.graphics.Point;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.richtext.RichTextViewHolder;
import com.alvoria.sdk.utils.KXJson;

public class KBLeafNote extends KBLeafView {
	private RichTextViewHolder richTextViewHolder;
	private TextView wordTextView;
	
	public KBLeafNote(Context context) {
		super(context);
		this.containerLayout = (RelativeLayout) inflate(getContext(), R.layout.leaf_note, null);
	}

	@Override
	protected void rebuild(KXJson json) {
		// Without "action", nothing is drawn or attached.
		KXJson action = json.getJsonForKey("action");
		if (action == null) {
			return ;
		}
		drawBackground(json);
		wordTextView = (TextView)containerLayout.findViewById(R.id.note_content);
		richTextViewHolder = RichTextViewHolder.createFromJSONString(action.getStringForKey("content"));
		richTextViewHolder.renderTextView(wordTextView);
		fixBottom(action);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		this.addViewInLayout(containerLayout, -1, lp);
	}
	
	public static Point measureSize(KXJson json, AlignType align, Context context) {
		Point size = new Point();
		KXJson action = json.getJsonForKey("action");
		if (action != null) {
			size.x = KBTreeConstants.LEAF_FULL_WIDTH;
			if (align != AlignType.Middle) {
				size.x = KBTreeConstants.LEAF_HALF_WIDTH;
			}
			
			// Inflated fresh on each call, since this method is static and has no leaf instance to
			// reuse.
			RelativeLayout containerLayout = (RelativeLayout)inflate(context, R.layout.leaf_note, null);
			TextView wordTextView = (TextView)containerLayout.findViewById(R.id.note_content);
			RichTextViewHolder richTextViewHolder = RichTextViewHolder.createFromJSONString(action.getStringForKey("content"));
			richTextViewHolder.renderTextView(wordTextView);
			// An UNSPECIFIED height lets the text view take as many lines as it needs.
			wordTextView.measure((size.x - KBTreeConstants.LEAF_NOTE_WIDTH_EXT) | MeasureSpec.EXACTLY, MeasureSpec.UNSPECIFIED);
			// Width is the leaf width minus LEAF_NOTE_WIDTH_EXT as an exact spec. The height is
			// the text's measured height plus LEAF_NOTE_HEIGHT_EXT, so three wrapped lines of 20
			// px each give 60 plus the extra.
			size.y = wordTextView.getMeasuredHeight() + KBTreeConstants.LEAF_NOTE_HEIGHT_EXT;
		}
		// With no action, the size stays 0 by 0.
		return size;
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
}
