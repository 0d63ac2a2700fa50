/*
 * Shows a title-less dialog at the bottom of the screen that holds a vertical column of buttons:
 * addAction appends one button, and show appends a cancel button with no listener last, sets the
 * column as the content and opens the window full width with a clear background.
 */
package com.alvoria.kaixinbaby.views.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alvoria.kaixinbaby.R;

/**
 * A sheet of buttons at the bottom of the screen, one per added action and a cancel button last.
 * Tapping an action closes the sheet and runs its listener.
 */
public class ActionSheet {

	private Dialog mDialog;
	private LinearLayout mButtonLayout;
	private View mCancelButton;

	public ActionSheet(Context context) {
		mButtonLayout = new LinearLayout(context);
		mButtonLayout.setOrientation(LinearLayout.VERTICAL);
		mDialog = new Dialog(context);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setCanceledOnTouchOutside(true);
	}

	public void addAction(String title, final View.OnClickListener listener) {
		Button button = new Button(mButtonLayout.getContext());
		button.setText(title);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing first means every button, cancel included, closes the sheet even when
				// its listener is null.
				mDialog.dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		mButtonLayout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void show() {
		// Each show appends a new cancel button, so the one from an earlier show is removed first;
		// without this a sheet shown twice would list two cancels, the old one above any actions
		// added since.
		if (mCancelButton != null) {
			mButtonLayout.removeView(mCancelButton);
		}
		addAction(mButtonLayout.getContext().getString(R.string.cancel), null);
		mCancelButton = mButtonLayout.getChildAt(mButtonLayout.getChildCount() - 1);
		mDialog.setContentView(mButtonLayout);
		Window window = mDialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mDialog.show();
	}
}
