/*
 * Periodically fetches the current city's forecast feed and caches it. Each start schedules a
 * Timer that runs at once and then every 7,200,000 ms (two hours). On each tick it reads the City
 * under "curCity" from ACache, requests the feed for its woeid and unit, parses it with
 * AnalyzeWeather and caches the Weather under that woeid. It then broadcasts BROADCAST_ACTION,
 * which NotificationServ listens for to refresh its notification from the cache.
 */
package com.sellanex.weather.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.sellanex.weather.app.Application;
import com.sellanex.weather.business.AnalyzeWeather;
import com.sellanex.weather.business.LocalSettings;
import com.sellanex.weather.conf.GlobalConf;
import com.sellanex.weather.models.City;
import com.sellanex.weather.models.Weather;
import com.sellanex.weather.utils.ACache;
import com.sellanex.weather.utils.NetUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UpdateWeatherService extends Service{

	public static final String TAG = "UPDATE_WEATHER_SERVICE";
	/**
	 * Receivers must filter on this exact string; NotificationServ registers for this constant.
	 */
	public static final String BROADCAST_ACTION = "com.sellanex.weather.update.broadcast";
	private Application mApplication;
	private ACache mCache;
	Timer timer;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate() executed");
		// onCreate runs before onStartCommand, so the cache is set before any timer task reads it.
		mApplication = Application.getInstance();
		mCache = mApplication.getCacheUtil();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand() executed");

		// A new start replaces the timer, so only one keeps fetching.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// TimerTask runs on the Timer's own thread, so the blocking HTTP call stays off the main
		// thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {

				Log.d(TAG, "timer exec ");
				City currentCity = (City)mCache.getAsObject("curCity");

				// 0: no network connection. Nothing is fetched while auto-update is off.
				if (currentCity != null && LocalSettings.getAutoUpdate().equals("true")
						&& (NetUtil.getNetworkState(UpdateWeatherService.this) != 0)) {
					String woeid = currentCity.getWoeid();

					// Example: woeid "123" and unit "c" give BASE_URL + "123&u=c", that is
					// forecastrss?w=123&u=c.
					String reqUrl =  GlobalConf.BASE_URL + woeid + "&u=" + LocalSettings.getUnit();
					HttpGet httpRequest = new HttpGet(reqUrl);
					// Stays null on any non-200 status, so nothing is parsed or cached.
					String strResult = null;

					try {
						HttpClient httpClient = new DefaultHttpClient();
						HttpResponse httpResponse = httpClient.execute(httpRequest);

						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							strResult = EntityUtils.toString(httpResponse.getEntity());
						}
						if(!TextUtils.isEmpty(strResult)) {
							Weather w = AnalyzeWeather.analyze(strResult, woeid);
							// Keyed by woeid, the same key NotificationServ reads, and overwrites
							// the previous entry for that city.
							mCache.put(woeid, w);
						}
					} catch (Exception e) {
						// Network and parse failures are only logged; the tick still broadcasts
						// below.
						e.printStackTrace();
					}

					// Sent even after a failed request, so receivers redisplay whatever is cached.
					// Nothing is sent when there is no current city, no network or auto-update is off.
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ACTION);
					intent.putExtra("update", "update");
					sendBroadcast(intent);
					Log.d(TAG, "send broadcast");
				} 
			}
		}, 0, 7200000L);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy() executed");
		if (timer != null) {
			// Stops further ticks; a tick already running still finishes.
			timer.cancel();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}

}
