/*
 * Drives the main screen's bottom tab bar and its pop-up publish menu. init must run first: it
 * finds the views, loads the trigger animations, and attaches listeners to the bottom-bar children
 * and to the InOutButtons in the menu holder. It then adds an unread badge and registers for
 * notify-data changes. mIsMenuShowing tracks the menu: onTriggerClick flips it, while
 * toggleHideMenu only closes the menu. currentTab makes repeat taps on the selected tab do
 * nothing, and a new selection is reported to the activity as the tab's tag number.
 */
package com.alvoria.kaixinbaby.home;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.bizman.KBHomeMan;
import com.alvoria.kaixinbaby.common.UGCType;
import com.alvoria.kaixinbaby.datamodel.KBNotifyData;
import com.alvoria.sdk.ui.InOutAnimation;
import com.alvoria.sdk.ui.InOutButton;
import com.alvoria.sdk.ui.InOutRelativeLayout;
import com.alvoria.sdk.utils.KXJson;

/*
 * Center main tab navigator
 */

public class KBMainTab implements KBNotifyData.NotifyDataChangeHandler {
	private KBMainViewActivity context;
	private RelativeLayout bottomView;
	/**
	 * A start value that real tab ids are not expected to equal, so the first tab selection always
	 * reports a change.
	 */
	private int currentTab = -100; // ID of current selected tab
	private ImageButton triggerButton;
	private Animation triggerInAnimation;
	private Animation triggerOutAnimation;
	private InOutRelativeLayout buttonHolder;
	private TextView mBaokuUnreadNumTextView;
	// is menu out?
	private boolean mIsMenuShowing;
	// Interface
	public interface IMainTab {
		void onTabChanged(int currentIndex);
	}

	public KBMainTab() {
	}

