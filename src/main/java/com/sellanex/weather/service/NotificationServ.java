/*
 * Shows the current city's cached weather as an ongoing status-bar notification. On each start it
 * registers a receiver for UpdateWeatherService.BROADCAST_ACTION, then, like the receiver on each
 * broadcast, reads the City stored under "curCity" in the shared ACache and the Weather stored
 * under that city's woeid. Only when both exist and the woeid is non-empty does it post, always
 * under one fixed id, so every post replaces the previous one. The receiver is unregistered in
 * onDestroy.
 */
package com.sellanex.weather.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.sellanex.weather.app.Application;
import com.sellanex.weather.models.City;
import com.sellanex.weather.models.Weather;
import com.sellanex.weather.utils.ACache;
import com.sellanex.weather.views.MainActivity;

import weather.forecast.climate.widget.R;

public class NotificationServ extends Service{

	public static final String TAG = "WEATHER_NOTIFICATION_SERVICE";
	private BroadcastReceiver mBroadcastReceiver;
	private ACache mCache;

	public NotificationServ() {
		// Built in the constructor so it already exists when onStartCommand registers it and
		// onDestroy unregisters it.
		mBroadcastReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i("notify serv receive", "ok");
				if(intent.getAction().equals(UpdateWeatherService.BROADCAST_ACTION)){
					// Fetched lazily because the cache field is filled in onStartCommand only
					// after registration.
					if(mCache == null) {
						mCache = Application.getInstance().getCacheUtil();
					}
					// Missing city, empty woeid or no cached weather all leave the current
					// notification untouched.
					City curCity = (City)mCache.getAsObject("curCity");

					if (curCity != null) {
						if(!TextUtils.isEmpty(curCity.getWoeid())) {
							Weather weather = (Weather)mCache.getAsObject(curCity.getWoeid());
							if(weather != null) {
								updateNotification(weather);
							}
						}
					}

				}
			}

		};
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		IntentFilter filter = new IntentFilter();
		Log.i("notify start", "Start");
		filter.addAction(UpdateWeatherService.BROADCAST_ACTION);
		// The receiver runs on the main thread and reacts to broadcasts from
		// UpdateWeatherService's timer ticks.
		registerReceiver(mBroadcastReceiver, filter);
		if(mCache == null) {
			mCache = Application.getInstance().getCacheUtil();
		}
		// Shows cached weather right away instead of waiting up to a full update period for the
		// next broadcast.
		City curCity = (City)mCache.getAsObject("curCity");
		if (curCity != null) {
			if(!TextUtils.isEmpty(curCity.getWoeid())) {
				Weather weather = (Weather)mCache.getAsObject(curCity.getWoeid());
				if(weather != null) {
					updateNotification(weather);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy() executed");
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}

	/**
	 * Builds a notification whose title is city plus temperature and whose text is the condition,
	 * then posts it.
	 */
	private void updateNotification(Weather weather) {
		Bitmap btm = BitmapFactory.decodeResource(getResources(), R.drawable.app_launcher);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.app_launcher)
				.setContentTitle(weather.getCity() + "  " + weather.getTemp() + "° ")
				.setContentText(weather.getCondition());
		// setWhen(0) below hides the timestamp.
		mBuilder.setLargeIcon(btm);
		// hide notification time
		mBuilder.setWhen(0);
		// Tapping opens MainActivity; request code 0 with FLAG_UPDATE_CURRENT reuses one
		// PendingIntent and refreshes its extras.
		Intent resultIntent = new Intent(this, MainActivity.class);
		PendingIntent resultPendingIntent =
				PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		Notification notify = mBuilder.build();
		//出现图标
		notify.icon = R.drawable.app_launcher;
		// 设置不可清除的标志
		notify.flags = Notification.FLAG_ONGOING_EVENT;
		// The fixed id 100012 makes each update replace, not add, a notification; flags were set
		// to ongoing just above, so users cannot swipe it away.
		mNotificationManager.notify(100012, notify);
	}

}
