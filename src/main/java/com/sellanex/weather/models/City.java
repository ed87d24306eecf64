/*
 * Serializable record of a chosen city: display name, woeid, and whether it came from location.
 * The services read it back from ACache under the key "curCity" and use its woeid as the key for
 * that city's cached Weather.
 */
package com.sellanex.weather.models;

import java.io.Serializable;

public class City implements Serializable {
	/**
	 * Changing this value makes City objects serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -9068523144109804995L;
	private String cityName;
	private String woeid;
	private boolean isLocated = false;

	public City() {

	}

	/**
	 * isLocated keeps its default of false here.
	 */
	public City(String cityName, String woeid) {
		this.cityName = cityName;
		this.woeid = woeid;
	}

	public City(String cityName, String woeid, boolean isLocated) {
		this.cityName = cityName;
		this.woeid = woeid;
		this.isLocated = isLocated;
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
	public boolean getIsLocated() {
		return isLocated;
	}
	public void setLocated(boolean isLocated) {
		this.isLocated = isLocated;
	}
}
