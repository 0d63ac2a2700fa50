/*
 * Shows a pull-to-refresh list of friend activity items, each built from one JSON record. The tab
 * creates a list view holder and a list manager in createContentView and gives both one
 * ViewController. That controller turns raw records into wrappers and holders, and it also handles
 * row clicks. Each wrapper's preProcess parses its record into public fields such as notice type,
 * action type, picture, audio and counts. The holder's showHoldingItemWrapper reads those fields
 * to size and fill the reused row views. Data requests and their completion are forwarded to the
 * base class's refresh handler, and a click opens a detail screen chosen by the notice type.
 */
package com.alvoria.kaixinbaby.friend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.bizman.ImageLoaderMan;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.common.MessageType;
import com.alvoria.kaixinbaby.common.UGCType;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.fragment.KBFriendFragment;
import com.alvoria.kaixinbaby.fragment.KBInsigniaDetailFragment;
import com.alvoria.kaixinbaby.fragment.KBUgcDetailFragment;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.richtext.RichTextViewHolder;
import com.alvoria.kaixinbaby.ugc.KBAudioPlayViewInPic;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.KXTextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.overtake.base.OTFragmentActivity;

public class KBTabContentFriendAction extends KBTabContentFriendBase
{        
    /**
     * The base constructor calls createContentView, so the list container and the manager both
     * exist by the time this constructor returns.
     */
    public KBTabContentFriendAction(Context con) {
        super(con);
    }

    @Override
    public void onShow() {
        // Shows the loading state first, then asks the manager for cached or latest data.
        mListViewContainer.getListViewContainer().showLoadingData();
        mListViewManager.requestCacheOrLatestData();
    }

    @Override
    public void onClear() {
        // Only detaches the manager's observer; the views and the list container stay in place.
        mListViewManager.clearObserver();
    }

    @Override
    protected void doRefresh() {
        // A manual refresh sends the same request as onShow, but without showing the loading
        // state.
        mListViewManager.requestCacheOrLatestData();
    }
    

    /**
     * Returns the static instance field of KBFriendFragment rather than anything this tab owns.
     */
    protected Object getDependentObject() {
        return KBFriendFragment.instance;
    }
    /**
     * These two fields are assigned inside createContentView, which runs during the base
     * constructor. They have no initializers, so Java does not overwrite them afterwards. Adding
     * an initializer such as = null would reset them once the base constructor returns.
     */
    protected KBPtrListViewHolder mListViewContainer;
    protected KBPtrListViewManager mListViewManager;
    @Override
    protected View createContentView(Context con) {
        // One controller serves as the manager's item factory and data callback and also as the
        // list's click listener, so clicks and rows share its wrapper type.
        ViewController vc = new ViewController();
        mListViewContainer = new KBPtrListViewHolder(con, false);
        // The manager is given a list-data name and the friend action list id, which identify the
        // data it requests.
        mListViewManager = new KBPtrListViewManager(mListViewContainer, "KBFriendCommonListData", DataIdType.Friend_ActionList, vc);
        mListViewContainer.getListViewContainer().getListView().setOnItemClickListener(vc);        
        return mListViewContainer.getContentView();
    }

    
    
    public ListView getListView(){
    	return mListViewContainer.getListViewContainer().getListView();
    }
    
    /**
     * This is an inner, non-static class, so it uses the outer tab's context, list manager and
     * refresh events.
     */
    public class ViewController implements ObjectListViewController<KXJson>, AdapterView.OnItemClickListener{
        @Override
        public KBListViewItemDataWrapperBase<KXJson> createItemWrapper(int index, KXJson rawData) {
            return new FriendActionListItemWrapper(index, rawData);
        }

        @Override
        public KBListViewItemViewHolderBase<?> createItemHolder() {
            return new FriendActionListItemHolder();
        }        
        
