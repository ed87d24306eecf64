/*
 * Drives the ManageCity screen under Robolectric through its city grid and its edit mode. Each
 * test saves a city list and builds the activity. It then reads cells straight from the grid's
 * adapter with cell, and reads each icon's source drawable id with icon. The first test checks
 * ranges filled from the cache or from a fetch, rebinding of a recycled cell, and the activities a
 * tap starts. The second test toggles edit mode, deletes cities from the saved list and sees the
 * last one kept.
 */
package com.sellanex.weather.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.sellanex.weather.StandIn;
import com.sellanex.weather.models.City;
import com.sellanex.weather.models.Weather;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import weather.forecast.climate.widget.R;

@RunWith(RobolectricTestRunner.class)
public class ManageCityTest extends StandIn {

	/**
	 * Passing no view to recycle makes the adapter build a fresh cell from its current data, not
	 * the one the GridView laid out.
	 */
	static View cell(GridView grid, int position) {
		return grid.getAdapter().getView(position, null, grid);
	}

	/**
	 * Robolectric's drawable shadow records the resource the drawable was created from, so the
	 * icon can be compared with an R.drawable id.
	 */
	static int icon(View cell) {
		return shadowOf(((ImageView) cell.findViewById(R.id.manage_city_climate)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void gridShowsEachCityWithTodaysRangeAndAnAddTile() throws Exception {
		saveCities(WeatherPageTest.LONDON, WeatherPageTest.PARIS);
		// Only London is cached before the screen opens, so its cell is filled at once, while
		// Paris's range must arrive from a fetch.
		cache().put("44418", fetched("44418", "c"));
		ManageCity manage = Robolectric.buildActivity(ManageCity.class).setup().get();
		GridView grid = manage.findViewById(R.id.mange_city_grid);
		// Two cities plus the add tile, which takes the last position, 2.
		assertEquals(3, grid.getAdapter().getCount());
		View london = cell(grid, 0);
		assertEquals("London", text(london, R.id.manage_city_name));
		assertEquals("5°~9°", text(london, R.id.manage_city_temp));
		// The icon follows the condition code: 20 gives climate_20 here, and Paris's code 11 gives
		// climate_11.
		assertEquals(R.drawable.climate_20, icon(london));
		View paris = cell(grid, 1);
		// Paris had no cache entry, so the test waits for the fetched range instead of asserting
		// at once.
		await(() -> text(paris, R.id.manage_city_temp).equals("3°~7°"));
		assertEquals(R.drawable.climate_11, icon(paris));
		assertEquals("11", ((Weather) cache().getAsObject("615702")).getConditionId());
		// Paris is overwritten with an empty Weather and a third argument of 0, and after a short
		// sleep the wait below only ends once the key holds a value again.
		cache().put("615702", new Weather(), 0);
		Thread.sleep(5);
		View recycled = cell(grid, 1);
		// Paris's cell is handed back as the view to reuse for position 0, so it must be rebound
		// to London's 5°~9°.
		grid.getAdapter().getView(0, recycled, grid);
		await(() -> cache().getAsObject("615702") != null);
		assertEquals("5°~9°", text(recycled, R.id.manage_city_temp));
		assertEquals(R.drawable.addcity, icon(cell(grid, 2)));
		// Tapping a city cell starts MainActivity with that city's woeid in the woeid extra; here
		// position 1 gives Paris, 615702.
		grid.performItemClick(null, 1, 1);
		Intent it = shadowOf(manage).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("615702", it.getStringExtra("woeid"));
		// Tapping the add tile at position 2 starts AddCity and finishes this screen.
		ManageCity again = Robolectric.buildActivity(ManageCity.class).setup().get();
		((GridView) again.findViewById(R.id.mange_city_grid)).performItemClick(null, 2, 2);
		assertEquals(AddCity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void editModeDeletesCitiesButKeepsTheLast() {
		saveCities(WeatherPageTest.LONDON, WeatherPageTest.PARIS);
		ManageCity manage = Robolectric.buildActivity(ManageCity.class).setup().get();
		GridView grid = manage.findViewById(R.id.mange_city_grid);
		ImageView edit = manage.findViewById(R.id.city_manage_edit);
		// Edit mode hides the add tile, so the count drops from 3 to the 2 cities, and each cell
		// shows its delete mark.
		edit.performClick();
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(R.drawable.edit_city_done, shadowOf(edit.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.manage_city_del).getVisibility());
		// In edit mode a tap deletes the city from the list saved under citylist instead of
		// opening it; removing London leaves only Paris.
		grid.performItemClick(null, 0, 0);
		List<City> saved = (List<City>) cache().getAsObject("citylist");
		assertEquals(1, saved.size());
		assertEquals("615702", saved.get(0).getWoeid());
		// A tap on the last remaining city only shows the one_location_remain toast and keeps the
		// list at one entry.
		grid.performItemClick(null, 0, 0);
		assertEquals(manage.getString(R.string.one_location_remain), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((List<?>) cache().getAsObject("citylist")).size());
		// Leaving edit mode brings the add tile back: one city plus the tile gives 2.
		edit.performClick();
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(R.drawable.edit_city, shadowOf(edit.getDrawable()).getCreatedFromResId());
		manage.findViewById(R.id.city_manage_back).performClick();
		assertTrue(manage.isFinishing());
	}
}
