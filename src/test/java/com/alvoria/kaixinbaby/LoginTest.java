package com.alvoria.kaixinbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.common.KBEnvironment;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.datamodel.KBLoginData;
import com.alvoria.kaixinbaby.datamodel.KBUserData;
import com.alvoria.kaixinbaby.fragment.KBLoginFragment;
import com.alvoria.kaixinbaby.fragment.KBSettingFragment;
import com.alvoria.kaixinbaby.fragment.KBWebViewFragment;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.utils.KXJson;
import com.tencent.tauth.Tencent;
import com.weibo.sdk.android.sso.SsoHandler;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.api.ApiServer;

/** Sign-in jobs against the stand-in API server; the first-run intro is in StartTest. */
public class LoginTest extends AppTestBase {

	@After
	public void noPlatformAccounts() {
		Tencent.setAccount(null, null, null);
		SsoHandler.setAccount(null, null, null);
	}

	/** the token of a password sign-in is stored and used; the home shows the account's baby. */
	@Test
	public void passwordSignInStoresTokenAndEntersHome() {
		signIn("xiaomei", "pass1234");
		assertEquals("10001", KBGlobalVars.getInstance().getUserId());
		assertEquals("pass1234", api.lastParams("/oauth2/access_token.json").get("o_auth_password"));
		String token = storedToken();
		assertTrue(token.startsWith("10001_"));
		assertEquals(token, KXRequestManager.getInstance().accessToken);
		assertEquals(token, api.lastParams("/user/activate.json").get("access_token"));
		assertTrue(texts(activity.findViewById(R.id.fragment_main_space)).startsWith("豆豆 | "));
	}

