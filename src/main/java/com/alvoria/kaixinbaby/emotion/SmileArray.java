package com.alvoria.kaixinbaby.emotion;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.alvoria.kaixinbaby.R;

import java.util.HashMap;

/**
 * System smiley names, read once from the string array smiley_names. A smiley is typed as
 * "[name]", and its position in the array picks its picture, the drawable "smiley_<pos>".
 */
public final class SmileArray {
	private static String[] smiles = null;
	private static HashMap<String, SmileValue> smileMap = null;
	private static int[] drawableIds = null;

	private SmileArray() {}

	public static String[] getSmiles(Context context) {
		if (smiles == null) {
			smiles = context.getResources().getStringArray(R.array.smiley_names);
		}
		return smiles;
	}

	/**
	 * Looks up a name without its brackets; an unknown name gives null.
	 */
	static SmileValue getSmileValue(Context context, String name) {
		if (smileMap == null) {
			String[] names = getSmiles(context);
			HashMap<String, SmileValue> map = new HashMap<String, SmileValue>();
			for (int i = 0; i < names.length; i++) {
				SmileValue value = new SmileValue();
				value.pos = i;
				value.smileValue = names[i];
				map.put(names[i], value);
			}
			smileMap = map;
		}
		return smileMap.get(name);
	}

	/**
	 * Null when the app has no picture for that position.
	 */
	static Drawable getSmileDrawable(Context context, int pos) {
		if (drawableIds == null) {
			drawableIds = EmojiDrawableUtil.newUnresolvedIds(getSmiles(context).length);
		}
		return EmojiDrawableUtil.loadDrawable(context, drawableIds, pos, "smiley_");
	}
}
