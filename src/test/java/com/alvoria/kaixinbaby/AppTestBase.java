package com.alvoria.kaixinbaby;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.fragment.KBIntroFragment;
import com.alvoria.kaixinbaby.fragment.KBLoginFragment;
import com.alvoria.sdk.net.KXRequestManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.api.ApiServer;

/**
 * Starts the stand-in API server and points the JVM's HTTP proxy at it, then starts the app the way
 * its host does: KBApplication (Robolectric) and the launcher KBMainViewActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ApiServer api;
	protected ActivityController<KBMainViewActivity> controller;
	protected KBMainViewActivity activity;

	@Before
	public void startServer() throws Exception {
		api = new ApiServer();
		int port = api.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/**
	 * The app's singletons outlive a test under Robolectric: the activity is closed (its fragments
	 * stop observing requests), and its requests and image loader end here.
	 */
	@After
	public void stopServer() {
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
		KXRequestManager.getInstance().cancelAllRequest();
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		api.stop();
	}

	/** Starts the launcher activity; the first-run intro is marked seen unless asked for. */
	protected KBMainViewActivity startApp(boolean withIntro) {
		if (!withIntro) {
			KBIntroFragment.mark(false);
		}
		controller = Robolectric.buildActivity(KBMainViewActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	/** Starts the app and signs in through the login screen with a seeded account. */
	protected KBMainViewActivity signIn(String username, String password) {
		startApp(false);
		waitUntil("login screen", new Callable<Boolean>() {
			public Boolean call() {
				return activity.getTopFragment() instanceof KBLoginFragment;
			}
		});
		settle();
		View root = activity.getTopFragment().getView();
		((EditText) root.findViewById(R.id.login_username)).setText(username);
		((EditText) root.findViewById(R.id.login_password)).setText(password);
		root.findViewById(R.id.login_kx).performClick();
		waitUntil("signed in", new Callable<Boolean>() {
			public Boolean call() {
				KBGlobalVars vars = KBGlobalVars.getInstance();
				// The user must be the one of the new token: statics outlive a test under Robolectric.
				// Activation ends by entering the home tab, which asks for the tree.
				return activity.getTopFragment() == null && vars.getUser() != null
						&& vars.getUser().getStringForKey("uid").equals(vars.getUserId())
						&& api.lastParams("/action/list.json") != null;
			}
		});
		settle();
		return activity;
	}

	/**
	 * Lets the requests under way finish (until the server has been quiet for 300 ms), as they would
	 * before a person's next step.
	 */
	protected void settle() {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - api.lastRequestAt() < 300) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds (requests run on real threads), or fails after 20 s. */
	protected void waitUntil(String what, Callable<Boolean> cond) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (System.currentTimeMillis() < end) {
				idle();
				if (cond.call()) {
					return;
				}
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		fail("timed out waiting for " + what);
	}

	/** Runs the main looper's clock on by ms. */
	protected void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** waitUntil, given three times its time: replies can be slow on a busy machine. */
	protected void await(String what, Callable<Boolean> cond) {
		for (int i = 0;; i++)
			try {
				waitUntil(what, cond);
				return;
			} catch (AssertionError e) {
				if (i == 2)
					throw e;
			}
	}

	protected View top(final String cls) {
		await(cls, new Callable<Boolean>() {
			public Boolean call() {
				later(50);
				return activity.getTopFragment() != null && activity.getTopFragment().getClass().getSimpleName().equals(cls);
			}
		});
		return activity.getTopFragment().getView();
	}

	/** The shown list under root, once its texts contain text. */
	protected ListView rows(final View root, final String text) {
		final ListView[] lv = new ListView[1];
		await(text, new Callable<Boolean>() {
			public Boolean call() {
				later(50);
				lv[0] = find(root, ListView.class);
				return lv[0] != null && texts(lv[0]).contains(text);
			}
		});
		return lv[0];
	}

	protected static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v) && v.isShown())
			return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Taps the row of lv whose texts contain text; returns its view. */
	protected View tapRow(ListView lv, String text) {
		for (int i = 0; i < lv.getChildCount(); i++)
			if (texts(lv.getChildAt(i)).contains(text)) {
				View row = lv.getChildAt(i);
				int pos = lv.getFirstVisiblePosition() + i;
				lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
				later(50);
				return row;
			}
		throw new AssertionError("no row " + text + " in " + texts(lv));
	}

	/** The texts of the visible TextViews (and Buttons) under v, in layout order. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append(" | ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
