/*
 * Plain data holder for one upload queue item: its id, text and icon, upload time, failed and
 * silent flags, and request type.
 */
package com.alvoria.sdk.net;

import java.util.ArrayList;

public class KXUploadQueueItemDetailInfo
{
	public String mItemId;
	
    public String mDescription;           
    
    public ArrayList<?> mRichDescription = new ArrayList<Object>(); 

    public String mIcon;                  
    
    public long mUploadTime;
    
    public boolean mIsFailed;
    
    public boolean mIsSilence;

    public int mDataRequestType;
}
