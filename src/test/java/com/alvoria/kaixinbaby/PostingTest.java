/*
 * Drives the app's posting flows end to end under Robolectric, from the compose menu to what the
 * server stores. Before each test an in-memory content provider is registered under the MediaStore
 * authority, so photos written by galleryPhoto appear to the gallery picker. Small helpers find
 * views in the top fragment, tap them and idle. Each test signs in, fills in a post and taps the
 * tick. awaitPosted then polls until the locally shown placeholder is replaced by the server's
 * post, and listed() reads action/list.json to check what was stored.
 */
package com.alvoria.kaixinbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.bizman.KBHomeMan;
import com.alvoria.kaixinbaby.common.CommunicationCode;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.datamodel.KBBaseData;
import com.alvoria.kaixinbaby.fragment.KBUgcDetailFragment;
import com.alvoria.kaixinbaby.fragment.KBUgcSendFragment;
import com.alvoria.kaixinbaby.home.KBLeafCustom;
import com.alvoria.kaixinbaby.home.KBLeafView;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.sdk.album.KXAlbumCoverEditView;
import com.alvoria.sdk.album.KXAlbumEditView;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.utils.KXJson;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.overtake.base.OTFragmentActivity.CommunicationPacket;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Posting jobs: compose, photos, audio, album, video, upload queue, place and gallery pickers. */
public class PostingTest extends AppTestBase {

	/** The host's MediaStore: the images table, and the scan asked for when a camera gets a file:// uri. */
	public static class Media extends ContentProvider {
		/**
		 * Holds only the images table. It is rebuilt whenever the provider is created, which
		 * happens before each test.
		 */
		SQLiteDatabase db;

		public boolean onCreate() {
			// A null path gives an in-memory database with no cursor factory, so no rows carry
			// over between tests.
			db = SQLiteDatabase.create(null);
			// Only _id is typed. The other columns rely on SQLite's dynamic typing and take
			// whatever ContentValues put in.
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data, _display_name, bucket_id, bucket_display_name,"
					+ " date_modified, mini_thumb_magic)");
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("images");
			// Because the builder's own where clause is non-empty, it emits "1 AND (selection)".
			// With no selection the where is just "1", which matches every row.
			qb.appendWhere("1"); // the provider puts the caller's selection in parentheses
			// No grouping or having is passed, so a caller can only shape the result through
			// selection and order.
			return qb.query(db, projection, selection, args, null, null, order);
		}

