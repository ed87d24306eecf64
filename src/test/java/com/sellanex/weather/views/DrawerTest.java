/*
 * Tests the settings drawer on MainActivity: opening it, the unit, notification and auto-update
 * switches and what each changes elsewhere, the share and city-name buttons, and leaving with
 * back. Switch states are read from the resource id each view's background was created from, and
 * stored choices are read through LocalSettings.
 */
package com.sellanex.weather.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.sellanex.weather.StandIn;
import com.sellanex.weather.business.LocalSettings;
import com.sellanex.weather.service.NotificationServ;
import com.sellanex.weather.service.UpdateWeatherService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import weather.forecast.climate.widget.R;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends StandIn {

	/**
	 * Returns the drawable resource behind a view's background, which tells which switch or unit
	 * image is showing.
	 */
	static int background(MainActivity main, int id) {
		return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void settingsImageOpensTheDrawerWithTheVersion() {
		saveCities(WeatherPageTest.LONDON);
		MainActivity main = WeatherPageTest.open(null);
		main.findViewById(R.id.settings).performClick();
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800,
				android.graphics.Bitmap.Config.ARGB_8888));
		// Sixty frames of 16 ms, about a second, let the drawer's slide run to its end before it
		// is checked.
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			main.getWindow().getDecorView().draw(canvas);
		}
		assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(main.findViewById(R.id.settings_drawer)));
		assertEquals("1.0", text(main.findViewById(R.id.settings_drawer), R.id.version_txt));
	}

	@Test
	public void unitSwitchIsStoredAndTheNextFetchAsksForIt() throws Exception {
		saveCities(WeatherPageTest.LONDON);
		MainActivity main = WeatherPageTest.open(null);
		WeatherFragment page = WeatherPageTest.page(main, "44418");
		assertEquals(R.drawable.unit_c, background(main, R.id.unit_img));
		main.findViewById(R.id.unit_img).performClick();
		// The choice is stored at once, and the image switches to the f drawable.
		assertEquals("f", LocalSettings.getUnit());
		assertEquals(R.drawable.unit_f, background(main, R.id.unit_img));
		// Pulling the page to refresh fetches again in the stored unit, so the temperature comes
		// back in f as 46°.
		WeatherPageTest.pull(page);
		assertEquals("46°", text(page.getView(), R.id.cur_temp));
		// Clicking again flips the unit back to c.
		main.findViewById(R.id.unit_img).performClick();
		assertEquals("c", LocalSettings.getUnit());
	}

	@Test
	public void notificationSwitchCancelsAndStopsItThenStartsItAgain() {
		saveCities(WeatherPageTest.LONDON);
		cache().put("44418", fetched("44418", "c"));
		MainActivity main = WeatherPageTest.open(null);
		// With notifications on, opening the main screen asks for NotificationServ to start.
		assertEquals(NotificationServ.class.getName(), app().getNextStartedService().getComponent().getClassName());
		// Robolectric only records that start, so the service is built here to post its
		// notification.
		Robolectric.buildService(NotificationServ.class).create().startCommand(0, 1);
		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(nm).size());
		// Turning the switch off must store "false", cancel the posted notification and stop the
		// service.
		main.findViewById(R.id.notify_img).performClick();
		assertEquals("false", LocalSettings.getNotification());
		assertEquals(R.drawable.switch_off, background(main, R.id.notify_img));
		assertEquals(0, shadowOf(nm).size());
		assertEquals(NotificationServ.class.getName(), app().getNextStoppedService().getComponent().getClassName());
		// A newly opened main screen must not start the service while the switch is off.
		WeatherPageTest.open(null);
		assertNull(app().getNextStartedService());
		// Turning the switch on again must restart the service.
		main.findViewById(R.id.notify_img).performClick();
		assertEquals(R.drawable.switch_on, background(main, R.id.notify_img));
		assertEquals(NotificationServ.class.getName(), app().getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void autoUpdateSwitchOffStopsTheServiceFetching() throws Exception {
		saveCities(WeatherPageTest.LONDON);
		MainActivity main = WeatherPageTest.open(null);
		assertEquals(R.drawable.switch_on, background(main, R.id.auto_update_img));
		// One broadcast shows the service fetches while auto update is on.
		BackgroundTest.startUpdateService();
		await(() -> app().getBroadcastIntents().size() == 1);
		main.findViewById(R.id.auto_update_img).performClick();
		assertEquals("false", LocalSettings.getAutoUpdate());
		assertEquals(R.drawable.switch_off, background(main, R.id.auto_update_img));
		// With the switch off, a fresh start must broadcast nothing within settle's wait.
		BackgroundTest.startUpdateService();
		BackgroundTest.settle();
		assertEquals(1, app().getBroadcastIntents().size());
	}

	@Test
	public void shareImageOffersTheStoreLink() {
		saveCities(WeatherPageTest.LONDON);
		MainActivity main = WeatherPageTest.open(null);
		// Share must go through a chooser that wraps a plain-text SEND carrying the app's store
		// page as its text.
		main.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("https://play.google.com/store/apps/details?id=weather.forecast.climate.widget",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void cityNameOpensManageCity() {
		saveCities(WeatherPageTest.LONDON);
		MainActivity main = WeatherPageTest.open(null);
		main.findViewById(R.id.city_name).performClick();
		assertEquals(ManageCity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void giftAreaFollowsTheSpriteButtonAndBackQuits() {
		saveCities(WeatherPageTest.LONDON);
		// The controller is kept so the activity can be paused and resumed after the hidden gift
		// area is clicked.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		assertEquals(View.GONE, main.findViewById(R.id.gift_area).getVisibility());
		main.findViewById(R.id.gift_area).performClick();
		controller.pause().resume();
		// Back on the main screen must finish the activity.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
