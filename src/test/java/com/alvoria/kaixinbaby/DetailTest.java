/*
 * Signs in, opens posts from leaves of the home tree, and checks the detail screen: header and
 * comments, comment paging, gifts and pokes, delete and report, sharing, the photo viewer, audio
 * and video, and the check-in reward and banners. openPost waits for the leaf, taps it, and keeps
 * the shown KBUgcDetailFragment in detail; list, comments, send and more all read that field.
 * api.lastParams shows what the app sent to the server from AppTestBase. The main looper's clock
 * is moved by hand wherever delays or animations must pass.
 */
package com.alvoria.kaixinbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.customview.PromotionView;
import com.alvoria.kaixinbaby.fragment.KBGalleryFragmentBase;
import com.alvoria.kaixinbaby.fragment.KBUgcDetailFragment;
import com.alvoria.kaixinbaby.fragment.KBUserHomeFragment;
import com.alvoria.kaixinbaby.fragment.KBViewVideoFragment;
import com.alvoria.kaixinbaby.fragment.KBWebViewFragment;
import com.alvoria.kaixinbaby.fragment.ShareFragment;
import com.alvoria.kaixinbaby.home.KBLeafCheckin;
import com.alvoria.kaixinbaby.home.KBLeafView;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** A post's detail, reached by tapping a leaf of the home tree. */
public class DetailTest extends AppTestBase {

	/**
	 * Set by openPost; the helpers that read it need a post opened first.
	 */
	private KBUgcDetailFragment detail;

