/*
 * Signs in through AppTestBase, then exercises the baoku tab against its API server: the tab's app
 * rows and badge, the add screen, the lottery wheel and its history, and the square feed. Lists
 * are read in two ways. row, tapRow and rows use the shown texts of laid-out rows. items, item and
 * names use the raw JSON behind the adapter, which also covers rows that are not laid out. Server
 * state is read and changed directly through api.user, api.lotteryDraws and api.lastParams, so a
 * test can set the chances left or check what was stored.
 */
package com.alvoria.kaixinbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.fragment.KBBaokuFragment;
import com.alvoria.kaixinbaby.objectlist.KBListViewItemDataWrapperBase;
import com.alvoria.sdk.utils.KXJson;

import org.json.simple.JSONValue;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The baoku tab, its apps, the daily lottery and its history, the square feed, against the stand-in API server. */
@Config(qualifiers = "w360dp-h1280dp")
public class BaokuTest extends AppTestBase {

	/**
	 * Like tapRow but without clicking; only rows currently laid out as children of lv are
	 * searched.
	 */
	private View row(ListView lv, String text) {
		for (int i = 0; i < lv.getChildCount(); i++)
			if (texts(lv.getChildAt(i)).contains(text))
				return lv.getChildAt(i);
		throw new AssertionError("no row " + text + " in " + texts(lv));
	}

	/**
	 * Opens the tab from the bottom bar, moves the clock 50 ms, and waits until the tab's list
	 * shows text.
	 */
	private ListView baokuTab(String text) {
		activity.findViewById(R.id.main_baoku).performClick();
		later(50);
		return rows(KBBaokuFragment.instance.getView(), text);
	}

	/** The raw rows of lv's list, in order. */
	private static List<KXJson> items(ListView lv) {
		List<KXJson> out = new ArrayList<KXJson>();
		// Adapter items that are not KBListViewItemDataWrapperBase are left out.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) instanceof KBListViewItemDataWrapperBase)
				out.add((KXJson) ((KBListViewItemDataWrapperBase<?>) lv.getAdapter().getItem(i)).getRawData());
		return out;
	}

	/**
	 * Matches on the raw name field and fails the test when no item has it.
	 */
	private static KXJson item(ListView lv, String name) {
		for (KXJson j : items(lv))
			if (name.equals(j.getStringForKey("name")))
				return j;
		throw new AssertionError("no item " + name);
	}

	/**
	 * Names joined with a trailing space each, e.g. two items give "a b ".
	 */
	private static String names(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (KXJson j : items(lv))
			sb.append(j.getStringForKey("name")).append(' ');
		return sb.toString();
	}

