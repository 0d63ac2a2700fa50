/*
 * Holds the photos for one viewing session from one of three sources (a UGC detail JSON, in-memory
 * bitmaps, or a list of URLs) and answers count, size and display requests for whichever source
 * viewFromType names. The ugc constructor, setBitmaps and setUrls each set that mode and the
 * total, so the last one called decides what show, saveCurrentImage and the size getters read.
 * show records the page it draws in currentPageIndex, which saveCurrentImage later uses to pick
 * the image to save. The class is also its own image-loading listener: a URL save loads the image
 * asynchronously and stores it from onLoadingComplete.
 */
package com.alvoria.kaixinbaby.ugcdetail.photo;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.KBApplication;
import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.bizman.KBImageMan;
import com.alvoria.kaixinbaby.ugcdetail.UgcDetailDataInWrapper;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.KXTextUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.overtake.base.OTFragmentActivity;

import java.util.ArrayList;

public class ViewPhotoDataWrapper implements ImageLoadingListener
{	
	/**
	 * Page count for the active source; always set together with viewFromType.
	 */
	private int mTotal = 0; // 总张数
	private KXJson mPicsJson;  // ugc 情况下的图片json
	private KXJson mSoundInfo; // ugc 情况下的声音
	private ArrayList<Bitmap> mBitmaps; // 发布器 情况下的图片集合
	private ArrayList<String> mPics; // 可以通过url 源直接显示;
	
	public String birthdayString;	
	
	public enum ViewFromType {ugc_detail,photo_preview,view_url}
	public ViewFromType viewFromType;
	
	public int currentPageIndex; // 当前页的序号
	public boolean screenOrientationLandscape; // 当前屏幕是否为横屏 
	public int firstPageIndex;

	@Override
	public void onLoadingStarted(String pImageUri, View pView)	{}

	/**
	 * Loads started by saveCurrentImage use this listener, so a failed load is reported as a
	 * failed save.
	 */
	@Override
	public void onLoadingFailed(String pImageUri, View pView, FailReason pFailReason) 
	{
		KBMainViewActivity.INSTANCE.showToast(R.string.global_save_failed);
	}

	/**
	 * Writes the fully loaded bitmap to the album and toasts whether that succeeded.
	 */
	@Override
	public void onLoadingComplete(String pImageUri, View pView, Bitmap pLoadedImage) 
	{
		KBMainViewActivity.INSTANCE.showToast(KBImageMan.saveBitMapToAlbum(KBApplication.INSTANCE, pLoadedImage)
				? R.string.global_save_succeed : R.string.global_save_failed);
	}

	@Override
	public void onLoadingCancelled(String pImageUri, View pView){}
	
	/**
	 * Display options for pages: images skip the memory cache but are kept on disk, and RGB_565
	 * uses two bytes per pixel instead of the four of ARGB_8888.
	 */
	public static DisplayImageOptions noSaveOptions = new DisplayImageOptions.Builder()  
		.cacheInMemory(false)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

	/**
	 * Leaves no source selected; setBitmaps or setUrls must be called before the wrapper is handed
	 * to the views.
	 */
	public ViewPhotoDataWrapper()
	{		
	}
	
	public ViewPhotoDataWrapper(UgcDetailDataInWrapper ugcDetailDataInWrapper)
	{				
		// Reads the pics array and the sound object from the ugc entry of the action data; the
		// page count is the length of pics.
		KXJson ugcInfo = ugcDetailDataInWrapper.getActionJsonData().getJsonForKey("ugc");
		mPicsJson = ugcInfo.getJsonForKey("pics");
		mSoundInfo = ugcInfo.getJsonForKey("sound");
	
		mTotal = mPicsJson.count();
		viewFromType = ViewFromType.ugc_detail;
		
		birthdayString = ugcDetailDataInWrapper.getBabyJsonData().getStringForKey("birthday");
		
		// The birthday becomes an age string, and a line break is added after every month symbol
		// so the text wraps after the months.
		birthdayString = KXTextUtil.getAgeString(birthdayString);
		
		String tempMonthSymbol = "月";
		
		if (birthdayString.contains(tempMonthSymbol)) // 如果宝宝是几个月那么后面需要换行处理
		{
			birthdayString=birthdayString.replace(tempMonthSymbol, tempMonthSymbol+"\r\n");
		}
	}
	
	public void setBitmaps(ArrayList<Bitmap> bitmaps)
	{
		mBitmaps = bitmaps;
		mTotal = bitmaps.size();
		
		viewFromType = ViewFromType.photo_preview;
	}
	
	public void setUrls(ArrayList<String> urls)
	{
		mPics = urls;
		mTotal = urls.size();
		viewFromType = ViewFromType.view_url;
	}
	
