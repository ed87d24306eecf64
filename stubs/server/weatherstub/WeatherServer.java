// Stand-in for the weather feed and the place-search service behind GlobalConf, which can't be had
// here. A small HTTP server on the JDK alone, answering from places.txt beside it:
//   ?w=WOEID&u=c|f   the forecast RSS that AnalyzeWeather reads, dated from today;
//   ?command=TEXT    the suggestion XML that AddCity and AnalyzeCity read: each place whose name
//                    starts with TEXT, ignoring case.
// Tests and the start run it in-process; `java -cp target/test-classes weatherstub.WeatherServer PORT`
// runs it by itself.
package weatherstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {
	/** The feed's texts for its condition codes 0 to 47; any other code is "not available". **/
	private static final String[] CONDITIONS = { "Tornado", "Tropical Storm", "Hurricane",
			"Severe Thunderstorms", "Thunderstorms", "Mixed Rain and Snow", "Mixed Rain and Sleet",
			"Mixed Snow and Sleet", "Freezing Drizzle", "Drizzle", "Freezing Rain", "Showers", "Showers",
			"Snow Flurries", "Light Snow Showers", "Blowing Snow", "Snow", "Hail", "Sleet", "Dust", "Foggy",
			"Haze", "Smoky", "Blustery", "Windy", "Cold", "Cloudy", "Mostly Cloudy", "Mostly Cloudy",
			"Partly Cloudy", "Partly Cloudy", "Clear", "Sunny", "Fair", "Fair", "Mixed Rain and Hail", "Hot",
			"Isolated Thunderstorms", "Scattered Thunderstorms", "Scattered Thunderstorms",
			"Scattered Showers", "Heavy Snow", "Scattered Snow Showers", "Heavy Snow", "Partly Cloudy",
			"Thundershowers", "Snow Showers", "Isolated Thundershowers" };

	private final List<String[]> places = new ArrayList<String[]>();
	private final HttpServer server;

	public WeatherServer(int port) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				WeatherServer.class.getResourceAsStream("places.txt"), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.startsWith("#") && !line.isEmpty()) {
				places.add(line.split("\\|"));
			}
		}
		in.close();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address to put before a path, such as "http://127.0.0.1:8080/". **/
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		int status = 200;
		String body;
		if (query.containsKey("command")) {
			body = suggestions(query.get("command"));
		} else {
			String[] place = find(query.get("w"));
			if (place == null) {
				status = 404;
				body = "unknown woeid";
			} else {
				body = forecast(place, "f".equals(query.get("u")));
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String[] find(String woeid) {
		for (String[] place : places) {
			if (place[0].equals(woeid)) {
				return place;
			}
		}
		return null;
	}

	private String suggestions(String text) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<m>\n");
		for (String[] p : places) {
			if (p[1].toLowerCase(Locale.ROOT).startsWith(text.toLowerCase(Locale.ROOT))) {
				xml.append("<s k=\"").append(p[1]).append("\" d=\"woeid=").append(p[0]).append("&amp;s=")
						.append(p[2]).append("&amp;c=").append(p[3]).append("\"/>\n");
			}
		}
		return xml.append("</m>\n").toString();
	}

	/** The forecast RSS, one element a line. **/
	private String forecast(String[] p, boolean fahrenheit) {
		String temp = temp(p[4], fahrenheit);
		String now = ZonedDateTime.now().format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy h:mm a z", Locale.US));
		// Here the wind chill is always the current temperature, and the units line always says
		// km, mb and km/h even when u=f asks for Fahrenheit. The real feed reports its own chill
		// value and, with u=f, gives miles, inches and mph.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<rss version=\"2.0\" xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\">\n<channel>\n")
				.append("<yweather:location city=\"").append(p[1]).append("\" region=\"").append(p[2])
				.append("\" country=\"").append(p[3]).append("\"/>\n")
				.append("<yweather:units temperature=\"").append(fahrenheit ? "F" : "C")
				.append("\" distance=\"km\" pressure=\"mb\" speed=\"km/h\"/>\n")
				.append("<yweather:wind chill=\"").append(temp).append("\" direction=\"").append(p[10])
				.append("\" speed=\"").append(p[9]).append("\"/>\n")
				.append("<yweather:atmosphere humidity=\"").append(p[6]).append("\" visibility=\"").append(p[7])
				.append("\" pressure=\"").append(p[8]).append("\"/>\n")
				.append("<yweather:astronomy sunrise=\"").append(p[11]).append("\" sunset=\"").append(p[12])
				.append("\"/>\n<item>\n<pubDate>").append(now).append("</pubDate>\n")
				.append("<yweather:condition text=\"").append(text(p[5])).append("\" code=\"").append(p[5])
				.append("\" temp=\"").append(temp).append("\" date=\"").append(now).append("\"/>\n");
		String[] days = p[13].split(" ");
		for (int i = 0; i < days.length; i++) {
			String[] day = days[i].split("/");
			LocalDate date = LocalDate.now().plusDays(i);
			xml.append("<yweather:forecast day=\"")
					.append(date.format(DateTimeFormatter.ofPattern("EEE", Locale.US))).append("\" date=\"")
					.append(date.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US))).append("\" low=\"")
					.append(temp(day[0], fahrenheit)).append("\" high=\"").append(temp(day[1], fahrenheit))
					.append("\" text=\"").append(text(day[2])).append("\" code=\"").append(day[2]).append("\"/>\n");
		}
		return xml.append("</item>\n</channel>\n</rss>\n").toString();
	}

	private static String temp(String celsius, boolean fahrenheit) {
		int c = Integer.parseInt(celsius);
		return String.valueOf(fahrenheit ? Math.round(c * 9 / 5.0 + 32) : c);
	}

	private static String text(String code) {
		int n = Integer.parseInt(code);
		return n < CONDITIONS.length ? CONDITIONS[n] : "not available";
	}

	public static void main(String[] args) throws IOException {
		WeatherServer server = new WeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("weather stand-in at " + server.url());
	}
}
