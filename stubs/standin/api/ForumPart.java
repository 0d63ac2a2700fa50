// Stand-in for the app's API server, part: the forum: bbs/* (sections, topics, replies, members,
// moderation, favourites, the user's own topics and replies). Sections and the first topics come
// from the "forum" key of seed.json; the topics and replies the app posts are stored and listed.
package standin.api;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@SuppressWarnings("unchecked")
final class ForumPart implements ApiServer.Part {

	static final int RET_FORBIDDEN = 100403;

	final Map<String, JSONObject> sections = new LinkedHashMap<String, JSONObject>();
	/** {topic_id, sect_id, sender, title, content, anonymous, topic_type, ctime, is_top, recommend, sink, deleted, pics, replies, reports} */
	final List<JSONObject> topics = new ArrayList<JSONObject>();
	/** uid → favourite topic ids, newest first */
	final Map<String, List<String>> favs = new LinkedHashMap<String, List<String>>();
	/** uid → topic id → number of replies seen */
	final Map<String, Map<String, Integer>> seen = new LinkedHashMap<String, Map<String, Integer>>();
	int nextTopic = 4100;
	int nextReply = 50100;

	/** Takes the "forum" key of the seed, on the first forum request. */
	void load(JSONObject forum) {
		for (Object o : (JSONArray) forum.get("sections")) {
			JSONObject sect = (JSONObject) o;
			sections.put((String) sect.get("sect_id"), sect);
			// "filler_topics": n adds n topics by "filler_by", every tenth one elite.
			for (int i = 1; i <= ApiServer.num(sect.get("filler_topics")); i++)
				topics.add(seedTopic(ApiServer.obj("topic_id", String.valueOf(nextTopic++), "sect_id", sect.get("sect_id"),
						"sender", sect.get("filler_by"), "title", "晒图第" + i + "弹", "content", "今天的宝宝", "ctime", 1717000000L + i * 3600,
						"recommend", i % 10 == 0 ? 1 : 0, "replies", new JSONArray())));
		}
		for (Object o : (JSONArray) forum.get("topics"))
			topics.add(seedTopic((JSONObject) o));
		JSONObject f = (JSONObject) forum.get("favs");
		for (Object uid : f.keySet())
			favs.put((String) uid, new ArrayList<String>((JSONArray) f.get(uid)));
	}

	/** Fills the defaults of a seeded topic; "filler": n adds n replies by the "filler_from" users in turn. */
	JSONObject seedTopic(JSONObject t) {
		for (String k : new String[] {"anonymous", "topic_type", "is_top", "recommend", "sink", "deleted"})
			t.put(k, ApiServer.num(t.get(k)));
		t.put("pics", new JSONArray());
		t.put("reports", new JSONArray());
		long ctime = ((Number) t.get("ctime")).longValue();
		JSONArray replies = new JSONArray();
		for (Object o : (JSONArray) t.get("replies"))
			replies.add(newReply((String) ((JSONObject) o).get("sender"), (String) ((JSONObject) o).get("content"), 0,
					ctime += 600, new JSONArray(), 0));
		JSONArray from = (JSONArray) t.get("filler_from");
		for (int i = 0; i < ApiServer.num(t.get("filler")); i++)
			replies.add(newReply((String) from.get(i % from.size()), "第" + (replies.size() + 1) + "条经验分享", 0, ctime += 60,
					new JSONArray(), 0));
		t.put("replies", replies);
		return t;
	}

	JSONObject newReply(String sender, String content, int anonymous, long ctime, JSONArray pics, int toReplyId) {
		return ApiServer.obj("reply_id", String.valueOf(nextReply++), "sender", sender, "content", content, "anonymous", anonymous,
				"ctime", ctime, "pics", pics, "online_type", 0, "to_reply_id", toReplyId);
	}

