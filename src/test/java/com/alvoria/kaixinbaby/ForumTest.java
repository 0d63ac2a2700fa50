/*
 * Drives the forum screens through the activity under Robolectric. Each test signs in as a seeded
 * account, taps views and list rows, and then checks two things: the rendered text, and what the
 * server behind api recorded (last request parameters, stored topics and replies). The navigation
 * helpers nest: openTopic calls openSection, which calls openForum, and each waits for a known
 * text before the next tap. Lists are read by asking the adapter for every row afresh, so rows off
 * screen count too. The assertions here rely on texts joining a row's strings with " | ". Most
 * waits poll through waitUntil while the main looper advances, so delayed work and network
 * callbacks can land.
 */
package com.alvoria.kaixinbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.fragment.KBForumCreateFragment;
import com.alvoria.kaixinbaby.fragment.KBForumFavFragment;
import com.alvoria.kaixinbaby.fragment.KBForumFragment;
import com.alvoria.kaixinbaby.fragment.KBForumSectionMember;
import com.alvoria.kaixinbaby.fragment.KBForumTopicDetailFragment;
import com.alvoria.kaixinbaby.fragment.KBForumTopicListFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Forum jobs: tab 2 of the bottom bar and the screens it leads to, on the stand-in server. */
@Config(qualifiers = "w360dp-h1600dp")
public class ForumTest extends AppTestBase {

	// ---- forum index ----

	@Test
	public void indexListsSectionsAndMineBlock() {
		openForum("xiaomei");
		// Flattening each row to one string lets contains match a whole row, trailing separator
		// included.
		String rows = rows(screen()).toString();
		assertTrue(rows, rows.contains("新手爸妈 | 主题 3 | 回复 69 | "));
		assertTrue(rows, rows.contains("晒宝宝 | 主题 25 | 回复 0 | "));
		// unread replies: of the favourite 4002, of her own 4001, of 4002 that she replied to
		assertTrue(rows, rows.contains("我的收藏 | 1 | 我发表的 | 2 | 我回复的 | 1 | "));
	}

	// ---- topics of a section ----

	@Test
	public void sectionListsTopicsSortsAndLoadsMore() {
		openForum("xiaomei");
		row("晒宝宝", true);
		waitFor(KBForumTopicListFragment.class, "晒图第25弹");
		assertTrue(texts(screen()).contains("版主：丽娜妈妈"));
		assertEquals(20 + 2, rows(screen()).size()); // header, 20 topics, footer

		// Scrolling to the end loads the next page. Its request must start at 20, the number of
		// topics already shown, for section 303.
		scrollToEnd();
		waitFor(KBForumTopicListFragment.class, "晒图第1弹");
		Map<String, Object> more = api.lastParams("/bbs/topiclist.json");
		assertEquals("20", more.get("start"));
		assertEquals("303", more.get("sect_id"));
		// 25 topics now: the first 20 plus 5 from the second page.
		assertEquals(25 + 2, rows(screen()).size());

		// The elite tab reloads through section.json with order_type 2. Only 2 topics qualify, so
		// the list shrinks to 2 plus header and footer.
		tapText(screen(), "精华帖");
		waitUntil("elite only", new Callable<Boolean>() {
			public Boolean call() {
				return rows(screen()).size() == 2 + 2;
			}
		});
		assertEquals("2", api.lastParams("/bbs/section.json").get("order_type"));
		// Row 0 is the header, so row 1 is the first elite topic.
		assertTrue(rows(screen()).get(1).contains("晒图第20弹"));
	}

	// ---- members ----

	@Test
	public void sectionMembersShowManagerAndCounts() {
		openSection("xiaomei", "新手爸妈");
		// The member button sits in the list header of the topic list.
		screen().findViewById(R.id.forum_topic_list_head_btn_member).performClick();
		waitFor(KBForumSectionMember.class, "小美妈妈");
		assertTrue(texts(screen()).contains("成员（3）"));
		List<String> rows = rows(screen()); // manager first, then by their latest topic
		// A row begins with role and name and ends with topic and reply counts; the baby info
		// between them is not checked.
		assertTrue(rows.get(0), rows.get(0).startsWith("版主 大伟爸爸 | 宝宝") && rows.get(0).endsWith("主题 1 | 回复 34 | "));
		assertTrue(rows.get(2), rows.get(2).startsWith("小美妈妈 | 宝宝") && rows.get(2).endsWith("主题 1 | 回复 1 | "));
	}

	// ---- new topic ----

