/*
 * Plain holder for one location suggestion, pairing a city name with its woeid and a combined
 * city-and-country label; it is not Serializable, unlike City.
 */
package com.sellanex.weather.models;

public class SugCity {
	private String cityName;
	private String woeid;
	private String cityAndCountry;

	/**
	 * Leaves woeid and cityAndCountry null, so readers of this form must handle null.
	 */
	public SugCity(String cityName) {
		this.cityName = cityName;
	}

	public SugCity(String cityName, String woeid, String cityAndCountry) {
		this.cityName = cityName;
		this.woeid = woeid;
		this.cityAndCountry = cityAndCountry;
	}

	public String getCityAndCountry() {
		return cityAndCountry;
	}

	public void setCityAndCountry(String cityAndCountry) {
		this.cityAndCountry = cityAndCountry;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getWoeid() {
		return woeid;
	}

	public void setWoeid(String woeid) {
		this.woeid = woeid;
	}

}
