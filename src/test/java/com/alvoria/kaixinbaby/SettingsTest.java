/*
 * Drives the settings hub and the pages its rows open through clicks in a Robolectric activity,
 * then checks the views, the records kept by api, and stored app state such as preferences and the
 * global user. The hub field links the helpers: openSettings signs in when no activity exists,
 * opens the hub from the home title bar, keeps its view and waits for the push count, and openRow
 * calls openSettings first whenever hub is null. Later results are polled with waitUntil through
 * waitForText and waitForTop, and idle() follows clicks whose effect is checked at once.
 */
package com.alvoria.kaixinbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.alvoria.kaixinbaby.bizman.HybridCallMan;
import com.alvoria.kaixinbaby.common.KBEnvironment;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.customview.KBSwitchView;
import com.alvoria.kaixinbaby.fragment.KBGuideMoreFragment;
import com.alvoria.kaixinbaby.fragment.KBInviteFlowerFragment;
import com.alvoria.kaixinbaby.fragment.KBLoginFragment;
import com.alvoria.kaixinbaby.fragment.KBPrivacySetFragment;
import com.alvoria.kaixinbaby.fragment.KBPushSetFragment;
import com.alvoria.kaixinbaby.fragment.KBSetBabyInfoFragment;
import com.alvoria.kaixinbaby.fragment.KBSetUserInfoFragment;
import com.alvoria.kaixinbaby.fragment.KBSettingFragment;
import com.alvoria.kaixinbaby.fragment.KBSuggestFragment;
import com.alvoria.kaixinbaby.fragment.KBUserHomeFragment;
import com.alvoria.kaixinbaby.fragment.KBWebViewFragment;
import com.alvoria.kaixinbaby.util.IKCacheUtils;
import com.alvoria.kaixinbaby.util.KBPreference;
import com.alvoria.sdk.sharedata.SharedDataUtil;
import com.overtake.base.OTFragment;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

/** Settings jobs: the hub and the screens its rows open, against the stand-in API server. */
public class SettingsTest extends AppTestBase {

	/**
	 * Root view of the settings page, set by openSettings. JUnit makes a new instance for each
	 * test, so it starts null, and openRow uses that to decide whether to open settings first.
	 */
	private View hub;

	/** The next test's app then sets up the image loader for its own cache folder. */
	@Test
	public void hubShowsUserBabyAndConfigCounts() {
		// Sign in first, because the next line reads activity, which openSettings treats as null
		// until someone signs in.
		signIn("xiaomei", "pass1234");
		// An older build than the config's lastversion (1.0.0) shows the new-version marker.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "0.9.0";
		// Opened only after the version name is changed, so the hub built here shows 0.9.0 and the
		// new-version marker.
		openSettings();
		assertEquals("1", text(hub.findViewById(R.id.setting_base_sns), R.id.dis_num));
		assertEquals("小美妈妈", text(hub, R.id.setting_info_name));
		assertEquals("ID:10001", text(hub, R.id.setting_info_id));
		assertEquals("120", text(hub, R.id.setting_info_follow));
		assertEquals("豆豆", text(hub, R.id.setting_babyinfo_name));
		assertEquals(2, ((ViewGroup) hub.findViewById(R.id.setting_insignia_list)).getChildCount());
		assertEquals("0.9.0", text(hub, R.id.setting_other_version_num));
		assertEquals(View.VISIBLE, hub.findViewById(R.id.setting_other_newversion).getVisibility());
	}

	@Test
	public void pushSwitchPostsAllFiveValues() {
		openRow(R.id.setting_base_push, KBPushSetFragment.class);
		// Tapping the message switch turns it off, and the change shows up only once the stored
		// user's push.message becomes 0.
		top().getView().findViewById(R.id.setting_pushset_message).findViewById(R.id.setting_pushset_switch).performClick();
		waitUntil("push conf stored", new Callable<Boolean>() {
			public Boolean call() {
				return "0".equals(((Map<?, ?>) api.user("10001").get("push")).get("message"));
			}
		});
		// The other four keys must still arrive as 1, so the request carries every switch and not
		// only the tapped one.
		Map<String, Object> sent = api.lastParams("/user/setuserpushconf.json");
		for (String key : new String[] {"action", "request", "notice", "comment"}) {
			assertEquals(key, "1", sent.get(key));
		}
	}

