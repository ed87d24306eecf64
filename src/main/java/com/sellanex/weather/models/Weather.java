/*
 * Collects one location's current conditions, sun times and forecast days as strings filled in
 * through setters, plus its creation time and fetch unit. Instances are written whole into ACache
 * by Java serialization, so every field, the forecast list included, travels with the cached
 * object.
 */
package com.sellanex.weather.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One location's weather as parsed from the feed. It is stamped with the time it is made, which
 * the freshness checks read as lastModified.
 */
public class Weather implements Serializable {
	/**
	 * ACache stores this class by Java serialization, so changing this number makes older cached
	 * entries fail to read, and getAsObject then returns null for them.
	 */
	private static final long serialVersionUID = 1L;
	private String city;
	private String pubDate;
	private String sunrise;
	private String sunset;
	private String humidity;
	private String pressure;
	private String visibility;
	private String windSpeed;
	private String windDirection;
	private String temp;
	private String condition;
	/** "-1" while no condition is known. **/
	private String conditionId = "-1";
	/**
	 * There is no setter, so days are added through getForecastList, which returns this list
	 * itself rather than a copy.
	 */
	private List<Forecast> forecastList = new ArrayList<Forecast>();
	/**
	 * Field initialisers do not run when a Serializable object is read back, so a cached Weather
	 * keeps the stamp from when it was first built, not from when it was loaded.
	 */
	private long lastModified = System.currentTimeMillis();
	/** The unit ("c" or "f") UpdateWeather fetched it in; null when fetched elsewhere. **/
	private String unit;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getSunrise() {
		return sunrise;
	}

	public void setSunrise(String sunrise) {
		this.sunrise = sunrise;
	}

	public String getSunset() {
		return sunset;
	}

	public void setSunset(String sunset) {
		this.sunset = sunset;
	}

	public String getHumidity() {
		return humidity;
	}

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	public void setPressure(String pressure) {
		this.pressure = pressure;
	}

	public String getVisibility() {
		return visibility;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	public String getWindSpeed() {
		return windSpeed;
	}

	public void setWindSpeed(String windSpeed) {
		this.windSpeed = windSpeed;
	}

	public String getWindDirection() {
		return windDirection;
	}

	public void setWindDirection(String windDirection) {
		this.windDirection = windDirection;
	}

	public String getTemp() {
		return temp;
	}

	public void setTemp(String temp) {
		this.temp = temp;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getConditionId() {
		return conditionId;
	}

	public void setConditionId(String conditionId) {
		this.conditionId = conditionId;
	}

	public List<Forecast> getForecastList() {
		return forecastList;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
}
