// Stand-in for the app's API server (http://api.baby.portal001.example/), its web pages under
// http://baby.portal001.example/wapapi/ and its picture host. The app reaches it through the JVM's
// http.proxyHost/http.proxyPort settings, so every request arrives here with an absolute URI.
// All state is kept in memory, seeded from /standin/api/seed.json; replies use the envelope
// {"result":{"ret":0,"data":…,"notify":{…}}} (ret != 0 with "error" on failure).
package standin.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the whole back end in memory and serves it over one HttpServer. serve runs each handler
 * under this object's monitor, so the maps and counters below are read and changed one request at
 * a time. dispatch offers a request to each Part first and then to the built-in endpoints.
 */
@SuppressWarnings("unchecked")
public class ApiServer {

	/**
	 * Prefix of every picture URL the server hands out (uploads and badge icons); image() later
	 * serves these by path alone.
	 */
	public static final String IMAGE_HOST = "http://img.baby.portal001.example";

	static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * ret values in error envelopes. dispatch sends RET_TOKEN_INVALID when neither token maps to a
	 * uid. login sends RET_LOGIN_FAILED and, after three misses, RET_NEED_CAPTCHA. checkCaptcha
	 * sends RET_CAPTCHA_WRONG. RET_NOT_FOUND covers unknown paths (with HTTP 404) and unknown
	 * babies or users.
	 */
	static final int RET_TOKEN_INVALID = 100015;
	static final int RET_BAD_ARGS = 100002;
	static final int RET_LOGIN_FAILED = 200301;
	static final int RET_NEED_CAPTCHA = 200302;
	static final int RET_CAPTCHA_WRONG = 200303;
	static final int RET_NOT_FOUND = 200404;
	/**
	 * Push switches: newUser turns each on, setPush accepts only these names, and userConfig
	 * counts how many are "1".
	 */
	static final String[] PUSH_KEYS = {"action", "request", "notice", "comment", "message"};

	/**
	 * Set by start and released by stop; the executor runs the exchange handlers.
	 */
	HttpServer server;
	ExecutorService executor;
	/**
	 * Source of token suffixes and captcha digits.
	 */
	final Random random = new Random();

	/** username → {username, password, uid, fails} */
	final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
	/** "qq:<id>" / "sina:<id>" → uid */
	final Map<String, String> platAccounts = new LinkedHashMap<String, String>();
	/**
	 * uid → user record (nick_name, score, badge, babys, friends, push, bind, notify, reward, …);
	 * handlers change these records in place.
	 */
	final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	/**
	 * Keyed by each baby record's own "uid" field, which is the baby id that users' "babys" arrays
	 * hold.
	 */
	final Map<String, JSONObject> babys = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> badges = new LinkedHashMap<String, JSONObject>();
	/**
	 * Stored in seed order; actionsOf builds sorted copies.
	 */
	final List<JSONObject> actions = new ArrayList<JSONObject>();
	/**
	 * Served as is by config/all.json; actionJson looks up its "milestone" array.
	 */
	JSONObject config;
	/** The seed as read (parts take their own keys from it). */
	JSONObject seed;
	/** token → uid */
	final Map<String, String> tokens = new LinkedHashMap<String, String>();
	/** rcode → captcha digits */
	final Map<String, String> captchas = new LinkedHashMap<String, String>();
	/**
	 * Overwritten by every captcha image, whatever its rcode; null until the first one.
	 */
	String lastCaptcha;
	final List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();
	/** {type: friend|family, from, to, time} */
	final List<Map<String, Object>> requests = new ArrayList<Map<String, Object>>();
	/** Notices (cate 1) and comments (cate 2) for news/list.json: {news_id, cate, to, from, type, action_type,
	 *  content, description, ctime, action_id, detail, pic, read}; add with addNews. */
	final List<JSONObject> news = new ArrayList<JSONObject>();
	/**
	 * Next news_id; addNews assigns it to every entry, seeded ones included.
	 */
	long nextNews = 70001;
	/** picture path → bytes (uploads) */
	final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
	/**
	 * path → parameters of the most recent request to it; a later request to the same path
	 * replaces them.
	 */
	final Map<String, Map<String, Object>> received = new LinkedHashMap<String, Map<String, Object>>();
	/**
	 * Counters for new user ids, baby ids and upload file names; each is used once and then
	 * incremented.
	 */
	int nextUid = 10100;
	int nextBaby = 20100;
	int nextImage = 1;
	long lastRequestAt;
	/**
	 * Starts at the startup time in seconds and grows by one per addNews and per addRequest call;
	 * notify sends it as a string.
	 */
	long latestId = System.currentTimeMillis() / 1000;

	/**
	 * Builds every store from the seed. Each seed account yields a user, a login record with zero
	 * fails and a ready token. Any missing seed array or wrong type fails the constructor with the
	 * RuntimeException below.
	 */
	public ApiServer() {
		try {
			InputStreamReader in = new InputStreamReader(ApiServer.class.getResourceAsStream("/standin/api/seed.json"), UTF8);
			seed = (JSONObject) new JSONParser().parse(in);
			in.close();
			for (Object o : (JSONArray) seed.get("accounts")) {
				JSONObject a = (JSONObject) o;
				JSONObject user = (JSONObject) a.get("user");
				String uid = (String) user.get("uid");
				users.put(uid, user);
				accounts.put((String) a.get("username"), obj("username", a.get("username"), "password", a.get("password"), "uid", uid, "fails", 0));
				tokens.put((String) a.get("token"), uid);
			}
			for (Object o : (JSONArray) seed.get("babys"))
				babys.put((String) ((JSONObject) o).get("uid"), (JSONObject) o);
			for (Object o : (JSONArray) seed.get("badges"))
				badges.put((String) ((JSONObject) o).get("id"), (JSONObject) o);
			for (Object o : (JSONArray) seed.get("actions"))
				actions.add((JSONObject) o);
			config = (JSONObject) seed.get("config");
			for (Object o : (JSONArray) seed.get("news"))
				addNews((JSONObject) o);
		} catch (Exception e) {
			throw new RuntimeException("cannot read /standin/api/seed.json", e);
		}
	}

