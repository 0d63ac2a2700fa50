/*
 * Lets the user pick a place from a searchable, pull-to-refresh list. One inner Controller serves
 * as the search handler, the list controller and the request preparer. A search stores its keyword
 * and triggers requestLatestData, and each outgoing request is then filled with the saved lon/lat
 * preferences and that keyword. Rows show each item's name and location. Tapping one pops back to
 * KBUgcSendFragment, carrying the tapped position and the UgcSend_Backto_Location code. The list
 * manager's observer is cleared in onDestroy.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.common.CommunicationCode;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewManager;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.util.KBPreference;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;
import com.alvoria.kaixinbaby.views.search.SearchBar;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.sharedata.SharedDataUtil;
import com.alvoria.sdk.utils.KXJson;
import com.overtake.base.OTFragmentActivity;

public class KBLocationFragment extends IKFragment {
	
	private SearchBar mSearchBar;
	private KBPtrListViewHolder viewContainer;
	private KBPtrListViewManager viewManager;
	
	/**
	 * A single instance is shared by the search bar and the list manager, so the keyword saved by
	 * querySerach is the one prepareDataTask later sends.
	 */
	private class Controller implements SearchBar.OnQuerySearchHandler, 
	ObjectListViewController<KXJson>, 
	KBListViewManager.PrepareListRequestHandler {
		
		/**
		 * Starts empty, so the first load from initialize asks for nearby places with no keyword.
		 */
		private String mKeywordString = "";
		@Override
		public void querySerach(String queryString) {
			mKeywordString = queryString;
			viewManager.requestLatestData();
		}
		
		@Override
		public void onQueryClear() {
		}
		
		@Override
		public void prepareDataTask(KBListDataProvider.RequestType requestType, KXDataTask dataTask) {
			// Missing location preferences are sent as empty strings; the keys are never omitted.
			dataTask.args.put("lon", SharedDataUtil.getInstance().getString(KBPreference.KEY_USER_LOCATION_LON, ""));
			dataTask.args.put("lat", SharedDataUtil.getInstance().getString(KBPreference.KEY_USER_LOCATION_LAT, ""));
			dataTask.args.put("keyword", mKeywordString);
		}
		
		@Override
		public void onRequestDataSucc() {
			
		}

		@Override
		public void onRequestData(KBListDataProvider.RequestType mRequestType) {
			
		}

		/**
		 * createView keeps the two text views in fields so that showHoldingItemWrapper can fill
		 * them from the wrapper's raw "name" and "location" values.
		 */
		private class InnerItemHolder extends KBListViewItemViewHolderBase<InnerItemDataWrapper> {
			
			private TextView mNameTextView;
			private TextView mLocationTextView;
			
			@Override
			public View createView(LayoutInflater inflater,
					InnerItemDataWrapper wrapper) {
				
				ViewGroup view = (ViewGroup) inflater.inflate(R.layout.ugc_location_list_item, null);
				
				mNameTextView = (TextView) view.findViewById(R.id.tv_ugc_location_list_item_name);
				mLocationTextView = (TextView) view.findViewById(R.id.tv_ugc_location_list_item_location);
				
				return view;
			}
			
			@Override
			public void showHoldingItemWrapper() {
				mNameTextView.setText(mHoldingItemWrapper.getRawData().getStringForKey("name"));
				mLocationTextView.setText(mHoldingItemWrapper.getRawData().getStringForKey("location"));
			}
			
		}
		
		private class InnerItemDataWrapper extends KBListViewItemDataWrapperBase<KXJson> {
			
			public InnerItemDataWrapper(int position, KXJson data) {
				super(position, data);
			}
			
			@Override
			public void preProcess() {
				
			}
			
		}

		@Override
		public KBListViewItemViewHolderBase<?> createItemHolder() {
			return new InnerItemHolder();
		}

		@Override
		public KBListViewItemDataWrapperBase createItemWrapper(int position,
				KXJson data) {
			return new InnerItemDataWrapper(position, data);
		}
	} 
	
	@Override
	protected void initialize(ViewGroup viewGroup) {
		setTitle(getString(R.string.ugcpub_location_pick));
		
		final Controller controller = new Controller();
		
		enableDefaultBackStackButton();
		
		mSearchBar = (SearchBar) viewGroup.findViewById(R.id.serach_bar_ugc_location);
		mSearchBar.setOnQuerySearchHandler(controller);

		
		viewContainer = new KBPtrListViewHolder(getContext());
		viewContainer.getListViewContainer().getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Only non-negative ids are acted on; the value sent onward is the list position,
				// not the id.
				if (id >= 0)
				{
					// The position travels as text, so row 3 is sent as "3", tagged with the
					// back-to-location code so the receiving fragment can tell which reply this
					// is.
					OTFragmentActivity.CommunicationPacket protocol = OTFragmentActivity.CommunicationPacket.createProtocol(
							KBLocationFragment.this, 
							KBUgcSendFragment.class, 
							R.id.fragment_push_space, 
							String.valueOf(position), 
							CommunicationCode.UgcSend_Backto_Location.getValue(), 
							true );
					
					// popToFragment needs the host activity; a tap after detaching does nothing.
					if (null != getContext())
					{
						getContext().popToFragment(protocol);
					}					
				}

			}
		});

		// The manager gets the holder, the "KBLocationData" category, the POI data id and the
		// controller; the click listener is set on the list view before this.
		viewManager =  new KBPtrListViewManager(viewContainer , "KBLocationData" , DataIdType.Ugc_Location_Poi , controller);
		
		viewGroup.addView(viewContainer.getContentView() , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Starts the first load right away, with the empty keyword.
		viewManager.requestLatestData();
	}
	
	@Override
	public void onDestroy() {
		// Clears the manager's observer before super.onDestroy, so the manager stops calling back
		// into this fragment once it is gone.
		viewManager.clearObserver();
		super.onDestroy();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.ugc_location;
	}
}
