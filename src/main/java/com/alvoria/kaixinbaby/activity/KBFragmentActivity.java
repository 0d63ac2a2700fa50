/*
 * Hosts four main tab fragments in fragment_main_space and routes pushed fragments to
 * fragment_push_space. The main_fragment_tags and main_fragment_clzs arrays are parallel and
 * indexed by tab position. Each tab is registered in the fragment manager under its id as a
 * string. switchToMainFragment hides the other tabs, reuses or creates the target, calls onLeave
 * on the previous tab and onBack on the new one, and then commits. tabLeave tells every existing
 * tab that it was left.
 */
package com.alvoria.kaixinbaby.activity;

import android.support.v4.app.FragmentTransaction;
import android.view.inputmethod.InputMethodManager;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.fragment.KBBaokuFragment;
import com.alvoria.kaixinbaby.fragment.KBForumFragment;
import com.alvoria.kaixinbaby.fragment.KBFriendFragment;
import com.alvoria.kaixinbaby.fragment.KBHomeFragment;
import com.overtake.base.OTFragmentActivity;

public class KBFragmentActivity extends OTFragmentActivity {

	public static interface ITabFragment {
		void onTabEnter();
		void onTabLeave();
	}
	
	public static int[] main_fragment_tags = new int[] { 
		R.id.main_fragment_home,
		R.id.main_fragment_friend, 
		R.id.main_fragment_forum, 
		R.id.main_fragment_baoku};
	private static Class<?>[] main_fragment_clzs = new Class<?>[] { 
		KBHomeFragment.class,
		KBFriendFragment.class, 
		KBForumFragment.class, 
		KBBaokuFragment.class};

	private IKFragment mCurrentTabFragment;
	
	public IKFragment getCurrentTabFragment() {
		return mCurrentTabFragment;
	}
	
	public void switchToMainFragment(int tag) {
		// tag is an array index from 0 to 3, not a resource id. For example, 2 picks
		// main_fragment_forum and KBForumFragment; values out of range do nothing.
		if (tag < 0 || tag >= main_fragment_tags.length)
			return;

		// The manager tag is String.valueOf of the resource id, and tabLeave uses the same form.
		int fragmentTag = main_fragment_tags[tag];
		Class<?> clz = main_fragment_clzs[tag];

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		IKFragment fragmentFind = null;
		// visit all main fragments, if the fragment exists, find it.
		// but we don't set it visible immediately, cause if it has not been
		// added to fragment manager, show it will fail.
		// so we hide all fragments first, and set the expected visible one in
		// the second pass.
		for (int fr_tag : main_fragment_tags) {
			IKFragment tempFragment = (IKFragment) getSupportFragmentManager().findFragmentByTag(String.valueOf(fr_tag));
			if (tempFragment != null) {
				if (fr_tag == fragmentTag) {
					fragmentFind = tempFragment;
				} else if (tempFragment.isAdded()) {
					ft.hide(tempFragment);
				}
			}
		}

		// create fragment
		if (fragmentFind == null) {
			try {
				// Needs a public no-argument constructor. If creation fails, fragmentFind stays
				// null.
				fragmentFind = (IKFragment) clz.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// enable fragment
		if (!fragmentFind.isAdded()) {
			ft.add(R.id.fragment_main_space, fragmentFind, String.valueOf(fragmentTag));
		}
		ft.show(fragmentFind);
		
		if(mCurrentTabFragment != null){
			// The old tab gets onLeave before the new one becomes current and gets onBack(null).
			mCurrentTabFragment.onLeave();
		}

		mCurrentTabFragment = fragmentFind;

		mCurrentTabFragment.onBack(null);
		// Allows the switch even after the activity state has been saved, at the cost of that
		// change possibly not being restored.
		ft.commitAllowingStateLoss();
	}
	
	protected void tabLeave() {
		for (int fr_tag : main_fragment_tags) {
			IKFragment tempFragment = (IKFragment) getSupportFragmentManager().findFragmentByTag(String.valueOf(fr_tag));
			// The cast requires every main tab class to implement ITabFragment.
			if (tempFragment != null) {
				((ITabFragment)tempFragment).onTabLeave();
			}
		}
	}

	@Override
	public void pushFragmentToPushStack(Class<?> cls, Object data, Boolean animated) {
		// Uses the default request code 0.
		pushFragment(cls, R.id.fragment_push_space, data, animated, 0);
	}

	@Override
	public void pushFragmentToPushStack(Class<?> cls, Object data, Boolean animated, int code) {
		pushFragment(cls, R.id.fragment_push_space, data, animated, code);
	}

	public void hideKeyboardForCurrentFocus() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		if ((getCurrentFocus() != null)) {
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

}
