/*
 * Hosts the friends tab: a two-tab switcher in the title bar picks between a friend activity view
 * and a friend list view, and their content views are swapped into the fragment's root. initialize
 * creates both contents in tab order, so a tab index is also an index into mContentList, and the
 * first tab is shown only after a 500 ms delay on the first start. The left bar button opens the
 * add-friend screen and the right one refreshes whichever content is showing. A promotion view may
 * be attached to the activity list once; its auto sliding is paused while the fragment is left and
 * resumed on return.
 */
package com.alvoria.kaixinbaby.fragment;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.activity.KBFragmentActivity;
import com.alvoria.kaixinbaby.bizman.AudioMan;
import com.alvoria.kaixinbaby.bizman.PromotionMan;
import com.alvoria.kaixinbaby.customview.PromotionView;
import com.alvoria.kaixinbaby.friend.KBTabContentFriendAction;
import com.alvoria.kaixinbaby.friend.KBTabContentFriendBase;
import com.alvoria.kaixinbaby.friend.KBTabContentFriendList;
import com.alvoria.kaixinbaby.views.refresh.RefreshHandlerBase;
import com.alvoria.kaixinbaby.views.tab.KBPairTabHost;
import com.alvoria.kaixinbaby.views.tab.KBTabChangeListener;
import com.overtake.base.OTFragmentActivity;

import java.util.ArrayList;

public class KBFriendFragment extends IKFragment implements KBFragmentActivity.ITabFragment{

    private ImageButton mAddFriendImageButton;
    private ImageButton mRefreshImageButton;

    private KBPairTabHost mTabHost;
    private ArrayList<KBTabContentFriendBase> mContentList;
    private KBTabContentFriendBase mCurrentContent;
    /**
     * Set in initialize and used by the add-friend button to reach this fragment; a later instance
     * replaces it.
     */
    public static KBFriendFragment instance;

    private PromotionView mPromotionView;

    /**
     * Guards the delayed first selection so that later starts do not repeat it.
     */
    private boolean mStarted = false;

    private Handler mHandler;

    @Override
    protected int getLayoutId() {
        return R.layout.tab_friend;
    }

    @Override
    protected void initialize(ViewGroup viewGroup) {
        instance = this;

        mAddFriendImageButton = (ImageButton) viewGroup.findViewById(R.id.bar_button_left);
        mAddFriendImageButton.setImageResource(R.drawable.btn_add_friend);
        mAddFriendImageButton.setOnClickListener(new AddFriendButtonClickHanlder());

        mRefreshImageButton = (ImageButton) viewGroup.findViewById(R.id.bar_button_right);
        mRefreshImageButton.setImageResource(R.drawable.btn_refresh);
        // The same handler is shared with both contents as their refresh handler, while its click
        // only refreshes mCurrentContent.
        InnerRefreshHandler refreshHandler = new InnerRefreshHandler(mRefreshImageButton);
        mRefreshImageButton.setOnClickListener(refreshHandler);

        mTabHost = new KBPairTabHost(getContext(), R.string.pair_tab_friend_action, R.string.pair_tab_friend_list);
        // Only the title tab is marked here; no content is placed until setSelectedTab runs from
        // onStart.
        mTabHost.setCurrentTab(0);
        mTabHost.setOnTabChangeListener(new OnTabChangeListener());

        RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lyp.addRule(RelativeLayout.CENTER_IN_PARENT);
        setCustomTitleView(mTabHost.getContentView(), lyp);

        mContentList = new ArrayList<KBTabContentFriendBase>();

        KBTabContentFriendAction friendActionContent = new KBTabContentFriendAction(getContext());
        friendActionContent.setOnRefreshHandler(refreshHandler);

        KBTabContentFriendList friendListContentContent = new KBTabContentFriendList(getContext());
        friendListContentContent.setOnRefreshHandler(refreshHandler);

        // The add order must match the tab labels: index 0 is the activity content and index 1 is
        // the friend list.
        mContentList.add(friendActionContent);
        mContentList.add(friendListContentContent);

    }

    @Override
    public OTFragmentActivity.CommunicationPacket onLeave() {
        if (mPromotionView != null) {
            // Pauses promotion sliding while another screen is in front, and onBack resumes it.
            mPromotionView.setAutoSlie(false);
        }
        AudioMan.getInstance().setAudioPlayView(null);
        return null;
    }

    @Override
    public void onBack(OTFragmentActivity.CommunicationPacket protocol) {
        if (mPromotionView != null) {
            mPromotionView.setAutoSlie(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        
        if (mStarted == false) {
            mStarted = true;

            // The handler is kept so that onDestroy can drop the delayed selection if the fragment
            // is destroyed within the 500 ms.
            mHandler = new Handler();

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setSelectedTab(0);
                }
            }, 500);
        }
    }

    @Override
    public void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        // Each content releases its own resources before the fragment itself is destroyed.
        for (KBTabContentFriendBase tab : mContentList) {
            tab.onClear();
        }

        AudioMan.getInstance().setAudioPlayView(null);

        super.onDestroy();
    }

    /**
     * Removes the old content view only if it is still a child, then adds the new one; for
     * example, moving from tab 0 to tab 1 removes the activity view, adds the list view and calls
     * onShow on the list content.
     */
    private void setSelectedTab(int index) {
        View currentContentView = null;

        if (mCurrentContent != null) {
            currentContentView = mCurrentContent.getContentView();
        }

        // 移除原先的视图
        if (currentContentView != null && mViewGroup.indexOfChild(currentContentView) != -1) {
            mViewGroup.removeView(currentContentView);
        }

        // 显示当前的视图
        mCurrentContent = mContentList.get(index);
        mViewGroup.addView(mCurrentContent.getContentView());
        mCurrentContent.getContentView().requestLayout();
        mCurrentContent.onShow();

        // The promotion is tried only while none exists and the activity tab is shown, so a null
        // result lets a later visit to that tab try again.
        if (mPromotionView == null && mCurrentContent instanceof KBTabContentFriendAction) {
            mPromotionView = PromotionMan.getInstance().tryShow(getContext(),
                    ((KBTabContentFriendAction) mCurrentContent).getListView(), PromotionMan.ShowTypeFriendFeed);
        }
    }

    private class InnerRefreshHandler extends RefreshHandlerBase implements View.OnClickListener {
        public InnerRefreshHandler(View refreshImageButton) {
            super(refreshImageButton);
        }

        @Override
        public void onClick(View v) {
            // Clicks made before the first tab is shown do nothing, since mCurrentContent is still
            // null then.
            if (mCurrentContent != null)
                mCurrentContent.refreshContent();
        }
    };

    private class AddFriendButtonClickHanlder implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            KBFriendFragment.instance.pushFragmentToPushStack(KBFriendAddFriend.class, null, true);
        }
    }

    private class OnTabChangeListener implements KBTabChangeListener {

        @Override
        public void beforeTabChanged(int tabIndex) {

        }

        @Override
        public void onTabChanged(int tabIndex) {
            setSelectedTab(tabIndex);
        }
    }

    @Override
    public void onTabEnter() {
        
    }

    @Override
    public void onTabLeave() {
        
    }
}
