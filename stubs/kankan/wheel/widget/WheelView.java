// Stand-in for the kankan Android-wheel WheelView: a vertical picker that shows the adapter's items
// with the current one in the middle; dragging up or down moves the current item.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class WheelView extends View {

	// Items shown above and below the current one.
	private static final int SIDE_ITEMS = 2;

	private NumericWheelAdapter viewAdapter;
	private int currentItem;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final int itemHeight;

	private float lastTouchY;
	private float dragOffset;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		textPaint.setTextSize(20 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(0xFF000000);
		linePaint.setColor(0xFF888888);
		linePaint.setStrokeWidth(density);
		itemHeight = (int) (40 * density);
	}

	/**
	 * This stub accepts only a NumericWheelAdapter, where the library's setViewAdapter takes any
	 * WheelViewAdapter. Setting an adapter also moves the current item back to 0.
	 */
	public void setViewAdapter(NumericWheelAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		currentItem = 0;
		dragOffset = 0;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * An index outside the adapter's items is ignored.
	 */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()) {
			return;
		}
		currentItem = index;
		dragOffset = 0;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = resolveSize(itemHeight * (SIDE_ITEMS * 2 + 1), heightMeasureSpec);
		int width = resolveSize((int) textPaint.measureText("0000") * 2, widthMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		float centerX = getWidth() / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
		if (viewAdapter == null) {
			return;
		}
		float baseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2f;
		for (int i = -SIDE_ITEMS - 1; i <= SIDE_ITEMS + 1; i++) {
			CharSequence text = viewAdapter.getItemText(currentItem + i);
			if (text == null) {
				continue;
			}
			float y = baseline + i * itemHeight + dragOffset;
			float distance = Math.min(1f, Math.abs(i * itemHeight + dragOffset) / (itemHeight * (SIDE_ITEMS + 1f)));
			textPaint.setAlpha((int) (255 * (1f - distance)));
			canvas.drawText(text.toString(), centerX, y, textPaint);
		}
		textPaint.setAlpha(255);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			dragOffset += event.getY() - lastTouchY;
			lastTouchY = event.getY();
			// Dragging down by one item height shows the previous item, up the next one.
			while (dragOffset >= itemHeight / 2f && currentItem > 0) {
				currentItem--;
				dragOffset -= itemHeight;
			}
			while (dragOffset <= -itemHeight / 2f && currentItem < viewAdapter.getItemsCount() - 1) {
				currentItem++;
				dragOffset += itemHeight;
			}
			// At either end the items go no further than half an item.
			dragOffset = Math.max(-itemHeight / 2f, Math.min(itemHeight / 2f, dragOffset));
			invalidate();
			break;
		// On release the offset simply drops to zero. The library's wheel can fling, and it
		// scrolls to the nearest item with an animation.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragOffset = 0;
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}
}
