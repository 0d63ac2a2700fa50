/*
 * Draws a list of letters in equal slots down the view's height, highlights the touched one and
 * reports letter changes to a listener. A touch becomes a slot index through its share of the view
 * height, and onDraw recomputes the same slot height from the current height, so drawing and
 * hit-testing stay in step after a resize.
 */
package com.alvoria.kaixinbaby.views.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alvoria.kaixinbaby.R;

/**
 * 右侧的索引条
 * 
 */
public class IndexSelector extends View {

	private String[] indexLetterList = new String[0];
	
	/**
	 * Index of the highlighted letter, or -1 for none.
	 */
	private int choose = -1;// 选中
	private Paint paint = new Paint();
	/**
	 * Set while a finger is down, to tint the background.
	 */
	private boolean showBkg = false;

	private int mItemHalfHeight;
	private int mItemHeight;
	
	public IndexSelector(Context context) {
		super(context);
	}

	public IndexSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * An empty list is ignored and the previous letters are kept. Slot height comes from the
	 * current view height at draw time. For example, 520 px and 26 letters give 20
	 * px slots.
	 */
	public void setIndexLetterList(String[] indexList) {
		if(indexList.length==0) return;
		indexLetterList = indexList;
		final float  height = (getHeight()-0)/indexList.length;
		mItemHeight = (int)height;
		mItemHalfHeight = (int)height/2;
		invalidate();
	}

	/*
	 * 绘制
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(indexLetterList.length==0) return;
		if (showBkg) {
			canvas.drawColor(Color.parseColor("#08000000"));
		}

		final int width = getWidth();
		// Recomputed on every draw from the current height, replacing the values set in
		// setIndexLetterList.
		mItemHeight = getHeight() / indexLetterList.length;
		mItemHalfHeight = mItemHeight / 2;
		for (int i = 0; i < indexLetterList.length; i++) {
			paint.setColor(Color.parseColor("#bbbbbb"));
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextSize(getContext().getResources().getDimension(R.dimen.index_bar_leter_size));
			// 选中的状态
			if (i == choose) {
				paint.setColor(Color.parseColor("#3399ff"));
				paint.setFakeBoldText(true);
			}
			// x坐标等于中间-字符串宽度的一半.
			final float xPos = width / 2 - paint.measureText(indexLetterList[i]) / 2;
			// The baseline sits at each slot's middle: with 20 px slots, the fourth letter (i = 3)
			// is drawn at y = 70.
			final float yPos = mItemHeight * i + mItemHalfHeight;
			canvas.drawText(indexLetterList[i], xPos, yPos, paint);
			// Because the paint is reset after each letter, color, typeface and size are set again
			// at the top of the loop.
			paint.reset();// 重置画笔
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every event is reported as consumed, even with an empty list.
		if(indexLetterList.length==0) return true;
		final int action = event.getAction();
		final float y = event.getY();// 点击y坐标
		final int oldChoose = choose;
		final OnTouchingLetterChangedListener listener = mOnTouchingLetterChangedListener;
		// For example, a 520 px bar with 26 letters and a touch at y = 130 gives 130/520*26 = 6.5,
		// truncated to 6; a touch at or past the bottom gives 26 or more and is ignored below.
		final int index = (int) (y / getHeight() * indexLetterList.length);// 点击y坐标所占总高度的比例*a数组的长度就等于点击b中的个数.
		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Release or cancel clears the highlight and background without notifying the listener.
			showBkg = false;
			choose = -1;
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			// The highlight moves only when a listener is set and the slot has changed, so without
			// a listener no letter is ever highlighted.
			if (oldChoose != index && listener != null) {
				if (index >= 0 && index < indexLetterList.length) {
					listener.onTouchingLetterChanged(indexLetterList[index]);
					choose = index;
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_DOWN:
			// A down event shows the background even when it lands outside every slot.
			showBkg = true;
			if (oldChoose != index && listener != null) {
				if (index >= 0 && index < indexLetterList.length) {
					listener.onTouchingLetterChanged(indexLetterList[index]);
					choose = index;
					invalidate();
				}
			}
			break;
			
		default:
			break;
		}
		return true;
	}

	/**
	 * 向外公开的方法
	 * 
	 * @param onTouchingLetterChangedListener
	 */
	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.mOnTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	/**
	 * 接口
	 */
	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	private OnTouchingLetterChangedListener mOnTouchingLetterChangedListener;

}
