/*
 * Drives a friend-relation notice bar on a profile page. show binds to a layout holding a text
 * view, an add button and a close button, picks the message and visibility from the relation
 * status, and wires both buttons. Tapping add sends a friend request for the stored uid. On
 * success it calls show again with status None, so the bar switches to the plain notice with no
 * buttons. The lazily created singleton keeps the last layout, views and uid between calls, and
 * clear drops only the view references.
 */
package com.alvoria.kaixinbaby.bizman;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.KBApplication;
import com.alvoria.kaixinbaby.common.DataRequester;
import com.alvoria.kaixinbaby.common.KBFriend;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.datamodel.KBFriendActData;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.sdk.ui.SimpleButton;
import com.alvoria.sdk.utils.KXJson;

/**
 * 添加关注
 */
public class FriendTipMan extends DataRequester{
    
    private static FriendTipMan instance = null;
    
    private RelativeLayout tipLayout;
    private TextView textView;
    private SimpleButton addButton, closeButton;
    /**
     * Uid of the user on the page; onAdd sends its request for this value, so show must run first.
     */
    private String uid;
    
    public static FriendTipMan getInstance() {
        if (instance == null) {
            instance = new FriendTipMan();
        }
        return instance;
    }
    
    /**
     * 释放包含的资源
     */
    public void clear() {
        // Only view references are dropped; uid stays until the next show.
        tipLayout = null;
        textView = null;
        addButton = null;
        closeButton = null;
    }
    
    /**
     * 显示提示
     * @param view 提示所在的布局
     * @param status 好友关系
     * @param muid 对方用户id
     */
    public void show(RelativeLayout view, int status, String muid) {
        tipLayout = view;
        uid = muid;
        
        // The given layout must contain all three ids.
        textView = (TextView)tipLayout.findViewById(R.id.friend_home_notice_text);
        addButton = (SimpleButton)tipLayout.findViewById(R.id.friend_home_notice_addbtn);
        closeButton = (SimpleButton)tipLayout.findViewById(R.id.friend_home_notice_closebtn);
        
        // Request status shows a confirm text with a re-send button, None shows a plain notice,
        // and OK hides the bar. Any other status shows an add prompt, but only when getIsHome is
        // false; otherwise the bar keeps its previous state.
        if (status == KBFriend.Friend_Relation_Type_Request)
        {
            textView.setText(R.string.friend_home_notice_confirm);
            addButton.setText(R.string.friend_home_notice_againbtn);
            addButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);
            tipLayout.setVisibility(View.VISIBLE);
        }
        else if (status == KBFriend.Friend_Relation_Type_None)
        {
            textView.setText(R.string.friend_home_notice_none);
            addButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
            tipLayout.setVisibility(View.VISIBLE);
        }
        else if (status == KBFriend.Friend_Relation_Type_OK)
        {
            tipLayout.setVisibility(View.GONE);
        }
        else
        {
            if (KBGlobalVars.getInstance().getIsHome() == false) {
                // The prompt names the current baby. It falls back to the current user's nick_name
                // when the baby name is missing or empty, and to an empty string when that is null
                // too.
                String babyname = KBGlobalVars.getInstance().getCurrentBaby().getStringForKey("name");
                if (babyname == null || babyname.length() == 0)
                    babyname = KBGlobalVars.getInstance().getCurrentUser().getStringForKey("nick_name");
                if (babyname == null)
                    babyname = "";
                textView.setText(KBApplication.INSTANCE.getString(R.string.friend_home_notice_add, babyname));
                addButton.setText(R.string.friend_home_notice_addbtn);
                addButton.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.GONE);
                tipLayout.setVisibility(View.VISIBLE);
            }
        }
        
        // Listeners are set on every call, replacing those from an earlier show, so both act on
        // this instance's latest uid and layout.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdd();
            }
        });
        
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose();
            }
        });
    }
    
    private void onAdd() {
        KBFriendActData.requestFriend(uid, new AfterRequestHandler() {
            @Override
            public void afterRequest(final Boolean succeed, final KXJson retRawData) {
                // Boolean.TRUE.equals treats a null succeed as failure; on failure the bar is left
                // as it was.
                if (Boolean.TRUE.equals(succeed))
                    show(tipLayout, KBFriend.Friend_Relation_Type_None, uid);
            }
        });
    }
    
    private void onClose() {
        // Only hides the bar; views and uid are kept for a later show.
        tipLayout.setVisibility(View.GONE);
    }
    
}
