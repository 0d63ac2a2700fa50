/*
 * Robolectric tests that drive the signed-in activity through the home tab. They tap views, run
 * push payloads, or post as a second account over HTTP, then wait for the fragment stack and the
 * family tree to match. Helpers find tab fragments by tag, wait for a fragment class to reach the
 * top, and collect the tree's leaf views in child order. Assertions check both the screen and the
 * server's record, through api.lastParams for request parameters and api.user for stored account
 * fields.
 */
package com.alvoria.kaixinbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.bizman.PushMan;
import com.alvoria.kaixinbaby.datamodel.KBNotifyData;
import com.alvoria.kaixinbaby.fragment.KBAudioRecordFragment;
import com.alvoria.kaixinbaby.fragment.KBEarningFragment;
import com.alvoria.kaixinbaby.fragment.KBFriendFragment;
import com.alvoria.kaixinbaby.fragment.KBForumFragment;
import com.alvoria.kaixinbaby.fragment.KBHomeFragment;
import com.alvoria.kaixinbaby.fragment.KBInsigniaDetailFragment;
import com.alvoria.kaixinbaby.fragment.KBProfileFragment;
import com.alvoria.kaixinbaby.fragment.KBUserHomeFragment;
import com.alvoria.kaixinbaby.fragment.KBWebViewFragment;
import com.alvoria.kaixinbaby.home.KBLeafCheckin;
import com.alvoria.kaixinbaby.home.KBLeafView;
import com.alvoria.kaixinbaby.home.KBTreeView;
import com.alvoria.sdk.net.KXDataManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The home tab: tab bar and compose menu, family tree, check-in, another user's home, profile card, badges. */
public class HomeTest extends AppTestBase {

