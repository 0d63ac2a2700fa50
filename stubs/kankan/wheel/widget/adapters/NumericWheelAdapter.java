// Stand-in for the kankan Android-wheel NumericWheelAdapter: the numbers min..max as wheel items.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter {

	private final int minValue;
	private final int maxValue;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public int getItemsCount() {
		return Math.max(0, maxValue - minValue + 1);
	}

	/**
	 * The text of item index, or null outside the range.
	 */
	public CharSequence getItemText(int index) {
		if (index >= 0 && index < getItemsCount()) {
			return Integer.toString(minValue + index);
		}
		return null;
	}
}
