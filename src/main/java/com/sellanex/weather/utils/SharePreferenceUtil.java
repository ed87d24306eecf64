/*
 * Wraps one private SharedPreferences file, keyed per setting. Each setter puts one value through
 * a shared editor and commits immediately, so a later getter sees it. Getters fall back to
 * defaults when a key was never written: an empty string for most texts, "c" for the unit, and the
 * current time for the timestamp.
 */
package com.sellanex.weather.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtil {
	
	private SharedPreferences sp;
	/**
	 * One editor is reused for every write; committing after each put keeps single-key updates
	 * independent.
	 */
	private SharedPreferences.Editor editor;
	
	/**
	 * The file Application opens its SharePreferenceUtil on.
	 */
	public static final String CITY_SHAREPRE_FILE = "city";
	private static final String CITY_LIST = "weather_cities";
	private static final String CUR_CITY = "cur_city";
	private static final String TEMP_UNIT = "temp_unit";
	private static final String WEATHER_DATA = "weather_info";
	/**
	 * Stored values are found by this exact string, so altering it loses what was saved.
	 */
	private static final String TIMESTAMP = "timesamp";
	private static final String TIME = "time";
	
	public SharePreferenceUtil(Context c,String SHAREFILE){
		sp = c.getSharedPreferences(SHAREFILE, Context.MODE_PRIVATE);
		editor = sp.edit();
	}
	
	public void setCities(String cities){
		editor.putString(CITY_LIST, cities);
		editor.commit();
	}
	public String getCities(){
		return sp.getString(CITY_LIST, "");
	}
	
	public void setTempUnit(String unit){
		editor.putString(TEMP_UNIT , unit);
		editor.commit();
	}
	public String getTempUnit(){
		// Defaults to "c" when no unit has been saved.
		return sp.getString(TEMP_UNIT, "c");
	}
	
	/**
	 * save weather cache to sharepreference
	 * @param data the weather data to save
	 */
	public void setWeatherCache(String data){
		editor.putString(WEATHER_DATA, data);
		editor.commit();
	}
	
	/**
	 * get sharepreference saved weather cache     
	 * @return String 
	 */
	public String getWeatherCache(){
		 return sp.getString(WEATHER_DATA, "");
	}
	
	public void setTimestamp(long timestamp){
		editor.putLong(TIMESTAMP, timestamp);
		editor.commit();
	}
	
	public long getTimestamp(){
		// With nothing saved, the default is now, so elapsed time since it reads as about zero.
		return sp.getLong(TIMESTAMP, System.currentTimeMillis());
	}
	
	public void setTime(String time){
		editor.putString(TIME, time);
		editor.commit();
	}
	
	public String getTime(){
		return sp.getString(TIME, "");
	}

	public void setCurCity(String curCity){
		editor.putString(CUR_CITY, curCity);
		editor.commit();
	}

	public String getCurCity(){
		// Returns "" when no current city was saved.
		return sp.getString(CUR_CITY, "");
	}

}
