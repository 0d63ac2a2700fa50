/*
 * Robolectric tests of the messages screen, unread badges and one-to-one chat. Other accounts act
 * first by posting form bodies with their tokens, then the first account signs in and opens
 * messages from the left bar button. Rows are found by scanning the currently shown ListView's
 * laid-out children for text, and tabs by an integer view tag. The chat checks compare the local
 * message store with the server's stored messages by news_id.
 */
package com.alvoria.kaixinbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.db.DBStorage;
import com.alvoria.kaixinbaby.fragment.KBChatFragment;
import com.alvoria.kaixinbaby.fragment.KBForumTopicDetailFragment;
import com.alvoria.kaixinbaby.fragment.KBMessagesFragment;
import com.alvoria.kaixinbaby.fragment.KBSelectSingleFriendFragment;
import com.alvoria.kaixinbaby.fragment.KBUgcDetailFragment;
import com.alvoria.kaixinbaby.message.KBMessageDetailItem;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Messages screen, unread counts, one-to-one chat with its long poll, message box. */
public class MessagesTest extends AppTestBase {

	/**
	 * DAWEI acts as account 10002, the conversation that getFirstPage(10002, 30) reads; LINA acts
	 * as 10003.
	 */
	static final String DAWEI = "10002_4f0b8d2a6c1e9735", LINA = "10003_9e2d7a4c1b6f8053";