        /**
         * Looks up the row's child views once in createView and refills them from the current
         * wrapper each time the row is shown.
         */
        private class FriendActionListItemHolder extends KBListViewItemViewHolderBase<FriendActionListItemWrapper>{                        
            @Override
            public View createView(LayoutInflater inflater, FriendActionListItemWrapper holdingItemWrapper) {
                // The layout is inflated with no parent, so the root element's layout attributes
                // are not applied through a parent.
                View layout = inflater.inflate(R.layout.friend_action_list_item, null);
                
                avatarView = (KBAvatarView)layout.findViewById(R.id.logo_friend_action_list_logo);
                content = (TextView)layout.findViewById(R.id.tv_friend_action_list_content);
                
                imageContianer = layout.findViewById(R.id.ly_friend_action_list_img_container);
                imageView = (ImageView)layout.findViewById(R.id.iv_friend_action_list_img);
                mMinAudioPlayer = (KBAudioPlayViewInPic)layout.findViewById(R.id.audio_min_player_friend_action_list);
                
                buttomInfoView = layout.findViewById(R.id.ly_friend_action_list_bottom_info);
                ctimeTextView = (TextView)layout.findViewById(R.id.tv_friend_action_list_ctime);
                likeNumTextView = (TextView)layout.findViewById(R.id.tv_friend_action_list_like_num);
                commentNumTextView = (TextView)layout.findViewById(R.id.tv_friend_action_list_comment_num);                
                return layout;              
            }
            
            /**
             * Every size and margin is given in dp and converted with the width-based scale,
             * including the height and the vertical margins. The view gets exactly gridWidth by
             * gridHeight, with the margins outside it.
             */
            private LinearLayout.LayoutParams getImageViewLayoutParams(int gridWidth,
            		int gridHeight, int leftMarging, int topMaring, int rightMarging,
            		int bottomMarging) {

            	android.widget.LinearLayout.LayoutParams lyp = new LinearLayout.LayoutParams(KBLocalDisplay.getScaledWidthPixelsByDP(gridWidth), KBLocalDisplay.getScaledWidthPixelsByDP(gridHeight));

            	lyp.setMargins(KBLocalDisplay.getScaledWidthPixelsByDP(leftMarging), KBLocalDisplay.getScaledWidthPixelsByDP(topMaring),
            			KBLocalDisplay.getScaledWidthPixelsByDP(rightMarging), KBLocalDisplay.getScaledWidthPixelsByDP(bottomMarging));
            	return lyp;
            }

            private LinearLayout.LayoutParams getImageViewLayoutParamsByContentBounds(int gridWidth,
            		int gridHeight, int leftMarging, int topMaring, int contentWidth,
            		int contentHeight) {
            	// Derives the right and bottom margins from the space left in the grid after the
            	// left or top margin and the content size. For 130, 169, 5, 5, 114, 154 this gives
            	// right 130-5-114 = 11 and bottom 169-5-154 = 10.
            	int rightMarging = gridWidth - leftMarging - contentWidth;
            	int bottomMarging = gridHeight - topMaring - contentHeight; 
            	return getImageViewLayoutParams(gridWidth, gridHeight, leftMarging, topMaring, rightMarging, bottomMarging);
            }

