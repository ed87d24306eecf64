/*
 * Drives the add-city screen: the hot-city grid, typed search against the test server's
 * suggestions, and locating from a last or later position fix through a shadowed Geocoder. Each
 * successful path is checked the same way by assertOpened: MainActivity is started with the woeid,
 * and the city appears exactly once in the cached "citylist". Failures must show "locate failed"
 * or start nothing.
 */
package com.sellanex.weather.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellanex.weather.StandIn;
import com.sellanex.weather.conf.GlobalConf;
import com.sellanex.weather.models.City;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import weather.forecast.climate.widget.R;

/**
 * Robolectric swaps Geocoder for the shadow below, so locating never depends on a real geocoding
 * backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddCityTest.Geocoding.class)
public class AddCityTest extends StandIn {

	/** The Geocoder that AutoLocation makes: it answers the locality set here, or fails. */
	@Implements(Geocoder.class)
	public static class Geocoding {
		/**
		 * The field is static and shared across tests, so each test that locates sets it before
		 * opening the screen.
		 */
		static String locality;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
			// A null locality makes the lookup throw, which the screen must show as a failed
			// locate.
			if (locality == null) {
				throw new IOException("no geocoder");
			}
			Address address = new Address(Locale.US);
			address.setLocality(locality);
			return Collections.singletonList(address);
		}
	}

	static AddCity open() {
		return Robolectric.buildActivity(AddCity.class).setup().get();
	}

	/** The city that the screen saved and opened: once in "citylist", and MainActivity's extra. */
	static void assertOpened(AddCity add, String woeid) {
		Intent it = shadowOf(add).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(woeid, it.getStringExtra("woeid"));
		int times = 0;
		// Counting matches, rather than only checking presence, catches a tap that saves the same
		// city twice.
		for (City c : (List<City>) cache().getAsObject("citylist")) {
			times += c.getWoeid().equals(woeid) ? 1 : 0;
		}
		assertEquals(1, times);
	}

	@Test
	public void hotCityTapSavesItOnceAndOpensItsPage() {
		// Paris is saved first so its grid cell must show the selected mark.
		saveCities(WeatherPageTest.PARIS);
		AddCity add = open();
		GridView grid = add.findViewById(R.id.hot_city_grid);
		// The grid holds 25 hot cities, with Paris at position 10 and London, woeid 44418, at 16.
		assertEquals(25, grid.getAdapter().getCount());
		View paris = grid.getAdapter().getView(10, null, grid);
		assertEquals("Paris", text(paris, R.id.hot_city_name));
		assertEquals(View.VISIBLE, paris.findViewById(R.id.hot_city_seleted).getVisibility());
		// Paris's view is passed back as the recycled view for position 16, so the adapter must
		// clear the mark left on it.
		assertEquals(View.GONE, grid.getAdapter().getView(16, paris, grid).findViewById(R.id.hot_city_seleted).getVisibility());
		grid.performItemClick(null, 16, 16);
		assertTrue(add.isFinishing());
		assertOpened(add, "44418");
		// A second tap on London from a new screen opens it again but leaves the list at Paris and
		// London only.
		AddCity again = open();
		((GridView) again.findViewById(R.id.hot_city_grid)).performItemClick(null, 16, 16);
		assertOpened(again, "44418");
		assertEquals(2, ((List<?>) cache().getAsObject("citylist")).size());
		MainActivity main = WeatherPageTest.open("44418");
		// The main page for the new city shows the server's current temperature.
		assertEquals("8°", text(WeatherPageTest.page(main, "44418").getView(), R.id.cur_temp));
	}

	@Test
	public void searchListsMatchingPlacesAndATapOpensOne() {
		AddCity add = open();
		EditText search = add.findViewById(R.id.search_city);
		ListView list = add.findViewById(R.id.sug_list);
		search.setText("lo");
		// Typing hides the hot cities at once, but the suggestions arrive later, hence the wait.
		assertEquals(View.GONE, add.findViewById(R.id.hot_city_layout).getVisibility());
		await(() -> list.getAdapter().getCount() == 2);
		assertEquals("Los Angeles,California,United States", ((TextView) list.getAdapter().getView(0, null, list)).getText());
		assertEquals("London,England,United Kingdom", ((TextView) list.getAdapter().getView(1, null, list)).getText());
		search.setText("lond");
		// New text empties the list before the next answer arrives.
		assertEquals(0, list.getCount());
		await(() -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).performClick();
		assertOpened(add, "44418");
		search.setText("");
		assertEquals(View.VISIBLE, add.findViewById(R.id.hot_city_layout).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void suggestionsParseWoeidAndLabelAndARowWithoutWoeidDoesNothing() {
		AddCity add = open();
		ListView list = add.findViewById(R.id.sug_list);
		// The labels built from these rows are checked: "K,S,C", an empty label for the empty d,
		// and "Half,C" where woeid has no value.
		add.analyze("<m>\n<s k=\"K\" d=\"woeid=1&amp;s=S&amp;c=C\"/>\n<s k=\"Bare\" d=\"\"/>\n<s k=\"Half\" d=\"woeid=&amp;c=C\"/>\n</m>\n");
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("K,S,C", ((TextView) list.getAdapter().getView(0, null, list)).getText());
		assertEquals("", ((TextView) list.getAdapter().getView(1, null, list)).getText());
		assertEquals("Half,C", ((TextView) list.getAdapter().getView(2, null, list)).getText());
		// Neither the empty-d row nor the empty-woeid row may open or save anything.
		list.getAdapter().getView(1, null, list).performClick();
		list.getAdapter().getView(2, null, list).performClick();
		assertNull(shadowOf(add).getNextStartedActivity());
		assertNull(cache().getAsObject("citylist"));
		add.analyze("<m>\n</m>\n");
		assertEquals(0, list.getAdapter().getCount());
	}

	static ShadowLocationManager locationManager() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
	}

	/**
	 * The shadowed Geocoder ignores these coordinates and answers with Geocoding.locality.
	 */
	static Location fix() {
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(51.5);
		loc.setLongitude(-0.12);
		return loc;
	}

	@Test
	public void locateShowsTheCityOfTheLastFixAndATapOpensIt() {
		// With a last known fix the screen can locate straight away, without waiting for an
		// update.
		locationManager().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix());
		Geocoding.locality = "London";
		AddCity add = open();
		TextView label = add.findViewById(R.id.locate_city);
		await(() -> label.getText().toString().equals("London"));
		label.performClick();
		assertOpened(add, "44418");
	}

	@Test
	public void aLaterFixReachesTheLocationListener() {
		Geocoding.locality = "London";
		AddCity add = open();
		TextView label = add.findViewById(R.id.locate_city);
		// With no last fix the screen must register for updates and show the locating text until
		// one arrives. After the fix arrives, the listener must be removed.
		await(() -> !locationManager().getLocationUpdateListeners().isEmpty());
		assertEquals(add.getString(R.string.locating), label.getText().toString());
		locationManager().simulateLocation(fix());
		await(() -> label.getText().toString().equals("London"));
		assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void geocoderErrorOrFailedRequestShowsLocateFailed() {
		locationManager().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix());
		Geocoding.locality = null;
		TextView label = open().findViewById(R.id.locate_city);
		await(() -> label.getText().toString().equals("locate failed"));
		Geocoding.locality = "London";
		// Pointing the city lookup at the forecast address makes it answer with a document that is
		// not a suggestion list, so locating fails even though the geocoder succeeds.
		GlobalConf.LOCATE_URL = GlobalConf.BASE_URL;
		TextView second = open().findViewById(R.id.locate_city);
		await(() -> second.getText().toString().equals("locate failed"));
	}

	@Test
	public void backImageClosesTheScreen() {
		AddCity add = open();
		add.findViewById(R.id.add_city_back).performClick();
		assertTrue(add.isFinishing());
	}
}
