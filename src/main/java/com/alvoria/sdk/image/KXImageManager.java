/*
 * Rewrites an image URL so it asks for a chosen square size. getUrlFit picks a size from pic_size
 * with getNearlySizeIndex. ThumbPicUrlInfo then splits the URL into the part before its size
 * marker and the part from "/f/" on, and rebuilds it with that size. URLs without a recognised
 * marker come back unchanged.
 */
package com.alvoria.sdk.image;

import android.text.TextUtils;

public final class KXImageManager {
	/**
	 * 图片尺寸
	 */
	private final static int[] logo_size = {80, 160, 240, 320, 480, 640};

	/**
	 * 图片尺寸
	 */
	private final static int[] pic_size = {80, 160, 240, 320, 480, 640, 800, 1280};
	

	
	public final static class ThumbPicUrlInfo {
		// 被解析的图片原始地址。
		public String rawUrl;
		
		// 原图前缀。
		public String prefix = "";
		
		// 原图后缀。
		public String suffix = "";
		
		// 地址中没有"/f/"时的原始地址。
		public String orginUrl;
		
		public ThumbPicUrlInfo(String url) {
			this.rawUrl = url;
			
			int slash = url.indexOf("/f/");
			if (slash == -1) {
				this.orginUrl = this.rawUrl;
			} else {
				int thumbIndex = url.indexOf("/t/s");
				int originalIndex = url.indexOf("/s/f/");
				
				// If "/f/" is present but neither marker is, prefix and suffix stay empty and
				// orginUrl stays null, so getSizeUrl returns rawUrl.
				if (thumbIndex == -1 && originalIndex == -1) {
				} else {
					if (thumbIndex == -1) {
						prefix = url.substring(0, originalIndex);
						suffix = url.substring(slash);
					} else {
						prefix = url.substring(0, thumbIndex);
						suffix = url.substring(slash);
					}
				}
			}
		}
		
		public String getSizeUrl(int size) {
			String sizeUrl = rawUrl;
			// Example: for "h/t/s80x80/f/a.jpg", prefix is "h" and suffix is "/f/a.jpg". Size 160
			// gives "h/t/s160x160/f/a.jpg", and size 0 gives "h/s/f/a.jpg".
			if (!TextUtils.isEmpty(prefix) && !TextUtils.isEmpty(suffix)) {
				if (0 == size) {
					sizeUrl = String.format("%s/s%s", prefix, suffix);
				} else {
					sizeUrl = String.format("%s/t/s%dx%d%s", prefix, size, size, suffix);
				}
			}
			
			return sizeUrl;
		}
	}    

    public static String getUrlFit(String url, int width){
    	int index = getNearlySizeIndex(width, pic_size);
    	ThumbPicUrlInfo urlInfo = new ThumbPicUrlInfo(url);
    	return urlInfo.getSizeUrl(pic_size[index]);
    }
    
    public static int getNearlySizeIndex(int size,int[] source){
    	int index = -1;
    	int length = source.length;
    	for (int i = 0; i < length; i++){
    		// Takes the first entry not smaller than size, which is the smallest fit only because
    		// the tables are ascending: width 500 gives index 5, which is 640.
    		if (source[i] >= size){
    			index = i;
    			break;
    		}
    	}
    	// A size larger than every entry falls back to the last index, so width 2000 maps to 1280.
    	if (index == -1){
    		index = length - 1;
    	}
    	return index;
    }
}