	public ApiServer.Reply dispatch(ApiServer s, Request r, String uid) {
		if (!r.path.startsWith("/bbs/"))
			return null;
		if (sections.isEmpty())
			load((JSONObject) s.seed.get("forum"));
		if (uid == null)
			return ApiServer.json(ApiServer.error(ApiServer.RET_TOKEN_INVALID, "登录已过期，请重新登录"));
		String p = r.path.substring(5);
		if (p.equals("index.json")) return index(s, uid);
		if (p.equals("section.json")) return section(s, r, uid);
		if (p.equals("topiclist.json")) return ApiServer.json(s.page(r, uid, topicRows(s, uid, sectionTopics(r))));
		if (p.equals("memberlist.json")) return members(s, r, uid);
		if (p.equals("addtopic")) return addTopic(s, r, uid);
		if (p.equals("topic.json")) return topic(s, r, uid);
		if (p.equals("replylist")) return replyList(s, r, uid);
		if (p.equals("addreply")) return addReply(s, r, uid);
		if (p.equals("operatereply.json")) return operateReply(s, r, uid);
		if (p.equals("operatetopic.json")) return operateTopic(s, r, uid);
		if (p.equals("dofav.json")) return fav(s, r, uid);
		if (p.equals("myfav.json")) return ApiServer.json(s.page(r, uid, topicRows(s, uid, favTopics(uid))));
		if (p.equals("mytopic.json")) return ApiServer.json(s.page(r, uid, topicRows(s, uid, myTopics(uid))));
		if (p.equals("myreplied.json")) return ApiServer.json(s.page(r, uid, topicRows(s, uid, repliedTopics(uid))));
		return null;
	}

	// ---- views ----

	/** Rich-JSON text, as the app reads it with RichTextViewHolder. */
	static String rich(String text) {
		JSONArray a = new JSONArray();
		a.add(ApiServer.obj("c", text));
		return a.toJSONString();
	}

	JSONObject senderInfo(ApiServer s, String uid, int anonymous) {
		if (anonymous == 1)
			return ApiServer.obj("uid", "0", "nick_name", "匿名用户", "logo", "", "gender", 1, "baby", new JSONObject());
		JSONObject out = s.brief(uid);
		JSONArray ids = s.babyIds(uid);
		JSONObject baby = new JSONObject();
		if (!ids.isEmpty()) {
			JSONObject b = s.babyJson((String) ids.get(0));
			baby = ApiServer.obj("name", b.get("name"), "age_str", b.get("age_str"));
		}
		out.put("baby", baby);
		return out;
	}

	JSONObject sectionJson(ApiServer s, JSONObject sect) {
		String id = (String) sect.get("sect_id");
		int topicNum = 0, replyNum = 0, picNum = 0;
		for (JSONObject t : live(id)) {
			topicNum++;
			picNum += ((JSONArray) t.get("pics")).isEmpty() ? 0 : 1;
			for (Object o : replies(t)) {
				replyNum++;
				picNum += ((JSONArray) ((JSONObject) o).get("pics")).isEmpty() ? 0 : 1;
			}
		}
		JSONArray managers = new JSONArray();
		for (Object m : (JSONArray) sect.get("managers"))
			managers.add(s.brief((String) m));
		String icon = ApiServer.IMAGE_HOST + "/f/sect" + id + ".png";
		return ApiServer.obj("sect_id", id, "name", sect.get("name"), "icon", icon, "icon_inner", icon, "topic_num", topicNum,
				"reply_num", replyNum, "pic_num", picNum, "member_num", memberRoles(id).size(), "managers", managers);
	}