	/**
	 * Draws page pageIndex into imageView. Preview bitmaps are set at once, while network images
	 * are requested at half the screen width, e.g. 540 pixels on a 1080-pixel screen, and loaded
	 * asynchronously by ImageLoader.
	 */
	public void show(ImageView imageView,int pageIndex)
	{
		currentPageIndex= pageIndex ;
		
		if(viewFromType==ViewFromType.photo_preview) // 发布器数据
		{
			imageView.setImageBitmap(mBitmaps.get(pageIndex));
		}
		else if(viewFromType==ViewFromType.ugc_detail)
		{
			String useUrl = mPicsJson.getJsonForIndex(pageIndex).getStringForKey("url");
			useUrl = KXImageManager.getUrlFit(useUrl, KBLocalDisplay.SCREEN_WIDTH_PIXELS/2);
			ImageLoader.getInstance().displayImage(useUrl,imageView,noSaveOptions);
		}
		else
		{
			String useUrl = mPics.get(pageIndex);
			useUrl = KXImageManager.getUrlFit(useUrl, KBLocalDisplay.SCREEN_WIDTH_PIXELS/2);
			ImageLoader.getInstance().displayImage(useUrl,imageView,noSaveOptions);
		}
	}
	
	/**
	 * Same as show above, but network loads report to listener; bitmap pages never call it.
	 */
	public void show(ImageView imageView,int pageIndex,ImageLoadingListener listener)
	{		
		currentPageIndex= pageIndex ;
		
		if(viewFromType==ViewFromType.photo_preview) // 发布器数据
		{
			imageView.setImageBitmap(mBitmaps.get(pageIndex));
		}
		else if(viewFromType==ViewFromType.ugc_detail)
		{
			String useUrl = mPicsJson.getJsonForIndex(pageIndex).getStringForKey("url");
			useUrl = KXImageManager.getUrlFit(useUrl, KBLocalDisplay.SCREEN_WIDTH_PIXELS/2);
			ImageLoader.getInstance().displayImage(useUrl,imageView,noSaveOptions,listener);
		}
		else
		{
			String useUrl = mPics.get(pageIndex);
			useUrl = KXImageManager.getUrlFit(useUrl, KBLocalDisplay.SCREEN_WIDTH_PIXELS/2);
			ImageLoader.getInstance().displayImage(useUrl,imageView,noSaveOptions,listener);
		}		
	}
	
	/**
	 * Saves the page last passed to show. Bitmaps are saved at once and the result is toasted;
	 * network images are fetched again at full screen width and saved later in onLoadingComplete,
	 * so the progress toast appears before the outcome.
	 */
	public void saveCurrentImage(OTFragmentActivity activity)
	{
		activity.showToast(R.string.global_save_progress);
		
		if(viewFromType==ViewFromType.photo_preview) // 发布器数据
		{
			activity.showToast(KBImageMan.saveBitMapToAlbum(activity, mBitmaps.get(currentPageIndex))
					? R.string.global_save_succeed : R.string.global_save_failed);
		}
		else if(viewFromType==ViewFromType.ugc_detail)
		{
			String useUrl = mPicsJson.getJsonForIndex(currentPageIndex).getStringForKey("url");
			useUrl = KXImageManager.getUrlFit(useUrl, KBLocalDisplay.SCREEN_WIDTH_PIXELS);
			ImageLoader.getInstance().loadImage(useUrl,this);
		}
		else
		{
			String useUrl = mPics.get(currentPageIndex);
			useUrl = KXImageManager.getUrlFit(useUrl, KBLocalDisplay.SCREEN_WIDTH_PIXELS);
			ImageLoader.getInstance().loadImage(useUrl,this);
		}
	}
	
	public int getCount()
	{
		return mTotal;
	}
	
	/**
	 * Returns null for both missing and empty sound data, so callers need only a null check.
	 */
	public KXJson getSoundInfo()
	{
		return mSoundInfo==null || mSoundInfo.count()==0? null:mSoundInfo;
	}
	
	/**
	 * For URL sources no real size is known: paired with the -2 from getFirstItemHeight, the extra
	 * pixel gives the adapter a quotient of -1, whereas the plain screen width would give exactly
	 * -2.
	 */
	public int getFirstItemWidth()
	{
		return 
		viewFromType==ViewFromType.ugc_detail? mPicsJson.getJsonForIndex(0).getIntForKey("width"): 
		(viewFromType==ViewFromType.photo_preview? mBitmaps.get(0).getWidth():
		KBLocalDisplay.SCREEN_WIDTH_PIXELS+1);// 网络图片
	}
	
	public int getFirstItemHeight()
	{
		return viewFromType==ViewFromType.ugc_detail? mPicsJson.getJsonForIndex(0).getIntForKey("height"):
			(viewFromType==ViewFromType.photo_preview ? mBitmaps.get(0).getHeight():-2);
	}
	
	/**
	 * Per-index counterparts of the first-item getters; for URL sources the height is -2 and the
	 * width is the plain screen width, without the extra pixel.
	 */
	public int getItemHeight(int index)
	{
		return viewFromType==ViewFromType.ugc_detail? mPicsJson.getJsonForIndex(index).getIntForKey("height"):
			(viewFromType==ViewFromType.photo_preview ? mBitmaps.get(index).getHeight():-2);
	}
	
	public int getItemWidth(int index)
	{
		return 
		viewFromType==ViewFromType.ugc_detail? mPicsJson.getJsonForIndex(index).getIntForKey("width"): 
		(viewFromType==ViewFromType.photo_preview? mBitmaps.get(index).getWidth():
		KBLocalDisplay.SCREEN_WIDTH_PIXELS); // 网络图片
	}	
}
