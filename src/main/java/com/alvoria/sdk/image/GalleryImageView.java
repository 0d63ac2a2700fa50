package com.alvoria.sdk.image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * A photo page that can be zoomed and panned. At scale 1 the picture fits the view, centred;
 * it zooms up to MAX_SCALE. A picture smaller than the view on an axis stays centred on it,
 * a larger one always covers the view on that axis.
 */
public class GalleryImageView extends ImageView {

	private static final float MAX_SCALE = 3f;
	private static final float DOUBLE_TAP_SCALE = 2f;
	/** Edges within this many pixels of the view's edge count as on it. */
	private static final float BOUND_SLOP = 1f;

	/** Fits the picture into the view. */
	private final Matrix mBaseMatrix = new Matrix();
	/** The zoom and pan on top of the fit. */
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mValues = new float[9];

	public GalleryImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	/**
	 * The zoom over the fitted picture: 1 when it just fits.
	 */
	public float getScaleXX() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}

	/**
	 * Zooms to scale (kept within 1..MAX_SCALE), keeping the point (centerX, centerY) of the view
	 * in place as far as the picture allows.
	 */
	public void zoomTo(float scale, float centerX, float centerY) {
		scale = Math.max(1f, Math.min(MAX_SCALE, scale));
		float delta = scale / getScaleXX();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
		applyMatrix();
	}

	/**
	 * Double tap: back to the fit when zoomed, else zoom in on the tapped point.
	 */
	public void toggleZoom(float x, float y) {
		if (getScaleXX() > 1f) {
			zoomTo(1f, x, y);
		} else {
			zoomTo(DOUBLE_TAP_SCALE, x, y);
		}
	}

	/**
	 * Moves the view over the picture by (dx, dy): the picture itself moves by (-dx, -dy).
	 */
	public void panImage(float dx, float dy) {
		mSuppMatrix.postTranslate(-dx, -dy);
		applyMatrix();
	}

	/**
	 * Whether the picture is taller than the view, so that it can be panned up and down.
	 */
	public boolean isNeedDrag() {
		RectF rect = getImageRect();
		return rect != null && rect.height() > getHeight() + BOUND_SLOP;
	}

	public boolean isLeftBound() {
		RectF rect = getImageRect();
		return rect == null || rect.left >= -BOUND_SLOP;
	}

	public boolean isRightBound() {
		RectF rect = getImageRect();
		return rect == null || rect.right <= getWidth() + BOUND_SLOP;
	}

	public boolean isTopBound() {
		RectF rect = getImageRect();
		return rect == null || rect.top >= -BOUND_SLOP;
	}

	public boolean isBottomBound() {
		RectF rect = getImageRect();
		return rect == null || rect.bottom <= getHeight() + BOUND_SLOP;
	}

	private void resetMatrix() {
		mBaseMatrix.reset();
		mSuppMatrix.reset();
		Drawable drawable = getDrawable();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
				&& getWidth() > 0 && getHeight() > 0) {
			mBaseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	/**
	 * Keeps the picture in place (see the class comment), then shows it with the matrices.
	 */
	private void applyMatrix() {
		RectF rect = getImageRect();
		if (rect != null) {
			mSuppMatrix.postTranslate(fix(rect.left, rect.right, getWidth()), fix(rect.top, rect.bottom, getHeight()));
		}
		setImageMatrix(getDisplayMatrix());
	}

	/**
	 * The shift that centres a span [start, end] shorter than size, or else closes any gap it
	 * leaves at either edge of [0, size].
	 */
	private static float fix(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2f - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}

	private Matrix getDisplayMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/**
	 * Where the picture is drawn in the view, or null without a picture.
	 */
	private RectF getImageRect() {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
			return null;
		}
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		getDisplayMatrix().mapRect(rect);
		return rect;
	}
}
