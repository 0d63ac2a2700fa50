/*
 * Lets a pager of images split touches between paging and the current image. Each event first goes
 * to a GestureDetector so that a double tap toggles zoom, and then a NONE/DRAG/ZOOM mode is
 * tracked. One-finger drags go to the pager when shouldMoveFrame allows it and otherwise pan a
 * zoomed image. Two-finger moves scale the image relative to its scale when the second finger
 * landed. When the current page is not a GalleryImageView, events go straight to PagedView.
 */
package com.alvoria.kaixinbaby.views.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.alvoria.sdk.image.GalleryImageView;

@SuppressLint("FloatMath")
public class PhotoPagedView extends PagedView{
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * DRAG from the first touch, ZOOM once a second finger lands more than 10 px away, and NONE
	 * after the last finger lifts.
	 */
	private int mMode = NONE;
	/**
	 * Origin of the current drag; each move's delta is measured from this point.
	 */
	private PointF mPtLastMove = new PointF();
	private float mOldDist;
	private long mNextChangePositionTime;	
	private GestureDetector gestureScanner;
	/**
	 * Image scale captured when the second finger lands; zoom ratios are multiplied by it.
	 */
	private float mOriginRation = 1.0f;
	private boolean mHasStartTracing = false;
	
	public PhotoPagedView(Context context) {
		this(context, null);
	}

	public PhotoPagedView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	public PhotoPagedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		gestureScanner=new GestureDetector(new MySimpleGesture());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureScanner.onTouchEvent(event);
		int	 action =event.getAction() & MotionEvent.ACTION_MASK; 
		int	ptCount = event.getPointerCount();

		GalleryImageView imgPage = getImageView();
		if(imgPage==null){
			return super.onTouchEvent(event);
		}
		switch(action)
		{
		case MotionEvent.ACTION_DOWN: 
			{
				mPtLastMove.set(event.getX(), event.getY());
				mMode = DRAG;
			}
			break;
		case MotionEvent.ACTION_UP: 
			mMode = NONE; 
			// Only a page that has started sliding needs PagedView to settle it; otherwise the
			// release is consumed so that a pan or zoom does not become a page flip.
			if(thisPageHasMoved()){
				return super.onTouchEvent(event);
			}else{
				return true;
			}				
		case MotionEvent.ACTION_CANCEL: 
			break;
		case MotionEvent.ACTION_POINTER_DOWN: 
			{
				mOriginRation = imgPage.getScaleXX();
				mOldDist = spacing(event);
				// Fingers closer than 10 px would give an unstable ratio, so zoom mode starts only
				// above that distance.
				if (mOldDist > 10f) {
					mMode = ZOOM;						
				}
				return true;
			}
		case MotionEvent.ACTION_POINTER_UP: 
			{
				mMode = DRAG;
				int index = event.getActionIndex();
				if(ptCount == 2){
					// With two pointers, the finger that stays keeps dragging: lifting index 1
					// leaves index 0, so the drag resumes from that finger's position without a
					// jump.
					int remainIndex = (index == 1) ? 0 : 1;
					mPtLastMove.set(event.getX(remainIndex), event.getY(remainIndex));
				}
				return true;
			}
		case MotionEvent.ACTION_MOVE:
			if(mMode==DRAG){
				float dx=event.getX()-mPtLastMove.x;
				float dy=event.getY()-mPtLastMove.y;
				boolean moveToLeft = (dx<0)?true:false;
				boolean moveToUp = (dy>0)?true:false;
				// When the frame moves, the event goes to PagedView and the tracking start is
				// reported once per run of frame moves.
				if(shouldMoveFrame(imgPage, moveToLeft, moveToUp)){
					mPtLastMove.set(event.getX(), event.getY());
					//tracing the first move position
					if(!mHasStartTracing){
						mHasStartTracing = true;
						performStartTracking((int)event.getX());
					}						
					return super.onTouchEvent(event);
				}else{
					mHasStartTracing = false;
				}
				 
				// Only an image scaled above 1 pans. A move at or past mNextChangePositionTime
				// pans nothing and sets the deadline 500 ms ahead; moves before that deadline pan
				// by the delta.
				if(imgPage.getScaleXX()>1){
					 //target frame moving
					 if(event.getEventTime()>=mNextChangePositionTime){
						  mNextChangePositionTime = event.getEventTime()+500;
					 }
					 else{ 		
						if( imgPage.isNeedDrag()){
							imgPage.panImage(-dx,(mPtLastMove.y-event.getY()));
							mPtLastMove.set(event.getX(), event.getY());
						}else{
							 // When isNeedDrag is false, only horizontal panning is applied and
							 // the vertical origin is kept.
							 imgPage.panImage(-dx, 0);
							 mPtLastMove.set(event.getX(), mPtLastMove.y);
						}
					}	
				 }
				return true;
			}
			else if(mMode==ZOOM)
			{
				float newDist = spacing(event);
				if (newDist > 10f) {
					// Fingers that started 200 px apart at scale 1.5 and are now 300 px apart give
					// 1.5 × 1.5 = 2.25, centred on the midpoint between them.
					float ratio = newDist / mOldDist;
					ratio =  ratio * mOriginRation;
					if(ptCount==2){
						float cx=(event.getX(0)+event.getX(1))/2;
						float cy=(event.getY(0)+event.getY(1))/2;
						imgPage.zoomTo(ratio, cx, cy);
						return true;
					}
				}	
				break;
			}
		}		
		return super.onTouchEvent(event);
}

	/**
	 * Returns true when the drag should page instead of pan. That holds when the page is already
	 * sliding, when the image sits at all four bounds, or when it is at just one horizontal edge
	 * and the finger moves away from it, for example at the left bound while dragging right.
	 */
	private boolean shouldMoveFrame(GalleryImageView imgPage, boolean moveToLeft, boolean moveToUp) {
		boolean moveFrame = false;
		if(thisPageHasMoved()){
			moveFrame = true;
		}else if(imgPage.isRightBound()&&imgPage.isLeftBound()&&imgPage.isTopBound()&&imgPage.isBottomBound()){
			moveFrame = true;
		}else if(imgPage.isLeftBound()||imgPage.isRightBound()){
			if(imgPage.isLeftBound()&&imgPage.isRightBound()){
				if(imgPage.isTopBound() && imgPage.isBottomBound()){
					moveFrame = true;
				}
			}else if(imgPage.isLeftBound()){
				if(!moveToLeft){
					moveFrame = true;
				}
			}else{
				if(moveToLeft){
					moveFrame = true;
				}
			}
		}
		return moveFrame;
	}

		
	private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			GalleryImageView imgPage = getImageView();
			if(imgPage!=null){
				imgPage.toggleZoom(e.getX(), e.getY());
			}
			return true;
		}
	}
	
 	/**
 	 * Null whenever the current page is not a GalleryImageView, which makes onTouchEvent defer to
 	 * PagedView.
 	 */
 	private GalleryImageView getImageView(){
		View view=getCurrentView();
		return view instanceof GalleryImageView ? (GalleryImageView) view : null;
	}
	
	
	/**
	 * Distance between pointers 0 and 1, so two pointers are required; offsets of 3 and 4 give 5.
	 */
	private float spacing(MotionEvent event) {
	   float x = event.getX(0) - event.getX(1);
	   float y = event.getY(0) - event.getY(1);
	   return FloatMath.sqrt(x * x + y * y);
    }

}
