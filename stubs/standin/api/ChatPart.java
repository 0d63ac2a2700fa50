// Stand-in for the app's API server, part: messages and chat: news/list.json (cate 0 requests,
// 1 notices, 2 comments, 3 unreceived private messages plus the chat login), message/send.json,
// message/received.json, message/logout.json, and the chat host's long poll
// GET /k/<stamp>/<uid>/<seq>, which answers {"t":"inform","infos":[{"o":MSG}]} with the messages
// numbered seq and up, or {"t":"refresh"} when none came within POLL_WAIT ms.
package standin.api;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class ChatPart implements ApiServer.Part {

	static final String CHAT_HOST = "chat.baby.portal001.example";
	static final long POLL_WAIT = 1500;

	/** {news_id, from, to, ctime, text, seq (per receiver, from 1), received} */
	final List<JSONObject> messages = new ArrayList<JSONObject>();
	/** uid → presence cookie while its chat is logged in */
	final Map<String, String> online = new LinkedHashMap<String, String>();
	/** Message ids are longs past the int range. */
	long nextId = 5000000001L;

	public ApiServer.Reply dispatch(ApiServer s, Request r, String uid) {
		String p = r.path;
		if (p.startsWith("/k/") && CHAT_HOST.equals(r.host))
			return poll(s, p.split("/"));
		if (!p.equals("/news/list.json") && !p.startsWith("/message/"))
			return null;
		if (uid == null)
			return ApiServer.json(ApiServer.error(ApiServer.RET_TOKEN_INVALID, "登录已过期，请重新登录"));
		if (p.equals("/news/list.json")) return newsList(s, r, uid);
		if (p.equals("/message/send.json")) return send(s, r, uid);
		if (p.equals("/message/received.json")) return received(s, r, uid);
		if (p.equals("/message/logout.json")) {
			online.remove(uid);
			return ApiServer.json(s.result(uid, 1));
		}
		return null;
	}

	/** Unread counts for the notify block: private messages not yet received, notices and comments not yet listed. */
	int unread(ApiServer s, String uid, String key) {
		int n = 0;
		if (key.equals("message")) {
			for (JSONObject m : messages)
				if (uid.equals(m.get("to")) && m.get("received") == null)
					n++;
		} else if (key.equals("notice") || key.equals("comment")) {
			for (JSONObject o : s.news)
				if (uid.equals(o.get("to")) && o.get("read") == null && ApiServer.num(o.get("cate")) == (key.equals("notice") ? 1 : 2))
					n++;
		}
		return n;
	}

	ApiServer.Reply newsList(ApiServer s, Request r, String uid) {
		int cate = ApiServer.num(r.get("cate"));
		int num = r.get("num").length() > 0 ? ApiServer.num(r.get("num")) : 20;
		List<JSONObject> all = new ArrayList<JSONObject>();
		if (cate == 3) {
			for (JSONObject m : messages)
				if (uid.equals(m.get("to")) && m.get("received") == null && all.size() < num) {
					all.add(ApiServer.obj("o", messageJson(s, m)));
					if ("1".equals(r.get("feedback")))
						m.put("received", 1); // handed out: the next fetch must not repeat it before the ack lands
				}
			String cookie = uid + "_" + Long.toHexString(s.random.nextLong() & Long.MAX_VALUE);
			online.put(uid, cookie);
			JSONArray list = new JSONArray();
			list.addAll(all);
			JSONObject login = ApiServer.obj("web", CHAT_HOST, "cookie", cookie, "seq", lastSeq(uid) + 1);
			return ApiServer.json(s.result(uid, ApiServer.obj("list", list, "login", login)));
		}
		if (cate == 0) {
			for (Map<String, Object> q : s.requests)
				if (uid.equals(q.get("to")))
					all.add(requestRow(s, q));
		} else {
			for (JSONObject n : s.news)
				if (uid.equals(n.get("to")) && ApiServer.num(n.get("cate")) == cate) {
					all.add(newsRow(s, n));
					n.put("read", 1);
				}
		}
		Collections.reverse(all);
		return FriendsPart.page(s, r, uid, all);
	}

	static JSONObject requestRow(ApiServer s, Map<String, Object> q) {
		String from = (String) q.get("from");
		boolean family = "family".equals(q.get("type"));
		String nick = (String) s.users.get(from).get("nick_name");
		String content = family ? nick + " 邀请你成为宝宝的亲属" : nick + " 请求加你为好友";
		return ApiServer.obj("news_id", String.valueOf(ApiServer.num(from) * 10 + (family ? 5 : 0)), "from_uid", from,
				"type", family ? 5 : 0, "result", 0, "content", content, "ctime", q.get("time"),
				"can_set_family", !family && !s.babyIds((String) q.get("to")).isEmpty() ? 1 : 0, "user", s.brief(from));
	}

	/** A notice or comment row: the stored fields, the sender, and the post it is about (a deleted one with its status 1). */
	static JSONObject newsRow(ApiServer s, JSONObject n) {
		JSONObject row = new JSONObject();
		row.putAll(n);
		row.remove("to");
		row.remove("from");
		row.remove("read");
		row.put("user", s.brief((String) n.get("from")));
		JSONObject a = s.detail.post(s, (String) n.get("action_id"));
		if (a != null)
			row.put("action", s.actionJson(a).get("action"));
		return row;
	}

	JSONObject messageJson(ApiServer s, JSONObject m) {
		JSONArray rich = new JSONArray();
		rich.add(ApiServer.obj("c", m.get("text")));
		return ApiServer.obj("news_id", m.get("news_id"), "ctime", m.get("ctime"), "message", rich, "user", s.brief((String) m.get("from")));
	}

	int lastSeq(String uid) {
		int seq = 0;
		for (JSONObject m : messages)
			if (uid.equals(m.get("to")))
				seq = ApiServer.num(m.get("seq"));
		return seq;
	}

	ApiServer.Reply send(ApiServer s, Request r, String uid) {
		String fuid = r.get("fuid");
		String text = r.get("message");
		if (!s.users.containsKey(fuid) || fuid.equals(uid))
			return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "用户不存在"));
		if (text.trim().length() == 0)
			return ApiServer.json(ApiServer.error(ApiServer.RET_BAD_ARGS, "私信内容不能为空"));
		long id = nextId++;
		messages.add(ApiServer.obj("news_id", id, "from", uid, "to", fuid, "ctime", System.currentTimeMillis() / 1000,
				"text", text, "seq", lastSeq(fuid) + 1));
		s.notifyAll(); // wakes the receiver's long poll
		return ApiServer.json(s.result(uid, id));
	}

	ApiServer.Reply received(ApiServer s, Request r, String uid) {
		List<String> ids = Arrays.asList(r.get("messageids").split(","));
		for (JSONObject m : messages)
			if (uid.equals(m.get("to")) && ids.contains(String.valueOf(m.get("news_id"))))
				m.put("received", 1);
		return ApiServer.json(s.result(uid, 1));
	}

	/** /k/<stamp>/<uid>/<seq>: waits (releasing the server's lock) until a message numbered seq or later arrives. */
	ApiServer.Reply poll(ApiServer s, String[] parts) {
		if (parts.length < 5 || !online.containsKey(parts[3]))
			return ApiServer.body(ApiServer.obj("t", "error"));
		String uid = parts[3];
		int seq = ApiServer.num(parts[4]);
		long end = System.currentTimeMillis() + POLL_WAIT;
		JSONArray infos = new JSONArray();
		while (true) {
			for (JSONObject m : messages)
				if (uid.equals(m.get("to")) && ApiServer.num(m.get("seq")) >= seq)
					infos.add(ApiServer.obj("o", messageJson(s, m)));
			long left = end - System.currentTimeMillis();
			if (infos.size() > 0 || left <= 0 || !online.containsKey(uid))
				break;
			try {
				s.wait(left);
			} catch (InterruptedException e) {
				break;
			}
		}
		return ApiServer.body(infos.isEmpty() ? ApiServer.obj("t", "refresh") : ApiServer.obj("t", "inform", "infos", infos));
	}
}