            private LinearLayout.LayoutParams getImageViewLayoutParams(int gridWidth,
            		int gridHeight, int margin) {

            	// Uses the same margin on all four sides; a margin of 0 gives a bare gridWidth by
            	// gridHeight box.
            	return getImageViewLayoutParams(gridWidth, gridHeight, margin, margin, margin, margin);

            }
            

            
            @Override
            public void showHoldingItemWrapper() {
                // Expects the record to have a user object; the avatar URL is sized to the scaled
                // pixel width of 36 dp.
                KXJson userInfo = mHoldingItemWrapper.getRawData().getJsonForKey("user");
                avatarView.userJson = userInfo;
                avatarView.setUser(userInfo.getIntForKey("gender"), KXImageManager.getUrlFit(userInfo.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(36)), KBAvatarView.AvatarType.RoundRect);

                // The rich text was parsed and drawn in preProcess, so here it is only rendered
                // into the reused TextView.
                mHoldingItemWrapper.contentRichTextViewHolder.renderTextView(content);
                
                
                // Holders are reused across rows, so every branch sets the player's visibility.
                // An audio action shows the player without a null check on mAudioInfo.
                if (mHoldingItemWrapper.actionType == UGCType.audio){
                	mMinAudioPlayer.setUp(mHoldingItemWrapper.mAudioInfo.getStringForKey("url_mp3"), mHoldingItemWrapper.mAudioInfo.getIntForKey("play_time"));
                	mMinAudioPlayer.setVisibility(View.VISIBLE);                  
                }else if (mHoldingItemWrapper.mAudioInfo == null){
                	mMinAudioPlayer.setVisibility(View.GONE);
                }else{
                	mMinAudioPlayer.setUp(mHoldingItemWrapper.mAudioInfo.getStringForKey("url_mp3"), mHoldingItemWrapper.mAudioInfo.getIntForKey("play_time"));
                	mMinAudioPlayer.setVisibility(View.VISIBLE);                  	
                }
                
                // The branches below set this flag to decide whether the image container is shown
                // and an image is loaded. Notice types outside both handled cases leave it false.
                Boolean isContentImage = false;
                
                // Notice types from notice_action_bewith to notice_action_gift, inclusive, are
                // friend actions. preProcess uses the same bounds, so the fields read here were
                // filled for this record.
                if(mHoldingItemWrapper.noticeType >= MessageType.notice_action_bewith && mHoldingItemWrapper.noticeType <= MessageType.notice_action_gift) {
                    switch (mHoldingItemWrapper.actionType)
                    {
                        case UGCType.video:
                        {
                            isContentImage= true;
                            imageContianer.setBackgroundResource(R.drawable.bg_ugc_pic_thumbnail);
                            imageView.setLayoutParams(
                                    getImageViewLayoutParams(213, 160, 4));
                            break;
                        }
                        case UGCType.photo:
                        {
                            isContentImage = true;
                            // A photo counts as landscape only when its width is strictly greater
                            // than its height; a square photo takes the portrait layout.
                            if (mHoldingItemWrapper.picWidth > mHoldingItemWrapper.picHeight)
                            {
                            	// Several photos use a stacked background with wider right and
                            	// bottom margins: 222 by 169 with margins 5, 5, 10, 10. A single
                            	// photo uses 4 on all sides.
                            	if (mHoldingItemWrapper.picAmount > 1)
                            	{
                            		imageView.setLayoutParams(
                            				getImageViewLayoutParams(222, 169, 5, 5, 10, 10));
                                    imageContianer.setBackgroundResource(R.drawable.bg_ugc_pic_thumbnail_hor);
                            	}else
                            	{
                            		imageView.setLayoutParams(
                                            getImageViewLayoutParams(222, 169, 4));
                                    imageContianer.setBackgroundResource(R.drawable.bg_ugc_pic_thumbnail);
                            	}                               
                            }
                            else
                            {
                            	if (mHoldingItemWrapper.picAmount > 1)
                            	{
                            		// For a portrait stack the margins come from a 114 by 154
                            		// content area inside 130 by 169, which gives a right margin
                            		// of 11 and a bottom margin of 10.
                            		imageView.setLayoutParams(
                                            getImageViewLayoutParamsByContentBounds(130, 169, 5, 5, 114, 154));
                                    imageContianer.setBackgroundResource(R.drawable.bg_ugc_pic_thumbnail_ver);
                            	}
                            	else
                            	{
                            		imageView.setLayoutParams(
                                            getImageViewLayoutParams(130, 169, 4));
                                    imageContianer.setBackgroundResource(R.drawable.bg_ugc_pic_thumbnail);
                            	}
                                
                            }
                            
                            break;
                        }
                        case UGCType.album:
                        {
                            isContentImage = true;
                            imageView.setLayoutParams(
                                    getImageViewLayoutParams(215, 149, 1, 7, 1, 0));
                            imageContianer.setBackgroundResource(R.drawable.bg_ugc_pic_album);
                            break;
                        }
                        // Audio and any other action type show no picture, so isContentImage stays
                        // false and the container is hidden.
                        default:
                        {
                            break;
                        }
                    }
                    // The counts are the strings read from the record and are set as they are.
                    buttomInfoView.setVisibility(View.VISIBLE);
                    ctimeTextView.setText(mHoldingItemWrapper.ctimeStr);
                    likeNumTextView.setText(mHoldingItemWrapper.likeNum);
                    commentNumTextView.setText(mHoldingItemWrapper.commentNum);
                }
                else if (mHoldingItemWrapper.noticeType == MessageType.notice_sys_alert)
                {
                    // An alert with a badge gets a 112 dp square image and any other alert a 40 dp
                    // one, both with no margin and no frame background.
                    isContentImage = true;                    
                    if (mHoldingItemWrapper.hasBadge)
                    {
                        imageView.setLayoutParams(getImageViewLayoutParams(112, 112, 0));
                    }
                    else
                    {
                        imageView.setLayoutParams(getImageViewLayoutParams(40, 40, 0));
                    }
                    imageContianer.setBackgroundDrawable(null);
                    // System alerts have no time or counts, so the bottom panel is hidden.
                    buttomInfoView.setVisibility(View.GONE);
                }

                if (isContentImage)
                {
                    imageContianer.setVisibility(View.VISIBLE);
                    // Clearing the bitmap first keeps a reused row from showing the previous
                    // record's picture while the new one loads.
                    imageView.setImageBitmap(null);
                    // The picture is requested at a quarter of the screen width in pixels and
                    // loaded with ImageLoaderMan's noSaveOptions.
                    String url = KXImageManager.getUrlFit(mHoldingItemWrapper.picUrl, KBLocalDisplay.SCREEN_WIDTH_PIXELS/4);
                    ImageLoader.getInstance().displayImage(url, imageView, ImageLoaderMan.noSaveOptions);
                }else{
                    imageContianer.setVisibility(View.GONE);	                	
                }            
            }
            /**
             * The mini player is shown for audio records and for photos whose sound object is not
             * empty.
             */
            private KBAudioPlayViewInPic mMinAudioPlayer;
            
            
            private KBAvatarView avatarView;
            private TextView content;
            
