/*
 * Shows a pull-to-refresh list of apps that loads more rows while scrolling, and each removable
 * row has a button that adds the app for the user or removes it. The list manager asks
 * ViewController for one data wrapper per JSON item and for row holders. Each row click builds one
 * AppActionRequestHandler that both fills in and finishes a GET request. When that request
 * returns, the list is reloaded from the server and KBBaokuFragment is told to update, whether or
 * not the request succeeded.
 */
package com.alvoria.kaixinbaby.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.customview.KBLoadingProgressBar;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.util.request.PrepareRequestHandler;
import com.alvoria.kaixinbaby.util.request.SimpleRequestHelper;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.ui.SimpleButton;
import com.alvoria.sdk.utils.KXJson;
import com.nostra13.universalimageloader.core.ImageLoader;

public class KBBaokuAddFragment extends IKFragment {
	
	private KBPtrListViewHolder mListViewContainer;		
	private KBPtrListViewManager mListViewManager;

	@Override
	protected void initialize(ViewGroup v) {
		
		enableDefaultBackStackButton();
		
		ViewController viewController = new ViewController(getContext());
		
		setTitle(getString(R.string.title_baoku));
		
		// The holder's view is added to the layout's root group, and auto load more fetches
		// further pages as the user nears the end.
		mListViewContainer = new KBPtrListViewHolder(getContext());
		mListViewContainer.getListViewContainer().setAutoLoadMore(true);
		v.addView(mListViewContainer.getContentView());		
		
		// requestLatestData fetches the first page as soon as the screen is built.
		mListViewManager = new KBPtrListViewManager(mListViewContainer, "KBBaokuData", DataIdType.Baoku_Add_List, viewController);
		mListViewManager.requestLatestData();
		
	}

	@Override
	protected int getLayoutId() {
		return R.layout.baoku_add_fragment;
	}
	
	private class ViewController implements ObjectListViewController<KXJson> {
		private Context mContext;
			
		public ViewController(Context context) {
			
			mContext = context;
		}
		
		@Override
		public KBListViewItemDataWrapperBase createItemWrapper(int index, KXJson rawData) {
			return new BaokuItemDataWrapper(index, rawData);
		}

		@Override
		public KBListViewItemViewHolderBase<BaokuItemDataWrapper> createItemHolder() {
			return new BaokuItemHolder();
		}

		/**
		 * Both callbacks are empty, so the manager loads and shows data without any extra step
		 * here.
		 */
		@Override
		public void onRequestData(KBListDataProvider.RequestType type) {
		}

		@Override
		public void onRequestDataSucc() {
			
		}
		
		/**
		 * Holds one JSON item's fields for the row holder to read, plus isRequeting, which exists
		 * only on the client.
		 */
		private class BaokuItemDataWrapper extends KBListViewItemDataWrapperBase<KXJson> {
			public String name;
			public String description;
			public boolean canDelete;
			public String icon;
			public boolean isInstall;		
			
			public boolean isRequeting;
			public int type;
			
			public BaokuItemDataWrapper(int index, KXJson rawData) {
				super(index, rawData);
			}
			
			@Override
			public void preProcess() {
				// Reset on every parse, so a freshly loaded list shows no spinner for this row.
				this.isRequeting = false;
				this.type = this.getRawData().getIntForKey("type");
				this.name = this.getRawData().getStringForKey("name");
				this.description = this.getRawData().getStringForKey("description");
				this.icon = this.getRawData().getStringForKey("icon");
				// canDelete is true when can_delete is 1.
				this.canDelete = this.getRawData().getIntForKey("can_delete") == 1;
				// Any value other than 1, such as 0, counts as not added.
				this.isInstall = this.getRawData().getIntForKey("is_install") == 1;
			}
		}
		
		/**
		 * One instance is made per click and serves as both the prepare and the after handler of
		 * the same request.
		 */
		private class AppActionRequestHandler implements PrepareRequestHandler, AfterRequestHandler {

			private BaokuItemDataWrapper mItemDataWrapper;
			private BaokuItemHolder mItemHolder;
			
			
			public AppActionRequestHandler(BaokuItemDataWrapper wrapper, BaokuItemHolder holder) {
				
				this.mItemDataWrapper = wrapper;
				this.mItemHolder = holder;
			}
			
