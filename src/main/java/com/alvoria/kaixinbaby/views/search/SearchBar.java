/*
 * Search input bar inflated from a layout. Typing shows a delete button only while the input holds
 * text. The search button or any editor action hides the soft keyboard and passes the current text
 * to the registered OnQuerySearchHandler. The delete button empties the input and calls
 * onQueryClear. Only the constructor that takes attributes inflates and wires the child views.
 */
package com.alvoria.kaixinbaby.views.search;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;

public class SearchBar extends RelativeLayout {

	private EditText mInputTextView;

	private Button mSearchButton, mDeleteInputButton;

	private OnQuerySearchHandler mOnSearchQueryHandler;

	public SearchBar(Context context) {
		super(context);
	}

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.compose_search, this);

		mInputTextView = (EditText) findViewById(R.id.tv_search);
		mSearchButton = (Button) findViewById(R.id.btn_search);
		mDeleteInputButton = (Button) findViewById(R.id.btn_search_delete_input);
		// Stays hidden until afterTextChanged finds text in the input.
		mDeleteInputButton.setVisibility(View.GONE);

		TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.KBSearchBar, 0, 0);
		// Without a hint attribute the layout's own hint stays.
		if (arr != null && arr.hasValue(R.styleable.KBSearchBar_hint)) {
			mInputTextView.setHint(arr
					.getString(R.styleable.KBSearchBar_hint));
		}
		// Returned to the pool once the hint has been read.
		arr.recycle();
		
		mSearchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch();
			}
		});
		

		mInputTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateDeleteButton();
			}

		});
		mInputTextView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Any editor action, whatever its actionId, starts a search and is
						// reported as handled.
						doSearch();
						return true;
					}
				});

		mDeleteInputButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text also fires afterTextChanged, which hides this button again.
				mInputTextView.setText("");
				if (mOnSearchQueryHandler != null) {
					mOnSearchQueryHandler.onQueryClear();
				}
			}
		});
	}

	private void updateDeleteButton() {
		if (getQueryString().length() == 0) {
			mDeleteInputButton.setVisibility(View.GONE);
		} else {
			mDeleteInputButton.setVisibility(View.VISIBLE);
		}

	}

	public String getQueryString() {
		return mInputTextView.getText().toString();
	}

	private void doSearch() {
		
		InputMethodManager imm = (InputMethodManager) getContext().
				getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden even when no handler is set.
		imm.hideSoftInputFromWindow(mInputTextView.getWindowToken(), 0);
		
		if (mOnSearchQueryHandler != null) {
			mOnSearchQueryHandler.querySerach(getQueryString());
		}
	}

	/**
	 * Replaces any earlier handler; null turns off both the search and the clear callbacks.
	 */
	public void setOnQuerySearchHandler(OnQuerySearchHandler handler) {
		mOnSearchQueryHandler = handler;
	}

	public interface OnQuerySearchHandler {
		public void querySerach(String queryString);

		public void onQueryClear();
	}

	public EditText getInputTextView(){
		return mInputTextView;
	}

}
