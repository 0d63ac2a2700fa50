/*
 * Feeds a PagedView with one ImageView per photo, taking the count and the image content from a
 * ViewPhotoDataWrapper that update can swap out. Each page view is reused when possible, set to
 * the full screen width with a height scaled from the first photo's proportions, and then filled
 * by the wrapper's show.
 */
package com.alvoria.kaixinbaby.ugcdetail.photo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.views.page.PagedAdapter;

public class PhotoViewAdapter extends PagedAdapter
{

	private Context mContext;
	private ViewPhotoDataWrapper mDataWraper;
	

	public PhotoViewAdapter(Context context,ViewPhotoDataWrapper dataWraper)
	{
		mContext = context;
		update(dataWraper);
	}
	
	public void update(ViewPhotoDataWrapper dataWraper)
	{
		mDataWraper = dataWraper;
	}
	
	@Override
	public int getCount() 
	{
		return mDataWraper.getCount();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	/**
	 * Folds the position into 0..count-1, so position 5 with 3 photos gets id 2.
	 */
	@Override
	public long getItemId(int position)
	{ 
		// 得到item的id，这里是当前位置总页数 与 总个数的 余数
		return position % getCount();
	}

	@Override 
    public View getView(int position, View convertView, ViewGroup parent) 
    { 
        ImageView imageView = null; 
        
        if(convertView == null) 
        { 
            // 创建一个ImageView. 
            imageView = new ImageView(mContext); 
        } 
        else 
        { 
            imageView = (ImageView)convertView; 
        }
         
        imageView.setBackgroundResource(R.drawable.global_image_placeholder);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);  
        
        int w = KBLocalDisplay.SCREEN_WIDTH_PIXELS;        
        // Every page uses the first photo's aspect ratio: 800x600 on a 1080-pixel screen gives
        // 600*1080/800 = 810. For URL sources the wrapper returns -2 and w+1, so -2160/1081
        // truncates to -1, which LayoutParams reads as MATCH_PARENT.
        int h = mDataWraper.getFirstItemHeight()*w/mDataWraper.getFirstItemWidth();
        
        imageView.setLayoutParams(new android.view.ViewGroup.LayoutParams(w, h));          
        
        mDataWraper.show(imageView,position);        	
        
        return imageView; 
    }
}
