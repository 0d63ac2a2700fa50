/*
 * Runs the home tab: a pull-to-refresh frame wraps a scroll view that holds the family tree, fed
 * from the shared "KBActionData" list and the "KBUserData" record. A refresh or a scroll to the
 * bottom queues a data task; results come back through requestSuccessForTask or
 * requestFailedForTask, which redraw the tree adapter. Observers for those categories and for
 * check-in results are registered in onTabEnter and removed in onTabLeave. A nested handler fills
 * and reacts to the tree's top avatars. Unread-message and user-info notifications update the
 * nav-bar badge and the title.
 */
package com.alvoria.kaixinbaby.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.activity.KBFragmentActivity;
import com.alvoria.kaixinbaby.bizman.UserInfoMan;
import com.alvoria.kaixinbaby.common.KBConsts;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.datamodel.KBBaseData;
import com.alvoria.kaixinbaby.datamodel.KBFriendActData;
import com.alvoria.kaixinbaby.datamodel.KBNotifyData;
import com.alvoria.kaixinbaby.datamodel.KBUserData;
import com.alvoria.kaixinbaby.home.KBTreeAdapter;
import com.alvoria.kaixinbaby.home.KBTreeTopView;
import com.alvoria.kaixinbaby.home.KBTreeTopViewClickBaseHandler;
import com.alvoria.kaixinbaby.home.KBTreeView;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.views.base.ActionSheet;
import com.alvoria.kaixinbaby.views.base.KBPtrLayoutFrame;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.ui.KXScrollView;
import com.alvoria.sdk.utils.KXJson;
import com.overtake.base.OTFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Home tab showing the family tree feed. mIsLoading lets only one feed request run at a time. Only
 * a result for the action-data category clears it, or leaving the tab, after which none arrives.
 */
public class KBHomeFragment extends IKFragment implements KXScrollView.OnScrollerListener, KBNotifyData.NotifyDataChangeHandler, KBPtrLayoutFrame.OnRefreshHandler, UserInfoMan.UserInfoObserver, KBFragmentActivity.ITabFragment {

