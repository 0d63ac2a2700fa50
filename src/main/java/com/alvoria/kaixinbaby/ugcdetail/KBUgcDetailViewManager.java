/*
 * Builds a UGC detail screen: a pull-to-refresh list whose header view shows the action and whose
 * rows are its comments, tied to a shared input box. The constructor's init assembles the list and
 * makes one inner controller serve as list controller, item-click listener, request preparer and
 * input-box handler. show then pre-fills the header, requests the detail and passes the header and
 * the first comment page their data. The controller keeps the reply-to target, a placeholder row
 * for the current user while typing, and a lock against double commits; clear detaches what init
 * registered.
 */
package com.alvoria.kaixinbaby.ugcdetail;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.chat.InputBox;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.datamodel.KBUgcData;
import com.alvoria.kaixinbaby.datamodel.KBUserData;
import com.alvoria.kaixinbaby.objectlist.KBListDataProvider;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemViewHolderBase;
import com.alvoria.kaixinbaby.objectlist.KBListViewManager;
import com.alvoria.kaixinbaby.objectlist.KBPtrListViewManager;
import com.alvoria.kaixinbaby.objectlist.ObjectListViewController;
import com.alvoria.kaixinbaby.richtext.RichTextViewHolder;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.views.list.KBPtrListViewHolder;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.KXTextUtil;

import java.util.ArrayList;

public class KBUgcDetailViewManager {

    private Context mContext;

    private UgcDetailDataInWrapper mDataInWrapper;

    private InputBox mInputBox;

    private KBUgcDetailHeaderView mUgcDetailHeaderView;

    /**
     * Single instance created in init that is both the list controller and the input-box handler,
     * so reply state set by a tap on a row is the state read on commit.
     */
    private CommentListViewController mCommentListViewController;

    private KBPtrListViewHolder mListViewContainer;

    private KBPtrListViewManager mListViewManager;

    /**
     * Format pattern that takes the replied-to nickname; performReplyTo applies it to build the
     * text put in front of a reply.
     */
    private String mReplyToPatten;

    /**
     * init must run before anything else uses the views, since it builds them all and registers
     * the controller on the input box; the reply pattern is only needed later, when a reply is
     * started.
     */
    public KBUgcDetailViewManager(Context context, UgcDetailDataInWrapper dataInWrapper, InputBox inputBox) {
        mInputBox = inputBox;
        mContext = context;
        mDataInWrapper = dataInWrapper;
        this.init();
        mReplyToPatten = this.getContext().getString(R.string.reply_to_patten);
    }

    public Context getContext() {
        return mContext;
    }

