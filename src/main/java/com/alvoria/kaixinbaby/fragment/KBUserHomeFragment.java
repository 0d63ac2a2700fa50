/*
 * Shows a user's home page as a pull-to-refresh tree whose items come from the "KBUserActionData"
 * category and whose top view shows the user's avatars. Either show method wraps a ready user JSON
 * or a bare uid. initialize then requests the profile, and when no JSON was passed it waits for
 * that reply before calling showContent. showContent wires the scroll view, adapter and bar
 * button, then starts the first refresh. refresh and loadMore queue tasks on the request manager,
 * and mIsLoading, which the pull frame also reads, blocks new tasks until a success or failure
 * callback clears it.
 */
package com.alvoria.kaixinbaby.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.bizman.FriendTipMan;
import com.alvoria.kaixinbaby.bizman.UserInfoMan;
import com.alvoria.kaixinbaby.common.KBConsts;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.datamodel.KBBaseData;
import com.alvoria.kaixinbaby.datamodel.KBUserData;
import com.alvoria.kaixinbaby.home.KBTreeAdapter;
import com.alvoria.kaixinbaby.home.KBTreeTopView;
import com.alvoria.kaixinbaby.home.KBTreeTopViewClickBaseHandler;
import com.alvoria.kaixinbaby.home.KBUserTreeView;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.views.base.KBPtrLayoutFrame;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.ui.KXScrollView;
import com.alvoria.sdk.utils.KXJson;
import com.overtake.base.OTFragment;
import com.overtake.base.OTFragmentActivity;