    /**
     * Points to the most recently created instance, set in onCreate, so other code can reach the
     * live home tab.
     */
    public static KBHomeFragment INSTANCE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        INSTANCE = this;
    }

    private KBTreePullFrame mPullFrame;
    private KXScrollView mScroll;
    private KBTreeAdapter mTreeAdapter;
    private KBTreeView mTreeView;
    private KBBaseData mActionData;
    private KBBaseData mUserData;
    private TextView mUnreadMessageNumTextView;

    private boolean mIsLoading;
    /**
     * Passed to every adapter refresh; true while the user has not checked in today, going false
     * after a check-in success or when user data reports a nonzero todayChecked.
     */
    private boolean mIsCheckIn = true;
    /**
     * Set by onTop and cleared by any scroll change; with mIsLoading it decides whether a pull may
     * start a refresh.
     */
    private boolean mIsTop;

    @Override
    public void onTabEnter() {
        // The data objects must be loaded first, because the observer registrations below take
        // their category names from them.
        loadDataCates();
        KXRequestManager.getInstance().registerRequestObserver(this, mActionData.getDataCategory());
        KXRequestManager.getInstance().registerRequestObserver(this, mUserData.getDataCategory());
        KXRequestManager.getInstance().registerRequestObserver(this, "KBUserCheckinData");
        fixTitle();
        refreshData();
    }

    @Override
    public void onTabLeave() {
        if (mActionData == null)
            return;
        KXRequestManager.getInstance().unregisterRequestObserver(this, mActionData.getDataCategory());
        KXRequestManager.getInstance().unregisterRequestObserver(this, mUserData.getDataCategory());
        KXRequestManager.getInstance().unregisterRequestObserver(this, "KBUserCheckinData");
        // After unregistering, no feed result can arrive to clear the flag, so it is reset here;
        // otherwise every later refreshData would be ignored.
        mIsLoading = false;
    }

    @Override
    protected void initialize(ViewGroup contentView) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View realView = inflater.inflate(R.layout.tab_home, null);
        mPullFrame = new KBTreePullFrame(getContext(), realView);
        mPullFrame.setOnRefreshHandler(this);
        // The pull frame is attached before initUI because initUI looks up the scroll and tree
        // views through contentView, which only finds them once realView is inside it.
        contentView.addView(mPullFrame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initUI(inflater, contentView);
        // This handler stays registered until onDetach, alongside the user-info observer added in
        // onAttach.
        KBNotifyData.getInstance().registerHandler(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        UserInfoMan.getInstance().registerObserver(this);
    }

    @Override
    public void onDetach() {
        KBNotifyData.getInstance().unregisterHandler(this);
        UserInfoMan.getInstance().unregisterObserver(this);
        super.onDetach();
    }

    /**
     * Uses the baby's name, falling back to the user's nick name when there is no baby or its name
     * is empty; for example an empty baby name and a nick of "Mia" gives the title "Mia".
     */
    private void fixTitle() {
        KXJson babyJson = KBGlobalVars.getInstance().getBaby();
        KXJson userJson = KBGlobalVars.getInstance().getUser();
        String title = "";
        if (babyJson != null) {
            title = babyJson.getStringForKey("name");
        }
        if (title.length() == 0 && userJson != null) {
            title = userJson.getStringForKey("nick_name");
        }
        setTitle(title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tab_home_container;
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    public void onUgcDeleted(KXJson deletedJson) {
        refreshData();
    }

    public void reloadLeaf(String actuid) {
        mTreeView.reloadLeaf(actuid);
    }

    @Override
    public void onUserInfoUpdate(int notify) {
        switch (notify) {
            case UserInfoMan.USER_INFO_NOTIFY_USER_INFO:
                fixTitle();
                break;
        }
    }

    /**
     * Request type 0 asks for the first page. The user-info request runs alongside it, and its
     * "KBUserData" result recomputes the check-in flag.
     */
    public void refreshData() {
        if (!mIsLoading) {
            mIsLoading = true;
            loadDataCates();
            KXDataTask task = KXDataTask.createTask(mActionData.getDataCategory(), 0, 0L);
            KXRequestManager.getInstance().addTask(task);
            UserInfoMan.getInstance().requestUserInfo();
        }
    }

    /**
     * Request type 1 appends a page; start is the number of items already held, so with 20 loaded
     * it asks from "20" for LIST_NUM_PER_PAGE more.
     */
    private void loadMoreData() {
        if (!mIsLoading && mActionData != null && mActionData.canGetMore()) {
            mIsLoading = true;
            KXDataTask task = KXDataTask.createTask(mActionData.getDataCategory(), 1, 0L);
            task.args.put("start", String.valueOf(mActionData.getKXJsonObject().getJsonForKey("list").count()));
            task.args.put("num", String.valueOf(KBConsts.LIST_NUM_PER_PAGE));
            KXRequestManager.getInstance().addTask(task);
        }
    }

    /**
     * Re-fetched on each refresh and tab entry, so the fragment always works on the instances the
     * data manager currently holds.
     */
    private void loadDataCates() {
        mActionData = (KBBaseData) KXDataManager.getInstance().getDataForCategory("KBActionData");
        mUserData = (KBBaseData) KXDataManager.getInstance().getDataForCategory("KBUserData");
    }

    private void initUI(LayoutInflater inflater, View contentView) {
        mScroll = (KXScrollView) contentView.findViewById(R.id.tree_scroll);
        mScroll.setup();
        mScroll.setOnScrollListener(this);
        mTreeAdapter = new KBTreeAdapter(getContext());
        mTreeView = (KBTreeView) contentView.findViewById(R.id.tree_content);
        mTreeView.setAdapter(mTreeAdapter);
        mTreeView.getTopView().setTreeTopViewClickHandler(new HomeTreeTopViewHandler());

        View.OnClickListener clickLeftListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KBMessagesFragment.show(getContext());
            }
        };
        View.OnClickListener clickRightListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pushFragmentToPushStack(KBSettingFragment.class, null, true);
            }
        };
        setBarButton(clickLeftListener, R.drawable.main_button_message, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeLeft);
        setBarButton(clickRightListener, R.drawable.main_button_setting, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight);
        // The unread badge is a custom title view pinned to the top-right corner of the left
        // message button, inset 10 from the top and from the right.
        mUnreadMessageNumTextView = (TextView) inflater.inflate(R.layout.home_unread_message_num, null);
        RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lyp.setMargins(0, 10, 10, 0);
        lyp.addRule(RelativeLayout.ALIGN_TOP, R.id.bar_button_left);
        lyp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.bar_button_left);
        setCustomTitleView(mUnreadMessageNumTextView, lyp);
        showUnreadMessageNum();
    }

    /**
     * mateInfo and mWaitingValidate are set in showMoonView and read later when the moon avatar is
     * tapped, so a tap always acts on the last drawn state.
     */
    private class HomeTreeTopViewHandler extends KBTreeTopViewClickBaseHandler {
        KXJson mateInfo;
        boolean mWaitingValidate = false;

        @Override
        public void onSunClick(KBAvatarView sunView) {
            pushFragmentToPushStack(KBSetUserInfoFragment.class, null, true);
        }

        /**
         * A nonzero uid means the moon shows a real person: a pending invite opens the invite
         * action sheet, otherwise that person's home page. A zero uid opens the add-family guide.
         */
        @Override
        public void onMoonClick(KBAvatarView mMoonView) {
            KXJson data = mMoonView.userJson;
            if (data.getIntForKey("uid") != 0) {
                if (mWaitingValidate) {
                    showValidate();
                } else {
                    KBUserHomeFragment.show(getContext(), data);
                }
            } else {
                pushFragmentToPushStack(KBGuideAddFamilyFragment.class, null, true);
            }
        }

        private void showValidate() {
            // The sheet needs a live context; after the fragment detaches, getContext returns null
            // and nothing is shown.
            if (getContext() != null) {
                ActionSheet actionSheet = new ActionSheet(getContext());
                actionSheet.addAction(getString(R.string.cancel_family_invite), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The user info is requested again whether or not the cancel succeeded, so
                        // the tree top redraws from the server's current family state.
                        KBFriendActData.cancelFamilyRequest(mateInfo.getStringForKey("uid"), new AfterRequestHandler() {
                            @Override
                            public void afterRequest(Boolean success, KXJson extInfo) {
                                // 手动刷一次家庭成员状态
                                UserInfoMan.getInstance().requestUserInfo();
                            }
                        });
                    }
                });
                actionSheet.addAction(getString(R.string.resend_family_invite), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        KBFriendActData.becomeFamily(mateInfo.getStringForKey("uid"), new AfterRequestHandler() {
                            @Override
                            public void afterRequest(Boolean success, KXJson extInfo) {
                                // Shown only while still attached, and only for a sent invite: a
                                // positive errno is a refusal.
                                if (getContext() != null && success && extInfo.getJsonForKey("data").getIntForKey("errno") <= 0)
                                    getContext().showToast(getString(R.string.request_sended));
                            }
                        });
                    }
                });
                actionSheet.show();
            }
        }

        @Override
        public void onChildClick(KBAvatarView mChildView) {
            pushFragmentToPushStack(KBSetBabyInfoFragment.class, null, true);
        }

        @Override
        public void showMoonView(KBTreeTopView view, KBAvatarView mMoonView, KXJson userJson) {
            // Chooses the moon avatar in order: a confirmed parent first, then a pending mate
            // invite, then a placeholder.
            KXJson parentInfo = userJson.getJsonForKey("parents").getJsonForIndex(0);
            mateInfo = userJson.getJsonForKey("mateinfo");
            // Reset before each draw so a pending state from an earlier draw cannot survive once
            // the partner is confirmed or gone.
            mWaitingValidate = false;
            if (parentInfo != null && parentInfo.json != null && parentInfo.count() != 0) {
                    view.findViewById(R.id.iv_wait_validation).setVisibility(View.GONE);
                    mMoonView.userJson = parentInfo;
                    mMoonView.setUser(parentInfo.getIntForKey("gender"),
                            KXImageManager.getUrlFit(parentInfo.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(60)), KBAvatarView.AvatarType.Circle);
            } else if (mateInfo != null && mateInfo.json != null && mateInfo.count() != 0) {
                        // The pending invite is shown with the wait-validation mark, and the flag
                        // routes a later tap to showValidate.
                        mWaitingValidate = true;
                    view.findViewById(R.id.iv_wait_validation).setVisibility(View.VISIBLE);
                        mMoonView.userJson = mateInfo;
                        mMoonView.setUser(mateInfo.getIntForKey("gender"),
                                KXImageManager.getUrlFit(mateInfo.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(60)), KBAvatarView.AvatarType.Circle);
            } else {
                KBConsts.Gender gender = view.getSunView().getGender();
                // The placeholder takes the gender opposite to the sun avatar's, e.g. a Male sun
                // gives a Female moon, stored as the enum's ordinal string.
                gender = gender == KBConsts.Gender.Male ? KBConsts.Gender.Female : KBConsts.Gender.Male;

                KXJson placeholderJson = KXJson.createJson(new HashMap<String, Object>());
                placeholderJson.putForKey("gender", String.valueOf(gender.ordinal()));

                view.findViewById(R.id.iv_wait_validation).setVisibility(View.GONE);
                mMoonView.userJson = placeholderJson;
                mMoonView.setUser(placeholderJson.getIntForKey("gender"),
                        KXImageManager.getUrlFit(placeholderJson.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(60)), KBAvatarView.AvatarType.Circle);
            }
        }
    }

    /**
     * Puts the new item at index 0 of the cached list so it appears first, then scrolls to the top
     * and redraws from that same list.
     */
    public void onNewUgc(HashMap<String, Object> ugcData) {
        KXJson listJson = mActionData.getKXJsonObject().getJsonForKey("list");
        ((ArrayList<Object>) listJson.json).add(0, ugcData);
        mScroll.smoothScrollTo(0, 0);
        mTreeAdapter.refresh(mActionData.getKXJsonObjectForDataId(0L).getJsonForKey("list"), mIsCheckIn);
    }

    @Override
    public void onBottom() {
        loadMoreData();
    }

    @Override
    public void onTop() {
        mIsTop = true;
    }

    @Override
    public void onScrollChanged(KXScrollView scrollView, int x, int y, int oldx, int oldy) {
        mIsTop = false;
        // Clears mIsTop on any movement, so pulling is blocked until the scroll view reports the
        // top again.
        mTreeView.onScroll(x, y, oldx, oldy);
    }

    private class KBTreePullFrame extends KBPtrLayoutFrame {

        public KBTreePullFrame(Context context, View contentView) {
            super(context, contentView);
        }

        @Override
        protected Boolean contentIsEmptyOrFirstChildInView() {
            // A pull may begin only at the top of the tree and while no feed request is running,
            // which keeps refreshes from overlapping.
            return mIsTop && !mIsLoading;
        }

        @Override
        protected Boolean contentItemIsLongPressing() {
            return false;
        }
    }

    @Override
    public void requestSuccessForTask(KXDataTask task) {
        if (task.dataCategory.equals("KBUserCheckinData")) {
            // A successful check-in turns off the check-in prompt and redraws the current list
            // without fetching it again.
            mIsCheckIn = false;
            mTreeAdapter.refresh(mActionData.getKXJsonObjectForDataId(0L).getJsonForKey("list"), mIsCheckIn);
        } else if (task.dataCategory.equals(mActionData.getDataCategory())) {
            // todayChecked of 0 means not yet checked in, so the prompt stays on.
            mIsCheckIn = ((KBUserData) mUserData).getInfoJson().getJsonForKey("user").getIntForKey("todayChecked") == 0;
            // A first-page result replaces the tree and scrolls to the top; a later page is
            // appended through loadMore.
            if (task.dataRequestType == 0) {
                mScroll.smoothScrollTo(0, 0);
                mTreeAdapter.refresh(mActionData.getKXJsonObjectForDataId(0L).getJsonForKey("list"), mIsCheckIn);
            } else {
                mTreeAdapter.loadMore(mActionData.getKXJsonObjectForDataId(0L).getJsonForKey("list"));
            }
            // Releases the single-request lock and ends the pull animation for both first-page and
            // appended results.
            mIsLoading = false;
            mPullFrame.onRefreshComplete();
        } else if (task.dataCategory.equals("KBUserData")) {
            mIsCheckIn = ((KBUserData) mUserData).getInfoJson().getJsonForKey("user").getIntForKey("todayChecked") == 0;
            mTreeAdapter.refresh(mActionData.getKXJsonObjectForDataId(0L).getJsonForKey("list"), mIsCheckIn);
        }
    }

    /**
     * Only feed failures matter here. A failed first page redraws whatever list is cached; a
     * failed extra page just releases the lock so scrolling can retry.
     */
    @Override
    public void requestFailedForTask(KXDataTask task, Throwable e) {
        if (task.dataCategory.equals(mActionData.getDataCategory())) {
            if (task.dataRequestType == 0) {
                mScroll.smoothScrollTo(0, 0);
                mTreeAdapter.refresh(mActionData.getKXJsonObjectForDataId(0L).getJsonForKey("list"), mIsCheckIn);
            }
            mIsLoading = false;
            mPullFrame.onRefreshComplete();
        }
    }

    @Override
    public void onNotifyDataChange(KXJson notifyData) {
        showUnreadMessageNum();
    }

    /**
     * Hides the badge when the "unread" count is the string "0" and otherwise shows the count as
     * sent.
     */
    private void showUnreadMessageNum() {
        String unreadMessageNum = KBNotifyData.getInstance().getNotifyNum("unread");
        if (unreadMessageNum.equals("0")) {
            mUnreadMessageNumTextView.setVisibility(View.GONE);
        } else {
            mUnreadMessageNumTextView.setVisibility(View.VISIBLE);
            mUnreadMessageNumTextView.setText(unreadMessageNum);
        }
    }
}
