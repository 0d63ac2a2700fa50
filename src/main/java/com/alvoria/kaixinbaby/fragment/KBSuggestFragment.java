/*
 * The right bar button sends the field's text through KBUserConfigData.feedback, and text that is
 * empty once spaces are removed is not sent. The field takes focus and the keyboard opens in
 * onStart; onPause, onDestroy and every feedback reply hide the keyboard again.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.datamodel.KBUserConfigData;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.Utils;
import com.overtake.base.OTFragment;

/**
 * Feedback page: sends the typed text, then closes once the server accepts it.
 */
public class KBSuggestFragment extends IKFragment {

    private TextView mSuggestEditView;
    
    @Override
    protected int getLayoutId() {
        return R.layout.setting_suggent_fragment;
    }

    @Override
    protected void initialize(ViewGroup contentView) {
    	setTitle(getString(R.string.title_suggestion));
    	enableDefaultBackStackButton();
        setBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String editContent = mSuggestEditView.getText().toString();
                // Only plain spaces are stripped for this check, so "   " is rejected, while text
                // made only of tabs or line breaks is still sent.
                if (Utils.isNullOrEmpty(editContent.replace(" ", ""))) {
                	return;	
                }
                // The text is sent as typed, spaces included; the stripped copy is used only for
                // the check.
                KBUserConfigData.feedback(editContent, new AfterRequestHandler() {
					@Override
					public void afterRequest(Boolean succeed,
							KXJson retRawData) {
	                    // Hides the keyboard; only when succeed is true, shows the toast and
	                    // closes the page.
	                    hideKeyboardForCurrentFocus();
	                    // Boolean.TRUE.equals also treats a null succeed as failure, which leaves
	                    // the page open with the text kept.
	                    if (Boolean.TRUE.equals(succeed)) {
	                        showToast(getString(R.string.suggestion_succ));
	                        popTopFragment();
	                    }
					}
                });
            }
        }, R.drawable.common_button_tick, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight);
        mSuggestEditView = (TextView)contentView.findViewById(R.id.setting_suggest_editview);
    }
    
    @Override
    public void onPause() {
		hideKeyboardForCurrentFocus();
    	
    	super.onPause();
    }
    
    @Override
	public void onStart() {
		super.onStart();
		// Focus is requested before the keyboard is shown so that the keyboard opens on this
		// field.
		mSuggestEditView.requestFocusFromTouch();
		showKeyboardAtView(mSuggestEditView);
	}

	@Override
	public void onDestroy() {
		hideKeyboardForCurrentFocus();
		
		super.onDestroy();
	}
	
}