	@Test
	public void privacySwitchIsKeptInPreferences() {
		openRow(R.id.setting_base_privacy, KBPrivacySetFragment.class);
		// The preference is read straight after the click with no wait, so the switch must store
		// it at once.
		top().getView().findViewById(R.id.setting_privacyset_switch).performClick();
		assertTrue(SharedDataUtil.getInstance().getBoolean(KBPreference.KEY_USER_PRIVACY, false));
		// Popping and reopening builds a new page, which must read the switch back from
		// preferences.
		activity.popTopFragment();
		openRow(R.id.setting_base_privacy, KBPrivacySetFragment.class);
		assertEquals("1", ((KBSwitchView) top().getView().findViewById(R.id.setting_privacyset_switch)).isSwitchOnString());
	}

	@Test
	public void feedbackIsSentAndPageCloses() {
		openRow(R.id.setting_other_sugget, KBSuggestFragment.class);
		((EditText) top().getView().findViewById(R.id.setting_suggest_editview)).setText("希望能导出相册");
		// Success pops the page, so waiting for the hub to be on top also waits for the send to
		// finish.
		top().getView().findViewById(R.id.bar_button_right).performClick();
		waitForTop(KBSettingFragment.class);
		assertEquals("希望能导出相册", api.feedback().get(0).get("content"));
		assertEquals("10001", api.feedback().get(0).get("uid"));
		assertEquals(activity.getString(R.string.suggestion_succ), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editProfileWithCameraAvatar() throws Exception {
		openRow(R.id.setting_info, KBSetUserInfoFragment.class);
		View page = top().getView();
		((EditText) page.findViewById(R.id.user_profile_name)).setText("小美");
		// The action sheet's take-photo button must start the camera for a result, which
		// playCameraAndCrop then consumes.
		page.findViewById(R.id.user_profile_capture).performClick();
		tapSheet(R.string.action_sheet_take_photo);

		playCameraAndCrop();
		// After the crop the user page is still on top, so the save below sends the new avatar as
		// ufile.
		assertTrue(top() instanceof KBSetUserInfoFragment);

		top().getView().findViewById(R.id.bar_button_right).performClick();
		// hub is the view kept from openSettings, and its name changing to 小美 shows that the save
		// finished.
		waitForText(hub, R.id.setting_info_name, "小美");
		assertTrue(((byte[]) api.lastParams("/user/setinfo.json").get("ufile")).length > 0);
		assertTrue(String.valueOf(api.user("10001").get("logo")).contains("/f/up"));
		assertEquals("小美", KBGlobalVars.getInstance().getUser().getStringForKey("nick_name"));
	}

	@Test
	public void editBabyNameGenderAndBirthday() {
		openRow(R.id.setting_babyinfo, KBSetBabyInfoFragment.class);
		View page = top().getView();
		((EditText) page.findViewById(R.id.babyinfo_name)).setText("豆豆宝");
		page.findViewById(R.id.babyinfo_girl_icon).performClick();
		page.findViewById(R.id.babyinfo_birthday_text).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 2012, 4, 20 is 20 May 2012, the date the picker opens
		// on.
		assertDate(picker.getDatePicker(), 2012, 4, 20);
		// Month 2 is March, so after the positive button the field must read 2013-03-05, with a
		// 1-based, zero-padded month.
		picker.updateDate(2013, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("2013-03-05", text(page, R.id.babyinfo_birthday_text));
		// Opened again, the picker starts on the date just chosen.
		page.findViewById(R.id.babyinfo_birthday_text).performClick();
		assertDate(((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker(), 2013, 2, 5);
		// Dismissed without choosing, so 2013-03-05 stays the date that is saved.
		ShadowDialog.getLatestDialog().dismiss();

		page.findViewById(R.id.bar_button_right).performClick();
		waitForText(hub, R.id.setting_babyinfo_name, "豆豆宝");
		Map<String, Object> baby = api.baby("20001");
		assertEquals("2013-03-05", baby.get("birthday"));
		// The girl icon tapped above is stored as gender 1.
		assertEquals(1, baby.get("gender"));
	}

	@Test
	public void createBabyNeedsNameAndAvatar() throws Exception {
		// Starts at the login screen instead of going through signIn, so the QQ account set below
		// is the one that logs in.
		startApp(false);
		waitForTop(KBLoginFragment.class);
		settle();
		Tencent.setAccount("QQ5566", "qq-token", "7776000"); // a new account, without a baby: the guide
		top().getView().findViewById(R.id.login_qq).performClick();
		waitForTop(KBSetUserInfoFragment.class);
		// The new account's profile is saved unchanged, which leads on to the guide page.
		top().getView().findViewById(R.id.bar_button_right).performClick();
		waitForTop(KBGuideMoreFragment.class);
		top().getView().findViewById(R.id.guide_addbaby).performClick();
		waitForTop(KBSetBabyInfoFragment.class);
		View page = top().getView();
		((EditText) page.findViewById(R.id.babyinfo_name)).setText("小米");
		// Saving with a name but no avatar is refused with the toast checked below.
		page.findViewById(R.id.bar_button_right).performClick();
		assertEquals("为宝宝选择一个头像吧！", ShadowToast.getTextOfLatestToast());

		page.findViewById(R.id.baby_logo_capture).performClick();
		tapSheet(R.string.action_sheet_take_photo);
		playCameraAndCrop();
		page.findViewById(R.id.bar_button_right).performClick();
		waitForTop(null); // the guide ends at home
		waitForText(activity.findViewById(R.id.fragment_main_space), R.id.bar_text_middle, "小米");
		Map<String, Object> sent = api.lastParams("/user/addbaby.json");
		assertEquals("小米", sent.get("name"));
		assertTrue(((byte[]) sent.get("ufile")).length > 0);
	}

	@Test
	public void clearCacheAndHelpPage() throws Exception {
		signIn("xiaomei", "pass1234");
		// A 200 KiB junk file (200 × 1024 bytes) in the cache folder makes the size shown before
		// clearing differ from the size shown after.
		File junk = new File(IKCacheUtils.getCacheDirectory(), "junk.bin");
		FileOutputStream out = new FileOutputStream(junk);
		out.write(new byte[200 * 1024]);
		out.close();
		openSettings();
		String before = text(hub, R.id.setting_other_cache_size);
		hub.findViewById(R.id.setting_other_clear_cache).performClick();
		// Both checks run without idling or waiting, so clearing must delete the file and update
		// the size at once.
		assertFalse(junk.exists());
		assertFalse(before.equals(text(hub, R.id.setting_other_cache_size)));

		openRow(R.id.setting_other_help, KBWebViewFragment.class);
		WebView web = (WebView) top().getView().findViewById(R.id.webView);
		assertEquals(KBEnvironment.URL_HELPER, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void appLinksInPagesGoThroughHybridCallMan() {
		signIn("xiaomei", "pass1234");
		// As a home leaf of type 1003 or a click-through opens a trusted page.
		KBWebViewFragment.show(activity, "http://baby.portal001.example/wapapi/help/index.php", HybridCallMan.getInstance(), "");
		idle();
		WebView web = (WebView) top().getView().findViewById(R.id.webView);
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://baby.portal001.example/wapapi/help/index.php"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "kaixinbaby://user?id=10002"));
		idle();
		assertTrue(top() instanceof KBUserHomeFragment);
	}

	@Test
	public void whoInvitedMeIsSetOnceThenLocked() {
		openRow(R.id.setting_other_invite, KBInviteFlowerFragment.class);
		View page = top().getView();
		waitForText(page, R.id.setting_invite_text_desc, activity.getString(R.string.setting_other_invite_desc_none, "10"));
		// Refused (own ID): the message shows and the screen stays.
		((EditText) page.findViewById(R.id.setting_invite_text_input)).setText("10001");
		page.findViewById(R.id.setting_invite_btn_confirm).performClick();
		waitUntil("refusal", new Callable<Boolean>() {
			public Boolean call() {
				return "不能填写自己的ID".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The refused page stays on top, so the same view is reused for the second ID.
		assertTrue(top() instanceof KBInviteFlowerFragment);

		((EditText) page.findViewById(R.id.setting_invite_text_input)).setText("10002");
		page.findViewById(R.id.setting_invite_btn_confirm).performClick();
		waitForTop(KBSettingFragment.class);
		assertEquals("10002", ((Map<?, ?>) api.user("10001").get("invited_by")).get("uid"));
		openRow(R.id.setting_other_invite, KBInviteFlowerFragment.class);
		page = top().getView();
		// Reopened, the page is locked: the button shows the done text, the input is disabled and
		// the description ends with the inviter's ID.
		waitForText(page, R.id.setting_invite_btn_confirm, activity.getString(R.string.setting_other_invite_btn_done));
		assertFalse(page.findViewById(R.id.setting_invite_text_input).isEnabled());
		assertTrue(text(page, R.id.setting_invite_text_desc).endsWith("10002"));
	}

	/** Plays the camera app (writes its photo where asked) and the crop app (returns a 96x96 crop). */
	private void playCameraAndCrop() throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		// Each getNextStartedActivityForResult call takes the next started intent, so the camera
		// intent comes before the crop intent.
		Intent camera = shadow.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a 320x240 JPEG at the path the app gave in EXTRA_OUTPUT, as a camera app would,
		// so the result itself carries no data.
		FileOutputStream photo = new FileOutputStream(out.getPath());
		Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		photo.close();
		shadow.receiveResult(camera, Activity.RESULT_OK, null);
		idle();

		// The crop must work on the same file Uri and ask for a 96-pixel output width, which the
		// returned 96x96 bitmap in the data extra matches.
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(out, crop.getData());
		assertEquals(96, crop.getIntExtra("outputX", 0));
		shadow.receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
		idle();
	}

	private static void assertDate(DatePicker p, int y, int m, int d) {
		// Compared as one y-m-d string so that a failure shows the whole date; the month is
		// DatePicker's 0-based one.
		assertEquals(y + "-" + m + "-" + d, p.getYear() + "-" + p.getMonth() + "-" + p.getDayOfMonth());
	}

	/**
	 * Clicks the Button in the latest dialog whose text equals the resource string, then idles; it
	 * throws an AssertionError naming the label when no touchable Button matches.
	 */
	private void tapSheet(int textId) {
		String label = activity.getString(textId);
		ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		for (View b : buttons.getTouchables()) {
			if (b instanceof Button && label.equals(((Button) b).getText().toString())) {
				b.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no action " + label);
	}

	private void waitForText(final View root, final int id, final String expected) {
		// expected also names the wait. text throws if id is missing under root or is not a
		// TextView.
		waitUntil(expected, new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(text(root, id));
			}
		});
	}

	/** Waits until screen is on top (null: the tabs, signed in). */
	private void waitForTop(final Class<?> screen) {
		waitUntil("screen " + screen, new Callable<Boolean>() {
			public Boolean call() {
				// Uses == on the class, so a subclass of screen does not count.
				return screen == null ? top() == null && KBGlobalVars.getInstance().getUser() != null
						: top() != null && top().getClass() == screen;
			}
		});
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Signs in as xiaomei (unless signed in), taps the home title's right button, waits for config/user.json. */
	private void openSettings() {
		if (activity == null) {
			signIn("xiaomei", "pass1234");
		}
		// The right button of the home title bar inside fragment_main_space opens the hub, and
		// idle lets it become the top fragment before the check.
		activity.findViewById(R.id.fragment_main_space).findViewById(R.id.bar_button_right).performClick();
		idle();
		assertTrue(top() instanceof KBSettingFragment);
		// Replaced on every call, so later lookups use the newest settings page.
		hub = top().getView();
		// config/user.json: all five pushes are on for the seeded and the new accounts.
		waitForText(hub.findViewById(R.id.setting_base_push), R.id.dis_num, "5");
	}

	private void openRow(int row, Class<?> screen) {
		if (hub == null) {
			openSettings();
		}
		hub.findViewById(row).performClick();
		idle();
		// Requires exactly screen, compared by class equality, to be on top after the row's click.
		assertEquals(screen, top().getClass());
	}

	private OTFragment top() {
		return activity.getTopFragment();
	}
}
