/*
 * Base fragment that takes the view built by OTFragment, finds the shared title bar in it and
 * fills that bar with a title, a custom view and left or right image buttons. onCreateView finds
 * the bar and then onActivityCreated passes the root to the subclass's initialize. Resume and
 * pause report page start and end to Umeng analytics under the class's simple name. Detach removes
 * the fragment from the request manager's observers. It also shows a modal progress dialog and
 * gives empty request-observer callbacks that subclasses override as needed.
 */
package com.alvoria.kaixinbaby.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.net.KXRequestObserver;
import com.overtake.base.OTFragment;
import com.umeng.analytics.MobclickAgent;

import junit.framework.Assert;

public abstract class IKFragment extends OTFragment implements KXRequestObserver {
    protected ViewGroup mViewGroup;
    private ViewGroup mTitleView;
    private Dialog mProgressDialog;
    private String mTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires OTFragment to return a ViewGroup root, which mViewGroup keeps for
        // lookups and for initialize.
        mViewGroup = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        mTitleView = (ViewGroup) mViewGroup.findViewById(R.id.common_title);
        if (!hasCustomNavigation()) {
            // Fails at once if the layout lacks R.id.common_title. setTitle, setCustomTitleView
            // and setBarButton use mTitleView without a null check, so only getBarButton can be
            // used by a fragment that returns true from hasCustomNavigation.
            Assert.assertNotNull("layout can't find title view", mTitleView);
        }
        return mViewGroup;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());   
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so initialize can find views under mViewGroup.
        initialize(mViewGroup);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        KXRequestManager.getInstance().unregisterRequestObserver(this);
    }

    // title
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(int rID) {
        setTitle(getString(rID));
    }

    public void setTitle(String title) {
        mTitle = title;
        // The title bar must hold a TextView with id bar_text_middle.
        TextView text = (TextView) mTitleView.findViewById(R.id.bar_text_middle);
        text.setText(title);
    }
    
    public void setCustomTitleView(View titleView, ViewGroup.LayoutParams layoutParams) {
        setCustomTitleView(titleView, layoutParams, false);
    }
    
    public void setCustomTitleView(View titleView) {
        setCustomTitleView(titleView, null, false);
    }
    
    /**
     * A null titleView adds nothing, but hideBackground still clears the bar background. The
     * default params build RelativeLayout params that wrap content and centre the view in the bar.
     */
    public void setCustomTitleView(View titleView, ViewGroup.LayoutParams layoutParams, boolean hideBackground) {
        if (titleView != null) {
            if (layoutParams == null) {
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_IN_PARENT);
            }
            titleView.setLayoutParams(layoutParams);
            mTitleView.addView(titleView);
        }
        if (hideBackground) {
            mTitleView.setBackgroundDrawable(null);
        }
    }

    // button
    protected void setDefaultBackStackButton(View.OnClickListener listener) {
        setBarButton(listener, R.drawable.common_button_back, NavigationBarButtonType.NavigationBarButtonTypeLeft);
    }
    
    protected void enableDefaultBackStackButton() {
    	// The default back button pops this fragment's top pushed fragment.
    	View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popTopFragment();
			}
		};
    	setDefaultBackStackButton(listener);
    }
    
    public ImageButton getBarButton(NavigationBarButtonType type) {
        ImageButton button = null;
        if (mTitleView != null) {
            // Returns null when the bar is missing or the type is neither left nor right.
            if (type.equals(NavigationBarButtonType.NavigationBarButtonTypeLeft)) {
                button = (ImageButton) mTitleView.findViewById(R.id.bar_button_left);
            } else if (type.equals(NavigationBarButtonType.NavigationBarButtonTypeRight)) {
                button = (ImageButton) mTitleView.findViewById(R.id.bar_button_right);
            }
        }
        return button;
    }

    protected void setBarButton(View.OnClickListener listener, int drawableId, NavigationBarButtonType type) {
        ImageButton btn = null;
        // Any type other than left is treated as right.
        if (type == NavigationBarButtonType.NavigationBarButtonTypeLeft) {
            btn = (ImageButton) mTitleView.findViewById(R.id.bar_button_left);
        } else {
            btn = (ImageButton) mTitleView.findViewById(R.id.bar_button_right);
        }
        
        if (btn != null) {
            btn.setImageResource(drawableId);
            btn.setOnClickListener(listener);
        }
    }
    
    protected boolean hasCustomNavigation() {
    	return false;
    }

    abstract protected void initialize(ViewGroup root);
    
    @Override
	public Context getApplicationContext() {
		return KBApplication.INSTANCE.getApplicationContext();
	}
    
    public void showProgress(int strRes) {
        // Each call builds a new dialog and replaces mProgressDialog, so dismissProgress closes
        // only the most recent one.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress, null);
        
        TextView textView = (TextView)v.findViewById(R.id.progress_name);
        textView.setText(strRes);
        
        mProgressDialog = new Dialog(getActivity(), R.style.ProgressDialog);
        mProgressDialog.setContentView(v);
        // Tapping outside does not close the dialog; only dismissProgress does.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }
    
    public void dismissProgress() {
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
    
    public void requestSuccessForTask(KXDataTask task){ }
    public void requestFailedForTask(KXDataTask task, Throwable error) { }
    public void requestDataModifyForTask(KXDataTask task) { }
    public void taskAddedToRequestManager(KXDataTask task) { }
}
