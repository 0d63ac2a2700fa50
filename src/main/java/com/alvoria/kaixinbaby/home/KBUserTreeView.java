/*
 * Same tree as KBTreeView, but its header shows KBGlobalVars' current package instead of
 * getPackage; everything else is inherited.
 */
package com.alvoria.kaixinbaby.home;

import android.content.Context;
import android.util.AttributeSet;

import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.sdk.utils.KXJson;

public class KBUserTreeView extends KBTreeView {
	public KBUserTreeView(Context context) {
		super(context);
	}
	
	public KBUserTreeView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
	}
	
	@Override
	protected KXJson getTopData(){
		return  KBGlobalVars.getInstance().getCurrentPackage();
	}

}