public class KBUserHomeFragment extends IKFragment
        implements KXScrollView.OnScrollerListener,
        UserInfoMan.UserInfoObserver, KBPtrLayoutFrame.OnRefreshHandler {

    /**
     * Shared data object looked up in onAttach; its category is the one given to tasks by refresh
     * and loadMore and the one the request callbacks match replies against.
     */
    private KBBaseData mUserActionData;
    private KBBaseData mUserData;
    private KBTreeAdapter mTreeAdapter;
    private KXScrollView mScroll;
    private KBUserTreeView mTreeView;
    private KBUserTreePullFrame pullFrame;

    /**
     * True from the moment a refresh or load-more task is queued until a callback for the action
     * category arrives; while true both loaders return at once and the pull frame refuses a pull.
     */
    private boolean mIsLoading;
    /**
     * Set by onTop and cleared by every scroll change, so it is true only while the top has been
     * reported with no movement since.
     */
    private boolean mIsTop;

    private InnerUserDataWrapper mUserDataWrapper;
    private RelativeLayout friendTipLayout;

    /**
     * Set in onCreate and set back to null in onDestroy; with two live instances, destroying
     * either one clears it.
     */
    public static KBUserHomeFragment INSTANCE = null;

    /**
     * With JSON at hand, initialize can draw content at once and only refreshes the profile in the
     * background.
     */
    public static void show(Context context, KXJson userJson) {
        InnerUserDataWrapper userDataWrapper = new InnerUserDataWrapper(userJson);
        ((OTFragmentActivity) context).pushFragmentToPushStack(KBUserHomeFragment.class, userDataWrapper, false);
    }

    /**
     * With only a uid, content is drawn after the profile request for that uid succeeds.
     */
    public static void show(Context context, String uid) {
        InnerUserDataWrapper userDataWrapper = new InnerUserDataWrapper(uid);
        ((OTFragmentActivity) context).pushFragmentToPushStack(KBUserHomeFragment.class, userDataWrapper, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        INSTANCE = this;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.user_home_container;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mUserActionData = (KBBaseData) KXDataManager.getInstance().getDataForCategory("KBUserActionData");
        mUserData = (KBBaseData) KXDataManager.getInstance().getDataForCategory("KBUserData");

        // Registering for both categories routes their replies to requestSuccessForTask and
        // requestFailedForTask; the UserInfoMan registration delivers onUserInfoUpdate.
        KXRequestManager.getInstance().registerRequestObserver(this, mUserActionData.getDataCategory());
        KXRequestManager.getInstance().registerRequestObserver(this, mUserData.getDataCategory());

        UserInfoMan.getInstance().registerObserver(this);
    }

    @Override
    public void onDestroy() {
        INSTANCE = null;
        // Undoes the UserInfoMan registration made in onAttach; FriendTipMan is cleared because
        // showTip may have used it for this page.
        UserInfoMan.getInstance().unregisterObserver(this);
        FriendTipMan.getInstance().clear();
        super.onDestroy();
    }

    /**
     * A call while any load is pending is dropped rather than queued, so a pull during a load-more
     * does nothing.
     */
    private void refresh() {
        if (mIsLoading) {
            return;
        }
        mIsLoading = true;

        // request type 0: refresh
        KXDataTask task = KXDataTask.createTask(mUserActionData.getDataCategory(), 0, 0L);
        KXRequestManager.getInstance().addTask(task);
    }

    private void loadMore() {
        // Also skipped when the data reports that no further page exists.
        if (mIsLoading || !mUserActionData.canGetMore()) {
            return;
        }
        mIsLoading = true;

        // request type 1: load more
        KXDataTask task = KXDataTask.createTask(mUserActionData.getDataCategory(), 1, 0L);
        // start is the count of items already in the list, so with 20 items held the next page is
        // requested from index 20, LIST_NUM_PER_PAGE items long.
        task.args.put("start", String.valueOf(mUserActionData.getKXJsonObject().getJsonForKey("list").count()));
        task.args.put("num", String.valueOf(KBConsts.LIST_NUM_PER_PAGE));
        KXRequestManager.getInstance().addTask(task);
    }

    @Override
    protected void initialize(ViewGroup viewGroup) {
        // mDataIn is the wrapper that show passed to pushFragmentToPushStack, so the cast relies
        // on one of the two show methods having opened this fragment.
        mUserDataWrapper = (InnerUserDataWrapper) mDataIn;

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.user_home_fragment, null);
        // The pull frame wraps the inflated content and calls onRefresh when pulled; the inner
        // views are looked up only after the frame is in the container.
        pullFrame = new KBUserTreePullFrame(getContext(), contentView);
        pullFrame.setOnRefreshHandler(this);
        viewGroup.addView(pullFrame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mScroll = (KXScrollView) viewGroup.findViewById(R.id.tree_scroll);
        mTreeView = (KBUserTreeView) viewGroup.findViewById(R.id.tree_content);
        friendTipLayout = (RelativeLayout) viewGroup.findViewById(R.id.friend_tip);

        // Without JSON the profile reply triggers showContent; with JSON the content is drawn now,
        // that JSON becomes the current user, and the reply only updates the stored JSON and the
        // tip.
        if (!mUserDataWrapper.hasPreData()) {
            requestUserProfile(mUserDataWrapper.getUid(), true);
        } else {
            requestUserProfile(mUserDataWrapper.getUserJson().getStringForKey("uid"), false);

            KBGlobalVars.getInstance().setCurrentUser(mUserDataWrapper.getUserJson());
            showContent();
        }
    }

    /**
     * On failure nothing happens, so a page opened by uid stays empty; on success data.user
     * replaces the wrapper's JSON, data becomes the current package, and data.relation goes to
     * showTip.
     */
    private void requestUserProfile(String uid, final boolean shouldShow) {
        KBUserData.userProfile(uid, new AfterRequestHandler() {
            @Override
            public void afterRequest(Boolean ret, KXJson jsonData) {
                if (!ret) {
                    return;
                }
                mUserDataWrapper.setUserJson(jsonData.getJsonForKey("data").getJsonForKey("user"));
                KBGlobalVars.getInstance().setCurrentPackage(jsonData.getJsonForKey("data"));
                if (shouldShow) {
                    showContent();
                }
                showTip(jsonData.getJsonForKey("data").getIntForKey("relation"));
            }
        });
    }

    private void showTip(int relation) {
        KXJson userJson = mUserDataWrapper.getUserJson();
        // Skipped when the tip layout is missing or the user JSON is null or empty.
        if (friendTipLayout != null && userJson != null && userJson.count() > 0) {
            FriendTipMan.getInstance().show(friendTipLayout, relation, userJson.getStringForKey("uid"));
        }
    }

    /**
     * Builds the adapter that the request callbacks and onScrollChanged use; refresh is called
     * last so the adapter exists before any reply for the action list.
     */
    private void showContent() {
        mScroll.setup();
        mScroll.setOnScrollListener(this);

        mTreeAdapter = new KBTreeAdapter(getContext());
        mTreeView.setAdapter(mTreeAdapter);

        mTreeView.getTopView().setTreeTopViewClickHandler(new UserHomeTreeTopViewHandler());

        enableDefaultBackStackButton();
        setBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the uid at click time, so it reflects the JSON stored by the latest
                // profile reply.
                KBFriendOthersFriendFragment.show(getContext(), mUserDataWrapper.getUserJson().getStringForKey("uid"));
            }
        }, R.drawable.btn_friend, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight);

        refresh();
    }

    @Override
    public void onBottom() {
        loadMore();
    }

    @Override
    public void onTop() {
        mIsTop = true;
    }

    /**
     * Any movement clears mIsTop, so a pull is allowed again only after onTop; offsets reach the
     * tree view only once showContent has created the adapter.
     */
    @Override
    public void onScrollChanged(KXScrollView v, int scrollX, int scrollY, int oldX, int oldY) {
        mIsTop = false;
        if (mTreeAdapter != null) {
            mTreeView.onScroll(scrollX, scrollY, oldX, oldY);
        }
    }

    /**
     * A type 0 reply scrolls to the top and replaces the adapter's list; any other type appends
     * through the adapter's loadMore. Both read the list stored under data id 0, the id the tasks
     * were created with, and replies for the user category are ignored.
     */
    @Override
    public void requestSuccessForTask(KXDataTask task) {
        if (task.dataCategory == mUserActionData.getDataCategory()) {
            if (task.dataRequestType == 0) {
                mScroll.smoothScrollTo(0, 0);
                mTreeAdapter.refresh(mUserActionData.getKXJsonObjectForDataId(0L).getJsonForKey("list"), false);
            } else {
                mTreeAdapter.loadMore(mUserActionData.getKXJsonObjectForDataId(0L).getJsonForKey("list"));
            }
            mIsLoading = false;
        }
    }

    /**
     * For either request type the view scrolls to the top and the adapter reloads whatever list is
     * currently stored, then loading is unblocked.
     */
    @Override
    public void requestFailedForTask(KXDataTask task, Throwable e) {
        if (task.dataCategory == mUserActionData.getDataCategory()) {
            mScroll.smoothScrollTo(0, 0);

            mTreeAdapter.refresh(mUserActionData.getKXJsonObjectForDataId(0L).getJsonForKey("list"), false);

            mIsLoading = false;
        }
    }

    @Override
    public void onUserInfoUpdate(int type) {
        if (type == UserInfoMan.USER_INFO_NOTIFY_USER_PROFILE) {
            fixTitle();
        }
    }

    /**
     * Uses the current baby's name, falls back to the current user's nick_name when there is no
     * baby or the name is empty, and otherwise leaves the title empty.
     */
    private void fixTitle() {
        KXJson babyJson = KBGlobalVars.getInstance().getCurrentBaby();
        KXJson loginJson = KBGlobalVars.getInstance().getCurrentUser();
        String title = "";

        if (babyJson != null) {
            title = babyJson.getStringForKey("name");
        }

        if (title.length() == 0 && loginJson != null) {
            title = loginJson.getStringForKey("nick_name");
        }
        setTitle(title);
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * A pull may start only when the scroll view is at its top and no load is pending; long
     * presses never block it.
     */
    private class KBUserTreePullFrame extends KBPtrLayoutFrame {

        public KBUserTreePullFrame(Context context, View contentView) {
            super(context, contentView);
        }

        @Override
        protected Boolean contentIsEmptyOrFirstChildInView() {
            return mIsTop && !mIsLoading;
        }

        @Override
        protected Boolean contentItemIsLongPressing() {
            return false;
        }
    }

    /**
     * Sun and moon avatars open the profile held on the clicked view; the child avatar opens the
     * current user's profile, and only when a non-empty current baby is set.
     */
    private class UserHomeTreeTopViewHandler extends KBTreeTopViewClickBaseHandler {

        @Override
        public void onSunClick(KBAvatarView sunView) {
            KBProfileFragment.show(getContext(), sunView.userJson);
        }

        @Override
        public void onMoonClick(KBAvatarView moonView) {
            KBProfileFragment.show(getContext(), moonView.userJson);
        }

        @Override
        public void onChildClick(KBAvatarView childView) {
            KXJson childJson = KBGlobalVars.getInstance().getCurrentBaby();
            if (childJson != null && childJson.count() > 0) {
                KBProfileFragment.show(getContext(), KBGlobalVars.getInstance().getCurrentUser());
            }
        }

        @Override
        public void showMoonView(KBTreeTopView mTopView, KBAvatarView mMoonView, KXJson userJson) {
            // Takes the first parents entry and always hides the wait-validation icon; when that
            // entry is empty the moon avatar is made invisible, keeping its space, otherwise it
            // shows gender and the logo URL fitted with size 200 as a circle.
            KXJson moonJson = userJson.getJsonForKey("parents").getJsonForIndex(0);
            mTopView.findViewById(R.id.iv_wait_validation).setVisibility(View.GONE);
            if (moonJson != null && moonJson.json != null && moonJson.count() != 0) {
                mMoonView.userJson = moonJson;
                mMoonView.setUser(moonJson.getIntForKey("gender"),
                        KXImageManager.getUrlFit(moonJson.getStringForKey("logo"), 200),
                        KBAvatarView.AvatarType.Circle);
            } else {
                mTopView.findViewById(R.id.head_moon).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Holds either the JSON or the uid, depending on the constructor, and leaves the other null;
     * one built from empty JSON reports no pre-data and returns a null uid.
     */
    private static class InnerUserDataWrapper {
        private KXJson mUserJson;
        private String mUid;

        public InnerUserDataWrapper(KXJson userJson) {
            mUserJson = userJson;
        }

        public InnerUserDataWrapper(String userId) {
            mUid = userId;
        }

        public String getUid() {
            return mUid;
        }

        public boolean hasPreData() {
            // True only for a non-null wrapper around a non-null object with at least one entry.
            return mUserJson != null && mUserJson.json != null && mUserJson.count() > 0;
        }

        public KXJson getUserJson() {
            return mUserJson;
        }

        public void setUserJson(KXJson userJson) {
            this.mUserJson = userJson;
        }
    }
}
