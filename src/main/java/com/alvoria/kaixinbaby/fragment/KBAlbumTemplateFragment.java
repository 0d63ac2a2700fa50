/*
 * Lists album templates and opens the cover editor for the one tapped, fetching its details first
 * when they are not already held. A KBPtrListViewManager loads the list under category
 * "KBAlbumTemplateData" and calls back createItemWrapper and createItemHolder. The holder builds
 * each row and tags each preview with its template id. The click listener saves that id in
 * mAlbumID and either pushes KBAlbumCoverEditFragment at once or queues a detail task, whose
 * result arrives in requestSuccessForTask or requestFailedForTask. initialize must run first,
 * since it creates the manager and looks up the detail data that taps and callbacks use.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.datamodel.KBAlbumTemplateDetailData;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.net.KXDataOnlineStatus;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.utils.KXJson;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 最新相册模板
 */
public class KBAlbumTemplateFragment extends KBListBaseFragment implements
		ObjectListViewController<KXJson> {	
	/**
	 * Cached template details, looked up in initialize and checked on every tap.
	 */
	private KBAlbumTemplateDetailData mTemplateData;
	KBPtrListViewManager mListViewManager;
	/**
	 * Template id of the latest tap; the request callbacks compare against it, so results for
	 * earlier taps are ignored.
	 */
	private int mAlbumID;

	@Override
	public void onDestroy() {
		// mListViewManager is created in initialize, so this depends on initialize having run.
		mListViewManager.clearObserver();
		super.onDestroy();
	}

	@Override
	protected void initialize(ViewGroup contentView) {
		super.initialize(contentView);
		this.setTitle("创建精美相册");
		
		mListViewManager = new KBPtrListViewManager(mListViewContainer,
				"KBAlbumTemplateData", DataIdType.Album_Template, this);
		mListViewManager.setReUseConvertView(false);
		mListViewManager.requestLatestData();
		
		mTemplateData = (KBAlbumTemplateDetailData) KXDataManager.getInstance().getDataForCategory("KBAlbumTemplateDetailData");
		// Registering for the detail category routes task results to requestSuccessForTask and
		// requestFailedForTask.
		KXRequestManager.getInstance().registerRequestObserver(this,mTemplateData.getDataCategory());
	}

	@Override
	public void onRequestData(KBListDataProvider.RequestType mRequestType) {

	}

	@Override
	public void onRequestDataSucc() {

	}
	
	@Override
	public KBListViewItemDataWrapperBase<KXJson> createItemWrapper(int position,KXJson data) {
		return new ItemWrapper(position,data);
	}

	@Override
	public KBListViewItemViewHolderBase<?> createItemHolder() {
		return new KBAlbumTemplateItemViewHolder();
	}
	
	private class KBAlbumTemplateItemViewHolder extends
			KBListViewItemViewHolderBase<ItemWrapper> {
		public KBAlbumTemplateItemViewHolder() {

		}

		@Override
		public View createView(LayoutInflater inflater,ItemWrapper dataWrapper) {
			final View view;
			
			final int position = dataWrapper.position;
			final KXJson data = dataWrapper.getRawData();
			
			// Row 0 is the header label, and rows from 1 onward hold template data.
			if(position == 0){
				 view = inflater.inflate(R.layout.album_template_title, null); 
				 TextView select = (TextView) view.findViewById(R.id.album_template_select_label);
				 select.setText("选择相册模版");
			}else {
				 // Each data row is a JSON array of templates; with two or more entries the paired
				 // layout shows indexes 0 and 1, otherwise the single layout shows index 0.
				 if (data.count() > 1) {
					  view = inflater.inflate(R.layout.album_template_list, null);
					  
					  ImageView imgView = (ImageView) view.findViewById(R.id.album_template_item_preview1);//图片1
					  // clickListener reads this albumid tag back as mAlbumID.
					  imgView.setTag(data.getJsonForIndex(0).getIntForKey("albumid"));
					  imgView.setOnClickListener(clickListener);
					  String url = data.getJsonForIndex(0).getStringForKey("preview");
					  // The preview is requested at a quarter of the screen width; a
					  // 1080-pixel-wide screen asks for 270.
					  url = KXImageManager.getUrlFit(url, KBLocalDisplay.SCREEN_WIDTH_PIXELS/4);
					  ImageLoader.getInstance().displayImage(url, imgView);
					 
					  ImageView imgView2 = (ImageView) view.findViewById(R.id.album_template_item_preview2);//图片2
					  url = data.getJsonForIndex(1).getStringForKey("preview");
					  url = KXImageManager.getUrlFit(url, KBLocalDisplay.SCREEN_WIDTH_PIXELS/4);
					  ImageLoader.getInstance().displayImage(url, imgView2);
					  imgView2.setOnClickListener(clickListener);
					  imgView2.setTag(data.getJsonForIndex(1).getIntForKey("albumid"));
				} else {
					  view = inflater.inflate(R.layout.album_template_single, null);
					  ImageView imgView1 = (ImageView) view.findViewById(R.id.album_template_item_preview1);//图片1
					  String url = data.getJsonForIndex(0).getStringForKey("preview");
					  url = KXImageManager.getUrlFit(url, KBLocalDisplay.SCREEN_WIDTH_PIXELS/4);
					  ImageLoader.getInstance().displayImage(url, imgView1);
					  imgView1.setOnClickListener(clickListener);
					  imgView1.setTag(data.getJsonForIndex(0).getIntForKey("albumid"));
				}
			}
			return view;
		}

		@Override
		public void showHoldingItemWrapper() {
		}
	}
	
	private class ItemWrapper extends KBListViewItemDataWrapperBase<KXJson>{

		public ItemWrapper(int mPosition, KXJson mRawData) {
			super(mPosition, mRawData);
		}

		@Override
		public void preProcess() {
			
		}
		
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mAlbumID = (Integer) v.getTag();
			//如果能获取到相应的资料,则不需要请求
			if(mTemplateData.getDataStatusForDataId(mAlbumID).onlineStatus == KXDataOnlineStatus.Gained && mTemplateData.getKXJsonObjectForDataId(mAlbumID).getIntForKey("albumid")!= 0){
				pushFragmentToPushStack(KBAlbumCoverEditFragment.class, mAlbumID, true);
			}else{
				// mAlbumID is passed to createTask and again as the "templateid" string argument,
				// for example 37 becomes "37", and requestSuccessForTask checks the task's dataId
				// against it.
				KXDataTask templateTask = KXDataTask.createTask(
						mTemplateData.getDataCategory(), 0, mAlbumID);
				templateTask.args.put("templateid", Integer.toString(mAlbumID));
				KXRequestManager.getInstance().addTask(templateTask);
			}
			
		}
	};
	@Override
	public void requestSuccessForTask(KXDataTask task) {
		// The case-insensitive category check filters out results for other data categories.
		if(task.dataCategory.equalsIgnoreCase("KBAlbumTemplateDetailData")){
			// Opens the editor only when the task is for the last tapped template, mAlbumID.
			if (task.dataId == mAlbumID) {
				pushFragmentToPushStack(KBAlbumCoverEditFragment.class, mAlbumID, true);
			}
		}
	}

	@Override
	public void requestFailedForTask(KXDataTask task, Throwable error) {
		// A failure shows the toast only when it belongs to the latest tap and getContext still
		// returns a value.
		if(task.dataCategory.equalsIgnoreCase("KBAlbumTemplateDetailData") && task.dataId == mAlbumID && this.getContext()!=null){
			showToast(getContext().getString(R.string.common_error_network));
		}
		
	}
}
