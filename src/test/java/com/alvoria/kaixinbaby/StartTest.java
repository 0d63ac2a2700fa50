/*
 * Starts the app with nothing stored, pages through the intro to its last page and taps its start
 * view, and then expects the login screen on top.
 */
package com.alvoria.kaixinbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.alvoria.kaixinbaby.fragment.KBIntroFragment;
import com.alvoria.kaixinbaby.fragment.KBLoginFragment;

import org.junit.Test;

/** The app's start: with nothing stored, the first-run intro shows over the pushed login screen. */
public class StartTest extends AppTestBase {

	@Test
	public void firstStartShowsIntroOverLogin() {
		startApp(true);
		assertTrue(activity.getTopFragment() instanceof KBIntroFragment);
		// Two back-stack entries: the login screen and the intro above it.
		assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

		ViewPager pager = (ViewPager) activity.findViewById(R.id.intro_container_pager);
		// false jumps to the last page without a scroll animation, and that page holds the start
		// view.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		idle();
		activity.findViewById(R.id.intro_view_start).performClick();
		idle();
		assertTrue(activity.getTopFragment() instanceof KBLoginFragment);
		System.out.println("First screen: " + texts(activity.getTopFragment().getView()));
	}
}