	@Test
	public void newTopicIsPostedAndListed() throws Exception {
		openSection("xiaomei", "新手爸妈");
		screen().findViewById(R.id.bar_button_right).performClick();
		// Any string contains the empty text, so this only waits for the create screen to be on
		// top.
		waitFor(KBForumCreateFragment.class, "");
		((EditText) screen().findViewById(R.id.forum_create_title)).setText("求推荐安抚奶嘴");
		((EditText) screen().findViewById(R.id.forum_create_content)).setText("哪个牌子好用？");
		// These two toggles are what make topic_type and anonymous come back as 1 below.
		screen().findViewById(R.id.forum_create_help_btn).performClick();
		screen().findViewById(R.id.forum_create_anonymousbtn).performClick();
		// The photo button shows the sheet that takePhoto picks 拍照 from.
		screen().findViewById(R.id.forum_create_photo_btn).performClick();
		takePhoto();
		// The right bar button posts, and the screen returns to the topic list.
		screen().findViewById(R.id.bar_button_right).performClick();

		waitFor(KBForumTopicListFragment.class, "");
		// The post is expected to be stored as topic 4125; posting is asynchronous, hence the
		// poll.
		waitUntil("topic stored", new Callable<Boolean>() {
			public Boolean call() {
				return api.forumTopic("4125") != null;
			}
		});
		Map<String, Object> t = api.forumTopic("4125");
		assertEquals("哪个牌子好用？", t.get("content"));
		assertEquals(1, t.get("topic_type"));
		assertEquals(1, t.get("anonymous"));
		assertEquals(1, ((List<?>) t.get("pics")).size());
		// The anonymous topic is listed under 匿名用户 instead of the author's name.
		waitFor(KBForumTopicListFragment.class, "求推荐安抚奶嘴 | 匿名用户");
	}

	// ---- topic detail, replies, favourite, share ----

