// Stand-in for the old WeChat SDK's WXMediaMessage: title, description, thumbnail and media of a
// shared message.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {

	public String title;
	public String description;
	public byte[] thumbData;
	public Object mediaObject;

	/**
	 * Keeps the thumbnail as JPEG bytes.
	 */
	public void setThumbImage(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		thumbData = out.toByteArray();
	}
}
