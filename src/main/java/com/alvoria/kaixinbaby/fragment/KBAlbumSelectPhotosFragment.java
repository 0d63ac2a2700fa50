/*
 * Shows the images of one MediaStore bucket in a grid and returns the chosen file paths according
 * to mCode. initialize reads the bucket id and optional listener from the map in mDataIn and
 * starts SelectImageAsyncTask. That task stores the cursor in mCursor under the fragment's lock,
 * and once it has rows ImageAdapter is attached. Taps record grid positions in mListSelection.
 * confirmSelection maps those positions back to cursor rows and either pops back to an edit
 * fragment or calls the listener. onDestroy detaches the adapter, cancels the task and closes the
 * cursor, in that order.
 */
package com.alvoria.kaixinbaby.fragment;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.overtake.base.OTFragment;
import com.overtake.base.OTFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class KBAlbumSelectPhotosFragment extends IKFragment implements
AdapterView.OnItemClickListener {

	/**
	 * 相册封面编辑
	 */
	public static final int ALBUM_COVER_EDIT = 1;
	/**
	 * 相册编辑
	 */
	public static final int ALBUM_EDIT = 2;

	/**
	 * 上传照片
	 */
	public static final int UPLOAD_PHOTOS = 3;
	
	/**
	 * 设置小组封面
	 */
	public static final int SET_LOGO = 4;
	
	/**
	 * 论坛发帖
	 */
	public static final int FORUM_TOPIC = 5;
	
	
	/**
	 * 最大选择的图片数
	 */
	private static final int MAX_SELECTION = 5;
	/**
	 * Of these columns, only DATA is read by name in this class, for both the thumbnail and the
	 * returned path.
	 */
	private static final String[] IMAGE_PROJECT = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
	    MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MINI_THUMB_MAGIC };
	
	/**
	 * Newest first, so grid position 0 is the most recently modified image, and the positions in
	 * mListSelection refer to this order.
	 */
	private static final String ORDER_BY = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
	
	/**
	 * SelectImageAsyncTask supplies the bucket id as the single argument.
	 */
	private static final String SELECTION = MediaStore.Images.Media.BUCKET_ID + " = ?";
	/**
	 * 启动加载图片的ASNTask
	 */
	private SelectImageAsyncTask mLoadTask = null;
	
	private GridView mGridView;
	public static DisplayImageOptions noSaveOptions = new DisplayImageOptions.Builder()
	          .cacheInMemory(false)
	          .cacheOnDisc(false)
	          .imageScaleType(ImageScaleType.EXACTLY)
	          .bitmapConfig(Bitmap.Config.RGB_565)
	          .build();
	private ImageAdapter mAdapter;
	/**
	 * Written by the background task and cleared by closeCursor; both hold the fragment's monitor
	 * while doing so.
	 */
	private Cursor mCursor;
	
	private KBAlbumSelectBulkFragment.PhotoSelectionListener photoSelectionListener;
	
	
	/**
	 * 已被选择的图片列表
	 */
	private final ArrayList<Integer>mListSelection = new ArrayList<Integer>();
	/**
	 * Comes from the map KBAlbumSelectBulkFragment passes under "bulketid".
	 */
	private String mBucketId;
	
	/**
	 * 是否是单选
	 */
	public boolean mIsSingleSelect = true;
	
	@Override
	protected void initialize(ViewGroup contentView) {
		contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setTitle(getString(R.string.ugcpub_sel_photo));
		enableDefaultBackStackButton();
		
		this.setBarButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmSelection();
			}
		}, R.drawable.common_button_tick,OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight);
		
		 mGridView = (GridView) contentView.findViewById(R.id.gv_result);
		 
		 mGridView.setOnItemClickListener(this);
		 
		 // mDataIn is the map built by KBAlbumSelectBulkFragment.onItemClick; it has a listener
		 // entry only when that fragment's own input implemented PhotoSelectionListener.
		 if(mDataIn != null && mDataIn instanceof HashMap){
			 mBucketId = (String)((HashMap)mDataIn).get("bulketid");
			 if(((HashMap)mDataIn).get("listener")!=null){
				 photoSelectionListener = (com.alvoria.kaixinbaby.fragment.KBAlbumSelectBulkFragment.PhotoSelectionListener) ((HashMap)mDataIn).get("listener");
			 }
		 }
		 
		 mLoadTask = new SelectImageAsyncTask();
		 // The query runs off the main thread, and the grid gets its adapter only after the cursor
		 // turns out to have at least one row.
		 mLoadTask.execute(mBucketId);
		 
		 // Only the photo-upload mode allows several images; every other mode delivers on the
		 // first tap.
		 if(mCode == UPLOAD_PHOTOS){
			 this.mIsSingleSelect = false;
		 }
	}

	

	@Override
	public void onDestroy() {
		// Detaching the adapter first stops the grid from reading the cursor that is closed below.
		// Cancelling before closing makes a running task close its own cursor instead of storing
		// it.
		if(mGridView!=null)
			mGridView.setAdapter(null);
		cancelTask();
		closeCursor();
		super.onDestroy();
	}
	
	/**
	 * 关闭游标
	 */
	private void closeCursor(){
		// Uses the same monitor that doInBackground holds while storing mCursor.
		synchronized(this){
			if(mCursor!=null){
				mCursor.close();
				mCursor = null;
			}
		}
	}
	
	
	/**
	 * 取消ASNTask
	 */
	private void cancelTask(){
		// The field is cleared only when a cancel is actually issued; a finished task stays
		// referenced.
		if(mLoadTask!=null&&mLoadTask.getStatus()!=AsyncTask.Status.FINISHED&&!mLoadTask.isCancelled()){
			mLoadTask.cancel(true);
			mLoadTask = null;
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.album_selectphotos;
	}
	
	
	private void showImages(){
		if(mGridView!=null){
			mAdapter  = new ImageAdapter();
			mGridView.setAdapter(mAdapter);
			mGridView.setVisibility(View.VISIBLE);
		}
	}
	private void confirmSelection(){
		// An exchange sort puts the selected positions in ascending order so the paths come out in
		// grid order; taps on 4, 1 and 3 give [1, 3, 4].
		int count = mListSelection.size();
		for(int i=0;i<count;i++){
			for(int j=i+1;j<count;j++){
				if(mListSelection.get(i)>mListSelection.get(j)){
					Integer temp = mListSelection.get(i);
					mListSelection.set(i, mListSelection.get(j));
					mListSelection.set(j, temp);
				}
			}
		}
		// Without a cursor nothing is delivered, not even an empty list.
		if(mCursor==null)
			return;
		int idx = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
		String filePath;
		ArrayList<String> chosen = new ArrayList<String>();
		for(int i=0;i<count;i++){
			// Each stored value is a grid position, which equals the cursor row because the
			// adapter maps position to row directly.
			mCursor.moveToPosition(mListSelection.get(i));
			filePath = mCursor.getString(idx);
			// Rows with an empty path are skipped, so chosen can be shorter than the selection.
			if (!TextUtils.isEmpty(filePath)) {
				chosen.add(filePath);
			}
		}
		
		// The two edit modes return the paths by popping back to the named fragment; the upload,
		// logo and forum modes only hand them to the listener, and this fragment does not
		// navigate.
		if(mCode == ALBUM_COVER_EDIT){
			OTFragmentActivity.CommunicationPacket protocol = OTFragmentActivity.CommunicationPacket.createProtocol(this, KBAlbumCoverEditFragment.class, 0, chosen, 0, false);
			getContext().popToFragment(protocol);
		}else if(mCode == ALBUM_EDIT){
			OTFragmentActivity.CommunicationPacket protocol = OTFragmentActivity.CommunicationPacket.createProtocol(this, KBAlbumEditFragment.class, 0, chosen, 0, false);
			getContext().popToFragment(protocol);
		}else if(mCode == UPLOAD_PHOTOS){//发日志照片上传
			if(this.photoSelectionListener!=null){
				photoSelectionListener.onPhotoSel(chosen);
			}
		}else if(mCode == SET_LOGO){//选择小组LOGO
			if(this.photoSelectionListener!=null){
				photoSelectionListener.onPhotoSel(chosen);
			}
		}else if(mCode == FORUM_TOPIC){
			if(this.photoSelectionListener!=null){
				photoSelectionListener.onPhotoSel(chosen);
			}
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(id<0)return;
		ImageItemTag tag = (ImageItemTag) view.getTag();
		// The value is boxed to Integer so that remove(idx) below removes the value rather than
		// the element at that index; with [7, 2], removing 2 leaves [7].
		Integer idx = position;
		if(mIsSingleSelect){
			// Single-select delivers the tapped image at once and shows no marker.
			mListSelection.add(idx);
			confirmSelection();
			return;
		}
		
		if (mListSelection.contains(idx)) {
			mListSelection.remove(idx);
			tag.viewFlag.setVisibility(View.INVISIBLE);
		} else if (mListSelection.size() < MAX_SELECTION) {
			mListSelection.add(idx);
			tag.viewFlag.setVisibility(View.VISIBLE);
		} else {
			this.showToast(getString(R.string.ugcpub_sel_photo_max));
		}
	}

	private static class ImageItemTag {
		
		public ImageItemTag(View layout){
			imageView = (ImageView) layout.findViewById(R.id.iv_photo);
			viewFlag = (ImageView) layout.findViewById(R.id.iv_select);
		}
		public ImageView imageView;
		public ImageView viewFlag;
	}
	
	private class ImageAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Reports zero rows while the cursor is missing or closed, so the grid never reads a
			// closed cursor through getCount.
			return mCursor==null||mCursor.isClosed()?0:mCursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, which onItemClick requires to be non-negative.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View itemView;
			final ImageItemTag tag;
			if(convertView == null){
				itemView = KBAlbumSelectPhotosFragment.this.getContext().getLayoutInflater().inflate(R.layout.album_selectphotos_item, null);
				tag = new ImageItemTag(itemView);
				itemView.setTag(tag);
			}else{
				itemView = convertView;
				tag = (ImageItemTag) itemView.getTag();
			}
			// Clears the recycled cell's old picture before the asynchronous load, so the previous
			// image does not show in the meantime.
			tag.imageView.setImageDrawable(null);
			
			if(mCursor.moveToPosition(position)){
				ImageLoader.getInstance().displayImage("file://" + mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA)),
						tag.imageView, noSaveOptions);
				Integer idx = position;
				// The marker is recomputed from mListSelection each time because cells move
				// between positions.
				if (mListSelection.contains(idx)) {
					tag.viewFlag.setVisibility(View.VISIBLE);
				} else {
					tag.viewFlag.setVisibility(View.INVISIBLE);
				}
				
			}
			
			return itemView;
		}
		
	}

	/**
	 * 加载图片
	 *
	 */
	private class SelectImageAsyncTask extends AsyncTask<String, Void, Integer>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Returning null makes onPostExecute skip showImages.
			if(params==null||params.length==0)
				return null;
			// Any earlier cursor is closed before the new query replaces it.
			closeCursor();
			ContentResolver cr = KBAlbumSelectPhotosFragment.this.getContext().getContentResolver();
			Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECT, SELECTION, params, ORDER_BY);
			// The cancellation check and the store run under the lock closeCursor uses, so a task
			// cancelled from onDestroy closes its own cursor rather than leaving it in mCursor.
			synchronized(KBAlbumSelectPhotosFragment.this){
				if(isCancelled()){
					if(cursor!=null)
						cursor.close();
					return null;
				}
				mCursor = cursor;
			}
			return cursor==null?null:cursor.getCount();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// An empty bucket or a failed query leaves the grid without an adapter.
			if(result!=null&&result>0)
				showImages();
		}
		
	}
}
