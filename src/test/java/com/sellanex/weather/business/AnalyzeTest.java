/*
 * Checks the feed parsers and the cache against documents from the test weather server and
 * hand-written XML. AnalyzeWeather must fill every field in either unit and fall back to defaults
 * on junk. UpdateWeather's private analyze must cache good feeds and signal broken ones,
 * AnalyzeCity must take the last suggestion's woeid, and cache entries must be shared between
 * instances and expire.
 */
package com.sellanex.weather.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sellanex.weather.StandIn;
import com.sellanex.weather.app.Application;
import com.sellanex.weather.models.City;
import com.sellanex.weather.models.Forecast;
import com.sellanex.weather.models.Weather;
import com.sellanex.weather.utils.ACache;
import com.sellanex.weather.views.MainActivity;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyzeTest extends StandIn {

	@Test
	public void weatherDocumentFillsEveryFieldInEitherUnit() {
		Weather w = fetched("2459115", "c");
		assertEquals("New York", w.getCity());
		assertEquals("4", w.getTemp());
		assertEquals("Mostly Cloudy", w.getCondition());
		assertEquals("28", w.getConditionId());
		assertEquals("62%", w.getHumidity());
		assertEquals("16.1mi", w.getVisibility());
		assertEquals("18", w.getWindSpeed());
		assertEquals("250", w.getWindDirection());
		assertEquals("7:12 am", w.getSunrise());
		assertEquals("4:31 pm", w.getSunset());
		assertEquals(5, w.getForecastList().size());
		Forecast last = w.getForecastList().get(4);
		// The server's fifth day falls four days after today, so the expected name is the weekday
		// 4 × 86400000 ms ahead.
		assertEquals(new SimpleDateFormat("EEE").format(new Date(System.currentTimeMillis() + 4 * 86400000L)), last.getDay());
		assertEquals("2", last.getLowTemp());
		assertEquals("8", last.getHighTemp());
		assertEquals("11", last.getConditionId());
		assertEquals("Showers", last.getCondition());
		// The same place asked for in f gives converted values, with 4 in c becoming 39.
		Weather f = fetched("2459115", "f");
		assertEquals("39", f.getTemp());
		assertEquals("32", f.getForecastList().get(1).getLowTemp());
		assertEquals("41", f.getForecastList().get(1).getHighTemp());
		// Input that is not XML still yields a Weather, left at its defaults.
		Weather none = AnalyzeWeather.analyze("not xml", "1");
		assertEquals("-1", none.getConditionId());
		assertTrue(none.getForecastList().isEmpty());
	}

	/**
	 * No whitespace sits between the tags, so the parser meets one element straight after another.
	 */
	static final String TIGHT = "<rss><location city=\"X\"/><item><pubDate>d</pubDate><condition text=\"Fair\" code=\"34\" temp=\"7\"/></item></rss>";

	@Test
	public void updateParsesElementsWithNoTextBetweenAndReportsABrokenFeed() throws Exception {
		List<Integer> sent = new ArrayList<Integer>();
		// The static handler is replaced so it records each message's what. It runs on the main
		// looper, so nothing is recorded until the idle below.
		MainActivity.mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				sent.add(msg.what);
			}
		};
		Method analyze = UpdateWeather.class.getDeclaredMethod("analyze", String.class, String.class);
		analyze.setAccessible(true);
		UpdateWeather update = new UpdateWeather(Application.getInstance());
		analyze.invoke(update, TIGHT, "1");
		analyze.invoke(update, "<rss><location city=\"Y\"/><condition temp=\"9\"", "2");
		shadowOf(Looper.getMainLooper()).idle();
		// The order follows the calls: 0 for the good feed, then -1 for the one that breaks off
		// inside a tag.
		assertEquals(Arrays.asList(0, -1), sent);
		Weather w = (Weather) cache().getAsObject("1");
		assertEquals("X", w.getCity());
		assertEquals("7", w.getTemp());
		assertNull(cache().getAsObject("2"));
		w = AnalyzeWeather.analyze(TIGHT, "1");
		assertEquals("X", w.getCity());
		assertEquals("7", w.getTemp());
		assertEquals("44418", AnalyzeCity.analyze("<r><m><s k=\"London\" d=\"woeid=44418\"/></m></r>").getWoeid());
	}

	@Test
	public void locatedCityTakesTheLastSuggestionsWoeid() {
		// Of the two suggestions the last one wins, and its woeid is picked out from among the
		// pairs joined by & in d.
		City city = AnalyzeCity.analyze("<m>\n<s k=\"A\" d=\"woeid=1\"/>\n<s k=\"London\" d=\"x=&amp;woeid=44418&amp;s=England\"/>\n</m>\n");
		assertEquals("London", city.getCityName());
		assertEquals("44418", city.getWoeid());
		assertTrue(city.getIsLocated());
		// An empty d keeps the name but gives no woeid.
		City bare = AnalyzeCity.analyze("<m>\n<s k=\"Bare\" d=\"\"/>\n</m>\n");
		assertEquals("Bare", bare.getCityName());
		assertNull(bare.getWoeid());
		// With no suggestion the name is null, yet the result is still marked as located.
		City none = AnalyzeCity.analyze("<m>\n</m>\n");
		assertNull(none.getCityName());
		assertTrue(none.getIsLocated());
	}

	@Test
	public void cacheEntriesAreSharedAndExpire() throws Exception {
		ACache one = ACache.get(Application.getInstance());
		one.put("k", "kept");
		// The entry gets one second of life. The 1100 ms sleep below carries it past its deadline,
		// while the entry put without a time stays.
		one.put("t", "timed", 1);
		// Reading through another instance shows entries live in the shared files, not in the
		// object.
		assertEquals("kept", cache().getAsString("k"));
		assertEquals("timed", cache().getAsString("t"));
		Thread.sleep(1100);
		assertNull(cache().getAsString("t"));
		assertEquals("kept", one.getAsString("k"));
		assertNull(one.getAsObject("absent"));
	}
}
