/*
 * Lets the user build an album cover. It looks up the template for the album id in the shared
 * template data and lists its "titleList" entries in a horizontal strip. The chosen title image
 * and a user photo are shown in a cover editing view. Tapping a strip item loads that title
 * through ImageLoader, and onLoadingComplete hands the bitmap to the cover view. Adding a photo
 * opens a photo picker; its result returns through onBack and is compressed off the main thread by
 * PhotoTask. Once the cover view reports ready, the next button saves the cover image and passes
 * its path with the album id to KBAlbumEditFragment.
 */
package com.alvoria.kaixinbaby.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.bizman.KBImageMan;
import com.alvoria.kaixinbaby.datamodel.KBAlbumTemplateDetailData;
import com.alvoria.kaixinbaby.util.IKCompressImage;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.sdk.album.KXAlbumCoverEditView;
import com.alvoria.sdk.album.KXExtendImage;
import com.alvoria.sdk.album.KXFrameAdapter;
import com.alvoria.sdk.album.KXHorizontalListView;
import com.alvoria.sdk.album.KXSelectFrame;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.utils.KXJson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.overtake.base.OTFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class KBAlbumCoverEditFragment extends IKFragment implements KXExtendImage.KXExtendViewListener, ImageLoadingListener{

	private Button 					mNextBtn;
	private KXHorizontalListView 	mScrollView;
	protected KXAlbumCoverEditView 		mCoverView;
	
	private ArrayList<KXSelectFrame> mAllFrameList = new ArrayList<KXSelectFrame>();
	private KXFrameAdapter.SelectFrameAdpter		mAdapter;
	
	private KXSelectFrame		mSelectedFrame;
	private KBAlbumTemplateDetailData mTemplateData;
	/**
	 * The template JSON for mAlbumid; mCoverTitleJson below is its "titleList" array, with one
	 * entry per selectable cover title.
	 */
	KXJson		mTemplateJson;
	KXJson		mCoverTitleJson;
	
	private int				mAlbumid;
	
	/**
	 * Marks the tapped title as selected and requests its "pic" URL. The bitmap arrives later in
	 * onLoadingComplete, which sets it as the cover title.
	 */
	private AdapterView.OnItemClickListener mOnItemClicked = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			mSelectedFrame = (KXSelectFrame) mAdapter.getItem(position);
			mAdapter.setSelect(mSelectedFrame);
			mAdapter.notifyDataSetChanged();
			ImageLoader.getInstance().loadImage(mSelectedFrame.mUrl, KBAlbumCoverEditFragment.this);
		}};
	
	@Override
	protected void initialize(ViewGroup contentbody) {
		
		// mDataIn must be the album id as text; Integer.parseInt throws NumberFormatException for
		// anything else.
		mAlbumid = Integer.parseInt(mDataIn.toString());
		
		setTitle(getString(R.string.ugcpub_album_coveredit));
		
		View.OnClickListener nextListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mCoverView.isReady())
				{
					showToast(getString(R.string.ugcpub_album_coveredit_notready));
				}
				else
				{
					// The saved file's path is what KBAlbumEditFragment receives as "coverurl" and
					// later places first in the upload list.
					String url = KBImageMan.compressAndSave(mCoverView.getImage(),500, 80);
					HashMap<String,Object> map = new HashMap<String, Object>();
					map.put("albumid", mAlbumid);
					map.put("coverurl",url);
					// KBAlbumEditFragment reads both keys and converts "albumid" back with
					// toString and parseInt.
					pushFragmentToPushStack(KBAlbumEditFragment.class, map, true);
	            }}};
			
		enableDefaultBackStackButton();
		
		// The cast assumes this category holds KBAlbumTemplateDetailData; the id lookup then
		// selects this album's template.
		mTemplateData = (KBAlbumTemplateDetailData) KXDataManager.getInstance().getDataForCategory("KBAlbumTemplateDetailData");
		mTemplateJson = mTemplateData.getKXJsonObjectForDataId(mAlbumid);
		mCoverTitleJson = mTemplateJson.getJsonForKey("titleList");
		
		mScrollView = (KXHorizontalListView) contentbody.findViewById(R.id.template_select);
		
		mCoverView = (KXAlbumCoverEditView) contentbody.findViewById(R.id.cover_edit_view);
		
		mNextBtn = (Button) contentbody.findViewById(R.id.next_button);
		mNextBtn.setOnClickListener(nextListener);
		
		// Registering as the listener routes the cover view's add request to onAdd.
		mCoverView.setListener(this);
		
		// Runs last because the strip and the editor both read the JSON fields and views set
		// above.
		initUI();
}
	
	protected void initUI() {
		initScrollView();
		initEditView();
		
	}

	protected void initScrollView() {
		int i;
		for(i = 0; i < mCoverTitleJson.count(); i++)
		{
			KXSelectFrame template = new KXSelectFrame();
			template.mId = mCoverTitleJson.getJsonForIndex(i).getIntForKey("tid");
			// Both URLs are fitted to a quarter of the screen width. "pic" becomes mUrl, which is
			// loaded on selection; "pic_thumb" becomes mThumbUrl. The JSON "tid" is kept as mId.
			String url = KXImageManager.getUrlFit(mCoverTitleJson.getJsonForIndex(i).getStringForKey("pic"), KBLocalDisplay.SCREEN_WIDTH_PIXELS/4);
			template.mUrl = url;
			url = KXImageManager.getUrlFit(mCoverTitleJson.getJsonForIndex(i).getStringForKey("pic_thumb"),KBLocalDisplay.SCREEN_WIDTH_PIXELS/4);
			template.mThumbUrl = url;
			mAllFrameList.add(template);
		}
		
		// The first title starts selected; an empty titleList makes get(0) throw
		// IndexOutOfBoundsException.
		mSelectedFrame = mAllFrameList.get(0);
		mAdapter = new KXFrameAdapter.SelectFrameAdpter(getContext(), mAllFrameList, mSelectedFrame);
		mScrollView.setAdapter(mAdapter);
		mScrollView.setOnItemClickListener(mOnItemClicked);
	}
	
	protected void initEditView() {
		mCoverView.initWithData(mTemplateJson);
		// The initial title uses the raw "pic" URL, while later selections use the width-fitted
		// mUrl.
		String titleUrlString = mCoverTitleJson.getJsonForIndex(0).getStringForKey("pic");
		ImageLoader.getInstance().loadImage(titleUrlString, this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.album_cover_edit;
	}
	
	@Override
	public void onAdd(KXExtendImage extendImage) {
		// The ALBUM_COVER_EDIT tag goes to the picker; the picked paths come back through onBack.
		pushFragmentToPushStack(KBAlbumSelectBulkFragment.class, null, true, KBAlbumSelectPhotosFragment.ALBUM_COVER_EDIT);		
	}

	@Override
	public void onRemove(KXExtendImage extendImage) {
	
	}

	@Override
	public void onBack(OTFragmentActivity.CommunicationPacket protocol) {
		if(protocol != null)
		{
			// Only the first picked path is used. A null packet or an empty list leaves the
			// current photo unchanged.
			ArrayList<String> pathList = (ArrayList<String>)protocol.data;

			if(pathList.size() > 0)
			{
				String url = pathList.get(0);
				new PhotoTask().execute(url);

			}
		}
		
	}
	
	private class PhotoTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			// Compression and decoding run on a background thread. onPostExecute runs on the UI
			// thread and skips a null bitmap.
			String filePath = KBImageMan.compressAndSave(params[0], 300, 80);
			return IKCompressImage.loadFitImage(filePath);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);

			if (null != bitmap) {
				mCoverView.setPhoto(bitmap);
			}
        }
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		
	}


	@Override
	public void onLoadingComplete(String imageUri, View view,
			Bitmap loadedImage) {
		// Every successful load, whether the first title or a later selection, replaces the cover
		// title.
		mCoverView.setTitle(loadedImage);
	}

	@Override
	public void onLoadingFailed(String imageUri, View view,
			FailReason failReason) {
		
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		
	}
	
}