	public void init(KBMainViewActivity ctx) {
		context = ctx;
		bottomView = (RelativeLayout) context.findViewById(R.id.common_bottom);
		triggerButton = (ImageButton) bottomView.findViewById(R.id.main_trigger);
		mIsMenuShowing = false;
		triggerInAnimation = AnimationUtils.loadAnimation(ctx, R.anim.home_trigger_in);
		triggerOutAnimation = AnimationUtils.loadAnimation(ctx, R.anim.home_trigger_out);
		buttonHolder = (InOutRelativeLayout) context.findViewById(R.id.home_button_holder);
		// While the menu is showing, a touch on the holder closes the menu and is consumed.
		// Otherwise false is returned so the touch passes on.
		buttonHolder.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean rc = false;
				if (getIsMenuShowing()) {
					toggleHideMenu();
					rc = true;
				}
				return rc;
			}
		});
		// Only InOutButton children of the holder are wired as menu entries.
		for (int i = 0; i < buttonHolder.getChildCount(); i++) {
			if (buttonHolder.getChildAt(i) instanceof InOutButton) {
				InOutButton button = (InOutButton) buttonHolder.getChildAt(i);
				if (null != button) {
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							onMenuClick( (InOutButton) v);
						}
					});
				}
			}		
		}
		// In the bottom bar, Buttons switch tabs and ImageButtons toggle the menu; clicks on other
		// children do nothing.
		int cnt = bottomView.getChildCount();
		for (int i = 0; i < cnt; i++) {
			View child = bottomView.getChildAt(i);
			if (null != child) {
				child.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (v instanceof Button) {
							onTabClick((Button) v);
						} else if (v instanceof ImageButton) {
							onTriggerClick((ImageButton) v);
						}
					}
				});
			}
		}
		// The badge is pinned to the top-right of main_baoku. It is added after the listener loop
		// above, so it gets no click handler.
		mBaokuUnreadNumTextView = (TextView) LayoutInflater.from(context).inflate(R.layout.home_unread_message_num, null);
		RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lyp.setMargins(0, 0, 0, 0);
		lyp.addRule(RelativeLayout.ALIGN_TOP, R.id.main_baoku);
		lyp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.main_baoku);
	    mBaokuUnreadNumTextView.setLayoutParams(lyp);
	    bottomView.addView(mBaokuUnreadNumTextView);
		// Registers first and then shows the badge, so it reflects the current count before any
		// change arrives.
		KBNotifyData.getInstance().registerHandler(this);
		showBaokuUnreadNum();
	}

	/**
	 * Takes the same path as a tap. The id must belong to a Button, because the view is cast
	 * directly.
	 */
	public void setCurrentTabToRid(int tabId) {
		Button button = (Button) context.findViewById(tabId);
		onTabClick(button);
	}

	/**
	 * Every Button other than the tapped one is deselected. The tapped one is selected and
	 * reported only when its id differs from currentTab. Its tag must be a numeric string, for
	 * example tag "2" calls onTabChanged(2).
	 */
	private void onTabClick(Button tab) {
		int cnt = bottomView.getChildCount();
		for (int i = 0; i < cnt; i++) {
			View child = bottomView.getChildAt(i);
			if (child instanceof Button) {
				if (child == tab) {
					int id = tab.getId();
					if (id != currentTab) {
						child.setSelected(true);
						currentTab = id;
						String tag = (String) tab.getTag();
						context.onTabChanged(Integer.parseInt(tag));
					}
				} else
					child.setSelected(false);
			}
		}
	}

	/**
	 * The video entry only shows a toast and returns, so the menu stays open. Every other id,
	 * including unknown ones, closes the menu.
	 */
	private void onMenuClick(InOutButton button) {
		int id = button.getId();
		switch( id ) {
		case R.id.home_button_note:
			KBHomeMan.getInstance().publishUgc(UGCType.note, null);
			break;
		case R.id.home_button_video:
			context.showToast(context.getString(R.string.ugcpub_video_comming_notice));
			return;

		case R.id.home_button_audio:
			KBHomeMan.getInstance().publishUgc(UGCType.audio, null);
			break;
		case R.id.home_button_album:
			KBHomeMan.getInstance().publishUgc(UGCType.album, null);
			break;
		case R.id.home_button_photo:
			KBHomeMan.getInstance().publishUgc(UGCType.photo, null);
			break;
		default:
			break;
		}
		toggleHideMenu();
	}

	/**
	 * Plays the in or out animation on the trigger and the holder, then flips mIsMenuShowing.
	 */
	private void onTriggerClick(ImageButton trigger) {
		if (mIsMenuShowing) {
			trigger.startAnimation(triggerOutAnimation);
			ComposeAnimation.startAnimations(buttonHolder,
					InOutAnimation.Direction.OUT);
		} else {
			trigger.startAnimation(triggerInAnimation);
			ComposeAnimation.startAnimations(buttonHolder, InOutAnimation.Direction.IN);
		}
		mIsMenuShowing = !mIsMenuShowing;
	}

	public void trigger() {
		onTriggerClick(triggerButton);
	}

	public boolean getIsMenuShowing() {
		return mIsMenuShowing;
	}

	/**
	 * Does nothing when the menu is already hidden, so calling it twice cannot reopen the menu.
	 */
	public void toggleHideMenu() {
		// judge whether we need out 
		if (mIsMenuShowing) {
			triggerButton.startAnimation(triggerOutAnimation);
			ComposeAnimation.startAnimations(buttonHolder,
					InOutAnimation.Direction.OUT);
			mIsMenuShowing = !mIsMenuShowing;
		}
	}
	@Override
	public void onNotifyDataChange(KXJson data) {
		showBaokuUnreadNum();
	}
	/**
	 * Hides the badge only when the count string is exactly "0"; any other string is shown as the
	 * badge text.
	 */
	private void showBaokuUnreadNum()
	{
		String baokuUnread = KBNotifyData.getInstance().getNotifyNum("baoku_unread");
		if (baokuUnread.equals("0")) {
			mBaokuUnreadNumTextView.setVisibility(View.GONE);
		} else {
			mBaokuUnreadNumTextView.setVisibility(View.VISIBLE);
			mBaokuUnreadNumTextView.setText(baokuUnread);
		}
	}
}
