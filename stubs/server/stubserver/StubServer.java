/*
 * Stand-in for the app's own JSON-RPC 2.0 server, which cannot be had here. It serves, on a
 * loopback port and at the path of Constants.ServerAddress, the methods and fields that the app
 * sends and reads, with its state in memory. It cannot push to a device: a queued message is where
 * a push would go, and the app fetches it with pollMessage.
 * Hand run: main takes the port (8080 if none) and prints the address to give the app.
 */
package stubserver;

import com.calletra.voiceroulette.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	public static final String OK = "1000";
	public static final String NOT_IN_CHAT = Constants.ERROR_GENERIC_ERROR;
	public static final int REPORTS_TO_BAN = 3;

	public static class Message {
		public final String name, type, data;

		Message(String name, String type, String data) {
			this.name = name;
			this.type = type;
			this.data = data;
		}
	}

	public static class User {
		public final String name;
		public String regid;
		public boolean loggedIn, searching, banned;
		public int reports;
		public User partner;
		public final LinkedList<Message> queue = new LinkedList<>();

		User(String name) {
			this.name = name;
		}
	}

	public final Map<String, User> users = new HashMap<>();
	public final List<String> feedback = new ArrayList<>();
	public final List<String> plays = new ArrayList<>();
	public final List<String> exceptions = new ArrayList<>();
	private final HttpServer http;
	private int messageNumber;

	public StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext(URI.create(Constants.ServerAddress).getPath(), this::handle);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in server at " + server.address());
	}

	/** The address to set as the voiceroulette.server system property. */
	public String address() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + URI.create(Constants.ServerAddress).getPath();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject response = new JSONObject();
		try {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			response.put("jsonrpc", "2.0").put("id", request.opt("id"));
			JSONObject result;
			synchronized (this) {
				result = call(request.getString("method"), request.getJSONArray("params").getJSONObject(0));
			}
			if (result == null) {
				response.put("error", new JSONObject().put("code", -32601).put("message", "Method not found"));
			} else {
				response.put("result", result);
			}
		} catch (JSONException e) {
			try {
				response.put("error", new JSONObject().put("code", -32600).put("message", "Invalid request"));
			} catch (JSONException impossible) {
				throw new IllegalStateException(impossible);
			}
		}
		byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The result of one call, or null for an unknown method. */
	public JSONObject call(String method, JSONObject params) throws JSONException {
		if (method.equals("register")) {
			String name = "user" + (users.size() + 1);
			users.put(name, new User(name));
			return result(OK, new JSONObject().put("user_name", name));
		}
		if (method.equals("sendFeedback")) {
			feedback.add(params.getString("message"));
			return result(OK, null);
		}
		User user = users.get(params.optString("user_name"));
		switch (method) {
			case "login": case "nextChat": case "reportChat": case "sendMessage": case "pollMessage":
			case "ackPollMessage": case "logout": case "updateLoginGcmRegid": case "playDebug":
				if (user == null) {
					return result(Constants.ERROR_USER_NOT_FOUND, null);
				}
				break;
			default:
				return null;
		}
		switch (method) {
			case "login":
				if (user.banned) {
					return result((String) Constants.ERROR_BANNED, null);
				}
				user.regid = params.optString("user_gcm_regid", user.regid);
				if (params.has("debug_exceptions")) {
					System.out.println("Exceptions from " + user.name + ":\n" + params.getString("debug_exceptions"));
					exceptions.add(params.getString("debug_exceptions"));
				}
				String code = user.searching ? (String) Constants.ERROR_ALREADY_LOOKING_FOR_PARTNER
						: user.loggedIn ? (String) Constants.ERROR_ALREADY_LOGGED_IN : OK;
				user.loggedIn = true;
				return result(code, null);
			case "nextChat":
				if (user.banned) {
					return result((String) Constants.ERROR_BANNED, null);
				}
				if (user.searching) {
					return result((String) Constants.ERROR_ALREADY_LOOKING_FOR_PARTNER, null);
				}
				leaveChat(user, "DISCONNECTED");
				search(user);
				return result(OK, null);
			case "reportChat":
				User reported = user.partner;
				if (reported == null) {
					return result(NOT_IN_CHAT, null);
				}
				leaveChat(user, "REPORTED");
				reported.banned = ++reported.reports >= REPORTS_TO_BAN;
				search(user);
				return result(OK, null);
			case "sendMessage":
				if (user.partner == null) {
					return result(NOT_IN_CHAT, null);
				}
				queue(user.partner, "AUDIO", params.getString("audio_data"));
				return result(OK, null);
			case "pollMessage":
				if (user.queue.isEmpty()) {
					return result(OK, null);
				}
				Message message = user.queue.getFirst();
				return result(OK, new JSONObject().put("message_name", message.name)
						.put("message_type", message.type).putOpt("message_data", message.data));
			case "ackPollMessage":
				String name = params.getString("message_name");
				user.queue.removeIf(m -> m.name.equals(name));
				return result(OK, new JSONObject().put("message_count", user.queue.size()));
			case "logout":
				leaveChat(user, "DISCONNECTED");
				user.searching = false;
				user.loggedIn = false;
				return result(OK, null);
			case "updateLoginGcmRegid":
				user.regid = params.getString("user_gcm_regid");
				return result(OK, null);
			default: // playDebug
				plays.add(user.name);
				return result(OK, null);
		}
	}

	/** Ends the user's chat, if any; the partner is told with a message of the given type. */
	private void leaveChat(User user, String partnerMessage) {
		if (user.partner != null) {
			queue(user.partner, partnerMessage, null);
			user.partner.partner = null;
			user.partner = null;
		}
	}

	/** Pairs the user with another searching user, telling both, or leaves the user searching. */
	private void search(User user) {
		for (User other : users.values()) {
			if (other != user && other.searching && !other.banned) {
				other.searching = false;
				other.partner = user;
				user.partner = other;
				queue(other, "CONNECTED", null);
				queue(user, "CONNECTED", null);
				return;
			}
		}
		user.searching = true;
	}

	private void queue(User user, String type, String data) {
		user.queue.add(new Message("msg" + (++messageNumber), type, data));
	}

	private static JSONObject result(String code, JSONObject attribute) throws JSONException {
		return new JSONObject().put("code", code).putOpt("attribute", attribute);
	}
}