	/** Starts on 127.0.0.1:port (0 = a free port) and returns the port. */
	public int start(int port) throws IOException {
		// Binds to the loopback address only; a backlog of 0 lets the system choose.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		// A cached pool gives each exchange its own thread, so an exchange that waits does not
		// hold up the others.
		server.setExecutor(executor = Executors.newCachedThreadPool()); // the chat long poll waits without blocking others
		server.start();
		return server.getAddress().getPort();
	}

	/**
	 * Stops at once and interrupts the pool's threads. Because server is cleared, a second call
	 * skips server.stop.
	 */
	public void stop() {
		if (server != null)
			server.stop(0);
		if (executor != null)
			executor.shutdownNow();
		server = null;
	}

	public static void main(String[] args) throws IOException {
		// The first argument, when given, is the port; otherwise 8080.
		int port = new ApiServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("API stand-in on 127.0.0.1:" + port);
	}

	// ---- what a test can read back ----

	/** The digits of the captcha image served last. */
	public synchronized String lastCaptcha() {
		return lastCaptcha;
	}

	/** Stored feedback: {uid, content, time}. */
	public synchronized List<Map<String, Object>> feedback() {
		// A new list, but its entries are the live maps that the handlers keep.
		return new ArrayList<Map<String, Object>>(feedback);
	}

	/** Pending friend/family requests: {type, from, to, time}. */
	public synchronized List<Map<String, Object>> requests() {
		return new ArrayList<Map<String, Object>>(requests);
	}

	/** The stored user record (nick_name, logo, push, push_token, checkin_date, …). */
	public synchronized Map<String, Object> user(String uid) {
		// The live record, not a copy: a change made through it shows in later replies.
		return users.get(uid);
	}

	public synchronized Map<String, Object> baby(String babyId) {
		return babys.get(babyId);
	}

	/** Stored private messages: {news_id, from, to, ctime, text, seq, received (1 once acknowledged)}. */
	public synchronized List<Map<String, Object>> messages() {
		return new ArrayList<Map<String, Object>>((List) chat.messages);
	}

	/** A stored forum topic: {topic_id, sect_id, sender, title, content, anonymous, topic_type, is_top, recommend, sink,
	 * deleted, pics, replies: [{reply_id, sender, content, anonymous, pics, online_type, to_reply_id}], reports}. */
	public synchronized Map<String, Object> forumTopic(String topicId) {
		return forum.findTopic(topicId);
	}

	/** Lottery draws, oldest first: {rid, uid, lid, name, type, ctime}; a deleted record is gone. */
	public synchronized List<Map<String, Object>> lotteryDraws() {
		return new ArrayList<Map<String, Object>>((List) baoku.draws(this));
	}

	/** Parameters of the last request to a path (e.g. "/user/activate.json"); a file is its byte[]. */
	public synchronized Map<String, Object> lastParams(String path) {
		// Null when the path has not been requested yet.
		return received.get(path);
	}

	/** When the last request came in (ms). */
	public synchronized long lastRequestAt() {
		return lastRequestAt;
	}

	// ---- plumbing ----

	static class Reply {
		/**
		 * Defaults for a JSON reply; only redirect sets location.
		 */
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		String location;
	}

	/**
	 * Parsing happens outside the lock. Recording the parameters, stamping the time and running
	 * the handler all happen under it, so every handler sees consistent stores. Any exception,
	 * from parsing or from a handler, becomes HTTP 500 with a ret-500 error envelope.
	 */
	void serve(HttpExchange ex) throws IOException {
		Reply out;
		try {
			Request r = Request.parse(ex);
			synchronized (this) {
				received.put(r.path, r.params);
				lastRequestAt = System.currentTimeMillis();
				out = dispatch(r);
			}
		} catch (Exception e) {
			out = json(error(500, "服务器内部错误: " + e));
			out.status = 500;
		}
		if (out.location != null)
			ex.getResponseHeaders().set("Location", out.location);
		ex.getResponseHeaders().set("Content-Type", out.type);
		// For a zero-length body, -1 tells HttpExchange that no body follows.
		ex.sendResponseHeaders(out.status, out.body.length == 0 ? -1 : out.body.length);
		OutputStream os = ex.getResponseBody();
		os.write(out.body);
		os.close();
	}

	/** The endpoints of one area of the app, kept in a file of their own; null when a path isn't theirs. */
	interface Part {
		/**
		 * uid is the caller resolved from its tokens and may be null, so a part checks sign-in
		 * itself.
		 */
		Reply dispatch(ApiServer s, Request r, String uid);
	}

	/**
	 * Kept as fields because the read-back methods and notify call into them directly.
	 */
	final ChatPart chat = new ChatPart();
	final DetailPart detail = new DetailPart();
	final ForumPart forum = new ForumPart();
	final BaokuPart baoku = new BaokuPart();
	/**
	 * Order matters: the first non-null reply wins. Because parts run before every built-in path,
	 * a part can take over any path.
	 */
	final Part[] parts = {new PostsPart(), detail, new FriendsPart(), chat, forum,
			baoku};

