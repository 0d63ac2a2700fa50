/*
 * Both public methods go through addImageSpans. It first removes the old ImageSpans, then attaches
 * a picture for each "[name]" match and for each single-char emoji code. showSpannableText changes
 * the EditText's own Editable in place. getSpannableText works on a copy.
 */
package com.alvoria.kaixinbaby.emotion;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows "[name]" smileys and emoji codes as pictures. Text without a picture stays as it is.
 */
public final class SpannableStringUtil {
	/**
	 * Matches a bracketed name with no brackets inside it, and group 1 is the name. For example,
	 * in "[[a]" only "[a]" matches.
	 */
	private static final Pattern smilePattern = Pattern.compile("\\[([^\\[\\]]+)\\]");

	private SpannableStringUtil() {}

	/**
	 * Puts the pictures into the edit text's own text and returns that text.
	 */
	public static Spannable showSpannableText(EditText editText) {
		Editable text = editText.getText();
		// Pictures are 1.2 times the text size, so 20 px text gives 24 px pictures.
		addImageSpans(editText.getContext(), text, (int) (editText.getTextSize() * 1.2f));
		return text;
	}

	/**
	 * A styled copy of text, pictures sized size x size pixels.
	 */
	public static SpannableStringBuilder getSpannableText(Context context, CharSequence text, int size) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		addImageSpans(context, builder, size);
		return builder;
	}

	private static void addImageSpans(Context context, Spannable text, int size) {
		// The old spans are removed first so that running this again on edited text does not stack
		// pictures.
		ImageSpan[] oldSpans = text.getSpans(0, text.length(), ImageSpan.class);
		for (ImageSpan span : oldSpans) {
			text.removeSpan(span);
		}

		// The string is a snapshot taken once. Adding spans leaves the characters alone, so match
		// offsets stay valid.
		String str = text.toString();
		Matcher matcher = smilePattern.matcher(str);
		while (matcher.find()) {
			SmileValue value = SmileArray.getSmileValue(context, matcher.group(1));
			if (value != null) {
				setImage(text, SmileArray.getSmileDrawable(context, value.pos), matcher.start(), matcher.end(), size);
			}
		}

		for (int i = 0; i < str.length(); i++) {
			int pos = EmojiUtil.getEmojiPos(str.charAt(i));
			if (pos >= 0) {
				setImage(text, EmojiDrawableUtil.getEmojiDrawable(context, pos), i, i + 1, size);
			}
		}
	}

	private static void setImage(Spannable text, Drawable drawable, int start, int end, int size) {
		// Without a drawable the span is skipped and the text stays plain.
		if (drawable != null) {
			drawable.setBounds(0, 0, size, size);
			text.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM), start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