            private View buttomInfoView;
            // 日志信息底部的面板
            private TextView ctimeTextView;
            private TextView likeNumTextView;
            private TextView commentNumTextView;
            private View imageContianer;
            private ImageView imageView;
        }

        /**
         * Parses one raw record into the public fields the holder reads. Fields that a record's
         * branch does not set keep their defaults, such as 0 or null.
         */
        private class FriendActionListItemWrapper extends KBListViewItemDataWrapperBase<KXJson>{
            public FriendActionListItemWrapper(int index, KXJson rawData) {
                super(index, rawData);
            }

            @Override
            public void preProcess() {
                // The content string is itself parsed as JSON into rich text, then drawn once here
                // with the tab's context.
                contentRichTextViewHolder = RichTextViewHolder.createFromJSONString(this.getRawData().getStringForKey("content"));
                contentRichTextViewHolder.performDraw(getContext());
                
                // The type field selects the notice category, and action_type selects the kind of
                // content inside a friend action.
                noticeType = this.getRawData().getIntForKey("type");
                actionType = this.getRawData().getIntForKey("action_type");

                if (noticeType >= MessageType.notice_action_bewith && noticeType <= MessageType.notice_action_gift) {
                    KXJson actionJson = this.getRawData().getJsonForKey("action");
                    commentNum = actionJson.getStringForKey("comment_num");
                    likeNum = actionJson.getStringForKey("like_num");
                    // ctime is multiplied by 1000 as a long, which turns seconds into
                    // milliseconds: 1,500,000,000 becomes 1,500,000,000,000.
                    ctimeStr = KXTextUtil.formatTimestamp(1000L * this.getRawData().getLongForKey("ctime"));
                    KXJson ugc = actionJson.getJsonForKey("ugc");
                    switch (actionType)
                    {
                        case UGCType.video:
                            // These reads expect the cover array to have at least one entry; only
                            // the first cover's URL is used.
                            picUrl = ugc.getJsonForKey("cover").getJsonForIndex(0).getStringForKey("url");
                            break;
                        case UGCType.audio:
                            // For audio, mAudioInfo keeps whatever sound object the record has,
                            // and the holder reads url_mp3 and play_time from it.
                            mAudioInfo = ugc.getJsonForKey("sound");
                            break;
                        case UGCType.photo:
                        	// pics_total counts all photos, but only the first photo's size and
                        	// URL are kept. The holder uses the count only to tell one photo from
                        	// several.
                        	picAmount = ugc.getIntForKey("pics_total");
                            KXJson photoInfo = ugc.getJsonForKey("pics").getJsonForIndex(0);                        
                            picWidth = photoInfo.getIntForKey("width");
                            picHeight = photoInfo.getIntForKey("height");
                            picUrl = photoInfo.getStringForKey("url");
                            mAudioInfo = ugc.getJsonForKey("sound");
                            // An empty sound object is turned into null so the holder hides the
                            // player. Audio keeps its sound object as it is.
                            if (mAudioInfo.count() == 0){
                            	mAudioInfo = null;
                            }
                            
                            break;
                        case UGCType.album:
                            // Only the first picture of the album is used as its thumbnail.
                            picUrl = ugc.getJsonForKey("pics").getJsonForIndex(0).getStringForKey("url");
                            break;
                    }
                }
                else if (noticeType == MessageType.notice_sys_alert)
                {
                    KXJson msgDetail = this.getRawData().getJsonForKey("detail");
                    picUrl = msgDetail.getStringForKey("url");
                    // hasBadge is true when the detail's badge object has any entries; the holder
                    // uses it to choose the image size.
                    hasBadge = msgDetail.getJsonForKey("badge").count() != 0;
                }
            }  
            
