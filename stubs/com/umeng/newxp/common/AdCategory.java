// Stand-in for the Umeng exchange SDK's AdCategory: one tab of the wall, with its template and layout.
package com.umeng.newxp.common;

import com.umeng.newxp.LayoutStyle;
import com.umeng.newxp.ViewConfig;

public class AdCategory {

	public final String name;
	public final ViewConfig template;
	public final ViewConfig viewConfig;
	public final LayoutStyle layoutType;
	public final LayoutStyle layoutStyle;

	/** keyword and id name the category on the ad service, which the stand-in does not ask. */
	public AdCategory(String name, String keyword, int id, ViewConfig template, LayoutStyle layoutStyle) {
		this.name = name;
		this.template = template;
		this.viewConfig = template;
		this.layoutType = layoutStyle;
		this.layoutStyle = layoutStyle;
	}
}
