// Stand-in for the Umeng exchange SDK's ViewConfig: the item template of a category; TB_ITEM marks
// the shop-item template.
package com.umeng.newxp;

public class ViewConfig {

	public static final ViewConfig TB_ITEM = new ViewConfig();
}
