/*
 * Shows a background image with up to ten photo slots, placed from the detail array given to
 * initWithData. The slot list is also the drawing order: onDraw paints slots from first to last,
 * and a tap searches from last to first. The slot that is hit moves to the end of the list, so it
 * is drawn on top. getInfo and resumeByInfo save and restore per-slot state keyed by slot id, and
 * createBitmap and createThumBitmap render the composition into a bitmap.
 */
package com.alvoria.sdk.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.sdk.utils.KXJson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class KXAlbumEditView extends ImageView {

	/**
	 * addPhoto refuses slots beyond this count, so detail entries past the tenth are dropped.
	 */
	private static final int MAX_PHOTOS_COUNT = 10;

	/**
	 * Copied into each slot that initWithData creates, so it must be set before that call to reach
	 * those slots.
	 */
	public KXExtendImage.KXExtendViewListener mExtendViewListener;

	private final LinkedList<KXExtendImage> mPhotos = new LinkedList<KXExtendImage>();
	private KXExtendImage mTouchingImage;

	public KXAlbumEditView(Context context) {
		super(context);
	}

	public KXAlbumEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initWithData(KXJson responseData) {
		resetAllHighLight();

		KXJson detailJson = responseData.getJsonForKey("detail");

		// Slot ids follow the array index; getInfo and resumeByInfo use these ids as map keys.
		for (int i = 0; i < detailJson.count(); i++) {
			KXJson tmpJson = detailJson.getJsonForIndex(i);
			KXExtendImage extendImage = new KXExtendImage(getContext());
			RectF imageRect = new RectF();
			imageRect.set(tmpJson.getIntForKey("posx"),
					tmpJson.getIntForKey("posy"),
					tmpJson.getIntForKey("posx") + tmpJson.getIntForKey("width"),
					tmpJson.getIntForKey("posy") + tmpJson.getIntForKey("height"));
			extendImage.setEmpty(imageRect);
			extendImage.mImageId = i;
			extendImage.mExtendViewListener = mExtendViewListener;
			addPhoto(extendImage);
		}
		ImageLoader.getInstance().displayImage(
				responseData.getStringForKey("background"), this);
		requestLayout();
	}

	public boolean addPhoto(KXExtendImage extendPhoto) {
		boolean isSuc = false;
		if (mPhotos.size() < MAX_PHOTOS_COUNT) {
			resetAllHighLight();
			mPhotos.add(extendPhoto);
			invalidate();
			isSuc = true;
		}
		return isSuc;
	}

	public void removeAllPhotos() {
		// Removing the list from itself empties it.
		mPhotos.removeAll(mPhotos);
		mTouchingImage = null;
		invalidate();
	}

	public LinkedList<KXExtendImage> getPhotos() {
		// Returns the live list, so changes made by callers affect drawing and hit testing.
		return mPhotos;
	}

	private void resetAllHighLight() {
		for (KXExtendImage extendPhoto : mPhotos) {
			if (extendPhoto != null) {
				extendPhoto.isEdit = false;
			}
		}
		mTouchingImage = null;
	}

	/**
	 * Only slots that hold an image are included, keyed by mImageId. When none are set, null is
	 * returned instead of an empty map.
	 */
	@SuppressLint("UseSparseArrays") 
	/**
	 * 得到照片图信息参数
	 * 
	 * @return
	 */
	public HashMap<Integer, HashMap<String, Object>> getInfo() {
		HashMap<Integer, HashMap<String, Object>> albumEditViewMap = new HashMap<Integer, HashMap<String, Object>>();
		HashMap<String, Object> albumPhotoMap;
		KXExtendImage currentImage = null;

		if (mPhotos != null) {
			for (Iterator<KXExtendImage> itPhotos = mPhotos.iterator(); itPhotos
					.hasNext();) {
				currentImage = itPhotos.next();
				if (currentImage.isSetted) {
					albumPhotoMap = currentImage.getInfo();
					albumEditViewMap.put(currentImage.mImageId, albumPhotoMap);
				}
			}
		}
		if (albumEditViewMap.size() > 0) {
			return albumEditViewMap;
		} else {
			return null;
		}
	}

	/**
	 * 生成缩略图标
	 * 
	 * @return
	 */
	public Bitmap createThumBitmap(int paramWidth, int paramHeight) {
		KXExtendImage currentImage = null;
		int w = KBLocalDisplay.getScaledWidthPixelsByDP(320);
		int h = KBLocalDisplay.getScaledWidthPixelsByDP(213);

		Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newb);
		resetAllHighLight();
		canvas.save();
		if (mPhotos != null) {
			for (Iterator<KXExtendImage> itPhotos = mPhotos.iterator(); itPhotos
					.hasNext();) {
				currentImage = itPhotos.next();
				// Empty slots are hidden for the capture, and isDisplay stays false after this
				// method returns, so they stay hidden on screen too. The full-size render is then
				// scaled to the requested size.
				if (!currentImage.isSetted) {
					currentImage.isDisplay = false;
				}
			}
		}
		super.draw(canvas);
		canvas.restore();

		return Bitmap.createScaledBitmap(newb, paramWidth, paramHeight, true);
	}

	/**
	 * 生成一个图标
	 * 
	 * @return
	 */
	public Bitmap createBitmap() {
		// Like createThumBitmap, but it also clears edit flags so no frame is drawn, and it
		// returns the full-size bitmap unscaled.
		KXExtendImage currentImage = null;
		int w = KBLocalDisplay.getScaledWidthPixelsByDP(320);
		int h = KBLocalDisplay.getScaledWidthPixelsByDP(213);
		Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(newb);
		canvas.save();
		if (mPhotos != null) {
			for (Iterator<KXExtendImage> itPhotos = mPhotos.iterator(); itPhotos
					.hasNext();) {
				currentImage = itPhotos.next();
				if (!currentImage.isSetted)
					currentImage.isDisplay = false;
				currentImage.isEdit = false;
			}
			this.invalidate();
		}
		super.draw(canvas);
		canvas.restore();
		return newb;
	}

	/**
	 * 根据指定信息初始化镜像信息
	 * 
	 * @param saveInfoHashMap
	 */
	public void resumeByInfo(
			HashMap<Integer, HashMap<String, Object>> saveInfoHashMap) {
		if (saveInfoHashMap != null) {
			HashMap<String, Object> tmpSaveHashMap;
			for (Iterator<KXExtendImage> itPhotos = mPhotos.iterator(); itPhotos
					.hasNext();) {
				KXExtendImage extendPhoto = itPhotos.next();
				// A slot whose id has no saved entry gets null passed to its resumeByInfo.
				tmpSaveHashMap = saveInfoHashMap.get(extendPhoto.mImageId);

				extendPhoto.resumeByInfo(tmpSaveHashMap);
			}
			requestLayout();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Moves go only to the slot chosen on the previous release.
			if (mTouchingImage != null) {
				mTouchingImage.touchEvent(event);
			}
			break;
		case MotionEvent.ACTION_UP:
			resetAllHighLight();

			// The iterator runs to the end so the backward walk starts at the last slot, which is
			// drawn on top.
			ListIterator<KXExtendImage> itr = mPhotos.listIterator();
			while (itr.hasNext()) {
				itr.next();
			}
			// 从最上层的照片开始查找被点中的照片
			while (itr.hasPrevious()) {
				KXExtendImage photo = itr.previous();
				if (photo.computeHit(event.getX(), event.getY())) {
					mTouchingImage = photo;

					// The hit slot gets the release event before the close-button and reordering
					// checks run.
					mTouchingImage.touchEvent(event);

					break;
				}
			}

			if (mTouchingImage != null) {
				// A tap on the close control removes the slot from the list while mTouchingImage
				// still holds it. resetAllHighLight has cleared its edit flag, so onDraw draws no
				// frame for it.
				if (mTouchingImage.clickedClose(event.getX(), event.getY())) {
					mPhotos.remove(mTouchingImage);
					break;
				}
				// Removing and then adding at the end brings the slot to the top: [A, B, C] with B
				// hit becomes [A, C, B].
				mPhotos.remove(mTouchingImage);
				mPhotos.addLast(mTouchingImage);
				if (mTouchingImage.isSetted)
					mTouchingImage.isEdit = true;
			}

			break;

		default:
			// Down and other actions go to the slot chosen on the previous release, so a drag acts
			// on the slot that is already selected.
			if (mTouchingImage != null) {
				mTouchingImage.touchEvent(event);
			}
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		if (mPhotos != null) {
			for (KXExtendImage extendImage : mPhotos) {
				// Each visible slot paints a placeholder while empty, then a border before and
				// after its image.
				if (extendImage.isDisplay) {
					if (!extendImage.isSetted)
						extendImage.drawBackground(canvas);
					extendImage.drawBorder(canvas);
					extendImage.Draw(canvas);
					extendImage.drawBorder(canvas);
				}
			}
		}
		// The frame and control points are drawn last, over all slots, and only for a selected
		// slot in edit mode.
		if (mTouchingImage != null && mTouchingImage.isEdit
				&& mTouchingImage.isDisplay) {
			mTouchingImage.drawFrame(canvas);
			mTouchingImage.drawControlPoints(canvas);
		}
		canvas.restore();
	}

	public RectF getDispImageBounds() {
		// Needs a drawable, which is set once the background image has loaded.
		Rect imageRect = getDrawable().getBounds();
		return new RectF(imageRect);
	}

}