	JSONObject topicJson(ApiServer s, String uid, JSONObject t) {
		int anonymous = ApiServer.num(t.get("anonymous"));
		String id = (String) t.get("topic_id");
		JSONObject sect = sections.get(t.get("sect_id"));
		int favNum = 0;
		for (List<String> f : favs.values())
			favNum += f.contains(id) ? 1 : 0;
		return ApiServer.obj("topic_id", id, "sect_id", t.get("sect_id"), "title", rich((String) t.get("title")),
				"content", ApiServer.obj("word", rich((String) t.get("content"))), "sender_info", senderInfo(s, (String) t.get("sender"), anonymous),
				"anonymous", anonymous, "ctime", t.get("ctime"), "edit_info", ApiServer.obj("recommend", t.get("recommend")),
				"is_top", t.get("is_top"), "pic_info", t.get("pics"), "topic_type", t.get("topic_type"), "reply_num", replies(t).size(),
				"fav_num", favNum, "has_fav", favList(uid).contains(id) ? 1 : 0, "is_sender", uid.equals(t.get("sender")) ? 1 : 0,
				"unread_reply", unread(uid, t), "section", ApiServer.obj("name", sect.get("name"),
						"icon_inner", ApiServer.IMAGE_HOST + "/f/sect" + t.get("sect_id") + ".png"));
	}

	JSONObject replyJson(ApiServer s, JSONObject rep) {
		int anonymous = ApiServer.num(rep.get("anonymous"));
		boolean deleted = ApiServer.num(rep.get("online_type")) == 1;
		return ApiServer.obj("reply_id", rep.get("reply_id"), "sender_uid", anonymous == 1 ? "0" : rep.get("sender"),
				"sender_info", senderInfo(s, (String) rep.get("sender"), anonymous), "anonymous", anonymous,
				"online_type", rep.get("online_type"), "content", ApiServer.obj("word", rich(deleted ? "该回复已被版主删除" : (String) rep.get("content"))),
				"ctime", rep.get("ctime"), "pic_info", deleted ? new JSONArray() : rep.get("pics"), "to_reply_id", rep.get("to_reply_id"));
	}

	JSONArray topicRows(ApiServer s, String uid, List<JSONObject> list) {
		JSONArray rows = new JSONArray();
		for (JSONObject t : list)
			rows.add(topicJson(s, uid, t));
		return rows;
	}

	// ---- stored data ----

	static JSONArray replies(JSONObject t) {
		return (JSONArray) t.get("replies");
	}

	static long time(Object o) {
		return ((Number) o).longValue();
	}

	JSONObject findTopic(String id) {
		for (JSONObject t : topics)
			if (t.get("topic_id").equals(id))
				return t;
		return null;
	}

