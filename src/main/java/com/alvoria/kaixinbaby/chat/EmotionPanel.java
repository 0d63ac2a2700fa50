/*
 * Two-tab smiley panel in which a radio group switches between system smiles and emoji. Each tab
 * has a data wrapper that works out columns, items per page and page count, and caches its built
 * grid pages by index. A PagedView pulls pages from the current wrapper through the adapter, and
 * the DotView mirrors the page count and the selected page. Each wrapper remembers its own page,
 * so switching tabs returns to where the user left that tab. The click handler is handed to each
 * grid only when it is built.
 */
package com.alvoria.kaixinbaby.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.emotion.EmojiDrawableUtil;
import com.alvoria.kaixinbaby.emotion.SmileArray;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.views.base.DotView;
import com.alvoria.kaixinbaby.views.page.PagedAdapter;
import com.alvoria.kaixinbaby.views.page.PagedView;

import java.util.HashMap;

public class EmotionPanel extends LinearLayout {

    public interface OnEmotionClickHandler {
        void onClickSmile(EmotionType smileType, int position, String code);
    }

    public enum EmotionType {
        system, emoji, delete,
    }

    private RadioGroup radioGroup = null;
    private DotView mDotView = null;
    private RadioButton tabDefSmile = null;
    private RadioButton tabEmojiSmile = null;
    /**
     * Lets Controller ignore a check event for the tab already showing.
     */
    private int selectedTabId = 0;
    private OnEmotionClickHandler mOnEmotionClickHandler = null;

    public EmotionPanel(Context context) {
        super(context);
        setupView();
    }

    public EmotionPanel(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        setupView();
    }

