/*
 * Checks both ways the app starts. LoadingActivity shows a splash whose second child holds the app
 * name, then starts MainActivity and finishes. MainActivity built without any saved cities starts
 * AddCity.
 */
package com.sellanex.weather.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import com.sellanex.weather.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import weather.forecast.climate.widget.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends StandIn {

	@Test
	public void launchShowsTheSplashThenOpensMainActivity() {
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// The splash is the first child of the content frame, and its child at index 1 is cast to
		// the TextView that shows the app name.
		ViewGroup splash = (ViewGroup) ((ViewGroup) loading.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(loading.getString(R.string.app_name), ((TextView) splash.getChildAt(1)).getText());
		assertEquals(MainActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
		assertTrue(loading.isFinishing());
	}

	@Test
	public void firstRunOpensAddCity() {
		// This test saves no cities, so MainActivity is expected to send the user to AddCity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(AddCity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