	/** Topics of a section (all sections for null) that are not deleted, newest first. */
	List<JSONObject> live(String sectId) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject t : topics)
			if (ApiServer.num(t.get("deleted")) == 0 && (sectId == null || sectId.equals(t.get("sect_id"))))
				out.add(t);
		Collections.sort(out, new Comparator<JSONObject>() {
			public int compare(JSONObject x, JSONObject y) {
				return Long.compare(time(y.get("ctime")), time(x.get("ctime")));
			}
		});
		return out;
	}

	static long lastReply(JSONObject t) {
		JSONArray replies = replies(t);
		return replies.isEmpty() ? time(t.get("ctime")) : time(((JSONObject) replies.get(replies.size() - 1)).get("ctime"));
	}

	/** order_type 0: latest reply, 1: latest topic, 2: elite only; tops first and sunk ones last. */
	List<JSONObject> sectionTopics(Request r) {
		final int order = ApiServer.num(r.get("order_type"));
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject t : live(r.get("sect_id")))
			if (order != 2 || ApiServer.num(t.get("recommend")) == 1)
				out.add(t);
		Collections.sort(out, new Comparator<JSONObject>() {
			public int compare(JSONObject x, JSONObject y) {
				int c = ApiServer.num(y.get("is_top")) - ApiServer.num(x.get("is_top"));
				if (c == 0)
					c = ApiServer.num(x.get("sink")) - ApiServer.num(y.get("sink"));
				if (c == 0 && order == 0)
					c = Long.compare(lastReply(y), lastReply(x));
				return c;
			}
		});
		return out;
	}

	boolean isManager(String uid, String sectId) {
		JSONObject sect = sections.get(sectId);
		return sect != null && ((JSONArray) sect.get("managers")).contains(uid);
	}

	/** uid → section_role: the managers (1), then everyone who posted there (2). */
	Map<String, Integer> memberRoles(String sectId) {
		Map<String, Integer> roles = new LinkedHashMap<String, Integer>();
		for (Object m : (JSONArray) sections.get(sectId).get("managers"))
			roles.put((String) m, 1);
		for (JSONObject t : live(sectId)) {
			if (!roles.containsKey(t.get("sender")))
				roles.put((String) t.get("sender"), 2);
			for (Object o : replies(t))
				if (!roles.containsKey(((JSONObject) o).get("sender")))
					roles.put((String) ((JSONObject) o).get("sender"), 2);
		}
		return roles;
	}

	List<String> favList(String uid) {
		List<String> f = favs.get(uid);
		if (f == null)
			favs.put(uid, f = new ArrayList<String>());
		return f;
	}

	Map<String, Integer> seenOf(String uid) {
		Map<String, Integer> m = seen.get(uid);
		if (m == null)
			seen.put(uid, m = new LinkedHashMap<String, Integer>());
		return m;
	}

	/** Replies by others after the ones the user has seen. */
	int unread(String uid, JSONObject t) {
		Integer from = seenOf(uid).get(t.get("topic_id"));
		JSONArray replies = replies(t);
		int n = 0;
		for (int i = from == null ? 0 : from; i < replies.size(); i++)
			n += uid.equals(((JSONObject) replies.get(i)).get("sender")) ? 0 : 1;
		return n;
	}

	List<JSONObject> favTopics(String uid) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (String id : favList(uid)) {
			JSONObject t = findTopic(id);
			if (t != null && ApiServer.num(t.get("deleted")) == 0)
				out.add(t);
		}
		return out;
	}

	List<JSONObject> myTopics(String uid) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject t : live(null))
			if (uid.equals(t.get("sender")))
				out.add(t);
		return out;
	}

	/** Others' topics the user replied to, the latest reply of the user first. */
	List<JSONObject> repliedTopics(final String uid) {
		final Map<JSONObject, Long> last = new LinkedHashMap<JSONObject, Long>();
		for (JSONObject t : live(null))
			for (Object o : replies(t))
				if (uid.equals(((JSONObject) o).get("sender")) && !uid.equals(t.get("sender")))
					last.put(t, time(((JSONObject) o).get("ctime")));
		List<JSONObject> out = new ArrayList<JSONObject>(last.keySet());
		Collections.sort(out, new Comparator<JSONObject>() {
			public int compare(JSONObject x, JSONObject y) {
				return Long.compare(last.get(y), last.get(x));
			}
		});
		return out;
	}

	/** The uploaded "ufile" as pic_info: [{url, width, height}], or empty. */
	JSONArray pics(ApiServer s, Request r) {
		JSONArray out = new JSONArray();
		String url = s.saveUpload(r, "ufile");
		if (url != null) {
			int w = 0, h = 0;
			try {
				BufferedImage img = ImageIO.read(new ByteArrayInputStream(r.file("ufile")));
				if (img != null) {
					w = img.getWidth();
					h = img.getHeight();
				}
			} catch (Exception e) {
				// not a picture the JDK reads: no size
			}
			out.add(ApiServer.obj("url", url, "width", w, "height", h));
		}
		return out;
	}

	// ---- endpoints ----

	ApiServer.Reply index(ApiServer s, String uid) {
		JSONArray cates = new JSONArray();
		for (JSONObject sect : sections.values())
			cates.add(sectionJson(s, sect));
		int fav = 0, mine = 0, replied = 0;
		for (JSONObject t : favTopics(uid))
			fav += unread(uid, t);
		for (JSONObject t : myTopics(uid))
			mine += unread(uid, t);
		for (JSONObject t : repliedTopics(uid))
			replied += unread(uid, t);
		JSONObject res = s.result(uid, ApiServer.obj("catelist", cates, "unread_data", ApiServer.obj("fav", fav, "topic", mine, "reply", replied)));
		res.put("has_more", 0);
		return ApiServer.json(res);
	}

	ApiServer.Reply section(ApiServer s, Request r, String uid) {
		if (!sections.containsKey(r.get("sect_id")))
			return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "版块不存在"));
		JSONObject res = s.page(r, uid, topicRows(s, uid, sectionTopics(r)));
		res.put("data", ApiServer.obj("section", sectionJson(s, sections.get(r.get("sect_id"))),
				"topic_list", ApiServer.obj("data", res.get("data"), "has_more", res.remove("has_more"))));
		return ApiServer.json(res);
	}

	ApiServer.Reply members(ApiServer s, Request r, String uid) {
		String sectId = r.get("sect_id");
		if (!sections.containsKey(sectId))
			return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "版块不存在"));
		JSONArray rows = new JSONArray();
		for (Map.Entry<String, Integer> e : memberRoles(sectId).entrySet()) {
			int topicNum = 0, replyNum = 0;
			for (JSONObject t : live(sectId)) {
				topicNum += e.getKey().equals(t.get("sender")) ? 1 : 0;
				for (Object o : replies(t))
					replyNum += e.getKey().equals(((JSONObject) o).get("sender")) ? 1 : 0;
			}
			JSONObject m = senderInfo(s, e.getKey(), 0);
			m.put("section_role", e.getValue());
			m.put("topic_num", topicNum);
			m.put("reply_num", replyNum);
			rows.add(m);
		}
		return ApiServer.json(s.page(r, uid, rows));
	}

	ApiServer.Reply addTopic(ApiServer s, Request r, String uid) {
		if (!sections.containsKey(r.get("sect_id")))
			return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "版块不存在"));
		if (r.get("title").trim().length() == 0 || r.get("content").trim().length() == 0)
			return ApiServer.json(ApiServer.error(ApiServer.RET_BAD_ARGS, "标题和内容不能为空"));
		JSONObject t = ApiServer.obj("topic_id", String.valueOf(nextTopic++), "sect_id", r.get("sect_id"), "sender", uid,
				"title", r.get("title").trim(), "content", r.get("content"), "anonymous", ApiServer.num(r.get("anonymous")) == 1 ? 1 : 0,
				"topic_type", ApiServer.num(r.get("topic_type")), "ctime", System.currentTimeMillis() / 1000, "is_top", 0,
				"recommend", 0, "sink", 0, "deleted", 0, "pics", pics(s, r), "replies", new JSONArray(), "reports", new JSONArray());
		topics.add(t);
		return ApiServer.json(s.result(uid, topicJson(s, uid, t)));
	}

	/** The topic, the first page of its replies and the user's role, beside each other in result (no data level). */
	ApiServer.Reply topic(ApiServer s, Request r, String uid) {
		JSONObject t = findTopic(r.get("topic_id"));
		if (t == null || ApiServer.num(t.get("deleted")) == 1)
			return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "帖子不存在或已被删除"));
		JSONObject topic = topicJson(s, uid, t);
		seenOf(uid).put((String) t.get("topic_id"), replies(t).size());
		JSONArray rows = new JSONArray();
		for (Object o : replies(t))
			rows.add(replyJson(s, (JSONObject) o));
		JSONObject first = s.page(r, uid, rows);
		String sectId = (String) t.get("sect_id");
		int role = isManager(uid, sectId) ? 1 : memberRoles(sectId).containsKey(uid) ? 2 : 3;
		JSONObject res = s.result(uid, null);
		res.remove("data");
		res.put("topic", topic);
		res.put("reply", ApiServer.obj("data", first.get("data"), "has_more", first.get("has_more")));
		res.put("user", ApiServer.obj("section_role", role));
		return ApiServer.json(res);
	}

	ApiServer.Reply replyList(ApiServer s, Request r, String uid) {
		JSONObject t = findTopic(r.get("topic_id"));
		if (t == null || ApiServer.num(t.get("deleted")) == 1)
			return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "帖子不存在或已被删除"));
		JSONArray rows = new JSONArray();
		for (Object o : replies(t))
			rows.add(replyJson(s, (JSONObject) o));
		return ApiServer.json(s.page(r, uid, rows));
	}

	ApiServer.Reply addReply(ApiServer s, Request r, String uid) {
		JSONObject t = findTopic(r.get("topic_id"));
		if (t == null || ApiServer.num(t.get("deleted")) == 1)
			return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "帖子不存在或已被删除"));
		JSONArray pics = pics(s, r);
		if (r.get("content").trim().length() == 0 && pics.isEmpty())
			return ApiServer.json(ApiServer.error(ApiServer.RET_BAD_ARGS, "回复内容不能为空"));
		JSONObject rep = newReply(uid, r.get("content"), ApiServer.num(r.get("anonymous")) == 1 ? 1 : 0,
				System.currentTimeMillis() / 1000, pics, ApiServer.num(r.get("to_reply_id")));
		replies(t).add(rep);
		seenOf(uid).put((String) t.get("topic_id"), replies(t).size());
		return ApiServer.json(s.result(uid, replyJson(s, rep)));
	}

	/** type 2: a manager deletes a reply; data is the changed row, or {error:{msg}}. */
	ApiServer.Reply operateReply(ApiServer s, Request r, String uid) {
		JSONObject t = findTopic(r.get("topic_id"));
		JSONObject rep = null;
		if (t != null)
			for (Object o : replies(t))
				if (((JSONObject) o).get("reply_id").equals(r.get("reply_id")))
					rep = (JSONObject) o;
		if (rep == null)
			return ApiServer.json(s.result(uid, ApiServer.obj("error", ApiServer.obj("msg", "回复不存在"))));
		if (ApiServer.num(r.get("type")) != 2 || !isManager(uid, (String) t.get("sect_id")))
			return ApiServer.json(s.result(uid, ApiServer.obj("error", ApiServer.obj("msg", "只有版主才能删除回复"))));
		rep.put("online_type", 1);
		return ApiServer.json(s.result(uid, replyJson(s, rep)));
	}

	/** type 1..8: top, untop, elite, unelite, delete, undelete, report, sink. */
	ApiServer.Reply operateTopic(ApiServer s, Request r, String uid) {
		JSONObject t = findTopic(r.get("topic_id"));
		if (t == null)
			return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "帖子不存在"));
		int type = ApiServer.num(r.get("type"));
		boolean manager = isManager(uid, (String) t.get("sect_id"));
		if (type == 7) {
			((JSONArray) t.get("reports")).add(uid);
		} else if (type == 5 && (manager || uid.equals(t.get("sender")))) {
			t.put("deleted", 1);
		} else if (!manager || type < 1 || type > 8) {
			return ApiServer.json(ApiServer.error(RET_FORBIDDEN, "只有版主才能这样操作"));
		} else if (type == 1 || type == 2) {
			t.put("is_top", type == 1 ? 1 : 0);
			t.put("sink", 0);
		} else if (type == 3 || type == 4) {
			t.put("recommend", type == 3 ? 1 : 0);
		} else if (type == 6) {
			t.put("deleted", 0);
		} else if (type == 8) {
			t.put("sink", 1);
			t.put("is_top", 0);
		}
		return ApiServer.json(s.result(uid, topicJson(s, uid, t)));
	}

	/** type 0 adds the favourite, 1 removes it. */
	ApiServer.Reply fav(ApiServer s, Request r, String uid) {
		JSONObject t = findTopic(r.get("topic_id"));
		if (t == null || ApiServer.num(t.get("deleted")) == 1)
			return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "帖子不存在或已被删除"));
		List<String> f = favList(uid);
		f.remove(t.get("topic_id"));
		if (ApiServer.num(r.get("type")) == 0)
			f.add(0, (String) t.get("topic_id"));
		return ApiServer.json(s.result(uid, topicJson(s, uid, t)));
	}
}
