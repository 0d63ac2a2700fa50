/*
 * Builds a paged photo viewer with a row of page dots and an optional audio player, inflated from
 * a layout into this RelativeLayout. showPhotos is the entry point: it sizes the dots to the photo
 * count, hands the data wrapper to a single reused PhotoViewAdapter, and wires listeners so
 * swiping moves the selected dot and tapping a dot moves the pager. Taps on a page are passed out
 * through OnPhotoItemClickHandler with the page index. Both constructors run doLayout, so the
 * child views exist before showPhotos is called.
 */
package com.alvoria.kaixinbaby.ugcdetail.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.ugc.KBAudioPlayViewInPic;
import com.alvoria.kaixinbaby.views.base.DotView;
import com.alvoria.kaixinbaby.views.page.PagedView;
import com.alvoria.sdk.utils.KXJson;

public class PhotoWrapperView extends RelativeLayout implements DotView.OnDotClickHandler
{
	private PagedView mPageView = null;
	private DotView mDotView; 
	private PhotoViewAdapter mPhotoViewAdapter;
	private View mPlayerContainer;  // 声音播放容器
	private KBAudioPlayViewInPic mPlayer; // 声音播放   

	/**
	 * Implemented by the host to react to a tapped photo; it receives the zero-based page index.
	 */
	public interface OnPhotoItemClickHandler
	{
		void OnPhotoItemClick(int index);
	}
	private OnPhotoItemClickHandler mOnPhotoItemClickHandler;
	
	public PhotoWrapperView(Context context) 
	{
		super(context);
		doLayout();
	}

	public PhotoWrapperView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		doLayout();
	}
	
	private void doLayout()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.compose_photo_wrapper, this);
		mPageView = (PagedView)findViewById(R.id.pageview_photo_wrapper);
		mDotView = (DotView)findViewById(R.id.dotview_photo_wrapper);		
		mPlayerContainer = findViewById(R.id.ly_audio_in_pic_player);
		mPlayer = (KBAudioPlayViewInPic)findViewById(R.id.audio_in_pic_player);
		mDotView.setOnDotClickHandler(this);		
		
	}
		
	public void setOnPhotoItemClickHandler(OnPhotoItemClickHandler onPhotoItemClickHandler)
	{
		mOnPhotoItemClickHandler = onPhotoItemClickHandler;
	}	

	// 点击图片事件，交给外部处理
	private void showPhoto(int itemIndex)
	{
		if(mOnPhotoItemClickHandler!=null)
		{
			mOnPhotoItemClickHandler.OnPhotoItemClick(itemIndex);			
		}
	}
	
	public void showPhotos(ViewPhotoDataWrapper photoDataWraper)
	{
		int count = photoDataWraper.getCount();
		// A single photo needs no page indicator, so the dots are hidden when the count is zero or
		// one.
		if (count>1)
		{
			mDotView.setVisibility(View.VISIBLE);
			mDotView.init(count);
			mDotView.setSelected(0);
		}
		else
		{
			mDotView.setVisibility(View.GONE);
		}

		// The adapter is created once and later calls only swap its data, so the pager keeps the
		// same adapter instance; setAdapter below runs only while the pager has none.
		if(mPhotoViewAdapter==null)
		{
			mPhotoViewAdapter = new PhotoViewAdapter(getContext(),photoDataWraper);
		}
		else
		{
			mPhotoViewAdapter.update(photoDataWraper);
		}
		
		// Both listeners are set again on each call, replacing those from any earlier call.
		mPageView.setOnItemClickListener(new PagedView.PageItemClickListener() 
		{
			
			@Override
			public void onPageItemClicked(PagedView pagedView, View view, int currentpage, int x, int y)
			{
				showPhoto(currentpage);
			}
		});
				
		if(mPageView.getAdapter()==null)
		{
			mPageView.setAdapter(mPhotoViewAdapter);
		}
		
		// Each new data set starts on the first page, matching the dot selected above.
		mPageView.setCurrentPage(0);
		mPageView.setOnPageChangeListener(new PagedView.OnPagedViewChangeListener()
		{
			@Override
			public void onStartTracking(PagedView pagedView)
			{
			}

			@Override
			public void onStopTracking(PagedView pagedView)
			{
			}

			@Override
			public void onPageChanged(PagedView pagedView, int previousPage,int newPage)
			{
				if (mDotView != null)
				{
					mDotView.setSelected(newPage);
				}
			}
		});

		// Needed because an existing adapter was only given new data through update, which does
		// not itself notify the pager.
		mPhotoViewAdapter.notifyDataSetChanged();
		
		KXJson soundInfo = photoDataWraper.getSoundInfo(); // 声音数据		
		
		// getSoundInfo returns null for both missing and empty sound data, so this one check hides
		// the player in either case.
		if (soundInfo == null)
		{
			mPlayerContainer.setVisibility(View.GONE);
			mPageView.setPadding(0, 0, 0, 0); // layout底部挨近
		}
		else
		{		
			RelativeLayout.LayoutParams lyp = (RelativeLayout.LayoutParams)mDotView.getLayoutParams();		
			// Adding ALIGN_PARENT_BOTTOM with 0 clears it so the dots can sit above
			// the player.
			lyp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0); // 去掉底部挨近
			lyp.addRule(RelativeLayout.ABOVE, R.id.ly_audio_in_pic_player); // 放在播放控件上面
			mDotView.setLayoutParams(lyp);
			mPlayerContainer.setVisibility(View.VISIBLE);
			mPlayer.setUp(soundInfo.getStringForKey("url_mp3"), soundInfo.getIntForKey("play_time"));
		}
		
	}

	public PagedView getPagedView()
	{
		return mPageView;
	}
	
	/**
	 * Called by DotView when a dot is tapped; it moves the pager to the page matching that dot.
	 */
	@Override
	public void onDotClick(int i)
	{
		mPageView.setCurrentPage(i);
	}

	
}
