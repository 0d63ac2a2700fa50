// Stand-in for the app's API server, part: posting: action/add.json, action/multiphoto.json, album/*, lbs/getpois.json.
// A post is stored in ApiServer.actions (so action/list.json returns it), its files among the uploads;
// album templates and places come from the seed's "album_templates" and "pois".
package standin.api;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

@SuppressWarnings("unchecked")
final class PostsPart implements ApiServer.Part {

	int nextAction = 31001;

	public ApiServer.Reply dispatch(ApiServer s, Request r, String uid) {
		String p = r.path;
		if (p.startsWith("/f/") && p.endsWith(".amr") && s.images.containsKey(p)) {
			ApiServer.Reply out = new ApiServer.Reply();
			out.type = "audio/amr";
			out.body = s.images.get(p);
			return out;
		}
		if (!p.equals("/action/add.json") && !p.equals("/action/multiphoto.json") && !p.startsWith("/album/")
				&& !p.equals("/lbs/getpois.json"))
			return null;
		if (uid == null)
			return ApiServer.json(ApiServer.error(ApiServer.RET_TOKEN_INVALID, "登录已过期，请重新登录"));
		if (p.equals("/action/add.json")) return add(s, r, uid);
		if (p.equals("/action/multiphoto.json")) return multiPhoto(s, r, uid);
		if (p.equals("/album/templates.json")) return templates(s, r, uid);
		if (p.equals("/album/frameslist.json")) return frames(s, r, uid);
		return pois(s, r, uid);
	}

	ApiServer.Reply add(ApiServer s, Request r, String uid) {
		int type = ApiServer.num(r.get("type"));
		if (!s.babyIds(uid).contains(r.get("bao_id")) || type < 1 || type > 5)
			return ApiServer.json(ApiServer.error(ApiServer.RET_BAD_ARGS, "参数错误"));
		Object parsed = JSONValue.parse(r.get("content"));
		JSONObject content = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
		long ctime = ApiServer.num(content.get("ctime"));
		JSONObject a = ApiServer.obj("uid", String.valueOf(nextAction++), "bao_id", r.get("bao_id"), "sender_uid", uid,
				"type", String.valueOf(type), "ctime", ctime > 0 ? ctime : System.currentTimeMillis() / 1000,
				"content", str(content.get("word")), "milestone", ApiServer.num(content.get("milestone")),
				"custom_milestone", str(content.get("custom_milestone")), "like_num", 0, "comment_num", 0,
				"privacy", r.get("privacy"), "outsites", r.get("outsites"), "boot_id", r.get("boot_id"));
		Object bewith = JSONValue.parse(r.get("bewith"));
		a.put("bewith", bewith instanceof JSONArray ? bewith : new JSONArray());
		for (Object o : (JSONArray) s.seed.get("pois"))
			if (((JSONObject) o).get("poiid").equals(r.get("poiid")))
				a.put("location", o);
		JSONObject ugc = new JSONObject();
		if (type == 4 || type == 5) {
			JSONArray pics = new JSONArray();
			JSONObject pic = pic(s, r);
			if (pic != null)
				pics.add(pic);
			ugc.put("pics", pics);
			Object count = JSONValue.parse(r.get("count"));
			ugc.put("pics_total", count instanceof JSONObject ? ApiServer.num(((JSONObject) count).get("total")) : pics.size());
			if (type == 5)
				a.put("template_id", str(content.get("template_id")));
		} else if (type == 3) {
			String url = "";
			if (r.file("ufile") != null) {
				url = ApiServer.IMAGE_HOST + "/f/up" + (s.nextImage++) + ".amr";
				s.images.put(url.substring(ApiServer.IMAGE_HOST.length()), r.file("ufile"));
			}
			ugc.put("sound", ApiServer.obj("url_mp3", url, "play_time", ApiServer.num(content.get("play_time"))));
		}
		a.put("ugc", ugc);
		s.actions.add(a);
		s.latestId++;
		return ApiServer.json(s.result(uid, s.actionJson(a)));
	}

	/** One more photo (or album page) of a post the sender's family owns. */
	ApiServer.Reply multiPhoto(ApiServer s, Request r, String uid) {
		for (JSONObject a : s.actions) {
			if (a.get("uid").equals(r.get("action_id")) && s.babyIds(uid).contains(a.get("bao_id"))) {
				JSONObject pic = pic(s, r);
				if (pic == null)
					return ApiServer.json(ApiServer.error(ApiServer.RET_BAD_ARGS, "没有收到照片"));
				((JSONArray) ((JSONObject) a.get("ugc")).get("pics")).add(pic);
				return ApiServer.json(s.result(uid, s.actionJson(a)));
			}
		}
		return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "动态不存在"));
	}

	/** The uploaded ufile as {url, width, height}, or null when none came. */
	JSONObject pic(ApiServer s, Request r) {
		String url = s.saveUpload(r, "ufile");
		if (url == null)
			return null;
		int w = 0, h = 0;
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(r.file("ufile")));
			w = img.getWidth();
			h = img.getHeight();
		} catch (Exception e) {
			// not a picture the JDK reads: sizes stay 0
		}
		return ApiServer.obj("url", url, "width", w, "height", h);
	}

	static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	ApiServer.Reply templates(ApiServer s, Request r, String uid) {
		JSONObject res = s.page(r, uid, (JSONArray) s.seed.get("album_templates"));
		JSONArray list = new JSONArray();
		for (Object o : (JSONArray) res.get("data")) {
			JSONObject t = (JSONObject) o;
			list.add(ApiServer.obj("albumid", t.get("albumid"), "preview", t.get("preview")));
		}
		res.put("data", ApiServer.obj("list", list));
		return ApiServer.json(res);
	}

	ApiServer.Reply frames(ApiServer s, Request r, String uid) {
		for (Object o : (JSONArray) s.seed.get("album_templates"))
			if (String.valueOf(((JSONObject) o).get("albumid")).equals(r.get("templateid")))
				return ApiServer.json(s.result(uid, o));
		return ApiServer.json(ApiServer.error(ApiServer.RET_NOT_FOUND, "模板不存在"));
	}

	/** Places whose name or address holds the keyword, nearest to lon/lat first, paged by start/num. */
	ApiServer.Reply pois(ApiServer s, Request r, String uid) {
		final double lat = parse(r.get("lat")), lon = parse(r.get("lon"));
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Object o : (JSONArray) s.seed.get("pois")) {
			JSONObject poi = (JSONObject) o;
			if (poi.get("name").toString().contains(r.get("keyword")) || poi.get("location").toString().contains(r.get("keyword")))
				found.add(poi);
		}
		if (!Double.isNaN(lat) && !Double.isNaN(lon))
			Collections.sort(found, new Comparator<JSONObject>() {
				public int compare(JSONObject x, JSONObject y) {
					return Double.compare(dist(x, lat, lon), dist(y, lat, lon));
				}
			});
		JSONObject res = s.page(r, uid, found);
		JSONArray list = new JSONArray();
		for (Object o : (JSONArray) res.get("data")) {
			JSONObject poi = (JSONObject) o;
			list.add(ApiServer.obj("poiid", poi.get("poiid"), "name", poi.get("name"), "location", poi.get("location")));
		}
		res.put("data", ApiServer.obj("pois", list));
		return ApiServer.json(res);
	}

	static double parse(String v) {
		try {
			return Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	static double dist(JSONObject poi, double lat, double lon) {
		double dy = ((Number) poi.get("lat")).doubleValue() - lat, dx = ((Number) poi.get("lon")).doubleValue() - lon;
		return dx * dx + dy * dy;
	}
}