	/**
	 * After the parts, the public paths (sign-in, captcha, platform login, web pages, config,
	 * images) run without a token. Next, other paths that are not .json and not under /friend/ or
	 * /plat/ get an HTML 404. Only then is a token required. For example, /user/x.json with no
	 * valid token gets RET_TOKEN_INVALID with HTTP 200; with a valid token it gets RET_NOT_FOUND
	 * with HTTP 404.
	 */
	Reply dispatch(Request r) {
		String p = r.path;
		for (Part part : parts) {
			Reply out = part.dispatch(this, r, uidOf(r));
			if (out != null)
				return out;
		}
		if (p.equals("/oauth2/access_token.json")) return login(r);
		if (p.equals("/limit/captchaimg.json")) return captchaImage(r);
		if (p.equals("/limit/checkcaptcha.json")) return checkCaptcha(r);
		if (p.equals("/plat/qqlogin")) return platLogin(r, "qq");
		if (p.equals("/plat/sinalogin")) return platLogin(r, "sina");
		if (p.equals("/wapapi/reg/reg.php")) return registerPage(r);
		if (p.equals("/wapapi/reg/forget_password.php")) return forgetPage(r);
		if (p.equals("/wapapi/help/index.php")) return helpPage();
		// Carries notify only when the request holds a valid token.
		if (p.equals("/config/all.json")) return json(result(uidOf(r), config));
		// Matches only lower-case extensions at the end of the path.
		if (p.matches(".*\\.(png|jpg|jpeg|gif)$")) return image(p);

		String uid = uidOf(r);
		// The /friend/get_whoinvitedme and set_whoinvitedme paths have no .json suffix, so these
		// prefixes must pass this check.
		if (!p.endsWith(".json") && !p.startsWith("/friend/") && !p.startsWith("/plat/")) {
			Reply out = html("<p>页面不存在</p>");
			out.status = 404;
			return out;
		}
		if (uid == null)
			return json(error(RET_TOKEN_INVALID, "登录已过期，请重新登录"));
		if (p.equals("/user/logout.json")) return logout(r, uid);
		if (p.equals("/user/activate.json")) return activate(r, uid);
		if (p.equals("/user/info.json")) return json(result(uid, userPackage(uid)));
		if (p.equals("/user/polling.json")) return json(result(uid, new JSONObject()));
		if (p.equals("/config/user.json")) return userConfig(uid);
		if (p.equals("/user/setuserpushconf.json")) return setPush(r, uid);
		if (p.equals("/user/feedback.json")) return feedback(r, uid);
		if (p.equals("/user/setinfo.json")) return setInfo(r, uid);
		if (p.equals("/user/addbaby.json")) return addBaby(r, uid);
		if (p.equals("/user/updatebaby.json")) return updateBaby(r, uid);
		if (p.equals("/user/checkin.json")) return checkin(uid);
		if (p.equals("/user/profile.json")) return profile(r, uid);
		if (p.equals("/user/earning.json")) return earning(r, uid);
		if (p.equals("/action/list.json")) return actionList(r, uid);
		if (p.equals("/friend/request.json")) return friendRequest(r, uid);
		if (p.equals("/friend/deletefriend.json")) return deleteFriend(r, uid);
		if (p.equals("/friend/removefamily.json")) return removeFamily(r, uid);
		if (p.equals("/friend/becomefamily.json")) return becomeFamily(r, uid);
		if (p.equals("/friend/cancelfamilyrequest.json")) return cancelFamily(r, uid);
		if (p.equals("/friend/get_whoinvitedme")) return getInvited(uid);
		if (p.equals("/friend/set_whoinvitedme")) return setInvited(r, uid);
		Reply out = json(error(RET_NOT_FOUND, "接口不存在: " + p));
		out.status = 404;
		return out;
	}

	String uidOf(Request r) {
		// access_token is tried first; kid_access_token is used only when the first does not map
		// to a user.
		String uid = tokens.get(r.get("access_token"));
		return uid != null ? uid : tokens.get(r.get("kid_access_token"));
	}

