/*
 * Reads and writes three user settings as strings in the app's cache. Each has a default for when
 * the stored value is missing or empty: unit "c", automatic update "true" and notification "true".
 * Setters store the string as given, with no validation.
 */
package com.sellanex.weather.business;

import android.text.TextUtils;

import com.sellanex.weather.app.Application;

/** Settings **/
public class LocalSettings {
	
	/** 温度单位 **/
	public static String getUnit() {
		// Needs Application.onCreate to have run, because getInstance returns null before then.
		String unit = Application.getInstance().getCacheUtil().getAsString("unit");
		if (TextUtils.isEmpty(unit))
			unit = "c";
		return unit;
	}
	
	public static void setUnit(String unit) {
		Application.getInstance().getCacheUtil().put("unit", unit);
	}
	
	/** 自动更新 **/
	public static String getAutoUpdate() {
		String autoUpdate = Application.getInstance().getCacheUtil().getAsString("autoUpdate");
		if (TextUtils.isEmpty(autoUpdate))
			autoUpdate = "true";
		return autoUpdate;
	}
	
	public static void setAutoUpdate(String autoUpdate) {
		Application.getInstance().getCacheUtil().put("autoUpdate", autoUpdate);
	}
	
	public static String getNotification() {
		String notification = Application.getInstance().getCacheUtil().getAsString("notification");
		if (TextUtils.isEmpty(notification))
			notification = "true";
		return notification;
	}
	
	public static void setNotification(String notification) {
		Application.getInstance().getCacheUtil().put("notification", notification);
	}
}