    /**
     * 设置UI的一些实例
     */
    private void setupView() {
        // Inflates the layout into this panel itself, so the findViewById calls below search its
        // children.
        inflate(getContext(), R.layout.smiley_panel, this);
        radioGroup = (RadioGroup) findViewById(R.id.smiley_panel_btn_group);
        tabDefSmile = (RadioButton) findViewById(R.id.smiley_panel_def_btn);
        tabEmojiSmile = (RadioButton) findViewById(R.id.smiley_panel_emoji_btn);
        mDotView = (DotView) findViewById(R.id.smiley_panel_dot);

        radioGroup.setOnCheckedChangeListener(new Controller());
        mPagedView = (PagedView) findViewById(R.id.smile_page);
        // Both wrappers must exist before the current wrapper is chosen and the adapter reads page
        // counts.
        initDefaultSmiles();
        initEmojiSmiles();
        // Starting on the system tab means a later check event for that tab is ignored by
        // Controller.
        selectedTabId = R.id.smiley_panel_def_btn;
        setToSelected(tabDefSmile);
        setToUnelected(tabEmojiSmile);
        mCurrentEmotionViewDataWrapper = mSysEmotionViewDataWrapper;
        mDotView.init(mCurrentEmotionViewDataWrapper.totalPage);
        mDotView.setSelected(mCurrentEmotionViewDataWrapper.curentPage);

        mAdapter = new EmotionPageViewAdapter();
        mPagedView.setAdapter(mAdapter);
        // Page height is three rows of 38 dp, matching the three rows per page counted in
        // EmotionViewDataWrapper.
        int itemSize = KBLocalDisplay.getScaledWidthPixelsByDP(38) * 3;
        mPagedView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemSize));

        mPagedView.setOnPageChangeListener(new PagedView.OnPagedViewChangeListener() {
            @Override
            public void onStopTracking(PagedView pagedView) {

            }

            @Override
            public void onStartTracking(PagedView pagedView) {

            }

            @Override
            public void onPageChanged(PagedView pagedView, int previousPage, int newPage) {
                // Saving the page in the current wrapper lets a tab switch restore it later.
                mCurrentEmotionViewDataWrapper.curentPage = newPage;
                mDotView.setSelected(newPage);
            }
        });
    }

    private void setToSelected(RadioButton radioButton) {
        // A selected tab has no top margin, a 5-pixel bottom margin and black text, so it sits
        // lower than an unselected tab (2 top, 0 bottom, white text).
        MarginLayoutParams lp = (MarginLayoutParams) radioButton.getLayoutParams();
        lp.topMargin = 0;
        lp.bottomMargin = 5;
        radioButton.setLayoutParams(lp);
        radioButton.setTextColor(Color.parseColor("#000000"));
    }

    private void setToUnelected(RadioButton radioButton) {
        MarginLayoutParams lp = (MarginLayoutParams) radioButton.getLayoutParams();
        lp.topMargin = 2;
        lp.bottomMargin = 0;
        radioButton.setLayoutParams(lp);
        radioButton.setTextColor(Color.parseColor("#ffffff"));
    }

    /**
     * 初始化emoji表情视图的各项基本参数
     */
    private void initEmojiSmiles() {
        int itemSize = KBLocalDisplay.getScaledWidthPixelsByDP(35);
        // Emoji count is the length of the code list; the system tab uses the smile array length
        // the same way.
        int total = EmojiDrawableUtil.getCodeList(getContext()).length;
        mEmojiViewDataWrapper = new EmotionViewDataWrapper(EmotionType.emoji, total, itemSize);
    }

    /**
     * 初始化默认表情视图的各项基本参数
     */
    private void initDefaultSmiles() {
        int itemSize = KBLocalDisplay.getScaledWidthPixelsByDP(35);
        int total = SmileArray.getSmiles(getContext()).length;
        mSysEmotionViewDataWrapper = new EmotionViewDataWrapper(EmotionType.system, total, itemSize);
    }

    @SuppressLint("UseSparseArrays")
    private class EmotionViewDataWrapper {
        public EmotionType type;
        public int total;
        public int itemsPerPage;
        public int totalPage;
        public int numColumn;
        /**
         * Grid pages are built once per wrapper and reused, keyed by page index.
         */
        public HashMap<Integer, EmotionGrid> viewCacheList = new HashMap<Integer, EmotionGrid>();
        public int curentPage = 0;

        public EmotionViewDataWrapper(EmotionType type, int total, int imgItemSize) {
            this.type = type;
            this.total = total;
            // Whole columns that fit the screen width; itemsPerPage is three rows of them.
            numColumn = (int) (KBLocalDisplay.SCREEN_WIDTH_PIXELS / imgItemSize);
            itemsPerPage = numColumn * 3;
            // One cell per page is left out of the count. Example: 720-pixel screen with 70-pixel
            // items gives 10 columns and 30 cells; 100 items then need ceil(100 / 29) = 4 pages.
            totalPage = (int) Math.ceil((double) total / (itemsPerPage - 1));
        }
    }

    private EmotionViewDataWrapper mCurrentEmotionViewDataWrapper;
    private EmotionViewDataWrapper mEmojiViewDataWrapper;
    private EmotionViewDataWrapper mSysEmotionViewDataWrapper;

    private PagedView mPagedView;
    private EmotionPageViewAdapter mAdapter;

    private class EmotionPageViewAdapter extends PagedAdapter {

        @Override
        public int getCount() {
            // The count follows whichever wrapper is current, so a tab switch must call
            // notifyDataSetChanged.
            return mCurrentEmotionViewDataWrapper.totalPage;
        }

        @Override
        public Object getItem(int position) {
            // Pages are served only through getView; no item object backs them.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EmotionViewDataWrapper wrapper = mCurrentEmotionViewDataWrapper;
            HashMap<Integer, EmotionGrid> list = wrapper.viewCacheList;
            // convertView is ignored; a cached grid for this page index is returned as-is, so a
            // page is built once per tab.
            if (!list.containsKey(position)) {
                EmotionGrid gridview = (EmotionGrid) inflate(getContext(), R.layout.smiley_grid, null);
                gridview.setParameters(wrapper.type, position, wrapper.total, wrapper.itemsPerPage, wrapper.totalPage,
                        wrapper.numColumn);
                // The grid keeps the handler it gets here, so a handler set later does not reach
                // pages already cached.
                gridview.setOnClickSmile(mOnEmotionClickHandler);
                gridview.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
                list.put(position, gridview);
            }
            return list.get(position);
        }
    }

    private class Controller implements RadioGroup.OnCheckedChangeListener {
        public final void onCheckedChanged(RadioGroup group, int checkedId) {
            if (selectedTabId != checkedId) {
                selectedTabId = checkedId;
                switch (checkedId) {
                case R.id.smiley_panel_def_btn: {
                    setToSelected(tabDefSmile);
                    setToUnelected(tabEmojiSmile);
                    mCurrentEmotionViewDataWrapper = mSysEmotionViewDataWrapper;
                }
                    break;
                case R.id.smiley_panel_emoji_btn: {
                    setToSelected(tabEmojiSmile);
                    setToUnelected(tabDefSmile);
                    mCurrentEmotionViewDataWrapper = mEmojiViewDataWrapper;
                }
                    break;
                // An unknown id keeps the current wrapper but still runs the refresh below.
                default: {
                    break;
                }
                }
                // Restores the new tab's saved page and refreshes the adapter so pages come from
                // the new wrapper, then rebuilds the dots for its page count.
                mPagedView.setCurrentPage(mCurrentEmotionViewDataWrapper.curentPage);
                mAdapter.notifyDataSetChanged();
                mDotView.init(mCurrentEmotionViewDataWrapper.totalPage);
                mDotView.setSelected(mCurrentEmotionViewDataWrapper.curentPage);
            }
        }
    }

    /**
     * Grids already cached keep the handler they got when built, so set this before pages are
     * first built.
     */
    public final void setOnclickSmileListener(OnEmotionClickHandler handler) {
        mOnEmotionClickHandler = handler;
    }

}
