// Stand-in for the app's web services: one local HTTP server on 127.0.0.1:80 for every host in stubs/hosts.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Routes on the request path only (the Host header is ignored). Replies are computed from the data
 * files in stubs/server/data (read relative to the working directory, i.e. the project root) and
 * from the in-memory stores, which live as long as the JVM, across stop() and start().
 */
public final class Server {
	/** Base of every URL the server hands out (pictures, downloads). */
	public static final String BASE = "http://api.vocabapp.example/";
	private static final Path DATA = Paths.get("stubs", "server", "data");
	private static final String SALT = "YOUR_APKEY_SALT";
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final Object LOCK = new Object();

	private static HttpServer server;
	private static ExecutorService executor;

	private static JsonObject app;
	private static final Map<String, JsonObject> courses = new LinkedHashMap<>();
	private static final Map<String, JsonObject> checkPoints = new LinkedHashMap<>();
	private static final Map<String, JsonObject> words = new LinkedHashMap<>();
	private static final Set<String> audios = new LinkedHashSet<>();

	private static final List<String> requests = new ArrayList<>();
	private static final Map<String, String> devices = new LinkedHashMap<>();
	/** email → user {Uid, Email, Nickname, Picture, Password, Guest}. */
	private static final Map<String, Map<String, String>> users = new HashMap<>();
	/** mckey → email of that device's guest. */
	private static final Map<String, String> guests = new HashMap<>();
	/** email → cpid → progress row, email → wid → learning row, email → wid → new-word row. */
	private static final Map<String, Map<String, JsonObject>> progress = new HashMap<>();
	private static final Map<String, Map<String, JsonObject>> learnt = new HashMap<>();
	private static final Map<String, Map<String, JsonObject>> newWords = new HashMap<>();
	private static int nextUid = 1;

	private record Reply(int code, String type, byte[] body) {
	}

	private Server() {
	}

	/** Starts the server unless it is already running in this JVM. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		synchronized (LOCK) {
			if (app == null) {
				load();
			}
		}
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", Server::handle);
		server.setExecutor(executor);
		server.start();
	}

	/** Stops the server (as if it were down); the stores are kept for the next start(). */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** Publishes a new version of a course (bid) or, with course false, of a check point (cpid). */
	public static void publish(boolean course, String id, String version) {
		synchronized (LOCK) {
			(course ? courses : checkPoints).get(id).addProperty("Version", version);
		}
	}

	/** The paths of all requests so far, in order, e.g. "wordpass/version/check". */
	public static List<String> requestLog() {
		synchronized (LOCK) {
			return new ArrayList<>(requests);
		}
	}

	/** device_uuid → device_token of every hpns/device/register call. */
	public static Map<String, String> devices() {
		synchronized (LOCK) {
			return new LinkedHashMap<>(devices);
		}
	}

