/*
 * Builds its layout in code, with no XML. Builder stores a type, title, button words and
 * listeners; create puts a white padded vertical column into a FancyDialog whose window background
 * is transparent, so only the column shows. Each button passes the dialog and BUTTON_NEGATIVE or
 * BUTTON_POSITIVE to its own listener before dismissing. No Builder state changes during create,
 * so one Builder can make several dialogs.
 */
package com.alvoria.sdk.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A small dialog without a frame: the title text and a row of buttons (yes, and no when a word
 * is set for it). A button runs its listener and closes the dialog.
 */
public class FancyDialog extends Dialog {

	public enum FancyDialogType {
		/** A notice: the title as the message, with the buttons below it. */
		NOTICE,
	}

	/**
	 * Private: dialogs come only from Builder.create, which supplies the whole content view.
	 */
	private FancyDialog(Context context) {
		super(context);
	}

	public static class Builder {

		private Context mContext;
		/**
		 * NOTICE is the only type and the default, so the title shows whenever one is set.
		 */
		private FancyDialogType mType = FancyDialogType.NOTICE;
		private String mTitle;
		private String mYesWord;
		private String mNoWord;
		private DialogInterface.OnClickListener mYesListener;
		private DialogInterface.OnClickListener mNoListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setType(FancyDialogType type) {
			mType = type;
			return this;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setYesBtnWord(String word) {
			mYesWord = word;
			return this;
		}

		/**
		 * Takes a string resource id, unlike setYesBtnWord, and resolves it right away through
		 * mContext.
		 */
		public Builder setNoBtnWord(int wordId) {
			mNoWord = mContext.getString(wordId);
			return this;
		}

		public Builder setYesBtnListener(DialogInterface.OnClickListener listener) {
			mYesListener = listener;
			return this;
		}

		public Builder setNoBtnListener(DialogInterface.OnClickListener listener) {
			mNoListener = listener;
			return this;
		}

		public Dialog create() {
			final FancyDialog dialog = new FancyDialog(mContext);
			// Must come before setContentView below; Android refuses window features once content
			// has been added.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			// Converts 16 dp to pixels, cut down to an int by the cast: at density 2.0 this is 32
			// px, used for the padding and the gap under the title.
			int pad = dp(16);
			LinearLayout root = new LinearLayout(mContext);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setPadding(pad, pad, pad, pad);
			root.setBackgroundColor(Color.WHITE);

			if (mType == FancyDialogType.NOTICE && mTitle != null) {
				TextView title = new TextView(mContext);
				title.setText(mTitle);
				title.setTextColor(Color.BLACK);
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				title.setGravity(Gravity.CENTER);
				title.setPadding(0, 0, 0, pad);
				root.addView(title, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			LinearLayout buttons = new LinearLayout(mContext);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			// The no button is added first, so it sits on the left. Each button has width 0 and
			// weight 1, so two buttons split the row evenly and a single one fills it.
			if (mNoWord != null)
				buttons.addView(createButton(dialog, mNoWord, mNoListener, DialogInterface.BUTTON_NEGATIVE),
						new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			if (mYesWord != null)
				buttons.addView(createButton(dialog, mYesWord, mYesListener, DialogInterface.BUTTON_POSITIVE),
						new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			root.addView(buttons, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			dialog.setContentView(root);
			// Guards against a null window before making its background transparent.
			if (dialog.getWindow() != null)
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			return dialog;
		}

		private Button createButton(final Dialog dialog, String word,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = new Button(mContext);
			button.setText(word);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener runs before dismiss, so it still sees the dialog showing; a
					// null listener just closes the dialog.
					if (listener != null)
						listener.onClick(dialog, which);
					dialog.dismiss();
				}
			});
			return button;
		}

		private int dp(int value) {
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
					mContext.getResources().getDisplayMetrics());
		}
	}
}
