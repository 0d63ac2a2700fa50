/*
 * Lets the user attach the photos of an album post. onEnter takes a list of file paths and starts
 * a background PhotoTask that compresses each one. When the task finishes, the widget shows the
 * first compressed image, makes that image open a viewer over all previews, and hides the progress
 * bar. photoUrls is the value submitted under the file key, and blockSubmit reports true until the
 * task has filled it. The album template id lives in a static field that is read through
 * getAlbumTemplateId.
 */
package com.alvoria.kaixinbaby.ugc;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.bizman.KBImageMan;
import com.alvoria.kaixinbaby.fragment.KBViewAlbumFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 相册故事的照片选择发布控件
 */
public class KBUgcWidgetAlbum extends KBUgcWidget {

	public KBUgcWidgetAlbum(Context context) {
		super(context);
	}

	public KBUgcWidgetAlbum(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KBUgcWidgetAlbum(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private ProgressBar mProgressBar;
	@Override
	int getContainerId() {
		return R.layout.ugc_widget_album;
	}
	@Override
	void onInit() {
		mProgressBar = (ProgressBar)this.findViewById(R.id.ugc_pub_album_progress);
	}
	@Override
	public boolean blockSubmit() {
		// Submitting stays blocked until PhotoTask has published all compressed paths, so the
		// button is blocked while compression is still running.
		if(photoUrls.size()>0){
			return false;
		}
		return true;
	}

	private ArrayList<String> photoUrls;
	private ArrayList<String> previewUrls;
	private PhotoTask mPhotoTask;
	@Override
	public void onEnter(Object object) {
		super.onEnter(object);
		// A value that is not an ArrayList, or an empty list, leaves the lists and the task as
		// they were.
		if(object instanceof ArrayList){
			@SuppressWarnings("unchecked")
			ArrayList<String> nPhotoPathList = (ArrayList<String>)object;
			if(nPhotoPathList != null && nPhotoPathList.size() >0) {
				// Each valid entry replaces both lists and the task, so results from an earlier
				// task are dropped by the identity check in onPostExecute.
				photoUrls = new ArrayList<String>();
				previewUrls = new ArrayList<String>();
				mPhotoTask = new PhotoTask();
				mPhotoTask.execute(nPhotoPathList);
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}
	}
	/** The template of the album being made, set by KBAlbumEditFragment before it opens the compose screen. */
	public static int sAlbumTemplateId = -1;
	public int getAlbumTemplateId(){
		return sAlbumTemplateId;
	}
	/**
	 * Results go into the task's own lists on the worker thread and are copied to the widget's
	 * lists only in onPostExecute, on the UI thread.
	 */
	class PhotoTask extends AsyncTask<ArrayList,Void,Integer>{
		private final ArrayList<String> mPhotos = new ArrayList<String>();
		private final ArrayList<String> mPreviews = new ArrayList<String>();

		@Override
		protected Integer doInBackground(ArrayList... params) {
			for(int index=0;index<params[0].size();index++){
				String filePath = KBImageMan.compressAndSave((String)params[0].get(index), 800, 80);
				mPhotos.add(filePath);
				mPreviews.add("file://"+filePath);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Only the most recently started task may publish its results.
			if(this != mPhotoTask){
				return;
			}
			photoUrls.addAll(mPhotos);
			previewUrls.addAll(mPreviews);
			ImageView aImageView = (ImageView) container.findViewById(R.id.home_ugc_widget_album_pick);
			// Index 0 exists because a task is started only for a non-empty list, and every input
			// path adds one entry.
			ImageLoader.getInstance().displayImage(previewUrls.get(0), aImageView);
			aImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					KBViewAlbumFragment.showUrls(getContext(), previewUrls);
				}
			});
			mProgressBar.setVisibility(View.INVISIBLE);
		}
		
	}
	
	@Override
	public Object getValue() {
		// Returns the live list, so KBUgcWidgetMan.submit's removal of the first element changes
		// this widget's list too.
		return photoUrls;
	}
	@Override
	public String getKey() {
		return KBUgcWidget.SUBMIT_KEY_UFILE;
	}

}