		public Uri insert(Uri uri, ContentValues values) {
			// The uri is ignored and every row goes to images. The caller's uri comes back as-is
			// rather than a per-row uri.
			db.insert("images", null, values);
			return uri;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * No MIME type is reported for any uri.
		 */
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Deletes nothing and reports zero rows.
		 */
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		/**
		 * Updates nothing and reports zero rows.
		 */
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Runs before every test, so each test sees an empty images table.
	 */
	@Before
	public void media() {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	/** A 640x480 JPEG at path. */
	static String photo(String path) throws Exception {
		// Creates the parent directories first; otherwise the FileOutputStream fails for a fresh
		// DCIM/bucket directory.
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		// The bitmap is never drawn on, so only its 640x480 size matters. postCameraPhoto checks
		// for that size in what the server stored.
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return path;
	}

	/** A photo in the gallery: its file and its MediaStore row. */
	void galleryPhoto(String bucket, String name, long modified) throws Exception {
		ContentValues v = new ContentValues();
		// The file goes under the app's files dir as DCIM/bucket/name, and its path becomes the
		// row's _data.
		v.put("_data", photo(RuntimeEnvironment.getApplication().getFilesDir() + "/DCIM/" + bucket + "/" + name));
		// bucket_id comes from the bucket name's hashCode, so rows with the same bucket name group
		// together. All six "Camera" photos form one bucket.
		v.put("bucket_id", String.valueOf(bucket.hashCode()));
		v.put("bucket_display_name", bucket);
		// The caller chooses date_modified. The gallery test gives the Camera photos 100 to 105
		// and Screenshots 50.
		v.put("date_modified", modified);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	View top() {
		return activity.getTopFragment().getView();
	}

	void click(int id) {
		// Looks only inside the top fragment's view, not the whole activity.
		top().findViewById(id).performClick();
		idle();
	}

	View tick() {
		// The right title-bar button serves as the send tick on the compose screens.
		return top().findViewById(R.id.bar_button_right);
	}

	void type(int id, String text) {
		((EditText) top().findViewById(id)).setText(text);
	}

	/** Opens the compose menu with main_trigger and taps one of its buttons. */
	void compose(int button) {
		// The trigger and menu buttons belong to the activity, not the top fragment, so they are
		// looked up there. Idling waits until after both clicks.
		activity.findViewById(R.id.main_trigger).performClick();
		activity.findViewById(button).performClick();
		idle();
	}

	static ListView list(View v) {
		// A depth-first search in child order that returns the first ListView found, or null if
		// there is none.
		ListView l = v instanceof ListView ? (ListView) v : null;
		// The loop stops as soon as a child subtree yields a list.
		for (int i = 0; l == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			l = list(((ViewGroup) v).getChildAt(i));
		return l;
	}

	/** Taps the sheet's action with this title. */
	void sheet(int title) {
		// Every touchable in the dialog is cast to TextView, and each one whose text matches the
		// string resource is clicked.
		for (View b : ShadowDialog.getLatestDialog().findViewById(android.R.id.content).getTouchables())
			if (((TextView) b).getText().toString().equals(activity.getString(title)))
				b.performClick();
		idle();
	}

	/** A tap at (x, y) dp. */
	void tap(View v, int x, int y) {
		// Converts dp to pixels. At density 1.5, a tap at (90, 90) lands at (135, 135) px.
		float d = KBLocalDisplay.SCREEN_DENSITY;
		// Down and up at the same point, both at time 0, so the view sees a tap rather than a
		// drag.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * d, y * d, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x * d, y * d, 0));
		idle();
	}

	/** In the gallery picker: opens bucket row b and waits for its n photos. */
	GridView bucket(int b, final int n) {
		ListView buckets = list(top());
		// Position and id are both the row index.
		buckets.performItemClick(buckets.getChildAt(b), b, b);
		idle();
		final GridView grid = (GridView) top().findViewById(R.id.gv_result);
		// Photos load asynchronously. Counting grid children only reaches n when all n photos are
		// laid out at once.
		waitUntil("photos", new Callable<Boolean>() {
			public Boolean call() {
				return grid.getChildCount() == n;
			}
		});
		return grid;
	}

	/** Picks the first photo of the first bucket (a single pick returns at once). */
	void pickFirst() {
		// Assumes the first bucket holds exactly one photo, as in makeGrowthAlbum, where a.jpg is
		// the only gallery photo.
		GridView grid = bucket(0, 1);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		idle();
	}

	/** The first action of the home tree's list. */
	KXJson firstAction() {
		// Reads the home tree's cached data, not the server, so it shows the placeholder before
		// the server answers.
		KBBaseData data = (KBBaseData) KXDataManager.getInstance().getDataForCategory("KBActionData");
		// Takes the path list[0].action.
		return data.getKXJsonObject().getJsonForKey("list").getJsonForIndex(0).getJsonForKey("action");
	}

	/** Waits for the photos to be compressed, then taps the tick. */
	void send() {
		// Waits on the photo progress view, or on the album one when the screen has no photo
		// progress.
		waitUntil("photos ready", new Callable<Boolean>() {
			public Boolean call() {
				View p = top().findViewById(R.id.ugc_pub_photo_progress);
				return (p != null ? p : top().findViewById(R.id.ugc_pub_album_progress)).getVisibility() != View.VISIBLE;
			}
		});
		// No idle follows, so the caller's next wait or assertion drives the looper.
		tick().performClick();
	}

	/**
	 * Waits until the server's post replaced the placeholder and holds n pictures, then, with
	 * pictures, until the upload bar is gone. The bar is also gone for a moment between two
	 * uploads, so it is looked at only once the last upload's progress, posted before its body
	 * ended, has run: then only that upload's success can hide it.
	 */
	void awaitPosted(final int n) {
		// The post counts as stored once localnew is empty. When pictures are expected, the
		// server's post must also list exactly n of them; ugc() queries the server on every poll.
		waitUntil("post stored", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				later(600);
				return firstAction().getStringForKey("localnew").length() == 0 && (n == 0 || ((List<?>) ugc().get("pics")).size() == n);
			}
		});
		// A text-only post uploads no pictures, so there is no bar to wait for.
		if (n > 0)
			waitUntil("last upload back", new Callable<Boolean>() {
				public Boolean call() {
					later(600);
					return activity.findViewById(R.id.main_upload_queue).getVisibility() == View.GONE;
				}
			});
	}

	/** The newest action of the family as action/list.json now returns it. */
	JSONObject listed() throws Exception {
		// The signed-in user's access token goes in the query string.
		String token = KBGlobalVars.getInstance().getToken().accessToken;
		InputStream in = new URL("http://api.baby.portal001.example/action/list.json?access_token=" + token).openStream();
		// The delimiter \A makes the scanner read the whole response as one token.
		Object body = JSONValue.parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		in.close();
		// Walks result.data.list[0].action in the server's response.
		JSONObject data = (JSONObject) ((JSONObject) ((JSONObject) body).get("result")).get("data");
		return (JSONObject) ((JSONObject) ((List<?>) data.get("list")).get(0)).get("action");
	}

	/**
	 * The ugc part of the newest action, where pictures, sound and picture counts sit.
	 */
	JSONObject ugc() throws Exception {
		return (JSONObject) listed().get("ugc");
	}

	@Test
	public void composeNote() throws Exception {
		signIn("xiaomei", "pass1234");
		compose(R.id.home_button_note);
		// The tick stays disabled while the note is empty.
		assertFalse(tick().isEnabled());
		type(R.id.home_text_note, "豆豆会叫妈妈了");
		assertTrue(tick().isEnabled());
		// Picks a custom milestone by typing its name and confirming it.
		click(R.id.home_ugc_button_milestone);
		type(R.id.home_ugc_edittext_custom, "第一次叫妈妈");
		click(R.id.home_ugc_button_custom);
		click(R.id.home_button_privacy_back);
		// This privacy choice is what the server later reports as "0".
		click(R.id.home_ugc_bottom_privacy_up_top);
		click(R.id.home_sns_show);
		// Selects the sina outsite, which the server echoes in outsites.
		top().findViewWithTag("sina").performClick();
		// the friend picker hands back its picks the way KBSelectMultiFriendFragment does
		HashMap<String, KXJson> picked = new HashMap<String, KXJson>();
		// The picks map uid to a friend JSON object carrying uid and nick_name.
		picked.put("10002", KXJson.createJson(JSONValue.parse("{\"uid\":\"10002\",\"nick_name\":\"大伟爸爸\"}")));
		// Returns to the send fragment and hands it the picks under the UgcSend_Backto_Bewith
		// code.
		activity.popToFragment(CommunicationPacket.createProtocol(null, KBUgcSendFragment.class, R.id.fragment_push_space,
				picked, CommunicationCode.UgcSend_Backto_Bewith.getValue(), true));
		tick().performClick();
		// Straight after the tick, the tree already holds a placeholder marked localnew "1", with
		// the note as its first content item.
		assertEquals("1", firstAction().getStringForKey("localnew"));
		assertEquals("豆豆会叫妈妈了", firstAction().getJsonForKey("content").getJsonForIndex(0).getStringForKey("c"));
		awaitPosted(0);
		JSONObject a = listed();
		// The server keeps the content as an array of objects, each with a c field.
		assertEquals("[{\"c\":\"豆豆会叫妈妈了\"}]", a.get("content").toString());
		assertEquals("第一次叫妈妈", a.get("custom_milestone"));
		assertEquals("0", a.get("privacy"));
		assertEquals("sina", a.get("outsites"));
		assertTrue(a.get("bewith").toString().contains("\"uid\":\"10002\""));
	}

	@Test
	public void uploadBarRetriesAndCloses() throws Exception {
		signIn("xiaomei", "pass1234");
		final View bar = activity.findViewById(R.id.main_upload_queue);
		awaitPosted(0); // the tree is loaded
		// Keeps the port so the api can be restarted where the app's proxy setting points.
		int port = Integer.parseInt(System.getProperty("http.proxyPort"));
		// Runs two rounds: the first failed upload is retried, and the second is closed.
		for (boolean retry : new boolean[] {true, false}) {
			// With the api stopped, the post fails and the bar shows its failed state.
			api.stop();
			compose(R.id.home_button_note);
			type(R.id.home_text_note, retry ? "重试这条" : "关掉这条");
			tick().performClick();
			waitUntil("failed upload", new Callable<Boolean>() {
				public Boolean call() {
					// the hidden bar keeps its failed look, so it must be shown again too
					return bar.getVisibility() == View.VISIBLE && bar.findViewById(R.id.main_uploadqueue_progress_refresh).getVisibility() == View.VISIBLE;
				}
			});
			assertEquals(View.VISIBLE, bar.findViewById(R.id.main_uploadqueue_alert).getVisibility());
			// Restarts the api before the tap, so a retry reaches the server.
			api.start(port);
			bar.findViewById(retry ? R.id.main_uploadqueue_progress_refresh : R.id.main_uploadqueue_progress_close).performClick();
			if (retry) {
				// The retry has worked once the placeholder is replaced and the bar shows an
				// image.
				waitUntil("retried", new Callable<Boolean>() {
					public Boolean call() {
						return firstAction().getStringForKey("localnew").length() == 0
								&& ((ImageView) bar.findViewById(R.id.main_uploadqueue_image)).getDrawable() != null;
					}
				});
				assertEquals(View.VISIBLE, bar.getVisibility());
				assertEquals(View.INVISIBLE, bar.findViewById(R.id.main_uploadqueue_alert).getVisibility());
			}
			waitUntil("bar hidden", new Callable<Boolean>() {
				public Boolean call() {
					later(100); // the hiding is delayed by 500 ms after the success, which comes back from a background parse
					return bar.getVisibility() == View.GONE;
				}
			});
		}
		// The newest post on the server is the retried one, so the closed post was never stored.
		assertEquals("[{\"c\":\"重试这条\"}]", listed().get("content").toString());
	}

	@Test
	public void postCameraPhoto() throws Exception {
		signIn("dawei", "pass1234");
		compose(R.id.home_button_photo);
		// Choosing take-photo starts the camera for a result rather than opening the gallery.
		sheet(R.string.action_sheet_take_photo);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Writes a JPEG to the EXTRA_OUTPUT path, as the camera would.
		photo(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The result carries no data intent, so the app has to use the file at the uri it passed.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		idle();
		send();
		awaitPosted(1);
		// The regex accepts width and height in either key order.
		assertTrue(ugc().get("pics").toString().matches(".*(\"width\":640.*\"height\":480|\"height\":480.*\"width\":640).*"));
	}

	@Test
	public void galleryPickerPostsUpToFivePhotos() throws Exception {
		// Six Camera photos, one more than a post may hold.
		for (int i = 0; i < 6; i++)
			galleryPhoto("Camera", "c" + i + ".jpg", 100 + i);
		galleryPhoto("Screenshots", "s.jpg", 50);
		signIn("xiaomei", "pass1234");
		compose(R.id.home_button_photo);
		sheet(R.string.action_sheet_use_exist);
		String rows = texts(top());
		assertTrue(rows.contains("Screenshots (1)") && rows.contains("Camera (6)"));
		// The bucket list's order is not assumed; the row is whichever name appears first in the
		// text.
		GridView grid = bucket(rows.indexOf("Camera") < rows.indexOf("Screenshots") ? 0 : 1, 6);
		// The first five taps select; the sixth is refused with the max-photos toast.
		for (int i = 0; i < 6; i++)
			grid.performItemClick(grid.getChildAt(i), i, i);
		assertEquals(activity.getString(R.string.ugcpub_sel_photo_max), ShadowToast.getTextOfLatestToast());
		// Tapping photo 0 clears it and tapping photo 5 then selects it, so five stay selected.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		grid.performItemClick(grid.getChildAt(5), 5, 5);
		click(R.id.bar_button_right);
		send();
		awaitPosted(5);
		assertEquals(5L, ugc().get("pics_total"));
		// The last multiphoto request carried its file as raw bytes.
		assertTrue(api.lastParams("/action/multiphoto.json").get("ufile") instanceof byte[]);
	}

	@Test
	public void recordAudioAndPost() throws Exception {
		signIn("xiaomei", "pass1234");
		compose(R.id.home_button_audio);
		final View confirm = top().findViewById(R.id.home_ugc_button_record_confirm);
		// The first tap starts recording and, after 1.2 s of real time, the second stops it.
		click(R.id.home_ugc_button_record_play);
		Thread.sleep(1200);
		click(R.id.home_ugc_button_record_play);
		waitUntil("take recorded", new Callable<Boolean>() {
			public Boolean call() {
				return confirm.isEnabled();
			}
		});
		// Overwrites each recorded cache file with an AMR header.
		for (File f : activity.getCacheDir().listFiles())
			if (f.getName().startsWith("record")) {
				FileOutputStream mic = new FileOutputStream(f);
				mic.write("#!AMR\n".getBytes());
				mic.close();
			}
		click(R.id.home_ugc_button_record_play); // plays back
		Thread.sleep(300);
		click(R.id.home_ugc_button_record_play);
		confirm.performClick();
		idle();
		// Keeps the duration the screen showed, to compare with what the server stored.
		String shown = ((TextView) top().findViewById(R.id.audio_play_view_time)).getText().toString();
		tick().performClick();
		awaitPosted(0);
		JSONObject sound = (JSONObject) ugc().get("sound");
		// The shown text is the duration in whole seconds plus a quote mark. A play_time of 1234
		// ms shows as 1".
		assertEquals(shown, (Long) sound.get("play_time") / 1000 + "\"");
		assertTrue((Long) sound.get("play_time") >= 300 && sound.get("url_mp3").toString().endsWith(".amr"));
	}

	@Test
	public void pickNearbyPlace() throws Exception {
		// Sets the location so the place request carries these coordinates.
		LocationClient.setLocation(new BDLocation(31.24, 121.5));
		signIn("xiaomei", "pass1234");
		compose(R.id.home_button_note);
		type(R.id.home_text_note, "去公园玩");
		click(R.id.home_ugc_icon_location);
		final ListView places = list(top());
		waitUntil("places", new Callable<Boolean>() {
			public Boolean call() {
				return texts(places).contains("人民公园");
			}
		});
		assertEquals("31.24", api.lastParams("/lbs/getpois.json").get("lat"));
		assertEquals("121.5", api.lastParams("/lbs/getpois.json").get("lon"));
		// The search runs inside the same list view as the nearby places.
		type(R.id.tv_search, "公园");
		click(R.id.btn_search);
		// The search is done once a place only in the nearby list has gone.
		waitUntil("search", new Callable<Boolean>() {
			public Boolean call() {
				return !texts(places).contains("亲子乐园");
			}
		});
		places.performItemClick(places.getChildAt(0), 0, 0);
		idle();
		// The location icon shows as selected once a place is picked.
		assertTrue(top().findViewById(R.id.home_ugc_icon_location).isSelected());
		tick().performClick();
		awaitPosted(0);
		assertEquals("P1001", api.lastParams("/action/add.json").get("poiid"));
		assertEquals("人民公园", ((JSONObject) listed().get("location")).get("name"));
		// its detail, as a tap on its leaf opens it: the place mark, then the place's name
		KBBaseData data = (KBBaseData) KXDataManager.getInstance().getDataForCategory("KBActionData");
		KBUgcDetailFragment.show(activity, KBUgcDetailFragment.FromType.from_home_action_list, data.getKXJsonObject().getJsonForKey("list").getJsonForIndex(0));
		waitUntil("place in detail", new Callable<Boolean>() {
			public Boolean call() {
				later(50);
				TextView des = (TextView) top().findViewById(R.id.tv_ugc_detail_des);
				// The object replacement character stands where the place mark's span sits,
				// followed by a space and the name.
				return des != null && des.getText().toString().equals("\uFFFC 人民公园");
			}
		});
	}

	@Test
	public void makeGrowthAlbum() throws Exception {
		// One gallery photo, so each pickFirst call opens a bucket holding exactly one photo.
		galleryPhoto("Camera", "a.jpg", 1);
		signIn("xiaomei", "pass1234");
		compose(R.id.home_button_album);
		// Templates load from the server, so the first preview appears later.
		waitUntil("templates", new Callable<Boolean>() {
			public Boolean call() {
				return top().findViewById(R.id.album_template_item_preview1) != null;
			}
		});
		click(R.id.album_template_item_preview1);
		waitUntil("cover editor", new Callable<Boolean>() {
			public Boolean call() {
				return top().findViewById(R.id.cover_edit_view) != null;
			}
		});
		assertEquals("101", api.lastParams("/album/frameslist.json").get("templateid"));
		final KXAlbumCoverEditView cover = (KXAlbumCoverEditView) top().findViewById(R.id.cover_edit_view);
		// A tap inside the cover's photo slot opens the gallery picker.
		tap(cover, 90, 90);
		pickFirst();
		waitUntil("cover photo", new Callable<Boolean>() {
			public Boolean call() {
				return cover.isReady();
			}
		});
		click(R.id.next_button);
		final KXAlbumEditView page = (KXAlbumEditView) top().findViewById(R.id.edit_view);
		// A tap inside the page's photo slot opens the picker again for that page.
		tap(page, 85, 105);
		pickFirst();
		waitUntil("page photo", new Callable<Boolean>() {
			public Boolean call() {
				return page.getPhotos().getLast().isSetted;
			}
		});
		click(R.id.bar_button_right);
		send();
		// Two pictures are expected: the cover and the one page.
		awaitPosted(2);
		assertEquals("5", listed().get("type"));
		assertEquals("101", listed().get("template_id"));
	}

	@Test
	public void videoPostFromCustomEvent() throws Exception {
		signIn("xiaomei", "pass1234");
		HashMap<String, Object> row = new HashMap<String, Object>();
		// A custom-event row of ugc_type "2" with id 77, a set time and milestone 4.
		row.put("action", JSONValue.parse("{\"uid\":\"39001\",\"type\":\"1000\",\"ugc_type\":\"2\",\"id\":\"77\","
				+ "\"set_ctime\":\"2013-06-01\",\"milestone\":{\"id\":4}}"));
		KBLeafCustom leaf = new KBLeafCustom(activity);
		leaf.setLayout(new KBLeafView.TreeLayout());
		leaf.setData(KXJson.createJson(row));
		KBHomeMan.getInstance().onLeafClick(leaf); // what a tap on the tree's custom leaf calls
		idle();
		type(R.id.home_text_note, "学走路");
		tick().performClick();
		awaitPosted(0);
		// The last add request, which the post made after the tick.
		Map<String, Object> sent = api.lastParams("/action/add.json");
		assertEquals("2", sent.get("type"));
		assertEquals("77", sent.get("boot_id"));
		assertEquals(null, sent.get("ufile"));
		JSONObject content = (JSONObject) JSONValue.parse((String) sent.get("content"));
		// Compares whole days. The set time parsed in milliseconds is divided by 86400000, and the
		// sent ctime in seconds by 86400.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2013-06-01").getTime() / 86400000L,
				Long.parseLong((String) content.get("ctime")) / 86400);
		// The milestone id comes from the leaf's row.
		assertEquals(4L, content.get("milestone"));
		assertEquals("2", listed().get("type"));
	}
}
