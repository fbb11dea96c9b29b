/*
 * Stand-in for the game's servers, which can't be had here: the portal login (ucp.php), each
 * server type's api/mage.pl and api/message.pl, and the push-registration URL. It serves them on
 * ports 80 and 443 (https) of this machine from a JSON data file that the caller names; stubs/hosts
 * points the app's host names here, and the build's keytool certificate secures 443.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
	/** What the push-registration URL was sent, one map of parameters a call. */
	public static final List<Map<String, String>> registrations = new ArrayList<>();
	/** The mails that were sent, one map of parameters a call. */
	public static final List<Map<String, String>> sent = new ArrayList<>();

	private static final Map<String, JSONObject> sessions = new HashMap<>();
	/** While false, every connection is closed with no answer, as when the servers are down. */
	public static volatile boolean answering;
	private static JSONObject data;
	private static boolean started;

	/** Loads the data file afresh and starts serving, once for the JVM. */
	public static synchronized void start(String dataFile) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		sessions.clear();
		registrations.clear();
		sent.clear();
		answering = true;
		if (started) {
			return;
		}
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https }) {
			server.createContext("/", GameServer::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		started = true;
	}

	/** Opens a portal session for the user, as a right login does, and returns its cookie value. */
	public static synchronized String session(String user) throws JSONException {
		JSONObject account = accountOf(user);
		String cookie = account.getInt("portalId") + "-" + Long.toHexString(new SecureRandom().nextLong());
		sessions.put(cookie, account);
		return cookie;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		if (!answering) {
			exchange.close();
			return;
		}
		String answer;
		int code = 200;
		try {
			synchronized (GameServer.class) {
				answer = answer(exchange);
			}
		} catch (Exception e) {
			code = 500;
			answer = e.toString();
		}
		if (answer == null) {
			code = 404;
			answer = "Not found";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static String answer(HttpExchange exchange) throws Exception {
		Map<String, String> params = new HashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		JSONObject account = cookie == null ? null : sessions.get(cookie.replaceFirst("^trubb_trportal=", ""));
		String type = exchange.getRequestHeaders().getFirst("Host").split("\\.")[0];

		switch (exchange.getRequestURI().getPath()) {
		case "/ucp.php":
			JSONObject user = accountOf(params.get("username"));
			if ("login".equals(params.get("mode")) && user != null
					&& user.getString("password").equals(params.get("password"))) {
				exchange.getResponseHeaders().add("Set-Cookie",
						"trubb_trportal=" + session(user.getString("user")) + "; path=/");
				return "<html><body>You have been logged in.</body></html>";
			}
			return "<html><body>Wrong username or password.</body></html>";
		case "/gcm/register.php":
			params.put("cookie", cookie);
			registrations.add(params);
			return "OK";
		case "/api/mage.pl":
		case "/api/message.pl":
			if (account == null) {
				return status("1").put("message", "Not logged in").toString();
			}
			JSONObject mage = account.getJSONObject("mages").optJSONObject(type);
			if (mage == null) {
				return status("7").put("message", "You have no mage on this server.").toString();
			}
			return api(params, type, mage).toString();
		}
		return null;
	}

	private static JSONObject api(Map<String, String> params, String type, JSONObject mage) throws JSONException {
		JSONArray mails = mage.getJSONArray("mails");
		JSONObject server = new JSONObject().put("name", type);
		switch (String.valueOf(params.get("action"))) {
		case "getMageData":
			JSONObject answer = new JSONObject(mage.toString());
			answer.remove("mails");
			int unread = 0;
			for (int i = 0; i < mails.length(); i++) {
				unread += mails.getJSONObject(i).getString("message_viewed").equals("0") ? 1 : 0;
			}
			answer.put("messages", unread);
			server = new JSONObject(data.getJSONObject("servers").getJSONObject(type).toString()).put("name", type);
			return status("0").put("data", new JSONObject().put("mage", answer).put("server", server));
		case "getMageMessagesInfo":
			return status("0").put("data", new JSONObject().put("messages", mails).put("server", server));
		case "getMessageData":
		case "markAsRead":
			JSONObject mail = mail(mails, params.get("message_id"));
			if (mail == null) {
				return status("1").put("message", "No such message");
			}
			if (params.get("action").equals("markAsRead")) {
				mail.put("message_viewed", "1");
				return status("0");
			}
			return status("0").put("data", new JSONObject().put("message", new JSONObject(mail.toString())));
		case "sendMessageSingle":
			if (!knownMage(type, params.get("to"))) {
				return status("1").put("message", "Unknown recipient");
			}
		case "sendMessageGuild":
			params.put("server", type);
			sent.add(params);
			return status("0");
		}
		return status("1").put("message", "Unknown action");
	}

	private static JSONObject accountOf(String user) throws JSONException {
		JSONArray accounts = data.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getJSONObject(i).getString("user").equals(user)) {
				return accounts.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject mail(JSONArray mails, String id) throws JSONException {
		for (int i = 0; i < mails.length(); i++) {
			if (mails.getJSONObject(i).getString("message_index").equals(id)) {
				return mails.getJSONObject(i);
			}
		}
		return null;
	}

	/** A recipient is known when a mage of that id plays on the server or has written there. */
	private static boolean knownMage(String type, String id) throws JSONException {
		JSONArray accounts = data.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject mage = accounts.getJSONObject(i).getJSONObject("mages").optJSONObject(type);
			if (mage == null) {
				continue;
			}
			if (mage.getString("id").equals(id)) {
				return true;
			}
			JSONArray mails = mage.getJSONArray("mails");
			for (int j = 0; j < mails.length(); j++) {
				if (mails.getJSONObject(j).getString("message_from").equals(id)) {
					return true;
				}
			}
		}
		return false;
	}

	private static JSONObject status(String code) throws JSONException {
		return new JSONObject().put("status_code", code);
	}

	private static void parse(String query, Map<String, String> params) throws IOException {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
	}
}
