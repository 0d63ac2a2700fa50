// Stand-in for the app's API server, part: the baoku tab: baoku/*, daily/* lottery, news/timeline.json.
// The apps, the prizes and earlier draws come from the "baoku" key of seed.json. A user's apps are the appids of
// the user record's "baoku_apps" (the seed's "installed" until changed); spins left today are its "lottery_left"
// for the day "lottery_day". Every draw is kept in draws; the "nothing" prize (type 4) is never listed.
package standin.api;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
final class BaokuPart implements ApiServer.Part {

	/** The page of the config's "lottery_userinfo": where a physical prize is claimed. */
	static final String CLAIM = "/wapapi/lottery/userinfo.php";

	JSONObject conf;
	/** {rid, uid, lid, name, type, ctime}, oldest first */
	List<JSONObject> draws;
	int nextRid = 1;

	public ApiServer.Reply dispatch(ApiServer s, Request r, String uid) {
		String p = r.path;
		if (!p.startsWith("/baoku/") && !p.startsWith("/daily/") && !p.equals("/news/timeline.json") && !p.equals(CLAIM))
			return null;
		if (uid == null)
			return p.equals(CLAIM) ? ApiServer.html("<p>请先登录</p>") : ApiServer.json(ApiServer.error(ApiServer.RET_TOKEN_INVALID, "登录已过期，请重新登录"));
		load(s);
		if (p.equals(CLAIM)) return claim(s, r, uid);
		if (p.equals("/baoku/userapplist.json")) return userApps(s, uid);
		if (p.equals("/baoku/recommendlist.json")) return FriendsPart.page(s, r, uid, apps(s, uid, false));
		if (p.equals("/baoku/useraddapp.json")) return addApp(s, r, uid);
		if (p.equals("/baoku/userremoveapp.json")) return removeApp(s, r, uid);
		if (p.equals("/daily/lottery_config.json"))
			return ApiServer.json(s.result(uid, ApiServer.obj("leftTimes", left(s, uid), "lottery", conf.get("prizes"))));
		if (p.equals("/daily/lottery_do.json")) return spin(s, uid);
		if (p.equals("/daily/lottery_others_record_list.json")) return others(s, uid);
		if (p.equals("/daily/lottery_record_list.json")) return records(s, r, uid);
		if (p.equals("/daily/lottery_record_del.json")) return deleteRecord(s, r, uid);
		if (p.equals("/news/timeline.json")) return square(s, r, uid);
		return null;
	}

	List<JSONObject> draws(ApiServer s) {
		load(s);
		return draws;
	}

	void load(ApiServer s) {
		if (conf != null)
			return;
		conf = (JSONObject) s.seed.get("baoku");
		draws = new ArrayList<JSONObject>();
		for (Object o : (JSONArray) conf.get("draws")) {
			JSONObject d = (JSONObject) o;
			record(d.get("uid"), prize((String) d.get("lid")), ((Number) d.get("ctime")).longValue());
		}
	}

	JSONObject prize(String lid) {
		for (Object o : (JSONArray) conf.get("prizes"))
			if (((JSONObject) o).get("lid").equals(lid))
				return (JSONObject) o;
		return null;
	}

	void record(Object uid, JSONObject prize, long ctime) {
		draws.add(ApiServer.obj("rid", String.valueOf(nextRid++), "uid", uid, "lid", prize.get("lid"), "name", prize.get("name"),
				"type", prize.get("type"), "ctime", ctime));
	}

	JSONArray installed(ApiServer s, String uid) {
		JSONObject u = s.users.get(uid);
		if (!(u.get("baoku_apps") instanceof JSONArray)) {
			u.put("baoku_apps", new JSONArray());
			((JSONArray) u.get("baoku_apps")).addAll((JSONArray) conf.get("installed"));
		}
		return (JSONArray) u.get("baoku_apps");
	}

	JSONObject app(String appid) {
		for (Object o : (JSONArray) conf.get("apps"))
			if (((JSONObject) o).get("appid").equals(appid))
				return (JSONObject) o;
		return null;
	}

