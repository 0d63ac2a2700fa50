/*
 * Builds a friend-list tab: a pull-to-refresh list with a pinned section header, plus a letter
 * index bar along its right edge, filled by a list manager under the data category
 * "KBFriendFriendListData". A single inner controller acts as the item-click listener, the wrapper
 * and holder factory, the data-request callback, the pinned-header controller and the letter
 * listener, so every callback works on the same tab fields. Each raw JSON row is wrapped in
 * FriendListItemWrapper, whose preProcess sorts it by position and "cate" into the trailing count
 * row, the friend-request tip row or a normal friend row. The view holder reads those flags to
 * show or hide parts of one shared row layout. Section titles and separator lines are worked out
 * by comparing a row's cate with its neighbours, fetched back through the manager.
 */
package com.alvoria.kaixinbaby.friend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.datamodel.KBFriendFriendListData;
import com.alvoria.kaixinbaby.fragment.KBFriendFragment;
import com.alvoria.kaixinbaby.fragment.KBFriendReceivedRequest;
import com.alvoria.kaixinbaby.fragment.KBUserHomeFragment;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.views.base.IndexSelector;
import com.alvoria.kaixinbaby.views.list.KBPinnedHeaderListView;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.LogUtil;
import com.alvoria.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class KBTabContentFriendList extends KBTabContentFriendBase {

    /**
     * These fields are only assigned in createContentView, so onShow, onClear and doRefresh depend
     * on it having run first.
     */
    private KBFriendListViewManager mFriendListViewManager;
    private KBPtrListViewHolder mPrtListViewContainer;
    private IndexSelector mIndexSelector;
    
    /**
     * Inflated once and shared: createHeader hands out this same view, and showPinnedHeader
     * rewrites its text view for whatever row is at the top.
     */
    private ViewGroup mListViewHeader;
    private TextView mListViewHeaderTextView;

    public KBTabContentFriendList(Context context) {
        super(context);
    }
    
    @Override
    public void onShow() {
        // Showing the tab reloads the whole list, the same path as a pull-to-refresh.
        mFriendListViewManager.loadContent();
    }
    
    @Override
    public void onClear() {
        // Clearing the tab only detaches the manager's observer; the loaded rows and the index bar
        // are left as they are.
        mFriendListViewManager.clearObserver();
    }

    @Override
    protected void doRefresh() {
        mFriendListViewManager.loadContent();
    }
    
    @Override
    protected View createContentView(Context context) {
        // One controller instance is passed to the index bar, the list manager, the pinned header
        // and the click listener below, so they all share this tab's state.
        FriendListViewController controller = new FriendListViewController();

        // index select
        RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams((int)context.getResources().getDimension(R.dimen.index_bar_width), RelativeLayout.LayoutParams.MATCH_PARENT);
        lyp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lyp.setMargins(0, 0, 0, 30);
        
        mIndexSelector = new IndexSelector(context);
        mIndexSelector.setLayoutParams(lyp);
        // Focus is turned off in both modes, so touching the bar does not move focus away from the
        // list.
        mIndexSelector.setFocusable(false);
        mIndexSelector.setFocusableInTouchMode(false);
        mIndexSelector.setOnTouchingLetterChangedListener(controller);        

        // ptr listview
        mPrtListViewContainer = new KBPtrListViewHolder(context, true);
        // The category string must match the one onRequestDataSucc reads back from KXDataManager;
        // the controller supplies the row wrappers, the view holders and the load callbacks.
        mFriendListViewManager = new KBFriendListViewManager(mPrtListViewContainer, "KBFriendFriendListData", DataIdType.Friend_IndexByPinyin, controller);
        
        // header
        mListViewHeader = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.friend_friend_list_listview_item_header, mPrtListViewContainer.getContentView(), false);
        mListViewHeaderTextView = (TextView)mListViewHeader.findViewById(R.id.tv_friend_list_pinned_header);
        
        mPrtListViewContainer.getListViewContainer().setPinnedHeaderListViewController(controller);
        mPrtListViewContainer.getListViewContainer().getListView().setOnItemClickListener(controller);
        mPrtListViewContainer.getListViewContainer().setListViewPinnedHeader(mListViewHeader);
        
        // Paging is switched off: there is no auto load-more and no footer, and onRequestDataSucc
        // hides the footer again after every load.
        mPrtListViewContainer.getListViewContainer().setAutoLoadMore(false);
        mPrtListViewContainer.getListViewContainer().hideFooterView();

        // layout
        RelativeLayout layout = new RelativeLayout(context);
        layout.addView(mPrtListViewContainer.getContentView());
        layout.addView(mIndexSelector);
        return layout;
    }
    
    protected class FriendListViewController implements AdapterView.OnItemClickListener, ObjectListViewController<KXJson>, KBPinnedHeaderListView.PinnedHeaderListViewController, IndexSelector.OnTouchingLetterChangedListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only clicks with a non-negative id are handled; for those the row's tag is taken to
            // be a FriendListItemViewHolder.
            if (id >= 0) {
                FriendListItemViewHolder itemViewHolder = (FriendListItemViewHolder) view.getTag();
                FriendListItemWrapper itemDataWrapper = itemViewHolder.getHoldingItemWrapper();
                // The trailing count row ignores clicks; the request tip row opens the
                // received-requests screen, and a friend row opens that user's home page with the
                // raw row JSON.
                if (itemDataWrapper != null && !itemDataWrapper.isLastItem) {
                    if (itemDataWrapper.isRequestTipItem) {
                        KBFriendFragment.instance.pushFragmentToPushStack(KBFriendReceivedRequest.class, null, true);
                    } else {
                        // The badge is cleared and the row redrawn before leaving, so the row no
                        // longer shows a new-action count when the user comes back.
                        itemDataWrapper.clearNewActionNum();
                        itemViewHolder.showHoldingItemWrapper();
                        KBUserHomeFragment.show(getContext(), itemDataWrapper.getRawData());
                    }
                }
            }
        }
        
        @Override
        public void onTouchingLetterChanged(String letter) {
            // A linear scan finds the first row whose cate equals the touched letter. If no row
            // matches, position stays 0 and the list jumps to the top, e.g. touching "Q" with no
            // "Q" section.
            int position = 0;
            int len = mFriendListViewManager.getCount();
            for (int i = 0; i < len; ++i) {
                if (getItem(i).getCate().equals(letter)) {
                    position = i;
                    break;
                }
            }
            mPrtListViewContainer.getListViewContainer().getListView().setSelection(position);
        }

        @Override
        public KBListViewItemDataWrapperBase createItemWrapper(int position, KXJson rawData) {
            return new FriendListItemWrapper(position, rawData);
        }

        @Override
        public KBListViewItemViewHolderBase<?> createItemHolder() {
            return new FriendListItemViewHolder();
        }

        @Override
        public void onRequestData(KBListDataProvider.RequestType requestType) {
            // Every request type is routed to the base class's refresh event, so a load-more
            // request is handled the same way as a refresh.
            sendDoRefreshEvent();
        }

        @Override
        public void onRequestDataSucc() {
            
            // Reads the parsed list data under the same category name given to the manager; its
            // indexLetterList becomes the letters shown on the side bar.
            KBFriendFriendListData listData = (KBFriendFriendListData) KXDataManager.getInstance().getDataForCategory("KBFriendFriendListData");
            mIndexSelector.setIndexLetterList(listData.indexLetterList.toArray(new String[0]));
            
            mPrtListViewContainer.getListViewContainer().hideFooterView();
            // Tells the base class that the refresh has finished once the letters are set and the
            // footer is hidden.
            sendRefreshCompleteEvent();
        }

        @Override
        public KBPinnedHeaderListView.PinnedHeaderStatus getPinnedHeaderState(int position) {
            // The header is Gone for an empty list, a negative position or the request tip row. It
            // is PushedUp when the next row starts another cate and Visible otherwise. For
            // example, with row 2 in cate " " and row 3 in "A", row 2 returns PushedUp.
            if (mFriendListViewManager.getCount() == 0 || position < 0) {
                return KBPinnedHeaderListView.PinnedHeaderStatus.Gone;
            } else {
                FriendListItemWrapper itemWrapper = getItem(position);
                
                if (itemWrapper.isRequestTipItem) {
                    return KBPinnedHeaderListView.PinnedHeaderStatus.Gone;
                } else if (itemWrapper != null && itemWrapper.nextIsOtherCate()) {
                    return KBPinnedHeaderListView.PinnedHeaderStatus.PushedUp;
                }
            }
            return KBPinnedHeaderListView.PinnedHeaderStatus.Visible;
        }

        @Override
        public void showPinnedHeader(View headerView, int position) {
            // Shows the top row's title: the new-update string for cate " ", otherwise the cate
            // itself, such as "A".
            mListViewHeaderTextView.setText(getItem(position).getTitle());
        }

        @Override
        public View createHeader() {
            return mListViewHeader;
        }
        
        /**
         * Every item the manager holds comes from createItemWrapper, so this cast matches what the
         * factory builds.
         */
        private FriendListItemWrapper getItem(int position) {
            return (FriendListItemWrapper) mFriendListViewManager.getItem(position);
        }
        
        /**
         * Wraps one raw friend-list row. preProcess fills the display fields, and position and
         * total come from the base wrapper; the neighbour checks below read adjacent rows through
         * the manager.
         */
        protected class FriendListItemWrapper extends KBListViewItemDataWrapperBase<KXJson> {
            private String mCate;
            private String mTitle;
            
            /**
             * These three flags are unset until preProcess runs; after it, exactly one of them is
             * true.
             */
            public Boolean isRequestTipItem;
            public Boolean isMidItem;
            public Boolean isLastItem;
            /**
             * Only friend rows change these three flags; the count row and the request tip row
             * keep their false defaults.
             */
            public Boolean hasNewAction = false;
            public Boolean isFamily = false;
            public Boolean requestPending = false;

            public String friendReqestDes;
            public KXJson friendReqestLogo;

            public KXJson userInfo;
            public String nickName;
            public String babyDes;
            public String amountInfo;
            
            public FriendListItemWrapper(int position, KXJson rawData) {
                super(position, rawData);
            }

            @Override
            public void preProcess() {
                // cate is read for every row, including the trailing count row, because the
                // neighbour checks compare it.
                mCate = getRawData().getStringForKey("cate");
                // The last position is always the count row, whatever its cate. With total 10, row
                // 9 formats its "amount" value into the count string.
                if (position == total - 1) {
                    isRequestTipItem = false;
                    isMidItem = false;
                    isLastItem = true;
                    int amount = getRawData().getIntForKey("amount");
                    amountInfo = String.format(getContext().getString(R.string.friend_list_amount_info), amount);
                } else if (mCate.equals("request_list")) {
                    isRequestTipItem = true;
                    isMidItem = false;
                    isLastItem = false;
                    mTitle = "";
                    
                    KXJson listData = getRawData().getJsonForKey("list");
                    // The tip text is built only when "list" is not a JSON object. One request
                    // uses the single form with the first sender's nickname; three requests use
                    // the multiple form with that nickname and 3. Otherwise the text and avatar
                    // stay null, and the holder then skips setUser.
                    if (!(listData.json instanceof HashMap)) {
                        ArrayList list = (ArrayList) listData.json;
                        KXJson firstItemData = listData.getJsonForIndex(0);
                        friendReqestLogo = firstItemData.getJsonForKey("user");
                        String nickName = firstItemData.getJsonForKey("user").getStringForKey("nick_name");
                        int requestCount = list.size();
                        if (requestCount == 1) {
                            friendReqestDes = String.format(getContext().getString(R.string.friend_list_friend_request_tip_sigle), nickName);
                        } else {
                            friendReqestDes = String.format(getContext().getString(R.string.friend_list_friend_request_tip_mutil), nickName, requestCount);
                        }
                    }
                } else {
                    isRequestTipItem = false;
                    isMidItem = true;
                    isLastItem = false;

                    // A cate of a single space marks friends with new actions; the same value
                    // selects the new-update title below.
                    hasNewAction = mCate.equals(" ");
                    isFamily = getRawData().getIntForKey("is_family") == 1;
                    // A friendstatus of 0 marks the friendship as still waiting for confirmation.
                    requestPending = getRawData().getIntForKey("friendstatus") == 0 ? true : false;
                    
                    KXJson babyInfo = getRawData().getJsonForKey("baby");
                    // Joins the baby's name and age string with one space between them.
                    babyDes = babyInfo.getStringForKey("name") + " " + babyInfo.getStringForKey("age_str");
                    
                    if (mCate.equals(" ")) {
                        mTitle = getContext().getString(R.string.friend_list_new_update);
                    } else {
                        mTitle = mCate;
                    }
                    // The whole row is kept as the user JSON that the holder uses for the avatar.
                    userInfo = getRawData();
                    nickName = getRawData().getStringForKey("nick_name");
                }
            }
            
            /**
             * The separator is shown only when this row is not the request tip, the next row has
             * the same cate, this row is not the one just before the count row, and the next row
             * draws no title. For example, with total 6, row 4 hides its line, while row 3
             * followed by another "A" row shows it.
             */
            public boolean hideLine() {
                boolean result = true;
                
                if (!nextIsOtherCate() && !isRequestTipItem) {
                    if (position != total - 1 - 1) {
                        FriendListItemWrapper next = getItem(position + 1);
                        if (next == null || !next.needTitle()) {
                            result = false;
                        }
                    }
                }
                
                return result;
            }

            /**
             * Row 0 gets a title unless it is the request tip, and the count row never gets one.
             * Any other row gets a title when its cate differs from the previous row's, e.g. cates
             * [request_list, " ", "A"] give titles to rows 1 and 2.
             */
            public boolean needTitle() {
                boolean result = false;

                if (position >= 0) {
                    if (position == 0) {
                        result = isRequestTipItem == true ? false : true;
                    } else {
                        if (!isLastItem) {
                            FriendListItemWrapper currentEntity = getItem(position);
                            FriendListItemWrapper previousEntity = getItem(position - 1);
                            if (currentEntity != null && previousEntity != null) {
                                String currentTitle = currentEntity.getCate();
                                String previousTitle = previousEntity.getCate();
        
                                if (previousTitle != null && currentTitle != null) {
                                    if (!currentTitle.equals(previousTitle)) {
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
                return result;
            }

            /**
             * True only when a next row exists with a non-null cate that differs from this row's;
             * otherwise the result stays false.
             */
            public boolean nextIsOtherCate() {
                boolean result = false;
                FriendListItemWrapper nextEntity = getItem(position + 1);

                if (nextEntity != null) {
                    String nextCate = nextEntity.getCate();

                    if (nextCate != null) {
                        if (!mCate.equals(nextCate)) {
                            result = true;
                        }
                    }
                }
                return result;
            }

            public String getTitle() {
                return mTitle;
            }

            public String getCate() {
                return mCate;
            }
            
            /**
             * Counts of 100 or more are capped for display: 150 gives "99+", and 42 gives "42".
             */
            public String getNewActionNum() {
                int num = getRawData().getIntForKey("new_action");
                if (num >= 100) {
                    return "99+";
                } else {
                    return String.valueOf(num);
                }
            }
            
            /**
             * Writes "0" into the raw row as well as clearing the flag, then submits a data-list
             * change so the provider sees the edited row.
             */
            public void clearNewActionNum() {
                hasNewAction = false;
                getRawData().putForKey("new_action", "0");
                mFriendListViewManager.getDataProvider().submitDataListChange();
            }
        }
        
        /**
         * Holds one inflated row layout that contains the section header, the request tip, the
         * friend content and the count text; showHoldingItemWrapper switches parts on or off
         * according to the wrapper's kind.
         */
        private class FriendListItemViewHolder extends KBListViewItemViewHolderBase<FriendListItemWrapper> {
            private View headerView;
            private TextView headerTextView;
            private View itemContentView;
            private View itemView;
            
            private KBAvatarView avtatarView;
            private TextView reqeustInfoTextView;
            private TextView nameTextView;
            private TextView babyDesTextView;
            private TextView amountInfoTextView;
            
            private View spLine;
            
            private View iconGoToRequest;
            private ImageView iconParent;
            private View toBeConfirmTip;
            private View newActionNumView;
            private TextView newActionNumTextView;
            
            @Override
            public View createView(LayoutInflater inflater, FriendListItemWrapper itemDataWrapper) {
                View view = inflater.inflate(R.layout.friend_friend_list_item, null);

                headerView = view.findViewById(R.id.ly_friend_list_item_header);
                headerTextView = (TextView) view.findViewById(R.id.tv_friend_list_pinned_header);
                reqeustInfoTextView = (TextView) view.findViewById(R.id.tv_friend_list_item_request_info);
                
                itemContentView = view.findViewById(R.id.ly_friend_list_item_right_of_logo);
                itemView = view.findViewById(R.id.ly_friend_friend_list_item);
                avtatarView = (KBAvatarView) view.findViewById(R.id.logo_friend_item_list_logo);
                nameTextView = (TextView)view.findViewById(R.id.tv_friend_item_list_nick_name);
                babyDesTextView = (TextView) view.findViewById(R.id.tv_friend_item_list_baby_des);
                spLine = view.findViewById(R.id.friend_list_item_sp);
                
                iconGoToRequest = view.findViewById(R.id.icon_friend_list_go_to_request);
                iconParent = (ImageView) view.findViewById(R.id.icon_friend_list_parent);
                toBeConfirmTip = view.findViewById(R.id.tv_friend_list_request_to_be_confirmed);
                newActionNumView = view.findViewById(R.id.ly_friend_list_new_action_num);
                newActionNumTextView = (TextView) view.findViewById(R.id.tv_friend_list_new_action_num);
                
                amountInfoTextView = (TextView) view.findViewById(R.id.tv_friend_list_item_amount_info);
                
                return view;
            }

            @Override
            public void showHoldingItemWrapper() {
                // The separator follows hideLine, which looks at the neighbouring rows, so it is
                // recomputed on every bind.
                if (mHoldingItemWrapper.hideLine()) {
                    spLine.setVisibility(View.GONE);
                } else {
                    spLine.setVisibility(View.VISIBLE);
                }
                
                // Friend and request rows show the item area and hide the count text; the count
                // row does the reverse and never shows a section header.
                if (!mHoldingItemWrapper.isLastItem) {
                    itemView.setVisibility(View.VISIBLE);
                    amountInfoTextView.setVisibility(View.GONE);
                    if (mHoldingItemWrapper.isRequestTipItem) {
                        reqeustInfoTextView.setVisibility(View.VISIBLE);
                        itemContentView.setVisibility(View.GONE);
                        
                        // The tip avatar is the first requester's user JSON; when it is null,
                        // userJson is still set but setUser is skipped.
                        KXJson senderInfo = mHoldingItemWrapper.friendReqestLogo;
                        avtatarView.userJson = senderInfo;
                        if (senderInfo != null) {
                            // The logo URL is fitted to the pixel width of 36dp on this screen.
                            avtatarView.setUser(senderInfo.getIntForKey("gender"), KXImageManager.getUrlFit(
                                    senderInfo.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(36)),
                                    KBAvatarView.AvatarType.RoundRect);
                        }
        
                        reqeustInfoTextView.setText(mHoldingItemWrapper.friendReqestDes);
                        
                        iconGoToRequest.setVisibility(View.VISIBLE);
                        newActionNumView.setVisibility(View.GONE);
                        iconParent.setVisibility(View.GONE);
                        toBeConfirmTip.setVisibility(View.GONE);
                    } else {
                        reqeustInfoTextView.setVisibility(View.GONE);
                        itemContentView.setVisibility(View.VISIBLE);
        
                        KXJson senderInfo = mHoldingItemWrapper.userInfo;
                        avtatarView.userJson = senderInfo;
                        avtatarView.setUser(senderInfo.getIntForKey("gender"), KXImageManager.getUrlFit(
                                senderInfo.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(36)),
                                KBAvatarView.AvatarType.RoundRect);

                        nameTextView.setText(mHoldingItemWrapper.nickName);
                        if (!Utils.isNullOrEmpty(mHoldingItemWrapper.babyDes)) {
                            babyDesTextView.setVisibility(View.VISIBLE);
                            babyDesTextView.setText(mHoldingItemWrapper.babyDes);
                        } else {
                            babyDesTextView.setVisibility(View.GONE);
                        }
                        
                        iconGoToRequest.setVisibility(View.GONE);
                        // The new-action badge wins: when it is set, the pending tip and the
                        // parent icon are both hidden. Without it, those two are shown
                        // independently of each other.
                        if (mHoldingItemWrapper.hasNewAction) {
                            newActionNumView.setVisibility(View.VISIBLE);
                            newActionNumTextView.setText(mHoldingItemWrapper.getNewActionNum());
                            iconParent.setVisibility(View.GONE);
                            toBeConfirmTip.setVisibility(View.GONE);
                        } else {
                            newActionNumView.setVisibility(View.GONE);
                            
                            if (mHoldingItemWrapper.requestPending) {
                                toBeConfirmTip.setVisibility(View.VISIBLE);
                            } else {
                                toBeConfirmTip.setVisibility(View.GONE);
                            }

                            if (mHoldingItemWrapper.isFamily) {
                                iconParent.setVisibility(View.VISIBLE);
                                // A gender of 1 shows the mother icon; any other value shows the
                                // father icon.
                                if (mHoldingItemWrapper.getRawData().getIntForKey("gender") == 1) {
                                    iconParent.setImageResource(R.drawable.icon_mother);
                                } else {
                                    iconParent.setImageResource(R.drawable.icon_father);
                                }
                            } else {
                                iconParent.setVisibility(View.GONE);
                            }
                        }
                    }
                        
                    LogUtil.i("kb_detail", String.format("needTitle %s %s", mHoldingItemWrapper.position, mHoldingItemWrapper.needTitle()));
                    // This in-row section header is separate from the pinned header and appears
                    // only on the first row of each cate.
                    if (mHoldingItemWrapper.needTitle()) {
                        headerView.setVisibility(View.VISIBLE);
                        headerTextView.setText(mHoldingItemWrapper.getTitle());
                    } else {
                        headerView.setVisibility(View.GONE);
                    }
                } else {
                    headerView.setVisibility(View.GONE);
                    itemView.setVisibility(View.GONE);
                    amountInfoTextView.setVisibility(View.VISIBLE);
                    amountInfoTextView.setText(mHoldingItemWrapper.amountInfo);
                }
            }
        }
    }
}
