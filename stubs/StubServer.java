/*
 * Stand-in for the app's backend: the form post to {ServerAddress}/RequestHandler.ashx.
 * The real backend can't be had; this small server speaks the same wire (form fields version=1 and
 * xml=Base64(AES/ECB/PKCS5Padding(key, envelope)), answer Base64(AES(key, <xml><code/><objects/></xml>)))
 * and computes every answer from data it keeps in memory, loaded from its data file (stubs/data.xml).
 * It also serves the terms page (/terms.html) and a social sign-in page (/signin?brand=<id>).
 * Run: java stubs/StubServer.java 127.0.0.1 8080 stubs/data.xml   In tests: StubServer.start(0, "stubs/data.xml").
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StubServer {

	static final byte[] KEY = Arrays.copyOf("ENCRYPTION_KEY_PLACEHOLDER".getBytes(), 16);

	/** One object: its class name, its fields in order (String, Rec, or List of Rec), stub-only attributes. */
	static final class Rec {
		final String cls;
		final LinkedHashMap<String, Object> f = new LinkedHashMap<>();
		final HashMap<String, String> at = new HashMap<>();
		boolean nested;

		Rec(String cls) { this.cls = cls; }

		String s(String k) { Object v = f.get(k); return v instanceof String ? ((String) v).trim() : ""; }
		long l(String k) { try { return (long) Double.parseDouble(s(k)); } catch (Exception e) { return 0; } }
		double d(String k) { try { return Double.parseDouble(s(k)); } catch (Exception e) { return 0; } }
		boolean b(String k) { return Boolean.parseBoolean(s(k)); }

		Rec put(String k, Object v) {
			f.put(k, v instanceof Rec || v instanceof List ? v : String.valueOf(v));
			return this;
		}

		@SuppressWarnings("unchecked")
		List<Rec> list(String k) {
			Object v = f.get(k);
			if (!(v instanceof List)) f.put(k, v = new ArrayList<Rec>());
			return (List<Rec>) v;
		}

		Rec copy() {
			Rec r = new Rec(cls);
			r.nested = nested;
			r.at.putAll(at);
			for (Map.Entry<String, Object> e : f.entrySet()) {
				Object v = e.getValue();
				if (v instanceof Rec) v = ((Rec) v).copy();
				else if (v instanceof List) {
					List<Rec> l = new ArrayList<>();
					for (Object o : (List<?>) v) l.add(((Rec) o).copy());
					v = l;
				}
				r.f.put(e.getKey(), v);
			}
			return r;
		}

		void write(StringBuilder sb, String tag) {
			sb.append('<').append(tag).append(nested ? " nodeType=\"object\">" : ">");
			for (Map.Entry<String, Object> e : f.entrySet()) {
				Object v = e.getValue();
				if (v instanceof Rec) { ((Rec) v).write(sb, e.getKey()); continue; }
				sb.append('<').append(e.getKey()).append('>');
				if (v instanceof List) for (Object o : (List<?>) v) ((Rec) o).write(sb, ((Rec) o).cls);
				else sb.append(((String) v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
				sb.append("</").append(e.getKey()).append('>');
			}
			sb.append("</").append(tag).append('>');
		}
	}

	/** Thrown by a handler to answer with a code and no objects. */
	static final class Fail extends RuntimeException {
		final int code;
		Fail(int code) { super(null, null, false, false); this.code = code; }
	}

	/** One decoded request: envelope, params, objects, and the authenticated user (null = anonymous). */
	static final class Req {
		String email, pw, object, method;
		final Map<String, String> p = new HashMap<>();
		final List<Rec> objects = new ArrayList<>();
		Rec user;
		int authCode;

		String p(String k) { String v = p.get(k); return v == null || v.equals("null") ? "" : v.trim(); }
		long pl(String k) { try { return (long) Double.parseDouble(p(k)); } catch (Exception e) { return 0; } }
		double pd(String k) { try { return Double.parseDouble(p(k)); } catch (Exception e) { return 0; } }
		long uid() { return user == null ? 0 : user.l("Id"); }
		Rec me() { if (user == null) throw new Fail(authCode != 0 ? authCode : 707); return user; }
		Rec obj(String cls) { for (Rec r : objects) if (r.cls.equals(cls)) return r; return null; }
	}

	interface Handler { List<Rec> run(Req q); }

	final Map<String, List<Rec>> db = new LinkedHashMap<>();
	final Map<String, String> config = new HashMap<>();
	final Map<String, Handler> handlers = new HashMap<>();
	final List<String> log = new ArrayList<>();
	private HttpServer http;
	private ExecutorService pool;

	// ---------------------------------------------------------------- start / stop

	/** Starts on 127.0.0.1; port 0 takes a free port. */
	public static StubServer start(int port, String dataFile) {
		return start("127.0.0.1", port, dataFile);
	}

	static StubServer start(String host, int port, String dataFile) {
		StubServer s = new StubServer();
		try {
			s.load(dataFile);
			s.http = HttpServer.create(new InetSocketAddress(host, port), 0);
		} catch (Exception e) {
			throw new IllegalStateException("stub: cannot start with " + dataFile, e);
		}
		s.routes();
		s.http.createContext("/RequestHandler.ashx", s::request);
		s.http.createContext("/", s::page);
		s.http.createContext("/signin", s::signin);
		s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub"); t.setDaemon(true); return t; });
		s.http.setExecutor(s.pool);
		s.http.start();
		return s;
	}

	public int port() { return http.getAddress().getPort(); }

	public String address() { return "http://127.0.0.1:" + port(); }

	/** The mails the stub has sent, each as "to: subject" (tests read what the server then holds). */
	public List<String> mails() {
		List<String> l = new ArrayList<>();
		for (Rec m : all("Mail")) l.add(m.s("To") + ": " + m.s("Subject"));
		return l;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		StubServer s = start(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 8080,
				args.length > 2 ? args[2] : "stubs/data.xml");
		System.out.println("StubServer listening on " + s.http.getAddress());
	}

	// ---------------------------------------------------------------- data

	static List<Element> kids(Node n) {
		List<Element> l = new ArrayList<>();
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE) l.add((Element) c);
		return l;
	}

	/** An element with element children is a nested object (nodeType="object" or any text-only child), else a list. */
	static Rec read(Element e) {
		Rec r = new Rec(e.getTagName());
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			Node a = e.getAttributes().item(i);
			if (!a.getNodeName().equals("nodeType")) r.at.put(a.getNodeName(), a.getNodeValue());
		}
		for (Element c : kids(e)) {
			List<Element> k = kids(c);
			boolean nested = c.getAttribute("nodeType").equals("object") || k.stream().anyMatch(x -> kids(x).isEmpty());
			if (k.isEmpty()) r.f.put(c.getTagName(), c.getTextContent());
			else if (nested) { Rec n = read(c); n.nested = true; r.f.put(c.getTagName(), n); }
			else { List<Rec> l = new ArrayList<>(); for (Element x : k) l.add(read(x)); r.f.put(c.getTagName(), l); }
		}
		return r;
	}

	static Element parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setCoalescing(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
	}

	void load(String file) throws Exception {
		Element root = parse(java.nio.file.Files.readAllBytes(new File(file).toPath()));
		for (int i = 0; i < root.getAttributes().getLength(); i++)
			config.put(root.getAttributes().item(i).getNodeName(), root.getAttributes().item(i).getNodeValue());
		for (Element e : kids(root)) all(e.getTagName()).add(read(e));
	}

	List<Rec> all(String cls) { return db.computeIfAbsent(cls, k -> new ArrayList<>()); }

	List<Rec> find(String cls, Predicate<Rec> p) {
		List<Rec> l = new ArrayList<>();
		for (Rec r : all(cls)) if (p.test(r)) l.add(r);
		return l;
	}

	Rec byId(String cls, long id) {
		for (Rec r : all(cls)) if (r.l("Id") == id) return r;
		return null;
	}

	/** Stores a record under a new Id (the class's highest plus one). */
	Rec insert(Rec r) {
		long max = 0;
		for (Rec x : all(r.cls)) max = Math.max(max, x.l("Id"));
		r.f.remove("Id");
		LinkedHashMap<String, Object> rest = new LinkedHashMap<>(r.f);
		r.f.clear();
		r.put("Id", max + 1);
		r.f.putAll(rest);
		all(r.cls).add(r);
		return r;
	}

	static String now() {
		return new SimpleDateFormat("M/d/yyyy hh:mm:ss a", Locale.US).format(new Date());
	}

	/** Data values may name the stub's own address, {server}, and days relative to today, {today}, {today+3}. */
	String expand(String s) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{today([+-][0-9]+)?\\}").matcher(s.replace("{server}", address()));
		StringBuilder sb = new StringBuilder();
		while (m.find()) m.appendReplacement(sb, new SimpleDateFormat("M/d/yyyy", Locale.US).format(new Date(System.currentTimeMillis()
				+ 86400000L * (m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", ""))))));
		return m.appendTail(sb).toString();
	}

	static List<Rec> copies(List<Rec> l) {
		List<Rec> c = new ArrayList<>();
		for (Rec r : l) c.add(r.copy());
		return c;
	}

	// ---------------------------------------------------------------- HTTP

	static byte[] aes(int mode, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(KEY, "AES"));
		return c.doFinal(data);
	}

	static void send(HttpExchange x, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, body.length);
		try (OutputStream o = x.getResponseBody()) { o.write(body); }
	}

	/** The data's Page records (path attribute, HTML field), e.g. the terms of use at /terms.html. */
	void page(HttpExchange x) throws IOException {
		String html;
		synchronized (this) {
			List<Rec> p = find("Page", r -> r.at.getOrDefault("path", "").equals(x.getRequestURI().getPath()));
			html = p.isEmpty() ? null : expand(p.get(0).s("HTML"));
		}
		if (html == null) { x.sendResponseHeaders(404, -1); x.close(); }
		else send(x, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	void request(HttpExchange x) throws IOException {
		String answer;
		try {
			Map<String, String> form = new HashMap<>();
			for (String kv : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) form.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
			byte[] xml = aes(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(form.getOrDefault("xml", "")));
			synchronized (this) { answer = answer(xml); }
		} catch (Exception e) {
			e.printStackTrace();
			answer = "<xml><code>702</code><objects></objects></xml>";
		}
		try {
			send(x, "text/plain", Base64.getEncoder().encode(aes(Cipher.ENCRYPT_MODE, answer.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** Decodes the envelope, authenticates, dispatches on object.method and writes the answer. */
	String answer(byte[] xml) throws Exception {
		Req q = new Req();
		for (Element e : kids(parse(xml))) {
			String n = e.getTagName();
			if (n.equals("params")) {
				for (Element p : kids(e)) {
					Element k = kids(p).size() > 0 ? kids(p).get(0) : null, v = kids(p).size() > 1 ? kids(p).get(1) : null;
					if (k != null) q.p.put(k.getTextContent().trim(), v == null ? "" : v.getTextContent());
				}
			} else if (n.equals("objects")) {
				for (Element o : kids(e)) q.objects.add(read(o));
			} else if (n.equals("email")) q.email = e.getTextContent().trim();
			else if (n.equals("pw")) q.pw = e.getTextContent();
			else if (n.equals("objectName")) q.object = e.getTextContent().trim();
			else if (n.equals("method")) q.method = e.getTextContent().trim();
		}
		if (q.email != null && !q.email.isEmpty() && !q.email.equals("null")) {
			List<Rec> u = find("User", r -> r.s("Email").equalsIgnoreCase(q.email));
			if (u.isEmpty()) q.authCode = 703;
			else if (!u.get(0).at.getOrDefault("pw", "").equals(q.pw)) q.authCode = 700;
			else if (!u.get(0).at.getOrDefault("confirmed", "false").equals("true")) q.authCode = 701;
			else q.user = u.get(0);
		}
		Handler h = handlers.get(q.object + "." + q.method);
		int code;
		StringBuilder sb = new StringBuilder();
		try {
			if (h == null) throw new Fail(704);
			List<Rec> out = h.run(q);
			code = out == null ? 1 : out.isEmpty() ? 705 : 1;
			for (Rec r : out == null ? List.<Rec>of() : out) { r.nested = false; r.write(sb, r.cls); }
		} catch (Fail f) {
			code = f.code;
			sb.setLength(0);
		}
		System.out.println("stub: " + q.object + "." + q.method + " " + q.p + " user=" + q.uid() + " -> " + code);
		return "<xml><code>" + code + "</code><objects>" + expand(sb.toString()) + "</objects></xml>";
	}

	// ---------------------------------------------------------------- social sign-in

	final Map<String, String> tokens = new HashMap<>();

	/** The social networks' sign-in page: hands out a token and secret that saveSocialNetwork accepts for that brand. */
	void signin(HttpExchange x) throws IOException {
		String q = String.valueOf(x.getRequestURI().getQuery()), brand = q.replaceAll(".*brand=([0-9]+).*", "$1"), token, secret;
		synchronized (this) {
			Rec b = brand.matches("[0-9]+") ? byId("SocialNetworkBrand", Long.parseLong(brand)) : null;
			if (b == null) { x.sendResponseHeaders(404, -1); x.close(); return; }
			token = "tk" + brand + "x" + (tokens.size() + 1);
			secret = Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
			tokens.put(token, secret + "/" + brand);
			brand = b.s("Name");
		}
		send(x, "text/html; charset=utf-8", ("<html><head><title>" + brand + "</title></head><body><p>Signed in to " + brand
				+ ".</p><token>" + token + "</token><secret>" + secret + "</secret></body></html>").getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- the methods

	void on(String name, Handler h) { handlers.put(name, h); }

	long typeKey(String object, String value) {
		for (Rec t : all("AggregatedObjectType"))
			if (t.s("ObjectName").equals(object) && t.s("Value").equals(value)) return t.l("Key");
		return 0;
	}

	/** A user as others see him: no e-mail or password. */
	static Rec pub(Rec u) {
		Rec r = u.copy();
		r.f.remove("Email");
		r.f.remove("Password");
		return r;
	}

	static long at(Rec r, String k) { try { return Long.parseLong(r.at.getOrDefault(k, "0")); } catch (Exception e) { return 0; } }

	/** A relation record (stub-only class, attributes only) matching all the given attribute values. */
	Rec rel(String cls, String... kv) {
		for (Rec r : all(cls)) {
			boolean m = true;
			for (int i = 0; i < kv.length; i += 2) m &= kv[i + 1].equals(r.at.get(kv[i]));
			if (m) return r;
		}
		return null;
	}

	Rec addRel(String cls, String... kv) {
		Rec r = rel(cls, kv);
		if (r == null) {
			all(cls).add(r = new Rec(cls));
			for (int i = 0; i < kv.length; i += 2) r.at.put(kv[i], kv[i + 1]);
		}
		return r;
	}

	void delRel(String cls, String... kv) { all(cls).remove(rel(cls, kv)); }

	/** Friendship: a Friend record (user, friend, blocked) per side that invited or accepted. */
	Rec link(long a, long b) { return rel("Friend", "user", "" + a, "friend", "" + b); }

	Rec friendView(long me, Rec o) {
		long id = o.l("Id");
		Rec mine = link(me, id), theirs = link(id, me), f = pub(o);
		boolean blocked = mine != null && "true".equals(mine.at.get("blocked"));
		f.put("IsOwner", mine != null).put("InvitationSent", mine != null && theirs == null).put("IsAccepted", mine != null && theirs != null)
				.put("IsBlocked", blocked).put("StateId", blocked ? 4 : mine == null ? 3 : theirs == null ? 2 : 1);
		return f;
	}

	List<Rec> friends(long me) {
		List<Rec> l = new ArrayList<>();
		for (Rec u : all("User"))
			if (u.l("Id") != me && (link(me, u.l("Id")) != null || link(u.l("Id"), me) != null)) l.add(friendView(me, u));
		return l;
	}

	Rec other(Req q) {
		Rec o = byId("User", q.pl("UserId"));
		if (o == null || o == q.me()) throw new Fail(708);
		return o;
	}

	static double dist(double lat1, double lon1, double lat2, double lon2) {
		double r = Math.PI / 180, a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
				+ Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lon2 - lon1) * r / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	Rec action(long ui, String control, String objectType, long objectId) {
		return new Rec("ActionEvent").put("Id", 0).put("UITypeId", ui).put("UIControlId", typeKey("UIControl", control))
				.put("ObjectTypeId", typeKey("ObjectType", objectType)).put("ObjectTypeName", objectType).put("ObjectId", objectId).put("OnInnerTouchUp", true);
	}

	static Rec events(Rec... a) {
		Rec l = new Rec("ActionEventList").put("Id", 0).put("ActionEvents", new ArrayList<>(List.of(a)));
		l.nested = true;
		return l;
	}

	/** POIs (the selected categories, and accepted friends with a position) within Radius, close ones grouped. */
	List<Rec> nearby(Req q) {
		double lat = q.pd("Latitude"), lon = q.pd("Longitude"), radius = q.pd("Radius");
		long me = q.uid();
		boolean all = me == 0 || rel("UserPOICategory", "user", "" + me) == null;
		List<Rec> c = new ArrayList<>();
		for (Rec p : all("POI"))
			if (all || rel("UserPOICategory", "user", "" + me, "category", p.s("POICategoryId")) != null) c.add(p.copy());
		for (Rec f : friends(me))
			if (f.b("IsAccepted") && (f.d("Lat") != 0 || f.d("Lon") != 0))
				c.add(new Rec("POI").put("Id", 100000 + f.l("Id")).put("Title", f.s("UserName")).put("Lat", f.d("Lat")).put("Lon", f.d("Lon"))
						.put("POICategoryId", 183).put("UserId", f.l("Id")).put("LannoraImageIdMarkerIcon", f.l("LannoraImageObjectId"))
						.put("ActionEventList", events(action(typeKey("UIType", "ViewController"), "MessageDetailActivity", "User", f.l("Id")))));
		for (Rec p : c) p.put("DistanceInMeters", dist(lat, lon, p.d("Lat"), p.d("Lon")))
				.put("IsBookmarked", rel("Bookmark", "user", "" + me, "poi", p.s("Id")) != null).put("GroupCount", 1).put("CategoryCount", 1);
		c.removeIf(p -> p.d("DistanceInMeters") > radius);
		c.sort(Comparator.comparingDouble(p -> p.d("DistanceInMeters")));
		double near = radius > 100 ? radius / 10 : 0;
		List<Rec> out = new ArrayList<>();
		while (!c.isEmpty()) {
			Rec first = c.get(0);
			List<Rec> g = new ArrayList<>();
			for (Rec p : c) if (p == first || near > 0 && dist(first.d("Lat"), first.d("Lon"), p.d("Lat"), p.d("Lon")) <= near) g.add(p);
			c.removeAll(g);
			if (g.size() == 1) { out.add(first); continue; }
			double glat = 0, glon = 0, spread = 0;
			for (Rec p : g) { glat += p.d("Lat") / g.size(); glon += p.d("Lon") / g.size(); }
			Set<String> cats = new HashSet<>();
			for (Rec p : g) { spread = Math.max(spread, dist(glat, glon, p.d("Lat"), p.d("Lon"))); cats.add(p.s("POICategoryId")); }
			out.add(new Rec("POI").put("Id", 0).put("Title", g.size() + " places").put("Lat", glat).put("Lon", glon)
					.put("POICategoryId", cats.size() == 1 ? first.s("POICategoryId") : "0").put("GroupCount", g.size()).put("CategoryCount", cats.size())
					.put("GroupRadiusInMeters", (long) Math.ceil(spread)).put("DistanceInMeters", spread)
					.put("LannoraImageIdMarkerIcon", first.s("LannoraImageIdMarkerIcon")));
		}
		return out;
	}

	/** A post-it with its author nested. */
	List<Rec> postIt(Rec stored) {
		Rec p = stored.copy(), u = byId("User", at(p, "user"));
		if (u != null) { Rec a = new Rec("User").put("Id", u.l("Id")).put("UserName", u.s("UserName")); a.nested = true; p.put("User", a); }
		return List.of(p);
	}

	Rec need(String cls, long id) {
		Rec r = byId(cls, id);
		if (r == null) throw new Fail(708);
		return r;
	}

	void routes() {
		on("FloqrNxt2meSettings.getSettingsForApplication", q -> copies(all("LannoraNxt2meSettings")));
		on("AggregatedObjectType.getAggregatedObjectTypes", q -> copies(all("AggregatedObjectType")));

		// users and friends
		on("User.getUser", q -> {
			if (q.user != null) { Rec u = q.user.copy(); u.f.remove("Password"); return List.of(u); }
			if (q.authCode != 0) throw new Fail(q.authCode);
			return List.of(new Rec("User").put("Id", 0).put("RoleId", 0));
		});
		on("User.getFriends", q -> friends(q.me().l("Id")));
		on("User.getUsersByName", q -> {
			String n = q.p("Name").toLowerCase();
			List<Rec> l = new ArrayList<>();
			for (Rec u : all("User"))
				if (u != q.me() && u.b("PubliclyFindable") && "true".equals(u.at.get("confirmed")) && !n.isEmpty() && u.s("UserName").toLowerCase().contains(n)) l.add(pub(u));
			return l;
		});
		on("User.joinUser", q -> {
			Rec j = q.obj("User");
			if (j == null || j.s("Email").isEmpty() || j.s("Password").isEmpty() || !find("User", u -> u.s("Email").equalsIgnoreCase(j.s("Email"))).isEmpty())
				throw new Fail(708);
			Rec u = insert(new Rec("User").put("UserName", j.s("UserName")).put("Email", j.s("Email")).put("RoleId", 1).put("LanguageId", j.l("LanguageId"))
					.put("PubliclyFindable", true));
			u.at.put("pw", j.s("Password"));
			u.at.put("confirmed", config.getOrDefault("confirmNewUsers", "false"));
			all("Mail").add(new Rec("Mail").put("To", j.s("Email")).put("Subject", "Confirm your account"));
			return List.of(pub(u));
		});
		on("User.updateUser", q -> {
			Rec me = q.me(), u = q.obj("User");
			if (u != null) for (String k : List.of("UserName", "PubliclyFindable", "LanguageId", "Lat", "Lon", "StateId"))
				if (u.f.containsKey(k)) me.put(k, u.s(k));
			return null;
		});
		on("User.forgotPassword", q -> {
			if (find("User", u -> u.s("Email").equalsIgnoreCase(q.p("Email"))).isEmpty()) throw new Fail(703);
			all("Mail").add(new Rec("Mail").put("To", q.p("Email")).put("Subject", "Your password"));
			return null;
		});
		on("User.inviteFriendByEmail", q -> {
			long me = q.me().l("Id");
			if (!q.p("Email").contains("@")) throw new Fail(708);
			all("Mail").add(new Rec("Mail").put("To", q.p("Email")).put("Subject", q.user.s("UserName") + " invites you"));
			for (Rec u : find("User", u -> u.s("Email").equalsIgnoreCase(q.p("Email")) && u.l("Id") != me))
				addRel("Friend", "user", "" + me, "friend", u.s("Id"));
			return null;
		});
		on("User.savePhoto", q -> {
			Rec me = q.me();
			if (q.p("Photo").isEmpty()) throw new Fail(708);
			Rec img = insert(new Rec("LannoraImageObject").put("Name", "photo of " + me.s("UserName")).put("Data", q.p("Photo")));
			me.put("LannoraImageObjectId", img.l("Id"));
			return null;
		});
		on("User.inviteFriend", q -> { Rec o = other(q); addRel("Friend", "user", q.user.s("Id"), "friend", o.s("Id")); return null; });
		on("User.withdrawInvitation", q -> { Rec o = other(q); delRel("Friend", "user", q.user.s("Id"), "friend", o.s("Id")); return null; });
		on("User.blockFriend", q -> { Rec o = other(q); addRel("Friend", "user", q.user.s("Id"), "friend", o.s("Id")).at.put("blocked", "true"); return null; });
		on("User.unblockFriend", q -> {
			Rec o = other(q), l = link(q.user.l("Id"), o.l("Id"));
			if (l != null) l.at.remove("blocked");
			return null;
		});
		on("User.deleteFriend", q -> {
			Rec o = other(q);
			delRel("Friend", "user", q.user.s("Id"), "friend", o.s("Id"));
			delRel("Friend", "user", o.s("Id"), "friend", q.user.s("Id"));
			return null;
		});

		// messages
		on("PrivateMessage.getChangedMessages", q -> {
			long me = q.me().l("Id"), last = q.pl("LastMessageId");
			List<Rec> l = find("PrivateMessage", m -> m.l("Id") > last && (m.l("SenderUserId") == me && !m.b("DeletedBySender")
					|| m.l("ReceipentUserId") == me && !m.b("DeletedByReceipent")));
			l.sort(Comparator.comparingLong((Rec m) -> m.l("Id")).reversed());
			return copies(l);
		});
		on("PrivateMessage.saveMessages", q -> {
			long me = q.me().l("Id");
			for (Rec m : q.objects) {
				if (!m.cls.equals("PrivateMessage") || byId("User", m.l("ReceipentUserId")) == null) throw new Fail(708);
				insert(new Rec("PrivateMessage").put("SenderUserId", me).put("ReceipentUserId", m.l("ReceipentUserId")).put("Message", m.s("Message"))
						.put("DeletedBySender", false).put("DeletedByReceipent", false).put("IsRead", false).put("CreatedAt", now()));
			}
			return null;
		});
		on("PrivateMessage.deleteMessages", q -> {
			long me = q.me().l("Id"), o = q.pl("UserId");
			for (Rec m : all("PrivateMessage")) {
				if (m.l("SenderUserId") == me && m.l("ReceipentUserId") == o) m.put("DeletedBySender", true);
				if (m.l("SenderUserId") == o && m.l("ReceipentUserId") == me) m.put("DeletedByReceipent", true);
			}
			return null;
		});

		// map: POIs, bookmarks, categories, post-its, object pages
		on("POI.getPOIsGroupedNearby", this::nearby);
		on("POI.createBookmark", q -> { need("POI", q.pl("POIId")); addRel("Bookmark", "user", q.me().s("Id"), "poi", q.p("POIId")); return null; });
		on("POI.removeBookmark", q -> { delRel("Bookmark", "user", q.me().s("Id"), "poi", q.p("POIId")); return null; });
		on("POICategory.getPOICategories", q -> {
			List<Rec> l = copies(find("POICategory", c -> c.l("ParentPOICategoryId") == q.pl("ParentPOICategoryId")));
			for (Rec c : l) c.put("ChildCount", find("POICategory", x -> x.l("ParentPOICategoryId") == c.l("Id")).size())
					.put("IsSelected", rel("UserPOICategory", "user", "" + q.uid(), "category", c.s("Id")) != null);
			return l;
		});
		on("UserPOICategory.setUserPOICategory", q -> {
			need("POICategory", q.pl("POICategoryId"));
			addRel("UserPOICategory", "user", q.me().s("Id"), "category", q.p("POICategoryId"));
			return null;
		});
		on("UserPOICategory.deleteUserPOICategory", q -> { delRel("UserPOICategory", "user", q.me().s("Id"), "category", q.p("POICategoryId")); return null; });
		on("PostIt.savePostIt", q -> {
			Rec me = q.me();
			String text = q.p("Message");
			if (text.length() < 6 || text.length() > 200) throw new Fail(708);
			Rec p = insert(new Rec("PostIt").put("Message", text).put("CreatedAt", now()));
			p.at.put("user", me.s("Id"));
			insert(new Rec("POI").put("Title", text.length() > 20 ? text.substring(0, 20) + "..." : text).put("Description", text)
					.put("Lat", q.pd("Latitude")).put("Lon", q.pd("Longitude")).put("POICategoryId", config.getOrDefault("postItCategory", "5"))
					.put("UserId", me.l("Id")).put("LannoraImageIdMarkerIcon", config.getOrDefault("postItIcon", "0"))
					.put("ActionEventList", events(action(typeKey("UIType", "ViewController"), "ViewPostItActivity", "PostIt", p.l("Id")))));
			return postIt(p);
		});
		on("PostIt.getPostIt", q -> postIt(need("PostIt", q.pl("PostItId"))));
		on("GUI.getHTML", q -> {
			String type = "";
			for (Rec t : all("AggregatedObjectType"))
				if (t.s("ObjectName").equals("ObjectType") && t.l("Key") == q.pl("ObjectTypeId")) type = t.s("Value");
			Rec o = need(type, q.pl("ObjectId"));
			StringBuilder h = new StringBuilder("<html><head><title>" + type + "</title></head><body>");
			for (String k : List.of("Title", "UserName", "Name", "Description", "LeadText", "MainText", "Message"))
				if (!o.s(k).isEmpty()) h.append(h.indexOf("<h1>") < 0 ? "<h1>" + o.s(k) + "</h1>" : "<p>" + o.s(k) + "</p>");
			return List.of(new Rec("GUI").put("Id", o.l("Id")).put("HTML", h + "</body></html>"));
		});

		// images
		on("LannoraImageObject.getImages", q -> copies(all("LannoraImageObject")));
		on("LannoraImageObject.getImage", q -> { Rec i = byId("LannoraImageObject", q.pl("ImageId")); return i == null ? List.of() : List.of(i.copy()); });
		on("LannoraImageObject.saveImages", q -> {
			q.me();
			for (Rec i : q.objects) {
				if (i.s("Data").isEmpty()) throw new Fail(708);
				insert(new Rec("LannoraImageObject").put("Name", i.s("Name")).put("Data", i.s("Data")).put("MediaListId", i.l("MediaListId")));
			}
			return null;
		});

		// menu, activities
		on("MenuOption.getMenuOptions", q -> {
			List<Rec> l = copies(find("MenuOption", m -> at(m, "parent") == q.pl("ParentMenuOptionId")));
			for (Rec m : l) {
				m.put("ChildCount", find("MenuOption", x -> at(x, "parent") == m.l("Id")).size());
				m.put("ParentMenuOptionId", at(m, "parent"));
				if (!(m.f.get("ActionEventList") instanceof Rec)) m.put("ActionEventList", events());
			}
			return l;
		});
		on("Activity.getActivities", q -> {
			List<Rec> l = copies(all("Activity"));
			for (Rec a : l) {
				Rec s = rel("UserActivity", "user", "" + q.uid(), "activity", a.s("Id"));
				a.put("IsSelected", s != null).put("DisplayInTicker", s != null && "true".equals(s.at.get("ticker")));
			}
			return l;
		});
		on("UserActivity.setUserActivity", q -> { need("Activity", q.pl("ActivityId")); addRel("UserActivity", "user", q.me().s("Id"), "activity", q.p("ActivityId")); return null; });
		on("UserActivity.deleteUserActivity", q -> { delRel("UserActivity", "user", q.me().s("Id"), "activity", q.p("ActivityId")); return null; });
		on("UserActivity.setTickerActivity", q -> {
			need("Activity", q.pl("ActivityId"));
			addRel("UserActivity", "user", q.me().s("Id"), "activity", q.p("ActivityId")).at.put("ticker", "true");
			return null;
		});
		on("UserActivity.deleteTickerActivity", q -> {
			Rec s = rel("UserActivity", "user", q.me().s("Id"), "activity", q.p("ActivityId"));
			if (s != null) s.at.remove("ticker");
			return null;
		});

		// news, calendar, definitions
		on("Article.getArticles", q -> copies(find("Article", a -> a.s("POICategoryId").equals(q.p("POICategoryId")))));
		on("Article.getArticle", q -> List.of(need("Article", q.pl("ArticleId")).copy()));
		on("Article.getNewsArticlesByPublicationId", q -> copies(find("NewsArticle", a -> a.at.getOrDefault("publication", "").equals(q.p("PublicationId")))));
		on("Event.getEvents", q -> copies(all("Event")));
		on("WatersportDefinition.getWatersportTerms", q -> copies(all("WatersportDefinition")));

		// social networks
		on("SocialNetworkBrand.getSocialNetworkBrands", q -> copies(all("SocialNetworkBrand")));
		on("SocialNetworkBrand.getURL", q -> {
			q.me();
			return List.of(need("SocialNetworkBrand", q.pl("SocialNetworkId")).copy().put("AuthenticationURL", "{server}/signin?brand=" + q.pl("SocialNetworkId")));
		});
		on("SocialNetwork.getActiveSocialNetworks", q -> copies(find("SocialNetwork", n -> at(n, "owner") == q.me().l("Id"))));
		on("SocialNetwork.saveSocialNetwork", q -> {
			Rec me = q.me();
			if (!(q.p("Secret") + "/" + q.pl("SocialNetworkId")).equals(tokens.remove(q.p("Token")))) throw new Fail(708);
			if (find("SocialNetwork", n -> at(n, "owner") == me.l("Id") && n.l("SocialNetworkId") == q.pl("SocialNetworkId")).isEmpty())
				insert(new Rec("SocialNetwork").put("SocialNetworkId", q.pl("SocialNetworkId")).put("UserId", me.l("Id"))
						.put("SocialNetworkUsername", me.s("UserName"))).at.put("owner", me.s("Id"));
			return null;
		});
		on("SocialNetwork.deleteSocialNetwork", q -> {
			long me = q.me().l("Id");
			all("SocialNetwork").removeIf(n -> at(n, "owner") == me && n.l("SocialNetworkId") == q.pl("SocialNetworkId"));
			return null;
		});
		on("SocialNetwork.getSocialNetworkFriends", q -> {
			long me = q.me().l("Id"), net = q.pl("SocialNetworkId");
			if (find("SocialNetwork", n -> at(n, "owner") == me && n.l("SocialNetworkId") == net).isEmpty()) throw new Fail(708);
			return copies(find("SocialNetwork", n -> at(n, "contactOf") == me && n.l("SocialNetworkId") == net));
		});
		on("SocialNetwork.inviteSocialNetworkUser", q -> {
			long me = q.me().l("Id");
			Rec c = null;
			for (Rec n : all("SocialNetwork"))
				if (at(n, "contactOf") == me && n.l("SocialNetworkId") == q.pl("SocialNetworkId") && n.l("UserId") == q.pl("UserId")) c = n;
			if (c == null) throw new Fail(708);
			if (byId("User", c.l("UserId")) != null) addRel("Friend", "user", "" + me, "friend", c.s("UserId"));
			else all("Mail").add(new Rec("Mail").put("To", c.s("SocialNetworkUsername")).put("Subject", q.user.s("UserName") + " invites you"));
			return null;
		});

		// location tracking
		on("TrackLog.createTrackLogs", q -> {
			List<Rec> l = new ArrayList<>();
			for (Rec t : q.objects) l.add(insert(t.copy().put("UserId", q.uid())).copy());
			return l;
		});
		on("LogDataCom.storeLogBundle", q -> {
			for (Rec r : q.objects) all(r.cls.equals("Log") ? "Log" : "LogOther").add(r.put("UserId", q.uid()));
			return null;
		});
	}
}
