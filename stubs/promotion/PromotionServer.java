/*
 * Stand-in for the promotion (ad) server that Notice talks to; not the real service.
 * It listens on 127.0.0.1, http on port 80 and https on port 443 (a self-signed key store for
 * promotion.example that the build makes), and answers Notice's requests from what it is given:
 *   request.c2s     the banner list, read from a JSON file
 *   action.c2s,     "OK" for a pid and bid of that list, "FAIL|2" otherwise; a tap of a rewarded
 *   open.c2s        banner is kept for its appid and udid
 *   get_reward.c2s  the sum of the kept rewards, paid once (result 0), else result 1: nothing left
 *   GET /.../NAME   the file NAME from the image folder
 * A C2S_DATA_VERIFY header that is not the SHA-1 of the body is answered "FAIL|1".
 * The hosts file stubs/hosts, given to the JVM with -Djdk.net.hosts.file, points the code's host
 * names at this machine.
 *
 * Run alone: java stubs/promotion/PromotionServer.java [list.json [image folder [key store [password]]]]
 */
package promotion;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PromotionServer {

	/** One request as it came: the path, its C2S_DATA_VERIFY header (or null) and its body. */
	public record Received(String path, String verify, String body) {}

	private static final byte[] NOT_FOUND = "not found".getBytes(StandardCharsets.UTF_8);

	public final List<Received> received = Collections.synchronizedList(new ArrayList<>());

	private final String list;
	private final Path images;
	/** pid/bid of each banner of the list, with its reward */
	private final Map<String, Integer> rewards = new HashMap<>();
	/** rewards tapped and not yet paid, per appid and udid */
	private final Map<String, Integer> pending = new HashMap<>();
	private final HttpServer http;
	private final HttpsServer https;

	public PromotionServer(Path listFile, Path imageFolder, Path keyStore, String password) throws Exception {
		list = Files.readString(listFile);
		images = imageFolder;
		Matcher banner = Pattern.compile("\\{[^{}]*\\}").matcher(list);
		while (banner.find()) {
			String item = banner.group();
			rewards.put(number(item, "pid") + "/" + number(item, "bid"), number(item, "reward"));
		}

		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore.toFile())) {
			store.load(in, password.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", this::handle);
		https.createContext("/", this::handle);
	}

	public PromotionServer start() {
		http.start();
		https.start();
		return this;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		byte[] body = exchange.getRequestBody().readAllBytes();
		String text = new String(body, StandardCharsets.UTF_8);
		String verify = exchange.getRequestHeaders().getFirst("C2S_DATA_VERIFY");
		received.add(new Received(path, verify, text));

		if ("GET".equals(exchange.getRequestMethod())) {
			Path file = images.resolve(name);
			if (!name.isEmpty() && Files.isRegularFile(file)) {
				reply(exchange, 200, Files.readAllBytes(file));
			} else {
				reply(exchange, 404, NOT_FOUND);
			}
			return;
		}
		if (!path.startsWith("/common/promotion/")) {
			reply(exchange, 404, NOT_FOUND);
			return;
		}

		String answer;
		if (verify != null && !verify.equals(sha1(body))) {
			answer = "FAIL|1";
		} else {
			String user = string(text, "appid") + "/" + string(text, "udid");
			switch (name) {
			case "request.c2s":
				answer = list;
				break;
			case "action.c2s":
			case "open.c2s":
				Integer reward = rewards.get(number(text, "pid") + "/" + number(text, "bid"));
				if (reward == null) {
					answer = "FAIL|2";
					break;
				}
				if (name.equals("action.c2s") && reward > 0) {
					synchronized (pending) {
						pending.merge(user, reward, Integer::sum);
					}
				}
				answer = "OK";
				break;
			case "get_reward.c2s":
				Integer amount;
				synchronized (pending) {
					amount = pending.remove(user);
				}
				answer = amount == null
						? "{\"result\":1,\"amount\":0,\"message\":\"no reward\"}"
						: "{\"result\":0,\"amount\":" + amount + ",\"message\":\"OK\"}";
				break;
			default:
				reply(exchange, 404, NOT_FOUND);
				return;
			}
		}
		reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, byte[] data) throws IOException {
		exchange.sendResponseHeaders(status, data.length);
		exchange.getResponseBody().write(data);
		exchange.close();
	}

	private static String sha1(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int number(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?\\d+)").matcher(json);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	private static String string(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : "";
	}

	public static void main(String[] args) throws Exception {
		String[] given = {"stubs/promotion/banners.json", "stubs/promotion/images", "target/promotion.p12", "promotion"};
		System.arraycopy(args, 0, given, 0, Math.min(args.length, given.length));
		new PromotionServer(Path.of(given[0]), Path.of(given[1]), Path.of(given[2]), given[3]).start();
		System.out.println("Promotion server stand-in on 127.0.0.1:80 (http) and :443 (https)");
	}
}