	/** All apps, or only the user's, each with is_install. */
	List<JSONObject> apps(ApiServer s, String uid, boolean mine) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Object o : (JSONArray) conf.get("apps")) {
			boolean in = installed(s, uid).contains(((JSONObject) o).get("appid"));
			if (in || !mine) {
				JSONObject row = new JSONObject();
				row.putAll((JSONObject) o);
				row.put("is_install", in ? 1 : 0);
				out.add(row);
			}
		}
		return out;
	}

	ApiServer.Reply userApps(ApiServer s, String uid) {
		JSONObject res = s.result(uid, apps(s, uid, true));
		res.put("has_more", 0);
		return ApiServer.json(res);
	}

	ApiServer.Reply addApp(ApiServer s, Request r, String uid) {
		if (app(r.get("appid")) == null)
			return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "应用不存在"));
		if (!installed(s, uid).contains(r.get("appid")))
			installed(s, uid).add(r.get("appid"));
		return ApiServer.json(s.result(uid, new JSONObject()));
	}

	ApiServer.Reply removeApp(ApiServer s, Request r, String uid) {
		JSONObject app = app(r.get("appid"));
		if (app == null || !installed(s, uid).contains(r.get("appid")))
			return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "应用不存在"));
		if (ApiServer.num(app.get("can_delete")) != 1)
			return ApiServer.json(ApiServer.error(ApiServer.RET_BAD_ARGS, "该应用不能删除"));
		installed(s, uid).remove(r.get("appid"));
		return ApiServer.json(s.result(uid, new JSONObject()));
	}

	/** Spins left today; a new day starts with the configured count. */
	int left(ApiServer s, String uid) {
		JSONObject u = s.users.get(uid);
		if (!ApiServer.today().equals(u.get("lottery_day"))) {
			u.put("lottery_day", ApiServer.today());
			u.put("lottery_left", ApiServer.num(conf.get("lottery_times")));
		}
		return ApiServer.num(u.get("lottery_left"));
	}

	/** Draws one of the configured prizes: a score prize is credited, "one more time" (type 3) gives the spin back. */
	ApiServer.Reply spin(ApiServer s, String uid) {
		int left = left(s, uid);
		if (left <= 0)
			return ApiServer.json(ApiServer.error(ApiServer.RET_BAD_ARGS, "今天的抽奖机会已经用完了"));
		JSONArray prizes = (JSONArray) conf.get("prizes");
		JSONObject prize = (JSONObject) prizes.get(s.random.nextInt(prizes.size()));
		int type = ApiServer.num(prize.get("type"));
		left += type == 3 ? 0 : -1;
		s.users.get(uid).put("lottery_left", left);
		if (type == 0)
			s.reward(uid, ApiServer.num(prize.get("score")), "幸运抽奖");
		record(uid, prize, System.currentTimeMillis() / 1000);
		return ApiServer.json(s.result(uid, ApiServer.obj("leftTimes", left, "lid", prize.get("lid"))));
	}

	/** Listed draws (no "nothing" prizes) of uid, or of everyone else; newest first. */
	List<JSONObject> wins(String uid, boolean others) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject d : draws)
			if (ApiServer.num(d.get("type")) != 4 && uid.equals(d.get("uid")) != others)
				out.add(0, d);
		return out;
	}

	ApiServer.Reply others(ApiServer s, String uid) {
		JSONArray result = new JSONArray();
		for (JSONObject d : wins(uid, true))
			if (result.size() < 20)
				result.add(ApiServer.obj("uid", d.get("uid"), "name", d.get("name")));
		return ApiServer.json(s.result(uid, ApiServer.obj("result", result)));
	}

	ApiServer.Reply records(ApiServer s, Request r, String uid) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject d : wins(uid, false))
			rows.add(ApiServer.obj("rid", d.get("rid"), "name", d.get("name"),
					"ctime", f.format(new Date(((Number) d.get("ctime")).longValue() * 1000L))));
		return FriendsPart.page(s, r, uid, rows);
	}

	ApiServer.Reply deleteRecord(ApiServer s, Request r, String uid) {
		for (JSONObject d : draws)
			if (d.get("rid").equals(r.get("rid")) && uid.equals(d.get("uid"))) {
				draws.remove(d);
				return ApiServer.json(s.result(uid, new JSONObject()));
			}
		return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "记录不存在"));
	}

	/** The user's physical prizes (types other than 0, 3, 4) and the receiver's details, which a POST stores on the user record. */
	ApiServer.Reply claim(ApiServer s, Request r, String uid) {
		JSONObject u = s.users.get(uid);
		if ("POST".equals(r.method))
			u.put("prize_receiver", ApiServer.obj("name", r.get("name"), "phone", r.get("phone"), "address", r.get("address")));
		JSONObject to = u.get("prize_receiver") instanceof JSONObject ? (JSONObject) u.get("prize_receiver") : new JSONObject();
		StringBuilder b = new StringBuilder("<h3>领取奖品</h3><ul>");
		for (JSONObject d : wins(uid, false))
			if (ApiServer.num(d.get("type")) != 0 && ApiServer.num(d.get("type")) != 3)
				b.append("<li>").append(ApiServer.esc((String) d.get("name"))).append("</li>");
		b.append("</ul><p>").append("POST".equals(r.method) ? "已保存，奖品将寄到以下地址" : "请填写收货信息").append("</p><form method=\"post\" action=\"")
				.append(CLAIM).append("?access_token=").append(ApiServer.esc(r.get("access_token"))).append("\">");
		for (String[] f : new String[][] {{"name", "收货人"}, {"phone", "电话"}, {"address", "地址"}})
			b.append("<p>").append(f[1]).append(" <input name=\"").append(f[0]).append("\" value=\"")
					.append(ApiServer.esc(to.get(f[0]) == null ? "" : (String) to.get(f[0]))).append("\"></p>");
		return ApiServer.html(b.append("<p><input type=\"submit\" value=\"提交\"></p></form>").toString());
	}

	/** Everyone's public posts (privacy 2, or none given), newest first, as type 20 rows. */
	ApiServer.Reply square(ApiServer s, Request r, String uid) {
		List<JSONObject> posts = new ArrayList<JSONObject>();
		for (JSONObject a : s.actions) {
			String privacy = a.get("privacy") == null ? "" : a.get("privacy").toString();
			if (privacy.length() == 0 || privacy.equals("2"))
				posts.add(a);
		}
		return FriendsPart.timeline(s, r, uid, posts);
	}
}