	private static void load() throws IOException {
		app = JsonParser.parseString(Files.readString(DATA.resolve("app.json"))).getAsJsonObject();
		JsonObject catalogue = JsonParser.parseString(Files.readString(DATA.resolve("catalogue.json")))
				.getAsJsonObject();
		app.add("categories", catalogue.get("categories"));
		for (JsonElement c : catalogue.getAsJsonArray("courses")) {
			JsonObject course = c.getAsJsonObject();
			courses.put(str(course, "Bid"), course);
			for (JsonElement p : course.getAsJsonArray("CheckPoints")) {
				JsonObject cp = p.getAsJsonObject();
				cp.addProperty("Bid", str(course, "Bid"));
				checkPoints.put(str(cp, "Cpid"), cp);
				for (JsonElement w : cp.getAsJsonArray("Words")) {
					JsonObject word = w.getAsJsonObject();
					word.addProperty("Cpid", str(cp, "Cpid"));
					words.put(str(word, "Wid"), word);
					audios.add(wordAudio(word));
					for (JsonElement s : word.getAsJsonArray("Sentence")) {
						audios.add(sentenceAudio(s.getAsJsonObject()));
					}
				}
			}
		}
		for (JsonElement u : app.getAsJsonArray("users")) {
			JsonObject user = u.getAsJsonObject();
			newUser(str(user, "Email"), str(user, "Password"), str(user, "Nickname"), false);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		Map<String, String> params = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			if (!pair.isEmpty()) {
				int i = pair.indexOf('=');
				params.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		Reply reply;
		try {
			reply = route(path, params);
		} catch (RuntimeException e) {
			reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type());
		ex.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
		ex.getResponseBody().write(reply.body());
		ex.close();
	}

	private static Reply route(String path, Map<String, String> p) {
		synchronized (LOCK) {
			requests.add(path);
			String lang = p.getOrDefault("language", "en");
			String email = p.getOrDefault("email", "");
			switch (path) {
			case "wordpass/user/login": {
				Map<String, String> user = users.get(email);
				if (user == null) {
					return json(fail("This email is not registered."));
				}
				return json(user.get("Password") != null && user.get("Password").equals(p.get("password"))
						? userReply(user) : fail("Wrong password."));
			}
			case "wordpass/user/anonymity/create": {
				String mckey = p.getOrDefault("mckey", "");
				if (!apkey(p.get("productID") + mckey).equals(p.get("apkey"))) {
					return json(fail("Invalid apkey."));
				}
				String guest = guests.get(mckey);
				Map<String, String> user = guest != null ? users.get(guest) : newUser(null, null, null, true);
				guests.put(mckey, user.get("Email"));
				return json(userReply(user));
			}
			case "wordpass/user/register":
				if (users.containsKey(email)) {
					return json(fail("This email is already registered."));
				}
				return json(userReply(newUser(email, p.get("password"), null, false)));
			case "wordpass/user/anonymity/register": {
				String nemail = p.getOrDefault("nemail", "");
				if (!apkey(p.get("productID") + p.get("mckey") + nemail + email + p.get("password"))
						.equals(p.get("apkey"))) {
					return json(fail("Invalid apkey."));
				}
				Map<String, String> user = users.get(nemail);
				if (user == null || !"true".equals(user.get("Guest"))) {
					return json(fail("No guest account " + nemail + "."));
				}
				if (users.containsKey(email)) {
					return json(fail("This email is already registered."));
				}
				users.remove(nemail);
				guests.values().remove(nemail);
				user.put("Email", email);
				user.put("Password", p.get("password"));
				user.put("Nickname", email.substring(0, Math.max(0, email.indexOf('@'))));
				user.put("Guest", "false");
				users.put(email, user);
				for (Map<String, Map<String, JsonObject>> store : List.of(progress, learnt, newWords)) {
					Map<String, JsonObject> rows = store.remove(nemail);
					if (rows != null) {
						store.put(email, rows);
					}
				}
				return json(userReply(user));
			}
			case "wordpass/user/passwordBack": {
				Map<String, String> user = users.get(email);
				return json(user != null && "false".equals(user.get("Guest"))
						? obj("Success", true, "Message", "A link to reset your password has been sent to " + email + ".")
						: fail("This email is not registered."));
			}
			case "wordpass/version/check": {
				JsonObject v = app.getAsJsonObject("version");
				if (compareVersions(str(v, "Version"), p.getOrDefault("version", "")) <= 0) {
					return json(obj("Success", false));
				}
				return json(obj("Success", true, "Message", local(v.getAsJsonObject("Message"), lang),
						"AppURL", v.get("AppURL"), "Must", v.get("Must")));
			}
			case "wordpass/product/list":
				return json(obj("Message", "", "Results", local(app.getAsJsonObject("products"), lang)));
			case "wordpass/adv/start":
				return json(app.get("ad"));
			case "hpns/device/register":
				devices.put(p.get("device_uuid"), p.get("device_token"));
				return json(obj("Success", true));
			case "life/text/content":
				return json("1".equals(p.get("type"))
						? obj("Success", true, "Content", local(app.getAsJsonObject("registerText"), lang))
						: fail("Unknown text type."));
			case "common/start/page":
				return new Reply(200, "text/html; charset=utf-8", ("<html><body><h1>Welcome</h1>"
						+ "<a href=\"javascript:HSJS.skipAd()\">Skip</a></body></html>").getBytes(StandardCharsets.UTF_8));
			case "wordpass/course/category": {
				JsonArray records = new JsonArray();
				for (JsonElement c : app.getAsJsonArray("categories")) {
					JsonObject cat = c.getAsJsonObject();
					records.add(obj("Bcid", cat.get("Bcid"), "Name", local(cat.getAsJsonObject("Name"), lang),
							"Weight", cat.get("Weight"), "Picture", BASE + "img/category" + str(cat, "Bcid") + ".png",
							"Translation", translation(cat, lang)));
				}
				return json(records(records));
			}
			case "wordpass/course/list": {
				String bcid = p.get("bcid");
				JsonArray records = new JsonArray();
				for (JsonObject course : courses.values()) {
					if (bcid == null || bcid.equals(str(course, "Bcid"))) {
						int count = 0;
						for (JsonElement cp : course.getAsJsonArray("CheckPoints")) {
							count += cp.getAsJsonObject().getAsJsonArray("Words").size();
						}
						records.add(obj("Bid", course.get("Bid"), "Bcid", course.get("Bcid"),
								"Name", local(course.getAsJsonObject("Name"), lang),
								"Picture", BASE + "img/course" + str(course, "Bid") + ".png",
								"Weight", course.get("Weight"), "Count", count, "Translation", translation(course, lang),
								"Show", course.get("Show"), "Version", course.get("Version"), "Locked", course.get("Locked")));
					}
				}
				return json(records(records));
			}
			case "wordpass/course/version": {
				JsonObject course = courses.get(p.get("bid"));
				return json(course == null ? fail("Unknown course.") : obj("Success", true, "Version", course.get("Version")));
			}
			case "wordpass/checkpoint/list": {
				JsonObject course = courses.get(p.get("bid"));
				if (course == null) {
					return json(fail("Unknown course."));
				}
				JsonArray records = new JsonArray();
				for (JsonElement c : course.getAsJsonArray("CheckPoints")) {
					JsonObject cp = c.getAsJsonObject();
					records.add(obj("Cpid", cp.get("Cpid"), "Bid", cp.get("Bid"),
							"Name", local(cp.getAsJsonObject("Name"), lang), "Index", cp.get("Index"),
							"Version", cp.get("Version")));
				}
				return json(records(records));
			}
			case "wordpass/checkpoint/version": {
				JsonObject cp = checkPoints.get(p.get("cpid"));
				return json(cp == null ? fail("Unknown check point.") : obj("Success", true, "Version", cp.get("Version")));
			}
			case "wordpass/word/list": {
				JsonObject cp = checkPoints.get(p.get("cpid"));
				if (cp == null) {
					return json(fail("Unknown check point."));
				}
				JsonArray records = new JsonArray();
				for (JsonElement w : cp.getAsJsonArray("Words")) {
					records.add(word(w.getAsJsonObject(), lang));
				}
				return json(records(records));
			}
			case "wordpass/word/details": {
				JsonArray records = new JsonArray();
				for (JsonObject item : uploaded(p)) {
					JsonObject w = words.get(str(item, "Wid"));
					if (w != null) {
						records.add(word(w, lang));
					}
				}
				return json(records(records));
			}
			case "wordpass/resource/url": {
				String resource = p.getOrDefault("path", "");
				return json(audios.contains(resource) || zipCheckPoint(resource) != null
						? obj("Success", true, "Url", BASE + "files/" + resource) : fail("Unknown resource " + resource + "."));
			}
			case "wordpass/checkpoint/sync": {
				Map<String, JsonObject> rows = progress.computeIfAbsent(email, k -> new LinkedHashMap<>());
				for (JsonObject item : uploaded(p)) {
					JsonObject old = rows.get(str(item, "Cpid"));
					if (old == null || Float.parseFloat(str(item, "Progress")) > Float.parseFloat(str(old, "Progress"))) {
						JsonObject row = item.deepCopy();
						row.addProperty("IsChange", 0);
						rows.put(str(item, "Cpid"), row);
					}
				}
				JsonArray records = new JsonArray();
				for (JsonObject row : rows.values()) {
					if (str(row, "Bid").equals(p.get("bid"))) {
						records.add(row);
					}
				}
				return json(records(records));
			}
			case "wordpass/word/sync": {
				Map<String, JsonObject> rows = learnt.computeIfAbsent(email, k -> new LinkedHashMap<>());
				JsonArray records = new JsonArray();
				for (JsonObject item : uploaded(p)) {
					JsonObject row = obj("Wid", item.get("Wid"), "Cpid", item.get("Cpid"), "Rights", num(item, "rights"),
							"Wrongs", num(item, "wrongs"), "Status", num(item, "statusPlace"));
					rows.put(str(item, "Wid"), row);
				}
				// Every row of this course, so another device of the user gets them too.
				for (JsonObject row : rows.values()) {
					JsonObject cp = checkPoints.get(str(row, "Cpid"));
					if (cp != null && str(cp, "Bid").equals(p.get("bid"))) {
						records.add(row);
					}
				}
				return json(records(records));
			}
			case "wordpass/newword/sync": {
				Map<String, JsonObject> book = newWords.computeIfAbsent(email, k -> new LinkedHashMap<>());
				for (JsonObject item : uploaded(p)) {
					if (num(item, "status") == 0) {
						String created = item.has("Created") ? str(item, "Created")
								: String.valueOf(System.currentTimeMillis() / 1000);
						book.put(str(item, "Wid"), obj("Wid", item.get("Wid"), "Created", created, "Cpid", item.get("Cpid")));
					} else if (num(item, "status") == 2) {
						book.remove(str(item, "Wid"));
					}
				}
				JsonArray records = new JsonArray();
				for (JsonObject row : book.values()) {
					JsonObject cp = checkPoints.get(str(row, "Cpid"));
					if (cp != null && str(cp, "Bid").equals(p.get("bid"))) {
						records.add(row);
					}
				}
				return json(records(records));
			}
			default:
				if (path.startsWith("files/")) {
					return file(path.substring("files/".length()));
				}
				if (path.startsWith("img/") && path.endsWith(".png")) {
					return new Reply(200, "image/png", png(path));
				}
				return new Reply(404, "text/plain", ("No such page: " + path).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** A downloadable file: a single audio file, or a check point's audio files as a zip. */
	private static Reply file(String resource) {
		if (audios.contains(resource)) {
			return new Reply(200, "audio/wav", wav());
		}
		JsonObject cp = zipCheckPoint(resource);
		if (cp == null) {
			return new Reply(404, "text/plain", ("No such file: " + resource).getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (JsonElement w : cp.getAsJsonArray("Words")) {
				List<String> entries = new ArrayList<>();
				entries.add(wordAudio(w.getAsJsonObject()));
				for (JsonElement s : w.getAsJsonObject().getAsJsonArray("Sentence")) {
					entries.add(sentenceAudio(s.getAsJsonObject()));
				}
				for (String entry : entries) {
					zip.putNextEntry(new ZipEntry(entry));
					zip.write(wav());
					zip.closeEntry();
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new Reply(200, "application/zip", out.toByteArray());
	}

	/** The check point named by "data/&lt;bid&gt;/&lt;cpid&gt;.zip", or null. */
	private static JsonObject zipCheckPoint(String resource) {
		String[] parts = resource.split("/");
		if (parts.length != 3 || !parts[0].equals("data") || !parts[2].endsWith(".zip")) {
			return null;
		}
		JsonObject cp = checkPoints.get(parts[2].substring(0, parts[2].length() - ".zip".length()));
		return cp != null && str(cp, "Bid").equals(parts[1]) ? cp : null;
	}

	/** A word as the app's WordItem, with its texts in the request language. */
	private static JsonObject word(JsonObject w, String lang) {
		JsonObject translation = local(w.getAsJsonObject("Translation"), lang).getAsJsonObject();
		JsonArray sentences = new JsonArray();
		for (JsonElement e : w.getAsJsonArray("Sentence")) {
			JsonObject s = e.getAsJsonObject();
			sentences.add(obj("Sid", s.get("Sid"), "Chinese", s.get("Chinese"), "Pinyin", s.get("Pinyin"),
					"Audio", sentenceAudio(s),
					"Translate", obj("Language", lang, "Chinese", local(s.getAsJsonObject("Translate"), lang))));
		}
		return obj("Wid", w.get("Wid"), "Cpid", w.get("Cpid"), "Chinese", w.get("Chinese"), "Pinyin", w.get("Pinyin"),
				"Property", w.get("Property"), "Audio", wordAudio(w), "Picture", BASE + "img/word" + str(w, "Wid") + ".png",
				"Translation", obj("Language", lang, "Chinese", translation.get("Chinese"),
						"Property", translation.get("Property")),
				"Sentence", sentences);
	}

	private static String wordAudio(JsonObject word) {
		return "audio/" + str(word, "Wid") + ".wav";
	}

	private static String sentenceAudio(JsonObject sentence) {
		return "audio/s" + str(sentence, "Sid") + ".wav";
	}

	/** [{Language, Name}] holding the item's name in the request language only. */
	private static JsonArray translation(JsonObject item, String lang) {
		JsonArray list = new JsonArray();
		list.add(obj("Language", lang, "Name", local(item.getAsJsonObject("Name"), lang)));
		return list;
	}

	/** The entry for lang of a per-language object, or its English entry when lang is missing. */
	private static JsonElement local(JsonObject perLanguage, String lang) {
		return perLanguage.has(lang) ? perLanguage.get(lang) : perLanguage.get("en");
	}

	/** The list sent as the "records" parameter (Gson JSON), empty when it was not sent. */
	private static List<JsonObject> uploaded(Map<String, String> p) {
		List<JsonObject> list = new ArrayList<>();
		String records = p.get("records");
		if (records != null && !records.isEmpty()) {
			for (JsonElement e : JsonParser.parseString(records).getAsJsonArray()) {
				list.add(e.getAsJsonObject());
			}
		}
		return list;
	}

	private static Map<String, String> newUser(String email, String password, String nickname, boolean guest) {
		String uid = String.valueOf(nextUid++);
		if (email == null) {
			email = "guest" + uid + "@guest.vocabapp.example";
		}
		Map<String, String> user = new HashMap<>();
		user.put("Uid", uid);
		user.put("Email", email);
		user.put("Nickname", nickname != null ? nickname
				: guest ? "Guest" + uid : email.substring(0, Math.max(0, email.indexOf('@'))));
		user.put("Picture", BASE + "img/avatar.png");
		user.put("Password", password);
		user.put("Guest", String.valueOf(guest));
		users.put(email, user);
		return user;
	}

	private static JsonObject userReply(Map<String, String> user) {
		return obj("Success", true, "User", obj("Uid", user.get("Uid"), "Email", user.get("Email"),
				"Nickname", user.get("Nickname"), "Picture", user.get("Picture")));
	}

	/** Upper-case MD5 hex of text + salt, as the app signs its guest requests. */
	private static String apkey(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((text + SALT).getBytes(StandardCharsets.UTF_8));
			return String.format("%032X", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Compares dotted version numbers part by part; missing or non-numeric parts count as 0. */
	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(part(x, i), part(y, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A JSON object from key/value pairs; values are JsonElements, Strings, Numbers or Booleans. */
	private static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
		}
		return o;
	}

	private static JsonObject fail(String message) {
		return obj("Success", false, "Message", message);
	}

	private static JsonObject records(JsonArray records) {
		return obj("Success", true, "Message", "", "Records", records);
	}

	private static Reply json(JsonElement body) {
		return new Reply(200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private static int num(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
	}

	/** A short silent WAV (8 kHz, 16-bit mono, 0.3 s) with its 44-byte header. */
	private static byte[] wav() {
		int data = 8000 * 2 * 3 / 10;
		ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000 * 2).putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
		return b.array();
	}

	/** A small solid-colour PNG whose colour follows from the name. */
	private static byte[] png(String name) {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
