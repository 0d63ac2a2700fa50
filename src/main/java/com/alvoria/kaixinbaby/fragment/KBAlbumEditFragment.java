/*
 * Lets the user fill each page of an album template. The template's "frameList" array becomes a
 * strip of page thumbnails, and the edit view shows one page at a time. Switching pages, by tap or
 * by the next button, first calls saveInfo. saveInfo stores the current page's edit state and a
 * compressed rendering, both keyed by page index, and changeTemplate then loads the new page and
 * restores any state saved for it. The two maps share those keys and are filled or cleared
 * together; the button text counts the saved pages. Submitting saves the current page, puts the
 * cover path before the page image paths, and opens the UGC send screen.
 */
package com.alvoria.kaixinbaby.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.bizman.KBImageMan;
import com.alvoria.kaixinbaby.common.UGCType;
import com.alvoria.kaixinbaby.datamodel.KBAlbumTemplateDetailData;
import com.alvoria.kaixinbaby.ugc.KBUgcWidgetAlbum;
import com.alvoria.kaixinbaby.util.IKCompressImage;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.sdk.album.KXAlbumEditView;
import com.alvoria.sdk.album.KXExtendImage;
import com.alvoria.sdk.album.KXFrameAdapter;
import com.alvoria.sdk.album.KXHorizontalListView;
import com.alvoria.sdk.album.KXSelectFrame;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.utils.KXJson;
import com.overtake.base.OTFragment;
import com.overtake.base.OTFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class KBAlbumEditFragment extends IKFragment implements KXExtendImage.KXExtendViewListener {

	private Button 					mNextBtn;
	private KXHorizontalListView 		mScrollView;
	protected KXAlbumEditView 			mEditView;
	
	private ArrayList<KXSelectFrame> mAllFrameList = new ArrayList<KXSelectFrame>();
	private KXFrameAdapter.SelectFrameAdpter		mAdapter;
	
	private KXSelectFrame			mSelectedFrame;
	private KBAlbumTemplateDetailData mTemplateData;
	public KXJson			mTemplateJson;
	public KXJson			mFrameListJson;
	
	/**
	 * The slot that asked for a photo. onAdd sets it before the picker opens, and PhotoTask later
	 * writes the picked image into it.
	 */
	private KXExtendImage 			mAddExtendImage;
	
	private int					mTemplateNum = 0;
		
	/**
	 * Maps page index to the edit state from getInfo; only pages whose info was non-null at their
	 * last save stay in it.
	 */
	private HashMap<Integer, HashMap<Integer, HashMap<String, Object>>> mSaveInfoHashMap;
	/**
	 * Maps page index to the file path of that page's compressed rendering, which submitData
	 * uploads.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer,String> mPathListHashMap = new HashMap<Integer,String>();
	
	private int				mAlbumid;
	private int				mCurrentTemplateId;
	private String			mCoverUrl;
	
	private AdapterView.OnItemClickListener mOnItemClicked = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			changeTemplate(position);
		}};
		
		
	/**
	 * saveInfo must run before mCurrentTemplateId changes, so the old page is stored under its own
	 * index. The strip position equals the page index because initScrollView sets mId to i.
	 * resumeByInfo receives null for a page that was never saved.
	 */
	private void changeTemplate(int position) {
		
		saveInfo();
		
		mEditView.removeAllPhotos();
		
		mSelectedFrame = (KXSelectFrame) mAdapter.getItem(position);
		mAdapter.setSelect(mSelectedFrame);
		KXJson templateJson = mFrameListJson.getJsonForIndex(mSelectedFrame.mId);
		mEditView.initWithData(templateJson);
		mCurrentTemplateId = mSelectedFrame.mId;
		mEditView.resumeByInfo(mSaveInfoHashMap.get(mCurrentTemplateId));
		mAdapter.notifyDataSetChanged();
		refeshTitle();
	}

	private void saveInfo()
	{
		HashMap<Integer, HashMap<String, Object>> infoResult = mEditView.getInfo();
		
		if(infoResult != null)
		{
			// Non-null info means the page has content, so its state is stored and the page is
			// rendered to a bitmap and saved to a file.
			mSaveInfoHashMap.put(mCurrentTemplateId,  mEditView.getInfo());
			String url = KBImageMan.compressAndSave(mEditView.createBitmap(), 500, 80);
			mPathListHashMap.put(mCurrentTemplateId, url);
		}
		else
		{
			// An emptied page loses both entries, so it is neither counted in the button text nor
			// submitted.
			mSaveInfoHashMap.remove(mCurrentTemplateId);
			mPathListHashMap.remove(mCurrentTemplateId);
		}
	}
	
	private void refeshTitle() {
		String title = "";
		// The count is saved pages, not the current position. For example, with 5 pages and 2
		// saved, index 4 gets the last-page "2/5" text and indexes 0 to 3 get the next-page text.
		if(mCurrentTemplateId == mTemplateNum - 1)
		{
			title = mSaveInfoHashMap.size() + "/" + mTemplateNum + " 保存并发布";
		}
		else
		{
			title = mSaveInfoHashMap.size() + "/" + mTemplateNum + " 保存并制作下一页"; 
		}
		
        mNextBtn.setText(title);
    }

	@Override
	protected void initialize(ViewGroup contentbody) {
		
		@SuppressWarnings("unchecked")
		HashMap<String, Object> map = (HashMap<String, Object>) mDataIn;
		// Both keys are the ones KBAlbumCoverEditFragment puts in its map.
		mAlbumid = Integer.parseInt(map.get("albumid").toString());
		mCoverUrl = map.get("coverurl").toString();
		
		setTitle("制作相册");
		
		// Returning true consumes every touch that reaches the content body itself.
		contentbody.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		View.OnClickListener nextListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
                // On the last page this submits; otherwise it moves to the next index through
                // changeTemplate, which saves the current page first.
                if(mCurrentTemplateId == mTemplateNum - 1)
                {
                	submitData();
                }else{
                	
                	mScrollView.scroll(200);
                	changeTemplate(mCurrentTemplateId + 1);
                }
				
            }};

		enableDefaultBackStackButton();
		
		// The tick button submits from any page, not only the last one.
		setBarButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				submitData();
			}
		}, R.drawable.common_button_tick, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight);
		
		
		mTemplateData = (KBAlbumTemplateDetailData) KXDataManager.getInstance().getDataForCategory("KBAlbumTemplateDetailData");
		mTemplateJson = mTemplateData.getKXJsonObjectForDataId(mAlbumid);
		mFrameListJson = mTemplateJson.getJsonForKey("frameList");
		
		mScrollView = (KXHorizontalListView) contentbody.findViewById(R.id.template_select);
		
		mEditView = (KXAlbumEditView) contentbody.findViewById(R.id.edit_view);
		mEditView.mExtendViewListener = this;
		
		mNextBtn = (Button) contentbody.findViewById(R.id.next_button);
		mNextBtn.setOnClickListener(nextListener);
		
		// mTemplateNum is set and the state map created before initUI, since the editing flow
		// reads both.
		mTemplateNum = mFrameListJson.count();
		mSaveInfoHashMap = new HashMap<Integer, HashMap<Integer, HashMap<String,Object>>>();
		
		initUI();
	}

	private void submitData() {
		saveInfo();
		
		ArrayList<String> pathList = new ArrayList<String>();
		// The cover path comes first. Page paths follow in HashMap iteration order, which the map
		// does not tie to page index.
		pathList.add(mCoverUrl);
		
		Iterator<?> iter = mPathListHashMap.entrySet().iterator();
        while (iter.hasNext()) {
               Map.Entry entry = (Map.Entry) iter.next();
               Object val = entry.getValue();
               pathList.add((String)val);
        }
        
        // The album template id is put in a static field of KBUgcWidgetAlbum just before the send
        // screen opens with the path list.
        popToRoot();
        
        KBUgcWidgetAlbum.sAlbumTemplateId = mAlbumid;
        KBUgcSendFragment.showUgcSend(UGCType.album, pathList);
	}
	
	protected void initUI() {
		initScrollView();
		initEditView();
	}

	protected void initScrollView() {
		for(int i = 0; i < mFrameListJson.count(); i++)
		{
			KXSelectFrame template = new KXSelectFrame();
			// mId is the page index that changeTemplate uses to index frameList and both maps.
			template.mId = i;
			String url = KXImageManager.getUrlFit(mFrameListJson.getJsonForIndex(i).getStringForKey("background"), KBLocalDisplay.SCREEN_WIDTH_PIXELS/4);
			template.mUrl = url;
			url = KXImageManager.getUrlFit(mFrameListJson.getJsonForIndex(i).getStringForKey("preview"),KBLocalDisplay.SCREEN_WIDTH_PIXELS/4);
			template.mThumbUrl = url;
			mAllFrameList.add(template);
		}
		
		mSelectedFrame = mAllFrameList.get(0);
		mAdapter = new KXFrameAdapter.SelectFrameAdpter(getContext(), mAllFrameList, mSelectedFrame);
		mScrollView.setAdapter(mAdapter);
		mScrollView.setOnItemClickListener(mOnItemClicked);
	}
	
	protected void initEditView() {
		// Page 0 is shown first, with no saved state to restore.
		mCurrentTemplateId = 0;
		mEditView.initWithData(mFrameListJson.getJsonForIndex(0));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.album_edit;
	}
	
	@Override
	public void onAdd(KXExtendImage extendImage) {
		mAddExtendImage = extendImage;
		// Unlike the cover editor, this remembers which slot asked, because a page can hold
		// several photos.
		pushFragmentToPushStack(KBAlbumSelectBulkFragment.class, null, true, KBAlbumSelectPhotosFragment.ALBUM_EDIT);		
	}

	@Override
	public void onRemove(KXExtendImage extendImage) {
	
	}

	@Override
	public void onBack(OTFragmentActivity.CommunicationPacket protocol) {
		if(protocol != null)
		{
			ArrayList<String> pathList = (ArrayList<String>)protocol.data;
			// Only the first picked path is used.
			String url = pathList.get(0);
			new PhotoTask().execute(url);
		}
		
	}
	
	private class PhotoTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			String filePath = KBImageMan.compressAndSave(params[0], 300, 80);
			// The slot keeps the compressed file's path even if decoding then yields null.
			mAddExtendImage.mImagePath = filePath;
			return IKCompressImage.loadFitImage(filePath);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);

			if (null != bitmap) {
				mAddExtendImage.setImage(bitmap);
				// Redraws the edit view so the slot's new image appears.
				mEditView.invalidate();
			}
        }
	}
	

}
