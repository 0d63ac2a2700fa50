/*
 * Two-button tab switcher that is not a View itself, so callers must place getContentView. A click
 * disables and enlarges the tapped button and restores the other one. setSelectedTab then records
 * the index and tells the KBTabChangeListener the previous and new index. setCurrentTab applies
 * the same styling from code. Nothing is selected at first, so the first change reports -1 as the
 * previous index.
 */
package com.alvoria.kaixinbaby.views.tab;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.alvoria.kaixinbaby.R;
import com.alvoria.sdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class KBPairTabHost {
	private View mContentView;
	private Button mLeftButton;
	private Button mRightButton; 

	Context mContext;
	private List<Button> mButtonList = new ArrayList<Button>();
	private int mCurrentIndex = -1;
	private KBTabChangeListener mChangeListener;

	public KBPairTabHost(Context context, int leftString, int rightString) {
		mContext = context;
		doLayout(leftString, rightString);
	}

	private void doLayout(int leftString, int rightString) {
		mContentView = LayoutInflater.from(mContext).inflate(R.layout.pair_tab_host, null);
		
		mLeftButton = (Button) mContentView.findViewById(R.id.btn_pair_tabhost_left);
		mRightButton = (Button) mContentView.findViewById(R.id.btn_pair_tabhost_right); 
		 
		mLeftButton.setText(mContext.getResources().getString(leftString));
		mRightButton.setText(mContext.getResources().getString(rightString));
		
		mButtonList.add(mLeftButton);
		mButtonList.add(mRightButton);
		
		View.OnClickListener onTabClicked = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tapped button is found by identity; index stays -1 only if the view is
				// neither button.
				int index = -1;
				for(int i = 0; i < mButtonList.size(); ++i){
					Button btn = mButtonList.get(i);
					if(btn == v){
						index = i;
						btn.setEnabled(false);
						btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					}else{
						btn.setEnabled(true);
						btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
					}
				}
				setSelectedTab(index);
			}
		};
		
		mLeftButton.setOnClickListener(onTabClicked);
		mRightButton.setOnClickListener(onTabClicked);
	}
	
	public View getContentView() {
		return mContentView;
	} 
	
	private void setSelectedTab(int index) {
		LogUtil.i("kb_friend", String.format("host setSelectedTab %s %s", index, mCurrentIndex));
		// Repeating the current index notifies nobody, so a second click on the selected tab is
		// silent.
		if (mCurrentIndex != index){
			int lastSelected = mCurrentIndex;
			mCurrentIndex = index;
			if(mChangeListener != null){
				mChangeListener.beforeTabChanged(lastSelected);
				mChangeListener.onTabChanged(mCurrentIndex);
			}
		}
	}
	
	public void setCurrentTab(int index) {
		// Only 0 (left) and 1 (right) are accepted, and an index that is already current is
		// ignored before any restyling.
		if (index > 1 || index < 0 || mCurrentIndex == index)
			return;
		int len = mButtonList.size();
		for (int i = 0; i < len; ++i) {
			Button button = mButtonList.get(i);
			button.setEnabled(i != index);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, i == index ? 18 : 15);
		}
		setSelectedTab(index);
	}
	
	public void setOnTabChangeListener(KBTabChangeListener listener) {
		mChangeListener = listener;
	}
}