    private void init() {
        mCommentListViewController = this.new CommentListViewController();
        mUgcDetailHeaderView = new KBUgcDetailHeaderView(this.getContext());
        // Handed to the list container as its no-more view and centred by lyp, so an action with
        // no comments shows this empty layout under the header.
        View commentEmptyView = LayoutInflater.from(this.getContext()).inflate(R.layout.ugc_detail_comment_empty,
                null);
        RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lyp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mListViewContainer = new KBPtrListViewHolder(this.getContext(), false);
        mListViewContainer.getListViewContainer().getListView().addHeaderView(mUgcDetailHeaderView);
        mListViewContainer.getListViewContainer().getListView().setVerticalScrollBarEnabled(false);
        mListViewContainer.getListViewContainer().hideFooterView();
        mListViewContainer.getListViewContainer().setCustomNoMoreView(commentEmptyView, lyp);
        mListViewContainer.getListViewContainer().setScrollToButtomWhenSizeChange(true);
        mListViewContainer.getContentView().setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        // Any touch on the list closes the input box and drops a pending reply target. Returning
        // false leaves the event to the list, so scrolling and item clicks still work, and a tap
        // on a comment row sets a new target after this has cleared the old one.
        mListViewContainer.getListViewContainer().getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KBUgcDetailViewManager.this.hideInputBox();
                KBUgcDetailViewManager.this.mCommentListViewController.clearReplyTo();
                return false;
            }
        });
        mListViewContainer.getListViewContainer().getListView()
                .setOnItemClickListener(mCommentListViewController);

        // The manager ties the container to the comment-list data category and uses the controller
        // to build rows and to add action_id to each list request.
        mListViewManager = new KBPtrListViewManager(
                mListViewContainer,
                "KBUgcCommentListData",
                DataIdType.Ugc_Comment_List,
                mCommentListViewController
                );
        mInputBox.setInputBoxHandler(mCommentListViewController);
    }

    /**
     * Removes the data observer and the item-click listener set up in init, and clears the header
     * view.
     */
    public void clear() {
        mListViewManager.clearObserver();
        this.mListViewContainer.getListViewContainer().getListView().setOnItemClickListener(null);
        mUgcDetailHeaderView.clear();
    }

    public KBPtrListViewHolder getDetailViewContainer() {
        return mListViewContainer;
    }

    public void hideInputBox() {
        this.mInputBox.hide();
    }

    /**
     * Fills the header at once from whatever the wrapper already holds and shows the loading
     * state, then fetches the full detail by action id; on failure the handler returns without
     * touching the header or the list.
     */
    public void show() {
        this.mUgcDetailHeaderView.preShow(mDataInWrapper);
        mListViewContainer.getListViewContainer().showLoadingData();

        AfterRequestHandler handler = new AfterRequestHandler() {
            @Override
            public void afterRequest(Boolean succeed, KXJson retRawData) {
                if (!Boolean.TRUE.equals(succeed)) {
                    return;
                }
                // The response's data object carries both the header fields and a comment block
                // holding list and has_more.
                KXJson actionDetailData = retRawData.getJsonForKey("data");

                KBUgcDetailViewManager.this.mUgcDetailHeaderView.onRefreshData(actionDetailData);

                @SuppressWarnings("unchecked")
                ArrayList<Object> commentList = (ArrayList<Object>)actionDetailData.getJsonForKey("comment")
                        .getJsonForKey("list").json;
                // Only has_more equal to 1 means more pages; 0 or any other value is read as no
                // more.
                Boolean hasMoreComment = actionDetailData.getJsonForKey("comment").getIntForKey("has_more") == 1;

                mListViewManager.showData(commentList, hasMoreComment);
            }
        };

        KBUgcData.getInfo(mDataInWrapper.getActionId(), handler);
    }

    public KBUgcDetailHeaderView getHeaderView() {
        return mUgcDetailHeaderView;
    }

    /**
     * Serves the list, the input box and item clicks from one set of state: the reply prefix and
     * target comment id, the placeholder row and the commit lock.
     */
    private class CommentListViewController implements ObjectListViewController<KXJson>, InputBox.InputBoxHandler,
            AdapterView.OnItemClickListener, KBListViewManager.PrepareListRequestHandler {

        /**
         * Set while a comment request is in flight; onCommit ignores further commits until the
         * response handler resets it, whether the request succeeded or not.
         */
        private boolean mLock = false;

        /**
         * Placeholder row for the current user, built on the first text change and reused, so
         * removeItem is given the same instance that addItem inserted.
         */
        private InnerItemDataWrapper mDataWrapper;

        /**
         * Comment id sent as the reply target; null until a reply or a clear sets it, and an empty
         * string after clearReplyTo.
         */
        private String mToReplayID;

        private String replayToPreString = "";

        /**
         * Row model for one comment; isPre marks the placeholder row, whose fields are set
         * directly in getPlaceHolderItemDataWrapper rather than taken from raw data.
         */
        private class InnerItemDataWrapper extends KBListViewItemDataWrapperBase<KXJson> {
            public boolean isPre = false;
            public String postTime;
            public KXJson senderUserInfo;
            public RichTextViewHolder contentRichTextViewHolder;
            public String nickName;

            public InnerItemDataWrapper(int position, KXJson rawData) {
                super(position, rawData);
            }
            
            public InnerItemDataWrapper() {
                super();
            }

            /**
             * Derives the display values once from the raw comment: the sender block, the
             * nickname, the formatted post time, and the rich-text content drawn ahead of binding.
             */
            @Override
            public void preProcess() {
                senderUserInfo = this.getRawData().getJsonForKey("sender_info");
                nickName = senderUserInfo.getStringForKey("nick_name");
                // ctime is in seconds and is scaled to milliseconds before formatting, e.g. 90
                // becomes 90000.
                postTime = KXTextUtil.formatTimestamp(this.getRawData().getLongForKey("ctime") * 1000);

                // content.word holds the rich text as a JSON string; drawing it here leaves
                // showHoldingItemWrapper only to render the prepared result into the view.
                contentRichTextViewHolder = RichTextViewHolder.createFromJSONString(this.getRawData()
                        .getJsonForKey("content").getStringForKey("word"));
                contentRichTextViewHolder.performDraw(KBUgcDetailViewManager.this.getContext());
            }

        }

        /**
         * Binds one row; for the placeholder only the avatar is shown and the other views are
         * INVISIBLE, which keeps their layout space so the row keeps its height.
         */
        private class InnerItemViewHolder extends KBListViewItemViewHolderBase<InnerItemDataWrapper> {

            private KBAvatarView avatarView;

            private TextView nickNameTextView;

            private TextView contentTextView;

            private TextView postTimeTextView;

            private ImageButton replayToButton;

        @Override
            public View createView(LayoutInflater inflater, InnerItemDataWrapper wrapper) {
                View view = inflater.inflate(R.layout.ugc_detail_comment_list_item, null);
                avatarView = (KBAvatarView)view.findViewById(R.id.logo_ugc_detail_comment_item);
                nickNameTextView = (TextView)view.findViewById(R.id.tv_ugc_detail_comment_item_nick_name);
                contentTextView = (TextView)view.findViewById(R.id.tv_ugc_detail_comment_item_content);
                postTimeTextView = (TextView)view.findViewById(R.id.tv_ugc_detail_comment_item_post_time);
                replayToButton = (ImageButton)view.findViewById(R.id.iv_ugc_detail_comment_replay);
                replayToButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The placeholder row has no comment to reply to, so its button does
                        // nothing.
                        if (!mHoldingItemWrapper.isPre)
                            CommentListViewController.this.performReplyTo(mHoldingItemWrapper);
                    }
                });
                return view;
            }

            @Override
            public void showHoldingItemWrapper() {
                KXJson senderInfo = mHoldingItemWrapper.senderUserInfo;
                avatarView.userJson = senderInfo;
                // The logo URL is fetched sized to 36 dp converted to pixels on this screen.
                avatarView.setUser(senderInfo.getIntForKey("gender"),
                        KXImageManager.getUrlFit(senderInfo.getStringForKey("logo"),
                                KBLocalDisplay.getScaledWidthPixelsByDP(36)), KBAvatarView.AvatarType.RoundRect);
                if (mHoldingItemWrapper.isPre) {
                    nickNameTextView.setVisibility(View.INVISIBLE);
                    contentTextView.setVisibility(View.INVISIBLE);
                    postTimeTextView.setVisibility(View.INVISIBLE);
                    replayToButton.setVisibility(View.INVISIBLE);
                } else {
                    nickNameTextView.setVisibility(View.VISIBLE);
                    contentTextView.setVisibility(View.VISIBLE);
                    postTimeTextView.setVisibility(View.VISIBLE);
                    replayToButton.setVisibility(View.VISIBLE);
                    nickNameTextView.setText(mHoldingItemWrapper.nickName);
                    mHoldingItemWrapper.contentRichTextViewHolder
                            .renderTextView(contentTextView);
                    postTimeTextView.setText(mHoldingItemWrapper.postTime);
                }
            }

        }

        @Override
        public KBListViewItemViewHolderBase<?> createItemHolder() {
            return new InnerItemViewHolder();
        }

        @Override
        public KBListViewItemDataWrapperBase createItemWrapper(int position, KXJson rawData) {
            return new InnerItemDataWrapper(position, rawData);
        }

        @Override
        public void onRequestData(KBListDataProvider.RequestType requestType) {

        }

        /**
         * Hides the footer once the list holds at least one row; with zero rows the footer is left
         * as it is.
         */
        @Override
        public void onRequestDataSucc() {
            if (KBUgcDetailViewManager.this.mListViewManager.getCount() > 0) {
                KBUgcDetailViewManager.this.mListViewContainer.getListViewContainer().hideFooterView();
            }
        }

        /**
         * Adds the action id to every comment-list request so each page belongs to this action.
         */
        @Override
        public void prepareDataTask(KBListDataProvider.RequestType requestType, KXDataTask dataTask) {
            dataTask.args.put("action_id",
                    KBUgcDetailViewManager.this.mDataInWrapper.getActionId());
        }

        /**
         * Shows the placeholder row while the box holds text and removes it once the text becomes
         * empty.
         */
        @Override
        public void onTextChange(String str) {
            InnerItemDataWrapper placeHolder = this.getPlaceHolderItemDataWrapper();
            if (TextUtils.isEmpty(str)) {
                KBUgcDetailViewManager.this.mListViewManager.removeItem(placeHolder);
            } else {
                KBUgcDetailViewManager.this.mListViewManager.addItem(placeHolder);
            }
        }

        /**
         * Empty text, or a commit while one is pending, is dropped. The text sent is the reply
         * prefix from performReplyTo followed by the typed words, with mToReplayID as the reply
         * target, which is null or empty when no reply is pending.
         */
        @Override
        public void onCommit(String str) {
            if (TextUtils.isEmpty(str)) {
                return;
            }
            if (mLock) {
                return;
            }
            mLock = true;
            String commentText = this.replayToPreString + str;
            KBUgcData.comment(
                    KBUgcDetailViewManager.this.mDataInWrapper.getActionId(),
                    commentText,
                    mToReplayID,
                    new AfterRequestHandler() {
                        // Unlocks; on success resets the reply state and the input, then replaces
                        // the placeholder row with the comment returned under "data".
                        @Override
                        public void afterRequest(Boolean succeed, KXJson retRawData) {
                            mLock = false;
                            if (!Boolean.TRUE.equals(succeed)) {
                                return;
                            }
                            CommentListViewController.this.clearReplyTo();
                            KBUgcDetailViewManager.this.mInputBox.clear();
                            KBUgcDetailViewManager.this.mListViewManager.removeItem(mDataWrapper, false);
                            KBUgcDetailViewManager.this.mListViewManager.addRawData(retRawData.getJsonForKey("data").json);
                        }
                    });
        }

        /**
         * The sender is the logged-in user's info from the KBUserData category, and an empty
         * rich-text holder stands in for the content.
         */
        private InnerItemDataWrapper getPlaceHolderItemDataWrapper() {
            if (mDataWrapper == null) {
                mDataWrapper = new InnerItemDataWrapper();
                KXJson user = ((KBUserData)KXDataManager.getInstance().getDataForCategory("KBUserData"))
                        .getInfoJson()
                        .getJsonForKey("user");

                mDataWrapper.senderUserInfo = user;
                mDataWrapper.contentRichTextViewHolder = new RichTextViewHolder();
                mDataWrapper.isPre = true;
            }
            return mDataWrapper;
        }

        /**
         * Reached from a row tap or a row's reply button. The hint becomes the reply label plus
         * the nickname, the pattern formatted with the nickname becomes the prefix added on
         * commit, and the row's comment_id becomes the target; the input box is then shown through
         * showLast.
         */
        private void performReplyTo(InnerItemDataWrapper itemDataWrapper) {
            String hitText = KBUgcDetailViewManager.this.getContext().getString(R.string.comment_reply_to)
                    + itemDataWrapper.nickName;
            this.replayToPreString = String.format(
                    KBUgcDetailViewManager.this.mReplyToPatten,
                    itemDataWrapper.nickName);
            KBUgcDetailViewManager.this.mInputBox.setHint(hitText);
            KBUgcDetailViewManager.this.mInputBox.showLast();
            mToReplayID = itemDataWrapper.getRawData().getStringForKey("comment_id");
        }

        /**
         * Resets the hint, prefix and target to empty strings; called after a successful commit
         * and on every touch of the list.
         */
        private void clearReplyTo() {
            KBUgcDetailViewManager.this.mInputBox.setHint("");
            replayToPreString = "";
            mToReplayID = "";
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header and footer rows report a negative id through the list's header-wrapping
            // adapter, so they are skipped; e.g. the first comment sits at position 1 and maps to
            // item 0.
            if (id >= 0) {
                // position - 1 skips the list header view
                InnerItemDataWrapper itemDataWrapper = (InnerItemDataWrapper)(KBUgcDetailViewManager.this.mListViewManager
                        .getItem(position - 1));
                if (!itemDataWrapper.isPre) {
                    performReplyTo(itemDataWrapper);
                }
            }
        }

    }
}
