package com.alvoria.kaixinbaby.emotion;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * The emoji codes in EmojiUtil's position order, and their pictures: the drawable "emoji_<pos>"
 * for the code at that position.
 */
public final class EmojiDrawableUtil {
	private static String[] codeList = null;
	private static int[] drawableIds = null;

	private EmojiDrawableUtil() {}

	/**
	 * Every code of the six blocks, indexed by EmojiUtil.getEmojiPos.
	 */
	public static String[] getCodeList(Context context) {
		if (codeList == null) {
			int count = 0;
			for (char code = 0xe001; code <= 0xe537; code++) {
				if (EmojiUtil.getEmojiPos(code) >= 0) {
					count++;
				}
			}
			String[] list = new String[count];
			for (char code = 0xe001; code <= 0xe537; code++) {
				int pos = EmojiUtil.getEmojiPos(code);
				if (pos >= 0) {
					list[pos] = String.valueOf(code);
				}
			}
			codeList = list;
		}
		return codeList;
	}

	/**
	 * Null when the app has no picture for that position.
	 */
	static Drawable getEmojiDrawable(Context context, int pos) {
		if (drawableIds == null) {
			drawableIds = newUnresolvedIds(getCodeList(context).length);
		}
		return loadDrawable(context, drawableIds, pos, "emoji_");
	}

	static int[] newUnresolvedIds(int count) {
		int[] ids = new int[count];
		for (int i = 0; i < count; i++) {
			ids[i] = -1;
		}
		return ids;
	}

	/**
	 * Resolves prefix+pos among the app's drawables once and keeps the id (0 when absent).
	 */
	static Drawable loadDrawable(Context context, int[] ids, int pos, String prefix) {
		if (pos < 0 || pos >= ids.length) {
			return null;
		}
		if (ids[pos] == -1) {
			ids[pos] = context.getResources().getIdentifier(prefix + pos, "drawable", context.getPackageName());
		}
		if (ids[pos] == 0) {
			return null;
		}
		return context.getResources().getDrawable(ids[pos]);
	}
}
