/*
 * Keeps one day's values as strings, fixed by the constructor and only read back through getters;
 * being Serializable lets it be cached inside a Weather's forecast list.
 */
package com.sellanex.weather.models;

import java.io.Serializable;

/**
 * One day of the forecast, as the feed's forecast element gives it.
 */
public class Forecast implements Serializable {
	private static final long serialVersionUID = 1L;
	private String day;
	private String date;
	/**
	 * Temperatures stay as the feed's text in whatever unit was fetched; nothing here converts
	 * them.
	 */
	private String lowTemp;
	private String highTemp;
	private String conditionId;
	private String condition;

	public Forecast(String day, String date, String lowTemp, String highTemp, String conditionId, String condition) {
		this.day = day;
		this.date = date;
		this.lowTemp = lowTemp;
		this.highTemp = highTemp;
		this.conditionId = conditionId;
		this.condition = condition;
	}

	public String getDay() {
		return day;
	}

	public String getLowTemp() {
		return lowTemp;
	}

	public String getHighTemp() {
		return highTemp;
	}

	public String getConditionId() {
		return conditionId;
	}

	public String getCondition() {
		return condition;
	}
}
