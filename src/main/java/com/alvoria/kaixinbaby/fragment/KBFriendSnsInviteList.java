/*
 * Lists a social site's contacts who can be invited, under a header built from the incoming KXJson
 * (site name, logo and invite title). initialize builds the header and a list manager for the SNS
 * invite list id. One inner ViewController serves both as the row factory and as the
 * prepare-request hook that adds the site to each data task. onStart asks for the latest data once
 * the transition animation ends. Each row's invite state lives in its wrapper, and the holder's
 * processRightView turns that state and the friend status into which of the spinner, invite button
 * and invited tip is shown.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.common.KBFriend;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.customview.KBLoadingProgressBar;
import com.alvoria.kaixinbaby.datamodel.KBFriendActData;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.util.KBAnimation;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.views.list.KBListViewContainer;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;
import com.nostra13.universalimageloader.core.ImageLoader;

public class KBFriendSnsInviteList extends IKFragment {
    
    /**
     * The JSON for the site this list was opened for; it is kept beyond initialize because
     * prepareDataTask reads "site" from it on every request.
     */
    private KXJson mData;
    private KBListViewContainer mListView;
    private KBListViewManager mListViewManager;
    @Override
    protected int getLayoutId() {
        return R.layout.friend_sns_invite_fragment;
    }

    @Override
    protected void initialize(ViewGroup resultContentView) {
        // mDataIn must be a KXJson, otherwise this cast throws ClassCastException.
        mData = (KXJson) mDataIn;
        setTitle(mData.getStringForKey("name"));
        enableDefaultBackStackButton();
        
        View header = LayoutInflater.from(getContext()).inflate(R.layout.friend_sns_invite_header, null);
        
        String logo = mData.getStringForKey("icon_logo");
        // Asks for the logo URL fitted to 80; Universal Image Loader then loads it into the header
        // image view asynchronously.
        String url = KXImageManager.getUrlFit(logo, 80);
        ImageLoader.getInstance().displayImage(url, (ImageView) header.findViewById(R.id.iv_friend_sns_invite_header));
        
        ((TextView)header.findViewById(R.id.tv_friend_sns_invite_header)).setText(mData.getStringForKey("invite_title"));
        mListView = (KBListViewContainer) resultContentView.findViewById(R.id.ly_friend_sns_invite_list_view);
        // The header becomes the list view's first row, so list view positions are one ahead of
        // data row positions.
        mListView.getListView().addHeaderView(header);
        
        ViewController viewController = new ViewController();
        
        mListViewManager = new KBListViewManager(mListView, "KBFriendCommonListData", DataIdType.Friend_Sns_Invite_List, viewController);
        // The same controller instance is passed twice, so the row factory and the request hook
        // share one view of mData.
        mListViewManager.setPrepareRequestHandler(viewController);
        
        // Makes the fragment's root view fill its parent in both directions.
        FrameLayout.LayoutParams lyp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        resultContentView.setLayoutParams(lyp);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, with no once-only guard, so each time this fragment starts again
        // it asks for the latest data again.
        KBAnimation.afterAni(this.getView(),new Runnable(){

            @Override
            public void run() {
                mListViewManager.requestLatestData();
            }
        });
    }

    @Override
    public void onDestroy() {
        mListViewManager.clearObserver();
        super.onDestroy();
    }

    //===========  InviteList 相关数据处理 ============
    private class ViewController implements ObjectListViewController<KXJson>, KBListViewManager.PrepareListRequestHandler {

        @Override
        public KBListViewItemViewHolderBase<?> createItemHolder() {
            return new InnerItemViewHolder();
        }

        @Override
        public KBListViewItemDataWrapperBase createItemWrapper(int position, KXJson rawData) {
            return new InnertemWrapper(position, rawData);
        }

        @Override
        public void prepareDataTask(KBListDataProvider.RequestType requestType, KXDataTask task) {
            // Every request type (latest or more) carries the site from mData, so every page
            // belongs to the site this list was opened for.
            task.args.put("site", mData.getStringForKey("site"));
        }

        @Override
        public void onRequestData(KBListDataProvider.RequestType requestType) {
            
        }

        @Override
        public void onRequestDataSucc() {
            
        }

        /**
         * One holder is reused across rows; the views found in createView always show whichever
         * wrapper mHoldingItemWrapper holds at that moment.
         */
        private class InnerItemViewHolder extends KBListViewItemViewHolderBase<InnertemWrapper> {
            
            private KBAvatarView avatarView;
            private TextView nickNameTextView;
            private Button inviteButton;
            private KBLoadingProgressBar loading;
            private View requeustedTip;
            
            @Override
            public View createView(LayoutInflater inflater, InnertemWrapper item) {
                View retView = inflater.inflate(R.layout.friend_sns_invite_list_item, null);
                avatarView = (KBAvatarView) retView.findViewById(R.id.logo_friend_sns_invite_list_item);
                // 头像点击不做处理
                avatarView.setCustomClickHandler(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                    }
                });
                
                nickNameTextView = (TextView) retView.findViewById(R.id.tv_friend_sns_intive_list_nick_name);
                inviteButton = (Button) retView.findViewById(R.id.btn_friend_sns_invite);
                loading = (KBLoadingProgressBar) retView.findViewById(R.id.loading_friend_sns_invite_list_item);
                requeustedTip = retView.findViewById(R.id.iv_friend_sns_invited);
                
                // The listener is a field of the holder and reads mHoldingItemWrapper when
                // clicked, so a click always acts on the row currently bound to this holder.
                inviteButton.setOnClickListener(inviteHandler);
                return retView;
            }

            @Override
            public void showHoldingItemWrapper() {
                KXJson senderInfo = mHoldingItemWrapper.getRawData();
                avatarView.userJson = senderInfo;
                // The avatar URL is fitted to 36dp converted to pixels, and the gender comes from
                // the same raw JSON the avatar view keeps in userJson.
                avatarView.setUser(senderInfo.getIntForKey("gender"), KXImageManager.getUrlFit(senderInfo.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(36)), KBAvatarView.AvatarType.RoundRect);
                nickNameTextView.setText(mHoldingItemWrapper.nickName);
                
                processRightView();
            }
            
            /**
             * Checks are made in order: an invite in flight shows only the spinner, and a
             * successful invite shows only the tip. Otherwise friendStatus decides, and only
             * CanInvite shows the button. For example, isRequesting false, requested false and
             * CanInvite leave the button visible and the tip gone. A status that matches none of
             * the constants leaves the button and tip as the previous binding left them.
             */
            private void processRightView() {
                if(mHoldingItemWrapper.isRequesting) {
                    loading.setVisibility(View.VISIBLE);
                    requeustedTip.setVisibility(View.GONE);
                    inviteButton.setVisibility(View.GONE);
                } else {
                    loading.setVisibility(View.GONE);
                    if(mHoldingItemWrapper.requested) {
                        requeustedTip.setVisibility(View.VISIBLE);
                        inviteButton.setVisibility(View.GONE);
                    } else {
                        int friendStatus = mHoldingItemWrapper.friendStatus;
                        // Request, OK and Invited show the tip; Nothing, Requested, Refuse and
                        // Refused hide both the button and the tip.
                        if(friendStatus == KBFriend.Friend_Relation_Type_Nothing) {
                            inviteButton.setVisibility(View.GONE);
                            requeustedTip.setVisibility(View.GONE);
                        } else if(friendStatus == KBFriend.Friend_Relation_Type_Request) {
                            inviteButton.setVisibility(View.GONE);
                            requeustedTip.setVisibility(View.VISIBLE);
                        } else if(friendStatus == KBFriend.Friend_Relation_Type_OK) {
                            inviteButton.setVisibility(View.GONE);
                            requeustedTip.setVisibility(View.VISIBLE);
                        } else if(friendStatus == KBFriend.Friend_Relation_Type_Requested) {
                            inviteButton.setVisibility(View.GONE);
                            requeustedTip.setVisibility(View.GONE);
                        } else if(friendStatus == KBFriend.Friend_Relation_Type_Refuse) {
                            inviteButton.setVisibility(View.GONE);
                            requeustedTip.setVisibility(View.GONE);
                        } else if(friendStatus == KBFriend.Friend_Relation_Type_Refused) {
                            inviteButton.setVisibility(View.GONE);
                            requeustedTip.setVisibility(View.GONE);
                        } else if(friendStatus == KBFriend.Friend_Relation_Type_Invited) {
                            inviteButton.setVisibility(View.GONE);
                            requeustedTip.setVisibility(View.VISIBLE);
                        } else if(friendStatus == KBFriend.Friend_Relation_Type_CanInvite) {
                            inviteButton.setVisibility(View.VISIBLE);
                            requeustedTip.setVisibility(View.GONE);
                        }
                    }
                }
            }
            
            private View.OnClickListener inviteHandler = new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Holds the wrapper as it is at click time, because the holder may be rebound
                    // to another row before the response arrives.
                    final InnertemWrapper item = mHoldingItemWrapper;
                    // Set before the call so the button disappears at once, which stops a second
                    // tap from sending a second invite for the same row.
                    item.isRequesting = true;
                    processRightView();
                    
                    String site = mHoldingItemWrapper.getRawData().getStringForKey("site");
                    String out_uid = mHoldingItemWrapper.getRawData().getStringForKey("out_uid");
                    
                    KBFriendActData.platInvite(site, out_uid, new AfterRequestHandler() {
                        
                        @Override
                        public void afterRequest(Boolean succeed, KXJson retRawData) {
                            // Marks the row as invited once the request succeeds. From then on,
                            // requested overrides friendStatus in processRightView.
                            item.isRequesting = false;
                            // A null or false succeed leaves requested false, so the row falls
                            // back to friendStatus, and a CanInvite row shows its button again for
                            // a retry.
                            item.requested = Boolean.TRUE.equals(succeed);
                            // Views are refreshed only if this holder still shows the same
                            // wrapper; otherwise the flags stay on the wrapper and are applied
                            // when that row is bound again through showHoldingItemWrapper.
                            if (mHoldingItemWrapper == item) {
                                processRightView();
                            }
                        }
                    });
                    
                }
            };
        }
        
        /**
         * Per-row state: values parsed from the raw JSON plus the invite flags. They are kept here
         * rather than in the holder so that they survive view reuse.
         */
        private class InnertemWrapper extends KBListViewItemDataWrapperBase<KXJson> {

            public String nickName;
            public int friendStatus;
            
            /**
             * Both flags start false, so a fresh row is drawn from friendStatus alone.
             */
            public boolean requested = false;
            public boolean isRequesting = false;
            
            public InnertemWrapper(int position, KXJson rawData) {
                super(position, rawData);
            }

            @Override
            public void preProcess() {
                nickName = getRawData().getStringForKey("name");
                friendStatus = getRawData().getIntForKey("friendstatus");
            }
        }

    }

}
