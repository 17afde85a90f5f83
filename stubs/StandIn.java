// Stand-in, not the real services: Twitter's OAuth PIN sign-in and the game's portal, on 127.0.0.1.
// It checks no OAuth signature. Start it with: java stubs/StandIn.java PORT
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandIn {
	private static final SecureRandom RANDOM = new SecureRandom();
	// request token -> { PIN shown for it, screen name of the player signing in }
	private static final Map<String, String[]> tokens = new ConcurrentHashMap<>();
	// portal: username -> the fields posted to register it, with the portal's id
	public static final Map<String, Map<String, String>> players = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/oauth/request_token", x -> {
			String token = random(), secret = random();
			tokens.put(token, new String[2]);
			answer(x, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret);
		});
		// Unlike Twitter, which asks the user to sign in first, this takes the player from a
		// screen_name query parameter and shows the PIN at once.
		server.createContext("/oauth/authorize", x -> { // ?oauth_token=..&screen_name=..
			Map<String, String> query = form(x.getRequestURI().getRawQuery());
			String[] token = tokens.get(query.get("oauth_token"));
			if (token == null || query.get("screen_name") == null) {
				answer(x, 401, "Unknown token");
				return;
			}
			token[0] = String.valueOf(1000000 + RANDOM.nextInt(9000000));
			token[1] = query.get("screen_name");
			answer(x, 200, "<html><body>Your PIN: <b>" + token[0] + "</b></body></html>");
		});
		server.createContext("/oauth/access_token", x -> {
			String header = x.getRequestHeaders().getFirst("Authorization");
			String key = form(header.substring(6).replace("\"", "").replace(',', '&')).get("oauth_token");
			String[] token = tokens.get(key);
			if (token == null || token[0] == null || !token[0].equals(form(body(x)).get("oauth_verifier"))) {
				answer(x, 401, "Invalid or expired token");
				return;
			}
			tokens.remove(key);
			String userId = String.valueOf(token[1].hashCode() & Integer.MAX_VALUE);
			answer(x, 200, "oauth_token=" + userId + "-" + random() + "&oauth_token_secret=" + random()
					+ "&user_id=" + userId + "&screen_name=" + token[1]);
		});
		server.createContext("/lettersplash/index.php", x -> {
			Map<String, String> fields = form(body(x));
			String name = fields.get("username");
			if (!"register".equals(fields.get("action")) || name == null) {
				answer(x, 400, "Unknown action");
				return;
			}
			Map<String, String> player = players.computeIfAbsent(name,
					n -> new ConcurrentHashMap<>(Map.of("id", String.valueOf(players.size() + 1))));
			player.putAll(fields);
			answer(x, 200, "{\"id\":" + player.get("id") + ",\"username\":\"" + name + "\"}");
		});
		server.start();
		return server;
	}

	private static String random() {
		return Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
	}

	private static String body(HttpExchange x) throws IOException {
		return new String(x.getRequestBody().readAllBytes(), UTF_8);
	}

	private static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
		return map;
	}

	private static void answer(HttpExchange x, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(UTF_8);
		x.sendResponseHeaders(status, bytes.length);
		x.getResponseBody().write(bytes);
		x.close();
	}
}
