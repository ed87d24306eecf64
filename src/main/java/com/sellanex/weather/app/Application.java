/*
 * Holds app-wide state in static fields. The fields are set when Android creates this Application
 * and are read through static or instance accessors. onCreate publishes the instance, opens the
 * preferences file, starts an empty current weather, records the network state once and creates
 * the cache. Helpers such as the settings class reach the cache through getInstance, so they
 * depend on onCreate having run.
 */
package com.sellanex.weather.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;

import com.sellanex.weather.models.City;
import com.sellanex.weather.models.Weather;
import com.sellanex.weather.utils.ACache;
import com.sellanex.weather.utils.NetUtil;
import com.sellanex.weather.utils.SharePreferenceUtil;

public class Application extends android.app.Application {
	private final String WEATHER_FILE = "AnimWeather";
    
    /** application 实例 **/
    private static Application mApplication;
    
    /** SharedPreference 实例 **/
    private static SharedPreferences sp;
    
    /** 原始本地化天气信息 **/
    private static Weather curWeather;
    private static City curCity;
    
    /** 当前网络状态 **/
    public static int mNetWorkState;
    
    private static ACache mCache;
    
    private static SharePreferenceUtil mSpUtil;
    
    /**
     * Returns null until onCreate has stored the instance.
     */
    public static synchronized Application getInstance() {
		return mApplication;
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	mApplication = this;
    	
    	sp = getSharedPreferences(WEATHER_FILE, MODE_PRIVATE);
    	
    	curWeather = new Weather();
    	
    	// A snapshot taken at startup; nothing here refreshes it.
    	mNetWorkState = NetUtil.getNetworkState(this);
    	
    	mCache = ACache.get(this);
    }
    
    public int getDisplayHeight() {
		return ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
	}
    

    /**
     * Never returns null: an empty Weather is created when none is set, including after
     * setCurWeatherInfo(null).
     */
    public static Weather getCurWeather() {
    	if (curWeather == null) {
    		curWeather = new Weather();
    	}
        return curWeather;
    }
    
    public static void setCurWeatherInfo(Weather curWeatherInfo) {
    	curWeather = curWeatherInfo;
    }
    
    public void setCurCity(City city) {
    	curCity = city;
    }
    
    public City getCurCity() {
    	return curCity;
    }
    
    public synchronized ACache getCacheUtil() {
    	if (mCache == null)
    		mCache = ACache.get(this);
    	return mCache;
    }
    
    /**
     * Created on the first call and then shared; synchronized so that concurrent first calls build
     * only one.
     */
    public synchronized SharePreferenceUtil getSharePreferenceUtil() {
    	if (mSpUtil == null) {
    		mSpUtil = new SharePreferenceUtil(this, SharePreferenceUtil.CITY_SHAREPRE_FILE);
    	}
    	return mSpUtil;
    }
}
