/*
 * Wraps a ListView, or a pinned-header list when asked, whose footer shows a loading animation or
 * a "no more" view, and drives load-more paging from scrolling. Scroll events are first forwarded
 * to an optional external listener; the container then records whether the end is in view and,
 * when scrolling stops there, asks the load-more listener for data. After asking, callers report
 * back through showLoadingData() and onLoadDataComplete(hasMore), which update the footer and the
 * stored hasMore flag that gates the next request. The height recorded at the first global layout
 * lets onSizeChanged tell when the view has shrunk from its starting size. Pinned-header state is
 * recomputed through the controller on every scroll and every layout.
 */
package com.alvoria.kaixinbaby.views.list;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.alvoria.kaixinbaby.R;
import com.alvoria.sdk.utils.LogUtil;

/**
 * list view container, include two sub view: the list view,
 * and the footer view below the list items
 */

public class KBListViewContainer extends LinearLayout {

    private OnLoadMoreListener mOnLoadMoreListener;
    private ListView mListView;
    private KBPinnedHeaderListView.PinnedHeaderListViewController mPinnedHeaderListViewController;

    private RelativeLayout mFooterContentView;
    private View mNoMoreView;
    private View mCustomNoMoreView;
    private ImageView mImageLoadingMore;
    private AnimationDrawable mAniLoadingMore;

    /**
     * Together with mHasMore and a registered listener, decides whether reaching the end triggers
     * onLoadMore().
     */
    private boolean mAutoLoadMore = true;
    /**
     * Updated only by onLoadDataComplete; once false, reaching the end stops requesting data until
     * a later call passes true.
     */
    private boolean mHasMore = true;
    /**
     * Starts true, so an idle event that arrives before any onScroll call counts as being at the
     * end.
     */
    private boolean mIsEnd = true;
    private boolean mIsPinnedHeader = false;
    private boolean mNoFooterView = false;
    /**
     * Height captured at the first global layout; onSizeChanged compares against it.
     */
    protected int mOriginHeight;
    protected int mOriginWidth;
    /**
     * When true, shrinking from the original height switches the list to always scroll to its
     * bottom.
     */
    protected boolean mScrollToButtomWhenSizeChange=false;

    private OnListScrollListener mOnListScrollListener;

    public KBListViewContainer(Context context) {
        super(context);
        doLayout();
    }