            public int picWidth;
            public int picHeight;
            public KXJson mAudioInfo;
            public int picAmount;
            public RichTextViewHolder contentRichTextViewHolder;
            
            public int noticeType;
            public int actionType;
            public String commentNum;
            public String likeNum;
            public String picUrl;
            public String ctimeStr;
            
            /**
             * This field is boxed and assigned only for system alerts, so it stays null for other
             * records. The holder unboxes it only in the alert branch.
             */
            public Boolean hasBadge;
        }

        @Override
        public void onRequestData(KBListDataProvider.RequestType _requestType) {
            // Data requests and their successes are passed on as refresh events to the handler set
            // on the base class.
            sendDoRefreshEvent();
        }

        @Override
        public void onRequestDataSucc() {
            sendRefreshCompleteEvent();
        }
        
        @Override
        public void onItemClick( AdapterView<?> parent, View view,
                final int position, long rowId) {
            // Rows with a negative id are ignored before the position is used as a data index.
            if (rowId < 0) {
                return;
            }
            // List positions include header views, so the header count is subtracted: with one
            // header, position 3 maps to item 2.
            FriendActionListItemWrapper wrapper = (FriendActionListItemWrapper)mListViewManager.getItem(position - getListView().getHeaderViewsCount());
            int noticeType = wrapper.noticeType;
            if (noticeType >= MessageType.notice_action_bewith && noticeType <= MessageType.notice_action_gift) {
                KBUgcDetailFragment.show(getContext(), KBUgcDetailFragment.FromType.friend_action_list, wrapper.getRawData());
            }
            else if (noticeType == MessageType.notice_sys_alert)
            {
                // The cast requires the context to be an OTFragmentActivity. The insignia screen
                // receives detail.badge from the raw record.
                KBInsigniaDetailFragment.show((OTFragmentActivity)getContext(), wrapper.getRawData().getJsonForKey("detail").getJsonForKey("badge"));
            }
        }
    }    
}
