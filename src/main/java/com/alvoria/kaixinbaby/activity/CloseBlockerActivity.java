/*
 * Keeps the app from closing on the first back press at the root, where no fragment is pushed or a
 * fragment implementing ICloseBlockerHolder is on top: that press shows a hint toast and only the
 * next one closes. Touches, onStart and tab changes set the hint again through stayInMain.
 * Returning to the root copies the global user and baby into the current user and baby.
 */
package com.alvoria.kaixinbaby.activity;

import android.view.MotionEvent;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.common.KBGlobalVars;

public class CloseBlockerActivity extends KBFragmentActivity {
	public static interface ICloseBlockerHolder {};
	
	//0 next back press closes
	//1 next back press shows the close hint
	private int closeBlocker;
	
	protected void stayInMain() {
		closeBlocker = 1;
	}
	
	private void lastStay() {
		closeBlocker = 0;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch sets the hint again, so a press, then a tap, then a press shows the hint twice
		// instead of closing.
		stayInMain();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void popTopFragment() {
		super.popTopFragment();
		
		int cnt = getSupportFragmentManager().getBackStackEntryCount();
		if (cnt <= 0) {
			onBackToMain();
		}
	}
	
	public void popToRoot() {
		super.popToRoot();
		onBackToMain();
	}
	
	protected void onStart() {
		super.onStart();
		stayInMain();
	}
	
	@Override
	public void onBackPressed() {
		int cnt = getSupportFragmentManager().getBackStackEntryCount();
		if (cnt <= 0) {
			// With closeBlocker 1 the first press shows the toast and sets 0. A second press with
			// no touch in between closes.
			if (closeBlocker > 0) {
				showToast(getString(R.string.main_closehint));
				lastStay();
			} else {
				super.onBackPressed();
			}
		} else {
			if (getTopFragment() instanceof ICloseBlockerHolder) {
				if (closeBlocker <= 0) {
					finish();
					return;
				} else {
					showToast(getString(R.string.main_closehint));
					lastStay();
					return;
				}
			} else {
				stayInMain();
				super.onBackPressed();
			}
		}
		
		// cnt was read before any pop, so 1 means the last pushed fragment was on top; the finish
		// and hint paths return before this.
		if (cnt == 1) {
			onBackToMain();
		}
	}
	
	private void onBackToMain() {
		// With no logged-in user, the current user and baby are left unchanged.
		if (KBGlobalVars.getInstance().getUser() != null) {
			KBGlobalVars.getInstance().setCurrentUser(KBGlobalVars.getInstance().getUser());
			KBGlobalVars.getInstance().setCurrentBaby(KBGlobalVars.getInstance().getBaby());
		}
	}
}
