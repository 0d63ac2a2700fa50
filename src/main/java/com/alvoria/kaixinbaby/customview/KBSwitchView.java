/*
 * Draws the switch from a single flag, mIsOn. performClick flips the flag, redraws, calls the
 * listener and then the normal click handling, in that order. setSwitchOn only stores the flag and
 * redraws. The string forms map on to "1" and off to "0".
 */
package com.alvoria.kaixinbaby.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch: a rounded track, green when on, with a white knob at the side of the state.
 * A tap flips it and tells the listener; setting it from code does not.
 */
public class KBSwitchView extends View {

	public interface OnSwitchChangeListener {
		void onSwitchChanged(View switchView, boolean isOn);
	}

	private static final int COLOR_ON = 0xFF4CD964;
	private static final int COLOR_OFF = 0xFFCCCCCC;

	private boolean mIsOn = false;
	private OnSwitchChangeListener mOnSwitchChangeListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mRect = new RectF();

	public KBSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Makes the view clickable so that taps reach performClick.
		setClickable(true);
	}

	public void setOnSwitchChangeListener(OnSwitchChangeListener listener) {
		mOnSwitchChangeListener = listener;
	}

	public void setSwitchOn(boolean isOn) {
		mIsOn = isOn;
		invalidate();
	}

	/**
	 * "1" is on, anything else off.
	 */
	public void setSwitchOn(String isOn) {
		setSwitchOn("1".equals(isOn));
	}

	public String isSwitchOnString() {
		return mIsOn ? "1" : "0";
	}

	@Override
	public boolean performClick() {
		mIsOn = !mIsOn;
		invalidate();
		if (mOnSwitchChangeListener != null) {
			mOnSwitchChangeListener.onSwitchChanged(this, mIsOn);
		}
		// Runs any ordinary OnClickListener after the state has flipped and the switch listener
		// has been told.
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// The default size is 51 x 31 dp, for example 102 x 62 px at density 2. resolveSize lets
		// an exact or at-most parent spec override it.
		setMeasuredDimension(resolveSize((int) (51 * density), widthMeasureSpec),
				resolveSize((int) (31 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float height = getHeight();
		float radius = height / 2;
		mRect.set(0, 0, getWidth(), height);
		mPaint.setColor(mIsOn ? COLOR_ON : COLOR_OFF);
		canvas.drawRoundRect(mRect, radius, radius, mPaint);
		mPaint.setColor(0xFFFFFFFF);
		float knobX = mIsOn ? getWidth() - radius : radius;
		// The knob's centre sits one radius in from the edge. A knob radius of radius - 2 leaves a
		// 2 px ring of track colour around it.
		canvas.drawCircle(knobX, radius, radius - 2, mPaint);
	}
}
