/*
 * Exercises the friends tab, the add-friend screens and the add-family guide by tapping through
 * the activity. Tests check both the shown rows and what the server behind api stored: friend
 * requests, per-user fields and last parameters. Some jobs need the other party to act first, so
 * call sends a request straight to the server with that account's token before the app signs in.
 * Screens are awaited by simple class name through top, and click follows each tap with a short
 * later so queued work runs. Family invitations are confirmed through two dialogs and end back at
 * the tabs.
 */
package com.alvoria.kaixinbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.alvoria.kaixinbaby.fragment.KBFriendFragment;
import com.alvoria.kaixinbaby.fragment.KBHomeFragment;
import com.alvoria.kaixinbaby.fragment.KBUgcDetailFragment;
import com.alvoria.kaixinbaby.fragment.KBUgcSendFragment;
import com.alvoria.kaixinbaby.home.KBTreeView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

/** The friends tab and the add-family guide, against the stand-in API server (a tall screen shows whole lists). */
@Config(qualifiers = "w360dp-h1280dp")
public class FriendsTest extends AppTestBase {

	/**
	 * Access tokens that call sends for the two seeded accounts.
	 */
	static final String XIAOMEI = "10001_a7c3e91f5b2d4e60", LINA = "10003_9e2d7a4c1b6f8053";

	/** Calls the stand-in as the seeded account of token: the other side of a job. */
	private static void call(String token, String pathAndArgs) throws Exception {
		// The token is appended as one more query parameter, so pathAndArgs must already carry a ?
		// and its own arguments. Opening and closing the stream is enough for the server to act.
		new URL("http://api.baby.portal001.example/" + pathAndArgs + "&access_token=" + token).openStream().close();
	}

	private void click(View root, int id) {
		root.findViewById(id).performClick();
		// later(50) gives the click handler time to push a screen or start a request.
		later(50);
	}