	@Test
	public void tabListsTheUsersAppsWithTheBadgeAndOpensAnApp() {
		// The seeded user's unread counts 1 and 2 are expected to appear as the badge 3 on the
		// tab.
		api.user("10001").put("notify", JSONValue.parse("{\"baike_unread\":1,\"event_unread\":2}"));
		signIn("xiaomei", "pass1234");
		ListView lv = baokuTab("添加应用");
		assertEquals("幸运抽奖 | 每天都有抽奖机会 | 宝宝广场 | 看看大家的宝宝在做什么 | 新手帮助 | 开心宝宝怎么用 | 添加应用 | ", texts(lv));
		assertEquals("宝库", ((TextView) KBBaokuFragment.instance.getView().findViewById(R.id.bar_text_middle)).getText());
		assertTrue(texts(activity.findViewById(R.id.common_bottom)), texts(activity.findViewById(R.id.common_bottom)).contains("宝库 | 3 | "));
		tapRow(lv, "新手帮助");
		WebView web = find(top("KBWebViewFragment"), WebView.class);
		assertEquals("http://baby.portal001.example/wapapi/help/index.php", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void addScreenRemovesAndAddsAppsAndTheTabFollows() {
		signIn("xiaomei", "pass1234");
		final ListView tab = baokuTab("新手帮助");
		tapRow(tab, "添加应用");
		final ListView lv = rows(top("KBBaokuAddFragment"), "新手帮助");
		// The lottery row's action button is INVISIBLE, so it cannot be removed; the help row's
		// button is visible.
		assertEquals(View.INVISIBLE, row(lv, "幸运抽奖").findViewById(R.id.btn_baoku_app_list_act).getVisibility());
		assertEquals(View.VISIBLE, row(lv, "新手帮助").findViewById(R.id.btn_baoku_app_list_act).getVisibility());
		row(lv, "新手帮助").findViewById(R.id.btn_baoku_app_list_act).performClick();
		// Removal leaves only ids 1 and 2 stored for the user on the server, and the help row
		// leaves the tab.
		await("removed", new Callable<Boolean>() {
			public Boolean call() {
				return api.user("10001").get("baoku_apps").toString().equals("[\"1\",\"2\"]") && !texts(tab).contains("新手帮助");
			}
		});
		// The add screen reloads and then marks help as not installed (is_install 0) before the
		// button adds it back.
		await("add screen reloaded", new Callable<Boolean>() {
			public Boolean call() {
				return item(lv, "新手帮助").getIntForKey("is_install") == 0;
			}
		});
		// Moves the clock 100 ms before tapping the reloaded row's button.
		later(100);
		row(lv, "新手帮助").findViewById(R.id.btn_baoku_app_list_act).performClick();
		await("added", new Callable<Boolean>() {
			public Boolean call() {
				return api.user("10001").get("baoku_apps").toString().equals("[\"1\",\"2\",\"3\"]") && texts(tab).contains("新手帮助");
			}
		});
	}

	private View lottery() {
		ListView lv = baokuTab("添加应用");
		// Position 0 is the lottery row, the first in the tab.
		lv.performItemClick(lv, 0, 0);
		return top("KBLotteryFragment");
	}

	@Test
	public void lotterySpinStopsAtTheDrawnPrizeAndCountsDown() {
		signIn("xiaomei", "pass1234");
		final View screen = lottery();
		await("config and marquee", new Callable<Boolean>() {
			public Boolean call() {
				return texts(screen).contains("10003抽到了儿童餐具。 10002抽到了宝宝绘本。") && texts(screen).contains("你今天还有 3 次抽奖机会");
			}
		});
		screen.findViewById(R.id.btn_lottery_begin).performClick();
		await("prize dialog", new Callable<Boolean>() {
			public Boolean call() {
				// Each poll moves the clock 200 ms so the wheel can run until it stops and shows
				// its dialog.
				later(200);
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		// The last stored draw is this spin's. Type 4 expects the no-prize text; any other type
		// expects the prize's name.
		List<Map<String, Object>> draws = api.lotteryDraws();
		Map<String, Object> drawn = draws.get(draws.size() - 1);
		assertEquals("10001", drawn.get("uid"));
		String prompt = ((Number) drawn.get("type")).intValue() == 4 ? "很遗憾，这次没有抽中" : "恭喜你抽中了" + drawn.get("name") + "！";
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(prompt));
		// The chances shown must match what the server holds after the draw.
		assertTrue(texts(screen).contains("你今天还有 " + api.user("10001").get("lottery_left") + " 次抽奖机会"));
	}

	/** A spin the server refuses (the day's chances used up elsewhere) stops the wheel, so the next spin starts. */
	@Test
	public void refusedSpinStopsTheWheel() {
		signIn("xiaomei", "pass1234");
		final View screen = lottery();
		await("config", new Callable<Boolean>() {
			public Boolean call() {
				return texts(screen).contains("你今天还有 3 次抽奖机会");
			}
		});
		// The screen has just shown 3 chances; zeroing them on the server makes the next spin be
		// refused.
		api.user("10001").put("lottery_left", 0);
		screen.findViewById(R.id.btn_lottery_begin).performClick();
		// Draw count read now; the retry below must add exactly one.
		final int draws = api.lotteryDraws().size();
		waitUntil("refused", new Callable<Boolean>() {
			public Boolean call() {
				return api.lastParams("/daily/lottery_do.json") != null;
			}
		});
		// One chance is given back, and each poll clicks again until one new draw is stored, which
		// needs the refused spin to have let the wheel stop.
		api.user("10001").put("lottery_left", 1);
		await("the next spin drawn", new Callable<Boolean>() {
			public Boolean call() {
				later(200);
				screen.findViewById(R.id.btn_lottery_begin).performClick();
				return api.lotteryDraws().size() == draws + 1;
			}
		});
	}

	@Test
	public void historyListsTheUsersPrizesAndDeletesEachAskedOne() throws Exception {
		signIn("xiaomei", "pass1234");
		lottery().findViewById(R.id.btn_lottery_history).performClick();
		final ListView lv = rows(top("KBLotteryHistoryFragment"), "抽中了10积分");
		// The seeded history lists two prizes and two point rewards, in this order.
		assertEquals("宝宝绘本 5积分 儿童餐具 10积分 ", names(lv));
		row(lv, "抽中了宝宝绘本").findViewById(R.id.btn_lottery_history_item_delete).performClick();
		// Waits on real time, up to about 30 s, until the first delete has brought the stored
		// draws down to 5.
		for (int i = 0; i < 3000 && api.lotteryDraws().size() != 5; i++)
			Thread.sleep(10);
		synchronized (api) { // the server answers the second delete only after the first row has gone and the rows moved up
			row(lv, "抽中了5积分").findViewById(R.id.btn_lottery_history_item_delete).performClick();
			// The first row now begins with the 5-point row, so the deleted row is gone and the
			// rows have moved up.
			await("first gone", new Callable<Boolean>() {
				public Boolean call() {
					return texts(lv).startsWith("抽中了5积分");
				}
			});
		}
		// With the lock released the second delete completes: four draws remain and two names are
		// left.
		await("second gone", new Callable<Boolean>() {
			public Boolean call() {
				return api.lotteryDraws().size() == 4 && names(lv).split(" ").length == 2;
			}
		});
		assertEquals("儿童餐具 10积分 ", names(lv));
		// Neither deleted draw (lid 4 or 5) remains for this user.
		for (Map<String, Object> d : api.lotteryDraws())
			assertFalse(d.toString(), "10001".equals(d.get("uid")) && ("4".equals(d.get("lid")) || "5".equals(d.get("lid"))));
	}

	@Test
	public void squareShowsEveryonesPublicPosts() {
		signIn("xiaomei", "pass1234");
		tapRow(baokuTab("宝宝广场"), "宝宝广场");
		ListView lv = rows(top("KBSquareFragment"), "乐乐会翻身了！");
		assertTrue(texts(lv), texts(lv).contains("周末去公园看花") && texts(lv).contains("豆豆唱儿歌"));
		// The square asks the timeline with type feed.
		assertEquals("feed", api.lastParams("/news/timeline.json").get("type"));
	}
}
