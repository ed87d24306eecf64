package com.sellanex.weather;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sellanex.weather.app.Application;
import com.sellanex.weather.conf.GlobalConf;
import com.sellanex.weather.business.AnalyzeWeather;
import com.sellanex.weather.models.City;
import com.sellanex.weather.models.Weather;
import com.sellanex.weather.utils.ACache;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import weatherstub.WeatherServer;

/**
 * Runs the app against the stand-in weather server, which starts once and stays up.
 */
public abstract class StandIn {
	private static WeatherServer server;

	public static void pointAtStandIn() throws IOException {
		if (server == null) {
			server = new WeatherServer(0);
		}
		GlobalConf.BASE_URL = server.url() + "forecastrss?w=";
		GlobalConf.SUG_URL = server.url() + "gossip?command=";
		GlobalConf.LOCATE_URL = server.url() + "gossip?command=";
	}

	@Before
	public void pointApp() throws IOException {
		pointAtStandIn();
	}

	/** Runs the main looper until done holds, as the app's requests answer on other threads. */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The text of the view with this id under root. */
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	public static ACache cache() {
		return Application.getInstance().getCacheUtil();
	}

	/** The stand-in's weather for a woeid, read as the app reads it. */
	public static Weather fetched(String woeid, String unit) {
		try (java.io.InputStream in = new URL(GlobalConf.BASE_URL + woeid + "&u=" + unit).openStream()) {
			return AnalyzeWeather.analyze(new String(in.readAllBytes(), StandardCharsets.UTF_8), woeid);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void saveCities(City... cities) {
		cache().put("citylist", new ArrayList<City>(Arrays.asList(cities)));
	}
}
