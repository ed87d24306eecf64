/*
 * Returns null for every woeid; no weather is stored or looked up here.
 */
package com.sellanex.weather.business;

import com.sellanex.weather.models.Weather;

public class WeatherCache {
	
	public static Weather getWeather(String woeid) {
		return null;
	}
}
