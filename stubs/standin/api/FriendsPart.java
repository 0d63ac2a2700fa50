// Stand-in for the app's API server, part: friends: friend/*, plat/* invites, news/timelineonlyfriend.json, user/create.json.
// Friends are the "friends" uid list of each user record (both sides), family is sharing a baby, pending requests are
// ApiServer.requests. A user's outside-site contacts are the "contacts" of the user record ({site: [{out_uid, name,
// gender, pinyin[, uid]}]}), the sites bound are its "bind" list, invited contacts its "sns_invited" ("site:out_uid").
package standin.api;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class FriendsPart implements ApiServer.Part {

	static final String[][] SITES = {{"kx", "开心网"}, {"sina", "新浪微博"}, {"qq", "腾讯QQ"}};

	public ApiServer.Reply dispatch(ApiServer s, Request r, String uid) {
		String p = r.path;
		if (p.equals("/limit/regcaptchaimg.json")) return s.captchaImage(r);
		if (!p.startsWith("/friend/") && !p.startsWith("/plat/") && !p.equals("/news/timelineonlyfriend.json")
				&& !p.equals("/user/create.json"))
			return null;
		if (uid == null)
			return null;
		if (p.equals("/news/timelineonlyfriend.json")) return feed(s, r, uid);
		if (p.equals("/friend/listindexbypinyin.json")) return indexByPinyin(s, uid);
		if (p.equals("/friend/receivedrequest.json")) return received(s, uid);
		if (p.equals("/friend/agreefriend.json")) return answer(s, r, uid, "friend", 1);
		if (p.equals("/friend/agreefamily.json")) return answer(s, r, uid, "friend", 2);
		if (p.equals("/friend/later.json")) return answer(s, r, uid, "friend", 3);
		if (p.equals("/friend/agreeinvitefamily.json")) return answer(s, r, uid, "family", 2);
		if (p.equals("/friend/ignoreinvitefamily.json")) return answer(s, r, uid, "family", 3);
		if (p.equals("/friend/recommend.json")) return recommend(s, uid);
		if (p.equals("/friend/ignorerecommend.json")) return ignoreRecommend(s, r, uid);
		if (p.equals("/friend/search.json")) return search(s, r, uid);
		if (p.equals("/friend/otherfriend.json")) return otherFriends(s, r, uid);
		if (p.equals("/friend/bewith.json")) return bewith(s, uid);
		if (p.equals("/plat/get_invite_list.json")) return inviteList(s, r, uid);
		if (p.equals("/plat/invite.json")) return invite(s, r, uid);
		if (p.equals("/plat/get_family_invite_list.json")) return familyInviteList(s, r, uid);
		if (p.equals("/plat/bind")) return bindPage(s, r, uid);
		if (p.equals("/user/create.json")) return create(s, r, uid);
		return null;
	}

	static JSONArray list(JSONObject o, String key) {
		if (!(o.get(key) instanceof JSONArray))
			o.put(key, new JSONArray());
		return (JSONArray) o.get(key);
	}

	static void befriend(ApiServer s, String a, String b) {
		if (!list(s.users.get(a), "friends").contains(b))
			list(s.users.get(a), "friends").add(b);
		if (!list(s.users.get(b), "friends").contains(a))
			list(s.users.get(b), "friends").add(a);
	}

	/** a and b, and the family of each, end up sharing all the babies of both. */
	static void joinFamily(ApiServer s, String a, String b) {
		List<String> members = new ArrayList<String>();
		JSONArray ids = new JSONArray();
		for (String m : s.users.keySet())
			if (m.equals(a) || m.equals(b) || s.isFamily(m, a) || s.isFamily(m, b)) {
				members.add(m);
				for (Object id : s.babyIds(m))
					if (!ids.contains(id))
						ids.add(id);
			}
		for (String m : members)
			for (Object id : ids)
				if (!s.babyIds(m).contains(id))
					s.babyIds(m).add(id);
		s.requests.remove(s.findRequest("friend", a, b));
		s.requests.remove(s.findRequest("friend", b, a));
	}

	/** -1 nothing, 0 uid asked who, 1 friends, 2 who asked uid (KBFriend relation types). */
	static int status(ApiServer s, String uid, String who) {
		if (s.isFriend(uid, who))
			return 1;
		if (s.findRequest("friend", uid, who) != null)
			return 0;
		if (s.findRequest("friend", who, uid) != null)
			return 2;
		return -1;
	}

	/** The user's brief with its first baby: {baby: {name, age_str}}, and description "name age". */
	static JSONObject row(ApiServer s, String uid) {
		JSONObject out = s.brief(uid);
		JSONObject baby = s.babyIds(uid).isEmpty() ? new JSONObject() : s.babyJson((String) s.babyIds(uid).get(0));
		out.put("baby", ApiServer.obj("name", baby.get("name"), "age_str", baby.get("age_str")));
		out.put("description", baby.isEmpty() ? "" : "宝宝" + baby.get("name") + " " + baby.get("age_str"));
		return out;
	}

	/** Friends and family of uid. */
	static List<String> friendsOf(ApiServer s, String uid) {
		List<String> out = new ArrayList<String>();
		for (String other : s.users.keySet())
			if (!other.equals(uid) && s.isFriend(uid, other))
				out.add(other);
		return out;
	}

	static ApiServer.Reply page(ApiServer s, Request r, String uid, List<?> all) {
		JSONObject res = s.page(r, uid, all);
		res.put("total", all.size());
		return ApiServer.json(res);
	}

	/** Posts of the user's friends (not family), newest first, as type 20 rows. */
	ApiServer.Reply feed(ApiServer s, Request r, String uid) {
		List<JSONObject> posts = new ArrayList<JSONObject>();
		JSONArray friends = list(s.users.get(uid), "friends");
		for (JSONObject a : s.actions)
			if (friends.contains(a.get("sender_uid")) && !s.isFamily(uid, (String) a.get("sender_uid")))
				posts.add(a);
		return timeline(s, r, uid, posts);
	}

	/** The posts among the given ones (types 1 to 5) as type 20 rows, newest first, one page of them. */
	static ApiServer.Reply timeline(ApiServer s, Request r, String uid, List<JSONObject> posts) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject a : posts) {
			int type = ApiServer.num(a.get("type"));
			if (type < 1 || type > 5)
				continue;
			JSONObject action = (JSONObject) s.actionJson(a).get("action");
			rows.add(ApiServer.obj("type", 20, "action_type", type, "content", ((JSONArray) action.get("content")).toJSONString(),
					"ctime", a.get("ctime"), "user", s.brief((String) a.get("sender_uid")), "detail", new JSONObject(), "action", action));
		}
		Collections.sort(rows, new Comparator<JSONObject>() {
			public int compare(JSONObject x, JSONObject y) {
				return Long.compare(((Number) y.get("ctime")).longValue(), ((Number) x.get("ctime")).longValue());
			}
		});
		return page(s, r, uid, rows);
	}

	/** "A".."Z" from the user's pinyin, or from a Latin first letter of the nick; "a" for the rest. */
	static String letter(ApiServer s, String uid) {
		JSONObject u = s.users.get(uid);
		String key = u.get("pinyin") != null ? (String) u.get("pinyin") : (String) u.get("nick_name");
		char c = key.length() > 0 ? Character.toUpperCase(key.charAt(0)) : '#';
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "a";
	}

	/** Friends, family and the people the user asked (friendstatus 0), grouped by letter. */
	ApiServer.Reply indexByPinyin(ApiServer s, String uid) {
		List<String> people = friendsOf(s, uid);
		for (Map<String, Object> q : s.requests)
			if ("friend".equals(q.get("type")) && uid.equals(q.get("from")))
				people.add((String) q.get("to"));
		JSONObject data = new JSONObject();
		for (String f : people) {
			JSONObject row = row(s, f);
			row.put("is_family", s.isFamily(uid, f) ? 1 : 0);
			row.put("friendstatus", status(s, uid, f));
			row.put("new_action", 0);
			String key = letter(s, f);
			if (!data.containsKey(key))
				data.put(key, new JSONArray());
			((JSONArray) data.get(key)).add(row);
		}
		return ApiServer.json(s.result(uid, data));
	}

	ApiServer.Reply received(ApiServer s, String uid) {
		JSONArray list = new JSONArray();
		for (Map<String, Object> q : s.requests)
			if (uid.equals(q.get("to")))
				list.add(0, ChatPart.requestRow(s, q));
		return ApiServer.json(s.result(uid, list));
	}

	/** Answers the pending request of from_uid: result 1 friends, 2 family, 3 ignored. */
	ApiServer.Reply answer(ApiServer s, Request r, String uid, String type, int result) {
		String from = r.get("from_uid");
		Map<String, Object> q = s.findRequest(type, from, uid);
		if (q == null)
			return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "请求不存在或已处理"));
		s.requests.remove(q);
		if (result != 3)
			befriend(s, uid, from);
		if (result == 2)
			joinFamily(s, uid, from);
		return ApiServer.json(s.result(uid, ApiServer.obj("result", result)));
	}

	/** Users not yet linked to uid either way, and not dismissed by uid. */
	ApiServer.Reply recommend(ApiServer s, String uid) {
		JSONArray ignored = list(s.users.get(uid), "ignore_recommend");
		JSONArray list = new JSONArray();
		for (String other : s.users.keySet())
			if (!other.equals(uid) && status(s, uid, other) == -1 && !ignored.contains(other))
				list.add(row(s, other));
		return ApiServer.json(s.result(uid, list));
	}

	ApiServer.Reply ignoreRecommend(ApiServer s, Request r, String uid) {
		if (!list(s.users.get(uid), "ignore_recommend").contains(r.get("fuid")))
			list(s.users.get(uid), "ignore_recommend").add(r.get("fuid"));
		return ApiServer.json(s.result(uid, ApiServer.obj("errno", 0)));
	}

	/** Other users whose nick contains the keyword, or whose uid it is. */
	ApiServer.Reply search(ApiServer s, Request r, String uid) {
		String keyword = r.get("keyword").trim();
		JSONArray list = new JSONArray();
		for (String other : s.users.keySet())
			if (!other.equals(uid) && keyword.length() > 0
					&& (other.equals(keyword) || ((String) s.users.get(other).get("nick_name")).contains(keyword))) {
				JSONObject row = row(s, other);
				row.put("friendstatus", status(s, uid, other));
				list.add(row);
			}
		return ApiServer.json(s.result(uid, list));
	}

	ApiServer.Reply otherFriends(ApiServer s, Request r, String uid) {
		String fuid = r.get("fuid");
		if (!s.users.containsKey(fuid))
			return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "用户不存在"));
		JSONArray list = new JSONArray();
		for (String f : friendsOf(s, fuid)) {
			JSONObject row = row(s, f);
			row.put("is_family", s.isFamily(fuid, f) ? 1 : 0);
			list.add(row);
		}
		JSONObject res = s.result(uid, list);
		res.put("has_more", 0);
		return ApiServer.json(res);
	}

	/** recent: people tagged in the user's own posts, newest first; all: friends and family. */
	ApiServer.Reply bewith(ApiServer s, String uid) {
		JSONArray recent = new JSONArray(), all = new JSONArray();
		List<String> seen = new ArrayList<String>();
		for (JSONObject a : s.actionsOf(null, uid)) {
			Object tagged = a.get("bewith") instanceof String ? JSONValue.parse((String) a.get("bewith")) : a.get("bewith");
			if (tagged instanceof List)
				for (Object t : (List<?>) tagged) {
					String id = String.valueOf(((Map<?, ?>) t).get("uid"));
					if (s.users.containsKey(id) && !seen.contains(id)) {
						seen.add(id);
						recent.add(s.brief(id));
					}
				}
		}
		for (String f : friendsOf(s, uid))
			all.add(s.brief(f));
		return ApiServer.json(s.result(uid, ApiServer.obj("recent", recent, "all", all)));
	}

	static String siteName(String site) {
		for (String[] each : SITES)
			if (each[0].equals(site))
				return each[1];
		return null;
	}

	static boolean bound(ApiServer s, String uid, String site) {
		return "kx".equals(site) || list(s.users.get(uid), "bind").contains(site);
	}

	/** user/info.json bindlist: one entry per site; kx (the account itself) is always bound. */
	static JSONArray bindlist(ApiServer s, String uid) {
		JSONObject u = s.users.get(uid);
		if (u.get("bind_ticket") == null)
			u.put("bind_ticket", s.issueToken(uid));
		JSONArray out = new JSONArray();
		for (String[] site : SITES)
			out.add(ApiServer.obj("site", site[0], "name", site[1], "icon_logo", ApiServer.IMAGE_HOST + "/f/site_" + site[0] + ".png",
					"status", bound(s, uid, site[0]) ? "bind" : "unbind", "caninvite", 1, "invite_title", "邀请" + site[1] + "好友一起来记录宝宝成长",
					"bind_url", "http://api.baby.portal001.example/plat/bind?site=" + site[0] + "&access_token=" + u.get("bind_ticket")));
		return out;
	}

	/** The bind page: GET asks, POST binds the site and sends the web view back to the app. */
	ApiServer.Reply bindPage(ApiServer s, Request r, String uid) {
		String site = r.get("site");
		if (siteName(site) == null)
			return ApiServer.html("<p>不支持的网站</p>");
		if ("POST".equals(r.method)) {
			if (!bound(s, uid, site))
				list(s.users.get(uid), "bind").add(site);
			return ApiServer.redirect("kaixinbaby://bind?site=" + site);
		}
		return ApiServer.html("<h3>绑定" + siteName(site) + "</h3><p>授权开心宝宝使用你的" + siteName(site) + "帐号</p>"
				+ "<form method=\"post\" action=\"/plat/bind?site=" + site + "&access_token=" + ApiServer.esc(r.get("access_token"))
				+ "\"><input type=\"submit\" value=\"授权并绑定\"></form>");
	}

	static List<JSONObject> contacts(ApiServer s, String uid, String site) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		Object all = s.users.get(uid).get("contacts");
		if (all instanceof JSONObject && ((JSONObject) all).get(site) instanceof JSONArray)
			out.addAll((JSONArray) ((JSONObject) all).get(site));
		return out;
	}

	/** Contacts on a bound site: app users by their relation, others 6 (can invite) or 5 (invited). */
	ApiServer.Reply inviteList(ApiServer s, Request r, String uid) {
		String site = r.get("site");
		if (!bound(s, uid, site))
			return ApiServer.json(ApiServer.error(ApiServer.RET_BAD_ARGS, "请先绑定" + siteName(site)));
		JSONArray list = new JSONArray();
		for (JSONObject c : contacts(s, uid, site)) {
			String other = (String) c.get("uid");
			int st = other != null ? status(s, uid, other) : list(s.users.get(uid), "sns_invited").contains(site + ":" + c.get("out_uid")) ? 5 : 6;
			list.add(ApiServer.obj("name", c.get("name"), "out_uid", c.get("out_uid"), "site", site, "gender", c.get("gender"),
					"logo", ApiServer.IMAGE_HOST + "/f/" + site + "_" + c.get("out_uid") + ".png", "friendstatus", st));
		}
		return ApiServer.json(s.result(uid, list));
	}

	ApiServer.Reply invite(ApiServer s, Request r, String uid) {
		String site = r.get("site");
		if (!bound(s, uid, site))
			return ApiServer.json(ApiServer.error(ApiServer.RET_BAD_ARGS, "请先绑定" + siteName(site)));
		for (String out : r.get("out_uids").split(","))
			for (JSONObject c : contacts(s, uid, site))
				if (out.equals(c.get("out_uid")) && !list(s.users.get(uid), "sns_invited").contains(site + ":" + out))
					list(s.users.get(uid), "sns_invited").add(site + ":" + out);
		return ApiServer.json(s.result(uid, ApiServer.obj("errno", 0, "msg", "邀请已发送")));
	}

	/** Contacts on the site who use the app and are not family yet, keyed "A".."Z" by their pinyin. */
	ApiServer.Reply familyInviteList(ApiServer s, Request r, String uid) {
		JSONObject data = new JSONObject();
		for (JSONObject c : contacts(s, uid, r.get("site"))) {
			String other = (String) c.get("uid");
			if (other == null || !s.users.containsKey(other) || s.isFamily(uid, other))
				continue;
			String key = c.get("pinyin") != null ? ((String) c.get("pinyin")).substring(0, 1).toUpperCase() : letter(s, other);
			JSONObject row = s.brief(other);
			row.put("name", c.get("name"));
			if (!data.containsKey(key))
				data.put(key, new JSONArray());
			((JSONArray) data.get(key)).add(row);
		}
		return ApiServer.json(s.result(uid, data));
	}

	/** Registers the other parent of uid's family: checked errors come back as data.error.msg. */
	ApiServer.Reply create(ApiServer s, Request r, String uid) {
		String name = r.get("username").trim(), nick = r.get("nick_name").trim(), code = s.captchas.get(r.get("rcode"));
		String msg = null;
		if (code == null || !code.equals(r.get("code").trim()))
			msg = "验证码错误";
		else if (name.length() == 0 || nick.length() == 0 || r.get("password").length() < 6)
			msg = "请填写帐号、昵称和至少6位的密码";
		else if (s.accounts.containsKey(name))
			msg = "该帐号已被注册";
		s.captchas.remove(r.get("rcode"));
		if (msg != null)
			return ApiServer.json(s.result(uid, ApiServer.obj("error", ApiServer.obj("msg", msg))));
		String created = s.newUser(nick, ApiServer.num(r.get("gender")));
		s.accounts.put(name, ApiServer.obj("username", name, "password", r.get("password"), "uid", created, "fails", 0));
		String logo = s.saveUpload(r, "ufile");
		if (logo != null)
			s.users.get(created).put("logo", logo);
		joinFamily(s, uid, created);
		return ApiServer.json(s.result(uid, ApiServer.obj("username", name, "uid", created)));
	}
}
