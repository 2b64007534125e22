package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the three outside HTTP services the app calls by fixed URL: the weather forecast
 * (qq.ip138.com/xml/weather.asp), the version file (qq.ip138.com/weather.xml) and reverse
 * geocoding (ditu.google.cn/maps/geo), and for the carrier's WAP gateway that forwards to them.
 * It listens on 127.0.0.1 and is reached as the JVM's HTTP proxy (http.proxyHost/http.proxyPort),
 * so requests arrive with their absolute URL.
 */
public class StandInServer {
	/** Condition codes (index into the app's icon tables) with their text. */
	private static final Object[][] CONDITIONS = { { 0, "晴" }, { 1, "多云" }, { 2, "阴" }, { 3, "阵雨" },
			{ 4, "雷阵雨" }, { 7, "小雨" }, { 9, "大雨" }, { 14, "小雪" }, { 16, "大雪" }, { 18, "雾" } };
	private static final String[] WINDS = { "北风", "南风", "东风", "西风", "西北风", "东南风", "无持续风向" };
	private static final String[] WEEK = { "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日" };
	/** Latitude, longitude, province, city, district (null where none); names as the city database has them. */
	private static final Object[][] PLACES = { { 39.96, 116.30, "北京", "北京", "海淀" },
			{ 39.91, 116.40, "北京", "北京", null }, { 31.23, 121.47, "上海", "上海", null },
			{ 31.22, 121.54, "上海", "上海", "浦东" }, { 22.54, 114.05, "广东", "深圳", "福田" },
			{ 23.13, 113.26, "广东", "广州", null }, { 30.27, 120.15, "浙江", "杭州", null } };

	private final HttpServer server;
	private final File versionFile;

	/** Starts on a free port of 127.0.0.1, serving versionFile as the version file. */
	public StandInServer(File versionFile) throws IOException {
		this.versionFile = versionFile;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		// As the carrier's WAP gateway, it serves the real host that the request names in X-Online-Host.
		String host = exchange.getRequestHeaders().getFirst("X-Online-Host");
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host");
		}
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		int status = 200;
		String body;
		if ("qq.ip138.com".equals(host) && path.equals("/xml/weather.asp")) {
			String city = query.get("city");
			if (city == null || !tokenFor(city, LocalDate.now()).equals(query.get("token"))) {
				status = 403;
				body = "<error>token</error>";
			} else {
				body = forecast(city, LocalDate.now());
			}
		} else if ("qq.ip138.com".equals(host) && path.equals("/weather.xml")) {
			body = new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8);
		} else if ("ditu.google.cn".equals(host) && path.equals("/maps/geo")) {
			body = geocode(query.get("q"));
		} else {
			status = 404;
			body = "<error>not found</error>";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	/** MD5 of the URL-encoded city + salt + date (Y-M-D, unpadded), as lowercase hex. */
	static String tokenFor(String city, LocalDate day) {
		try {
			String date = day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth();
			byte[] digest = MessageDigest.getInstance("MD5")
					.digest(URLEncoder.encode(city + "YOUR_TOKEN_SALT" + date, "UTF-8").getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Six days from today, each computed from the city name and the day, with the city as asked. */
	static String forecast(String city, LocalDate today) {
		int base = Math.floorMod(city.hashCode(), 20) - 2;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weather_forecast city=\"")
				.append(escape(city)).append("\" zone=\"").append(escape(city)).append("\">\n");
		for (int i = 0; i < 6; i++) {
			LocalDate day = today.plusDays(i);
			int seed = (city + day).hashCode() * 0x9E3779B1;
			seed ^= seed >>> 15;
			Object[] first = CONDITIONS[Math.floorMod(seed, CONDITIONS.length)];
			Object[] second = (seed & 0x100) != 0 ? CONDITIONS[Math.floorMod(seed >> 4, CONDITIONS.length)] : first;
			String weather = first == second ? (String) first[1] : first[1] + "转" + second[1];
			int high = base + Math.floorMod(seed >> 12, 5);
			int low = high - 3 - Math.floorMod(seed >> 16, 6);
			xml.append("<forecast><date>").append(day).append(' ').append(WEEK[day.getDayOfWeek().getValue() - 1])
					.append("</date><img>b").append(first[0]).append(",b").append(second[0])
					.append("</img><weather>").append(weather).append("</weather><temperature>").append(high)
					.append("℃～").append(low).append("℃</temperature><wind>")
					.append(WINDS[Math.floorMod(seed >> 20, WINDS.length)]).append(Math.floorMod(seed >> 24, 4) + 1)
					.append("-").append(Math.floorMod(seed >> 24, 4) + 2).append("级</wind></forecast>\n");
		}
		return xml.append("</weather_forecast>\n").toString();
	}

	/** KML naming the nearest place of PLACES within two degrees, or no place at all. */
	static String geocode(String q) {
		Object[] nearest = null;
		try {
			String[] latLng = q.split(",");
			double lat = Double.parseDouble(latLng[0]);
			double lng = Double.parseDouble(latLng[1]);
			double best = 4;
			for (Object[] place : PLACES) {
				double dLat = lat - (Double) place[0];
				double dLng = lng - (Double) place[1];
				if (dLat * dLat + dLng * dLng < best) {
					best = dLat * dLat + dLng * dLng;
					nearest = place;
				}
			}
		} catch (RuntimeException e) {
			// an unreadable position has no place
		}
		StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml><Response><Status><code>")
				.append(nearest == null ? 602 : 200).append("</code></Status>");
		if (nearest != null) {
			kml.append("<Placemark><AddressDetails><Country><AdministrativeArea><AdministrativeAreaName>")
					.append(nearest[2]).append("</AdministrativeAreaName><Locality><LocalityName>").append(nearest[3])
					.append("</LocalityName>");
			if (nearest[4] != null) {
				kml.append("<DependentLocality><DependentLocalityName>").append(nearest[4])
						.append("</DependentLocalityName></DependentLocality>");
			}
			kml.append("</Locality></AdministrativeArea></Country></AddressDetails></Placemark>");
		}
		return kml.append("</Response></kml>\n").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
