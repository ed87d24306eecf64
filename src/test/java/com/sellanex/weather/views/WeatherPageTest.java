/*
 * Drives MainActivity and its WeatherFragment pages under Robolectric, with weather either fetched
 * or put straight into the cache. open builds the activity with an optional woeid extra, page
 * waits until a city's page shows a temperature, and pull fires the refresh listener the way a
 * swipe does. The tests cover the page texts and forecast list, cache freshness, and the page and
 * background chosen by the extra and by paging. They also cover the condition-code groups behind
 * the background, refreshes, recreation, failed fetches, the scroll effects and the wind-direction
 * bounds.
 */
package com.sellanex.weather.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;

import com.sellanex.weather.StandIn;
import com.sellanex.weather.models.City;
import com.sellanex.weather.models.Weather;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import weather.forecast.climate.widget.R;

@RunWith(RobolectricTestRunner.class)
public class WeatherPageTest extends StandIn {
	/**
	 * Cities shared with ManageCityTest; each woeid is both the cache key of that city's Weather
	 * and the value of the woeid extra.
	 */
	static final City LONDON = new City("London", "44418");
	static final City PARIS = new City("Paris", "615702");
	static final City TOKYO = new City("Tokyo", "1118370");

	static MainActivity open(String woeid) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// With a null woeid no extra is set, and MainActivity picks its starting page by itself.
		if (woeid != null) {
			it.putExtra("woeid", woeid);
		}
		return Robolectric.buildActivity(MainActivity.class, it).setup().get();
	}

	/** The page of this woeid, once it shows a temperature. */
	static WeatherFragment page(MainActivity main, String woeid) {
		// A one-slot array lets the lambda hand back the page it finds, since a lambda may only
		// capture effectively final locals.
		WeatherFragment[] found = new WeatherFragment[1];
		await(() -> {
			for (Fragment f : main.getSupportFragmentManager().getFragments()) {
				WeatherFragment page = (WeatherFragment) f;
				// The fragment list may hold null entries, and a page only counts once its view
				// exists and cur_temp is no longer empty.
				if (page != null && page.getWoeid().equals(woeid) && page.getView() != null
						&& !text(page.getView(), R.id.cur_temp).isEmpty()) {
					found[0] = page;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	static int resId(android.graphics.drawable.Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	/** Pulls the page down, as a user does, and waits for the spinner to go. */
	static void pull(WeatherFragment page) throws Exception {
		SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipe_container);
		swipe.setRefreshing(true);
		// SwipeRefreshLayout keeps its OnRefreshListener in the private field mListener with no
		// getter, so reflection reads it; setRefreshing(true) alone does not call the listener,
		// hence both steps.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		// The spinner going off marks the end of the refresh the listener started.
		await(() -> !swipe.isRefreshing());
	}

	@Test
	public void pageShowsTheFetchedWeatherAndCachesIt() {
		saveCities(LONDON, PARIS);
		MainActivity main = open(null);
		// One page per saved city, so 2 here, and the page indicator is in the layout.
		assertEquals(2, main.mAdapter.getCount());
		assertTrue(main.findViewById(R.id.indicator) != null);
		View v = page(main, "44418").getView();
		assertEquals("8°", text(v, R.id.cur_temp));
		assertEquals("Foggy", text(v, R.id.condition));
		assertEquals("Wind:24 km/h SW", text(v, R.id.wind));
		assertEquals("Humidity: 90%", text(v, R.id.humidity));
		assertEquals("Visibility: 2mi", text(v, R.id.visibility));
		assertEquals("Sunrise: 8:00 am", text(v, R.id.sunrise));
		assertEquals("Sunset: 3:51 pm", text(v, R.id.sunset));
		assertEquals(new SimpleDateFormat("MM/dd E").format(new Date()), text(v, R.id.datetime));
		ListView list = v.findViewById(R.id.forecast_list);
		// Five forecast rows: row 0 is labelled Today, and row 1 shows tomorrow's short weekday,
		// computed here as now plus 86400000 ms, one day.
		assertEquals(5, list.getAdapter().getCount());
		View today = list.getAdapter().getView(0, null, list);
		assertEquals("Today", text(today, R.id.forecast_day));
		assertEquals("5°/9°", text(today, R.id.forecast_temp));
		assertEquals("Foggy", text(today, R.id.climate_text));
		assertEquals(R.drawable.climate_20, resId(((ImageView) today.findViewById(R.id.climate_icon)).getDrawable()));
		assertEquals(new SimpleDateFormat("EEE").format(new Date(System.currentTimeMillis() + 86400000L)),
				text(list.getAdapter().getView(1, null, list), R.id.forecast_day));
		// The cache keeps the raw temperature without the degree sign that the page adds.
		assertEquals("8", ((Weather) cache().getAsObject("44418")).getTemp());
	}

	@Test
	public void freshCacheIsShownAndStaleCacheIsFetchedAgain() {
		Weather fresh = new Weather();
		fresh.setTemp("33");
		cache().put("44418", fresh);
		Weather stale = new Weather();
		stale.setTemp("44");
		// London's cached 33 is shown as it is. Paris's lastModified lies 1000 ms beyond
		// CONFIG_CACHE_TIMEOUT in the past, so Paris is fetched again and shows 6° instead of 44°.
		stale.setLastModified(System.currentTimeMillis() - com.sellanex.weather.conf.GlobalConf.CONFIG_CACHE_TIMEOUT - 1000);
		cache().put("615702", stale);
		saveCities(LONDON, PARIS);
		MainActivity main = open(null);
		assertEquals("33°", text(page(main, "44418").getView(), R.id.cur_temp));
		assertEquals("6°", text(page(main, "615702").getView(), R.id.cur_temp));
	}

	@Test
	public void woeidExtraAndSwipeChooseTheCurrentCityAndItsBackground() {
		saveCities(LONDON, PARIS, TOKYO);
		MainActivity main = open("615702");
		// Paris is the second saved city, so the extra selects item 1 and Paris is stored as
		// curCity.
		assertEquals(1, main.mPager.getCurrentItem());
		assertEquals("615702", ((City) cache().getAsObject("curCity")).getWoeid());
		// Idling the main looper for 600 ms runs the delayed work on it before the background is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		await(() -> main.findViewById(R.id.bg).getBackground() != null);
		// Paris's condition code is 11, which lies in the rain group that the table below marks
		// with 3 and 12.
		assertEquals(R.drawable.bg_rain, resId(main.findViewById(R.id.bg).getBackground()));
		assertEquals(R.drawable.bg_rain_blur, resId(main.findViewById(R.id.blur_bg).getBackground()));
		// Paging to item 2 makes Tokyo current: curCity, the city_name title and the background
		// all follow it.
		main.mPager.setCurrentItem(2);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		await(() -> resId(main.findViewById(R.id.bg).getBackground()) == R.drawable.bg_fine_night);
		assertEquals("1118370", ((City) cache().getAsObject("curCity")).getWoeid());
		assertEquals("Tokyo", text(main.getWindow().getDecorView(), R.id.city_name));
	}

	@Test
	public void backgroundFollowsTheConditionGroups() {
		saveCities(LONDON);
		MainActivity main = open(null);
		// Code and expected background at group edges: 3 and 12 rain, 13 and 43 snow, 19 and 22
		// fog, 26 and 30 cloudy day with 27 and 29 cloudy night, 31 and 33 fine night. Codes 32,
		// 23, 0, 2 and 44 give fine day.
		int[][] groups = { { 3, R.drawable.bg_rain }, { 12, R.drawable.bg_rain }, { 26, R.drawable.bg_cloudy_day },
				{ 27, R.drawable.bg_cloudy_night }, { 29, R.drawable.bg_cloudy_night }, { 30, R.drawable.bg_cloudy_day },
				{ 13, R.drawable.bg_snow }, { 43, R.drawable.bg_snow }, { 32, R.drawable.bg_fine_day },
				{ 31, R.drawable.bg_fine_night }, { 33, R.drawable.bg_fine_night }, { 19, R.drawable.bg_fog },
				{ 22, R.drawable.bg_fog }, { 23, R.drawable.bg_fine_day }, { 0, R.drawable.bg_fine_day },
				{ 2, R.drawable.bg_fine_day }, { 44, R.drawable.bg_fine_day } };
		for (int[] g : groups) {
			Weather w = new Weather();
			w.setConditionId(String.valueOf(g[0]));
			// Every case reuses cache key 1 and calls _updateBg directly, so no page or fetch is
			// involved.
			cache().put("1", w);
			main._updateBg("1");
			assertEquals("code " + g[0], g[1], resId(main.findViewById(R.id.bg).getBackground()));
		}
		// A key with nothing cached gives the fine-day blur.
		main._updateBg("none");
		assertEquals(R.drawable.bg_fine_day_blur, resId(main.findViewById(R.id.blur_bg).getBackground()));
	}

	@Test
	public void pullToRefreshUpdatesThePageThroughUpdateWeather() throws Exception {
		saveCities(LONDON, PARIS);
		MainActivity main = open("615702");
		WeatherFragment paris = page(main, "615702");
		Weather old = new Weather();
		old.setTemp("-40");
		// The page must replace the cached -40 with the fetched 6° once it is pulled.
		cache().put("615702", old, 0);
		pull(paris);
		assertEquals("6°", text(paris.getView(), R.id.cur_temp));
		cache().put("615702", old, 0);
		// Two update calls in a row, then a second of sleep and an idle looper, must still leave
		// the page at 6°.
		main.updateWeather.update("615702");
		main.updateWeather.update("615702");
		Thread.sleep(1000);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("6°", text(paris.getView(), R.id.cur_temp));
	}

	@Test
	public void recreatedPagesKeepTheirCityAndStillRefresh() throws Exception {
		saveCities(LONDON, PARIS);
		// No woeid extra is given. After recreate, the rebuilt London page must still know its
		// city, show 8° and refresh.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		page(controller.get(), "44418");
		controller.recreate();
		WeatherFragment london = page(controller.get(), "44418");
		assertEquals("8°", text(london.getView(), R.id.cur_temp));
		pull(london);
	}

	@Test
	public void failedFetchTurnsTheSpinnerOff() throws Exception {
		// No weather arrives for woeid 1, so page() would wait forever for a temperature; the
		// fragment is taken from the adapter instead.
		saveCities(new City("Nowhere", "1"));
		MainActivity main = open(null);
		WeatherFragment page = (WeatherFragment) main.mAdapter.getFragment(0);
		SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipe_container);
		await(() -> !swipe.isRefreshing());
		assertEquals("", text(page.getView(), R.id.cur_temp));
		pull(page);
	}

	@Test
	public void scrollingFadesInTheBlurAndTurnsTheArrow() {
		saveCities(LONDON);
		MainActivity main = open(null);
		View v = page(main, "44418").getView();
		ScrollViewX scroll = v.findViewById(R.id.scroll_view);
		ImageView blur = main.findViewById(R.id.blur_bg);
		ImageView arrow = v.findViewById(R.id.arrow);
		// At a scroll of 128 the blur's fade animation holds an alpha of 0.25, read from its
		// transformation at time 0.
		scroll.scrollTo(0, 128);
		Transformation t = new Transformation();
		blur.getAnimation().getTransformation(0, t);
		assertEquals(0.25f, t.getAlpha(), 0.001f);
		// Scrolling by the child's full measured height reaches the bottom and turns the arrow to
		// down_arrow; back at the top it is up_arrow.
		scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertEquals(R.drawable.down_arrow, resId(arrow.getDrawable()));
		scroll.scrollTo(0, 0);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertEquals(R.drawable.up_arrow, resId(arrow.getDrawable()));
	}

	@Test
	public void windDirectionBoundsAndMissingVisibility() throws Exception {
		saveCities(LONDON);
		MainActivity main = open(null);
		WeatherFragment page = page(main, "44418");
		// getDirection is private, so it is called through reflection.
		Method direction = WeatherFragment.class.getDeclaredMethod("getDirection", String.class);
		direction.setAccessible(true);
		// Degree bounds of each sector: 0–11 N, 12–77 NE, 78–101 E, 102–168 SE, 169–191 S, 192–258
		// SW, 259–281 W, 282–348 NW, and 349 and above N again; an empty string gives an empty
		// string.
		String[][] bounds = { { "0", "N" }, { "11", "N" }, { "12", "NE" }, { "77", "NE" }, { "78", "E" },
				{ "101", "E" }, { "102", "SE" }, { "168", "SE" }, { "169", "S" }, { "191", "S" }, { "192", "SW" },
				{ "258", "SW" }, { "259", "W" }, { "281", "W" }, { "282", "NW" }, { "348", "NW" }, { "349", "N" },
				{ "", "" } };
		for (String[] b : bounds) {
			assertEquals(b[0], b[1], direction.invoke(page, b[0]));
		}
		// A cached Weather with only a temperature must give Visibility: N/A, leave the spinner
		// off and list no forecast days.
		Weather w = new Weather();
		w.setTemp("1");
		cache().put("44418", w);
		page.updateView();
		assertEquals("Visibility: N/A", text(page.getView(), R.id.visibility));
		assertFalse(((SwipeRefreshLayout) page.getView().findViewById(R.id.swipe_container)).isRefreshing());
		assertEquals(0, ((ListView) page.getView().findViewById(R.id.forecast_list)).getAdapter().getCount());
	}
}
