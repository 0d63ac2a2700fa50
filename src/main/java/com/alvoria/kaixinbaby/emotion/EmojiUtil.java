/*
 * Maps single characters in six private-use ranges to one numbering of emoji positions, and uses
 * that mapping to check whether a string holds any such character. The pattern check works only
 * once emojiPattern has been assigned.
 */
package com.alvoria.kaixinbaby.emotion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EmojiUtil{
	private static Pattern emojiPattern = null;
	private EmojiUtil(){}
	/**
	 * Each range starts where the previous one ends, so the results run 0 to 470 without gaps; for
	 * example 0xe101 gives 90 and 0xe201 gives 180, and any other char gives -1.
	 */
	public static int getEmojiPos(char code){
        if (code >= 0xe001 && code <= 0xe05a) {
        	// emoji表情分布在六个区域, 位置按区域顺序连续编号
        	return (code - 0xe001);
        } else if (code >= 0xe101 && code <= 0xe15a) {
        	return (code - 0xe101 + 90);
        } else if (code >= 0xe201 && code <= 0xe253) {
        	return (code - 0xe201 + 180);
        } else if (code >= 0xe301 && code <= 0xe34d) {
        	return (code - 0xe301 + 263);
        } else if (code >= 0xe401 && code <= 0xe44c) {
        	return (code - 0xe401 + 340);
        } else if ((code >= 0xe501 && code<= 0xe537)) {
        	return (code - 0xe501 + 416);
        } else {
        	return -1;
        }
	}
	
	public static boolean containsEmoji(String str) {
        // str must not be null because trim is called on it; a blank string yields false.
        char[] chars = str.trim().toCharArray();
        boolean isEmoji = false;
        for (int i = 0; i < chars.length; i++) {
            if (getEmojiPos(chars[i]) >= 0) {
                isEmoji = true;
                break;
            }
        }

        return isEmoji;
	}
	
	/**
	 * Requires the whole string to match, not just part of it, and returns false while no pattern
	 * is set.
	 */
	public static boolean matchesEmojiPattern(String str){
		if(null != emojiPattern){
			Matcher matcher = emojiPattern.matcher(str);
			if(null != matcher){
				return matcher.matches();
			}
		}
		return false;
	}
}
