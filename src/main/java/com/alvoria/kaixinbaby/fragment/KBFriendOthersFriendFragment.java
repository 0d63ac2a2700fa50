/*
 * Shows another user's friend list, with that user's id passed in as the fragment's input data
 * through the static show method. initialize builds a pull-to-refresh list holder in code, adds it
 * to the root and hands it to a KBPtrListViewManager with an inner controller. The controller adds
 * the id to each request, shows a loading footer while fetching and a no-more footer on success,
 * and opens a user's home page when a row is tapped. The first request runs only on the first
 * start, and onDestroy detaches the manager's observer.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewManager;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.Utils;
import com.overtake.base.OTFragmentActivity;

public class KBFriendOthersFriendFragment extends IKFragment {

    private KBPtrListViewManager mListViewManager;
    private KBPtrListViewHolder mListViewContainer;
    /**
     * Id of the user whose friends are listed; copied from mDataIn in initialize and added to
     * every request.
     */
    private String mFuid;
    /**
     * Makes the first onStart the only one that requests data, so later starts keep the list that
     * is already loaded.
     */
    private Boolean mIsShowing = false;

    /**
     * The id is passed as the pushed fragment's data, which initialize reads back from mDataIn as
     * a String.
     */
    public static void show(OTFragmentActivity context, String fuid) {
        context.pushFragmentToPushStack(KBFriendOthersFriendFragment.class, fuid, false, 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.common_listview;
    }

    @Override
    protected void initialize(ViewGroup viewGroup) {
        enableDefaultBackStackButton();
        mFuid = (String) mDataIn;
        setTitle(getString(R.string.friend_other_friend_list_title));
        InnerListViewController controller = new InnerListViewController();

        mListViewContainer = new KBPtrListViewHolder(getContext());
        // The holder's view is built here rather than taken from the layout, so it is given
        // match-parent RelativeLayout params before it is added to the root.
        mListViewContainer.getContentView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Loading more when the end of the list is reached is switched off, and each successful
        // request ends with the no-more footer.
        mListViewContainer.getListViewContainer().setAutoLoadMore(false);
        // The controller also serves as the item click listener for the inner ListView.
        mListViewContainer.getListViewContainer().getListView().setOnItemClickListener(controller);
        mListViewManager = new KBPtrListViewManager(mListViewContainer, "KBFriendCommonListData", DataIdType.Friend_Others_Friend_List, controller);

        viewGroup.addView(mListViewContainer.getContentView());
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mIsShowing == false) {
            mIsShowing = true;
            mListViewManager.requestLatestData();
        }

    }

    @Override
    public void onDestroy() {
        mListViewManager.clearObserver();
        super.onDestroy();
    }

    private class InnerListViewController implements ObjectListViewController<KXJson>, KBListViewManager.PrepareListRequestHandler, AdapterView.OnItemClickListener {

        /**
         * Called for each request, so every one carries the viewed user's id under the fuid key.
         */
        @Override
        public void prepareDataTask(KBListDataProvider.RequestType requestType, KXDataTask dataTask) {
            dataTask.args.put("fuid", mFuid);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked row's tag is cast to its holder, so this depends on each row view
            // carrying its InnerItemViewHolder as the tag; the holder's wrapper supplies the user
            // JSON for the home page.
            InnerItemViewHolder viewHolder = (InnerItemViewHolder) view.getTag();
            KBUserHomeFragment.show(getContext(), viewHolder.getHoldingItemWrapper().getRawData());
        }

        @Override
        public KBListViewItemViewHolderBase<?> createItemHolder() {
            return new InnerItemViewHolder();
        }

        @Override
        public KBListViewItemDataWrapperBase<KXJson> createItemWrapper(int index, KXJson data) {
            return new InnerItemDataWrapper(index, data);
        }

        @Override
        public void onRequestData(KBListDataProvider.RequestType mRequestType) {
            mListViewContainer.getListViewContainer().showLoadingData();
        }

        @Override
        public void onRequestDataSucc() {
            mListViewContainer.getListViewContainer().showNoMore();
        }

        /**
         * Pulls the display values out of the raw user JSON once per item.
         */
        private class InnerItemDataWrapper extends KBListViewItemDataWrapperBase<KXJson> {

            public String nickName;
            public String babyDes;
            public boolean isFamily;

            public InnerItemDataWrapper(int index, KXJson data) {
                super(index, data);
            }

            @Override
            public void preProcess() {
                nickName = getRawData().getStringForKey("nick_name");
                // The baby text is the age string read from the nested baby object.
                babyDes = getRawData().getJsonForKey("baby").getStringForKey("age_str");
                // Only a value of exactly 1 counts as family; any other number, 0 included, is
                // treated as not family.
                isFamily = getRawData().getIntForKey("is_family") == 1;
            }

        }

        private class InnerItemViewHolder extends KBListViewItemViewHolderBase<InnerItemDataWrapper> {

            private KBAvatarView avatarView;
            private TextView nickNameTextView;
            private TextView babyDesTextView;
            private ImageView parentIcon;

            @Override
            public View createView(LayoutInflater inflater, InnerItemDataWrapper wrapper) {
                View view = inflater.inflate(R.layout.friend_others_friend_list_item, null);
                avatarView = (KBAvatarView) view.findViewById(R.id.logo_others_friend_item_list_logo);
                parentIcon = (ImageView) view.findViewById(R.id.iv_friend_others_friend_parent);
                nickNameTextView = (TextView) view.findViewById(R.id.tv_friend_others_friend_list_item_nick_name);
                babyDesTextView = (TextView) view.findViewById(R.id.tv_friend_others_friend_list_item_baby_des);
                return view;
            }

            @Override
            public void showHoldingItemWrapper() {
                KXJson senderInfo = mHoldingItemWrapper.getRawData();
                avatarView.userJson = senderInfo;
                avatarView.setUser(senderInfo.getIntForKey("gender"), KXImageManager.getUrlFit(senderInfo.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(36)),
                        KBAvatarView.AvatarType.RoundRect);

                nickNameTextView.setText(mHoldingItemWrapper.nickName);

                // A null or empty age string hides the line instead of leaving a blank text view.
                if (Utils.isNullOrEmpty(mHoldingItemWrapper.babyDes)) {
                    babyDesTextView.setVisibility(View.GONE);
                } else {
                    babyDesTextView.setVisibility(View.VISIBLE);
                    babyDesTextView.setText(mHoldingItemWrapper.babyDes);
                }

                // Family members get a parent icon chosen by gender: 1 shows the mother icon, and
                // any other gender value shows the father icon.
                if (mHoldingItemWrapper.isFamily) {
                    parentIcon.setVisibility(View.VISIBLE);
                    if (mHoldingItemWrapper.getRawData().getIntForKey("gender") == 1) {
                        parentIcon.setImageResource(R.drawable.icon_mother);
                    } else {
                        parentIcon.setImageResource(R.drawable.icon_father);
                    }
                } else {
                    // Non-family rows hide the icon explicitly, because a bind only changes what
                    // it sets and an earlier family row on this holder may have shown it.
                    parentIcon.setVisibility(View.GONE);
                }
            }

        }

    }
}