	/** Another account's call straight to the stand-in, as its own app would make it. */
	private void call(String token, String path, String... kv) throws Exception {
		// kv holds key, value pairs, so an odd count runs past the array. Only values are
		// URL-encoded; keys go in raw.
		StringBuilder body = new StringBuilder("access_token=" + token);
		for (int i = 0; i < kv.length; i += 2)
			body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.baby.portal001.example/" + path).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// The \A delimiter reads the whole reply as one token; it must contain "ret":0 or the
		// setup call fails the test.
		assertTrue(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"ret\":0"));
	}

	/**
	 * Same wait-then-cast as in the home tests.
	 */
	private <T> T top(final Class<T> cls) {
		waitUntil(cls.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				return cls.isInstance(activity.getTopFragment());
			}
		});
		return cls.cast(activity.getTopFragment());
	}

	/** Waits for the shown list row holding text, and returns it. */
	private View row(final View root, final String text) {
		// One-element array so the anonymous Callable can hand the row back. The last matching
		// child wins.
		final View[] found = new View[1];
		waitUntil(text, new Callable<Boolean>() {
			public Boolean call() {
				ListView lv = list(root);
				// Only rows laid out on screen are children, so a row scrolled out of view is
				// never found.
				for (int i = 0; lv != null && i < lv.getChildCount(); i++)
					if (texts(lv.getChildAt(i)).contains(text))
						found[0] = lv.getChildAt(i);
				return found[0] != null;
			}
		});
		return found[0];
	}

	private void waitText(final View root, final String text) {
		waitUntil(text, new Callable<Boolean>() {
			public Boolean call() {
				return texts(root).contains(text);
			}
		});
	}

	/**
	 * Depth-first search for the first shown ListView; isShown skips the lists of hidden tabs.
	 */
	private static ListView list(View v) {
		if (v instanceof ListView && v.isShown())
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView lv = list(((ViewGroup) v).getChildAt(i));
			if (lv != null)
				return lv;
		}
		return null;
	}

	private void tapRow(View root, String text) {
		View row = row(root, text);
		ListView lv = (ListView) row.getParent();
		// performItemClick with the row's adapter position runs the list's item listener, which a
		// plain click on the row would not.
		int pos = lv.getPositionForView(row);
		lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
		idle();
	}

	/** Signs in as xiaomei and waits for the session start (chat db and chat center set up, then the tree asked for). */
	private void signIn() {
		signIn("xiaomei", "pass1234");
		waitUntil("session start", new Callable<Boolean>() {
			public Boolean call() {
				// The session counts as started only once the tree's list request has gone out.
				return api.lastParams("/action/list.json") != null;
			}
		});
	}

	private KBMessagesFragment openMessages() {
		activity.getCurrentTabFragment().getView().findViewById(R.id.bar_button_left).performClick();
		return top(KBMessagesFragment.class);
	}

	private void tab(KBMessagesFragment m, int index) {
		// Tab buttons carry Integer tags; findViewWithTag matches by equals, so the boxed index
		// finds them.
		View host = m.getView().findViewWithTag(index);
		host.performClick();
		idle();
	}

	/** The server's id of the n-th stored private message. */
	private long id(int n) {
		// n indexes the server's stored messages in storage order.
		return ((Number) api.messages().get(n).get("news_id")).longValue();
	}

	private View homeTitle() {
		return activity.getCurrentTabFragment().getView().findViewById(R.id.common_title);
	}

	@Test
	public void messagesScreenShowsFourTabsAndOpensNotices() throws Exception {
		// A friend request plus a text comment and a gift comment (type 1) give the unread notices
		// and comments seen below.
		call(LINA, "friend/request.json", "fuid", "10001");
		call(LINA, "comment/add.json", "action_id", "30001", "type", "0", "content", "{\"word\":\"吃得真香\"}");
		call(LINA, "comment/add.json", "action_id", "30001", "type", "1", "content", "{\"gift_id\":2}");
		signIn();
		KBMessagesFragment m = openMessages();
		// the first tab with unread items comes up: the friend request
		assertTrue(texts(row(m.getView(), "丽娜妈妈 请求加你为好友")).contains("丽娜妈妈"));
		String title = texts(m.getView().findViewById(R.id.common_title));
		// Notices and comments both show counts; once tab 1 is opened, the notice count goes.
		assertTrue(title, title.contains("通知 | 4 | 评论 | 2"));
		tab(m, 1);
		row(m.getView(), "大伟爸爸 给豆豆送了一朵小红花");
		waitText(m.getView().findViewById(R.id.common_title), "通知 | 评论 | 2"); // notices read
		tapRow(m.getView(), "大伟爸爸 赞了你的记录");
		waitText(top(KBUgcDetailFragment.class).getView(), "豆豆今天第一次自己拿勺子吃饭");
		activity.onBackPressed();
		idle();
		tapRow(m.getView(), "大伟爸爸 回复了你的帖子");
		top(KBForumTopicDetailFragment.class);
		assertEquals("4001", api.lastParams("/bbs/topic.json").get("topic_id"));
		activity.onBackPressed();
		idle();
		// row() only sees laid-out rows, so the list is scrolled back to position 0 first.
		list(m.getView()).setSelection(0); // the newest row, above those in view
		idle();
		row(m.getView(), "丽娜妈妈 给你的记录送了棒棒糖");
		tab(m, 2);
		row(m.getView(), "唱得真好听");
		assertTrue(texts(row(m.getView(), "丽娜妈妈 评论了你的记录")).contains("吃得真香"));
		// The comments tab requests its list with cate 2.
		assertEquals("2", api.lastParams("/news/list.json").get("cate"));
	}

	@Test
	public void pollingCountsDriveBadges() throws Exception {
		signIn();
		waitText(homeTitle(), "| 4 |"); // three notices and a comment, from the replies' notify
		call(DAWEI, "message/send.json", "fuid", "10001", "message", "晚上回家吃饭吗");
		// One incoming message raises the badge from 4 to 5 on the next poll, 31 seconds later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		waitText(homeTitle(), "| 5 |");
		assertTrue(api.lastParams("/user/polling.json").containsKey("latestid"));
		// Setting the stored notice count to 120 makes the next poll show 99+.
		api.user("10001").put("notify", new org.json.simple.JSONObject(Collections.singletonMap("notice", 120)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		waitText(homeTitle(), "| 99+ |");
		KBMessagesFragment m = openMessages(); // opens on the first tab with unread: notices ("99+")
		row(m.getView(), "大伟爸爸 给豆豆送了一朵小红花");
		// The comment count of 1 remains after notices are opened.
		assertTrue(texts(m.getView().findViewById(R.id.common_title)).contains("评论 | 1"));
	}

	@Test
	public void chatSendsAndReceivesThroughLongPoll() throws Exception {
		signIn();
		KBMessagesFragment m = openMessages();
		tab(m, 1); // a gift notice offers a chat with its sender
		row(m.getView(), "小红花").findViewById(R.id.btn_message_notice_send_message).performClick();
		KBChatFragment chat = top(KBChatFragment.class);
		View send = chat.getView().findViewById(R.id.btn_input_box);
		((TextView) chat.getView().findViewById(R.id.ev_input_box)).setText("  ");
		assertFalse(send.isEnabled()); // nothing to send yet
		((TextView) chat.getView().findViewById(R.id.ev_input_box)).setText("豆豆今天会叫爸爸了");
		assertTrue(send.isEnabled());
		send.performClick();
		// Sending clears the box, which disables the button again.
		assertFalse(send.isEnabled()); // the box is cleared
		row(chat.getView(), "豆豆今天会叫爸爸了");
		waitUntil("sent, and the row's id now the server's", new Callable<Boolean>() {
			public Boolean call() {
				// The newest local row in conversation 10002 must now carry the news_id the server
				// gave the first stored message.
				return api.messages().size() == 1 && DBStorage.getMessageStorage().getFirstPage(10002, 30).get(0).news_id == id(0);
			}
		});
		assertEquals("10001", api.messages().get(0).get("from"));
		call(DAWEI, "message/send.json", "fuid", "10001", "message", "太好了！"); // arrives through the long poll
		row(chat.getView(), "太好了！");
		waitUntil("acknowledged", new Callable<Boolean>() {
			public Boolean call() {
				Map<String, Object> ack = api.lastParams("/message/received.json");
				// The acknowledgement must name the second stored message, the one that arrived
				// through the long poll.
				return ack != null && String.valueOf(id(1)).equals(ack.get("messageids"));
			}
		});
		KBMessageDetailItem got = DBStorage.getMessageStorage().getFirstPage(10002, 30).get(0);
		// The newest local row is the received one: marked read and not sent by this account.
		assertEquals(1, got.has_read);
		assertFalse(got.sendToOthers());
	}

	@Test
	public void messageBoxListsConversationsAndStartsNewOnes() throws Exception {
		// Sent before sign-in, so the conversation shows one unread message.
		call(DAWEI, "message/send.json", "fuid", "10001", "message", "在吗？");
		signIn();
		final KBMessagesFragment m = openMessages();
		tab(m, 3);
		String box = texts(row(m.getView(), "在吗？"));
		// The row shows the partner first and ends with the newest text and the unread count 1;
		// once read, the count is gone.
		assertTrue(box, box.startsWith("大伟爸爸 | ") && box.endsWith("| 在吗？ | 1 | ")); // partner, newest message, unread
		tapRow(m.getView(), "在吗？");
		row(top(KBChatFragment.class).getView(), "在吗？");
		activity.onBackPressed();
		idle();
		waitUntil("read", new Callable<Boolean>() {
			public Boolean call() {
				return texts(row(m.getView(), "在吗？")).endsWith("| 在吗？ | ");
			}
		});
		// The header button is found like a row, through its text.
		row(m.getView(), "选择好友聊天").performClick(); // the list's header button
		tapRow(top(KBSelectSingleFriendFragment.class).getView(), "大伟爸爸");
		assertTrue(texts(top(KBChatFragment.class).getView().findViewById(R.id.common_title)).startsWith("大伟爸爸 | "));
	}
}
