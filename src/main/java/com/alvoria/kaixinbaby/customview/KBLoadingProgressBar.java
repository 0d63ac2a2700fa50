/*
 * Draws three dots in a row. In each step one dot shrinks from the big radius to the small one
 * while the next grows, so the big dot seems to travel left to right and wrap around. The phase
 * comes from the view's drawing time, and onDraw keeps scheduling redraws every _animationTime ms
 * until setVisibility hides the view.
 */
package com.alvoria.kaixinbaby.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.alvoria.kaixinbaby.R;

public class KBLoadingProgressBar extends View {

	
	private int _smallRadius = 4;
	private int _bigRadius = 6;
	private int _space = 15;
	private int _duration = 280;                                //每一步的时间间隔
	private volatile boolean _isStopped;                        //表示要不要重绘了，如果xml里面visiblity是gone或者inivisible之类，不应该再重绘了
	private int _animationTime = 60;                            //重画的frequency
	private int _circleColor = 0xff97cc5f;
	
	/**
	 * For each step, index 0 is the dot that shrinks and index 1 the dot that grows; the third dot
	 * stays small.
	 */
	int[][] _starts = {{0,1},{1,2},{2,0}};
	Paint paint = new Paint();
	
	public KBLoadingProgressBar(Context context) {
		this(context, null);
	}
	
	public KBLoadingProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * The field defaults are already assigned when this body runs, so they serve as fallbacks for
	 * attributes absent from the XML; the radius and space defaults are taken as raw pixels.
	 */
	public KBLoadingProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KBLoadingProgressBar, defStyle, 0);
		
		_duration = a.getInt(R.styleable.KBLoadingProgressBar_duration, _duration);
		_animationTime = a.getInt(R.styleable.KBLoadingProgressBar_animationTime, _animationTime);
		_smallRadius = a.getDimensionPixelSize(R.styleable.KBLoadingProgressBar_smallRadius, _smallRadius);
		_bigRadius = a.getDimensionPixelSize(R.styleable.KBLoadingProgressBar_bigRadius, _bigRadius);
		_space = a.getDimensionPixelSize(R.styleable.KBLoadingProgressBar_space, _space);
		_circleColor = a.getColor(R.styleable.KBLoadingProgressBar_circleColor, _circleColor);
		a.recycle();
		
		
	}
	
	public void show(boolean show) {
		setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	@Override
    public void setVisibility(int v) {
        // Acts only on a real change. Becoming visible clears the stop flag and invalidates, which
        // restarts the redraw loop that ended after the view was hidden.
        if (getVisibility() != v) {
            if (v == View.GONE || v == View.INVISIBLE) {
            	_isStopped = true;
            }
            else {
            	_isStopped = false;
            	invalidate();
            }
        }
        super.setVisibility(v);
    }
	
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		long now = getDrawingTime();
		// Example with duration 280 and drawing time 700 ms: 700 / 280 = 2, so the step is {2,0}.
		// Then current = 140 / 280 = 0.5 and smallDif = (6 - 4) × 0.5 = 1, so both changing dots
		// are drawn at radius 5.
		int nowStart = (int) (now / _duration) % 3;                      //当前哪一个圆是大圆
		float current = (now % _duration) / ((float) _duration);         //上面出现大圆的一个过程对应的进行百分比
		
		float smallDif = (_bigRadius - _smallRadius) * current;
		float bigR = _bigRadius - smallDif;
		float smallR = _smallRadius + smallDif;
		
		paint.setColor(_circleColor);
		
		paint.setAntiAlias(true);
		
		// Centres are offset by the big radius so the largest dot fits inside the padding.
		int cx = getPaddingLeft() + _bigRadius;
		int cy = getPaddingTop() + _bigRadius;
		
		int[] nows = _starts[nowStart];
		for (int i = 0; i < 3; i++) {
			if (i == nows[0]) {
				canvas.drawCircle(cx + _space * i, cy, bigR, paint);
			} else if (i == nows[1]) {
				canvas.drawCircle(cx + _space * i, cy, smallR, paint);
			} else {
				canvas.drawCircle(cx + _space * i, cy, _smallRadius, paint);
			}
		}
		
		canvas.restore();
		
		if (!_isStopped) {
			postInvalidateDelayed(_animationTime);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Leaves room for a full big dot plus two spacings between centres. With the default
		// values and no padding this is 12 + 30 = 42 by 12 pixels, before resolveSize applies the
		// parent's constraints.
		int w = getPaddingLeft() + _bigRadius * 2 + _space * 2 + getPaddingRight();
		int h = getPaddingTop() + _bigRadius * 2 + getPaddingBottom();
		
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}
}
