/*
 * Places children in a grid of fixed-size cells filled row by row, with as many columns as fit the
 * width given to onMeasure. onMeasure computes the column and row counts, measures each child to
 * at most one cell and sizes itself for at least mFillLine rows. onLayout then positions the
 * children and records the cell after the last one in nextLeft/nextTop. dispatchDraw reads those
 * fields to paint the blank drawable into empty cells up to mFillLine rows, so it relies on layout
 * having run first.
 */
package com.alvoria.kaixinbaby.views.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alvoria.kaixinbaby.R;

public class FixedGridLayout extends ViewGroup {

	private int mCellWidth = 50;
	private int mCellHeight = 50;
	private int mSpaceX = 10;
	private int mSpaceY = 0;
	private int extraMarginBottom = 0;
	
	private Drawable mBlank; //提供gridview下方的空缺内容
	private int blankHeight ; //空缺的高度
	private int blankWidth; //空缺的宽度
	private int mColumn = 0;
	private int mRownum;
	private int mFillLine; //最少占几行，即使不它的行数没到这个的数量，也会强行占到这个数
	private int leftOffset;
	private int extraLeftOffset;
	private int nextLeft;
	private int nextTop;
	/**
	 * Bottom margin at attach time; the extra margin is added to this base so repeated measures do
	 * not keep increasing it.
	 */
	private int marginBottom;

	
	private GestureDetector mGesture;
	/**
	 * Confirms a single tap only when it lands inside a child's current bounds; scrolls are never
	 * claimed.
	 */
	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener(){

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			boolean result = false;
			Rect viewRect = new Rect();
	        int count = FixedGridLayout.this.getChildCount();
	        for (int i=0; i<count; i++) {
	            View child = FixedGridLayout.this.getChildAt(i);
	            int left = child.getLeft();
	            int right = child.getRight();
	            int top = child.getTop();
	            int bottom = child.getBottom();
	            viewRect.set(left, top, right, bottom);
	            if (viewRect.contains((int)e.getX(), (int)e.getY())) {
	            	result = true;
	            	break;
	            }
	        }
	        return result;
		}


		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
	        return false;
		}
	};

	
	public FixedGridLayout(Context context) {
		super(context);
		setClipChildren(false);
	}
	public FixedGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClipChildren(false);
		TypedArray typedArray=context.obtainStyledAttributes(attrs, R.styleable.FixedGridLayout);
		mCellWidth = typedArray.getDimensionPixelSize(R.styleable.FixedGridLayout_cellWidth, mCellWidth);
		// Missing attributes fall back to other values: cell height to the cell width, and
		// vertical spacing to the horizontal spacing.
		mCellHeight = typedArray.getDimensionPixelSize(R.styleable.FixedGridLayout_cellHeight, mCellWidth);
		mSpaceX = typedArray.getDimensionPixelSize(R.styleable.FixedGridLayout_spaceX, mSpaceX);
		mSpaceY = typedArray.getDimensionPixelSize(R.styleable.FixedGridLayout_spaceY, mSpaceX);
		mBlank = typedArray.getDrawable(R.styleable.FixedGridLayout_blank);
		blankHeight = typedArray.getDimensionPixelSize(R.styleable.FixedGridLayout_blankHeight,0);
		blankWidth = typedArray.getDimensionPixelSize(R.styleable.FixedGridLayout_blankWidth,0);
		extraMarginBottom = typedArray.getDimensionPixelSize(R.styleable.FixedGridLayout_extraMarginBottom,0);
		extraLeftOffset = typedArray.getDimensionPixelSize(R.styleable.FixedGridLayout_extraLeftOffset,0);
		// One row is reserved by default. Only this constructor reads attributes and creates the
		// gesture detector; the other two keep field defaults, with mFillLine at 0 and mGesture
		// null.
		mFillLine = typedArray.getInteger(R.styleable.FixedGridLayout_fillLine, 1);
		typedArray.recycle();
		mGesture = new GestureDetector(getContext(), mOnGesture);
	}
	public FixedGridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClipChildren(false);
	}

	
	public int getExtraLeftOffset() {
		return extraLeftOffset;
	}
    public void setCellWidth(int px) {
    	mCellWidth = px;
    	requestLayout();
    }
    public void setCellHeight(int px) {
    	mCellHeight = px;
    	requestLayout();
    }
    
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
		// Requires the parent to supply MarginLayoutParams, otherwise the cast throws.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
		marginBottom = params.bottomMargin;
    }
    
	/**
	 * Counts cells of width CellWidth separated by spaceX, with no gap after the last. For
	 * example, 330 px, no padding, 50 px cells and 10 px gaps: 330/60 = 5, and 5*60+50 = 350
	 * exceeds 330, so 5; at 350 px the extra cell fits and the result is 6.
	 */
	public static int getColumn(int W,int paddingW,int CellWidth,int spaceX) {
		int colum = (W - paddingW) / (CellWidth + spaceX);
		if((CellWidth + spaceX) * colum + CellWidth <= W - paddingW) {
			colum++;
		}
		return colum;
	}

	/**
	 * Always 0, so every row's left offset equals extraLeftOffset.
	 */
	public static int getLeftSpace(int W,int paddingW,int CellWidth,int spaceX,int colum) {
		return 0;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	
		int widthspecSize=MeasureSpec.getSize(widthMeasureSpec);
		int heightspecSize=MeasureSpec.getSize(heightMeasureSpec);
		
		int paddingW = getPaddingLeft() + getPaddingRight();
		int paddingH = getPaddingTop() + getPaddingBottom();
		
		// Children may be smaller than a cell but never larger.
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.AT_MOST);
		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.AT_MOST);
		
		int childCount=getChildCount();
		
		mColumn = getColumn(widthspecSize, paddingW, mCellWidth, mSpaceX);
		if(mColumn == 0) {
			// not even one cell fits
			setMeasuredDimension(resolveSize(widthspecSize, widthMeasureSpec), resolveSize(heightspecSize, heightMeasureSpec));
		}else{
			// Ceiling division: 7 children in 3 columns give 3 rows.
			mRownum = childCount % mColumn == 0 ? childCount / mColumn : childCount / mColumn + 1;
			leftOffset = extraLeftOffset+getLeftSpace(widthspecSize, paddingW, mCellWidth, mSpaceX, mColumn);
			for(int i=0; i<childCount; i++)
			{
				View child=getChildAt(i);
				child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
				
			}
			int rownum = Math.max(mRownum, mFillLine);
			// With 3 rows, 50 px cells and 10 px vertical gaps this is 170 px plus vertical
			// padding; the row count is raised to mFillLine even when fewer rows are filled.
			int measureHeight = mCellHeight * rownum + mSpaceY * (rownum - 1) + paddingH;
			// The extra bottom margin applies only to grids of more than one row.
			if(rownum > 1) {
				if(extraMarginBottom != 0) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
					params.bottomMargin = marginBottom+extraMarginBottom;
					setLayoutParams(params);
				}
			}
			setMeasuredDimension(resolveSize(widthspecSize, widthMeasureSpec), resolveSize(measureHeight, heightMeasureSpec));
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int columnStep = mCellWidth + mSpaceX;
		int rowStep = mCellHeight + mSpaceY;
		// Each child sits at the top-left corner of its cell at its measured size.
		int left = getPaddingLeft()+leftOffset;
		int top = getPaddingTop();
		nextLeft = left;
		nextTop = top;
		int columncount = 0;
		int childCount=getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			int mw = child.getMeasuredWidth();
			int mh = child.getMeasuredHeight();
			child.layout(left, top, left+mw,top+mh);
			// After the last column, the position wraps to the start of the next row.
			if (columncount >= mColumn -1) {
				columncount= 0;
				left =getPaddingLeft()+leftOffset;
				top+=rowStep;
			}else {
				columncount++;
				left +=columnStep;
			}
	    	// Tracks the cell after the latest child; with no children both stay at the grid
	    	// origin.
	    	nextLeft = left;
	    	nextTop = top;
		}
	}	

	public int getColumnNum() {
		return mColumn;
	}
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if(mBlank != null){
			int last = getChildCount();
			// Blanks are drawn only while the filled rows do not exceed mFillLine; when no column
			// fits, mRownum is stale and mColumn 0 skips this.
			if(mColumn > 0 && mRownum <= mFillLine) {
				int line = mRownum;
				int left = nextLeft;
				int top = nextTop;
				boolean elementInnerRow = true;
				// A zero size attribute falls back to the drawable's intrinsic size.
				int blankH = blankHeight == 0 ? mBlank.getIntrinsicHeight() : blankHeight;
				int blankW = blankWidth == 0 ? mBlank.getIntrinsicWidth() : blankWidth;
				// Pads the partial last row: with 7 children in 3 columns, 7 % 3 = 1, so two
				// blanks go into the 8th and 9th cells, starting at nextLeft/nextTop.
				while(last%mColumn != 0) {
					canvas.save();
					canvas.translate(left, top);
					mBlank.setBounds(0, 0, blankW, blankH);
					mBlank.draw(canvas);
					canvas.restore();
					last += 1;
					left = left+mCellWidth+mSpaceX;
					elementInnerRow = false ;
				}
				// Adds full blank rows from the filled count up to mFillLine; when the last row
				// was already full, nextTop already points at the next row, so the first blank row
				// is not moved down.
				while(line < mFillLine){
					left = getPaddingLeft() + leftOffset;
					// After a partial row has been padded or a full blank row drawn, top still points
					// at that row, so it is moved down before the next full blank row is drawn.
					if(!elementInnerRow) {
						top += mCellHeight + mSpaceY;
					}
					for(int i= 0 ; i < mColumn ;i++) {
						canvas.save();
						canvas.translate(left, top);
						mBlank.setBounds(0, 0, blankW, blankH);
						mBlank.draw(canvas);
						canvas.restore();
						left = left+mCellWidth+mSpaceX;
					}
					line += 1;
					elementInnerRow = false;
				}
			}
		}
	}
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// Events the gesture detector reports as handled are not dispatched to children; every
    	// other event, and every event when no detector was created, goes through normal dispatch.
    	return (mGesture != null && mGesture.onTouchEvent(ev)) || super.dispatchTouchEvent(ev);
    }

}