	/**
	 * Tab fragments are looked up under the decimal string of their container id; FragmentManager
	 * returns null when no fragment has that tag.
	 */
	private Fragment tab(int tagId) {
		return activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(tagId));
	}

	/**
	 * Blocks until the top fragment is an instance of cls, then casts it. The second
	 * getTopFragment call assumes nothing was pushed between the end of the wait and the cast.
	 */
	private <T> T top(final Class<T> cls) {
		waitUntil(cls.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				return cls.isInstance(activity.getTopFragment());
			}
		});
		return cls.cast(activity.getTopFragment());
	}

	/**
	 * Only direct KBLeafView children of tree_content are kept, in child order, so an index counts
	 * leaves and skips every other child view.
	 */
	private static List<KBLeafView> leaves(View root) {
		List<KBLeafView> out = new ArrayList<KBLeafView>();
		ViewGroup tree = (ViewGroup) root.findViewById(R.id.tree_content);
		for (int i = 0; i < tree.getChildCount(); i++)
			if (tree.getChildAt(i) instanceof KBLeafView)
				out.add((KBLeafView) tree.getChildAt(i));
		return out;
	}

	/**
	 * Waits for exactly n leaves, not at least n, so a tree with an extra leaf never satisfies the
	 * wait.
	 */
	private List<KBLeafView> waitLeaves(final View root, final int n) {
		waitUntil(n + " leaves", new Callable<Boolean>() {
			public Boolean call() {
				return leaves(root).size() == n;
			}
		});
		return leaves(root);
	}

	/**
	 * idle() runs after the click so work the click posts to the main looper is done before the
	 * caller asserts.
	 */
	private void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	@Test
	public void tabBarSwitchesTabsAndComposeMenuOpensScreens() {
		signIn("xiaomei", "pass1234");
		// Switching tabs hides the home fragment instead of removing it, so tab() still finds it
		// and isHidden() is true.
		click(activity.getWindow().getDecorView(), R.id.main_friend);
		assertTrue(tab(R.id.main_fragment_friend) instanceof KBFriendFragment);
		assertTrue(tab(R.id.main_fragment_home).isHidden());
		// push t=51 switches by index
		PushMan.getInstance().prepare("t=51&c=2");
		PushMan.getInstance().run();
		idle();
		assertTrue(tab(R.id.main_fragment_forum) instanceof KBForumFragment);
		assertTrue(activity.findViewById(R.id.main_forum).isSelected());
		assertTrue(tab(R.id.main_fragment_friend).isHidden());
		click(activity.getWindow().getDecorView(), R.id.main_home);
		assertFalse(tab(R.id.main_fragment_home).isHidden());

		// The audio button is read before the menu opens. The trigger toggles the menu open, shut
		// and open again, and opening the audio screen must close the menu.
		View audio = activity.findViewById(R.id.home_button_audio);
		click(activity.getWindow().getDecorView(), R.id.main_trigger);
		assertTrue(activity.getMainTab().getIsMenuShowing());
		assertEquals(View.VISIBLE, audio.getVisibility());
		click(activity.getWindow().getDecorView(), R.id.main_trigger);
		assertFalse(activity.getMainTab().getIsMenuShowing());
		click(activity.getWindow().getDecorView(), R.id.main_trigger);
		audio.performClick();
		top(KBAudioRecordFragment.class);
		assertFalse(activity.getMainTab().getIsMenuShowing());
	}

	@Test
	public void familyTreeShowsLeavesAvatarsAndOpensLeaf() {
		signIn("xiaomei", "pass1234");
		View home = KBHomeFragment.INSTANCE.getView();
		// Six leaves are expected, and the list request must carry the signed-in account's baby id
		// and user id.
		List<KBLeafView> leaves = waitLeaves(home, 6);
		assertEquals("20001", api.lastParams("/action/list.json").get("bao_id"));
		assertEquals("10001", api.lastParams("/action/list.json").get("fuid"));
		// Expected leaf order by class name, with the check-in leaf first.
		String[] types = {"KBLeafCheckin", "KBLeafCustom", "KBLeafVideo", "KBLeafAudio", "KBLeafPhoto", "KBLeafNote"};
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i], leaves.get(i).getClass().getSimpleName());
		assertTrue(texts(home).startsWith("豆豆 | "));
		KBTreeView tree = (KBTreeView) home.findViewById(R.id.tree_content);
		// The sun holds the signed-in account (10001) and the moon the partner (10002).
		assertEquals("10001", tree.getTopView().getSunView().userJson.getStringForKey("uid"));
		assertEquals("10002", tree.getTopView().getMoonView().userJson.getStringForKey("uid"));
		// Index 1 is the KBLeafCustom leaf from the order above; tapping it opens a web view
		// screen.
		leaves.get(1).performClick();
		top(KBWebViewFragment.class);
	}

	/**
	 * Token that as() uses to act as account 10003, which later signs in with the second
	 * credentials.
	 */
	private static final String LINA = "10003_9e2d7a4c1b6f8053";

	/** A request as another signed-in user of the stand-in (through the JVM's proxy). */
	private static void as(String token, String pathAndQuery) throws Exception {
		// The token is appended with '&', so pathAndQuery must already hold a '?'. Reading the
		// input stream sends the request; a 4xx or 5xx status makes getInputStream throw, which
		// fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.baby.portal001.example/" + pathAndQuery
				+ "&access_token=" + token).openConnection();
		c.getInputStream().close();
	}

	@Test
	public void scrollingToEndLoadsNextPageAndKeepsPendingInvite() throws Exception {
		// Twenty text actions fill the first page. That is why the next page request must carry
		// start=20 and why the tree has more to load.
		for (int i = 0; i < 20; i++)
			as(LINA, "action/add.json?type=1&bao_id=20002&content=" + URLEncoder.encode("{\"word\":\"n" + i + "\"}", "UTF-8"));
		// The pending invite to 10001 is what keeps the moon showing the wait icon.
		as(LINA, "friend/becomefamily.json?fuid=10001");
		signIn("lina", "pass5678");
		final View home = KBHomeFragment.INSTANCE.getView();
		final ScrollView scroll = (ScrollView) home.findViewById(R.id.tree_scroll);
		// Each poll scrolls far past the content (ScrollView clamps the offset) to keep asking for
		// the next page. It stops when the last leaf's action comes from uid 30006, which only the
		// second page holds.
		waitUntil("last leaf of the next page", new Callable<Boolean>() {
			public Boolean call() {
				scroll.scrollTo(0, 100000);
				List<KBLeafView> leaves = leaves(home);
				return !leaves.isEmpty() && leaves.get(leaves.size() - 1).getData().getJsonForKey("action").getStringForKey("uid").equals("30006");
			}
		});
		// The second page starts at offset 20, right after the twenty actions posted above.
		assertEquals("20", api.lastParams("/action/list.json").get("start"));
		// the page reply must not drop the pending invite that the moon shows
		waitUntil("check-in leaf back on top", new Callable<Boolean>() {
			public Boolean call() {
				// Alternating scrollY between 0 and 1 makes every poll a real scroll change.
				scroll.scrollTo(0, scroll.getScrollY() == 0 ? 1 : 0);
				return leaves(home).get(leaves(home).size() - 1) instanceof KBLeafCheckin;
			}
		});
		// Taps the check-in leaf found by the previous wait.
		leaves(home).get(leaves(home).size() - 1).performClick();
		waitUntil("checked in", new Callable<Boolean>() {
			public Boolean call() {
				// Done once the server has a non-empty checkin_date for 10003 and the first leaf
				// is no longer the check-in leaf.
				return api.user("10003").get("checkin_date").toString().length() > 0 && !(leaves(home).get(0) instanceof KBLeafCheckin);
			}
		});
		KBTreeView tree = (KBTreeView) home.findViewById(R.id.tree_content);
		// After paging and checking in, the moon is still 10001 with the wait icon shown, so the
		// page reply did not replace the invite state.
		assertEquals("10001", tree.getTopView().getMoonView().userJson.getStringForKey("uid"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.iv_wait_validation).getVisibility());
	}

	/** signing out while the tree loads a page, then in as another user, loads that user's tree. */
	@Test
	public void treeLoadsAfterSigningOutDuringAPageLoad() throws Exception {
		for (int i = 0; i < 20; i++)
			as(LINA, "action/add.json?type=1&bao_id=20002&content=" + URLEncoder.encode("{\"word\":\"n" + i + "\"}", "UTF-8"));
		signIn("lina", "pass5678");
		// Twenty actions leave more to fetch, so onBottom below really starts a page request.
		assertTrue(KXDataManager.getInstance().getDataForCategory("KBActionData").canGetMore());
		// The page load starts and the session ends before its reply arrives. The next account
		// then signs in through the login form, not through signIn().
		KBHomeFragment.INSTANCE.onBottom();
		activity.logout();
		View login = activity.getTopFragment().getView();
		((EditText) login.findViewById(R.id.login_username)).setText("xiaomei");
		((EditText) login.findViewById(R.id.login_password)).setText("pass1234");
		login.findViewById(R.id.login_kx).performClick();
		waitUntil("xiaomei's tree", new Callable<Boolean>() {
			public Boolean call() {
				// Passes only once a list request carries the second account's user id 10001.
				return "10001".equals(api.lastParams("/action/list.json").get("fuid"));
			}
		});
	}

	/** the moon's sheet resends a pending invite: "sent" only when it went out, and no reply reaches a closed screen. */
	@Test
	public void pendingInviteIsResentFromTheMoon() throws Exception {
		// The invite must exist before sign-in so the moon shows the wait icon.
		as(LINA, "friend/becomefamily.json?fuid=10001");
		signIn("lina", "pass5678");
		resendInvite();
		waitUntil("sent", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast("好友请求已发送");
			}
		});
		// A second resend, then the activity is destroyed at once, so its reply can only reach a
		// closed screen.
		resendInvite();
		controller.pause().stop().destroy();
		settle();

		// Restarting clears toasts and stops the server. The next resend can only fail, and the
		// last assert shows no success toast appeared after the reset.
		startApp(false);
		ShadowToast.reset();
		api.stop();
		resendInvite();
		waitUntil("network error", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast("网络链接错误");
			}
		});
		assertFalse(ShadowToast.showedToast("好友请求已发送"));
	}

	/** Opens the moon's invite sheet once the moon shows the pending invite, and taps resend. */
	private void resendInvite() {
		waitUntil("pending invite", new Callable<Boolean>() {
			public Boolean call() {
				// The wait icon may not be inflated yet, hence the null check.
				View wait = KBHomeFragment.INSTANCE.getView().findViewById(R.id.iv_wait_validation);
				return wait != null && wait.getVisibility() == View.VISIBLE;
			}
		});
		View home = KBHomeFragment.INSTANCE.getView();
		((KBTreeView) home.findViewById(R.id.tree_content)).getTopView().getMoonView().performClick();
		// The dialog's touchable views are scanned for the one with the resend label and tapped.
		// If none matches, nothing is tapped and the caller's wait for a toast fails.
		for (View b : ShadowDialog.getLatestDialog().findViewById(android.R.id.content).getTouchables())
			if (((TextView) b).getText().toString().equals("重新发送邀请"))
				b.performClick();
	}

	@Test
	public void pollingBringsNotifyCountsToTheBadge() throws Exception {
		signIn("xiaomei", "pass1234");
		final View title = KBHomeFragment.INSTANCE.getView().findViewById(R.id.common_title);
		waitLeaves(KBHomeFragment.INSTANCE.getView(), 6);
		// The unread count is read before the friend request, so the badge must show unread + 1.
		final int unread = Integer.parseInt(KBNotifyData.getInstance().getNotifyNum("unread"));
		as(LINA, "friend/request.json?fuid=10001");
		// Advancing the main looper by 30 seconds lets the timed polling request run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitUntil("badge", new Callable<Boolean>() {
			public Boolean call() {
				// Exact match: the badge holds the new count and no other text follows it.
				return texts(title).equals("豆豆 | " + (unread + 1) + " | ");
			}
		});
		// The polling request must send a non-empty latestid.
		assertTrue(api.lastParams("/user/polling.json").get("latestid").toString().length() > 0);
	}

	@Test
	public void checkInLeafChecksInAndHides() {
		signIn("xiaomei", "pass1234");
		final View home = KBHomeFragment.INSTANCE.getView();
		// Leaf 0 is the check-in leaf, so checking in drops the count from six to five.
		waitLeaves(home, 6).get(0).performClick();
		waitUntil("check-in row gone", new Callable<Boolean>() {
			public Boolean call() {
				return leaves(home).size() == 5 && !(leaves(home).get(0) instanceof KBLeafCheckin);
			}
		});
		// The server's score for 10001 after the check-in.
		assertEquals(125, ((Number) api.user("10001").get("score")).intValue());
	}

	@Test
	public void otherUsersHomeShowsTreeTipAndSendsFriendRequest() {
		signIn("xiaomei", "pass1234");
		// The push opens account 10003's home, which shows one leaf to a non-friend.
		PushMan.getInstance().prepare("t=40&id=10003");
		PushMan.getInstance().run();
		final View root = top(KBUserHomeFragment.class).getView();
		waitLeaves(root, 1);
		assertEquals("10003", api.lastParams("/user/profile.json").get("uid"));
		assertEquals("10003", api.lastParams("/action/list.json").get("fuid"));
		waitUntil("tip", new Callable<Boolean>() {
			public Boolean call() {
				return texts(root).contains("加为好友后，就能看到乐乐的更多动态 | 加为好友");
			}
		});
		assertTrue(texts(root).startsWith("乐乐 | "));
		// The add button must store exactly one friend request, addressed to 10003.
		click(root, R.id.friend_home_notice_addbtn);
		waitUntil("request stored", new Callable<Boolean>() {
			public Boolean call() {
				return api.requests().size() == 1;
			}
		});
		assertEquals("10003", api.requests().get(0).get("to"));
	}

	@Test
	public void profileCardShowsUserAndRemovesFamily() {
		signIn("xiaomei", "pass1234");
		View home = KBHomeFragment.INSTANCE.getView();
		waitLeaves(home, 6);
		((KBTreeView) home.findViewById(R.id.tree_content)).getTopView().getMoonView().performClick();
		View userHome = top(KBUserHomeFragment.class).getView();
		waitLeaves(userHome, 5);
		((KBTreeView) userHome.findViewById(R.id.tree_content)).getTopView().getSunView().performClick();
		final View card = top(KBProfileFragment.class).getView();
		// Waits for both media thumbnails so the card's text is final before it is read.
		waitUntil("profile", new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) card.findViewById(R.id.iv_profile_video)).getDrawable() != null
						&& ((ImageView) card.findViewById(R.id.iv_profile_photo)).getDrawable() != null;
			}
		});
		assertTrue(texts(card).contains("大伟爸爸 | 开心宝宝号：10002 | 豆豆 | "));
		assertTrue(texts(card).contains("照片1 | 视频1 | 文字0 | 声音0 | 华丽的战绩 | 私聊 | 解除家人关系 | "));
		// Confirming the dialog removes baby 20001 from 10002's list on the server, and the card's
		// button switches to the delete-friend label.
		click(card, R.id.btn_profile_delete_friend);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("family removed", new Callable<Boolean>() {
			public Boolean call() {
				return texts(card).endsWith("私聊 | 删除好友 | ");
			}
		});
		assertFalse(((List<?>) api.user("10002").get("babys")).contains("20001"));
	}

	@Test
	public void badgesListInRowsOfFourAndOpenDetail() {
		signIn("dawei", "pass1234");
		// Shows account 10001's badges while a different account is signed in; the request must
		// carry uid 10001.
		KBEarningFragment.show(activity, "10001");
		final View list = top(KBEarningFragment.class).getView();
		waitUntil("badges", new Callable<Boolean>() {
			public Boolean call() {
				return texts(list).contains("好人缘");
			}
		});
		assertEquals("10001", api.lastParams("/user/earning.json").get("uid"));
		// findViewById returns the first badge name. Its parent is the badge cell, and that cell's
		// parent row must hold four cells.
		View first = (View) list.findViewById(R.id.tv_insignia_name).getParent();
		assertEquals(4, ((ViewGroup) first.getParent()).getChildCount());
		first.performClick();
		View detail = top(KBInsigniaDetailFragment.class).getView();
		assertTrue(texts(detail).contains("新手上路 | 获得条件：注册并登录开心宝宝 | 奖励10积分 | "));
	}
}
