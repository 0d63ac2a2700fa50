/*
 * Drives the ad wall's views under Robolectric with fixture promoters and categories. The show
 * helper hosts a single category fragment in a plain FragmentActivity. The full UMWall activity
 * instead reads its tabs from a ServiceZygote put in its static zygote field before the activity
 * is built. The static recorders ExchangeActions.clicks and XpReportClient.sent collect clicks and
 * reports, and every test reads them. Posted work runs only when idle drains the main looper, so
 * the checks that follow scrolls and touches come after an idle call.
 */
package com.alvoria.kaixinbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.newxp.LayoutStyle;
import com.umeng.newxp.Promoter;
import com.umeng.newxp.ViewConfig;
import com.umeng.newxp.common.AdCategory;
import com.umeng.newxp.controller.ExchangeActions;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.net.XpReportClient;
import com.umeng.newxp.view.handler.UMWall;
import com.umeng.newxp.view.handler.UMWallFragment;
import com.umeng.newxp.view.handler.ewall.UMEWallPromoter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/** The ad wall on the stand-in ad SDK; the host's part (activity, service, promoters) is played here. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdWallTest {

	/**
	 * Runs before each test because the recorders are static: without it, counts from earlier
	 * tests would break checks such as a single report after the first load.
	 */
	@Before
	public void clear() {
		ExchangeActions.clicks.clear();
		XpReportClient.sent.clear();
	}

	/** a grid category pages on at its end, stops when nothing is left, and a pull starts over. */
	@Test
	public void categoryPagesAndRefreshes() {
		// With 25 apps and 20 passed to the service, the first load shows 20 and reaching the end
		// adds the remaining 5. A later scroll to the end finds nothing more, so the count stays
		// 25.
		List<Promoter> apps = new ArrayList<Promoter>();
		for (int i = 0; i < 25; i++) {
			apps.add(app("应用" + i, null, 0, null));
		}
		AbsListView grid = show(new ExchangeDataService("应用", apps, 20), LayoutStyle.GRID);
		assertTrue(grid instanceof GridView);
		assertEquals(20, grid.getAdapter().getCount());
		assertEquals("应用0", ((TextView) grid.getChildAt(0).findViewById(R.id.umeng_xp_title)).getText());
		// The first load alone accounts for this one report.
		assertEquals(1, XpReportClient.sent.size());

		// Index 19 is the last loaded cell, so this reaches the end of the grid; idle lets the
		// posted load run.
		grid.setSelection(19);
		idle();
		assertEquals(25, grid.getAdapter().getCount());
		grid.setSelection(24);
		idle();
		assertEquals(25, grid.getAdapter().getCount());

		// The list is back at the top so the drag on the parent reads as a pull: down at y=10, a
		// move to 300 and up there make a 290 px pull.
		grid.setSelection(0);
		idle();
		View pull = (View) grid.getParent();
		touch(pull, MotionEvent.ACTION_DOWN, 10);
		touch(pull, MotionEvent.ACTION_MOVE, 300);
		touch(pull, MotionEvent.ACTION_UP, 300);
		idle();
		// The refresh starts over at the first page of 20, and the pull container's first child is
		// hidden (GONE) once it ends.
		assertEquals(20, grid.getAdapter().getCount());
		assertEquals(View.GONE, ((ViewGroup) pull).getChildAt(0).getVisibility());
	}

	/** the wall's tabs per category, a search shown and cleared, then back closes the wall. */
	@Test
	public void wallTabsSearchAndBack() {
		// LinkedHashMap keeps insertion order, so the indicator lists toys then clothes in the
		// asserted order.
		LinkedHashMap<AdCategory, List<Promoter>> tabs = new LinkedHashMap<AdCategory, List<Promoter>>();
		tabs.put(category("玩具", LayoutStyle.GRID), Arrays.<Promoter>asList(item("积木", 88), item("拼图", 20)));
		tabs.put(category("童装", LayoutStyle.LIST), Arrays.<Promoter>asList(item("童装外套", 129)));
		// Set before the activity is built; the assertions below rely on the wall showing exactly
		// these two tabs.
		UMWall.zygote = new UMWall.ServiceZygote(tabs, 10);
		UMWall wall = Robolectric.buildActivity(UMWall.class).setup().get();
		idle();
		assertEquals("玩具 | 童装 | ", AppTestBase.texts(wall.findViewById(R.id.umeng_xp_ew_pageIndicator)));
		// The indicator's first child holds one view per tab; clicking the second one moves the
		// pager to page 1.
		ViewGroup tabStrip = (ViewGroup) ((ViewGroup) wall.findViewById(R.id.umeng_xp_ew_pageIndicator)).getChildAt(0);
		tabStrip.getChildAt(1).performClick();
		assertEquals(1, ((ViewPager) wall.findViewById(R.id.umeng_xp_ew_pager)).getCurrentItem());

		wall.findViewById(R.id.umeng_xp_ew_title_search).performClick();
		assertEquals(View.VISIBLE, wall.findViewById(R.id.umeng_xp_ew_layout_search).getVisibility());
		EditText edit = (EditText) wall.findViewById(R.id.umeng_xp_ew_search_edit);
		// Searching the clothing item's name adds a second child to the content area. It holds
		// only the 129 item: the price prints as a double, and "5" comes from sell, which item
		// sets.
		edit.setText("童装");
		edit.onEditorAction(EditorInfo.IME_ACTION_GO);
		idle();
		ViewGroup content = (ViewGroup) wall.findViewById(R.id.umeng_xp_content);
		assertEquals(2, content.getChildCount());
		String results = AppTestBase.texts(content.getChildAt(1));
		assertTrue(results, results.contains("129.0 | 月销5笔"));
		assertFalse(results, results.contains("88.0"));
		assertEquals(View.VISIBLE, wall.findViewById(R.id.umeng_xp_ew_layout_logo).getVisibility());

		// The first back only closes the search results (content returns to one child) and leaves
		// the wall open; the title bar's back button is what finishes it.
		wall.onBackPressed();
		idle();
		assertEquals(1, content.getChildCount());
		assertFalse(wall.isFinishing());
		wall.findViewById(R.id.umeng_xp_ew_title_back).performClick();
		assertTrue(wall.isFinishing());
	}

	/** turning the screen recreates the wall: each tab keeps its category and its loaded promoters. */
	@Test
	public void wallKeepsItsTabsWhenRecreated() {
		// A single grid tab with two items; after recreate, the pager still shows both, and the
		// report count stays at one.
		LinkedHashMap<AdCategory, List<Promoter>> tabs = new LinkedHashMap<AdCategory, List<Promoter>>();
		tabs.put(category("玩具", LayoutStyle.GRID), Arrays.<Promoter>asList(item("积木", 88), item("拼图", 20)));
		UMWall.zygote = new UMWall.ServiceZygote(tabs, 10);
		ActivityController<UMWall> controller = Robolectric.buildActivity(UMWall.class).setup();
		idle();
		controller.recreate();
		idle();
		String shown = AppTestBase.texts(controller.get().findViewById(R.id.umeng_xp_ew_pager));
		assertTrue(shown, shown.contains("积木") && shown.contains("拼图"));
		assertEquals(1, XpReportClient.sent.size());
	}

	/** the action button of a list row or grid cell is labelled by its fit type and clicks through the SDK. */
	@Test
	public void actionButtonsByFitType() {
		// Four apps, one per row: the app's own package, landing type 2 with a tel Uri, landing
		// type 3 with a web Uri, and another package. labels holds the expected button text for
		// each position: open, call, view, download.
		List<Promoter> apps = Arrays.asList(app("开心宝宝", "com.alvoria.kaixinbaby", 0, null), app("客服", null, 2, "tel:10086"),
				app("活动", null, 3, "http://example.com/a"), app("游戏", "com.example.game", 0, null));
		String[] labels = { "打开", "拨打", "查看", "下载" };
		// Both layouts get the same data; clicks is cleared on each pass so entry i matches row i.
		for (LayoutStyle style : new LayoutStyle[] { LayoutStyle.LIST, LayoutStyle.GRID }) {
			ExchangeActions.clicks.clear();
			AbsListView list = show(new ExchangeDataService("应用", apps, 10), style);
			assertEquals(style == LayoutStyle.LIST, list instanceof ListView);
			for (int i = 0; i < apps.size(); i++) {
				Button action = (Button) list.getChildAt(i).findViewById(R.id.umeng_xp_action_btn);
				assertEquals(labels[i], action.getText().toString());
				action.performClick();
				// assertSame checks that the SDK received the very Promoter object given, and that
				// the position is the row index.
				assertSame(apps.get(i), ExchangeActions.clicks.get(i).promoter);
				assertEquals(i, ExchangeActions.clicks.get(i).position);
			}
		}
	}

	/**
	 * Hosts one category fragment in a fresh activity. executePendingTransactions applies the
	 * commit at once, and idle runs the posted loading, so the returned list already has its rows.
	 */
	private static AbsListView show(ExchangeDataService service, LayoutStyle style) {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		UMWallFragment fragment = UMWallFragment.newInstance(service, category("应用", style));
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		idle();
		return find(fragment.getView());
	}

	/**
	 * Depth-first search for the first AbsListView, returning null when there is none; unlike
	 * AppTestBase.find it does not require the view to be shown.
	 */
	private static AbsListView find(View v) {
		if (v instanceof AbsListView) {
			return (AbsListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			AbsListView found = find(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Builds one event at x=100 and the given y; callers send down, move and up in that order.
	 */
	private static void touch(View v, int action, float y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
	}

	/**
	 * Runs the main looper's due tasks without moving its clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Id and name are both the given name; the layout style decides whether a list or a grid is
	 * built.
	 */
	private static AdCategory category(String name, LayoutStyle style) {
		return new AdCategory(name, name, 1, new ViewConfig(), style);
	}

	/**
	 * Sets only the fields these tests read; landing type and url decide the action button's label
	 * in actionButtonsByFitType.
	 */
	private static Promoter app(String title, String pkg, int landingType, String url) {
		Promoter p = new Promoter();
		p.title = title;
		p.app_package_name = pkg;
		p.landing_type = landingType;
		p.url = url;
		return p;
	}

	/**
	 * sell is fixed at 5, which is the count that appears in the search result text.
	 */
	private static UMEWallPromoter item(String title, double price) {
		UMEWallPromoter p = new UMEWallPromoter();
		p.title = title;
		p.price = price;
		p.sell = 5;
		return p;
	}
}
