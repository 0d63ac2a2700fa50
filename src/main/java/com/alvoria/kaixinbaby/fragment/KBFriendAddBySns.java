/*
 * Lists the user's linked social-network accounts, read from the cached own-user info, and lets
 * the user open each one. A row shows the account's icon, name and a bound or unbound label.
 * Tapping a bound account that allows invites opens the invite list. Tapping an unbound account
 * opens its bind_url in a web view. When that page loads an app-scheme URL, the handler sets the
 * entry's status to "bind", saves the user-info cache and rebuilds the rows.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.datamodel.KBUserData;
import com.alvoria.kaixinbaby.util.KBAnimation;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.utils.KXJson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class KBFriendAddBySns extends IKFragment
{
   @Override
   protected int getLayoutId()
   {
      return R.layout.friend_add_by_sns_fragement;
   }
   
   @Override
   protected void initialize(ViewGroup container)
   {
   	enableDefaultBackStackButton();
   	setTitle(getContext().getString(R.string.friend_add_friend_sns_title));
   	mItemContainer = (ViewGroup) container.findViewById(R.id.ly_friend_add_friend_sns_item_container);
   	showBindingList();
   	FrameLayout.LayoutParams lyp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
      container.setLayoutParams(lyp);
   }
   
   private void showBindingList()
   {
   	LayoutInflater inflater = LayoutInflater.from(getContext());
      // The bind list is taken from the USER_INFO_MY entry of the KBUserData category; its raw
      // JSON is cast to an ArrayList, and each element is wrapped with createJson.
      KBUserData userData = (KBUserData) KXDataManager.getInstance().getDataForCategory("KBUserData");
      ArrayList bindlist = (ArrayList) userData.getKXJsonObjectForDataId(DataIdType.USER_INFO_MY.getValue()).getJsonForKey("bindlist").json;
      // showBindingList runs again after a successful bind, so old rows are removed first; without
      // this each rebuild would append a duplicate set.
      mItemContainer.removeAllViews();
      for (int i = 0; i < bindlist.size(); i++)
      {   
      	KXJson each = KXJson.createJson(bindlist.get(i));
      	
      	View item = inflater.inflate(R.layout.friend_add_by_sns_item, null);
      	ImageView icon = (ImageView) item.findViewById(R.id.iv_friend_add_friend_sns_item_icon);
      	TextView title = (TextView) item.findViewById(R.id.tv_friend_add_friend_sns_item_title);
      	TextView status = (TextView) item.findViewById(R.id.tv_friend_add_friend_sns_item_status);
      	View sp = item.findViewById(R.id.ly_friend_add_friend_sns_item_sp);
      	
      	
      	String url = KXImageManager.getUrlFit(each.getStringForKey("icon_logo"), 40);
      	ImageLoader.getInstance().displayImage(url, icon);
      	title.setText(each.getStringForKey("name"));
      	
      	
      	// Only the exact string "bind" counts as bound; any other status is shown as unbound.
      	if (each.getStringForKey("status").equals("bind"))
      	{
      		status.setTextAppearance(getContext(), R.style.friend_add_friend_sns_bind);
      		status.setText(getContext().getString(R.string.friend_add_friend_menu_sns_bind));
      	}
      	else 
      	{
      		status.setTextAppearance(getContext(), R.style.friend_add_friend_sns_unbind);
      		status.setText(getContext().getString(R.string.friend_add_friend_menu_sns_unbind));
      	}
      	
      	// no separator after the last item
      	if (i == bindlist.size() - 1)
      	{
      		sp.setVisibility(View.GONE);
      	}
      	
      	// Each row gets its own handler holding that row's JSON, which the bind flow later
      	// updates.
      	item.setOnClickListener(new ItemClickHanlder(each));
      	
      	mItemContainer.addView(item);
      	
      }
   }
   
   @Override
   public void onStart()
   {
   	super.onStart(); 
   	KBAnimation.afterAni(getView(), new Runnable() {
			@Override
			public void run()
			{
			}
		});
   	
   }

   private ViewGroup mItemContainer;
   
   private class ItemClickHanlder implements View.OnClickListener, KBWebViewFragment.IWebView
   {
   	private KXJson mData;

   	public ItemClickHanlder(KXJson data)
   	{
   		mData = data;
   	}
   	
   	
   	@Override
   	public void onClick(View v)
   	{
   		if (mData.getStringForKey("status").equals("bind"))
      	{
      		// A bound account needs caninvite equal to 1; otherwise tapping a bound row does
      		// nothing.
      		if (mData.getIntForKey("caninvite") == 1)
      		{
      			pushFragmentToPushStack(KBFriendSnsInviteList.class, mData, true);
      		}
      	}
      	else 
      	{
   			// The handler passes itself as the IWebView, so the web view asks shouldOverrideUrl
   			// about each URL it loads.
   			KBWebViewFragment.show(getContext(), mData.getStringForKey("bind_url"), this, mData.getStringForKey("name"));
      	}
   	}

		// The bind page finishes by loading an app-scheme URL; mark the account as bound
		@Override
		public boolean shouldOverrideUrl(KBWebViewFragment fragment, WebView view, String url)
		{
			boolean ret = false;
			int index = url.indexOf("kaixinbaby://");
      	
			if (index != -1)
      	{
				// Closes the web view, then sets the status to "bind" in the entry's underlying
				// map. Returning true marks the URL as handled; any other URL returns false and
				// loads as usual.
				popTopFragment();
				((HashMap) mData.json).put("status","bind");
				KXDataManager.getInstance().getDataForCategory("KBUserData").saveCacheForDataId(DataIdType.USER_INFO_MY.getValue());
				showBindingList();
				ret = true;
      	}
			
			return ret;
		}
   }
	
}
