// Stands in for the app's backend (every host in stubs/hosts) and the SMS gateway 106.ihuyi.cn, for the tests.
// Backend.start() loads stubs/seed.json into memory and serves https on 127.0.0.1:443 and http on 127.0.0.1:80,
// routing by path for every host name; every answer is computed from that in-memory state.
package net.solbevo.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend {
	static final int PAGE = 5;
	// credit route types 1..8: label and amount
	static final String[] TASK = {"", "投票", "评论", "逛店铺", "分享榜单", "收藏榜单", "收藏商品", "分享重排榜单", "关注媒体"};
	static final int[] GAIN = {0, 2, 5, 1, 10, 2, 2, 20, 2};
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
	// an image with no upload: one of these, picked by its path, so that neighbours differ
	static final byte[][] PNGS = {png(0xFFB74D), png(0x81C784), png(0x64B5F6), png(0xE57373), png(0xBA68C8), png(0x4DB6AC), png(0xFFD54F), png(0x90A4AE)};
	static final byte[] APK = {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // an empty zip
	static final Object lock = new Object();
	static HttpsServer https;
	static HttpServer http;
	static ExecutorService pool;

	// the state, rebuilt by each start()
	static JSONObject app;
	static List<JSONObject> types, medias, ranks, shops, slides, goods, members, records, comments, orders, arranges;
	static Map<Integer, JSONObject> options; // optionId -> option (with its rankId)
	static Map<String, Map<Integer, Boolean>> votes; // mid -> optionId -> up?, in voting order
	static Set<String> collected, credited; // "rank|mid|id", "media|..", "shop|.."; "mid|type|id"
	static Map<String, byte[]> images; // uploaded portraits by path
	static Map<String, String> sms; // mobile -> last content
	static List<String> requests;
	static int seq; // ids of comments, arrangements, orders, uploads, sms

	public static synchronized void start() {
		stop();
		try {
			load(new String(Files.readAllBytes(Paths.get(System.getProperty("backend.seed", "stubs/seed.json"))), UTF_8));
			char[] pw = System.getProperty("backend.password", "changeit").toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
				ks.load(in, pw);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(ks, pw);
			// Robolectric installs Conscrypt as provider #1; SunJSSE can't initialise in that JVM then
			SSLContext ssl = SSLContext.getInstance("TLS", Security.getProvider("Conscrypt") != null ? "Conscrypt" : "SunJSSE");
			ssl.init(kmf.getKeyManagers(), null, null);
			pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			});
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			for (HttpServer s : new HttpServer[] {https, http}) {
				s.createContext("/", Backend::handle);
				s.setExecutor(pool);
				s.start();
			}
		} catch (Exception e) {
			stop();
			throw new IllegalStateException("backend did not start", e);
		}
	}

	public static synchronized void stop() {
		if (https != null) https.stop(0);
		if (http != null) http.stop(0);
		if (pool != null) pool.shutdownNow();
		https = null;
		http = null;
		pool = null;
	}

	/** Last SMS content the gateway was sent for this phone, or null. */
	public static String lastSms(String mobile) {
		synchronized (lock) {
			return sms == null ? null : sms.get(mobile);
		}
	}

	/** The 4-digit verification code in the last SMS to this phone, or null. */
	public static String lastSmsCode(String mobile) {
		String s = lastSms(mobile);
		Matcher m = s == null ? null : Pattern.compile("\\d{4,6}").matcher(s);
		return m != null && m.find() ? m.group() : null;
	}

	/** Requests received over the network so far, as "METHOD host/path?query". */
	public static List<String> requests() {
		synchronized (lock) {
			return new ArrayList<>(requests);
		}
	}

	/** A member's current credit, or -1 for an unknown member. */
	public static int credit(String mid) {
		synchronized (lock) {
			JSONObject m = find(members, "memberId", mid);
			return m == null ? -1 : m.optInt("credit");
		}
	}

	/** Answers a request in-process (not logged): e.g. call("GET", "/v2/rank/1", null), call("POST", "/v2/user/login", "account=..&password=.."). */
	public static String call(String method, String pathAndQuery, String form) {
		int q = pathAndQuery.indexOf('?');
		Req r = new Req(method, q < 0 ? pathAndQuery : pathAndQuery.substring(0, q), "", new byte[0]);
		r.form(q < 0 ? null : pathAndQuery.substring(q + 1));
		r.form(form);
		synchronized (lock) {
			Res res = route(r);
			return res == null ? null : new String(res.data, UTF_8);
		}
	}

	static void load(String seed) throws JSONException {
		JSONObject s = new JSONObject(seed);
		app = s.getJSONObject("app");
		types = list(s, "types");
		medias = list(s, "medias");
		ranks = list(s, "ranks");
		shops = list(s, "shops");
		slides = list(s, "slides");
		goods = list(s, "goods");
		members = list(s, "members");
		records = list(s, "records");
		comments = list(s, "comments");
		orders = list(s, "orders");
		arranges = list(s, "arranges");
		ranks.sort((a, b) -> b.optString("createdAt").compareTo(a.optString("createdAt"))); // newest first
		slides.sort((a, b) -> a.optInt("sort") - b.optInt("sort"));
		options = new HashMap<>();
		for (JSONObject k : ranks) {
			JSONArray os = k.getJSONArray("option");
			for (int i = 0; i < os.length(); i++) {
				options.put(os.getJSONObject(i).getInt("optionId"), os.getJSONObject(i));
				os.getJSONObject(i).put("rankId", k.getInt("rankId"));
			}
		}
		votes = new HashMap<>();
		collected = new LinkedHashSet<>();
		credited = new HashSet<>();
		images = new HashMap<>();
		sms = new HashMap<>();
		requests = new ArrayList<>();
		seq = 500; // above every rank id, so arrangement ids never look like rank ids
		for (JSONObject o : comments) seq = Math.max(seq, o.optInt("id"));
		for (JSONObject o : arranges) seq = Math.max(seq, o.optInt("id"));
		for (JSONObject o : orders) seq = Math.max(seq, o.optInt("orderId"));
	}

	static List<JSONObject> list(JSONObject s, String key) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		JSONArray a = s.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
		return l;
	}

	// ---- HTTP plumbing

	static final class Req {
		String method, path, host;
		byte[] body;
		Map<String, String> p = new HashMap<>();
		int id;

		Req(String method, String path, String host, byte[] body) {
			this.method = method;
			this.path = path;
			this.host = host;
			this.body = body;
		}

		void form(String s) {
			if (s == null || s.isEmpty()) return;
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
		}

		boolean at(String m, String regex) {
			Matcher x = Pattern.compile(regex).matcher(path);
			if (!method.equals(m) || !x.matches()) return false;
			if (x.groupCount() > 0) id = Integer.parseInt(x.group(1));
			return true;
		}

		String s(String k) {
			String v = p.get(k);
			return v == null ? "" : v.trim();
		}

		int i(String k, int d) {
			try {
				return Integer.parseInt(s(k));
			} catch (NumberFormatException e) {
				return d;
			}
		}
	}

	static final class Res {
		int code;
		String type;
		byte[] data;

		Res(int code, String type, byte[] data) {
			this.code = code;
			this.type = type;
			this.data = data;
		}
	}

	static void handle(HttpExchange x) {
		try {
			String h = x.getRequestHeaders().getFirst("Host");
			Req r = new Req(x.getRequestMethod(), x.getRequestURI().getPath(), h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(),
					x.getRequestBody().readAllBytes());
			String q = x.getRequestURI().getRawQuery(), ct = x.getRequestHeaders().getFirst("Content-Type");
			r.form(q);
			if (ct != null && ct.contains("x-www-form-urlencoded")) r.form(new String(r.body, UTF_8));
			Res res;
			synchronized (lock) {
				requests.add(r.method + " " + r.host + r.path + (q == null ? "" : "?" + q));
				res = route(r);
			}
			if (res == null) res = new Res(404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8));
			x.getResponseHeaders().set("Content-Type", res.type);
			x.sendResponseHeaders(res.code, res.data.length == 0 ? -1 : res.data.length);
			x.getResponseBody().write(res.data);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				x.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			x.close();
		}
	}

	static Res ok(Object ret) {
		return json(obj("ret", ret));
	}

	static Res json(JSONObject o) {
		return new Res(200, "application/json; charset=utf-8", o.toString().getBytes(UTF_8));
	}

	static Res html(String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
		return new Res(200, "text/html; charset=utf-8", page.getBytes(UTF_8));
	}

	// ---- routes

	static Res route(Req r) {
		if (r.host.startsWith("images.") && r.method.equals("GET")) {
			byte[] b = images.get(r.path.substring(1));
			return new Res(200, b == null || b[0] == (byte) 0x89 ? "image/png" : "image/jpeg", b == null ? PNGS[Math.floorMod(r.path.hashCode(), PNGS.length)] : b);
		}
		String mid = r.s("mid");
		JSONObject m = find(members, "memberId", mid);

		// rank lists
		if (r.at("GET", "/v2/index")) return ok(blocks(8));
		if (r.at("GET", "/v3/type")) return ok(blocks(16));
		if (r.at("GET", "/v2/ranks/(\\d{1,9})")) return ok(page(items("typeId", r.id), r.i("pn", 1)));
		if (r.at("GET", "/index")) return ok(page(items(null, 0), r.i("page", 1)));
		if (r.at("GET", "/v3/index")) return ok(page(items(null, 0), r.i("pn", 1)));
		if (r.at("GET", "/media/rank/list")) return ok(page(items("mediaId", r.i("mediaId", 0)), r.i("page", 1)));
		if (r.at("GET", "/v2/hot_rank")) {
			List<JSONObject> l = new ArrayList<>(ranks);
			l.sort((a, b) -> b.optInt("browseCount") - a.optInt("browseCount"));
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject k : l.subList(0, Math.min(10, l.size()))) out.add(item(k));
			return ok(array(out));
		}
		if (r.at("GET", "/v2/search")) {
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject k : ranks) if (!r.s("kw").isEmpty() && k.optString("title").contains(r.s("kw"))) out.add(item(k));
			return ok(page(out, r.i("pn", 1)));
		}
		if (r.at("GET", "/v2/slide")) {
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject s : slides) out.add(pick(s, "appSideId", "descriptionText", "imgUrl", "link", "rankId", "sort", "title"));
			return ok(array(out));
		}

		// rank detail, votes, arrangements
		if (r.at("GET", "/v2/rank/(\\d{1,9})")) {
			JSONObject k = find(ranks, "rankId", r.id);
			if (k == null) return ok(null);
			bump(k, "browseCount", 1);
			List<JSONObject> os = new ArrayList<>();
			JSONArray a = k.optJSONArray("option");
			for (int i = 0; i < a.length(); i++) os.add(a.optJSONObject(i));
			return ok(detail(k, os));
		}
		if (r.at("GET", "/v2/r/(\\d{1,9})")) {
			JSONObject a = find(arranges, "id", r.id);
			if (a == null) return ok(null);
			List<JSONObject> os = new ArrayList<>();
			JSONArray ids = a.optJSONArray("option");
			for (int i = 0; i < ids.length(); i++) os.add(options.get(ids.optInt(i)));
			JSONObject d = detail(find(ranks, "rankId", a.optInt("rankId")), os);
			JSONObject who = find(members, "memberId", a.optString("mid"));
			set(d, "arrangeName", who == null ? "" : who.optString("nickName"));
			set(d, "arrangeId", r.id);
			return ok(d);
		}
		if (r.at("POST", "/v2/rank/option/(\\d{1,9})/(up|down)")) {
			JSONObject o = options.get(r.id);
			if (m == null || o == null) return ok(null);
			boolean up = r.path.endsWith("/up");
			Map<Integer, Boolean> mine = votes.computeIfAbsent(mid, k -> new LinkedHashMap<>());
			Boolean was = mine.remove(r.id);
			if (was != null && was != up) bump(o, up ? "downvoteCount" : "upvoteCount", -1);
			if (was == null || was != up) bump(o, up ? "upvoteCount" : "downvoteCount", 1);
			mine.put(r.id, up);
			return ok(option(o));
		}
		if (r.at("GET", "/v2/user/voted_rank")) {
			List<Integer> ids = new ArrayList<>(votes.getOrDefault(mid, Map.of()).keySet());
			Collections.reverse(ids);
			Set<JSONObject> voted = new LinkedHashSet<>();
			for (int id : ids) voted.add(find(ranks, "rankId", options.get(id).optInt("rankId")));
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject k : voted) out.add(item(k));
			return ok(page(out, r.i("pn", 1)));
		}
		if (r.at("POST", "/v2/rank/(\\d{1,9})/arrange")) {
			if (m == null || find(ranks, "rankId", r.id) == null) return ok(null);
			JSONArray order = new JSONArray();
			for (String s : r.s("optionId").split(",")) {
				JSONObject o = options.get(num(s));
				if (o == null || o.optInt("rankId") != r.id) return ok(null);
				order.put(o.optInt("optionId"));
			}
			arranges.add(obj("id", ++seq, "rankId", r.id, "mid", mid, "option", order, "createdAt", now()));
			return ok(seq);
		}
		if (r.at("GET", "/v2/user/arrange")) {
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject a : arranges) {
				if (!a.optString("mid").equals(mid)) continue;
				JSONObject it = item(find(ranks, "rankId", a.optInt("rankId")));
				set(it, "rearrangerId", a.optInt("id"));
				set(it, "arrangeId", a.optInt("id"));
				out.add(0, it);
			}
			return ok(page(out, r.i("pn", 1)));
		}

		// comments
		if (r.at("GET", "/v2/rank/option/(\\d{1,9})/comment") || r.at("GET", "/rank/option/(\\d{1,9})/comments")) return ok(comments("optionId", r.id));
		if (r.at("GET", "/rank/(\\d{1,9})/comments")) return ok(comments("rankId", r.id));
		if (r.at("POST", "/v2/rank/option/(\\d{1,9})/comment") || r.at("POST", "/rank/option/(\\d{1,9})/comments")) {
			if (m == null || !options.containsKey(r.id) || r.s("content").isEmpty()) return ok(null);
			comments.add(obj("id", ++seq, "optionId", r.id, "mid", mid, "body", r.s("content"), "createdAt", now()));
			return ok(seq);
		}
		if (r.at("POST", "/rank/(\\d{1,9})/comments")) { // the id of a rank or of an arrangement
			if (m == null || find(ranks, "rankId", r.id) == null && find(arranges, "id", r.id) == null || r.s("content").isEmpty()) return ok(null);
			comments.add(obj("id", ++seq, "rankId", r.id, "mid", mid, "body", r.s("content"), "createdAt", now()));
			return ok(seq);
		}

		// shops and collections
		if (r.at("GET", "/v2/rank/option/(\\d{1,9})/shop")) return ok(array(shopsWhere("optionId", r.id)));
		if (r.at("GET", "/v2/hot_shop")) return ok(array(shopsWhere("hot", true)));
		if (r.at("POST", "/v2/user/collect_rank")) {
			JSONObject k = find(ranks, "rankId", r.s("rankId"));
			if (m == null || k == null) return ok(null);
			bump(k, "collectCount", toggle("rank|" + mid + "|" + r.s("rankId")) ? 1 : -1);
			return ok(true);
		}
		if (r.at("POST", "/v2/user/collect_media")) {
			if (m == null || find(medias, "mediaId", r.s("mediaId")) == null) return ok(null);
			toggle("media|" + mid + "|" + r.s("mediaId"));
			return ok(true);
		}
		if (r.at("POST", "/v2/user/collect_shop")) {
			JSONObject s = find(shops, "shopId", r.s("shopId"));
			if (m == null || s == null) return ok(null);
			bump(s, "collectCount", toggle("shop|" + mid + "|" + r.s("shopId")) ? 1 : -1);
			return ok(true);
		}
		if (r.at("GET", "/v2/user/collect_rank")) {
			List<JSONObject> out = new ArrayList<>();
			for (String id : collectedIds("rank", mid)) out.add(item(find(ranks, "rankId", id)));
			return ok(page(out, r.i("pn", 1)));
		}
		if (r.at("GET", "/v2/user/collect_media")) {
			List<JSONObject> out = new ArrayList<>();
			for (String id : collectedIds("media", mid)) out.add(media(find(medias, "mediaId", id)));
			return ok(array(out));
		}
		if (r.at("GET", "/v2/user/collect_shop")) {
			List<JSONObject> out = new ArrayList<>();
			for (String id : collectedIds("shop", mid)) out.add(shop(find(shops, "shopId", id)));
			return ok(array(out));
		}

		// members
		if (r.at("POST", "/v2/user/login")) {
			JSONObject a = r.s("account").isEmpty() ? null : find(members, "account", r.s("account"));
			return ok(a != null && a.optString("password").equals(r.p.get("password")) ? member(a) : null);
		}
		if (r.at("POST", "/v2/user/authorize")) {
			if (r.s("code").isEmpty()) return ok(null);
			JSONObject a = find(members, "wxCode", r.s("code"));
			return ok(member(a != null ? a : newMember("", "", r.s("code"))));
		}
		if (r.at("POST", "/v2/user/valiy_account")) return ok(r.s("account").isEmpty() ? null : find(members, "account", r.s("account")) == null);
		if (r.at("POST", "/v2/user/register")) {
			String acc = r.s("account");
			if (acc.isEmpty() || r.s("password").isEmpty()) return json(obj("ret", null, "err", "账号和密码不能为空"));
			if (find(members, "account", acc) != null) return json(obj("ret", null, "err", "账号已存在"));
			boolean invited = !r.s("code").isEmpty() && find(members, "memberId", r.s("code")) != null;
			JSONObject n = newMember(acc, r.p.get("password"), "");
			if (!r.s("name").isEmpty()) set(n, "nickName", r.s("name"));
			if (invited) gain(n, 3000, "邀请码注册");
			return ok(member(n));
		}
		if (r.at("POST", "/v2/user/update")) {
			if (m == null || r.p.containsKey("gender") && !r.s("gender").matches("[012]")) return ok(null); // the client toasts only on null
			if (r.p.containsKey("name")) set(m, "nickName", r.s("name"));
			if (r.p.containsKey("gender")) set(m, "gender", r.i("gender", 0));
			if (r.p.containsKey("city")) set(m, "city", r.s("city"));
			if (r.p.containsKey("himg")) set(m, "headerUrl", r.s("himg"));
			if (r.p.containsKey("age")) set(m, "age", r.s("age"));
			if (r.p.containsKey("profession")) set(m, "profession", r.s("profession"));
			return ok(true);
		}
		if (r.at("POST", "/user/update/portrait")) {
			if (r.body.length == 0) return ok(null);
			String path = "head/upload" + (++seq) + (r.body[0] == (byte) 0x89 ? ".png" : ".jpg");
			images.put(path, r.body);
			return ok(path);
		}
		if (r.at("POST", "/user/update/deliver_address")) {
			if (m == null || r.s("realName").isEmpty() || r.s("cellphone").isEmpty() || r.s("address").isEmpty()) return ok(null);
			set(m, "realName", r.s("realName"));
			set(m, "cellPhone", r.s("cellphone"));
			set(m, "address", r.s("address"));
			return ok(true);
		}
		if (r.at("GET", "/user/credit")) return ok(m == null ? null : m.optInt("credit"));
		if (r.at("GET", "/user/credit/record")) {
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject c : records) if (c.optString("mid").equals(mid)) out.add(0, pick(c, "credit", "task", "createdAt"));
			return ok(array(out));
		}
		if (r.at("POST", "/v2/user/credit/add")) {
			int type = r.i("type", 0);
			if (m == null || type < 1 || type >= TASK.length) return ok(null);
			if (credited.add(mid + "|" + type + "|" + r.i("id", 0))) gain(m, GAIN[type], TASK[type]);
			return ok(m.optInt("credit"));
		}

		// credit mall
		if (r.at("GET", "/v2/credit/store") || r.at("GET", "/credit/store")) {
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject g : goods)
				out.add(pick(g, "goodId", "credit", "descriptionText", "expireAt", "imgUrl", "inStockCount", "isVirtual", "name", "price", "status", "sideImgUrl"));
			return ok(array(out));
		}
		if (r.at("POST", "/v2/credit/store/(\\d{1,9})/order")) {
			JSONObject g = find(goods, "goodId", r.id);
			if (m == null || g == null || g.optInt("status") != 1 || g.optInt("inStockCount") <= 0
					|| m.optInt("credit") < g.optInt("credit") || m.optString("address").isEmpty()) return ok(null);
			bump(g, "inStockCount", -1);
			gain(m, -g.optInt("credit"), "兑换" + g.optString("name"));
			String day = now().substring(0, 10).replace("-", "");
			orders.add(obj("orderId", ++seq, "mid", mid, "goodId", r.id, "logisticsCompany", "", "logisticsId", "", "isOutOfStock", 0,
					"businessNumber", "SB" + day + seq, "createdAt", now()));
			return ok(true);
		}
		if (r.at("GET", "/v2/user/credit_order")) {
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject o : orders) {
				if (!o.optString("mid").equals(mid)) continue;
				JSONObject it = pick(o, "orderId", "logisticsCompany", "logisticsId", "isOutOfStock", "businessNumber");
				set(it, "good", pick(find(goods, "goodId", o.optInt("goodId")), "goodId", "imgUrl", "name"));
				out.add(0, it);
			}
			return ok(array(out));
		}

		// static files, web pages, SMS gateway
		if (r.at("GET", "/android_app/android_version.txt"))
			return new Res(200, "text/plain; charset=utf-8", pick(app, "versionCode").toString().getBytes(UTF_8));
		if (r.at("GET", "/android_app/solbevo.apk")) return new Res(200, "application/vnd.android.package-archive", APK);
		if (r.at("GET", "/v2/exchange")) {
			StringBuilder b = new StringBuilder(m == null ? "<p>请先登录</p>" : "<p>" + esc(m.optString("nickName")) + " 积分：" + m.optInt("credit") + "</p>");
			b.append("<ul>");
			for (JSONObject g : goods) {
				int st = g.optInt("status");
				b.append("<li>").append(esc(g.optString("name"))).append(" — ").append(g.optInt("credit")).append(" 积分（")
						.append(st == 2 ? "未开始" : st == 3 || g.optInt("inStockCount") <= 0 ? "已结束" : "剩余" + g.optInt("inStockCount")).append("）</li>");
			}
			return html("积分商城", b.append("</ul>").toString());
		}
		if (r.at("GET", "/bang/(\\d{1,9})")) {
			JSONObject k = find(ranks, "rankId", r.id);
			return k == null ? null : html(k.optString("title"), sharePage(k, k.optJSONArray("option")));
		}
		if (r.at("GET", "/r/(\\d{1,9})")) {
			JSONObject a = find(arranges, "id", r.id);
			if (a == null) return null;
			JSONObject k = find(ranks, "rankId", a.optInt("rankId")), who = find(members, "memberId", a.optString("mid"));
			JSONArray os = new JSONArray();
			for (int i = 0; i < a.optJSONArray("option").length(); i++) os.put(options.get(a.optJSONArray("option").optInt(i)));
			return html((who == null ? "" : who.optString("nickName")) + "重排的" + k.optString("title"), sharePage(k, os));
		}
		if (r.path.equals("/webservice/sms.php")) {
			String code = "2", msg = "提交成功";
			if (r.s("mobile").isEmpty()) {
				code = "406";
				msg = "手机格式不正确，格式为11位的手机号码";
			} else {
				sms.put(r.s("mobile"), r.s("content"));
			}
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SubmitResult xmlns=\"http://106.ihuyi.cn/\">\n<code>" + code + "</code>\n<msg>"
					+ msg + "</msg>\n<smsid>" + (code.equals("2") ? ++seq : 0) + "</smsid>\n</SubmitResult>";
			return new Res(200, "text/xml; charset=utf-8", xml.getBytes(UTF_8));
		}
		return null;
	}

	// ---- views of the state

	static JSONArray blocks(int n) {
		JSONArray a = new JSONArray();
		for (JSONObject t : types) {
			if (t.optInt("typeId") > n) continue;
			JSONArray first = page(items("typeId", t.optInt("typeId")), 1);
			a.put(obj("typeId", t.optInt("typeId"), "typeName", t.optString("typeName"), "rankList", first == null ? new JSONArray() : first));
		}
		return a;
	}

	static List<JSONObject> items(String key, int id) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject k : ranks) if (key == null || k.optInt(key) == id) l.add(item(k));
		return l;
	}

	static JSONObject item(JSONObject k) {
		JSONObject it = pick(k, "rankId", "title", "imageUrl", "browseCount", "collectCount");
		set(it, "commentCount", count("rankId", k.optInt("rankId")));
		set(it, "rearrangerId", 0);
		return it;
	}

	static JSONObject detail(JSONObject k, List<JSONObject> os) {
		JSONObject d = item(k);
		set(d, "descriptionText", k.optString("descriptionText"));
		set(d, "media", media(find(medias, "mediaId", k.optInt("mediaId"))));
		JSONArray a = new JSONArray();
		for (JSONObject o : os) a.put(option(o));
		set(d, "option", a);
		JSONArray rate = new JSONArray(); // related: the same type first, then the newest others
		for (int pass = 0; pass < 2; pass++)
			for (JSONObject o : ranks)
				if (rate.length() < 2 && o != k && (o.optInt("typeId") == k.optInt("typeId")) == (pass == 0)) rate.put(item(o));
		set(d, "rateRank", rate);
		return d;
	}

	static JSONObject option(JSONObject o) {
		JSONObject it = pick(o, "optionId", "title", "imageUrl", "descriptionText", "downvoteCount", "upvoteCount");
		set(it, "commentCount", count("optionId", o.optInt("optionId")));
		set(it, "sale", !shopsWhere("optionId", o.optInt("optionId")).isEmpty());
		return it;
	}

	static JSONObject media(JSONObject m) {
		JSONObject it = pick(m, "mediaId", "mediaName", "weiXinNo", "weiXinUrl", "childs", "logoUrl");
		set(it, "ranksNum", items("mediaId", m.optInt("mediaId")).size());
		return it;
	}

	static JSONObject shop(JSONObject s) {
		JSONObject it = pick(s, "title", "price", "buyUrl", "imgUrl", "collectCount", "descriptionText");
		set(it, "shopId", s.optString("shopId"));
		return it;
	}

	static List<JSONObject> shopsWhere(String key, Object v) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject s : shops) if (s.optString(key).equals(String.valueOf(v))) l.add(shop(s));
		return l;
	}

	static JSONObject member(JSONObject m) {
		return pick(m, "memberId", "nickName", "credit", "gender", "headerUrl", "address", "cellPhone", "realName", "age", "city", "profession");
	}

	static JSONObject newMember(String account, String password, String wxCode) {
		int id = 10001;
		for (JSONObject o : members) id = Math.max(id, o.optInt("memberId") + 1);
		JSONObject n = obj("memberId", String.valueOf(id), "account", account, "password", password, "wxCode", wxCode,
				"nickName", account.isEmpty() ? "微信用户" + id : account, "credit", 0, "gender", 0, "headerUrl", "", "address", "",
				"cellPhone", "", "realName", "", "age", "", "city", "");
		members.add(n);
		return n;
	}

	static void gain(JSONObject m, int credit, String task) {
		bump(m, "credit", credit);
		records.add(obj("mid", m.optString("memberId"), "credit", credit, "task", task, "createdAt", now()));
	}

	static JSONArray comments(String key, int id) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject c : comments) {
			if (c.optInt(key) != id) continue;
			JSONObject who = find(members, "memberId", c.optString("mid"));
			out.add(0, obj("memberId", c.optString("mid"), key.equals("optionId") ? "optionCommentId" : "rankCommentId", c.optInt("id"),
					"memberName", who == null ? "" : who.optString("nickName"), "commentBody", c.optString("body"),
					"headerUrl", who == null ? "" : who.optString("headerUrl"), "createdAt", c.optString("createdAt")));
		}
		return array(out);
	}

	static int count(String key, int id) {
		int n = 0;
		for (JSONObject c : comments) if (c.optInt(key) == id) n++;
		return n;
	}

	static boolean toggle(String key) {
		return collected.remove(key) ? false : collected.add(key);
	}

	static List<String> collectedIds(String kind, String mid) {
		List<String> l = new ArrayList<>();
		for (String k : collected) if (k.startsWith(kind + "|" + mid + "|")) l.add(0, k.substring(k.lastIndexOf('|') + 1));
		return l;
	}

	static String sharePage(JSONObject k, JSONArray os) {
		StringBuilder b = new StringBuilder("<img src=\"http://images.rankapp.example/" + esc(k.optString("imageUrl")) + "\"><p>"
				+ esc(k.optString("descriptionText")) + "</p><ol>");
		for (int i = 0; i < os.length(); i++) {
			JSONObject o = os.optJSONObject(i);
			b.append("<li>").append(esc(o.optString("title"))).append(" 赞").append(o.optInt("upvoteCount")).append(" 踩").append(o.optInt("downvoteCount")).append("</li>");
		}
		return b.append("</ol>").toString();
	}

	// ---- small helpers

	static JSONArray page(List<JSONObject> l, int pn) {
		int from = (Math.max(pn, 1) - 1) * PAGE;
		return from >= l.size() ? null : new JSONArray(l.subList(from, Math.min(l.size(), from + PAGE)));
	}

	static JSONArray array(List<JSONObject> l) {
		return l.isEmpty() ? null : new JSONArray(l);
	}

	static JSONObject find(List<JSONObject> l, String key, Object id) {
		for (JSONObject o : l) if (o.optString(key).equals(String.valueOf(id))) return o;
		return null;
	}

	static JSONObject pick(JSONObject o, String... keys) {
		JSONObject it = new JSONObject();
		for (String k : keys) set(it, k, o.opt(k));
		return it;
	}

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) set(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	static void set(JSONObject o, String key, Object v) {
		try {
			o.put(key, v == null ? JSONObject.NULL : v);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static void bump(JSONObject o, String key, int by) {
		set(o, key, o.optInt(key) + by);
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static String now() {
		return OffsetDateTime.now(ZoneOffset.ofHours(8)).format(TIME);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static byte[] png(int c) { // a 160x120 PNG of one colour
		byte[] row = new byte[1 + 160 * 3];
		for (int x = 1; x < row.length; x += 3) {
			row[x] = (byte) (c >> 16);
			row[x + 1] = (byte) (c >> 8);
			row[x + 2] = (byte) c;
		}
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream(), z = new ByteArrayOutputStream();
			try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
				for (int y = 0; y < 120; y++) {
					d.write(row);
				}
			}
			b.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
			chunk(b, "IHDR", ByteBuffer.allocate(13).putInt(160).putInt(120).put(new byte[] {8, 2, 0, 0, 0}).array());
			chunk(b, "IDAT", z.toByteArray());
			chunk(b, "IEND", new byte[0]);
			return b.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void chunk(ByteArrayOutputStream b, String type, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(UTF_8));
		crc.update(data);
		b.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		b.writeBytes(type.getBytes(UTF_8));
		b.writeBytes(data);
		b.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
