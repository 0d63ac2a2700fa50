/*
 * Shows the list of friend requests this user has received. initialize sets the title and builds
 * the list content view. onStart adds that view to the layout and shows it once, after the
 * transition animation ends. onDestroy clears it. The inner content view builds a pull-to-refresh
 * list manager for the friend request list id, puts up the loading state before the base show
 * logic runs, and returns the friend fragment's static instance as its dependent object.
 */
package com.alvoria.kaixinbaby.fragment;

import android.content.Context;
import android.view.ViewGroup;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.message.KBTabContentRequest;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.util.KBAnimation;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;

public class KBFriendReceivedRequest extends IKFragment {
    private FriendRequestContentView mFriendRequestContentView;
    /**
     * Keeps onStart to a single run: adding the same content view a second time would fail,
     * because Android rejects a child that already has a parent.
     */
    private boolean mHasStart = false;
    @Override
    protected int getLayoutId() {
        return R.layout.friend_received_request_fragment;
    }

    @Override
    protected void initialize(ViewGroup resultContentView) {
        setTitle(getContext().getString(R.string.friend_friend_request));
        
        // Created here but attached to mViewGroup only later, in onStart; onDestroy calls onClear
        // on it, so initialize must have run first.
        mFriendRequestContentView = new FriendRequestContentView(getContext());
        enableDefaultBackStackButton();
    }

    @Override
    public void onStart() {
        super.onStart();
        
        if (!mHasStart) {
            mHasStart = true;
            // 转场动画结束后再添加列表并显示
            KBAnimation.afterAni(getView(), new Runnable() {
                
                @Override
                public void run() {
                    mViewGroup.addView(mFriendRequestContentView.getContentView());
                    mFriendRequestContentView.onShow();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        mFriendRequestContentView.onClear();
        super.onDestroy();
    }

    //============ 好友请求列表 ============
    private class FriendRequestContentView extends KBTabContentRequest {

        public FriendRequestContentView(Context context) {
            super(context);
        }

        @Override
        protected KBPtrListViewManager createListViewManager(
                KBPtrListViewHolder ptrListViewHolder) {
            // Uses the same "KBFriendCommonListData" data name as the SNS invite list and differs
            // from it only by its data id.
            return new KBPtrListViewManager(ptrListViewHolder, "KBFriendCommonListData", DataIdType.Friend_RequestList, new ViewControler());
        }
        
        @Override
        public void onShow() {
            // Shows the loading indicator before handing over to the base show logic, so the list
            // is not blank while the first data arrives.
            mListViewContainer.getListViewContainer().showLoadingData();
            super.onShow();
        };
        
        protected Object getDependentObject() {
            //请求列表依赖好友页面
            return KBFriendFragment.instance;
        }
    }
}
