// Stand-in for the Umeng exchange SDK's IDMapper: the wall's layouts, ids and drawables, looked up
// by name in the app's resources.
package com.umeng.newxp.view.handler.ewall;

import android.content.Context;

public class IDMapper {

	public static int layout_umeng_xp_ew_fragment(Context context) {
		return find(context, "umeng_xp_ew_fragment", "layout");
	}

	public static int layout_umeng_xp_hl_title_tb(Context context) {
		return find(context, "umeng_xp_hl_title_tb", "layout");
	}

	public static int layout_umeng_xp_hl_title_default(Context context) {
		return find(context, "umeng_xp_hl_title_default", "layout");
	}

	public static int layout_umeng_xp_hl_body_tb(Context context) {
		return find(context, "umeng_xp_hl_body_tb", "layout");
	}

	public static int layout_umeng_xp_hl_body_default(Context context) {
		return find(context, "umeng_xp_hl_body_default", "layout");
	}

	public static int layout_umeng_xp_hl_template_grid_app(Context context) {
		return find(context, "umeng_xp_hl_template_grid_app", "layout");
	}

	public static int layout_umeng_xp_hl_template_grid_waterflow(Context context) {
		return find(context, "umeng_xp_hl_template_grid_waterflow", "layout");
	}

	public static int layout_umeng_xp_hl_template_list(Context context) {
		return find(context, "umeng_xp_hl_template_list", "layout");
	}

	public static int layout_umeng_xp_hl_template_banner_app(Context context) {
		return find(context, "umeng_xp_hl_template_banner_app", "layout");
	}

	public static int layout_umeng_xp_hl_template_item_gaigai(Context context) {
		return find(context, "umeng_xp_hl_template_item_gaigai", "layout");
	}

	public static int layout_umeng_xp_hl_template_waterfall(Context context) {
		return find(context, "umeng_xp_hl_template_waterfall", "layout");
	}

	public static int umeng_xp_content(Context context) {
		return find(context, "umeng_xp_content", "id");
	}

	public static int umeng_xp_ew_content_frame(Context context) {
		return find(context, "umeng_xp_ew_content_frame", "id");
	}

	public static int umeng_xp_ew_footview(Context context) {
		return find(context, "umeng_xp_ew_footview", "id");
	}

	public static int umeng_xp_ew_page_loading(Context context) {
		return find(context, "umeng_xp_ew_page_loading", "id");
	}

	public static int umeng_xp_ew_root(Context context) {
		return find(context, "umeng_xp_ew_root", "id");
	}

	public static int umeng_xp_ew_error(Context context) {
		return find(context, "umeng_xp_ew_error", "id");
	}

	public static int umeng_xp_ew_title_layout(Context context) {
		return find(context, "umeng_xp_ew_title_layout", "id");
	}

	public static int umeng_xp_ew_title_back(Context context) {
		return find(context, "umeng_xp_ew_title_back", "id");
	}

	public static int umeng_xp_ew_title_search(Context context) {
		return find(context, "umeng_xp_ew_title_search", "id");
	}

	public static int umeng_xp_ew_search_edit(Context context) {
		return find(context, "umeng_xp_ew_search_edit", "id");
	}

	public static int umeng_xp_ew_layout_search(Context context) {
		return find(context, "umeng_xp_ew_layout_search", "id");
	}

	public static int umeng_xp_ew_layout_logo(Context context) {
		return find(context, "umeng_xp_ew_layout_logo", "id");
	}

	public static int umeng_xp_ew_voice_search(Context context) {
		return find(context, "umeng_xp_ew_voice_search", "id");
	}

	public static int umeng_xp_ew_pageIndicator(Context context) {
		return find(context, "umeng_xp_ew_pageIndicator", "id");
	}

	public static int umeng_xp_ew_item_imv(Context context) {
		return find(context, "umeng_xp_ew_item_imv", "id");
	}

	public static int umeng_xp_ew_item_price(Context context) {
		return find(context, "umeng_xp_ew_item_price", "id");
	}

	public static int umeng_xp_ew_item_sells(Context context) {
		return find(context, "umeng_xp_ew_item_sells", "id");
	}

	public static int umeng_xp_ew_item_describle(Context context) {
		return find(context, "umeng_xp_ew_item_describle", "id");
	}

	public static int drawable_umeng_xp_ew_voice_search(Context context) {
		return find(context, "umeng_xp_ew_voice_search", "drawable");
	}

	public static int drawable_umeng_xp_ew_title_delete(Context context) {
		return find(context, "umeng_xp_ew_title_delete", "drawable");
	}

	public static int drawable_umeng_xp_hl_indicator_tb(Context context) {
		return find(context, "umeng_xp_hl_indicator_tb", "drawable");
	}

	public static int drawable_umeng_xp_hl_indicator_default(Context context) {
		return find(context, "umeng_xp_hl_indicator_default", "drawable");
	}

	private static int find(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
