/*
 * Lays out one page of a smiley tab as a grid of fixed-height cells. setParameters stores the tab,
 * page and counts, then installs an inner adapter and a tap listener. Both work out the page's
 * range from firstIndex and smilesOnPage. A tap on a smiley cell sends the tab, the smiley's
 * absolute index and its text code to the handler given to setOnClickSmile. The last cell sends a
 * delete instead. The listener reads the handler only when a tap happens, so the handler can be
 * set before or after setParameters.
 */
package com.alvoria.kaixinbaby.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.emotion.EmojiDrawableUtil;
import com.alvoria.kaixinbaby.emotion.SmileArray;
import com.alvoria.kaixinbaby.emotion.SpannableStringUtil;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;

/**
 * One page of the smiley panel (the root of smiley_grid). A page holds itemsPerPage cells: up to
 * itemsPerPage - 1 smileys of its tab, then blanks, and the delete cell last.
 */
public class EmotionGrid extends GridView {

	private EmotionPanel.EmotionType mType;
	private int mPage;
	private int mTotal;
	private int mItemsPerPage;
	private EmotionPanel.OnEmotionClickHandler mOnEmotionClickHandler;

	public EmotionGrid(Context context) {
		super(context);
	}

	public EmotionGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run before the grid shows anything, because the adapter is created here. itemsPerPage
	 * must be at least 1, since the delete cell sits at itemsPerPage - 1.
	 */
	public void setParameters(EmotionPanel.EmotionType type, int page, int total, int itemsPerPage,
			int totalPage, int numColumn) {
		mType = type;
		mPage = page;
		mTotal = total;
		mItemsPerPage = itemsPerPage;
		setNumColumns(numColumn);
		setAdapter(new EmotionAdapter());
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mOnEmotionClickHandler == null) {
					return;
				}
				// The delete check comes first, and it is marked by index -1 and a null code. For
				// example, with itemsPerPage 21 a tap at position 20 deletes.
				if (position == mItemsPerPage - 1) {
					mOnEmotionClickHandler.onClickSmile(EmotionPanel.EmotionType.delete, -1, null);
				} else if (position < smilesOnPage()) {
					int index = firstIndex() + position;
					mOnEmotionClickHandler.onClickSmile(mType, index, getCode(index));
				}
			}
		});
	}

	public void setOnClickSmile(EmotionPanel.OnEmotionClickHandler handler) {
		mOnEmotionClickHandler = handler;
	}

	private int firstIndex() {
		// One cell per page goes to delete, so pages advance by itemsPerPage - 1. For example,
		// itemsPerPage 21 and page 2 start at index 40.
		return mPage * (mItemsPerPage - 1);
	}

	private int smilesOnPage() {
		// With total 45 and itemsPerPage 21, page 2 gives min(20, 5) = 5 smileys. Page 3 gives 45
		// - 60 = -15, which is clamped to 0.
		return Math.max(0, Math.min(mItemsPerPage - 1, mTotal - firstIndex()));
	}

	/**
	 * The text the cell stands for: "[name]" for a system smiley, the code for an emoji.
	 */
	private String getCode(int index) {
		if (mType == EmotionPanel.EmotionType.system) {
			return "[" + SmileArray.getSmiles(getContext())[index] + "]";
		}
		return EmojiDrawableUtil.getCodeList(getContext())[index];
	}

	private class EmotionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItemsPerPage;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// There are two view types so that recycling only hands back a view of the right
			// class. Smiley cells are TextViews, while blanks and delete are ImageViews, and the
			// casts in getView depend on this.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position < smilesOnPage() ? 0 : 1;
		}

		@Override
		public boolean isEnabled(int position) {
			// Blank cells are disabled so they neither highlight nor take clicks.
			return position < smilesOnPage() || position == mItemsPerPage - 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int cellHeight = KBLocalDisplay.getScaledWidthPixelsByDP(38);
			if (position < smilesOnPage()) {
				TextView textView = (TextView) convertView;
				if (textView == null) {
					textView = new TextView(getContext());
					textView.setGravity(Gravity.CENTER);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
					textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellHeight));
				}
				int imageSize = KBLocalDisplay.getScaledWidthPixelsByDP(28);
				// The code is run through SpannableStringUtil so the cell shows the picture, 28
				// scaled dp square, instead of the raw text.
				textView.setText(SpannableStringUtil.getSpannableText(getContext(), getCode(firstIndex() + position), imageSize));
				return textView;
			}
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(getContext());
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellHeight));
			}
			if (position == mItemsPerPage - 1) {
				imageView.setImageResource(R.drawable.smiley_delete_btn);
			} else {
				// Clears the image so a recycled delete cell does not keep its icon when it is
				// reused as a blank.
				imageView.setImageDrawable(null);
			}
			return imageView;
		}
	}
}