	/** The first shown view under v of class c; for a leaf, the one of post actionId (any when null). */
	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> c, String actionId) {
		// Whenever actionId is given, a match is cast to KBLeafView, so that filter only suits
		// leaf classes; the leaf's action uid names the post.
		if (c.isInstance(v) && v.isShown()
				&& (actionId == null || actionId.equals(((KBLeafView) v).getData().getJsonForKey("action").getStringForKey("uid"))))
			return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), c, actionId);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Searches the whole window and returns null while no shown leaf for the post exists.
	 */
	private KBLeafView leaf(String actionId) {
		return find(activity.getWindow().getDecorView(), KBLeafView.class, actionId);
	}

	/** Taps the post's leaf on the home tree and waits until its detail has loaded. */
	private View openPost(final String actionId) {
		waitUntil("leaf " + actionId, new Callable<Boolean>() {
			public Boolean call() {
				return leaf(actionId) != null;
			}
		});
		leaf(actionId).performClick();
		// The detail counts as loaded once its gift and poke bar is visible.
		waitUntil("detail of " + actionId, new Callable<Boolean>() {
			public Boolean call() {
				return activity.getTopFragment() instanceof KBUgcDetailFragment
						&& activity.getTopFragment().getView().findViewById(R.id.ly_ugc_detail_ugc_gift_and_poke).getVisibility() == View.VISIBLE;
			}
		});
		detail = (KBUgcDetailFragment) activity.getTopFragment();
		return detail.getView();
	}

	private ListView list() {
		// The comment list sits inside the detail controller's container.
		return detail.mDetailViewController.getDetailViewContainer().getListViewContainer().getListView();
	}

	/** The texts of the comment rows (the header and footer left out). */
	private String comments() {
		StringBuilder sb = new StringBuilder();
		ListAdapter a = list().getAdapter();
		// Covers the rows between the header and footer counts; each row is built fresh through
		// getView, so rows off screen are read too.
		for (int i = list().getHeaderViewsCount(); i < a.getCount() - list().getFooterViewsCount(); i++)
			sb.append(texts(a.getView(i, null, list())));
		return sb.toString();
	}

	private void waitComment(final String row) {
		waitUntil("comment " + row, new Callable<Boolean>() {
			public Boolean call() {
				return comments().contains(row);
			}
		});
	}

	/**
	 * Child count of a container, one child per gift or footprint shown.
	 */
	private int count(View root, int id) {
		return ((ViewGroup) root.findViewById(id)).getChildCount();
	}

	@Test
	public void photoPostShowsHeaderCommentsGiftsAndPokesOnce() {
		signIn("xiaomei", "pass1234");
		View v = openPost("30002");
		String header = texts(v);
		assertTrue(header, header.contains("大伟爸爸 | 2013年5月1日 | 周末去公园看花 |"));
		// Two comments in order, each given as name then text, followed by any further texts such
		// as the time.
		assertTrue(comments(), comments().matches("小美妈妈 \\| 花开得真好 \\| .*大伟爸爸 \\| 下周再去一次 \\| .*"));
		assertEquals(1, count(v, R.id.lv_ugc_detail_gift_view));
		assertEquals(1, count(v, R.id.lv_ugc_detail_foot_print_view));
		// The post has two photos, one child each in the photo wrapper.
		assertEquals(2, ((ViewGroup) v.findViewById(R.id.pageview_photo_wrapper)).getChildCount());

		// The screen comes back (as after sharing to WeChat): the content is shown once, not twice.
		controller.pause().stop().restart().start().resume();
		// After the activity cycles through stop and restart, the list is awaited back at 4 rows,
		// and the content container must still hold only one child.
		idle();
		waitUntil("refreshed", new Callable<Boolean>() {
			public Boolean call() {
				return list().getAdapter().getCount() == 4;
			}
		});
		assertEquals(1, count(v, R.id.ly_ugc_detail_ugc_content_container));
	}

	/** dawei comments on a post from another phone. */
	private static void commentAsDawei(String actionId, String word) throws Exception {
		// Sent straight through URL as another user; the JVM proxy set in AppTestBase routes it to
		// the test server. The content is a URL-encoded JSON word field.
		URL url = new URL("http://api.baby.portal001.example/comment/add.json?access_token=10002_4f0b8d2a6c1e9735&type=0&action_id="
				+ actionId + "&content=" + URLEncoder.encode("{\"word\":\"" + word + "\"}", "UTF-8"));
		InputStream in = url.openStream();
		// Reads the reply to its end so the comment is stored before the next request.
		while (in.read() >= 0) {
		}
		in.close();
	}

	@Test
	public void moreCommentsPageInAtTheEnd() throws Exception {
		// Added to the post's two comments this makes 11. The first page shows up to 第10条 but not
		// 第11条, and the next page is asked with start 10.
		for (int i = 3; i <= 11; i++)
			commentAsDawei("30002", "第" + i + "条");
		signIn("xiaomei", "pass1234");
		openPost("30002");
		assertTrue(comments(), comments().contains("第10条") && !comments().contains("第11条"));
		int rows = list().getAdapter().getCount();
		// Calls the list's scroll listener directly: a visible window ending at the last row, then
		// an idle state, which brings in the next page.
		AbsListView.OnScrollListener scroll = shadowOf(list()).getOnScrollListener();
		scroll.onScroll(list(), 0, rows, rows);
		scroll.onScrollStateChanged(list(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitComment("| 第11条 |");
		assertEquals("10", api.lastParams("/comment/more.json").get("start"));
	}

	private void send(String text) {
		((EditText) detail.getView().findViewById(R.id.ev_input_box)).setText(text);
		// Types into the input box and taps its send button.
		detail.getView().findViewById(R.id.btn_input_box).performClick();
	}

	@Test
	public void commentAndReplyArePostedAndShown() {
		signIn("xiaomei", "pass1234");
		assertTrue(texts(openPost("30001")).contains("第一次自己吃饭"));
		send("宝宝好棒");
		waitComment("小美妈妈 | 宝宝好棒 |");
		// A plain comment is type 0 with no reply id.
		assertEquals("0", api.lastParams("/comment/add.json").get("type"));
		assertEquals(null, api.lastParams("/comment/add.json").get("to_reply_id"));

		// Tapping dawei's comment (row 1, after the header) makes the next comment a reply to it.
		list().performItemClick(null, 1, 1);
		assertEquals("回复大伟爸爸", ((EditText) detail.getView().findViewById(R.id.ev_input_box)).getHint().toString());
		send("谢谢");
		waitComment("小美妈妈 | 回复大伟爸爸：谢谢 |");
		// The reply carries the comment's id, and the stored word starts with the reply prefix.
		assertEquals("40001", api.lastParams("/comment/add.json").get("to_reply_id"));
		assertEquals("{\"word\":\"回复大伟爸爸：谢谢\"}", api.lastParams("/comment/add.json").get("content"));

		// Without the server the comment fails, and the typed text stays for another try.
		api.stop();
		send("再说一句");
		waitUntil("network error", new Callable<Boolean>() {
			public Boolean call() {
				return "网络链接错误".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		later(500);
		assertEquals("再说一句", ((EditText) detail.getView().findViewById(R.id.ev_input_box)).getText().toString());
	}

	/** Taps item i of the open gift or poke popup. */
	private static void pick(int i) {
		((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(i).performClick();
	}

	@Test
	public void giftAndPokeAreSentShownAndKept() {
		signIn("xiaomei", "pass1234");
		View v = openPost("30001");
		v.findViewById(R.id.btn_ugc_detail_send_gift).performClick();
		// Gift popup item 1 is sent, and one gift icon then shows.
		pick(1);
		assertEquals(1, count(v, R.id.lv_ugc_detail_gift_view));
		v.findViewById(R.id.btn_ugc_detail_poke).performClick();
		// Poke popup item 0; the request has type 2 and content with like_id 1.
		pick(0);
		assertEquals(1, count(v, R.id.lv_ugc_detail_foot_print_view));
		waitUntil("poke sent", new Callable<Boolean>() {
			public Boolean call() {
				return api.lastParams("/comment/add.json") != null && "2".equals(api.lastParams("/comment/add.json").get("type"));
			}
		});
		assertEquals("{\"like_id\":1}", api.lastParams("/comment/add.json").get("content"));

		// Both come back from the server when the post is opened again.
		activity.popTopFragment();
		v = openPost("30001");
		assertEquals(1, count(v, R.id.lv_ugc_detail_gift_view));
		assertEquals(1, count(v, R.id.lv_ugc_detail_foot_print_view));
	}

	/** Opens the "more" sheet; returns its button texts. */
	private String more() {
		// The right bar button opens a dialog sheet whose texts are its options in order.
		detail.getView().findViewById(R.id.bar_button_right).performClick();
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private void tapInSheet(String text) {
		// Sheet buttons are the children of the dialog content's first child; any child whose text
		// equals the label is clicked.
		ViewGroup sheet = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < sheet.getChildCount(); i++)
			if (((TextView) sheet.getChildAt(i)).getText().toString().equals(text))
				sheet.getChildAt(i).performClick();
	}

	@Test
	public void ownerDeletesPostAndItsLeafLeaves() {
		signIn("xiaomei", "pass1234");
		openPost("30001");
		// The owner sees delete, share and cancel; another family's user sees report instead.
		assertEquals("删除 | 分享 | 取消 | ", more());
		tapInSheet("删除");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After confirming, the detail closes (no top fragment) and the tree still shows post
		// 30002's leaf but no longer 30001's.
		waitUntil("leaf gone", new Callable<Boolean>() {
			public Boolean call() {
				return activity.getTopFragment() == null && leaf("30002") != null
						&& leaf("30001") == null;
			}
		});
		assertEquals("30001", api.lastParams("/action/delete.json").get("action_id"));

		// The notice about it (the messages screen opens on the notices) now opens its deleted state.
		activity.getCurrentTabFragment().getView().findViewById(R.id.bar_button_left).performClick();
		View messages = top("KBMessagesFragment");
		tapRow(rows(messages, "大伟爸爸 赞了你的记录"), "大伟爸爸 赞了你的记录");
		View v = top("KBUgcDetailFragment");
		assertEquals(View.VISIBLE, v.findViewById(R.id.bg_ugc_deleted).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.ly_ugc_detail_detail_view_container).getVisibility());
	}

	@Test
	public void anotherFamilyReportsPost() {
		signIn("lina", "pass5678");
		// Opens the owner's home so her post's leaf is on screen for openPost.
		KBUserHomeFragment.show(activity, "10001");
		openPost("30001");
		assertEquals("举报 | 分享 | 取消 | ", more());
		tapInSheet("举报");
		waitUntil("report toast", new Callable<Boolean>() {
			public Boolean call() {
				return "举报成功，感谢你的反馈".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("30001", api.lastParams("/action/report.json").get("action_id"));
	}

	@Test
	public void shareSendsPostLinkToWeChat() {
		// The share SDK's recorded requests are static, so they are cleared first.
		IWXAPI.sentRequests.clear();
		signIn("xiaomei", "pass1234");
		openPost("30001");
		more();
		tapInSheet("分享");
		assertTrue(activity.getTopFragment() instanceof ShareFragment);
		activity.getTopFragment().getView().findViewById(R.id.share_btn_weixin).performClick();

		assertEquals(1, IWXAPI.sentRequests.size());
		SendMessageToWX.Req req = IWXAPI.sentRequests.get(0);
		// Sent to a chat session, titled with the post's text, with a thumbnail and a web page
		// link.
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("豆豆今天第一次自己拿勺子吃饭，吃得满脸都是米粒。", req.message.title);
		assertTrue(req.message.thumbData.length > 0);
		String url = ((WXWebpageObject) req.message.mediaObject).webpageUrl;
		String prefix = "http://baby.portal001.example/wapapi/share/action.php?";
		// Android's DEFAULT Base64 flags can add newlines to the output, so the link is required
		// to contain none; the decoded query holds the post id and both uids.
		assertTrue(url, url.startsWith(prefix) && !url.contains("\n"));
		assertEquals("action_id=30001&from_uid=10001&uid=10001", new String(Base64.decode(url.substring(prefix.length()), Base64.DEFAULT)));
	}

	/**
	 * A down and up at x=100 with no move makes a tap; 500 ms on the clock lets delayed tap
	 * handling run.
	 */
	private void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 100);
		touch(v, MotionEvent.ACTION_UP, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * y stays at 100 on every event, so moves with a changing x are horizontal swipes.
	 */
	private static void touch(View v, int action, int x) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 100, 0));
	}

	/**
	 * Waits until the server has seen the photo request at that path and the saved toast has
	 * shown.
	 */
	private void save(View gallery, final String path) {
		gallery.findViewById(R.id.gallery_save_button).performClick();
		waitUntil("saved " + path, new Callable<Boolean>() {
			public Boolean call() {
				return api.lastParams(path) != null && "已保存到手机相册".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void photoViewerPagesAndSavesShownPhoto() {
		signIn("xiaomei", "pass1234");
		View v = openPost("30002");
		tap(v.findViewById(R.id.pageview_photo_wrapper));
		assertTrue(activity.getTopFragment() instanceof KBGalleryFragmentBase);
		View g = activity.getTopFragment().getView();
		assertEquals(2, ((ViewGroup) g.findViewById(R.id.dotview_gallery)).getChildCount());
		assertTrue(texts(g), texts(g).matches("(?s)\\d+岁.*"));

		// Save fetches the shown photo at full width (320 px here) and writes it to MediaStore.
		save(g, "/t/s320x320/f/p30002a.jpg");
		// Only the shown photo is fetched; the second is not requested before paging to it.
		assertEquals(null, api.lastParams("/t/s320x320/f/p30002b.jpg"));
		View pager = g.findViewById(R.id.photo_view_photo_wrapper);
		// A swipe from x=300 down to 0 in steps of 40 pages to the second photo.
		touch(pager, MotionEvent.ACTION_DOWN, 300);
		for (int x = 280; x >= 0; x -= 40)
			touch(pager, MotionEvent.ACTION_MOVE, x);
		touch(pager, MotionEvent.ACTION_UP, 0);
		idle();
		save(g, "/t/s320x320/f/p30002b.jpg");
		// Two saves make two MediaStore inserts.
		assertEquals(2, shadowOf(activity.getContentResolver()).getInsertStatements().size());

		// Tapping the photo closes the viewer and returns to the detail.
		tap(pager);
		assertTrue(activity.getTopFragment() instanceof KBUgcDetailFragment);
	}

	/**
	 * Playing is read from the button's image: the stop drawable shows while a player plays.
	 */
	private boolean playing(View player) {
		return shadowOf(((ImageButton) player.findViewById(R.id.audio_play_view_button)).getDrawable()).getCreatedFromResId()
				== R.drawable.btn_ugc_record_play_stop;
	}

	@Test
	public void audioPlayersPlayOneAtATime() {
		// Robolectric's media player needs an entry for each source; 12000 ms shows as 12" in the
		// player, and the second source lasts 8000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://img.baby.portal001.example/f/s30003.mp3"), new ShadowMediaPlayer.MediaInfo(12000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://img.baby.portal001.example/f/s30002.mp3"), new ShadowMediaPlayer.MediaInfo(8000, 0));
		signIn("xiaomei", "pass1234");
		View audio = openPost("30003").findViewById(R.id.ly_player_holder);
		assertEquals("12\" | ", texts(audio));
		audio.findViewById(R.id.audio_play_view_button).performClick();
		idle();
		assertTrue(playing(audio));

		// The sender's avatar opens her home; from its tree, a photo post with sound.
		detail.getView().findViewById(R.id.logo_ugc_detail_sender_logo).performClick();
		assertTrue(activity.getTopFragment() instanceof KBUserHomeFragment);
		View inPic = openPost("30002").findViewById(R.id.audio_in_pic_player);
		inPic.findViewById(R.id.audio_play_view_button).performClick();
		idle();
		assertTrue(playing(inPic));
		// Starting the second player stops the first.
		assertTrue(!playing(audio));
	}

	@Test
	public void videoPlaysInWebView() {
		signIn("xiaomei", "pass1234");
		openPost("30004").findViewById(R.id.btn_ugc_detail_play_video).performClick();
		idle();
		assertTrue(activity.getTopFragment() instanceof KBViewVideoFragment);
		WebView web = (WebView) ((ViewGroup) activity.getTopFragment().getView()).getChildAt(0);
		// The video screen takes the full screen height.
		assertEquals(KBLocalDisplay.SCREEN_HEIGHT_PIXELS, activity.getTopFragment().getView().getLayoutParams().height);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<video src=\"http://img.baby.portal001.example/f/v30004.mp4\""));
		// Loaded: the page's video is started; when it ends the screen closes.
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// Progress 100 counts as loaded; the app then loads a script URL that ends by playing the
		// element.
		chrome.onProgressChanged(web, 100);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("el.play();"));
		// The page reports the end through an onEnd_ console message, and that closes the video
		// screen.
		chrome.onConsoleMessage(new ConsoleMessage("onEnd_", "", 1, ConsoleMessage.MessageLevel.LOG));
		assertTrue(activity.getTopFragment() instanceof KBUgcDetailFragment);
	}

	@Test
	public void rewardShowsFlowerAndBannersSlideAndOpen() {
		signIn("xiaomei", "pass1234");
		final View decor = activity.getWindow().getDecorView();
		waitUntil("check-in leaf", new Callable<Boolean>() {
			public Boolean call() {
				return find(decor, KBLeafCheckin.class, null) != null;
			}
		});
		// Checking in earns 5 points; the reward in the reply's notify floats up as a flower.
		final List<View> added = new ArrayList<View>();
		((ViewGroup) activity.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			// Records each view added to the content frame; the flower is the single added view
			// whose text is "+5".
			public void onChildViewAdded(View parent, View child) {
				added.add(child);
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});
		find(decor, KBLeafCheckin.class, null).performClick();
		waitUntil("flower", new Callable<Boolean>() {
			public Boolean call() {
				return added.size() == 1 && "+5".equals(((TextView) added.get(0).findViewById(R.id.tv_float_flower)).getText().toString());
			}
		});

		// Switches to the friend tab, and 600 ms on the clock lets the switch finish before
		// looking for banners.
		decor.findViewById(R.id.main_friend).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		waitUntil("banners", new Callable<Boolean>() {
			public Boolean call() {
				return find(decor, PromotionView.class, null) != null;
			}
		});
		ViewPager pager = (ViewPager) find(decor, PromotionView.class, null).findViewById(R.id.promotion_viewpager);
		assertEquals(0, pager.getCurrentItem());
		// Five seconds on the clock moves the banner pager from page 0 to page 1 on its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, pager.getCurrentItem());
		// Tapping the second banner's image opens a web view fragment.
		pager.getChildAt(1).findViewById(R.id.home_header_banner_item_image).performClick();
		assertTrue(activity.getTopFragment() instanceof KBWebViewFragment);
	}
}
