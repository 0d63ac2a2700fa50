package com.alvoria.kaixinbaby.richtext.view;

import android.content.Context;
import android.text.SpannableStringBuilder;

/**
 * One piece of a rich text: it draws itself at the end of the text being built, and gives the
 * JSON object it is stored as (an object with a "type").
 */
public abstract class BaseRichTextView {

	/**
	 * imageSize is the side in pixels of any picture the piece shows.
	 */
	public abstract void draw(Context context, SpannableStringBuilder builder, int imageSize);

	public abstract Object toJson();
}