			@Override
			public void prepareRequest(KXDataRequest request) {

				// Added apps get the remove endpoint and all others the add endpoint, so one click
				// flips the app's current state.
				if (this.mItemDataWrapper.isInstall) {
					request.url = "baoku/userremoveapp.json";
				} else {
					request.url = "baoku/useraddapp.json";
				}
				request.httpMethod = HttpMethod.Get;
				request.requestParams.put("appid", this.mItemDataWrapper.getRawData().getStringForKey("appid"));			
			}
			
			@Override
			public void afterRequest(Boolean requestSucc, KXJson result) {
				
				// Runs for both true and false requestSucc, and result is not read; the reload
				// brings back the row's real state from the server.
				this.mItemDataWrapper.isRequeting = false;
				mListViewManager.requestLatestData();
				KBBaokuFragment.instance.update();
				
				// The holder may have been given another row's wrapper while the request ran, so
				// it is redrawn only if it still holds this one.
				if (this.mItemHolder.getHoldingItemWrapper() == this.mItemDataWrapper) {
					this.mItemHolder.showHoldingItemWrapper();
				}
			}

		}		
			
		private class BaokuItemHolder extends KBListViewItemViewHolderBase<BaokuItemDataWrapper> implements View.OnClickListener {

			private ImageView icon;
			private TextView content;
			private TextView description;
			private KBLoadingProgressBar progressBar;
			private SimpleButton actButton;
			
					
			@Override
			public View createView(LayoutInflater layoutInflater, BaokuItemDataWrapper itemWrapper) {
				
				// Inflated without a parent. The button starts hidden, and showHoldingItemWrapper
				// decides what to show.
				final ViewGroup v = (ViewGroup) layoutInflater.inflate(R.layout.baobu_app_list_item, null);
				this.icon = (ImageView) v.findViewById(R.id.icon_baoku_app_list_item);
				this.content = (TextView) v.findViewById(R.id.tv_baoku_app_list_title);
				this.description = (TextView) v.findViewById(R.id.tv_baoku_app_list_description);
				
				this.progressBar = (KBLoadingProgressBar) v.findViewById(R.id.loading_baoku_list_add_app);
				this.actButton = (SimpleButton) v.findViewById(R.id.btn_baoku_app_list_act);
				this.actButton.setOnClickListener(this);
				this.actButton.setFocusable(true);
				this.actButton.setFocusableInTouchMode(false);
				this.actButton.setClickable(true);
				this.actButton.setVisibility(View.INVISIBLE);
				
				
				return v;
			}

			@Override
			public void showHoldingItemWrapper() {
				
				ImageLoader.getInstance().displayImage(this.mHoldingItemWrapper.icon, this.icon);
				content.setText(this.mHoldingItemWrapper.name);
				description.setText(this.mHoldingItemWrapper.description);
				
				// Three cases, checked in order. Type 3 or a row that cannot be deleted shows
				// neither button nor spinner. A request in flight shows only the spinner.
				// Otherwise the button shows the remove icon when added and the add icon when not.
				// For example, type 1 with canDelete true, isInstall false and no request shows
				// the add icon.
				if (this.mHoldingItemWrapper.type == 3 || !this.mHoldingItemWrapper.canDelete) {
					this.actButton.setVisibility(View.INVISIBLE);
					this.progressBar.setVisibility(View.INVISIBLE);
				} else if (this.mHoldingItemWrapper.isRequeting) {
					this.actButton.setVisibility(View.INVISIBLE);
					this.progressBar.setVisibility(View.VISIBLE);
				} else {
					this.progressBar.setVisibility(View.INVISIBLE);
					this.actButton.setVisibility(View.VISIBLE);
					if (this.mHoldingItemWrapper.isInstall) {
						this.actButton.setBackgroundResource(R.drawable.icon_global_sub);
					} else {
						this.actButton.setBackgroundResource(R.drawable.icon_global_add);	
					}
					
				}
				
			}

			@Override
			public void onClick(View v) {
				this.actButton.setVisibility(View.INVISIBLE);
				this.progressBar.setVisibility(View.VISIBLE);
				// The flag makes any redraw before the reply keep the spinner instead of the
				// button.
				this.mHoldingItemWrapper.isRequeting = true;
				AppActionRequestHandler handler = new AppActionRequestHandler(this.mHoldingItemWrapper, this);
				
				SimpleRequestHelper requestHelper = new SimpleRequestHelper(handler, handler);
				requestHelper.query();
			}

		}		
	}

}
