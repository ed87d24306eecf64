/*
 * Draws the 4x1 home-screen widget from the cache: "curCity" gives the city, and the Weather
 * cached under its woeid gives the current conditions and forecast entries 1 to 3. A tap on the
 * widget opens MainActivity. onReceive starts UpdateWeatherService when the user unlocks the
 * device or after boot, and redraws on the service's broadcast action or the update-widget
 * broadcast. Nothing here reaches the network; the widget shows only what is already cached.
 */
package com.sellanex.weather.views;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.sellanex.weather.app.Application;
import com.sellanex.weather.models.City;
import com.sellanex.weather.models.Weather;
import com.sellanex.weather.service.UpdateWeatherService;
import com.sellanex.weather.utils.ACache;

import weather.forecast.climate.widget.R;

public class WidgetProvider extends AppWidgetProvider {
	
	/**
	 * Both fields can be unset when a broadcast reaches onReceive without passing through
	 * onUpdate, so updateWeather recreates them when they are null.
	 */
	private ACache mCache;
	RemoteViews remoteViews;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		mCache = Application.getInstance().getCacheUtil();
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_weather_clock_4x1);
		// Updates every instance of this provider at once through its ComponentName rather than
		// through each id.
		updateWeather(context);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	private void updateWeather(Context context) {
		
		if (null == remoteViews) {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_weather_clock_4x1);
		}
		
		if (null == mCache)
			mCache = Application.getInstance().getCacheUtil();
		
		// If the city, its woeid or its weather is missing, no text is set and the widget shows
		// the layout's own content with only the click intent attached.
		City curCity = (City) mCache.getAsObject("curCity");
		if (null != curCity) {
			
			if (!TextUtils.isEmpty( curCity.getWoeid() )) {
				
				Weather weather = (Weather) mCache.getAsObject(curCity.getWoeid());
				
				if (null != weather) {
			 		
			 		remoteViews.setTextViewText(R.id.widget_city_name, curCity.getCityName());
			 			
			 		// The icon is looked up by the name climate_<conditionId>, the same scheme as
			 		// the forecast list in the app.
			 		remoteViews.setImageViewResource(R.id.widget_climate_img, 
	 						context.getResources().getIdentifier("climate_" + weather.getConditionId(), "drawable", 
			 		context.getPackageName()));
			 		
					remoteViews.setTextViewText(R.id.widget_climate_text, weather.getCondition());
					remoteViews.setTextViewText(R.id.widget_temp, weather.getTemp() + "°");
					
					// Uses forecast entries 1, 2 and 3, skipping entry 0, which is today, so the
					// list needs at least four entries.
					remoteViews.setTextViewText(R.id.widget_forecast1_day, weather.getForecastList().get(1).getDay());
					remoteViews.setImageViewResource(R.id.widget_forecast1_climate_img, 
																context.getResources()
			 												    .getIdentifier("climate_" + weather.getForecastList()
			 												   			 	   .get(1).getConditionId(), 
			 												   			 	   "drawable", 
			 												   			 	   context.getPackageName()));
					remoteViews.setTextViewText(R.id.widget_forecast1_temp, weather.getForecastList().get(1)
																			  .getLowTemp() + "°/" + weather.getForecastList().get(1)
																			  .getHighTemp() + "°");
					
					remoteViews.setTextViewText(R.id.widget_forecast2_day, weather.getForecastList().get(2).getDay());
					remoteViews.setImageViewResource(R.id.widget_forecast2_climate_img, 
																context.getResources()
			 												    .getIdentifier("climate_" + weather.getForecastList()
			 												   			 	   .get(2).getConditionId(), 
			 												   			 	   "drawable", 
			 												   			 	   context.getPackageName()));
					remoteViews.setTextViewText(R.id.widget_forecast2_temp, weather.getForecastList().get(2)
																			  .getLowTemp() + "°/" + weather.getForecastList().get(2)
																			  .getHighTemp() + "°");
					
					remoteViews.setTextViewText(R.id.widget_forecast3_day, weather.getForecastList().get(3).getDay());
					remoteViews.setImageViewResource(R.id.widget_forecast3_climate_img, 
																context.getResources()
			 												    .getIdentifier("climate_" + weather.getForecastList()
			 												   			 	   .get(3).getConditionId(), 
			 												   			 	   "drawable", 
			 												   			 	   context.getPackageName()));
					remoteViews.setTextViewText(R.id.widget_forecast3_temp, weather.getForecastList().get(3)
																			  .getLowTemp() + "°/" + weather.getForecastList().get(3)
																			  .getHighTemp() + "°");
			 			}
					
			}
			
		}

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			
		// Request code 0 and no flags; tapping the root layout opens MainActivity.
		Intent mainIt = new Intent(context, MainActivity.class);
		PendingIntent pit = PendingIntent.getActivity(context, 0, mainIt, 0);
		remoteViews.setOnClickPendingIntent(R.id.widgetsRL, pit);
		// Replaces the whole view set of every instance of this provider.
		appWidgetManager.updateAppWidget(new ComponentName(context, WidgetProvider.class), remoteViews);
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass turns the standard widget broadcasts into onUpdate and related calls
		// before the custom actions are checked.
		super.onReceive(context, intent);
		
		// NEW_TASK is needed because a receiver's context is not an activity.
		if(intent.getAction().equals("com.sellanex.weather.widget.click")) {
			Intent i = new Intent(context, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}else 
			
		if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			// The same service start is used for unlock and for boot; the redraw happens later,
			// when the last branch receives the service's broadcast.
			Intent i = new Intent(context, UpdateWeatherService.class);
			context.startService(i);
		}else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Intent i = new Intent(context, UpdateWeatherService.class);
			context.startService(i);
			
		}else if (intent.getAction().equals(UpdateWeatherService.BROADCAST_ACTION) || 
				intent.getAction().equals("com.sellanex.weather.updatewidget.broadcast")) {
			updateWeather(context);
		}
	}
}
