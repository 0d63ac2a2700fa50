/*
 * Lets the user pick companions for a post. Tapping the icon gives this widget focus and pushes
 * the multi-friend picker over the shared pickPeopleList of KBUgcSendFragment.INSTANCE. On submit,
 * getValue turns that map into a JSON array string under the bewith key.
 */
package com.alvoria.kaixinbaby.ugc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.common.CommunicationCode;
import com.alvoria.kaixinbaby.fragment.KBSelectMultiFriendFragment;
import com.alvoria.kaixinbaby.fragment.KBUgcSendFragment;
import com.alvoria.sdk.utils.KXJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONValue;

/**
 * 亲子故事的同行人选择发布控件
 */
public class KBUgcWidgetBewith extends KBUgcWidget {
  public KBUgcWidgetBewith(Context context) {
    super(context);
  }

  public KBUgcWidgetBewith(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public KBUgcWidgetBewith(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  int getContainerId() {
    return R.layout.ugc_widget_bewith;
  }

  @Override
  void onInit() {
    View btnBewith = findViewById(R.id.home_ugc_icon_bewith);
    btnBewith.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // Focusing first makes every other registered widget run onSiblingShow before the picker
        // opens.
        KBUgcWidgetMan.getInstance().onFocus(
            KBUgcWidgetBewith.this);
        KBUgcSendFragment.INSTANCE.pushFragmentToPushStack(KBSelectMultiFriendFragment.class,
            KBUgcSendFragment.INSTANCE.pickPeopleList, true, CommunicationCode.Bewith_Comein_UgcSend.getValue());
      }
    });
  }

  @Override
  public Object getValue() {
    // Each picked person is reduced to nick_name and uid, in the map's iteration order. An empty
    // selection yields an empty JSON array, which is still a non-null value.
    ArrayList<Object> friendList = new ArrayList<Object>();
    for (Map.Entry<String, KXJson> lEntry : KBUgcSendFragment.INSTANCE.pickPeopleList.entrySet()) {
      KXJson nKXJson = lEntry.getValue();
      HashMap<String, Object> nHashMap = new HashMap<String, Object>();
      nHashMap.put("nick_name", nKXJson.getStringForKey("nick_name"));
      nHashMap.put("uid", nKXJson.getStringForKey("uid"));
      friendList.add(nHashMap);
    }
    return JSONValue.toJSONString(friendList);
  }

  @Override
  public String getKey() {
    return KBUgcWidget.SUBMIT_KEY_BEWITH;
  }
}
