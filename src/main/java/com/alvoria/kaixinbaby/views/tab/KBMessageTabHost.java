/*
 * Row of text tabs, each with a message-count badge. addTab inflates a tab into the container and
 * tags its button with its index, so the shared click listener can map a tap back to that tab.
 * performSelectedTab disables the chosen button, enlarges it from 15 sp to 18 sp, and then tells
 * the KBTabChangeListener which index is being left and which is new. No tab starts selected, so
 * the first switch reports 0 as the previous index.
 */
package com.alvoria.kaixinbaby.views.tab;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;

import java.util.ArrayList;
import java.util.List;

public class KBMessageTabHost extends LinearLayout {
	private LinearLayout lytTab;
	private ImageView image;

	private View.OnClickListener onTabClicked;
	private List<View> mTabList = new ArrayList<View>();
	private List<Button> mTabBtnList = new ArrayList<Button>();
	/**
	 * -1 until the first selection, so the first request always passes the same-tab check.
	 */
	private int curSelected = -1;
	private int lastSelected = 0;
	private int startPosition = 0;
	private KBTabChangeListener changeListener;

	private Context context;

	public KBMessageTabHost(Context context) {
		super(context);

		this.context = context;
		doLayout();
	}

	private void doLayout() {
		View rootView = inflate(this.context, R.layout.message_tab_host, this);

		this.lytTab = (LinearLayout) rootView.findViewById(R.id.message_tab_container);
		this.image = (ImageView) rootView.findViewById(R.id.message_tab_selected);
		// Measured unspecified so that its natural width can size tabs whose layout gives no
		// params.
		this.image.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

		this.onTabClicked = new OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = (Integer) v.getTag();
				performSelectedTab(index);
			}
		};
	}

	private void performSelectedTab(int to) {
		if (to == curSelected){
			return;
		}
		for (int i = 0; i < mTabBtnList.size(); i++) {
			Button btn = mTabBtnList.get(i);
			if(to == i){
				btn.setEnabled(false);
				btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			}else{
				btn.setEnabled(true);
				btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			}
		}

		if (curSelected < 0 || curSelected >= mTabList.size()) {
			lastSelected = 0;
 		} else {
			lastSelected = curSelected;
		} 
		
		curSelected = to;
		if (changeListener != null) {
			changeListener.beforeTabChanged(lastSelected);
		}
		if (changeListener != null) {
			changeListener.onTabChanged(curSelected);
		}
		
	}

	public void addTab(String tabText, String num) {

		View tab = inflate(this.context, R.layout.message_tab, null);
		// A tab inflated without a parent has no params here, so it takes the indicator image's
		// width; weight 1 lets the tabs share the leftover row width.
		LayoutParams lp = (LayoutParams) tab.getLayoutParams();
		if(lp == null){
			lp = new LayoutParams(image.getMeasuredWidth(), LayoutParams.WRAP_CONTENT);
		}
		lp.weight = 1;
		tab.setLayoutParams(lp);
		tab.setDuplicateParentStateEnabled(true);
		this.lytTab.addView(tab);
		this.mTabList.add(tab);

		Button btn = (Button)tab.findViewById(R.id.message_tab_btn);
		// The tag is this tab's index in mTabBtnList, which onTabClicked reads back.
		btn.setTag(this.mTabBtnList.size());
		btn.setText(tabText);
		btn.setOnClickListener(this.onTabClicked);
		this.mTabBtnList.add(btn);

		setMsgNum(tab, num);

	}

	private void setMsgNum(View tab, String num) {
		TextView tvNum = (TextView) tab.findViewById(R.id.message_tab_msg_num);
		// Only the exact string "0" hides the badge; any other value, including an empty one, is
		// shown as text.
		if (num.equals("0")) {
			tvNum.setVisibility(View.GONE);
		} else {
			tvNum.setVisibility(View.VISIBLE);
			tvNum.setText(num);
		}
	}

	/**
	 * tabIndex must be a valid index in mTabList; it is not range-checked here.
	 */
	public void setMsgNum(int tabIndex, String num) {
		View tab = this.mTabList.get(tabIndex);
		setMsgNum(tab, num);
	}

	public void setCurrentTab(int index) {
		if (index < 0 || index >= mTabBtnList.size()) {
			return;
		}
		performSelectedTab(index);
	}

	public void setOnTabChangeListener(KBTabChangeListener listener) {
		changeListener = listener;
	}
}
