/*
 * A Parcelable record for one photo in an album: its large-image URL, its thumbnail URL and an int
 * id. Instances are built empty, from the three values, by copying another frame, or from a Parcel
 * through CREATOR. writeToParcel and the Parcel constructor must handle the fields in the same
 * order. Two frames are equal when their ids match and both URLs match ignoring case.
 */
package com.alvoria.sdk.album;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 表示相册中的一张照片
 */
public class KXSelectFrame implements Parcelable {
	
	/**
	 * 照片的大图的url
	 */
	public String mUrl;
	/**
	 * 照片的缩略图的url
	 */
	public String mThumbUrl;
	/**
	 * 照片的id
	 */
	public int mId;


	public KXSelectFrame() {
	}
	
	/**
	 * Reads url, thumb url, then id, the exact order writeToParcel writes them; reordering only
	 * one side would put values in the wrong fields.
	 */
	public KXSelectFrame(Parcel source) {
		mUrl = source.readString();
		mThumbUrl = source.readString();
		mId = source.readInt();
	}
	
	public KXSelectFrame(String url, String thumbUrl, int id) {
		super();
		mThumbUrl = thumbUrl;
		mUrl = url;
		mId = id ;
	}
	
	public KXSelectFrame(KXSelectFrame frame) {
		mUrl = frame.mUrl;
		mThumbUrl = frame.mThumbUrl;
		mId = frame.mId;
	
	}

	/**
	 * 获取照片的id
	 * @return 照片的id
	 */
	public long getFrameId() {
		// The int id is widened to long, so its value is unchanged.
		return mId;
	}
	
	public void setPositionInAlbum(int position) {

	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<KXSelectFrame> CREATOR = new Creator<KXSelectFrame>() {

		public KXSelectFrame createFromParcel(Parcel source) {
			return new KXSelectFrame(source);
		}

		public KXSelectFrame[] newArray(int size) {
			return new KXSelectFrame[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUrl);
		dest.writeString(mThumbUrl);
		dest.writeInt(mId);
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (getClass() != o.getClass()) {
			return false;
		}
		KXSelectFrame f = (KXSelectFrame) o;
		if(mId != f.mId) {
			return false;
		}
		// Compares URLs ignoring case: with equal ids, "A.JPG" and "a.jpg" count as the same
		// photo.
		if (!mUrl.equalsIgnoreCase(f.mUrl)) {
			return false;
		}
		if (!mThumbUrl.equalsIgnoreCase(f.mThumbUrl)) {
			return false;
		}
		return true;

	}
}
