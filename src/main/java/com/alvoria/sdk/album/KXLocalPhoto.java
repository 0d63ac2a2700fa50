/*
 * A Parcelable record of one local image, holding its content Uri, row id, title, display name,
 * file path, MIME type, rotation and file size. Two photos are equal exactly when their row ids
 * match, and hashCode follows the same field. The Parcel constructor must read the fields in the
 * same order that writeToParcel writes them. getSize fills in the file size from disk when it is
 * not yet known.
 */
package com.alvoria.sdk.album;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;

public class KXLocalPhoto implements Parcelable {
    
    public Uri mUri;
    public String mTitle;
    public String mDisplayName;
    public String mDataPath;
    public String mMimeType;
    public int mRowId;
    public long mFileSize;
    public int mRotation;
    
    /**
     * -1 means not measured; these fields are not carried through the Parcel or the copy
     * constructor, so copies start again at -1.
     */
    public int outWidth = -1;
    public int outHeight = -1;
    
    public KXLocalPhoto() {
        
    }
    
    public KXLocalPhoto(Uri uri, int rowId, String title, String displayName, 
            String data, String mimeType, int rotation) {
        mUri = uri;
        mRowId = rowId;
        mTitle = title;
        mDisplayName = displayName;
        mDataPath = data;
        mMimeType = mimeType;
        mRotation = rotation;
    }
    
    /**
     * Copies every parcelled field; the Uri and strings are shared references.
     */
    public KXLocalPhoto(KXLocalPhoto photo) {
        mUri = photo.mUri;
        mTitle = photo.mTitle;
        mDisplayName = photo.mDisplayName;
        mDataPath = photo.mDataPath;
        mMimeType = photo.mMimeType;
        mRowId = photo.mRowId;
        mFileSize = photo.mFileSize;
        mRotation = photo.mRotation;
    }
    
    /**
     * The order is Uri, title, display name, path, MIME type, row id, rotation, size; rotation
     * comes before size, unlike the field declarations.
     */
    public KXLocalPhoto(Parcel in) {
        mUri = in.readParcelable(null);
        mTitle = in.readString();
        mDisplayName = in.readString();
        mDataPath = in.readString();
        mMimeType = in.readString();
        mRowId = in.readInt();
        mRotation = in.readInt();
        mFileSize = in.readLong();
    }

    public long fullSizeImageId() {
        return mRowId;
    }

    /**
     * Appends mRowId as a final path segment, so row 42 adds /42 to mUri.
     */
    public Uri fullSizeImageUri() {
        return ContentUris.withAppendedId(mUri, mRowId);
    }

    public String getDataPath() {
        return mDataPath;
    }

    /**
     * These members return fixed values and do not read any field.
     */
    public float[] getLatLng() {
        return null;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public int getPositionInAlbum() {
        return -1;
    }

    public int getRotation() {
        return mRotation;
    }

    /**
     * Looks at the disk only when no positive size is cached and a path exists; a missing file
     * stores 0, so it is checked again on the next call.
     */
    public long getSize() {
        if (mFileSize <= 0 && !TextUtils.isEmpty(mDataPath)) {
            File f = new File(mDataPath);
            mFileSize = f.exists() ? f.length() : 0;
        }
        return mFileSize;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isLocal() {
        return true;
    }

    public void setPositionInAlbum(int index) {
    }

    public void setRotation(int degree) {
        mRotation = degree;
    }

    public void setTitle(String name) {
        mTitle = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }



    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(mUri, flags);
        out.writeString(mTitle);
        out.writeString(mDisplayName);
        out.writeString(mDataPath);
        out.writeString(mMimeType);
        out.writeInt(mRowId);
        out.writeInt(mRotation);
        out.writeLong(mFileSize);
    }

    public static final Parcelable.Creator<KXLocalPhoto> CREATOR
            = new Parcelable.Creator<KXLocalPhoto>() {
        public KXLocalPhoto createFromParcel(Parcel in) {
            return new KXLocalPhoto(in);
        }

        public KXLocalPhoto[] newArray(int size) {
            return new KXLocalPhoto[size];
        }
    };
    
    /**
     * Depends only on mRowId, matching equals: row 5 gives 31 + 5 = 36.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mRowId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes, so an instance of a subclass never equals a plain KXLocalPhoto.
        if (getClass() != obj.getClass())
            return false;
        KXLocalPhoto other = (KXLocalPhoto) obj;
        if (mRowId != other.mRowId)
            return false;
        return true;
    }

}
