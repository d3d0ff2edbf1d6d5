/*
 * A small working replacement of the Valtatec API server, for runs and tests on this machine. It
 * serves the calls that the SDK's ApiClient makes on a loopback port, checks their signatures, and
 * keeps what it receives. Its clients, version and lists come from a JSON data file (sample.json
 * beside it is the sample data).
 */
package com.valtatec.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValtatecApiServer {
	private static final String PREFIX = "/v3/";

	private final String name;
	private final HttpServer server;
	private final Map<String, byte[]> clientKeys = new HashMap<>();

	// What the server hands out; its caller may change these between calls.
	public volatile String version;
	public volatile JSONArray regions;
	public volatile JSONArray beacons;
	public volatile JSONArray triggers;

	// What the server received.
	public volatile JSONObject device;
	public volatile JSONObject status;
	public final JSONArray events = new JSONArray();
	public final JSONArray actions = new JSONArray();
	public final JSONArray calls = new JSONArray();

	/**
	 * Starts a server on a free loopback port with the given data file; name tags its log lines.
	 */
	public ValtatecApiServer(String name, InputStream data) throws Exception {
		this.name = name;
		JSONObject json = new JSONObject(new String(data.readAllBytes(), StandardCharsets.UTF_8));
		JSONArray clients = json.getJSONArray("clients");
		for (int i = 0; i < clients.length(); i++) {
			JSONObject client = clients.getJSONObject(i);
			clientKeys.put(client.getString("id"), Base64.getUrlDecoder().decode(client.getString("secret")));
		}
		version = json.getString("version");
		regions = json.getJSONArray("ibeaconlist");
		beacons = json.getJSONArray("ibeacons");
		triggers = json.getJSONArray("triggerlist");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The sample data that ships beside this class. */
	public static ValtatecApiServer withSampleData(String name) throws Exception {
		try (InputStream data = ValtatecApiServer.class.getResourceAsStream("sample.json")) {
			return new ValtatecApiServer(name, data);
		}
	}

	public String url() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<>();
		String signed = path;
		String signature = "";
		if (query != null) {
			int at = query.indexOf("&signature=");
			signed += "?" + (at < 0 ? query : query.substring(0, at));
			signature = at < 0 ? "" : query.substring(at + "&signature=".length());
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		String client = params.get("client");
		int code;
		JSONObject answer = null;
		try {
			if (!signatureMatches(client, signed + body, signature)) {
				code = 401;
			} else {
				answer = answer(exchange.getRequestMethod(), path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path, params, body);
				code = answer == null ? 404 : 200;
			}
		} catch (Exception e) {
			code = 400;
		}
		String text = answer == null ? "error " + code : answer.toString();
		byte[] out = text.getBytes(StandardCharsets.UTF_8);
		String line = exchange.getRequestMethod() + " " + path + " client=" + client + " -> " + code + " "
				+ (text.length() > 100 ? text.substring(0, 100) + "..." : text);
		System.out.println("[" + name + " api] " + line);
		calls.put(line);
		exchange.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json");
		exchange.sendResponseHeaders(code, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	// ApiClient signs path and query, plus the body of a post, with HMAC-SHA1 under the client's
	// decoded secret, in URL-safe Base64 without padding.
	private boolean signatureMatches(String client, String signed, String signature) throws Exception {
		byte[] key = client == null ? null : clientKeys.get(client);
		if (key == null) return false;
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		byte[] expected = Base64.getUrlEncoder().withoutPadding().encode(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
		return MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns null for a call it does not serve. */
	private JSONObject answer(String method, String call, Map<String, String> params, String body) throws Exception {
		if (!method.equals("POST")) return null;
		JSONObject ok = new JSONObject().put("result", "OK");
		switch (call) {
			case "device/sync":
				device = new JSONObject(body);
				if (version.equals(params.get("syncver"))) return new JSONObject().put("result", "SYN");
				return ok.put("version", version).put("ibeaconlist", regions).put("ibeacons", beacons).put("triggerlist", triggers);
			case "ibeacon/proximity":
				JSONArray posted = new JSONArray(body);
				for (int i = 0; i < posted.length(); i++) events.put(posted.get(i));
				return ok;
			case "ibeacon/update":
				status = new JSONObject(body);
				return ok;
			case "trigger/action":
				JSONObject action = new JSONObject(body);
				actions.put(action);
				boolean known = false;
				for (int i = 0; i < triggers.length(); i++) {
					known |= triggers.getJSONObject(i).optString("tid").equals(action.optString("tid"));
				}
				return new JSONObject().put("fire", known);
			default:
				return null;
		}
	}
}
