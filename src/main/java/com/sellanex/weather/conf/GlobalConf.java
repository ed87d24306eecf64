/*
 * Holds mutable static settings, including a half-hour cache timeout (60*60*1000/2 = 1,800,000 ms)
 * and the weather and location-suggestion endpoints.
 */
package com.sellanex.weather.conf;

public class GlobalConf {
	//信息更新频率
	public static long CONFIG_CACHE_TIMEOUT = 60 * 60 * 1000 / 2 ;

	public static String HOST_URL = "http://weather.yahooapis.com/forecastrss";
	public static String SUG_HOST_URL = "https://search.yahoo.com/sugg/gossip/gossip-gl-location/";
	
	/**
	 * Ends with the w= key, so callers append a woeid straight after it.
	 */
	public static String BASE_URL = HOST_URL + "?w=";
	/**
	 * Callers append the search text after command=.
	 */
	public static String SUG_URL = SUG_HOST_URL+ "?appid=weather&output=xml&lc=en-US&command=";

	public static String LOCATE_URL= "http://sugg.us.search.yahoo.net/gossip-gl-location/?appid=weather&output=xml&lc=en-US&command=";

}
