// Stand-in for the e-learning server: users, sessions, balances, orders, recharges, catalogue, pictures and downloads, reached as an HTTP proxy.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class StubServer {
	public static final int PAGE = 4;
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	static class User {
		int id;
		String username, password, email, phone;
		float balance;
	}

	record Order(String user, Map<String, String> resource, Map<String, String> theme, float pay, LocalDateTime buy, LocalDateTime limit) {}

	record Recharge(String user, String type, float amount, LocalDateTime time) {}

	private final HttpServer server;
	private final ExecutorService pool;
	private final Catalog cat;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final List<Order> orders = new ArrayList<>();
	private final List<Recharge> recharges = new ArrayList<>();
	private final Map<String, Float> validKeys = new HashMap<>();
	private final Map<String, String> usedKeys = new HashMap<>();
	private final Set<String> payingCards = new HashSet<>();
	private final List<String> alipayOrders = new ArrayList<>();
	private final List<String[]> feedback = new ArrayList<>();
	private final List<String[]> mails = new ArrayList<>();

	private StubServer(int port) throws IOException {
		cat = new Catalog(Path.of(System.getProperty("stub.data", "stubs/data")));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				ex.close();
			}
		});
		server.start();
	}

	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
		System.out.println(s.port());
	}

	// Test hooks: only a test's own call makes a key or a card pay (once).
	public synchronized void addValidKey(String key, float amount) {
		validKeys.put(key, amount);
	}

	public synchronized void addPayingCard(String number, String password) {
		payingCards.add(number + "\t" + password);
	}

	public synchronized void setBalance(String username, float balance) {
		users.get(username).balance = balance;
	}

	/** Feedback received: {email, content, message}. */
	public synchronized List<String[]> feedback() {
		return new ArrayList<>(feedback);
	}

	/** Mails the server would have sent: {to, subject, body}. */
	public synchronized List<String[]> mails() {
		return new ArrayList<>(mails);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/upload/")) {
			upload(ex, path.substring("/upload/".length()));
			return;
		}
		Map<String, String> f = form(ex);
		Object answer;
		synchronized (this) {
			answer = api(ex, path, f, users.get(sessions.get(cookie(ex))));
		}
		if (answer == null)
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		else
			send(ex, 200, "application/json;charset=UTF-8", json(answer).getBytes(StandardCharsets.UTF_8));
	}

	private Object api(HttpExchange ex, String path, Map<String, String> f, User u) {
		switch (path) {
		case "/login": {
			User x = users.get(f.get("user.username"));
			if (x == null)
				return o("flag", 0);
			if (!x.password.equals(f.get("user.password")))
				return o("flag", 1);
			newSession(ex, x);
			return o("flag", 2, "user", o("id", x.id, "username", x.username, "email", x.email, "phone", x.phone, "balance", x.balance));
		}
		case "/register": {
			String name = f.get("user.username"), email = f.get("user.email");
			if (users.containsKey(name))
				return o("flag", 0);
			if (userByEmail(email) != null)
				return o("flag", 1);
			User x = new User();
			x.id = users.size() + 1;
			x.username = name;
			x.password = f.get("user.password");
			x.email = email;
			x.phone = f.get("user.phone");
			users.put(name, x);
			newSession(ex, x);
			return o("flag", 3);
		}
		case "/updateInformation": {
			// flag 0: message is the new password; flag 1: message is the new e-mail. user.password is the current password.
			if (u == null)
				return o("flag", 1);
			if (!u.password.equals(f.get("user.password")))
				return o("flag", 0);
			String value = f.get("message");
			if ("1".equals(f.get("flag"))) {
				User other = userByEmail(value);
				if (other != null && other != u)
					return o("flag", 3);
				u.email = value;
			} else
				u.password = value;
			return o("flag", 2);
		}
		case "/findPassword": {
			User x = userByEmail(f.get("user.email"));
			if (x == null)
				return o("flag", 0);
			mails.add(new String[] { x.email, "找回密码", "您好，" + x.username + "：您的密码是 " + x.password });
			return o("flag", 2);
		}
		case "/logout":
			sessions.remove(cookie(ex));
			return o("flag", 1);
		case "/feedback":
			feedback.add(new String[] { f.get("email"), f.get("content"), f.get("message") });
			return o("flag", 1);
		case "/loadMessage": {
			String flag = f.get("flag");
			return "0".equals(flag) ? o("flag", 1, "message", cat.help) : "1".equals(flag) ? o("flag", 1, "message", cat.treaty) : o("flag", 0);
		}
		case "/rechargeByActivation": {
			String key = f.get("message");
			if (u == null)
				return o("flag", 0);
			if (u.username.equals(usedKeys.get(key)))
				return o("flag", 1);
			Float amount = validKeys.remove(key);
			if (amount == null)
				return o("flag", 2);
			usedKeys.put(key, u.username);
			credit(u, "激活码充值", amount);
			return o("flag", 3, "balance", amount);
		}
		case "/rechargeByShengzhoufu": {
			// flag: 0 移动, 1 联通, 2 电信; balance: the card's face value; money: the amount in fen.
			if (u == null)
				return o("flag", 0, "balance", 0, "message", "您已掉线，请重新登录");
			if (!payingCards.remove(f.get("number") + "\t" + f.get("password")))
				return o("flag", 1, "balance", 0, "message", "充值失败：卡号或密码错误");
			float amount = num(f.get("money")) / 100f;
			credit(u, new String[] { "移动充值卡", "联通充值卡", "电信充值卡" }[num(f.get("flag"))], amount);
			return o("flag", 2, "balance", amount, "message", "充值成功");
		}
		case "/getAlipayOrderID": {
			// The order number is made, and the order stays unpaid: no payment service answers here.
			if (u == null)
				return o("flag", 0);
			String no = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + (alipayOrders.size() + 1);
			alipayOrders.add(no);
			return o("flag", 1, "out_trade_no", no);
		}
		case "/getRechargeRecords": {
			List<Object> l = new ArrayList<>();
			for (Recharge r : recharges)
				if (u != null && r.user().equals(u.username))
					l.add(o("balance", r.amount(), "rechargeType", o("typename", r.type()), "rechargetime", r.time().format(TIME)));
			return o("flag", u == null ? 0 : l.isEmpty() ? 1 : 2, "records", l);
		}
		case "/getConsumptionRecords": {
			List<Object> l = new ArrayList<>();
			for (Order r : orders)
				if (u != null && r.user().equals(u.username))
					l.add(o("buytime", r.buy().format(TIME), "limittime", r.limit().format(TIME), "pay", r.pay(),
							"theme", r.theme() == null ? null : o("id", Catalog.i(r.theme(), "id"), "themename", r.theme().get("themename")),
							"resource", r.resource() == null ? null : o("id", Catalog.i(r.resource(), "id"), "resourcename", r.resource().get("resourcename"))));
			return o("flag", u == null ? 0 : l.isEmpty() ? 1 : 2, "orders", l);
		}
		case "/buyResourceOrTheme":
			return o("flag", buy(u, num(f.get("flag")) == 1, num(f.get("id"))));
		case "/loadResources":
			return loadResources(f);
		case "/loadThemes":
			return page(cat.themes, num(f.get("page")), "themes", cat::themeJson);
		case "/loadLevels": {
			List<Object> l = new ArrayList<>();
			for (Map<String, String> x : cat.levels)
				l.add(o("id", Catalog.i(x, "id"), "levelname", x.get("levelname"), "picture", x.get("picture")));
			return o("flag", l.isEmpty() ? 1 : 2, "levels", l);
		}
		case "/loadSubjects": {
			// subject_id 0 asks for the top subjects, another id for that subject's sub-subjects.
			List<Object> l = new ArrayList<>();
			for (Map<String, String> x : cat.subjects)
				if (Catalog.i(x, "parent") == num(f.get("subject_id")))
					l.add(o("id", Catalog.i(x, "id"), "subjectname", x.get("subjectname"), "sequence", Catalog.i(x, "sequence"), "picture", x.get("picture")));
			return o("flag", l.isEmpty() ? 1 : 2, "subjects", l);
		}
		case "/loadDetailResource": {
			Map<String, String> r = Catalog.byId(cat.resources, num(f.get("id")));
			if (r == null)
				return o("flag", 1);
			// flag below 2: must be bought first (0 without a session); 2 free; 4 bought.
			int flag = Catalog.f(r, "cost") == 0 ? 2 : u == null ? 0 : bought(u, r) ? 4 : 1;
			List<Object> l = new ArrayList<>();
			for (Map<String, String> x : cat.lessonsOf(r))
				l.add(o("id", Catalog.i(x, "id"), "volume", Catalog.i(x, "volume"), "oldname", x.get("oldname")));
			return o("flag", flag, "resource", cat.resourceJson(r, true), "detailResources", l);
		}
		case "/loadResourceAddress": {
			// id is a lesson id; flag 1 is a new download (counted), 0 a resumed one.
			Map<String, String> l = Catalog.byId(cat.lessons, num(f.get("id")));
			Map<String, String> r = l == null ? null : Catalog.byId(cat.resources, Catalog.i(l, "resource_id"));
			if (r == null)
				return o("flag", 3);
			boolean paid = Catalog.f(r, "cost") > 0;
			if (u == null && (paid || Catalog.i(r, "needregister") == 1))
				return o("flag", 0);
			if (paid && !bought(u, r))
				return o("flag", 1);
			if ("1".equals(f.get("flag")))
				r.put("countdownload", String.valueOf(Catalog.i(r, "countdownload") + 1));
			return o("flag", 2, "message", Catalog.filePath(l));
		}
		case "/loadAdvertisements": {
			List<Object> l = new ArrayList<>();
			for (Map<String, String> a : cat.adverts) {
				Map<String, String> t = Catalog.byId(cat.themes, Catalog.i(a, "theme_id"));
				Map<String, String> r = Catalog.byId(cat.resources, Catalog.i(a, "resource_id"));
				l.add(o("id", Catalog.i(a, "id"), "picture", a.get("picture"), "theme", t == null ? null : cat.themeJson(t),
						"resource", r == null ? null : cat.resourceJson(r, false)));
			}
			return o("flag", 3, "advertisements", l);
		}
		case "/checkVersion": {
			boolean newer = compareVersions(cat.version.get("versionname"), f.getOrDefault("version", "0")) > 0;
			return o("flag", 1, "version", newer ? o("address", cat.version.get("address"), "message", cat.version.get("message"))
					: o("address", "null", "message", "已是最新版本"));
		}
		default:
			return null;
		}
	}

	private Object loadResources(Map<String, String> f) {
		int category = num(f.get("category_id")), level = num(f.get("level_id")), subject = num(f.get("subject_id")), theme = num(f.get("theme_id"));
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> r : cat.resources) {
			int s = Catalog.i(r, "subject_id");
			if ((category == 0 || Catalog.i(r, "category_id") == category) && (level == 0 || Catalog.i(r, "level_id") == level)
					&& (subject == 0 || s == subject || cat.parentOf(s) == subject) && (theme == 0 || Catalog.i(r, "theme_id") == theme))
				l.add(r);
		}
		String name = f.get("theme_name");
		// "热门课程" lists by downloads; every other list (最新推荐, grade, subject, theme) newest first.
		l.sort(Comparator.comparingInt((Map<String, String> r) -> Catalog.i(r, name != null && name.contains("热门") ? "countdownload" : "id")).reversed());
		return page(l, num(f.get("page")), "resources", r -> cat.resourceJson(r, false));
	}

	/** flag 1 no data, 2 page out of range, 3 a page of PAGE rows. */
	private static Map<String, Object> page(List<Map<String, String>> l, int page, String key, Function<Map<String, String>, Object> fn) {
		int count = (l.size() + PAGE - 1) / PAGE;
		List<Object> rows = new ArrayList<>();
		if (page >= 1 && page <= count)
			for (Map<String, String> r : l.subList((page - 1) * PAGE, Math.min(page * PAGE, l.size())))
				rows.add(fn.apply(r));
		return o("flag", l.isEmpty() ? 1 : rows.isEmpty() ? 2 : 3, "countpage", count, key, rows);
	}

	/** 0 no session, 1 missing, 2 free, 3 balance too low, 4 bought before (or in a bought theme), 5 bought now. */
	private int buy(User u, boolean isTheme, int id) {
		if (u == null)
			return 0;
		Map<String, String> x = Catalog.byId(isTheme ? cat.themes : cat.resources, id);
		if (x == null)
			return 1;
		float pay = Catalog.f(x, isTheme ? "price" : "cost");
		if (pay == 0)
			return 2;
		if (isTheme ? themeBought(u, id) : bought(u, x))
			return 4;
		if (u.balance < pay)
			return 3;
		u.balance = Math.round((u.balance - pay) * 100) / 100f;
		LocalDateTime now = LocalDateTime.now().withNano(0);
		orders.add(new Order(u.username, isTheme ? null : x, isTheme ? x : null, pay, now, now.plusDays(isTheme ? 365 : Catalog.i(x, "validity"))));
		return 5;
	}

	private boolean bought(User u, Map<String, String> r) {
		for (Order o : orders)
			if (o.user().equals(u.username) && o.resource() == r && o.limit().isAfter(LocalDateTime.now()))
				return true;
		return themeBought(u, Catalog.i(r, "theme_id"));
	}

	private boolean themeBought(User u, int theme) {
		for (Order o : orders)
			if (o.user().equals(u.username) && o.theme() != null && Catalog.i(o.theme(), "id") == theme && o.limit().isAfter(LocalDateTime.now()))
				return true;
		return false;
	}

	private void credit(User u, String type, float amount) {
		u.balance = Math.round((u.balance + amount) * 100) / 100f;
		recharges.add(new Recharge(u.username, type, amount, LocalDateTime.now().withNano(0)));
	}

	private User userByEmail(String email) {
		for (User x : users.values())
			if (x.email.equals(email))
				return x;
		return null;
	}

	private void newSession(HttpExchange ex, User u) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, u.username);
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
	}

	private static String cookie(HttpExchange ex) {
		for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String c : h.split(";"))
				if (c.trim().startsWith("JSESSIONID="))
					return c.trim().substring("JSESSIONID=".length());
		return null;
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int k = 0; k < Math.max(x.length, y.length); k++) {
			int d = (k < x.length ? num(x[k]) : 0) - (k < y.length ? num(y[k]) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}

	/** GET a picture or a download; "Range: bytes=N-" or "bytes=N-M" gets 206 with that part. */
	private void upload(HttpExchange ex, String path) throws IOException {
		byte[] b = cat.upload(path);
		if (b == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			send(ex, 200, type, b);
			return;
		}
		String[] r = range.substring("bytes=".length()).split("-", -1);
		int from = Math.min(num(r[0]), b.length), to = r[1].isEmpty() ? b.length - 1 : Math.min(num(r[1]), b.length - 1);
		byte[] part = java.util.Arrays.copyOfRange(b, from, Math.max(from, to + 1));
		ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (from + part.length - 1) + "/" + b.length);
		send(ex, 206, type, part);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** Form fields from the query and an urlencoded body. */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> f = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery(), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String s : ((q == null ? "" : q) + "&" + body).split("&")) {
			int eq = s.indexOf('=');
			if (eq > 0)
				f.put(URLDecoder.decode(s.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(s.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return f;
	}

	/** A number from a form field, 0 when it is missing or not a number (e.g. theme_name's "null"). */
	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static Map<String, Object> o(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2)
			m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	static String json(Object v) {
		if (v == null)
			return "null";
		if (v instanceof Number || v instanceof Boolean)
			return v.toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof Map<?, ?> m) {
			for (Map.Entry<?, ?> e : m.entrySet())
				sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey().toString())).append(':').append(json(e.getValue()));
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		}
		if (v instanceof List<?> l) {
			for (Object x : l)
				sb.append(sb.length() == 0 ? "[" : ",").append(json(x));
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		}
		sb.append('"');
		for (char c : v.toString().toCharArray())
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c == '\n')
				sb.append("\\n");
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		return sb.append('"').toString();
	}
}