	private void okDialog() {
		// Waits until the latest dialog is actually showing, then confirms it.
		await("dialog", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private ListView friendsTab(int subTab, String text) {
		click(activity.getWindow().getDecorView(), R.id.main_friend);
		// later(600) lets the tab switch and its first load settle before a sub-tab is picked.
		later(600);
		// subTab 1 picks the right-hand pair tab, the friend list; 0 stays on the feed.
		if (subTab == 1)
			click(KBFriendFragment.instance.getView(), R.id.btn_pair_tabhost_right);
		return rows(KBFriendFragment.instance.getView(), text);
	}

	private View addFriendScreen() {
		click(activity.getWindow().getDecorView(), R.id.main_friend);
		// The left bar button of the friends tab leads to the add-friend screen.
		click(KBFriendFragment.instance.getView(), R.id.bar_button_left);
		return top("KBFriendAddFriend");
	}

	private void befriendXiaomeiAndLina() throws Exception {
		// lina requests xiaomei and xiaomei agrees, so both are friends before the app signs in.
		call(LINA, "friend/request.json?fuid=10001");
		call(XIAOMEI, "friend/agreefriend.json?from_uid=10003");
	}

	@Test
	public void friendFeedShowsFriendsPostsUnderThePromotionAndOpensThem() throws Exception {
		befriendXiaomeiAndLina();
		signIn("xiaomei", "pass1234");
		ListView lv = friendsTab(0, "乐乐会翻身了！");
		// The single header is the promotion that the feed rows sit under.
		assertEquals(1, lv.getHeaderViewsCount());
		tapRow(lv, "乐乐会翻身了！");
		top("KBUgcDetailFragment");
		assertEquals("30006", ((KBUgcDetailFragment) activity.getTopFragment()).mDataInWrapper.getActionId());
	}

	@Test
	public void friendListGroupsByLetterCountsAllAndOpensHome() throws Exception {
		befriendXiaomeiAndLina();
		signIn("xiaomei", "pass1234");
		ListView lv = friendsTab(1, "共2位好友");
		// Rows are grouped by letter: D heads 大伟爸爸, 丽娜妈妈 falls under #, and the total row ends the
		// list.
		assertTrue(texts(lv), texts(lv).matches("D \\| 大伟爸爸 \\| 豆豆 .*# \\| 丽娜妈妈 \\| 乐乐 .*共2位好友 \\| "));
		tapRow(lv, "丽娜妈妈");
		top("KBUserHomeFragment");
	}

	@Test
	public void recommendationsAddAndDismissPeople() throws Exception {
		signIn("lina", "pass5678");
		View screen = addFriendScreen();
		ListView lv = rows(screen, "大伟爸爸");
		// Adding requests 小美妈妈, uid 10001. Dismissing records 10002 in lina's ignore_recommend and
		// drops that row.
		tapRow(lv, "小美妈妈").findViewById(R.id.btn_friend_recommened_list_add_friend).performClick();
		tapRow(lv, "大伟爸爸").findViewById(R.id.btn_friend_recommened_list_delete_recommened).performClick();
		await("request stored", new Callable<Boolean>() {
			public Boolean call() {
				// Both effects are polled together since each request runs asynchronously.
				return api.requests().size() == 1 && String.valueOf(api.user("10003").get("ignore_recommend")).contains("10002");
			}
		});
		assertEquals("10001", api.requests().get(0).get("to"));
		assertEquals("[\"10002\"]", api.user("10003").get("ignore_recommend").toString());
		assertFalse(texts(lv).contains("大伟爸爸"));
	}

	@Test
	public void searchFindsPeopleToAdd() throws Exception {
		signIn("lina", "pass5678");
		click(addFriendScreen(), R.id.ly_friend_add_friend_menu_search);
		View search = top("KBFriendAddBySearch");
		((EditText) search.findViewById(R.id.tv_search)).setText("小美");
		click(search, R.id.btn_search);
		// The request button of the 小美妈妈 result row sends the friend request.
		tapRow(rows(search, "小美妈妈"), "小美妈妈").findViewById(R.id.btn_friend_search_list_request).performClick();
		await("request stored", new Callable<Boolean>() {
			public Boolean call() {
				return api.requests().size() == 1;
			}
		});
		assertEquals("10001", api.requests().get(0).get("to"));
	}

	@Test
	public void snsAccountBindsThroughItsWebPageAndInvitesContacts() throws Exception {
		signIn("xiaomei", "pass1234");
		click(addFriendScreen(), R.id.ly_friend_add_friend_menu_sns);
		View sns = top("KBFriendAddBySns");
		// Order is 开心网, 新浪微博, 腾讯QQ; only QQ is unbound, so child 2 starts the bind.
		assertEquals("开心网 | 已绑定 | 新浪微博 | 已绑定 | 腾讯QQ | 未绑定 | ", texts(sns.findViewById(R.id.ly_friend_add_friend_sns_item_container)));
		ViewGroup sites = (ViewGroup) sns.findViewById(R.id.ly_friend_add_friend_sns_item_container);
		sites.getChildAt(2).performClick();
		WebView web = find(top("KBWebViewFragment"), WebView.class);
		// the user grants the bind on the page: the server binds qq and sends the page to the app
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		c.setRequestMethod("POST");
		// Redirects are not followed, so the Location header can be handed to the WebViewClient as
		// the page's next navigation.
		c.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
		idle();
		assertTrue(((List<?>) api.user("10001").get("bind")).contains("qq"));
		assertEquals("腾讯QQ | 已绑定 | ", texts(((ViewGroup) top("KBFriendAddBySns").findViewById(R.id.ly_friend_add_friend_sns_item_container)).getChildAt(2)));
		// invites: a bound site lists its contacts; one outside the app can be invited
		sites.getChildAt(1).performClick();
		// Child 1 is 新浪微博, already bound, so it opens its contact list.
		ListView lv = rows(top("KBFriendSnsInviteList"), "王小花");
		tapRow(lv, "王小花").findViewById(R.id.btn_friend_sns_invite).performClick();
		await("invite stored", new Callable<Boolean>() {
			public Boolean call() {
				// The invite is stored for xiaomei as site and contact id.
				return String.valueOf(api.user("10001").get("sns_invited")).equals("[\"sina:s501\"]");
			}
		});
	}

	@Test
	public void receivedRequestAgreedMakesFriendsOnBothSides() throws Exception {
		call(LINA, "friend/request.json?fuid=10001");
		signIn("xiaomei", "pass1234");
		// A pending request shows as a row of the friend list; tapping it opens the
		// received-requests screen.
		tapRow(friendsTab(1, "丽娜妈妈请求加你为好友"), "丽娜妈妈请求加你为好友");
		View row = tapRow(rows(top("KBFriendReceivedRequest"), "丽娜妈妈 请求加你为好友"), "丽娜妈妈");
		// The process button reveals the agree choice pressed next.
		click(row, R.id.btn_message_process_request);
		click(row, R.id.btn_message_process_request_agree);
		await("agreed", new Callable<Boolean>() {
			public Boolean call() {
				return texts(row).contains("已同意");
			}
		});
		// Agreeing adds each user to the other's friends and removes the request.
		assertEquals("[\"10003\"]", api.user("10001").get("friends").toString());
		assertEquals("[\"10001\"]", api.user("10003").get("friends").toString());
		assertTrue(api.requests().isEmpty());
	}

	@Test
	public void anotherUsersFriendsOpenFromTheirHome() throws Exception {
		signIn("xiaomei", "pass1234");
		tapRow(friendsTab(1, "大伟爸爸"), "大伟爸爸");
		// On another user's home, the right bar button opens their friend list, requested with
		// their uid 10002.
		click(top("KBUserHomeFragment"), R.id.bar_button_right);
		rows(top("KBFriendOthersFriendFragment"), "小美妈妈");
		assertEquals("10002", api.lastParams("/friend/otherfriend.json").get("fuid"));
	}

	@Test
	public void pickedFriendsReturnToCompose() throws Exception {
		signIn("xiaomei", "pass1234");
		// Compose is opened directly, with type 1 and no data.
		KBUgcSendFragment.showUgcSend(1, null);
		click(top("KBUgcSendFragment"), R.id.home_ugc_icon_bewith);
		View picker = top("KBSelectMultiFriendFragment");
		tapRow(rows(picker, "大伟爸爸"), "大伟爸爸");
		click(picker, R.id.bar_button_right);
		top("KBUgcSendFragment");
		// pickPeopleList is keyed by uid, and only 10002 was picked.
		assertEquals("[10002]", KBUgcSendFragment.INSTANCE.pickPeopleList.keySet().toString());
	}

	private View guide(int option) {
		signIn("lina", "pass5678");
		await("home", new Callable<Boolean>() {
			public Boolean call() {
				KBTreeView tree = (KBTreeView) KBHomeFragment.INSTANCE.getView().findViewById(R.id.tree_content);
				// The moon view exists only once the home tree has built its top view, so all
				// three are polled.
				return tree != null && tree.getTopView() != null && tree.getTopView().getMoonView() != null;
			}
		});
		((KBTreeView) KBHomeFragment.INSTANCE.getView().findViewById(R.id.tree_content)).getTopView().getMoonView().performClick();
		click(top("KBGuideAddFamilyFragment"), option);
		// Each guide option pushes its own screen, returned as the top fragment's view.
		return activity.getTopFragment().getView();
	}

	private void invitesFamily(View row) {
		// Sns rows and search rows carry different invite buttons; whichever this row has is
		// pressed.
		row.findViewById(row.findViewById(R.id.btn_family_sns_invite) != null ? R.id.btn_family_sns_invite : R.id.btn_friend_search_list_request).performClick();
		okDialog();
		// After two confirmations the guide closes and no fragment is pushed.
		okDialog();
		assertTrue(activity.getTopFragment() == null);
		// The stored request is of type family, from lina 10003 to 10002.
		assertEquals("family 10003 10002", api.requests().get(0).get("type") + " " + api.requests().get(0).get("from") + " " + api.requests().get(0).get("to"));
	}

	@Test
	public void addFamilyBySearch() {
		View search = guide(R.id.findfamily_kaixinbaby);
		((EditText) search.findViewById(R.id.tv_search)).setText("大伟");
		click(search, R.id.btn_search);
		invitesFamily(tapRow(rows(search, "大伟爸爸"), "大伟爸爸"));
	}

	@Test
	public void addFamilyFromKxFriends() {
		invitesFamily(tapRow(rows(guide(R.id.findfamily_kaixin), "王大伟"), "王大伟"));
	}

	@Test
	public void registeringTheOtherParentJoinsTheFamilyAndTextsThem() {
		View form = guide(R.id.findfamily_help_register);
		((EditText) form.findViewById(R.id.guide_createfamily_nickname)).setText("丽娜爸爸");
		((EditText) form.findViewById(R.id.guide_createfamily_email)).setText("linaba@example.com");
		((EditText) form.findViewById(R.id.guide_createfamily_pwd)).setText("secret99");
		await("captcha", new Callable<Boolean>() {
			public Boolean call() {
				// The captcha is issued as the form opens; the test reads back the value the
				// server handed out.
				return api.lastCaptcha() != null;
			}
		});
		((EditText) form.findViewById(R.id.tv_guide_createfamily_captcha)).setText(api.lastCaptcha());
		click(form, R.id.bar_button_right);
		// One dialog confirms the registration; the app then starts the SMS composer for a result.
		okDialog();
		Intent sms = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("宝宝爸爸，我在开心宝宝为你注册了帐号：linaba@example.com，快来和我一起记录宝宝的成长吧！", sms.getStringExtra("sms_body"));
		// The new account 10100 gets baby 20002 in its babys list.
		assertEquals("[\"20002\"]", api.user("10100").get("babys").toString());
	}
}