	/**
	 * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on the
	 * last key.
	 */
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put(kv[i], kv[i + 1]);
		return o;
	}

	/**
	 * notify both reports counts and clears the user's pending rewards, so each reward reaches the
	 * client once, in the next signed-in reply.
	 */
	JSONObject result(String uid, Object data) {
		JSONObject res = obj("ret", 0, "data", data);
		if (uid != null)
			res.put("notify", notify(uid));
		return res;
	}

	/** One page of all by start/num (20 rows when num is not given), with has_more beside data. */
	JSONObject page(Request r, String uid, List<?> all) {
		int start = Math.max(0, num(r.get("start")));
		int n = r.get("num").length() > 0 ? num(r.get("num")) : 20;
		JSONArray list = new JSONArray();
		for (int i = start; i < Math.min(all.size(), start + n); i++)
			list.add(all.get(i));
		JSONObject res = result(uid, list);
		res.put("has_more", start + n < all.size() ? 1 : 0);
		return res;
	}

	static JSONObject error(int ret, String msg) {
		return obj("ret", ret, "error", msg);
	}

	/**
	 * Wraps the envelope in the top-level "result" object that the client reads.
	 */
	static Reply json(JSONObject result) {
		return body(obj("result", result));
	}

	/**
	 * Used directly when fields must sit beside "result", as in login.
	 */
	static Reply body(JSONObject body) {
		Reply out = new Reply();
		out.body = body.toJSONString().getBytes(UTF8);
		return out;
	}

	/**
	 * Inserts content unchanged; callers escape user text with esc first.
	 */
	static Reply html(String content) {
		Reply out = new Reply();
		out.type = "text/html; charset=utf-8";
		out.body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>开心宝宝</title>"
				+ "<meta name=\"viewport\" content=\"width=device-width\"></head><body>" + content + "</body></html>").getBytes(UTF8);
		return out;
	}

	static Reply redirect(String location) {
		Reply out = html("<a href=\"" + location + "\">继续</a>");
		out.status = 302;
		out.location = location;
		return out;
	}

	/**
	 * An upload is returned with the bytes stored under its path. Any other picture path gets a
	 * 16-pixel PNG whose colour depends on the path's hash, so the same path always gives the same
	 * square.
	 */
	Reply image(String path) {
		Reply out = new Reply();
		out.type = path.endsWith(".png") ? "image/png" : "image/jpeg";
		out.body = images.get(path);
		if (out.body == null) {
			out.type = "image/png";
			out.body = Png.square(16, 0x80C0FF ^ (path.hashCode() & 0x3F3F3F));
		}
		return out;
	}

	/**
	 * Returns null when the named file is missing or empty. Otherwise the bytes are stored under a
	 * fresh numbered path, for example /f/up3.png for the third upload of a .png; any other file
	 * name gets .jpg.
	 */
	String saveUpload(Request r, String name) {
		byte[] data = r.file(name);
		if (data == null || data.length == 0)
			return null;
		String fileName = r.fileNames.get(name);
		String path = "/f/up" + (nextImage++) + (fileName != null && fileName.endsWith(".png") ? ".png" : ".jpg");
		images.put(path, data);
		return IMAGE_HOST + path;
	}

	// ---- views of the stored data ----

	static String today() {
		// In the JVM's default time zone; used for check-in days, new babies' default birthday and
		// invitation times.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * Numbers are truncated and strings are trimmed and parsed. Anything else becomes 0: null (as
	 * "null"), "12.5" and "abc" all give 0.
	 */
	static int num(Object o) {
		try {
			return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The uid must be in users; otherwise reading from the null record throws.
	 */
	JSONObject brief(String uid) {
		JSONObject u = users.get(uid);
		return obj("uid", uid, "nick_name", u.get("nick_name"), "logo", u.get("logo"), "gender", u.get("gender"));
	}

	/**
	 * todayChecked is 1 when checkin_date equals today. Each of the user's badge ids is expanded
	 * and marked owned, so the record must have a "badge" array.
	 */
	JSONObject userJson(String uid) {
		JSONObject u = users.get(uid);
		JSONObject out = brief(uid);
		out.put("todayChecked", today().equals(u.get("checkin_date")) ? 1 : 0);
		out.put("score", obj("score", num(u.get("score"))));
		JSONArray badge = new JSONArray();
		for (Object id : (JSONArray) u.get("badge"))
			badge.add(badgeJson((String) id, true));
		out.put("badge", badge);
		return out;
	}

	/**
	 * Copies the seed badge and adds icon URLs derived from its id, so the stored badge stays
	 * unchanged.
	 */
	JSONObject badgeJson(String id, boolean owned) {
		JSONObject b = new JSONObject();
		b.putAll(badges.get(id));
		String base = IMAGE_HOST + "/f/badge" + id;
		b.put("icon", base + ".png");
		b.put("icon_big", base + "_big.png");
		b.put("icon_big_gray", base + "_big_gray.png");
		b.put("icon_super", base + "_super.png");
		b.put("icon_super_gray", base + "_super_gray.png");
		b.put("flag", owned ? "1" : "0");
		return b;
	}

	/**
	 * A copy of the stored baby, plus age_str worked out at call time.
	 */
	JSONObject babyJson(String id) {
		JSONObject b = new JSONObject();
		b.putAll(babys.get(id));
		b.put("age_str", age((String) b.get("birthday")));
		return b;
	}

	/** "1岁3个月", "5个月", "12天" from a "yyyy-M-d" birthday. */
	static String age(String birthday) {
		try {
			String[] p = birthday.split("-");
			int y = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]), d = Integer.parseInt(p[2]);
			Calendar now = Calendar.getInstance();
			int months = (now.get(Calendar.YEAR) - y) * 12 + now.get(Calendar.MONTH) + 1 - m - (now.get(Calendar.DAY_OF_MONTH) < d ? 1 : 0);
			if (months < 0)
				return "未出生";
			if (months == 0) {
				Calendar born = Calendar.getInstance();
				born.set(y, m - 1, d, 0, 0, 0);
				return ((now.getTimeInMillis() - born.getTimeInMillis()) / 86400000L) + "天";
			}
			if (months < 12)
				return months + "个月";
			return (months / 12) + "岁" + (months % 12 > 0 ? (months % 12) + "个月" : "");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The live array inside the user record; adding to it changes the user.
	 */
	JSONArray babyIds(String uid) {
		return (JSONArray) users.get(uid).get("babys");
	}

	/** Family = users who share a baby. */
	boolean isFamily(String a, String b) {
		if (a.equals(b))
			return false;
		for (Object id : babyIds(a))
			if (babyIds(b).contains(id))
				return true;
		return false;
	}

	boolean isFriend(String a, String b) {
		JSONArray f = (JSONArray) users.get(a).get("friends");
		// Family counts as friends; the "friends" array may be absent.
		return isFamily(a, b) || (f != null && f.contains(b));
	}

	/**
	 * Scans every user, so it grows with the number of users.
	 */
	JSONArray parents(String uid) {
		JSONArray out = new JSONArray();
		for (String other : users.keySet())
			if (isFamily(uid, other))
				out.add(brief(other));
		return out;
	}

	JSONArray babysJson(String uid) {
		JSONArray out = new JSONArray();
		for (Object id : babyIds(uid))
			out.add(babyJson((String) id));
		return out;
	}

	/**
	 * A null to matches any recipient; the oldest matching request is returned.
	 */
	Map<String, Object> findRequest(String type, String from, String to) {
		for (Map<String, Object> q : requests)
			if (q.get("type").equals(type) && q.get("from").equals(from) && (to == null || q.get("to").equals(to)))
				return q;
		return null;
	}

	/** user/info.json data: user, babys, parents, bindlist, and mateinfo while a family invite is pending. */
	JSONObject userPackage(String uid) {
		JSONObject out = obj("user", userJson(uid), "babys", babysJson(uid), "parents", parents(uid),
				"bindlist", FriendsPart.bindlist(this, uid));
		// A family invite this user sent and is still waiting on; its recipient is shown as
		// mateinfo.
		Map<String, Object> mate = findRequest("family", uid, null);
		if (mate != null)
			out.put("mateinfo", brief((String) mate.get("to")));
		return out;
	}

	/**
	 * request counts pending requests of both kinds addressed to uid. Each other key is the count
	 * stored on the user plus chat's unread count for that key, and total adds them all. Example:
	 * two requests, notice 1, message 3 and nothing unread in chat gives total 6. Rewards are
	 * returned once and then cleared.
	 */
	JSONObject notify(String uid) {
		JSONObject u = users.get(uid);
		int request = 0;
		for (Map<String, Object> q : requests)
			if (q.get("to").equals(uid))
				request++;
		JSONObject counts = u.get("notify") instanceof JSONObject ? (JSONObject) u.get("notify") : new JSONObject();
		JSONObject n = obj("request", request, "latestid", String.valueOf(latestId));
		int total = request;
		for (String k : new String[] {"notice", "comment", "message", "baike_unread", "event_unread", "guest_unread"}) {
			n.put(k, num(counts.get(k)) + chat.unread(this, uid, k));
			total += num(n.get(k));
		}
		n.put("total", total);
		JSONArray reward = u.get("reward") instanceof JSONArray ? (JSONArray) u.get("reward") : new JSONArray();
		n.put("reward", reward);
		u.put("reward", new JSONArray());
		return n;
	}

	/** Stores a notice (cate 1) or comment (cate 2) for o.to from o.from; it shows as unread until listed. */
	void addNews(JSONObject o) {
		// Always replaces any news_id already present. ctime defaults to now, in seconds.
		o.put("news_id", String.valueOf(nextNews++));
		if (o.get("ctime") == null)
			o.put("ctime", System.currentTimeMillis() / 1000);
		news.add(o);
		latestId++;
	}

	/**
	 * Adds to the score at once and queues the reward for the next notify.
	 */
	void reward(String uid, int score, String name) {
		JSONObject u = users.get(uid);
		u.put("score", num(u.get("score")) + score);
		JSONArray reward = u.get("reward") instanceof JSONArray ? (JSONArray) u.get("reward") : new JSONArray();
		reward.add(obj("score", score, "sname", name));
		u.put("reward", reward);
	}

	/**
	 * ctime must be stored as a number. Stored content that parses to a JSON array is sent as is.
	 * Anything else, such as plain text or unparseable JSON, is wrapped as [{"c": text}].
	 */
	JSONObject actionJson(JSONObject a) {
		JSONObject out = new JSONObject();
		out.putAll(a);
		long ctime = ((Number) a.get("ctime")).longValue();
		out.put("ctime", String.valueOf(ctime));
		out.put("ctime_str", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ctime * 1000L)));
		out.put("sender_info", brief((String) a.get("sender_uid")));
		if (babys.containsKey(a.get("bao_id")))
			((JSONObject) out.get("sender_info")).put("baby", babyJson((String) a.get("bao_id")));
		Object content = a.get("content") == null ? "" : JSONValue.parse(a.get("content").toString());
		if (!(content instanceof JSONArray)) {
			content = new JSONArray();
			((JSONArray) content).add(obj("c", a.get("content") == null ? "" : a.get("content").toString()));
		}
		out.put("content", content);
		if (a.get("location") instanceof JSONObject) { // the place's name, shown after the location mark
			JSONArray place = new JSONArray();
			place.add(obj("c", ((JSONObject) a.get("location")).get("name")));
			out.put("description", place);
		}
		JSONObject milestone = new JSONObject();
		// The last config milestone with a matching id wins; a missing milestone counts as 0.
		for (Object m : (JSONArray) config.get("milestone"))
			if (num(((JSONObject) m).get("id")) == num(a.get("milestone")))
				milestone = (JSONObject) m;
		out.put("milestone", milestone);
		String custom = a.get("custom_milestone") == null ? "" : a.get("custom_milestone").toString();
		out.put("custom_milestone", custom);
		out.put("is_custom_milestone", custom.length() > 0 ? "1" : "0");
		out.put("like_num", String.valueOf(num(a.get("like_num"))));
		out.put("comment_num", String.valueOf(num(a.get("comment_num"))));
		return obj("action", out);
	}

	/** Actions of a baby (or, with no baby, of a user), newest first. */
	List<JSONObject> actionsOf(String babyId, String uid) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject a : actions)
			if (babyId != null ? babyId.equals(a.get("bao_id")) : uid.equals(a.get("sender_uid")))
				out.add(a);
		Collections.sort(out, new Comparator<JSONObject>() {
			public int compare(JSONObject x, JSONObject y) {
				return Long.compare(((Number) y.get("ctime")).longValue(), ((Number) x.get("ctime")).longValue());
			}
		});
		return out;
	}

	String issueToken(String uid) {
		// The uid, then a random non-negative hex number. Tokens last until logout removes them.
		String token = uid + "_" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		tokens.put(token, uid);
		return token;
	}

	/** access_token, kid_access_token, has_baby, has_sent_ugc for a signed-in uid. */
	JSONObject tokenFields(String uid) {
		boolean sent = false;
		for (JSONObject a : actions)
			sent |= uid.equals(a.get("sender_uid"));
		// Issues two new tokens on every call; has_sent_ugc is 1 when any stored action was sent
		// by uid.
		return obj("access_token", issueToken(uid), "kid_access_token", issueToken(uid),
				"has_baby", babyIds(uid).isEmpty() ? "0" : "1", "has_sent_ugc", sent ? "1" : "0");
	}

	String newUser(String nick, int gender) {
		// Ids come from the counter starting at 10100. The record has no "friends" key until
		// something adds one.
		String uid = String.valueOf(nextUid++);
		JSONObject push = new JSONObject();
		for (String k : PUSH_KEYS)
			push.put(k, "1");
		users.put(uid, obj("uid", uid, "nick_name", nick, "gender", gender, "logo", "", "score", 0, "badge", new JSONArray(),
				"babys", new JSONArray(), "checkin_date", "", "push", push, "bind", new JSONArray()));
		return uid;
	}

	// ---- sign-in ----

	Reply login(Request r) {
		// Once an account has three failed attempts, even the right password gets RET_NEED_CAPTCHA
		// until checkCaptcha resets fails. An unknown username is never counted. On success the
		// tokens go beside "result", not inside it, and no notify is sent.
		if (!"client_auth".equals(r.get("x_auth_mode")))
			return json(error(RET_BAD_ARGS, "参数错误"));
		JSONObject account = accounts.get(r.get("o_auth_username"));
		if (account != null && num(account.get("fails")) >= 3)
			return json(error(RET_NEED_CAPTCHA, "请输入验证码"));
		if (account == null || !account.get("password").equals(r.get("o_auth_password"))) {
			if (account != null)
				account.put("fails", num(account.get("fails")) + 1);
			return json(error(RET_LOGIN_FAILED, "用户名或密码错误"));
		}
		account.put("fails", 0);
		String uid = (String) account.get("uid");
		JSONObject body = tokenFields(uid);
		body.put("result", obj("ret", 0, "data", obj("uid", uid)));
		return body(body);
	}

	Reply captchaImage(Request r) {
		// Four digits, zero-padded (7 gives "0007"). A new image for the same rcode replaces the
		// earlier code.
		String code = String.format("%04d", random.nextInt(10000));
		captchas.put(r.get("rcode"), code);
		lastCaptcha = code;
		Reply out = new Reply();
		out.type = "image/png";
		out.body = Png.digits(code);
		return out;
	}

	/**
	 * A correct answer removes the code, so it works only once; wrong answers leave it in place.
	 * On success the named account's fails go back to 0.
	 */
	Reply checkCaptcha(Request r) {
		String code = captchas.get(r.get("rcode"));
		if (code == null || !code.equals(r.get("captcha").trim()))
			return json(error(RET_CAPTCHA_WRONG, "验证码错误"));
		captchas.remove(r.get("rcode"));
		JSONObject account = accounts.get(r.get("account"));
		if (account != null)
			account.put("fails", 0);
		return json(result(null, new JSONObject()));
	}

	/**
	 * The first sign-in for a site and id creates a user named from a site prefix and the id's
	 * last four characters. For example, id 123456 gives a nickname ending in 3456. The platform
	 * token is stored again on every sign-in.
	 */
	Reply platLogin(Request r, String site) {
		String id = r.get("userID");
		if (id.length() == 0 || r.get("accessToken").length() == 0)
			return json(error(RET_BAD_ARGS, "授权信息不完整"));
		String uid = platAccounts.get(site + ":" + id);
		if (uid == null) {
			uid = newUser(("qq".equals(site) ? "QQ用户" : "微博用户") + id.substring(Math.max(0, id.length() - 4)), 0);
			platAccounts.put(site + ":" + id, uid);
			((JSONArray) users.get(uid).get("bind")).add(site);
		}
		users.get(uid).put(site + "_token", obj("accessToken", r.get("accessToken"), "expirationDate", r.get("expirationDate")));
		return json(result(null, tokenFields(uid)));
	}

	static String esc(String s) {
		// & must be replaced first; otherwise the & of the entities added later would be escaped
		// again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	static String appLink(JSONObject t) {
		try {
			// Hands the two tokens to the app through its own URL scheme; UTF-8 is always
			// supported, so the catch is not reached in practice.
			return "kaixinbaby://?access_token=" + URLEncoder.encode((String) t.get("access_token"), "UTF-8")
					+ "&kid_access_token=" + URLEncoder.encode((String) t.get("kid_access_token"), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * GET shows the form. POST needs a non-blank account and nickname and a password of at least
	 * six characters, and the account must be new. On success the new user is created and signed
	 * in through the app link. On failure the form returns with the message and the earlier
	 * values, but not the password.
	 */
	Reply registerPage(Request r) {
		String msg = "";
		if ("POST".equals(r.method)) {
			String name = r.get("username").trim(), pass = r.get("password"), nick = r.get("nick_name").trim();
			if (name.length() == 0 || pass.length() < 6 || nick.length() == 0)
				msg = "请填写账号、昵称和至少6位的密码";
			else if (accounts.containsKey(name))
				msg = "该账号已被注册";
			else {
				String uid = newUser(nick, num(r.get("gender")));
				accounts.put(name, obj("username", name, "password", pass, "uid", uid, "fails", 0));
				return redirect(appLink(tokenFields(uid)));
			}
		}
		return html("<h3>注册开心宝宝</h3><p class=\"error\">" + esc(msg) + "</p>"
				+ "<form method=\"post\" action=\"/wapapi/reg/reg.php\">"
				+ "<p>账号 <input name=\"username\" value=\"" + esc(r.get("username")) + "\"></p>"
				+ "<p>密码 <input type=\"password\" name=\"password\"></p>"
				+ "<p>昵称 <input name=\"nick_name\" value=\"" + esc(r.get("nick_name")) + "\"></p>"
				+ "<p>我是 <label><input type=\"radio\" name=\"gender\" value=\"1\" checked>妈妈</label>"
				+ " <label><input type=\"radio\" name=\"gender\" value=\"0\">爸爸</label></p>"
				+ "<p><input type=\"submit\" value=\"注册\"></p></form>");
	}

	/**
	 * Any existing account name is enough to set a new password. The fail count is reset and the
	 * user is signed in through the app link.
	 */
	Reply forgetPage(Request r) {
		String msg = "";
		if ("POST".equals(r.method)) {
			JSONObject account = accounts.get(r.get("username").trim());
			if (account == null)
				msg = "账号不存在";
			else if (r.get("password").length() < 6)
				msg = "新密码至少6位";
			else {
				account.put("password", r.get("password"));
				account.put("fails", 0);
				return redirect(appLink(tokenFields((String) account.get("uid"))));
			}
		}
		return html("<h3>找回密码</h3><p class=\"error\">" + esc(msg) + "</p>"
				+ "<form method=\"post\" action=\"/wapapi/reg/forget_password.php\">"
				+ "<p>账号 <input name=\"username\" value=\"" + esc(r.get("username")) + "\"></p>"
				+ "<p>新密码 <input type=\"password\" name=\"password\"></p>"
				+ "<p><input type=\"submit\" value=\"重设密码并登录\"></p></form>");
	}

	Reply helpPage() {
		return html("<h3>开心宝宝帮助</h3>"
				+ "<p>怎样记录宝宝的成长？点首页下方的加号，可以发文字、照片、语音和成长相册。</p>"
				+ "<p>怎样邀请家人？点首页大树上的月亮头像，通过搜索或社交网络邀请另一半。</p>"
				+ "<p>每天签到可以获得积分，积分可以兑换勋章。</p>");
	}

	// ---- session and settings ----

	Reply logout(Request r, String uid) {
		// Removes only the tokens this request sent. The push token is dropped only when the
		// request names the one stored.
		tokens.remove(r.get("access_token"));
		tokens.remove(r.get("kid_access_token"));
		JSONObject u = users.get(uid);
		if (r.get("token").length() > 0 && r.get("token").equals(u.get("push_token")))
			u.remove("push_token");
		return json(result(null, new JSONObject()));
	}

	Reply activate(Request r, String uid) {
		JSONObject u = users.get(uid);
		// Stores long and lat as the strings received.
		u.put("location", obj("long", r.get("long"), "lat", r.get("lat")));
		if (r.get("token").length() > 0)
			u.put("push_token", r.get("token"));
		u.put("last_active", System.currentTimeMillis() / 1000);
		return json(result(uid, new JSONObject()));
	}

	Reply userConfig(String uid) {
		JSONObject u = users.get(uid);
		JSONObject push = (JSONObject) u.get("push");
		int on = 0;
		for (String k : PUSH_KEYS)
			on += "1".equals(push.get(k)) ? 1 : 0;
		int bound = ((JSONArray) u.get("bind")).size();
		// unbind is 2 minus the number of bound sites; for example, bind ["qq"] gives bind 1,
		// unbind 1.
		JSONObject data = obj("push", push, "pushcount", on, "bindcount", obj("bind", bound, "unbind", 2 - bound));
		return json(result(uid, data));
	}

	/**
	 * Only switches sent as string parameters change. "1" or "true" turns one on; any other value
	 * turns it off. The reply is the stored map itself.
	 */
	Reply setPush(Request r, String uid) {
		JSONObject push = (JSONObject) users.get(uid).get("push");
		for (String k : PUSH_KEYS)
			if (r.params.get(k) instanceof String)
				push.put(k, "1".equals(r.get(k)) || "true".equals(r.get(k)) ? "1" : "0");
		return json(result(uid, push));
	}

	Reply feedback(Request r, String uid) {
		if (r.get("content").trim().length() == 0)
			return json(error(RET_BAD_ARGS, "请填写反馈内容"));
		Map<String, Object> f = new LinkedHashMap<String, Object>();
		f.put("uid", uid);
		f.put("content", r.get("content"));
		f.put("time", System.currentTimeMillis() / 1000);
		feedback.add(f);
		return json(result(uid, new JSONObject()));
	}

	Reply setInfo(Request r, String uid) {
		JSONObject u = users.get(uid);
		// A nickname sent blank is refused before any uploaded logo is saved; a nickname not sent
		// is left unchanged.
		if (r.params.containsKey("nick_name")) {
			if (r.get("nick_name").trim().length() == 0)
				return json(error(RET_BAD_ARGS, "昵称不能为空"));
			u.put("nick_name", r.get("nick_name").trim());
		}
		String logo = saveUpload(r, "ufile");
		if (logo != null)
			u.put("logo", logo);
		return json(result(uid, userJson(uid)));
	}

	/**
	 * Blank or missing fields keep their current values; gender goes through num, so non-numbers
	 * become 0.
	 */
	void fillBaby(Request r, JSONObject b) {
		if (r.get("name").trim().length() > 0)
			b.put("name", r.get("name").trim());
		if (r.get("birthday").length() > 0)
			b.put("birthday", r.get("birthday"));
		if (r.get("gender").length() > 0)
			b.put("gender", num(r.get("gender")));
		String logo = saveUpload(r, "ufile");
		if (logo != null)
			b.put("logo", logo);
	}

	/**
	 * The new baby starts with today as its birthday. Its id is added to the caller and to every
	 * user who already shares a baby with the caller, so that family shares the new baby too.
	 */
	Reply addBaby(Request r, String uid) {
		if (r.get("name").trim().length() == 0)
			return json(error(RET_BAD_ARGS, "请填写宝宝的名字"));
		String id = String.valueOf(nextBaby++);
		JSONObject b = obj("uid", id, "name", "", "gender", 0, "birthday", today(), "logo", "");
		fillBaby(r, b);
		babys.put(id, b);
		List<String> family = new ArrayList<String>();
		for (String other : users.keySet())
			if (isFamily(uid, other))
				family.add(other);
		babyIds(uid).add(id);
		for (String other : family)
			babyIds(other).add(id);
		return json(result(uid, babyJson(id)));
	}

	Reply updateBaby(Request r, String uid) {
		String id = r.get("bao_id");
		// Only a baby in the caller's own list can be changed.
		if (!babyIds(uid).contains(id))
			return json(error(RET_NOT_FOUND, "宝宝不存在"));
		fillBaby(r, babys.get(id));
		return json(result(uid, babyJson(id)));
	}

	/**
	 * One check-in per calendar day by the today string. The first gives 5 points through reward;
	 * a repeat gives 0 and the current total.
	 */
	Reply checkin(String uid) {
		JSONObject u = users.get(uid);
		if (today().equals(u.get("checkin_date")))
			return json(result(uid, obj("score", 0, "total", num(u.get("score")), "msg", "今天已经签到过了")));
		u.put("checkin_date", today());
		reward(uid, 5, "每日签到");
		return json(result(uid, obj("score", 5, "total", num(u.get("score")), "msg", "签到成功")));
	}

	Reply profile(Request r, String uid) {
		String who = r.get("uid").length() > 0 ? r.get("uid") : uid;
		if (!users.containsKey(who))
			return json(error(RET_NOT_FOUND, "用户不存在"));
		JSONObject user = userJson(who);
		// Index t counts the user's actions of type t; index 0 stays 0 and types outside 1 to 5
		// are not counted.
		JSONArray total = new JSONArray();
		for (int t = 0; t <= 5; t++)
			total.add(0);
		JSONObject latest = new JSONObject();
		// Actions come newest first, so the first type-4 and type-2 actions found are the latest
		// photo and video.
		for (JSONObject a : actionsOf(null, who)) {
			int type = num(a.get("type"));
			if (type >= 1 && type <= 5)
				total.set(type, num(total.get(type)) + 1);
			if (type == 4 && !latest.containsKey("photo"))
				latest.put("photo", actionJson(a));
			if (type == 2 && !latest.containsKey("video"))
				latest.put("video", actionJson(a));
		}
		user.put("action_total", total);
		// -1 for oneself or no link, 1 for friends or family, 0 when the caller has asked who, 2
		// when who has asked the caller.
		int relation;
		if (who.equals(uid))
			relation = -1;
		else if (isFriend(uid, who))
			relation = 1;
		else if (findRequest("friend", uid, who) != null)
			relation = 0;
		else if (findRequest("friend", who, uid) != null)
			relation = 2;
		else
			relation = -1;
		JSONObject data = obj("user", user, "babys", babysJson(who), "parents", parents(who), "relation", relation,
				"is_family", isFamily(uid, who) ? 1 : 0, "action", latest);
		return json(result(uid, data));
	}

	Reply earning(Request r, String uid) {
		// An unknown or missing uid falls back to the caller. Every badge is listed with its owned
		// flag, all on one page.
		String who = users.containsKey(r.get("uid")) ? r.get("uid") : uid;
		JSONArray owned = (JSONArray) users.get(who).get("badge");
		JSONArray list = new JSONArray();
		for (String id : badges.keySet())
			list.add(badgeJson(id, owned.contains(id)));
		JSONObject res = result(uid, obj("badge", list));
		res.put("has_more", 0);
		res.put("total", list.size());
		return json(res);
	}

	/** The family tree: actions of bao_id (default: fuid's first baby), paged by start/num. */
	Reply actionList(Request r, String uid) {
		String fuid = users.containsKey(r.get("fuid")) ? r.get("fuid") : uid;
		// bao_id is used only when it belongs to fuid; otherwise fuid's first baby is used. With
		// no baby at all, the actions fuid sent are listed.
		String babyId = babyIds(fuid).contains(r.get("bao_id")) ? r.get("bao_id") : babyIds(fuid).isEmpty() ? null : (String) babyIds(fuid).get(0);
		List<JSONObject> all = actionsOf(babyId, fuid);
		JSONObject res = page(r, uid, all);
		JSONArray list = new JSONArray();
		for (Object a : (JSONArray) res.get("data"))
			list.add(actionJson((JSONObject) a));
		res.put("data", obj("list", list, "userinfo", userJson(fuid), "babyinfo", babyId == null ? new JSONObject() : babyJson(babyId),
				"parents", parents(fuid)));
		res.put("total", all.size());
		return json(res);
	}

	// ---- friends and family ----

	Reply friendRequest(Request r, String uid) {
		// Outcomes come as errno inside a successful envelope, not as ret errors.
		String fuid = r.get("fuid");
		if (!users.containsKey(fuid) || fuid.equals(uid))
			return json(result(uid, obj("errno", 1, "msg", "用户不存在")));
		if (isFriend(uid, fuid))
			return json(result(uid, obj("errno", 2, "msg", "你们已经是好友了")));
		addRequest("friend", uid, fuid);
		return json(result(uid, obj("errno", 0, "msg", "好友请求已发送")));
	}

	Reply deleteFriend(Request r, String uid) {
		String fuid = r.get("fuid");
		if (users.containsKey(fuid)) {
			// Reports success even for an unknown fuid. Family stays in place, so isFriend can
			// still be true afterwards.
			FriendsPart.list(users.get(uid), "friends").remove(fuid);
			FriendsPart.list(users.get(fuid), "friends").remove(uid);
		}
		return json(result(uid, obj("errno", 0, "msg", "已删除好友")));
	}

	/** The other parent (fuid) leaves the family of baby bao_id; the two stay friends. */
	Reply removeFamily(Request r, String uid) {
		String fuid = r.get("fuid");
		if (!isFamily(uid, fuid) || !babyIds(uid).contains(r.get("bao_id")))
			return json(error(RET_NOT_FOUND, "你们不是家人"));
		// Only fuid loses the baby; the caller keeps it.
		babyIds(fuid).remove(r.get("bao_id"));
		FriendsPart.befriend(this, uid, fuid);
		return json(result(uid, obj("errno", 0, "msg", "已解除家人关系")));
	}

	Reply becomeFamily(Request r, String uid) {
		String fuid = r.get("fuid");
		if (!users.containsKey(fuid) || fuid.equals(uid))
			return json(result(uid, obj("errno", 1, "msg", "用户不存在")));
		if (isFamily(uid, fuid))
			return json(result(uid, obj("errno", 2, "msg", "你们已经是家人了")));
		// Only records the invite; nothing here makes the two users family.
		addRequest("family", uid, fuid);
		return json(result(uid, obj("errno", 0, "msg", "邀请已发送")));
	}

	/**
	 * Repeating the same request only refreshes its time. A new family invite first drops the
	 * sender's pending invite to anyone else; remove(null) changes nothing when there is none.
	 * latestId grows on every call.
	 */
	void addRequest(String type, String from, String to) {
		Map<String, Object> q = findRequest(type, from, to);
		if (q == null) {
			if ("family".equals(type))
				requests.remove(findRequest(type, from, null)); // one pending family invite at a time
			q = new LinkedHashMap<String, Object>();
			q.put("type", type);
			q.put("from", from);
			q.put("to", to);
			requests.add(q);
		}
		q.put("time", System.currentTimeMillis() / 1000);
		latestId++;
	}

	Reply cancelFamily(Request r, String uid) {
		requests.remove(findRequest("family", uid, r.get("fuid")));
		return json(result(uid, obj("errno", 0, "msg", "邀请已取消")));
	}

	Reply getInvited(String uid) {
		JSONObject by = (JSONObject) users.get(uid).get("invited_by");
		JSONObject res = result(uid, by == null ? new JSONObject() : by);
		// A fixed "10", matching the points setInvited gives each side.
		res.put("reward", "10");
		return json(res);
	}

	/**
	 * An inviter can be set once, must be another existing user, and earns both users 10 points.
	 * data is 1 on success and 0 on refusal, with msg beside it.
	 */
	Reply setInvited(Request r, String uid) {
		String fuid = r.get("fuid").trim();
		JSONObject u = users.get(uid);
		String msg = null;
		if (u.get("invited_by") != null)
			msg = "你已经填写过邀请人了";
		else if (fuid.equals(uid))
			msg = "不能填写自己的ID";
		else if (!users.containsKey(fuid))
			msg = "该用户不存在";
		JSONObject res;
		if (msg != null) {
			res = result(uid, 0);
		} else {
			u.put("invited_by", obj("uid", fuid, "time", today()));
			reward(fuid, 10, "邀请好友");
			reward(uid, 10, "填写邀请人");
			res = result(uid, 1);
			msg = "填写成功，你们都获得了10朵小红花";
		}
		res.put("msg", msg);
		return json(res);
	}
}