	/** Sign-in errors: an empty password is caught; after wrong passwords the server asks for the captcha. */
	@Test
	public void wrongPasswordsLeadToCaptchaThenSignIn() {
		final View root = loginScreen();
		((EditText) root.findViewById(R.id.login_username)).setText("xiaomei");
		root.findViewById(R.id.login_kx).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		assertNull(api.lastParams("/oauth2/access_token.json"));

		((EditText) root.findViewById(R.id.login_password)).setText("wrong");
		for (int i = 0; i < 3; i++) {
			clickForToast(root.findViewById(R.id.login_kx), "帐号或密码错误");
		}
		root.findViewById(R.id.login_kx).performClick();
		waitUntil("captcha", new Callable<Boolean>() {
			public Boolean call() {
				return root.findViewById(R.id.login_container_captcha).getVisibility() == View.VISIBLE
						&& api.lastCaptcha() != null;
			}
		});
		assertEquals(View.INVISIBLE, root.findViewById(R.id.login_container_normal).getVisibility());

		((EditText) root.findViewById(R.id.login_captcha_pin)).setText("abcd");
		clickForToast(root.findViewById(R.id.login_captcha_check), "验证码错误，请重新输入");
		((EditText) root.findViewById(R.id.login_captcha_pin)).setText(api.lastCaptcha());
		root.findViewById(R.id.login_captcha_check).performClick();
		waitUntil("password pane", new Callable<Boolean>() {
			public Boolean call() {
				return root.findViewById(R.id.login_container_normal).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("xiaomei", api.lastParams("/limit/checkcaptcha.json").get("account"));

		((EditText) root.findViewById(R.id.login_password)).setText("pass1234");
		root.findViewById(R.id.login_kx).performClick();
		waitForUser("小美妈妈");
	}

	/** a stored token skips the login and runs activation; a token the server rejects leads back to login. */
	@Test
	public void storedTokenStartsSessionRejectedTokenLeadsToLogin() throws Exception {
		signIn("lina", "pass5678");
		final Map<String, Object> firstActivation = api.lastParams("/user/activate.json");
		controller.pause().stop().destroy();
		settle();

		startApp(false);
		assertNull(activity.getTopFragment());
		waitUntil("activation", new Callable<Boolean>() {
			public Boolean call() {
				return api.lastParams("/user/activate.json") != firstActivation
						&& texts(activity.findViewById(R.id.fragment_main_space)).startsWith("乐乐 | ");
			}
		});
		assertEquals(storedToken(), api.lastParams("/user/activate.json").get("access_token"));
		assertEquals("10003", KBGlobalVars.getInstance().getUserId());
		assertEquals("20002", KBGlobalVars.getInstance().getBabyId());
		settle();
		controller.pause().stop().destroy();

		// A server that no longer knows the token (here: a new one) answers ret 100015.
		api.stop();
		api = new ApiServer();
		System.setProperty("http.proxyPort", String.valueOf(api.start(0)));
		startApp(false);
		loginScreen();
		assertEquals("", storedToken());
	}

	/** QQ and Weibo sign-in post the platform account, and the server's token signs in; a refused one stays on login. */
	@Test
	public void qqAndWeiboSignIn() {
		View root = loginScreen();
		root.findViewById(R.id.login_qq).performClick(); // no QQ account: the SDK cancels
		settle();
		assertTrue(activity.getTopFragment() instanceof KBLoginFragment);
		assertNull(api.lastParams("/plat/qqlogin"));
		Tencent.setAccount("QQ7788", "", "0");
		root.findViewById(R.id.login_qq).performClick();
		waitUntil("refused", new Callable<Boolean>() {
			public Boolean call() {
				return api.lastParams("/plat/qqlogin") != null;
			}
		});
		Tencent.setAccount("QQ7788", "qq-token", "7776000");
		root.findViewById(R.id.login_qq).performClick();
		waitForUser("QQ用户7788");
		settle();
		assertEquals("qq-token", api.lastParams("/plat/qqlogin").get("accessToken"));
		assertEquals(KXRequestManager.getInstance().accessToken, storedToken());

		activity.logout();
		SsoHandler.setAccount("5566", "wb-token", "86400");
		((KBLoginFragment) activity.getTopFragment()).getView().findViewById(R.id.login_weibo).performClick();
		waitForUser("微博用户5566");
		assertEquals("5566", api.lastParams("/plat/sinalogin").get("userID"));
	}

	/** A new account is led through the guide (user info, then its menu) once; it then goes straight to home. */
	@Test
	public void newAccountIsLedThroughTheGuideOnce() {
		Tencent.setAccount("QQ9900", "qq-token", "7776000");
		loginScreen().findViewById(R.id.login_qq).performClick();
		View info = top("KBSetUserInfoFragment");
		((EditText) info.findViewById(R.id.user_profile_name)).setText("乐乐妈妈");
		info.findViewById(R.id.bar_button_right).performClick();
		top("KBGuideMoreFragment").findViewById(R.id.guide_nobaby).performClick();
		waitForUser("乐乐妈妈");
		assertNull(activity.getTopFragment());

		activity.logout();
		loginScreen().findViewById(R.id.login_qq).performClick();
		waitForUser("乐乐妈妈");
		settle();
		assertNull(activity.getTopFragment());
	}

	/** the web page's final kaixinbaby:// link signs in the account made on the register page. */
	@Test
	public void registerPageLinkSignsIn() throws Exception {
		View root = loginScreen();
		root.findViewById(R.id.login_forget).performClick();
		assertEquals(KBEnvironment.URL_FORGETPASSWORD, shadowOf(webView()).getLastLoadedUrl());
		activity.onBackPressed();
		root.findViewById(R.id.login_register).performClick();
		WebView web = webView();
		assertEquals(KBEnvironment.URL_REGISTER, shadowOf(web).getLastLoadedUrl());

		// The browser's part: submit the page's form; the server answers with the app link.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://baby.portal001.example/wapapi/reg/reg.php").openConnection();
		conn.setInstanceFollowRedirects(false);
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write("username=xiaoyu&password=secret99&nick_name=%E5%B0%8F%E9%9B%A8&gender=1".getBytes("UTF-8"));
		out.close();
		assertEquals(302, conn.getResponseCode());
		String link = conn.getHeaderField("Location");

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		waitForUser("小雨");
		assertEquals(KXRequestManager.getInstance().accessToken, storedToken());
	}

	/** settings → logout → confirm clears the token and the cached user and shows the login. */
	@Test
	public void signOutFromSettings() {
		signIn("dawei", "pass1234");
		activity.findViewById(R.id.bar_button_right).performClick();
		settle();
		assertTrue(activity.getTopFragment() instanceof KBSettingFragment);
		activity.getTopFragment().getView().findViewById(R.id.setting_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.getTopFragment() instanceof KBLoginFragment);
		assertEquals("", KXRequestManager.getInstance().accessToken);
		assertEquals("", storedToken());
		assertEquals(0, KBUserData.getUserInfo().count());
	}

	/** at the root the first back only shows the hint, the second closes; a touch between re-arms it. */
	@Test
	public void backAtRootTwiceCloses() {
		signIn("xiaomei", "pass1234");
		activity.onBackPressed();
		assertEquals("再按一次退出开心宝宝", ShadowToast.getTextOfLatestToast());
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	private View loginScreen() {
		if (activity == null || activity.isDestroyed()) {
			startApp(false);
		}
		waitUntil("login screen", new Callable<Boolean>() {
			public Boolean call() {
				return activity.getTopFragment() instanceof KBLoginFragment;
			}
		});
		settle();
		return activity.getTopFragment().getView();
	}

	private WebView webView() {
		return (WebView) ((KBWebViewFragment) activity.getTopFragment()).getView().findViewById(R.id.webView);
	}

	/** The access token in the ACCESS_TOKEN cache file, read by a fresh data object. */
	private static String storedToken() {
		KXJson cache = new KBLoginData().getKXJsonObjectForDataId(DataIdType.ACCESS_TOKEN.getValue());
		return cache.getStringForKey("access_token");
	}

	private void clickForToast(View button, String text) {
		final int before = ShadowToast.shownToastCount();
		button.performClick();
		waitUntil(text, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > before;
			}
		});
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private void waitForUser(final String nick) {
		waitUntil("signed in as " + nick, new Callable<Boolean>() {
			public Boolean call() {
				KXJson user = KBGlobalVars.getInstance().getUser();
				// A new account may be in the new-user guide.
				return !(activity.getTopFragment() instanceof KBLoginFragment) && user != null && nick.equals(user.getStringForKey("nick_name"))
						&& texts(activity.findViewById(R.id.fragment_main_space)).length() > 0;
			}
		});
	}
}
