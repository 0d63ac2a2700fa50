/*
 * Lets the user attach a place. Tapping the icon gives this widget focus and pushes the location
 * picker, and getValue turns the shared pickLocation index of KBUgcSendFragment.INSTANCE into a
 * poi id under the poiid key.
 */
package com.alvoria.kaixinbaby.ugc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.datamodel.KBLocationData;
import com.alvoria.kaixinbaby.fragment.KBLocationFragment;
import com.alvoria.kaixinbaby.fragment.KBUgcSendFragment;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.utils.KXJson;

/**
 * 位置选择发布控件
 */
public class KBUgcWidgetLocation extends KBUgcWidget {

	public KBUgcWidgetLocation(Context context) {
		super(context);
	}

	public KBUgcWidgetLocation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KBUgcWidgetLocation(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	int getContainerId() {
		return R.layout.ugc_widget_location;
	}

	@Override
	void onInit() {
		View btnLocation = findViewById(R.id.home_ugc_icon_location);
		btnLocation.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				KBUgcWidgetMan.getInstance().onFocus(KBUgcWidgetLocation.this);
				KBUgcSendFragment.INSTANCE.pushFragmentToPushStack(KBLocationFragment.class, null,true);
			}
		});
	}

	@Override
	public Object getValue() {
		// With nothing picked, the value is an empty string rather than null, so the manager still
		// adds the poiid argument.
		String poiId="";
		int pickLocation= KBUgcSendFragment.INSTANCE.pickLocation;
		if(pickLocation!=-1) {
			// The picked index is resolved in the "list" array of the Ugc_Location_Poi entry
			// cached in KBLocationData. That cached list must be the one the index was chosen
			// from.
			KBLocationData nKBLocationData = (KBLocationData) KXDataManager.getInstance().getDataForCategory("KBLocationData");
			KXJson nKXJson = nKBLocationData.getKXJsonObjectForDataId(DataIdType.Ugc_Location_Poi.getValue());
			KXJson nPoiList = nKXJson.getJsonForKey("list");
			poiId = nPoiList.getJsonForIndex(pickLocation).getStringForKey("poiid");
		}
		return poiId;
	}

	@Override
	public String getKey() {
		return KBUgcWidget.SUBMIT_KEY_POIID;
	}
}
