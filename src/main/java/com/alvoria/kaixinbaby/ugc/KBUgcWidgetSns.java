/*
 * Lets the user pick which bound outside sites a post is also shared to, using a panel supplied by
 * KBUgcWidgetMan. onEnter must run before the panel is toggled or getValue is called, since it
 * sets layout and bindList. It wires the close button and one button per site from the user's
 * bindlist, preselecting bound sites whose saved flag is true. Tapping a site either flips and
 * saves its flag or, for an unbound site, opens KBFriendAddBySns. getValue joins the sites with
 * saved flags into a comma list.
 */
package com.alvoria.kaixinbaby.ugc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.datamodel.KBUserData;
import com.alvoria.kaixinbaby.fragment.KBFriendAddBySns;
import com.alvoria.kaixinbaby.fragment.KBUgcSendFragment;
import com.alvoria.kaixinbaby.util.KBPreference;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.sharedata.SharedDataUtil;
import com.alvoria.sdk.utils.KXJson;

public class KBUgcWidgetSns extends KBUgcWidget {
	
	private ImageButton showButton;
	private boolean isShowing;
	/**
	 * The user's bindlist entries, each read through its site and status keys; set in onEnter.
	 */
	private KXJson bindList;

	public KBUgcWidgetSns(Context context) {
		super(context);
	}

	public KBUgcWidgetSns(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KBUgcWidgetSns(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	int getContainerId() {
		return R.layout.ugc_widget_sns;
	}

	@Override
	void onInit() {
		showButton = (ImageButton) findViewById(R.id.home_sns_show);
		showButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleSns();
			}
		});
		
		isShowing = false;
	}
	
	/**
	 * Shared sns panel from KBUgcWidgetMan, set in onEnter.
	 */
	private LinearLayout layout;

	private void toggleSns() {
		// Shows the panel when it is closed and hides it with INVISIBLE when it is open.
		layout.setVisibility(isShowing ? View.INVISIBLE : View.VISIBLE);
		
		isShowing = !isShowing;
		
		// The show button's selected state reflects whether any site is chosen, not whether the
		// panel is open.
		String all = (String)getValue();

		if (all != null && all.length() > 0) {
			showButton.setSelected(true);
		} else {
			showButton.setSelected(false);
		}

	}
	
	@Override
	protected void onSiblingShow() {
		if (isShowing) {
			toggleSns();
		}
	}

	@Override
	public void onEnter(Object object) {
		
		layout = KBUgcWidgetMan.getInstance().getSnsLayout();
		ImageButton closeButton = (ImageButton) layout.findViewById(R.id.home_sns_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleSns();
			}
		});

		KBUserData userData = (KBUserData) KXDataManager.getInstance().getDataForCategory("KBUserData");
		bindList = userData.getKXJsonObjectForDataId(DataIdType.USER_INFO_MY.getValue()).getJsonForKey("bindlist");

		for (int i=0; i<bindList.count(); i++) {
			final KXJson tagJson = bindList.getJsonForIndex(i);
			String site = tagJson.getStringForKey("site");
			// Entries for the site named kx get no button.
			if (site.equals("kx")) {
				continue;
			}
			
			// Buttons are matched by a view tag equal to the site name; sites with no such button
			// are skipped.
			final ImageButton button = (ImageButton) layout.findViewWithTag(site);
			if (button != null) {
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						KBUgcWidgetMan.getInstance().onFocus(KBUgcWidgetSns.this);
						toggleSnsSel((ImageButton) v, tagJson);
					}
				});
				
				String key = String.format("%s%s", KBPreference.KEY_UGC_SNS_PREFIX, tagJson.getStringForKey("site"));
				// Preselects only when the site is bound and its saved flag, stored under the
				// prefix plus the site name, is true; otherwise the button keeps its current
				// state.
				Boolean flag =  tagJson.getStringForKey("status").equals(KBUserData.SNS_STATUS_BIND) 
				&& SharedDataUtil.getInstance().getBoolean(key, false);
				
				if (flag) {
					if (tagJson.getStringForKey("status").equals(KBUserData.SNS_STATUS_BIND)) {
						button.setSelected(true);
					}
				}
			}
		}
		
	}

	/**
	 * A bound site flips the button and persists the new state with commit. An unbound site leaves
	 * the button alone and pushes KBFriendAddBySns onto KBUgcSendFragment's stack.
	 */
	private void toggleSnsSel(ImageButton button, KXJson tagJson) {
		
		if (tagJson.getStringForKey("status").equals(KBUserData.SNS_STATUS_BIND)) {
			button.setSelected(!button.isSelected());

			String key = String.format("%s%s", KBPreference.KEY_UGC_SNS_PREFIX, tagJson.getStringForKey("site"));
			SharedDataUtil.getInstance().getSharedDataEditor().putBoolean(key, button.isSelected()).commit();

		} else {
			KBUgcSendFragment.INSTANCE.pushFragmentToPushStack(KBFriendAddBySns.class, null, true);
		}

	}

	@Override
	public Object getValue() {
		String ret = "";
		boolean started = false;
		// Reads the saved flag of every bindlist entry, bound or not and including kx, and joins
		// the sites that are true in list order. For example, true flags for sites a and c out of
		// a, b and c give "a,c", and no true flags give an empty string.
		for (int i=0; i<bindList.count(); i++) {
			final KXJson tagJson = bindList.getJsonForIndex(i);
			String key = String.format("%s%s", KBPreference.KEY_UGC_SNS_PREFIX, tagJson.getStringForKey("site"));
			boolean flag = SharedDataUtil.getInstance().getBoolean(key, false);
			if (flag) {
				if (!started) {
					ret = tagJson.getStringForKey("site");
					started = true;
				} else {
					ret = String.format("%s,%s", ret, tagJson.getStringForKey("site"));					
				}
			}
		}
		return ret;
	}

	@Override
	public String getKey() {
		return SUBMIT_KEY_OUTSITES;
	}

}
