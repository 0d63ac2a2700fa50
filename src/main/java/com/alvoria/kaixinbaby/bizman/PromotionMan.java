/*
 * Selects promotion items from the "promotion" config whose "showin" array contains the requested
 * show-type code. It puts them into one PromotionView and adds it as a list header.
 */
package com.alvoria.kaixinbaby.bizman;

import android.content.Context;
import android.widget.ListView;

import com.alvoria.kaixinbaby.customview.PromotionView;
import com.alvoria.kaixinbaby.datamodel.KBConfigData;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.LogUtil;

import java.util.ArrayList;

public class PromotionMan {
	/**
	 * ShowType values are the codes matched against each item's showin array.
	 */
	public static final int ShowTypeUserUGCSquare	= 1;
	public static final int ShowTypeForumCategoryView	= 4;
	public static final int ShowTypeForumSection	= 5;
	public static final int ShowTypeUserAppView     = 6;
	public static final int ShowTypeBaokuListView   = 3;
	public static final int ShowTypeFriendFeed      = 7;
	public static final int ShowTypeCommonAge		= 8;
	public static final int ShowTypeCommonCity		= 9;
	public static final int ShowTypeLotteryView		= 10;
	public static final int CloseTypeManual 		= 1;
	public static final int CloseTypeClickClose 	= 2;
	public static final int CloseTypeShowClose 		= 3;
	public static final int CloseTypeAlwaysShow		= 4;
	private static class SingletonHolder {
		public static final PromotionMan INSTANCE = new PromotionMan();
	}
	
	public static PromotionMan getInstance(){
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Returns the added view, or null when the config has no items or none match showin. The
	 * header is already attached to lv when the view is returned.
	 */
	public PromotionView tryShow(Context ctx, ListView lv, int showin) {
		KXJson itemsJson = KBConfigData.getData("promotion");
		LogUtil.i(this, itemsJson.toString());
		if (itemsJson.count() > 0) {
			ArrayList jsonList = new ArrayList();
			for (int i = 0; i < itemsJson.count(); ++i) {
				KXJson promoi = itemsJson.getJsonForIndex(i);
				KXJson showinJson = promoi.getJsonForKey("showin");
				for (int ii = 0; ii < showinJson.count(); ++ii)
					if (showinJson.getIntForIndex(ii) == showin)
						jsonList.add(promoi.json);
			}
			if (jsonList.size() > 0) {
				PromotionView pv = new PromotionView(ctx);
				// The matched raw JSON objects are wrapped into one JSON array for the view.
				pv.ShowData(KXJson.createJson(jsonList));
				lv.addHeaderView(pv);
				return pv;
			}
		}
		return null;
	}
}