	@Test
	public void topicDetailReplyToFloorWithPhotoFavouriteAndShare() throws Exception {
		openTopic("lina", "宝宝夜里总醒怎么办");
		assertTrue(rows(screen()).get(0).contains("豆豆一岁了，夜里还要醒三四次"));
		assertFalse("no moderator delete for a member", rows(screen()).toString().contains("删除"));

		// The reply button of floor 1F sets the reply target, so the send below must carry that
		// reply's id as to_reply_id.
		row("1F | ", false).findViewById(R.id.forum_topic_reply_btn_replyto).performClick();
		((EditText) screen().findViewById(R.id.ev_input_box)).setText("谢谢，试试看");
		screen().findViewById(R.id.forum_topic_detail_footer_photo_btn).performClick();
		takePhoto();
		screen().findViewById(R.id.btn_input_box).performClick();
		// The new reply lands as floor 3F and names the floor and author it answers.
		waitFor(KBForumTopicDetailFragment.class, "3F | 回复1楼 大伟爸爸：谢谢，试试看");
		List<?> replies = (List<?>) api.forumTopic("4001").get("replies");
		// Replies are stored in floor order: index 0 is 1F and index 2 is the new reply.
		Map<?, ?> first = (Map<?, ?>) replies.get(0), mine = (Map<?, ?>) replies.get(2);
		assertEquals(first.get("reply_id"), api.lastParams("/bbs/addreply").get("to_reply_id"));
		assertEquals(1, ((List<?>) mine.get("pics")).size());

		more("收藏");
		waitUntil("the detail reloads with one favourite (the server's count)", new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(((TextView) screen().findViewById(R.id.bg_bbs_topic_detail_text_star)).getText().toString());
			}
		});
		more("分享");
		// The share screen is checked by simple class name.
		assertEquals("ShareFragment", activity.getTopFragment().getClass().getSimpleName());
	}

	/** Favouriting a topic deleted meanwhile on the server is refused: no success toast, and the detail stays. */
	@Test
	public void favouriteOfADeletedTopicIsNotReportedDone() {
		openTopic("lina", "宝宝夜里总醒怎么办");
		// The topic is marked deleted only on the server, after the detail has loaded, so the app
		// still offers 收藏.
		api.forumTopic("4001").put("deleted", 1);
		more("收藏");
		waitUntil("refused", new Callable<Boolean>() {
			public Boolean call() {
				return api.lastParams("/bbs/dofav.json") != null;
			}
		});
		// settle and later(500) give any toast or screen change from the response time to happen
		// before the checks.
		settle();
		later(500);
		assertFalse("收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(activity.getTopFragment() instanceof KBForumTopicDetailFragment);
	}

	@Test
	public void managerDeletesReplyAndPinsTopic() {
		// The dawei account manages 新手爸妈, so its reply rows show a delete button.
		openTopic("dawei", "宝宝夜里总醒怎么办");
		row("2F | ", false).findViewById(R.id.forum_topic_reply_btn_reply_delete).performClick();
		idle();
		// Deleting asks for confirmation; the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(KBForumTopicDetailFragment.class, "2F | 该回复已被版主删除");
		// The server keeps the reply but sets online_type 1, and the floor shows the
		// moderator-deleted text in its place.
		assertEquals(1, ((Map<?, ?>) ((List<?>) api.forumTopic("4001").get("replies")).get(1)).get("online_type"));

		more("置顶");
		waitUntil("the detail reloads pinned", new Callable<Boolean>() {
			public Boolean call() {
				// Drawables loaded from the same resource share one constant state, so comparing
				// it shows whether the banner is the ding icon.
				Drawable banner = ((ImageView) screen().findViewById(R.id.forum_topic_detail_item_banner)).getDrawable();
				return banner != null && banner.getConstantState()
						== activity.getResources().getDrawable(R.drawable.icon_bbs_section_topic_ding).getConstantState();
			}
		});
		assertEquals(1, api.forumTopic("4001").get("is_top"));
	}

	/** After a jump to page 3 the next page must follow on from reply 60, not from the count held. */
	@Test
	public void nextPageAfterPageJumpContinuesFromThatPage() {
		openTopic("xiaomei", "新手爸爸经验汇总");
		// The middle paging text opens a wheel of page numbers; item 2 is page 3.
		screen().findViewById(R.id.paging_text_middle).performClick();
		((kankan.wheel.widget.WheelView) screen().findViewById(R.id.forum_topic_detail_wheelview)).setCurrentItem(2);
		screen().findViewById(R.id.forum_topic_detail_wheelview_button).performClick();
		waitFor(KBForumTopicDetailFragment.class, "41F | 第41条经验分享");
		// At 20 replies a page, page 3 starts at reply 40, shown as floor 41F.
		assertEquals("40", api.lastParams("/bbs/replylist").get("start"));

		screen().findViewById(R.id.paging_button_next).performClick();
		waitFor(KBForumTopicDetailFragment.class, "61F | 第61条经验分享");
		// Start 60 is 40 plus one page of 20. A start of 20, which would show 第21条, must not be
		// used.
		assertEquals("60", api.lastParams("/bbs/replylist").get("start"));
		assertFalse(rows(screen()).toString().contains("第21条"));
	}

	// ---- my favourites ----

	@Test
	public void favouriteTapClearsUnreadAndOpensTopic() {
		openForum("xiaomei");
		// The mine block is one list row holding three buttons, so it is found by its 我的收藏 text
		// and the button is taken from it.
		row("我的收藏", false).findViewById(R.id.forum_index_mine_fav).performClick();
		waitFor(KBForumFavFragment.class, "分享一个哄睡小妙招");
		// row draws the row afresh, so its visibility reflects the adapter's current data.
		assertEquals(View.VISIBLE, row("分享一个哄睡小妙招", false).findViewById(R.id.forum_fav_text_unread).getVisibility());
		row("分享一个哄睡小妙招", true);
		waitFor(KBForumTopicDetailFragment.class, "亲测有效");
		// Going back redraws the favourites; the unread marker must be gone because opening the
		// topic cleared it.
		activity.popTopFragment();
		idle();
		assertEquals(View.GONE, row("分享一个哄睡小妙招", false).findViewById(R.id.forum_fav_text_unread).getVisibility());
	}

	// ---- my topics and my replies ----

	@Test
	public void myTopicsAndMyReplies() {
		openForum("xiaomei");
		// The my-topics button lives in the same mine row as 我的收藏.
		row("我的收藏", false).findViewById(R.id.forum_index_mine_topic).performClick();
		waitFor(KBForumFragment.RelatedListFragment.class, "宝宝夜里总醒怎么办");
		String row = rows(screen()).get(0); // title, section, time, reply count, unread
		assertTrue(row, row.startsWith("宝宝夜里总醒怎么办 | 新手爸妈 | ") && row.endsWith("回复 | 2 | 2 | "));

		// The 我回复的 tab swaps the list inside the same RelatedListFragment.
		tapText(screen(), "我回复的");
		waitFor(KBForumFragment.RelatedListFragment.class, "分享一个哄睡小妙招 | 丽娜妈妈");
		row("分享一个哄睡小妙招", true);
		waitFor(KBForumTopicDetailFragment.class, "睡前洗个温水澡");
	}

	// ---- helpers ----

	private void openForum(String user) {
		// Only the lina account uses the other password.
		signIn(user, "lina".equals(user) ? "pass5678" : "pass1234");
		activity.findViewById(R.id.main_forum).performClick();
		// null means no pushed fragment: the tab area itself must show the 新手爸妈 section.
		waitFor(null, "新手爸妈");
	}

	private void openSection(String user, String name) {
		openForum(user);
		row(name, true);
		// A known topic of 新手爸妈 marks the list as loaded; openSection is only used with that
		// section here.
		waitFor(KBForumTopicListFragment.class, "宝宝夜里总醒怎么办");
	}

	private void openTopic(String user, String title) {
		openSection(user, "新手爸妈");
		row(title, true);
		waitFor(KBForumTopicDetailFragment.class, "1F");
	}

	/** The top pushed screen, or the tab area when nothing is pushed. */
	private View screen() {
		return activity.getTopFragment() != null ? activity.getTopFragment().getView()
				: activity.findViewById(R.id.fragment_main_space);
	}

	/** Waits until the top screen is of that class (null: the tabs) and shows text. */
	private void waitFor(final Class<?> screen, final String text) {
		waitUntil((screen == null ? "forum tab" : screen.getSimpleName()) + " showing " + text, new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lets delayed steps run
				Object top = activity.getTopFragment();
				// Class and text must both match, so a previous screen still showing the text does
				// not end the wait.
				return (screen == null ? top == null : screen.isInstance(top)) && texts(screen()).contains(text);
			}
		});
	}

	private static ListView list(View v) {
		// The search is depth-first for the first visible ListView. A hidden subtree is skipped
		// whole, so lists on inactive tabs are never picked.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView lv = list(((ViewGroup) v).getChildAt(i));
				if (lv != null)
					return lv;
			}
		return null;
	}

	/** Every row of the shown list (headers and footer too) as its texts, drawn or not. */
	private static List<String> rows(View root) {
		List<String> out = new ArrayList<String>();
		ListView lv = list(root);
		// A null convertView makes the adapter build every row, including those off screen; lv
		// null yields an empty list.
		for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++)
			out.add(texts(lv.getAdapter().getView(i, null, lv)));
		return out;
	}

	/** The row of the shown list that shows text, drawn afresh; with tap, also taps it. */
	private View row(String text, boolean tap) {
		ListView lv = list(screen());
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			if (texts(v).contains(text)) {
				if (tap)
					lv.performItemClick(v, i, lv.getAdapter().getItemId(i));
				idle();
				return v;
			}
		}
		// Naming the text makes a missing row readable in the failure.
		throw new AssertionError("no row showing " + text);
	}

	/** Clicks the nearest clickable view around the TextView showing exactly text. */
	private void tapText(View root, String text) {
		View v = find(root, text);
		assertTrue("no view showing " + text, v != null);
		// The matching TextView is often a label inside a clickable row or button. The loop climbs
		// to the first clickable ancestor and assumes there is one.
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
		idle();
	}

	/** The TextView under v showing exactly text. */
	private static View find(View v, String text) {
		// Matches the whole text exactly, unlike the contains checks on flattened rows.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The action sheet shown last. */
	private View sheet() {
		// The sheet is a dialog, so its views live in its own window, not under the fragment's
		// view.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Opens the detail's "more" sheet and picks an action. */
	private void more(String action) {
		// On the detail screen the right bar button opens the more sheet.
		screen().findViewById(R.id.bar_button_right).performClick();
		idle();
		tapText(sheet(), action);
	}

	/** Picks 拍照 on the shown sheet; the camera app writes its photo and returns. */
	private void takePhoto() throws Exception {
		idle();
		tapText(sheet(), "拍照");
		// Robolectric records the camera intent instead of starting it; its EXTRA_OUTPUT uri names
		// the file the app reads afterwards.
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream photo = new FileOutputStream(out.getPath());
		// Writes a real 320x240 JPEG at quality 90 so the app has an image to decode and attach.
		Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		photo.close();
		// RESULT_OK with no data is how a capture into EXTRA_OUTPUT is reported back.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
	}

	/** Scrolls the shown list to its end and lets it come to rest, as a finger would. */
	private void scrollToEnd() {
		ListView lv = list(screen());
		lv.setSelection(lv.getAdapter().getCount() - 1);
		idle();
		// The listener is read from the private mOnScrollListener field and called directly. It
		// gets the last two rows as visible, then the idle state, which is the pair a load-more
		// listener reacts to.
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(lv, "mOnScrollListener");
		l.onScroll(lv, lv.getAdapter().getCount() - 2, 2, lv.getAdapter().getCount());
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idle();
	}
}
