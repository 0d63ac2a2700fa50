/*
 * Shows a screen for finding new friends: a header with entries that open the search and
 * social-network screens, plus a list of recommended users fetched through a KBListViewManager.
 * initialize builds the header and the manager, and loadData clears the rows and asks for the
 * latest page; it runs on every onStart and when the header's change button is tapped. The nested
 * ViewController tells the manager how to wrap each JSON item and which holder draws it. Each
 * holder reads and writes request flags on its wrapper, so a pending or finished friend request
 * stays attached to its row when the holder is rebound, and destroying the fragment detaches the
 * manager's observer.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.customview.KBLoadingProgressBar;
import com.alvoria.kaixinbaby.datamodel.KBFriendActData;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.util.KBViewUtils;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.views.list.KBListViewContainer;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.utils.KXJson;

public class KBFriendAddFriend extends IKFragment {

    /**
     * Container whose inner ListView receives the header and serves as the list the manager fills.
     */
    private KBListViewContainer mListView;
    /**
     * Created at the end of initialize; loadData, the delete handler and onDestroy all go through
     * it, so initialize must run before any of them.
     */
    private KBListViewManager mListViewManager;
    
    @Override
    protected int getLayoutId() {
        return R.layout.friend_add_friend_fragment;
    }

    @Override
    protected void initialize(ViewGroup viewGroup) {
        // Stretches the root to fill its FrameLayout parent in both directions.
        FrameLayout.LayoutParams lyp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewGroup.setLayoutParams(lyp);
        setTitle(getContext().getString(R.string.friend_add_friend));
        KBViewUtils.capatureTouchEvent(viewGroup);
        enableDefaultBackStackButton();
        
        // The header is inflated with no parent, so it takes its size from the list it is added to
        // below.
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.friend_add_friend_header, null);
        headerView.findViewById(R.id.ly_friend_add_friend_menu_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                pushFragmentToPushStack(KBFriendAddBySearch.class, null, true);
            }
        });
        headerView.findViewById(R.id.ly_friend_add_friend_menu_sns).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                pushFragmentToPushStack(KBFriendAddBySns.class, null, true);
            }
        });
        // Reloading replaces the current recommendations instead of appending to them, because
        // loadData clears the rows first.
        headerView.findViewById(R.id.friend_recommened_list_change_list_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        
        mListView = (KBListViewContainer) viewGroup.findViewById(R.id.ly_friend_add_friend_list_view);
        // The header is added before the manager is built on the same container, so the
        // recommendations appear below the menu entries.
        mListView.getListView().addHeaderView(headerView);
        
        ViewController controller = new ViewController();
        // The manager is given the container, a data class name, the recommendation data id and
        // the controller that supplies wrappers and holders.
        mListViewManager = new KBListViewManager(mListView, "KBFriendCommonListData", DataIdType.Friend_Recommened, controller);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        loadData();
    }
    
    private void loadData() {
        // Clearing first drops stale rows together with their request flags, since those flags
        // live only in the wrappers.
        mListViewManager.clearData();
        mListViewManager.requestLatestData();
    }
    
    @Override
    public void onDestroy() {
        // Detaching the observer before super.onDestroy stops the manager from delivering results
        // to a fragment that is being torn down.
        mListViewManager.clearObserver();
        
        super.onDestroy();
    }
    
    private class ViewController implements ObjectListViewController<KXJson> {

        @Override
        public void onRequestData(KBListDataProvider.RequestType mRequestType) {
            
        }

        @Override
        public void onRequestDataSucc() {
            
        }

        @Override
        public KBListViewItemViewHolderBase<?> createItemHolder() {
            return new RecommenedFriendItemHolder();
        }

        @Override
        public KBListViewItemDataWrapperBase createItemWrapper(int index, KXJson data) {
            return new RecommenedFriemItemWrapper(index, data);
        }
        
        /**
         * Caches the display strings taken from the raw item and holds the two flags that drive
         * the right side of a row.
         */
        private class RecommenedFriemItemWrapper extends KBListViewItemDataWrapperBase<KXJson> {

            public String nickName;
            public String description;
            /**
             * Set once a friend request has succeeded; the row then shows the requested tip
             * instead of the buttons.
             */
            public boolean requested = false;
            /**
             * True while a friend request is in flight, and it takes priority over requested in
             * processRightView.
             */
            public boolean isRequesting = false;

            public RecommenedFriemItemWrapper(int index, KXJson data) {
                super(index, data);
            }

            @Override
            public void preProcess() {
                nickName = getRawData().getStringForKey("nick_name");
                description = getRawData().getStringForKey("description");
            }
            
        }

        private class RecommenedFriendItemHolder extends KBListViewItemViewHolderBase<RecommenedFriemItemWrapper> {
            
            private KBAvatarView avatarView;
            private TextView nickNameTextView;
            private TextView babyDesTextView;
            private KBLoadingProgressBar progressBar;
            private Button requestButton;
            private Button deleteButton;
            private View requeustedTip;
            
            @Override
            public View createView(LayoutInflater inflater, RecommenedFriemItemWrapper data) {
                // Both click listeners are attached once per view and read the holder's current
                // wrapper at click time, so they act on whatever row the holder is bound to.
                View view = inflater.inflate(R.layout.friend_add_friend_recommened_list_item, null);
                avatarView = (KBAvatarView) view.findViewById(R.id.logo_friend_recommened_list);
                nickNameTextView = (TextView) view.findViewById(R.id.tv_friend_recommended_list_nick_name);
                babyDesTextView = (TextView) view.findViewById(R.id.tv_friend_recommended_list_baby_des);
                progressBar = (KBLoadingProgressBar) view.findViewById(R.id.loading_friend_recommened_list);
                requestButton = (Button) view.findViewById(R.id.btn_friend_recommened_list_add_friend);
                deleteButton = (Button) view.findViewById(R.id.btn_friend_recommened_list_delete_recommened);
                requeustedTip = view.findViewById(R.id.iv_friend_recommened_list_requested);
                
                requestButton.setOnClickListener(requestHandler);
                deleteButton.setOnClickListener(deleteRequestHandler);
                
                return view;
            }
            
            private View.OnClickListener requestHandler = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wrapper is captured because the holder can be rebound to a different row
                    // before the request returns.
                    final RecommenedFriemItemWrapper wrapper = mHoldingItemWrapper;
                    // Marking the request as running and redrawing at once swaps the buttons for
                    // the progress bar, so the same row cannot be clicked a second time.
                    wrapper.isRequesting = true;
                    
                    processRightView();
                    
                    KBFriendActData.requestFriend(wrapper.getRawData().getStringForKey("uid"), new AfterRequestHandler() {
                        @Override
                        public void afterRequest(Boolean succeed, KXJson retRawData) {
                            // Both flags are updated together so the row moves straight to the
                            // requested tip on success, or back to the add button on failure.
                            wrapper.isRequesting = false;
                            wrapper.requested = Boolean.TRUE.equals(succeed);
                            
                            // Redraws only if this holder still shows the same row; otherwise the
                            // flags wait on the wrapper and are applied when it is bound again
                            // through showHoldingItemWrapper.
                            if (mHoldingItemWrapper == wrapper) {
                                processRightView();
                            }
                        }
                    });
                }
            };
            
            private View.OnClickListener deleteRequestHandler = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is removed from the list first, and the ignore call gets no handler,
                    // so nothing here restores the row if that call fails.
                    mListViewManager.removeItem(mHoldingItemWrapper);
                    
                    KBFriendActData.ignoreRecommend(mHoldingItemWrapper.getRawData().getStringForKey("uid"), null);
                }
            };

            @Override
            public void showHoldingItemWrapper() {
                // The avatar keeps the whole user JSON and gets an image URL fitted to 36 dp,
                // scaled to screen pixels.
                KXJson senderInfo = mHoldingItemWrapper.getRawData();
                avatarView.userJson = senderInfo;
                avatarView.setUser(senderInfo.getIntForKey("gender"), KXImageManager.getUrlFit(senderInfo.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(36)), KBAvatarView.AvatarType.RoundRect);
                
                nickNameTextView.setText(mHoldingItemWrapper.nickName);
                babyDesTextView.setText(mHoldingItemWrapper.description);
                
                // Each bind sets the progress bar, tip and both buttons, so nothing left from the
                // previous wrapper on this holder remains visible.
                processRightView();
            }
            
            /**
             * Chooses one of three states: requesting shows only the progress bar, requested shows
             * only the tip, and otherwise both buttons show.
             */
            private void processRightView() {
                if (mHoldingItemWrapper.isRequesting) {
                    progressBar.setVisibility(View.VISIBLE);
                    requeustedTip.setVisibility(View.GONE);
                    requestButton.setVisibility(View.GONE);
                    // INVISIBLE rather than GONE keeps the delete button's space, so the row
                    // layout does not shift while the progress bar is showing.
                    deleteButton.setVisibility(View.INVISIBLE); 
                } else {
                    progressBar.setVisibility(View.GONE);
                    
                    if (mHoldingItemWrapper.requested) {
                        requeustedTip.setVisibility(View.VISIBLE);
                        requestButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE); 
                    } else {
                        requeustedTip.setVisibility(View.GONE);
                        requestButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.VISIBLE); 
                    } 
                }
            }
        }
    }
}
