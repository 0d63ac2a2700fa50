/*
 * Base for friend tab pages: the constructor builds the page view through createContentView and
 * stretches it to fill a RelativeLayout parent. Subclasses report refresh start and completion
 * through an optional RefreshHandler.
 */
package com.alvoria.kaixinbaby.friend;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvoria.kaixinbaby.views.refresh.RefreshHandler;

public abstract class KBTabContentFriendBase {
    
    public KBTabContentFriendBase(Context con)
    {
        mContext = con;
        // createContentView runs from this constructor before subclass field initializers, so
        // subclass fields that have initializers are reset after it returns.
        mContentView = createContentView(con);         
        mContentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.MATCH_PARENT));
    }

     
    public Context getContext(){
        return mContext;
    }
    
    abstract protected View createContentView(Context con);
    
    abstract public void onShow();
    
    abstract public void onClear();
    
    public View getContentView(){
        return mContentView;
    }
    
    public void setOnRefreshHandler(RefreshHandler onRefreshHanlder){
        mOnRefreshHandler = onRefreshHanlder;
    }
    
    public void refreshContent(){
        doRefresh();
    }
    
    abstract protected void doRefresh();
        
    protected Context mContext;
    
    private View mContentView;
    
    private RefreshHandler mOnRefreshHandler;
    
    protected void sendDoRefreshEvent(){
        // The handler is optional; when none is set, refresh events are dropped.
        if (mOnRefreshHandler != null){
            mOnRefreshHandler.onDoRefresh();
        }
    }
    
    protected void sendRefreshCompleteEvent(){
        if (mOnRefreshHandler != null){
            mOnRefreshHandler.onRefreshComplte();
        }
    }           
}
