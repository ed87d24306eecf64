/*
 * Exercises the code that runs outside the main screen: the ongoing notification, the update
 * service with its timer, and the home-screen widget. londonIsCurrent writes the current city and
 * a cached weather with a chosen temperature, so a changed value proves a component reread the
 * cache after the UPDATE broadcast. startUpdateService and settle let the service's timer thread
 * run, then deliver what it posted.
 */
package com.sellanex.weather.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import com.sellanex.weather.StandIn;
import com.sellanex.weather.models.Weather;
import com.sellanex.weather.service.NotificationServ;
import com.sellanex.weather.service.UpdateWeatherService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import weather.forecast.climate.widget.R;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends StandIn {
	static final String UPDATE = UpdateWeatherService.BROADCAST_ACTION;

	/**
	 * Storing a server fetch with an overridden temperature gives each component a known value
	 * that can be changed later.
	 */
	static void londonIsCurrent(String temp) {
		cache().put("curCity", WeatherPageTest.LONDON);
		Weather w = fetched("44418", "c");
		w.setTemp(temp);
		cache().put("44418", w);
	}

	/** Starts the update service; its timer fetches at once on its own thread. */
	static void startUpdateService() {
		Robolectric.buildService(UpdateWeatherService.class).create().startCommand(0, 1);
	}

	/** Gives a started service's timer time to send anything it would, then delivers it. */
	static void settle() throws InterruptedException {
		// The wait is fixed because, when nothing is broadcast, there is no event to wait for.
		Thread.sleep(500);
		await(() -> true);
	}

	@Test
	public void notificationShowsTheCachedWeatherAndFollowsUpdates() {
		londonIsCurrent("8");
		Robolectric.buildService(NotificationServ.class).create().startCommand(0, 1);
		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		Notification n = shadowOf(nm).getNotification(100012);
		// The title is expected as the city, two spaces, the temperature with °, then a trailing
		// space.
		assertEquals("London  8° ", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Foggy", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		londonIsCurrent("9");
		// The broadcast alone must make the service rebuild the notification from the changed
		// cache.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UPDATE));
		await(() -> true);
		assertEquals("London  9° ", shadowOf(nm).getNotification(100012).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void updateServiceFetchesTheCurrentCityAndBroadcastsOnlyWithANetwork() throws Exception {
		cache().put("curCity", WeatherPageTest.PARIS);
		startUpdateService();
		await(() -> app().getBroadcastIntents().size() == 1);
		assertEquals(UPDATE, app().getBroadcastIntents().get(0).getAction());
		// The fetch is cached under the current city's woeid.
		assertEquals("6", ((Weather) cache().getAsObject("615702")).getTemp());
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// With no active network the second start must broadcast nothing, so the count stays at
		// one.
		shadowOf(cm).setActiveNetworkInfo(null);
		startUpdateService();
		settle();
		assertEquals(1, app().getBroadcastIntents().size());
	}

	/**
	 * Timer.schedule throws IllegalStateException once the timer is cancelled; on a live timer
	 * this only queues an empty task.
	 */
	static boolean cancelled(java.util.Timer timer) {
		try {
			timer.schedule(new java.util.TimerTask() {
				public void run() {
				}
			}, 0);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	@Test
	public void restartingOrStoppingTheUpdateServiceCancelsItsTimer() throws Exception {
		ServiceController<UpdateWeatherService> service = Robolectric.buildService(UpdateWeatherService.class).create().startCommand(0, 1);
		// The timer is private, so it is read by reflection after each start.
		java.lang.reflect.Field timer = UpdateWeatherService.class.getDeclaredField("timer");
		timer.setAccessible(true);
		java.util.Timer first = (java.util.Timer) timer.get(service.get());
		// A second start must cancel the first timer and keep the new one running, and destroy
		// must then cancel that one too.
		service.startCommand(0, 2);
		java.util.Timer second = (java.util.Timer) timer.get(service.get());
		assertTrue(cancelled(first));
		assertFalse(cancelled(second));
		service.destroy();
		assertTrue(cancelled(second));
	}

	@Test
	public void widgetShowsTheCurrentCityOpensMainAndStartsUpdates() {
		londonIsCurrent("8");
		WidgetProvider provider = new WidgetProvider();
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		provider.onUpdate(ctx, AppWidgetManager.getInstance(ctx), new int[] { 1 });
		// apply inflates the RemoteViews into ordinary views so their text and images can be read.
		View widget = provider.remoteViews.apply(ctx, null);
		assertEquals("London", text(widget, R.id.widget_city_name));
		assertEquals("8°", text(widget, R.id.widget_temp));
		assertEquals("Foggy", text(widget, R.id.widget_climate_text));
		assertEquals(R.drawable.climate_20,
				shadowOf(((ImageView) widget.findViewById(R.id.widget_climate_img)).getDrawable()).getCreatedFromResId());
		// Forecast slot 1 is expected to name tomorrow's weekday, 86400000 ms ahead.
		assertEquals(new SimpleDateFormat("EEE").format(new Date(System.currentTimeMillis() + 86400000L)),
				text(widget, R.id.widget_forecast1_day));
		// Forecast temperatures read low/high, each with °.
		assertEquals("4°/8°", text(widget, R.id.widget_forecast1_temp));
		assertEquals("2°/6°", text(widget, R.id.widget_forecast3_temp));
		widget.findViewById(R.id.widgetsRL).performClick();
		assertEquals(MainActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
		londonIsCurrent("9");
		provider.onReceive(ctx, new Intent(UPDATE));
		assertEquals("9°", text(provider.remoteViews.apply(ctx, null), R.id.widget_temp));
		// Unlocking the device and finishing boot must each start the update service.
		for (String action : new String[] { Intent.ACTION_USER_PRESENT, Intent.ACTION_BOOT_COMPLETED }) {
			new WidgetProvider().onReceive(RuntimeEnvironment.getApplication(), new Intent(action));
			assertEquals(UpdateWeatherService.class.getName(),
					app().getNextStartedService().getComponent().getClassName());
		}
	}
}
