package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game platform server, the OBB/APK CDN and the crash collector, on 127.0.0.1.
 * It serves the data of a small JSON file (stubs/platform.json) and files from stubs/files, and
 * computes each answer from the request: verify codes are checked with the private key, accounts,
 * tokens and orders are kept in memory. Every request it takes is recorded in {@link #received}
 * and printed.
 */
public class PlatformServer {
	public static final int PORT = 18765;
	public static final String HOST = "http://127.0.0.1:" + PORT;

	/** Each request taken: "path", its fields and the "answer" given. */
	public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final JSONObject data;
	private final File files;
	private final HttpServer server;
	private final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
	private final Map<String, String> coopTokens = new HashMap<String, String>();
	// order number -> product number
	private final Map<String, String> orders = new HashMap<String, String>();
	private final Set<String> dealtOrders = new HashSet<String>();
	private final AtomicInteger orderCount = new AtomicInteger();

	public PlatformServer(JSONObject data, File files) throws IOException, JSONException {
		this.data = data;
		this.files = files;
		JSONArray ja = data.getJSONArray("accounts");
		for (int i = 0; i < ja.length(); i++)
			accounts.put(ja.getJSONObject(i).getString("pgid"), ja.getJSONObject(i));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", this::handle);
	}

	/** Reads stubs/platform.json. */
	public static JSONObject defaultData() throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(new File("stubs/platform.json").toPath()), StandardCharsets.UTF_8));
	}

	/** Starts a server on the default data, or on data given by a test. */
	public static PlatformServer start(JSONObject data) throws IOException, JSONException {
		PlatformServer ps = new PlatformServer(data, new File("stubs/files"));
		ps.server.start();
		return ps;
	}

	public void stop() {
		server.stop(0);
	}

	/** The records of one path, in order. */
	public List<Map<String, String>> received(String path) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		synchronized (received) {
			for (Map<String, String> m : received)
				if (m.get("path").equals(path))
					out.add(m);
		}
		return out;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				serveFile(ex, path.substring("/files/".length()));
				return;
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> in = new LinkedHashMap<String, String>();
			in.put("path", path);
			parseForm(ex.getRequestURI().getRawQuery(), in);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/json")) {
				JSONObject jo = new JSONObject(body);
				for (Iterator<String> keys = jo.keys(); keys.hasNext();) {
					String key = keys.next();
					in.put(key, jo.get(key).toString());
				}
			} else {
				parseForm(body, in);
			}
			System.out.println("[platform] " + ex.getRequestMethod() + " " + in);
			String answer = answer(path, in);
			in.put("answer", answer);
			received.add(in);
			System.out.println("[platform] -> " + answer);
			send(ex, answer == null ? 404 : 200, answer == null ? "not found" : answer);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, String.valueOf(e));
		}
	}

	private String answer(String path, Map<String, String> in) throws Exception {
		String key = data.getString("privateKey");
		boolean knownGame = data.getString("gameId").equals(first(in, "game_id", "gameId", "GAME_ID"));
		switch (path) {
		case "/crash":
			System.out.println("[platform] crash report: " + in);
			return "OK";
		case "/api/gameEnv":
			if (!knownGame)
				return code("-201", "unknown game " + in.get("game_id")).toString();
			JSONObject env = code("-100", "OK").put("ENV_ADDRESS", HOST).put("APP_TYPE", "GP")
					.put("ADV_INFO", data.optJSONArray("advInfo"));
			if (Double.parseDouble(in.get("version_code")) < Double.parseDouble(data.getString("currentVersion"))) {
				env.put("UPDATE_URL", HOST + data.getString("updateUrl"))
						.put("ENFORCE_UPDATE", data.getBoolean("forceUpdate") ? "Y" : "N")
						.put("UPDATE_REASON", data.getString("updateReason"));
			}
			return env.toString();
		case "/api/pgid":
		case "/api/loginInfo":
			if (!knownGame)
				return code("-201", "unknown game").toString();
			if (!verify("myplay1_" + in.get("deviceId") + "_" + in.get("gid") + "_" + in.get("gameId") + "_"
					+ in.get("logintime") + "_" + key, 5, 15).equals(in.get("verify")))
				return code("-202", "verify code mismatch").toString();
			if (path.equals("/api/loginInfo"))
				return code("-100", "OK").toString();
			return pgid(in.get("gid"), in.get("pwd"));
		case "/api/coopToken":
			if (!knownGame)
				return code("-201", "unknown game").toString();
			String token = UUID.randomUUID().toString();
			coopTokens.put(in.get("PARTNER_ID") + "/" + in.get("USER_ID"), token);
			return code("-100", "OK").put("TOKEN", token).toString();
		case "/api/coopLogin":
			if (in.containsKey("DEVICE_ID")) { // a partner (LINE) account asks for its pgid
				String expected = verify(in.get("USER_ID") + in.get("TOKEN") + key + in.get("PWD") + in.get("DEVICE_ID"), 3, 11);
				if (!expected.equals(in.get("VERIFY_CODE")))
					return code("-402", "verify code mismatch").toString();
				return pgid("", "");
			}
			return coop(in, in.get("USER_ID") + in.get("TOKEN") + key);
		case "/api/coopPayment":
			return coop(in, in.get("USER_ID") + in.get("TOKEN") + in.get("AMOUNT") + key);
		case "/api/googlePrelog":
			if (!knownGame || findProduct(in.get("productNo")) == null)
				return result("-501", "unknown product " + in.get("productNo"));
			String orderNo = "MP" + (100000 + orderCount.incrementAndGet());
			orders.put(orderNo, in.get("productNo"));
			return result("-100", orderNo);
		case "/api/googleDeal":
			if (!verify("myplay1_" + in.get("orderId") + "_" + in.get("time") + "_" + key, 5, 15).equals(in.get("verify")))
				return result("-602", "verify code mismatch");
			JSONObject purchase = new JSONObject(in.get("signedData"));
			return deal(purchase.optString("developerPayload"), purchase.optString("productId"));
		case "/api/matchDeal":
			return deal(in.get("extraInfo"), in.get("contentId"));
		case "/api/buttonBar":
			if (!verify("myplay1_" + in.get("PGID") + "_" + in.get("GAME_ID") + "_" + in.get("TIME") + "_" + key, 5, 15)
					.equals(in.get("VERIFY_CODE")))
				return code("-702", "verify code mismatch").toString();
			JSONObject bar = new JSONObject(data.getJSONObject("buttonBar").toString());
			for (String icon : new String[] {"ROOT_ICON_URL", "ROOT_ICON_OPEN_URL", "CLOSE_ICON_URL"})
				bar.put(icon, HOST + bar.getString(icon));
			return bar.put("RETURN_CODE", "-100").toString();
		}
		// lists: <path><gameId>*<field>*...
		String[] parts = path.substring(path.lastIndexOf('/') + 1).split("\\*");
		if (path.startsWith("/api/products/"))
			return products().toString();
		if (path.startsWith("/api/payments/")) {
			JSONObject product = findProduct(parts.length > 1 ? parts[1] : "");
			return product == null ? "[]" : product.getJSONArray("payways").toString();
		}
		if (path.startsWith("/api/gamecards/"))
			return data.getJSONArray("gameCards").toString();
		return null;
	}

	private String pgid(String gid, String pwd) throws JSONException {
		JSONObject account;
		if (gid == null || gid.isEmpty()) {
			account = new JSONObject().put("pgid", "G" + (100000 + accounts.size())).put("pwd", UUID.randomUUID().toString().substring(0, 8))
					.put("bound", false);
			accounts.put(account.getString("pgid"), account);
		} else {
			account = accounts.get(gid);
			if (account == null || !account.getString("pwd").equals(pwd))
				return code("-301", "wrong account or password").toString();
		}
		String token = UUID.randomUUID().toString();
		account.put("token", token);
		return code("-100", "OK").put("pgid", account.getString("pgid")).put("isBundling", account.getBoolean("bound"))
				.put("token", token).put("pwd", account.getString("pwd")).toString();
	}

	private String coop(Map<String, String> in, String pktn) throws Exception {
		String token = coopTokens.get(in.get("PARTNER_ID") + "/" + in.get("USER_ID"));
		if (token == null || !token.equals(in.get("TOKEN")))
			return code("-401", "unknown coop token").toString();
		if (!verify(pktn, 3, 11).equals(in.get("VERIFY_CODE")))
			return code("-402", "verify code mismatch").toString();
		return code("-100", "OK").toString();
	}

	private String deal(String orderNo, String productNo) throws JSONException {
		if (orderNo == null || !productNo.equals(orders.get(orderNo)))
			return result("-601", "no such order " + orderNo);
		if (!dealtOrders.add(orderNo))
			return result("-603", "order " + orderNo + " already dealt");
		return result("-100", "Order " + orderNo + " paid");
	}

	private JSONArray products() throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray ja = data.getJSONArray("products");
		for (int i = 0; i < ja.length(); i++) {
			JSONObject p = new JSONObject(ja.getJSONObject(i).toString());
			p.remove("payways");
			out.put(p);
		}
		return out;
	}

	private JSONObject findProduct(String productNo) throws JSONException {
		JSONArray ja = data.getJSONArray("products");
		for (int i = 0; i < ja.length(); i++)
			if (ja.getJSONObject(i).getString("productNo").equals(productNo))
				return ja.getJSONObject(i);
		return null;
	}

	private void serveFile(HttpExchange ex, String name) throws IOException {
		File file = new File(files, name);
		String range = ex.getRequestHeaders().getFirst("Range");
		Map<String, String> in = new LinkedHashMap<String, String>();
		in.put("path", "/files/" + name);
		if (range != null)
			in.put("Range", range);
		received.add(in);
		System.out.println("[platform] GET " + in);
		if (name.contains("/") || !file.isFile()) {
			send(ex, 404, "not found");
			return;
		}
		long length = file.length();
		long from = 0, to = length - 1;
		int status = 200;
		// "ranges": false refuses a range, "ignore" answers it with the whole file
		if (range != null && !"ignore".equals(data.optString("ranges"))) {
			if (!data.optBoolean("ranges", true)) {
				// Under HTTP, a server that does not serve ranges answers 200 with the whole file;
				// this one answers 416 with no body, and only "ignore" gives the 200.
				send(ex, 416, "");
				return;
			}
			String[] ab = range.replace("bytes=", "").split("-", -1);
			from = Long.parseLong(ab[0].trim());
			if (ab.length > 1 && !ab[1].trim().isEmpty())
				to = Math.min(Long.parseLong(ab[1].trim()), length - 1);
			if (from >= length) {
				send(ex, 416, "");
				return;
			}
			status = 206;
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		byte[] buf = new byte[(int) (to - from + 1)];
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			raf.seek(from);
			raf.readFully(buf);
		}
		ex.sendResponseHeaders(status, buf.length);
		try (OutputStream os = ex.getResponseBody()) {
			// sent in 4 KB pieces at a modest rate, as over a real network, so progress can be seen
			for (int off = 0; off < buf.length; off += 4096) {
				os.write(buf, off, Math.min(4096, buf.length - off));
				os.flush();
				sleep(25);
			}
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static JSONObject code(String code, String msg) throws JSONException {
		return new JSONObject().put("RETURN_CODE", code).put("RETURN_MSG", msg);
	}

	private static String result(String code, String des) throws JSONException {
		return new JSONObject().put("result", code).put("resultDes", des).toString();
	}

	private static String first(Map<String, String> in, String... keys) {
		for (String k : keys)
			if (in.containsKey(k))
				return in.get(k);
		return null;
	}

	/** Characters from..to of the MD5 hex of pktn, upper case, as the SDK makes its codes. */
	public static String verify(String pktn, int from, int to) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(pktn.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02x", b & 0xff));
		return sb.substring(from, to).toUpperCase(Locale.US);
	}

	private static void parseForm(String form, Map<String, String> into) throws IOException {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/plain");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
