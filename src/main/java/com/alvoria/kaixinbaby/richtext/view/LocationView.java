/*
 * Draws the location mark at the end of the builder as an icon image span followed by a space, and
 * writes it back as the type-only JSON object that RichTextViewHolder reads it from.
 */
package com.alvoria.kaixinbaby.richtext.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.alvoria.kaixinbaby.R;

import java.util.HashMap;

/**
 * The location mark put in front of a post's description: a location icon and a space. Stored
 * as {"type":"location"}.
 */
public class LocationView extends BaseRichTextView {

	public static final String TYPE = "location";

	@Override
	public void draw(Context context, SpannableStringBuilder builder, int imageSize) {
		Drawable drawable = context.getResources().getDrawable(R.drawable.icon_richtext_location);
		drawable.setBounds(0, 0, imageSize, imageSize);
		int start = builder.length();
		// The object replacement character is the single character the ImageSpan covers, and start
		// to start + 1 bounds exactly it, so the space and any later text stay outside the span.
		builder.append("\uFFFC");
		builder.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM), start, start + 1,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.append(" ");
	}

	@Override
	public Object toJson() {
		HashMap<String, Object> json = new HashMap<String, Object>();
		json.put("type", TYPE);
		return json;
	}
}
