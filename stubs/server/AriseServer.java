// Stand-in for the A/B testing service that the Arise SDK calls (not the real service): it serves
// the four calls of io.arise.RestClient from a properties data file, which it reads again on
// every request. JDK only. Start it with: java stubs/server/AriseServer.java <port> <data file>
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves, under /v2/apps/&lt;app&gt;/, device registration, device segments, the device's
 * experiment data and view and conversion events, with the app's key checked on every request.
 */
public class AriseServer {
	private static final String PREFIX = "/v2/apps/";
	private static final Pattern DEVICE_ID = Pattern.compile("\"device_id\"\\s*:\\s*\"([^\"]*)\"");
	private static final Pattern TIMESTAMP = Pattern.compile("\"timestamp\"\\s*:\\s*(\\d+)");

	private final HttpServer http;
	private final File dataFile;
	/** "app/device" -> segment ("" when none was set), for every registered device */
	private final Map<String, String> devices = new HashMap<String, String>();
	/** "app/tag/variation/type" -> count */
	private final Map<String, Integer> counts = new HashMap<String, Integer>();
	/** "app/tag/type/device/timestamp" of every event counted */
	private final Set<String> events = new HashSet<String>();

	public AriseServer(int port, File dataFile) throws IOException {
		this.dataFile = dataFile;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext(PREFIX, this::handle);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		AriseServer server = new AriseServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("A/B service stand-in on http://127.0.0.1:" + server.getPort() + PREFIX);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The ids of the devices registered for app. */
	public synchronized Set<String> devices(String app) {
		Set<String> ids = new HashSet<String>();
		for (String key : devices.keySet()) {
			if (key.startsWith(app + "/")) {
				ids.add(key.substring(app.length() + 1));
			}
		}
		return ids;
	}

	public synchronized String segment(String app, String deviceId) {
		return devices.get(app + "/" + deviceId);
	}

	public synchronized int count(String app, String tag, String variation, String type) {
		Integer count = counts.get(app + "/" + tag + "/" + variation + "/" + type);
		return count == null ? 0 : count;
	}

	/** The {variation, value} of the tag's running experiment that the device gets. */
	public String[] variation(String app, String tag, String deviceId) throws IOException {
		String[] experiment = experiment(load(), app, tag);
		return experiment == null ? null : pick(experiment, deviceId);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String body = read(exchange.getRequestBody());
		String[] reply;
		try {
			reply = answer(method, path, exchange.getRequestHeaders().getFirst("User-Auth-Key"), body);
		} catch (RuntimeException e) {
			reply = new String[] {"500", e.toString(), ""};
		}
		System.out.println(method + " " + path + " " + reply[0] + reply[2]);
		byte[] bytes = reply[1].getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(Integer.parseInt(reply[0]), bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Returns the status, the body and a note for the log line. */
	private String[] answer(String method, String path, String authKey, String body) throws IOException {
		Properties data = load();
		String[] parts = path.substring(PREFIX.length()).split("/");
		String app = parts[0];
		String appKey = data.getProperty(app + ".key");
		if (appKey == null || !appKey.equals(authKey)) {
			return new String[] {"401", "{\"error\": \"wrong key\"}", ""};
		}
		String device = parts.length > 2 ? app + "/" + parts[2] : null;
		if (method.equals("PUT") && parts.length == 3 && parts[1].equals("devices")) {
			if (!devices.containsKey(device)) {
				devices.put(device, "");
			}
			return ok();
		}
		if (method.equals("PUT") && parts.length == 5 && parts[1].equals("devices") && parts[3].equals("segment")) {
			if (!devices.containsKey(device)) {
				return notFound();
			}
			devices.put(device, parts[4]);
			return ok();
		}
		if (method.equals("GET") && parts.length == 5 && parts[1].equals("tags") && parts[2].equals("details")
				&& parts[3].equals("device")) {
			String segment = devices.get(app + "/" + parts[4]);
			if (segment == null) {
				return notFound();
			}
			return new String[] {"200", details(data, app, parts[4], segment), ""};
		}
		if (method.equals("POST") && parts.length == 4 && parts[1].equals("tags")
				&& (parts[3].equals("view") || parts[3].equals("conversion"))) {
			return event(data, app, parts[2], parts[3], body);
		}
		return notFound();
	}

	private String details(Properties data, String app, String deviceId, String segment) {
		StringBuilder json = new StringBuilder("{");
		String prefix = app + ".tag.";
		for (String name : data.stringPropertyNames()) {
			if (!name.startsWith(prefix)) {
				continue;
			}
			String tag = name.substring(prefix.length());
			String[] experiment = experiment(data, app, tag);
			if (experiment == null || !(experiment[2].equals("*") || experiment[2].equals(segment))) {
				continue;
			}
			String[] variation = pick(experiment, deviceId);
			json.append(json.length() > 1 ? ", " : "").append(quote(tag)).append(": {\"experiment\": ")
					.append(quote(experiment[0])).append(", \"variation\": ").append(quote(variation[0]))
					.append(", \"value\": ").append(quote(variation[1])).append("}");
		}
		return json.append("}").toString();
	}

	private String[] event(Properties data, String app, String tag, String type, String body) {
		String[] experiment = experiment(data, app, tag);
		if (experiment == null) {
			return new String[] {"403", "{\"error\": \"no running experiment\"}", ""};
		}
		Matcher deviceId = DEVICE_ID.matcher(body);
		Matcher timestamp = TIMESTAMP.matcher(body);
		if (!deviceId.find() || !timestamp.find()) {
			return new String[] {"400", "{\"error\": \"device_id and timestamp are needed\"}", ""};
		}
		String variation = pick(experiment, deviceId.group(1))[0];
		if (events.add(app + "/" + tag + "/" + type + "/" + deviceId.group(1) + "/" + timestamp.group(1))) {
			String key = app + "/" + tag + "/" + variation + "/" + type;
			counts.put(key, count(app, tag, variation, type) + 1);
		}
		return new String[] {"200", "{}", " " + tag + " variation " + variation + ": "
				+ count(app, tag, variation, "view") + " views, "
				+ count(app, tag, variation, "conversion") + " conversions"};
	}

	/**
	 * The tag's running experiment as {name, state, segment, "variation:value", ...}, or null when
	 * the tag has none.
	 */
	private static String[] experiment(Properties data, String app, String tag) {
		String line = data.getProperty(app + ".tag." + tag);
		if (line == null) {
			return null;
		}
		String[] fields = line.split(",");
		return fields.length > 3 && fields[1].trim().equals("running") ? fields : null;
	}

	/** The device's {variation, value} of the experiment, from a stable hash of its id. */
	private static String[] pick(String[] experiment, String deviceId) {
		String chosen = experiment[3 + Math.floorMod(deviceId.hashCode(), experiment.length - 3)];
		int colon = chosen.indexOf(':');
		return new String[] {chosen.substring(0, colon), chosen.substring(colon + 1)};
	}

	private Properties load() throws IOException {
		Properties data = new Properties();
		Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8);
		try {
			data.load(reader);
		} finally {
			reader.close();
		}
		return data;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String[] ok() {
		return new String[] {"200", "{}", ""};
	}

	private static String[] notFound() {
		return new String[] {"404", "{\"error\": \"not found\"}", ""};
	}
}
