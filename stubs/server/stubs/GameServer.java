/*
 * Stand-in for the game's servers, which can't be had here: the portal login (ucp.php), each
 * server type's api/mage.pl and api/message.pl, and the push-registration URL. It serves them with
 * NanoHTTPD on ports 80 and 443 (https) of this machine from a JSON data file that the caller
 * names; stubs/hosts points the app's host names here, and the build's keytool certificate
 * secures 443.
 */
package stubs;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer extends NanoHTTPD {
	/** What the push-registration URL was sent, one map of parameters a call. */
	public static final List<Map<String, String>> registrations = new ArrayList<>();
	/** The mails that were sent, one map of parameters a call. */
	public static final List<Map<String, String>> sent = new ArrayList<>();
	/** The paths that were asked for over plain http (port 80), where anyone on the way reads the cookie. */
	public static final List<String> cleartext = new ArrayList<>();

	private static final List<GameServer> servers = new ArrayList<>();
	private static final Map<String, JSONObject> sessions = new HashMap<>();
	private static JSONObject data;

	private GameServer(int port) {
		super("127.0.0.1", port);
	}

	/** Loads the data file afresh and serves it; the servers are made once for the JVM. */
	public static synchronized void start(String dataFile) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		sessions.clear();
		registrations.clear();
		sent.clear();
		cleartext.clear();
		if (servers.isEmpty()) {
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
				keys.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			GameServer https = new GameServer(443);
			https.makeSecure(makeSSLSocketFactory(keys, kmf), null);
			servers.add(new GameServer(80));
			servers.add(https);
		}
		for (GameServer server : servers) {
			if (!server.isAlive()) {
				server.start(SOCKET_READ_TIMEOUT, true);
			}
		}
	}

	/** Stops serving, as when the servers are down; start serves again. */
	public static synchronized void down() {
		for (GameServer server : servers) {
			server.stop();
		}
	}

	/** Opens a portal session for the user, as a right login does, and returns its cookie value. */
	public static synchronized String session(String user) throws JSONException {
		JSONObject account = accountOf(user);
		String cookie = account.getInt("portalId") + "-" + Long.toHexString(new SecureRandom().nextLong());
		sessions.put(cookie, account);
		return cookie;
	}

	@Override
	public Response serve(IHTTPSession request) {
		try {
			request.parseBody(new HashMap<String, String>());
			Map<String, String> params = new HashMap<>(request.getParms());
			synchronized (GameServer.class) {
				if (getListeningPort() == 80) {
					cleartext.add(request.getUri());
				}
				return answer(request.getUri(), params, request.getHeaders());
			}
		} catch (Exception e) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
		}
	}

	private static Response answer(String path, Map<String, String> params, Map<String, String> headers)
			throws JSONException {
		String cookie = headers.get("cookie");
		JSONObject account = cookie == null ? null : sessions.get(cookie.replaceFirst("^trubb_trportal=", ""));
		String type = headers.get("host").split("\\.")[0];
		switch (path) {
		case "/ucp.php":
			JSONObject user = accountOf(params.get("username"));
			if ("login".equals(params.get("mode")) && user != null
					&& user.getString("password").equals(params.get("password"))) {
				Response response = newFixedLengthResponse("<html><body>You have been logged in.</body></html>");
				response.addHeader("Set-Cookie", "trubb_trportal=" + session(user.getString("user")) + "; path=/");
				return response;
			}
			return newFixedLengthResponse("<html><body>Wrong username or password.</body></html>");
		case "/gcm/register.php":
			params.put("cookie", cookie);
			registrations.add(params);
			return newFixedLengthResponse("OK");
		case "/api/mage.pl":
		case "/api/message.pl":
			JSONObject answer;
			JSONObject mage = account == null ? null : account.getJSONObject("mages").optJSONObject(type);
			if (account == null) {
				answer = status("1").put("message", "Not logged in");
			} else if (mage == null) {
				answer = status("7").put("message", "You have no mage on this server.");
			} else {
				answer = api(params, type, mage);
			}
			return newFixedLengthResponse(Response.Status.OK, "application/json", answer.toString());
		}
		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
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
			// a known recipient: sent as a guild mail is
		case "sendMessageGuild":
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
}