    /**
     * The attributes are read before doLayout() because createContentView() picks the list type
     * from mIsPinnedHeader and doLayout() reads mNoFooterView.
     */
    public KBListViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray arr = getContext().obtainStyledAttributes(attrs,
                R.styleable.KBListView, 0, 0);
        if (arr != null) {
            if (arr.hasValue(R.styleable.KBListView_pinnedHeader)) {
                mIsPinnedHeader = arr.getBoolean(R.styleable.KBListView_pinnedHeader, false);
            }
            if (arr.hasValue(R.styleable.KBListView_autoLoadMore)) {
                mAutoLoadMore = arr.getBoolean(R.styleable.KBListView_autoLoadMore, false);
            }
            if (arr.hasValue(R.styleable.KBListView_noFooterView)) {
                mNoFooterView = arr.getBoolean(R.styleable.KBListView_noFooterView, false);
            }
        }
        arr.recycle();
        doLayout();
    }

    public KBListViewContainer(Context context, Boolean isPinnedHeader) {
        super(context);
        mIsPinnedHeader = isPinnedHeader;
        doLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (getContext()instanceof Activity) {
            // Size changes are ignored entirely while the activity requests reverse landscape.
            if(((Activity) getContext()).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE){
                return;
            }
            // Example: with an original height of 1000, a change from 1000 to 600 matches; a later
            // change from 600 to 400 does not, because oldh no longer equals the original.
            if (mScrollToButtomWhenSizeChange && oldh > h && oldh == mOriginHeight) {
                mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            }
        }
    }
    
    public void setScrollToButtomWhenSizeChange(boolean scrollToButtomWhenSizeChange) {
        mScrollToButtomWhenSizeChange = scrollToButtomWhenSizeChange;
    }

    /**
     * Builds the list and its footer; it runs inside every constructor, so createContentView() is
     * called before any subclass field initializers have run.
     */
    private void doLayout() {
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new PTROnGlobalLayoutListener());
        // set listView
        mListView = createContentView();
        LinearLayout.LayoutParams lyp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mListView.setLayoutParams(lyp);
        addView(mListView);

        // set footerView
        LayoutInflater lif = LayoutInflater.from(getContext());
        View footView = lif.inflate(R.layout.ptr_listview_footer, null);
        // The footer becomes a list item, so it gets list params; it was inflated without a parent
        // and so has none of its own.
        AbsListView.LayoutParams footlp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        footView.setLayoutParams(footlp);

        mFooterContentView = (RelativeLayout) footView
                .findViewById(R.id.ptr_id_listview_footer);
        mNoMoreView = footView.findViewById(R.id.ptr_id_listview_footer_nomore);
        mNoMoreView.setVisibility(View.INVISIBLE);
        mImageLoadingMore = (ImageView) footView
                .findViewById(R.id.ptr_id_listview_footer_loading_more);
        mImageLoadingMore.setVisibility(View.INVISIBLE);
        // The animation is the image's background and stays hidden and stopped until
        // showLoadingData().
        mAniLoadingMore = (AnimationDrawable) mImageLoadingMore
                .getBackground();
        mListView.addFooterView(footView);

        // The footer view stays in the list even when disabled; only its content is hidden.
        if (mNoFooterView) {
            mFooterContentView.setVisibility(View.GONE);
        }

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnListScrollListener != null) {
                    mOnListScrollListener.onScrollStateChanged(
                            view, scrollState);
                }

                // Loading is requested only once scrolling settles, not on every onScroll call,
                // and only if the last onScroll saw the end.
                if (mIsEnd && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    onReachButtom();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (mOnListScrollListener != null) {
                    mOnListScrollListener.onScroll(view, firstVisibleItem,
                            visibleItemCount, totalItemCount);
                }

                // totalItemCount includes the footer row, hence the minus one. Example: 20 items
                // plus the footer gives 21; with first 15 and 5 visible, 20 >= 20, so the last
                // data row being visible counts as the end.
                if (firstVisibleItem + visibleItemCount >= totalItemCount-1) {
                    mIsEnd = true;
                } else {
                    mIsEnd = false;
                }

                if (mIsPinnedHeader && view instanceof KBPinnedHeaderListView) {
                    KBPinnedHeaderListView listview = (KBPinnedHeaderListView) view;
                    processPinnedHeaderListView(listview, firstVisibleItem);
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (mIsPinnedHeader) {
            // This cast relies on createContentView() having built a pinned-header list whenever
            // the flag is set.
            KBPinnedHeaderListView listview = (KBPinnedHeaderListView) mListView;
            int firstVisibleItem = listview.getFirstVisiblePosition();
            processPinnedHeaderListView(listview, firstVisibleItem);
        }
    }

    public void setAutoLoadMore(boolean isAutoLoadMore) {
        mAutoLoadMore = isAutoLoadMore;
    }

    public void setLoadMoreHandler(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    public void setListScrollListener(OnListScrollListener listener) {
        this.mOnListScrollListener = listener;
    }

    public void setPinnedHeaderListViewController(
            KBPinnedHeaderListView.PinnedHeaderListViewController controller) {
        mPinnedHeaderListViewController = controller;
    }

    public void setListViewPinnedHeader(View pinnedHeaderView) {
        if (mIsPinnedHeader && mListView instanceof KBPinnedHeaderListView) {
            KBPinnedHeaderListView pinnedHdListView = (KBPinnedHeaderListView) mListView;
            pinnedHdListView.setPinnedHeader(pinnedHeaderView);
        }
    }

    /**
     * The custom view is placed inside the footer content; from then on showNoMore() shows it
     * instead of the built-in view.
     */
    public void setCustomNoMoreView(View noMoreView,
                                    RelativeLayout.LayoutParams lyp) {
        mCustomNoMoreView = noMoreView;
        mCustomNoMoreView.setLayoutParams(lyp);
        mFooterContentView.addView(mCustomNoMoreView);
    }

    public ListView getListView() {
        return mListView;
    }

    public Boolean isPinnedHeader() {
        return mIsPinnedHeader;
    }

    /**
     * Does nothing without a controller. The controller maps the first visible position to a
     * header state, and only the Visible and PushedUp states have their header content filled in
     * for that position.
     */
    private void processPinnedHeaderListView(KBPinnedHeaderListView view,
                                             int firstVisibleItem) {
        if (mPinnedHeaderListViewController != null) {
            KBPinnedHeaderListView.PinnedHeaderStatus status = mPinnedHeaderListViewController
                    .getPinnedHeaderState(firstVisibleItem);
            view.controlPinnedHeader(status);
            if (status == KBPinnedHeaderListView.PinnedHeaderStatus.Visible
                    || status == KBPinnedHeaderListView.PinnedHeaderStatus.PushedUp) {
                View header = view.getPinnedHander();
                mPinnedHeaderListViewController.showPinnedHeader(header,
                        firstVisibleItem);
            }
        }
    }

    /**
     * Runs once: it records the first laid-out size and then unregisters, so later size changes
     * leave mOriginHeight untouched.
     */
    private class PTROnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            mOriginWidth = getWidth();
            mOriginHeight = getHeight();
            getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    private void onReachButtom() {
        LogUtil.i("list_view", String.format("onReachButtom ----+|+------+|+----> It is important auto_load_more: %s has_more: %s",
                mAutoLoadMore, mHasMore));
        if (mOnLoadMoreListener != null && mAutoLoadMore && mHasMore) {
            mOnLoadMoreListener.onLoadMore();
        }
    }

    /**
     * Ignored after the footer has been disabled; otherwise it shows the footer, hides both "no
     * more" views and starts the animation.
     */
    public void showLoadingData() {
        if (!mNoFooterView) {
            LogUtil.i("list_view", String.format("showLoadingData"));
            mFooterContentView.setVisibility(View.VISIBLE);
            hideNoMoreView();
            mImageLoadingMore.setVisibility(View.VISIBLE);
            mAniLoadingMore.start();
        }
    }

    /**
     * Unlike setNoFootView(), this leaves the flag unset, so a later showLoadingData() or
     * showNoMore() shows the footer again.
     */
    public void hideFooterView() {
        LogUtil.i("list_view", String.format("hideFooterView"));
        mFooterContentView.setVisibility(View.GONE);
    }

    /**
     * Sets the flag checked by every method that shows the footer, so the footer stays hidden from
     * then on.
     */
    public void setNoFootView() {
        mFooterContentView.setVisibility(View.GONE);
        mNoFooterView = true;
    }

    public void showNoMore() {
        if (!mNoFooterView) {
            LogUtil.i("list_view", String.format("showNoMore"));
            mFooterContentView.setVisibility(View.VISIBLE);
            mImageLoadingMore.setVisibility(View.INVISIBLE);
            mAniLoadingMore.stop();
            if (mCustomNoMoreView != null) {
                mCustomNoMoreView.setVisibility(View.VISIBLE);
                mNoMoreView.setVisibility(View.INVISIBLE);
            } else {
                mNoMoreView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideNoMoreView() {
        mNoMoreView.setVisibility(View.INVISIBLE);
        if (mCustomNoMoreView != null) {
            mCustomNoMoreView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * mHasMore is stored even when the footer is disabled, so paging stops after a false result
     * whether or not anything is shown.
     */
    public void onLoadDataComplete(Boolean hasMore) {
        LogUtil.i("list_view", String.format("onLoadDataComplete, has_more: %s", hasMore));
        this.mHasMore = hasMore;
        if (!mNoFooterView) {
            mImageLoadingMore.setVisibility(View.INVISIBLE);
            mAniLoadingMore.stop();
            if (hasMore) {
                hideNoMoreView();
            } else {
                showNoMore();
            }
        }
    }

    /**
     * Protected so subclasses can supply another list; the pinned-header variant is chosen here
     * from the flag already set by the constructor.
     */
    protected ListView createContentView() {
        ListView lv = null;
        if (mIsPinnedHeader) {
            lv = new KBPinnedHeaderListView(getContext());
        } else {
            lv = new ListView(getContext());
        }
        lv.setSelector(R.drawable.list_selector_no_pressed);
        lv.setFooterDividersEnabled(false);
        lv.setDivider(null);
        return lv;
    }

    /**
     * Receives every scroll event before the container does its own end and pinned-header
     * handling.
     */
    public static interface OnListScrollListener {
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount);

        public void onScrollStateChanged(AbsListView view, int scrollState);
    }

    /**
     * Called when scrolling stops at the end while auto-load is on and more data is expected.
     */
    public static interface OnLoadMoreListener {
        public void onLoadMore();
    }
}
