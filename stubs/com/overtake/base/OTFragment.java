// Stand-in for the Overtake base library's OTFragment: a support Fragment whose view is inflated
// from getLayoutId(), that knows its OTFragmentActivity, and that takes part in its push stack.
package com.overtake.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public abstract class OTFragment extends Fragment {

	public enum NavigationBarButtonType {
		NavigationBarButtonTypeLeft, NavigationBarButtonTypeRight
	}

	// Set by OTFragmentActivity.pushFragment before the fragment is added.
	protected Object mDataIn;
	protected int mCode;

	protected abstract int getLayoutId();

	/**
	 * The root is clickable so touches stop at a pushed screen and don't reach the one below.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(getLayoutId(), container, false);
		root.setClickable(true);
		root.setOnTouchListener(getCustomTouchListener());
		return root;
	}

	/**
	 * A listener for touches on the root view; none by default.
	 */
	protected View.OnTouchListener getCustomTouchListener() {
		return null;
	}

	@Override
	public OTFragmentActivity getContext() {
		return (OTFragmentActivity) getActivity();
	}

	public Context getApplicationContext() {
		return getActivity().getApplicationContext();
	}

	public void pushFragmentToPushStack(Class<?> cls, Object data, Boolean animated) {
		getContext().pushFragmentToPushStack(cls, data, animated);
	}

	public void pushFragmentToPushStack(Class<?> cls, Object data, Boolean animated, int code) {
		getContext().pushFragmentToPushStack(cls, data, animated, code);
	}

	public void popTopFragment() {
		getContext().popTopFragment();
	}

	public void popToRoot() {
		getContext().popToRoot();
	}

	public Toast showToast(String text) {
		Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
		toast.show();
		return toast;
	}

	public Toast showToast(int resId) {
		return showToast(getApplicationContext().getString(resId));
	}

	public void hideKeyboardForCurrentFocus() {
		if (getActivity() == null) {
			return;
		}
		View focus = getActivity().getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public void showKeyboardAtView(View view) {
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Back key while this fragment is the top of the push stack: true lets the stack pop it.
	 */
	public boolean onBackPressed() {
		return true;
	}

	/**
	 * Called when this fragment is on top again: with null after a plain pop, or with the packet
	 * sent by popToFragment.
	 */
	public void onBack(OTFragmentActivity.CommunicationPacket packet) {
	}

	/**
	 * Called when pushed, before the fragment is added, with the push's class, data and code.
	 */
	public void onCome(OTFragmentActivity.CommunicationPacket packet) {
	}

	/**
	 * Called when this fragment stops being the top: covered by a push or popped.
	 */
	public OTFragmentActivity.CommunicationPacket onLeave() {
		return null;
	}
}
