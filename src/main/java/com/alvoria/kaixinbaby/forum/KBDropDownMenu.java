/*
 * Builds a drop-down menu from a string array: a header shows the current label and an arrow, and
 * tapping the header or the drop-down area opens or closes the item list with a fade and an arrow
 * rotation. Tapping an item closes the list, then setCurrentIndex updates the header, recolors the
 * items and notifies the listener. mIsShow records whether the list is open and decides which way
 * each toggle animates. mTextViews is filled in the same order as mStrings, so a list position is
 * a menu index.
 */
package com.alvoria.kaixinbaby.forum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.sdk.ui.InOutAnimation;
import com.alvoria.sdk.ui.InOutRelativeLayout;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class KBDropDownMenu extends RelativeLayout implements View.OnClickListener {
	
	public void setOnDropDownMenuListener(OnDropDownMenuListener listener) {
		mDropDownMenuListener = listener;
	}
	
	/**
	 * strings may be null; then no items are built and mTextViews stays null.
	 */
	public KBDropDownMenu(Context context, String[] strings) {
		super(context);
		mStrings = strings;
		initialize();
	}

	public void setCurrentIndex(int index) {
		// Only the upper bound is checked, so callers must pass a non-negative index.
		if(mStrings != null && index < mStrings.length) {
			String word = mStrings[index];
			mTopTextView.setText(word);
			// With index 2 of four items, the third text turns green and the other three turn
			// gray.
			for (int i = 0; i < mTextViews.size(); i++) {
				TextView tv = mTextViews.get(i);
				int color = 0xff888888;
				if(index == i) {
					color = 0xff9cbb3d;
				}
				tv.setTextColor(color);
			}
			// Fires on every call, including calls from code and calls that repeat the current
			// index.
			if(mDropDownMenuListener != null) {
				mDropDownMenuListener.onDropDownMenuSelected(index);
			}
		}
	}
	
	private void initialize() {
		mIsShow = false;
		// Because this menu is passed as the root, the layout is attached to it and the returned
		// view is the menu itself.
		mContainer = (RelativeLayout)inflate(getContext(), R.layout.forum_topic_top_menu, this);
		mTopTextView = (TextView)mContainer.findViewById(R.id.top_dropdown_menu_text);
		mTopArrowImageView = (ImageView)mContainer.findViewById(R.id.top_dropdown_menu_arrow);
		mItemTopContainerLayout = (LinearLayout)mContainer.findViewById(R.id.top_dropdown_menu_top_container);
		mItemContainerLayout = (LinearLayout)mContainer.findViewById(R.id.top_dropdown_menu_dropdown_container);
		mItemContainerAllLayout = (InOutRelativeLayout)mContainer.findViewById(R.id.top_dropdown_menu_dropdown_container_all);
		
		// Tapping anywhere in the drop-down area outside an item also closes the list.
		mItemTopContainerLayout.setOnClickListener(this);
		mItemContainerAllLayout.setOnClickListener(this);
		
		if(null != mStrings) {
			// Must exist before addIndexView runs, because that method appends to it.
			mTextViews = new ArrayList<TextView>();
			for (int i = 0; i < mStrings.length; i++) {
				View item = addIndexView(i);
				// The boxed index in the tag is what the click handler unboxes to know which item
				// was tapped.
				item.setTag(i);
				item.setOnClickListener(new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onItemSelect( (Integer)v.getTag() );
					}
				});
				LinearLayout.LayoutParams lyp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lyp.gravity = Gravity.CENTER;
				mItemContainerLayout.addView(item, lyp);
			}
		}
	}
	
	/**
	 * Inflated without a root, so the caller supplies layout params; returns null for an index
	 * outside the array. The divider is hidden on the last item only.
	 */
	private View addIndexView(int index) {
		LinearLayout item = null;
		if(mStrings != null && index < mStrings.length) {
			item = (LinearLayout)inflate(getContext(), R.layout.forum_topic_top_menu_item, null);
			TextView word = (TextView)item.findViewById(R.id.top_dropdown_menu_item_text);
			word.setText(mStrings[index]);
			mTextViews.add(word);
			if(index == mStrings.length - 1) {
				item.findViewById(R.id.top_dropdown_menu_item_line).setVisibility(View.INVISIBLE);
			}
		}
		return item;
	}
	
	private void onItemSelect(int index) {
		// Closes the list before applying the selection.
		toggleDropdown();
		setCurrentIndex(index);
	}

	@Override
	public void onClick(View v) {
		toggleDropdown();
	}
	
	private void toggleDropdown() {
		if(mIsShow) {
			// Closing fades the area to 0.2 alpha over 200 ms, while the arrow turns back from
			// -180 to 0 degrees about its center. setFillAfter keeps the arrow at its end angle.
			mItemContainerAllLayout.startAnimation(new DropdownInOutAnimation(InOutAnimation.Direction.OUT, 200, mItemContainerAllLayout));
			RotateAnimation rotationAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotationAnimation.setInterpolator(new LinearInterpolator());
			rotationAnimation.setDuration(200);
			rotationAnimation.setFillAfter(true);
			mTopArrowImageView.startAnimation(rotationAnimation);
		}
		else {
			mItemContainerAllLayout.startAnimation(new DropdownInOutAnimation(InOutAnimation.Direction.IN, 200, mItemContainerAllLayout));
			RotateAnimation rotationAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotationAnimation.setInterpolator(new LinearInterpolator());
			rotationAnimation.setDuration(200);
			rotationAnimation.setFillAfter(true);
			mTopArrowImageView.startAnimation(rotationAnimation);
		}
		// Flipped after the animations start, so the next call runs the opposite direction.
		mIsShow = !mIsShow;
	}
	
	/**
	 * Both overrides ignore the views array and add only an alpha fade: in goes from 0 to 1, and
	 * out goes from 1 to 0.2.
	 */
	private class DropdownInOutAnimation extends InOutAnimation {
		public DropdownInOutAnimation(InOutAnimation.Direction inOrOut, long duration, View view) {
			super(inOrOut, duration, new View[]{view});
		}
		
		@Override
		protected void addInAnimation(View[] views) {
			AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
			addAnimation(alphaAnimation);
		}
		
		@Override
		protected void addOutAnimation(View[] views) {
			AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0.2f);
			addAnimation(alphaAnimation);
		}
	}
	
	public static interface OnDropDownMenuListener {
		public void onDropDownMenuSelected(int index);
	}
	
	private boolean mIsShow;
	private String[] mStrings;
	private RelativeLayout mContainer;
	private TextView mTopTextView;
	private ImageView mTopArrowImageView;
	private LinearLayout mItemTopContainerLayout;
	private LinearLayout mItemContainerLayout;
	private InOutRelativeLayout mItemContainerAllLayout;
	private OnDropDownMenuListener mDropDownMenuListener;
	/**
	 * Parallel to mStrings: entry i is the text view of item i.
	 */
	private ArrayList<TextView> mTextViews;
}
