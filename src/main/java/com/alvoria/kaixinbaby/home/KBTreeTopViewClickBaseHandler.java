package com.alvoria.kaixinbaby.home;

import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.sdk.utils.KXJson;

/**
 * Callbacks for KBTreeTopView. showMoonView runs on every setTopViewData, because the view fills
 * no moon data itself.
 */
public abstract class KBTreeTopViewClickBaseHandler{

	public abstract void onSunClick(KBAvatarView sunview);
	public abstract void onMoonClick(KBAvatarView moonView);
	public abstract void onChildClick(KBAvatarView childView);
	/**
	 * 显示Moon View 上的内容
	 * @param topView			该TopView
	 * @param moonView			要显示的MoonView子View
	 * @param jsonContentData	显示的详细数据
	 */
	public abstract void showMoonView(KBTreeTopView topView,
			KBAvatarView moonView, KXJson jsonContentData);
	
}
