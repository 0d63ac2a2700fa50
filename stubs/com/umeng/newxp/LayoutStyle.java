// Stand-in for the Umeng exchange SDK's LayoutStyle: how a category's promoters are laid out.
package com.umeng.newxp;

public enum LayoutStyle {
	GRID, WATERFALL, IMGLIST, LIST
}
