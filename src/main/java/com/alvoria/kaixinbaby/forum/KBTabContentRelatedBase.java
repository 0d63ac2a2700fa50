/*
 * Abstract tab content: the constructor asks the subclass for its view and sizes it to fill a
 * RelativeLayout parent, and subclasses handle onShow and onClear.
 */
package com.alvoria.kaixinbaby.forum;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class KBTabContentRelatedBase {
	
	private Context mContext;
	private View mContentView;
	
	public KBTabContentRelatedBase(Context context){
		// Assigned before createContentView runs, so subclasses can call getContext() from inside
		// it.
		mContext = context;
		
		mContentView = createContentView(context);
		mContentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public View getContentView() {
		return mContentView;
	}

	public abstract void onShow();
	public abstract void onClear();
	
	protected abstract View createContentView(Context context);
}
