// Stand-in for the app's API server, part: a post's detail: action/item.json, comment/*, gifts and pokes, delete and report.
// Comments (type 0), gifts (type 1) and pokes (type 2) of a post are kept here, seeded from the "comments" key of seed.json.
// A deleted post leaves ApiServer.actions (so action/list.json drops it) and is kept here with status 1.
// A comment, gift or poke by another account adds a news row (ApiServer.addNews) for the post's owner.
package standin.api;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class DetailPart implements ApiServer.Part {

	/** Comments that action/item.json carries; comment/more.json gives the rest. */
	static final int FIRST_PAGE = 10;

	/** action id → its comments, gifts and pokes, oldest first: {comment_id, type, sender_uid, content, ctime[, to_reply_id]} */
	final Map<String, List<JSONObject>> comments = new LinkedHashMap<String, List<JSONObject>>();
	final Map<String, JSONObject> deleted = new LinkedHashMap<String, JSONObject>();
	/** {action_id, uid, time} */
	final List<JSONObject> reports = new ArrayList<JSONObject>();
	int nextComment = 40001;
	boolean seeded;

	public ApiServer.Reply dispatch(ApiServer s, Request r, String uid) {
		if (uid == null)
			return null;
		if (!seeded) {
			seeded = true;
			for (Object o : (JSONArray) s.seed.get("comments"))
				listOf((String) ((JSONObject) o).get("action_id")).add((JSONObject) o);
		}
		if (r.path.equals("/action/item.json")) return item(s, r, uid);
		if (r.path.equals("/comment/more.json")) return more(s, r, uid);
		if (r.path.equals("/comment/add.json")) return add(s, r, uid);
		if (r.path.equals("/action/delete.json")) return delete(s, r, uid);
		if (r.path.equals("/action/report.json")) return report(s, r, uid);
		return null;
	}

	List<JSONObject> listOf(String actionId) {
		List<JSONObject> list = comments.get(actionId);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			comments.put(actionId, list);
		}
		return list;
	}

	static JSONObject find(ApiServer s, String actionId) {
		for (JSONObject a : s.actions)
			if (a.get("uid").equals(actionId))
				return a;
		return null;
	}

	/** A live post, or a deleted one (status 1); null if there is neither. */
	JSONObject post(ApiServer s, String actionId) {
		JSONObject a = find(s, actionId);
		return a != null ? a : deleted.get(actionId);
	}

	JSONObject rowJson(ApiServer s, JSONObject c) {
		JSONObject out = new JSONObject();
		out.putAll(c);
		out.remove("sender_uid");
		out.remove("action_id");
		out.put("sender_info", s.brief((String) c.get("sender_uid")));
		out.put("ctime", String.valueOf(c.get("ctime")));
		return out;
	}

	/** Type-0 rows of a post from start, at most n; has_more tells whether any follow. */
	JSONObject page(ApiServer s, String actionId, int start, int n) {
		List<JSONObject> words = new ArrayList<JSONObject>();
		for (JSONObject c : listOf(actionId))
			if (ApiServer.num(c.get("type")) == 0)
				words.add(c);
		JSONArray list = new JSONArray();
		for (int i = start; i < Math.min(words.size(), start + n); i++)
			list.add(rowJson(s, words.get(i)));
		return ApiServer.obj("list", list, "has_more", start + n < words.size() ? 1 : 0);
	}

	ApiServer.Reply item(ApiServer s, Request r, String uid) {
		String id = r.get("action_id");
		JSONObject a = post(s, id);
		if (a == null)
			return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "动态不存在"));
		JSONArray gift = new JSONArray(), foot = new JSONArray();
		for (JSONObject c : listOf(id)) {
			int type = ApiServer.num(c.get("type"));
			if (type == 1)
				gift.add(0, rowJson(s, c));
			else if (type == 2)
				foot.add(0, rowJson(s, c));
		}
		JSONObject data = ApiServer.obj("action_info", s.actionJson(a), "comment", page(s, id, 0, FIRST_PAGE), "gift", gift, "foot", foot);
		return ApiServer.json(s.result(uid, data));
	}

	ApiServer.Reply more(ApiServer s, Request r, String uid) {
		String id = r.get("action_id");
		if (post(s, id) == null)
			return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "动态不存在"));
		int n = r.get("num").length() > 0 ? ApiServer.num(r.get("num")) : 20;
		JSONObject page = page(s, id, Math.max(0, ApiServer.num(r.get("start"))), n);
		JSONObject res = s.result(uid, ApiServer.obj("list", page.get("list")));
		res.put("has_more", page.get("has_more"));
		return ApiServer.json(res);
	}

	ApiServer.Reply add(ApiServer s, Request r, String uid) {
		String id = r.get("action_id");
		JSONObject a = find(s, id);
		if (a == null)
			return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "动态不存在或已被删除"));
		int type = ApiServer.num(r.get("type"));
		Object content = JSONValue.parse(r.get("content"));
		Object value = content instanceof JSONObject ? ((JSONObject) content).get(type == 0 ? "word" : type == 1 ? "gift_id" : "like_id") : null;
		if (type < 0 || type > 2 || value == null || value.toString().trim().length() == 0)
			return ApiServer.json(ApiServer.error(ApiServer.RET_BAD_ARGS, type == 0 ? "评论内容不能为空" : "参数错误"));
		JSONObject c = ApiServer.obj("comment_id", String.valueOf(nextComment++), "action_id", id, "type", type, "sender_uid", uid,
				"content", content, "ctime", System.currentTimeMillis() / 1000);
		if (r.get("to_reply_id").length() > 0) {
			boolean found = false;
			for (JSONObject other : listOf(id))
				found |= other.get("comment_id").equals(r.get("to_reply_id"));
			if (!found)
				return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "回复的评论不存在"));
			c.put("to_reply_id", r.get("to_reply_id"));
		}
		listOf(id).add(c);
		String counter = type == 0 ? "comment_num" : type == 2 ? "like_num" : null;
		if (counter != null)
			a.put(counter, ApiServer.num(a.get(counter)) + 1);
		if (!uid.equals(a.get("sender_uid")))
			s.addNews(news(s, a, c, value));
		return ApiServer.json(s.result(uid, rowJson(s, c)));
	}

	/** The row for the post owner's messages: a comment (cate 2, type 40), or a gift (type 22) or poke (21) notice (cate 1). */
	static JSONObject news(ApiServer s, JSONObject a, JSONObject c, Object value) {
		int type = ApiServer.num(c.get("type"));
		String what = type == 0 ? (c.containsKey("to_reply_id") ? " 回复了你的记录" : " 评论了你的记录")
				: (type == 1 ? " 给你的记录送了" : " 对你的记录") + name(s, type == 1 ? "gift" : "like", value);
		JSONObject n = ApiServer.obj("cate", type == 0 ? 2 : 1, "to", a.get("sender_uid"), "from", c.get("sender_uid"),
				"type", type == 0 ? 40 : type == 1 ? 22 : 21, "action_type", ApiServer.num(a.get("type")), "action_id", a.get("uid"),
				"content", s.users.get(c.get("sender_uid")).get("nick_name") + what, "description", type == 0 ? value : a.get("content"));
		if (type == 1)
			n.put("detail", ApiServer.obj("gift_id", ApiServer.num(value)));
		return n;
	}

	/** The name of a gift ("gift") or poke ("like") in the config. */
	static String name(ApiServer s, String kind, Object id) {
		for (Object o : (JSONArray) s.config.get(kind))
			if (ApiServer.num(((JSONObject) o).get(kind + "id")) == ApiServer.num(id))
				return (String) ((JSONObject) o).get("name");
		return "";
	}

	ApiServer.Reply delete(ApiServer s, Request r, String uid) {
		JSONObject a = find(s, r.get("action_id"));
		if (a == null)
			return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "动态不存在或已被删除"));
		if (!uid.equals(a.get("sender_uid")))
			return ApiServer.json(ApiServer.error(ApiServer.RET_BAD_ARGS, "只能删除自己发的动态"));
		s.actions.remove(a);
		a.put("status", "1");
		deleted.put((String) a.get("uid"), a);
		return ApiServer.json(s.result(uid, new JSONObject()));
	}

	ApiServer.Reply report(ApiServer s, Request r, String uid) {
		if (find(s, r.get("action_id")) == null)
			return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "动态不存在或已被删除"));
		reports.add(ApiServer.obj("action_id", r.get("action_id"), "uid", uid, "time", System.currentTimeMillis() / 1000));
		return ApiServer.json(s.result(uid, new JSONObject()));
	}
}
