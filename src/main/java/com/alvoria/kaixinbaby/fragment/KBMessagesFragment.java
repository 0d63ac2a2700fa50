/*
 * Shows a four-tab message screen (request, notice, comment, message) in a pushed fragment. show()
 * pushes it with a tab index, and initialize() picks the starting tab, builds the tab host into
 * the title bar and creates one content view per category, in the same order as cates. onStart()
 * selects that tab once. Each tab change clears that category's unread count and swaps the
 * matching content view into mViewGroup through showTabContent(). TabController also listens to
 * KBNotifyData to refresh the badge numbers; it is registered in initialize() and unregistered in
 * onDetach().
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.chat.logic.KBChatCenter;
import com.alvoria.kaixinbaby.datamodel.KBNotifyData;
import com.alvoria.kaixinbaby.message.KBTabContentComment;
import com.alvoria.kaixinbaby.message.KBTabContentMessage;
import com.alvoria.kaixinbaby.message.KBTabContentMessageBase;
import com.alvoria.kaixinbaby.message.KBTabContentNotice;
import com.alvoria.kaixinbaby.message.KBTabContentRequest;
import com.alvoria.kaixinbaby.util.KBAnimation;
import com.alvoria.kaixinbaby.views.tab.KBMessageTabHost;
import com.alvoria.kaixinbaby.views.tab.KBTabChangeListener;
import com.alvoria.sdk.utils.KXJson;
import com.overtake.base.OTFragmentActivity;

import java.util.ArrayList;

public class KBMessagesFragment extends IKFragment {
	/**
	 * Index i of this array is the category for tab i and for contentList entry i, so the tab
	 * host, contentList and this array must keep the same order.
	 */
	private String cates[] = { "request", "notice", 
			"comment", "message"};
	private TabController mTabController;
	private int mInitTab = -1;
	private ArrayList<KBTabContentMessageBase> contentList = new ArrayList<KBTabContentMessageBase>();
	
	KBTabContentMessageBase mCurrentContent;
	
	private boolean mStarted = false;
	
	public static void show(OTFragmentActivity context, int tab) {
		try {
			context.pushFragmentToPushStack(KBMessagesFragment.class, tab, true);
		} 
		catch (Exception e) {e.printStackTrace();}
	}
	public static void show(OTFragmentActivity context) {
		show(context, 0);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.common_listview;
	}
	@Override
	protected void initialize(ViewGroup layout) {
		// The tab index given to show(); 0 also asks for the first tab that has unread items.
		mInitTab = (Integer)mDataIn;
		if (mInitTab == 0) {
			KBNotifyData notifyData = KBNotifyData.getInstance();
			for (int i = 0; i < cates.length; i++) {
				// Counts above 99 arrive as "99+", so the plus sign is stripped before parsing:
				// "99+" parses to 99. If no category has a positive count, mInitTab stays 0.
				int num = Integer.parseInt(notifyData.getNotifyNum(cates[i]).replace("+", "")); // "99+" above 99
				if (num > 0) {
					mInitTab = i;
					break;
				}
			}
		}
		
		enableDefaultBackStackButton();
		
		KBMessageTabHost tabHost = new KBMessageTabHost(getContext());
		mTabController = new TabController(tabHost);
		RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lyp.addRule(RelativeLayout.CENTER_VERTICAL);
		lyp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setCustomTitleView(tabHost, lyp);
		
		contentList.add(new KBTabContentRequest(getContext()));
		contentList.add(new KBTabContentNotice(getContext()));
		contentList.add(new KBTabContentComment(getContext()));
		contentList.add(new KBTabContentMessage(getContext()));
		
		KBNotifyData.getInstance().registerHandler(mTabController);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// onStart() can run again when the fragment returns to the front; the flag makes the
		// initial tab selection happen only once.
		if (!mStarted) {
			mStarted = true;
			
			// The first tab switch is handed to KBAnimation.afterAni for this fragment's view
			// instead of running immediately.
			KBAnimation.afterAni(getView(), new Runnable() {
				@Override
				public void run() {
					mTabController.setCurentTab(mInitTab);
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		for(KBTabContentMessageBase content:contentList) {
			content.onClear();
		}
		super.onDestroy();
		
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		KBChatCenter.getInstance().close();
		KBNotifyData.getInstance().unregisterHandler(mTabController);
	}
	
	
	
	private class TabController implements KBTabChangeListener, KBNotifyData.NotifyDataChangeHandler {
		
		private KBMessageTabHost mTabHost;
		
		public TabController(KBMessageTabHost tabHost) {
			mTabHost = tabHost;
			KBNotifyData notifyData = KBNotifyData.getInstance();
			mTabHost.addTab(getString(R.string.message_tab_request), notifyData.getNotifyNum("request"));
			mTabHost.addTab(getString(R.string.message_tab_notice), notifyData.getNotifyNum("notice"));
			mTabHost.addTab(getString(R.string.message_tab_comment), notifyData.getNotifyNum("comment"));
			mTabHost.addTab(getString(R.string.message_tab_message), notifyData.getNotifyNum("message"));
			
			mTabHost.setOnTabChangeListener(this);
		}
		
		public void setCurentTab(int index) {
			mTabHost.setCurrentTab(index);
		}
		
		@Override
		public void beforeTabChanged(int index) {
			
		}
		@Override
		public void onTabChanged(int index) {
			// index is used directly into cates, so the tab host must only report indexes 0 to 3.
			String cate = cates[index];
			KBNotifyData.getInstance().clearNotifyNum(cate);
			showTabContent(index);
		}

		@Override
  public void onNotifyDataChange(KXJson data) {
			KBNotifyData notifyData = KBNotifyData.getInstance();
			mTabHost.setMsgNum(0, notifyData.getNotifyNum("request"));
			mTabHost.setMsgNum(1, notifyData.getNotifyNum("notice"));
			mTabHost.setMsgNum(2, notifyData.getNotifyNum("comment"));
			mTabHost.setMsgNum(3, notifyData.getNotifyNum("message"));
		}
		
	}
	/**
	 * Detaches the previous content view both from mViewGroup and from any other parent before
	 * adding the new one, since Android refuses to add a view that already has a parent.
	 * Reselecting the same tab removes and re-adds the same view.
	 */
	protected void showTabContent(int index) {
		ViewGroup oldView = null;
		if (mCurrentContent != null) {
			oldView = mCurrentContent.getContentView();
		}
	
		if (oldView != null && mViewGroup.indexOfChild(oldView) != -1) {
			mViewGroup.removeView(oldView);
		}
		if (oldView != null && oldView.getParent() != null) {
			((ViewGroup) oldView.getParent()).removeView(oldView);
		}
		mCurrentContent = contentList.get(index);
		mViewGroup.addView(mCurrentContent.getContentView());
		mCurrentContent.getContentView().requestLayout();
		mCurrentContent.onShow();
	}
	
	@Override
	public void onBack(OTFragmentActivity.CommunicationPacket protocol) {
		super.onBack(protocol);
		// When a returning fragment hands back a packet, its data is used to open the chat screen.
		if (protocol != null) {
			pushFragmentToPushStack(KBChatFragment.class, protocol.data, false);
		}
	}
	
}
