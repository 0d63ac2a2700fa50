package com.alvoria.kaixinbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.fragment.KBForumFragment;
import com.alvoria.kaixinbaby.fragment.KBMessagesFragment;
import com.alvoria.kaixinbaby.fragment.KBSquareFragment;
import com.alvoria.kaixinbaby.fragment.KBUserHomeFragment;
import com.alvoria.kaixinbaby.fragment.KBWebViewFragment;
import com.alvoria.kaixinbaby.util.KBPreference;
import com.alvoria.kps.core.KpsConnMan;
import com.alvoria.kps.core.KpsData;
import com.alvoria.kps.core.KpsService;
import com.alvoria.kps.db.DBHelper;
import com.alvoria.kps.net.KpsConn;
import com.alvoria.sdk.sharedata.SharedDataUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.push.PushServer;

/** Push jobs: kps against the stand-in push server, and the routes of a push into the app. */
public class PushTest extends AppTestBase {

	private PushServer push;
	private ServiceController<KpsService> service;
	private Application app;

	@Before
	public void startPush() throws Exception {
		app = RuntimeEnvironment.getApplication();
		push = new PushServer(8000);
		push.start();
	}

	/**
	 * Stops the server. kps keeps its connection, token and database helper in statics, which outlive
	 * a test under Robolectric; they are dropped as a new service process would start without them.
	 */
	@After
	public void stopPush() throws Exception {
		push.stop();
		if (conn() != null) {
			conn().destroy();
			field(KpsConnMan.class, "mConn").set(null, null);
		}
		field(KpsData.class, "mDeviceTokenHostList").set(KpsData.getInstance(), null);
		field(DBHelper.class, "sInstance").set(null, null);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static KpsConn conn() throws Exception {
		return (KpsConn) field(KpsConnMan.class, "mConn").get(null);
	}

	/** Runs KpsService the way the host does, with each intent the app has started for it since. */
	private void runService() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (KpsService.PUSH_SERVICE_IDENTIFIER.equals(intent.getAction())) {
				if (service == null) {
					service = Robolectric.buildService(KpsService.class, intent).create();
				}
				service.withIntent(intent).startCommand(0, 1);
			}
		}
	}

	/** Signs in and lets kps register; returns the token the app received. */
	private String register() throws Exception {
		signIn("xiaomei", "pass1234");
		runService();
		assertTrue(push.waitForLogon(5000));
		waitUntil("token", new Callable<Boolean>() {
			public Boolean call() {
				return push.getToken() != null && push.getToken().equals(KBGlobalVars.getInstance().getPushToken());
			}
		});
		return push.getToken();
	}

	private int send(String k, Object... pairs) throws Exception {
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("ak", "kxbaby_push");
		info.put("k", k);
		for (int i = 0; i < pairs.length; i += 2) {
			info.put((String) pairs[i], pairs[i + 1]);
		}
		int txid = push.push(info);
		return push.waitForReply(txid, 5000).status;
	}

	/** Taps a notification: sends its content intent and returns the activity it starts. */
	private Intent tap(Notification n) throws Exception {
		n.contentIntent.send();
		idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** INIT, LOGON and BIND of the app key; the token is stored and sent with activation. */
	@Test
	public void registersAndSendsTokenOnActivation() throws Exception {
		final String token = register();
		assertTrue(push.getBoundAppKeys().contains("kxbaby_push"));
		assertEquals(token, SharedDataUtil.getInstance().getString(KBPreference.KEY_USER_PUSHTOKEN, ""));
		controller.pause().resume();
		waitUntil("activation with token", new Callable<Boolean>() {
			public Boolean call() {
				return token.equals(api.lastParams("/user/activate.json").get("token"));
			}
		});
	}

	/** a pass-through push becomes the app's notification; its tap opens the app, which runs the route. */
	@Test
	public void passThroughPushNotifiesAndTapRunsRoute() throws Exception {
		register();
		assertEquals(0, send("t", "o", "{\"title\":\"新消息\",\"msg\":\"大伟更新了主页\",\"a\":\"t=40&id=10002\"}"));
		assertEquals(1, send("t", "ak", "unknown_app", "o", "{}"));
		idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("新消息", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("大伟更新了主页", n.extras.getString(Notification.EXTRA_TEXT));

		Intent open = tap(n);
		assertEquals(KBMainViewActivity.class.getName(), open.getComponent().getClassName());
		controller.newIntent(open);
		waitUntil("the user's profile", new Callable<Boolean>() {
			public Boolean call() {
				return api.lastParams("/user/profile.json") != null;
			}
		});
		assertTrue(activity.getTopFragment() instanceof KBUserHomeFragment);
		assertEquals("10002", api.lastParams("/user/profile.json").get("uid"));
	}

	/** kps builds a notification push itself; its actions launch the app, open an activity or a link. */
	@Test
	public void notificationPushActionsGoThroughKpsReceiver() throws Exception {
		register();
		assertEquals(0, send("n", "tt", "豆豆", "d", "打开应用", "a", "d", "g", "g1", "t", 1400000000L, "cl", false));
		assertEquals(0, send("n", "tt", "豆豆", "d", "打开页面", "a", "s", "g", "g2",
				"dst", KBMainViewActivity.class.getName(), "p", "{\"uid\":10002}"));
		assertEquals(0, send("n", "tt", "豆豆", "d", "打开链接", "a", "l", "g", "g3", "dst", "http://baby.portal001.example/event"));
		idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification launch = shadowOf(nm).getNotification("kxbaby_push", "g1".hashCode());
		assertEquals("打开应用", launch.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(1400000000000L, launch.when);
		assertTrue((launch.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(KBMainViewActivity.class.getName(), tap(launch).getComponent().getClassName());

		Notification pageNotice = shadowOf(nm).getNotification("kxbaby_push", "g2".hashCode());
		assertTrue("no time given: now", Math.abs(pageNotice.when - System.currentTimeMillis()) < 60000);
		Intent page = tap(pageNotice);
		assertEquals("kaixin001_is_from_pushsdk", page.getAction());
		assertEquals("10002", page.getStringExtra("uid"));

		Intent link = tap(shadowOf(nm).getNotification("kxbaby_push", "g3".hashCode()));
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://baby.portal001.example/event", link.getDataString());
		assertEquals(0, send("n", "tt", "豆豆", "d", "另一个链接", "a", "l", "g", "g4", "dst", "http://baby.portal001.example/other"));
		idle();
		assertEquals("http://baby.portal001.example/other",
				tap(shadowOf(nm).getNotification("kxbaby_push", "g4".hashCode())).getDataString());
	}

	private void route(String a) {
		controller.newIntent(new Intent(app, KBMainViewActivity.class)
				.setAction("com.alvoria.kaixinbaby.main.action.push").putExtra("a", a));
		idle();
	}

	/** push routes: web page, alert, messages, home tab, fragment class; a t out of range does nothing. */
	@Test
	public void pushRoutesOpenWhatTheyName() {
		signIn("xiaomei", "pass1234");
		route("t=1&u=http%3A%2F%2Fbaby.portal001.example%2Fevent%3Fid%3D3&w=活动");
		KBWebViewFragment web = (KBWebViewFragment) activity.getTopFragment();
		assertEquals("http://baby.portal001.example/event?id=3",
				shadowOf((android.webkit.WebView) web.getView().findViewById(R.id.webView)).getLastLoadedUrl());
		assertTrue(texts(web.getView()).contains("活动"));

		route("t=20&w=有新活动&l=去看看&r=不了");
		assertNull(activity.getTopFragment());
		assertEquals("有新活动", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		route("t=41&c=2");
		assertTrue(activity.getTopFragment() instanceof KBMessagesFragment);

		route("t=51&c=2");
		assertNull(activity.getTopFragment());
		assertTrue(activity.getCurrentTabFragment() instanceof KBForumFragment);

		route("t=10&m=" + KBSquareFragment.class.getName());
		route("t=60&id=1");
		route("id=1"); // no type: ignored
		assertTrue(activity.getTopFragment() instanceof KBSquareFragment);
	}

	/**
	 * The service starts on a device without mobile data and with Wi-Fi off, and again with Wi-Fi on
	 * but no push host answering; it stays unconnected both times.
	 */
	@Test
	public void serviceStartsWithoutNetworkOrPushHost() throws Exception {
		push.stop();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		signIn("xiaomei", "pass1234");
		runService();
		assertNull(conn());

		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		runService();
		assertNull(conn());
	}

	/** Fires the kps alarm with this action (checking its interval) and runs the service start it asks for. */
	private void fireAlarm(String action, long intervalMs) throws Exception {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				assertEquals(intervalMs, alarm.getIntervalMs());
				alarm.operation.send();
				idle();
				runService();
				return;
			}
		}
		fail("no alarm " + action);
	}

	private void waitForPings(final int n) {
		waitUntil("ping reply", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return push.getPings() == n && conn().getPingPongTime() != 0;
			}
		});
	}

	/**
	 * The ping alarm sends PING and takes the reply; the 3-hourly check keeps the installed app
	 * bound; after a lost connection the connectivity broadcast reconnects.
	 */
	@Test
	public void pingAlarmAndReconnectOnConnectivityChange() throws Exception {
		register();
		fireAlarm("com.alvoria.kps.ping", 180000L);
		waitForPings(1);
		fireAlarm("com.alvoria.kps.check", 3 * 3600000L);
		fireAlarm("com.alvoria.kps.ping", 180000L);
		waitForPings(2);
		assertTrue(push.getBoundAppKeys().contains("kxbaby_push"));

		push.disconnect();
		waitUntil("connection lost", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !conn().isConnected() && !push.isLoggedOn();
			}
		});
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		runService();
		assertTrue(push.waitForLogon(5000));
	}
}
