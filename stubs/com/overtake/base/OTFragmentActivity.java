// Stand-in for the Overtake base library's OTFragmentActivity: a support FragmentActivity that keeps
// a push stack of OTFragments. Each push is one fragment-manager back-stack entry and runs at once,
// so getTopFragment() already returns the new fragment when pushFragment returns.
package com.overtake.base;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import java.util.ArrayList;

public class OTFragmentActivity extends FragmentActivity {

	/**
	 * What one screen hands to another: the target class, a payload and a code.
	 */
	public static class CommunicationPacket {
		public Class<?> cls;
		public Object data;
		public int code;

		/**
		 * from, containerId and animated name the sender and how the target was shown; the packet
		 * itself carries only cls, data and code.
		 */
		public static CommunicationPacket createProtocol(OTFragment from, Class<?> cls, int containerId, Object data,
				int code, boolean animated) {
			CommunicationPacket packet = new CommunicationPacket();
			packet.cls = cls;
			packet.data = data;
			packet.code = code;
			return packet;
		}
	}

	// The pushed fragments, bottom first. Entry i matches back-stack entry i.
	private final ArrayList<OTFragment> mPushStack = new ArrayList<OTFragment>();

	/**
	 * Creates cls, hands it dataIn and code (mDataIn, mCode, then onCome), tells the fragment it
	 * covers (onLeave), adds it over that one (which is hidden) and runs the transaction at once.
	 */
	public void pushFragment(Class<?> cls, int containerId, Object dataIn, Boolean animated, int code) {
		OTFragment fragment;
		try {
			fragment = (OTFragment) cls.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("cannot create " + cls.getName(), e);
		}
		fragment.mDataIn = dataIn;
		fragment.mCode = code;

		CommunicationPacket packet = new CommunicationPacket();
		packet.cls = cls;
		packet.data = dataIn;
		packet.code = code;
		fragment.onCome(packet);

		OTFragment below = getTopFragment();
		if (below != null) {
			below.onLeave();
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (animated != null && animated) {
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}
		if (below != null) {
			ft.hide(below);
		}
		ft.add(containerId, fragment);
		ft.addToBackStack(null);
		mPushStack.add(fragment);
		ft.commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Subclasses choose the container; this base has none of its own.
	 */
	public void pushFragmentToPushStack(Class<?> cls, Object data, Boolean animated) {
		pushFragmentToPushStack(cls, data, animated, 0);
	}

	public void pushFragmentToPushStack(Class<?> cls, Object data, Boolean animated, int code) {
		pushFragment(cls, android.R.id.content, data, animated, code);
	}

	/**
	 * The last pushed fragment still on the stack, or null when nothing is pushed.
	 */
	public OTFragment getTopFragment() {
		if (mPushStack.isEmpty()) {
			return null;
		}
		return mPushStack.get(mPushStack.size() - 1);
	}

	/**
	 * Pops the top pushed fragment; the one that comes back gets onBack(null).
	 */
	public void popTopFragment() {
		if (mPushStack.isEmpty()) {
			return;
		}
		popCount(1);
		OTFragment top = getTopFragment();
		if (top != null) {
			top.onBack(null);
		}
	}

	/**
	 * Pops every pushed fragment.
	 */
	public void popToRoot() {
		popCount(mPushStack.size());
	}

	/**
	 * Pops down to the topmost pushed fragment of class packet.cls and hands it the packet in
	 * onBack. Nothing happens when no such fragment is on the stack.
	 */
	public void popToFragment(CommunicationPacket packet) {
		for (int i = mPushStack.size() - 1; i >= 0; i--) {
			OTFragment fragment = mPushStack.get(i);
			if (fragment.getClass() == packet.cls) {
				popCount(mPushStack.size() - 1 - i);
				fragment.onBack(packet);
				return;
			}
		}
	}

	private void popCount(int count) {
		if (count <= 0) {
			return;
		}
		getTopFragment().onLeave();
		for (int i = 0; i < count; i++) {
			mPushStack.remove(mPushStack.size() - 1);
		}
		FragmentManager fm = getSupportFragmentManager();
		int entries = fm.getBackStackEntryCount();
		if (entries >= count) {
			fm.popBackStackImmediate(fm.getBackStackEntryAt(entries - count).getId(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * With a pushed fragment on top, it is asked first: true pops it, false means it dealt with
	 * the key itself. With nothing pushed the activity handles the key as usual.
	 */
	@Override
	public void onBackPressed() {
		OTFragment top = getTopFragment();
		if (top == null) {
			super.onBackPressed();
			return;
		}
		if (top.onBackPressed()) {
			popTopFragment();
		}
	}

	public Toast showToast(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.show();
		return toast;
	}

	public Toast showToast(int resId) {
		return showToast(getString(resId));
	}
}
