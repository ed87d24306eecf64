/*
 * Loads weather for a woeid and delivers it to MainActivity's static handler. update first tries
 * the cache entry for that woeid. If the entry is absent or was fetched in another unit, it
 * requests the feed, and analyze parses the reply, caches a successful result and posts it. Each
 * path sends one message: obj holds the Weather, and what is 0 on success or -1 on request
 * failure, empty body or parse error.
 */
package com.sellanex.weather.business;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sellanex.weather.conf.GlobalConf;
import com.sellanex.weather.models.Forecast;
import com.sellanex.weather.models.Weather;
import com.sellanex.weather.utils.ACache;
import com.sellanex.weather.utils.HttpUtil;
import com.sellanex.weather.views.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateWeather {
	/**
	 * Opened from the context passed to the constructor and keyed by woeid.
	 */
	private ACache mCache;
	
	private Context context;
	
	public UpdateWeather(Context context) {
		this.context = context;
		mCache = ACache.get(context);
	}
	
	/**
	 * An empty or null woeid does nothing and sends no message.
	 */
	public void update(final String woeid) {
		if (!TextUtils.isEmpty(woeid)) {
			// A cached entry is reused only when it was fetched in the current unit.
			Weather weather = (Weather) mCache.getAsObject(woeid);
			if (weather == null || !LocalSettings.getUnit().equals(weather.getUnit())) {
				// With woeid "123" and unit "c", the request URL is BASE_URL followed by
				// "123&u=c".
				String url = GlobalConf.BASE_URL + woeid + "&u=" + LocalSettings.getUnit();
				HttpUtil.get(url, new AsyncHttpResponseHandler() {
					
					@Override
					public void onFinish() {
						
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable error) {
						// Shows a toast, then reports -1 with no Weather attached.
						Toast.makeText(context, "onFailure", Toast.LENGTH_LONG).show();
						MainActivity.mHandler.sendEmptyMessage(-1);
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						Log.i("load success", "success");
						// Decoded with the platform default charset.
						String res = new String(response);
						// An empty body reports -1, as a failure does.
						if (!TextUtils.isEmpty(res)) {
							analyze(res, woeid);
						} else {
							MainActivity.mHandler.sendEmptyMessage(-1);
						}
					}
				});
			} else {
				Log.i("read from cache", "cache");
				// Message.obtain() returns a message with what=0, so the cache path sends what=0.
				// Each update and each response sends a message of its own, so overlapping updates
				// never share one.
				Message msg = Message.obtain();
				msg.obj = weather;
				msg.arg1 = 0;
				MainActivity.mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Runs inside the success callback, so parsing, caching and posting all happen there. The
	 * element mapping matches AnalyzeWeather except that the unit is also set here.
	 */
	private void analyze(String doc, String woeid) {
		Log.i("analyze", "sss");
		Weather weather = new Weather();
		/** 解析原始数据 **/
		Message msg = Message.obtain();
		// Records the unit so that a later update can tell whether the cached entry still matches
		// the chosen unit.
		weather.setUnit(LocalSettings.getUnit());
		try {
			weather.getForecastList().clear();
			
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(new ByteArrayInputStream(doc.getBytes()), "utf-8");
			
			int eventType = xmlPullParser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
		     
				case XmlPullParser.START_TAG:
					if(xmlPullParser.getName().equals("location")) {
						weather.setCity(xmlPullParser.getAttributeValue(null, "city"));
					} else if (xmlPullParser.getName().equals("pubDate")) {
						weather.setPubDate(xmlPullParser.nextText());
					} else if (xmlPullParser.getName().equals("astronomy")) {
						weather.setSunrise(xmlPullParser.getAttributeValue(null, "sunrise"));
						weather.setSunset(xmlPullParser.getAttributeValue(null, "sunset"));
					} else if (xmlPullParser.getName().equals("atmosphere")) {
						weather.setHumidity(xmlPullParser.getAttributeValue(null, "humidity") + "%");
						weather.setPressure(xmlPullParser.getAttributeValue(null, "pressure"));
						weather.setVisibility(xmlPullParser.getAttributeValue(null, "visibility") + "mi");
					} else if (xmlPullParser.getName().equals("wind")) {
						weather.setWindSpeed(xmlPullParser.getAttributeValue(null, "speed"));
						weather.setWindDirection(xmlPullParser.getAttributeValue(null, "direction"));
					} else if (xmlPullParser.getName().equals("condition")) {
						weather.setTemp(xmlPullParser.getAttributeValue(null, "temp"));
						weather.setCondition(xmlPullParser.getAttributeValue(null, "text"));
						weather.setConditionId(xmlPullParser.getAttributeValue(null, "code"));
					} else if (xmlPullParser.getName().equals("forecast")) {
						Forecast forecast = new Forecast(xmlPullParser.getAttributeValue(null, "day"),
								xmlPullParser.getAttributeValue(null, "date"),
								xmlPullParser.getAttributeValue(null, "low"),
								xmlPullParser.getAttributeValue(null, "high"),
								xmlPullParser.getAttributeValue(null, "code"),
								xmlPullParser.getAttributeValue(null, "text"));
						weather.getForecastList().add(forecast);
					} 
					break;
		 
				default:
					break;
				}
				eventType = xmlPullParser.next();
			}
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			// The partly filled Weather stays attached as obj.
			msg.what = -1;
		} catch (IOException e) {
			e.printStackTrace();
			msg.what = -1;
		}
		// Kept for 10 * 60 = 600 seconds. A repeat update for the same woeid and unit within ten
		// minutes skips the network. A feed that fails to parse is not kept, and reports -1.
		if (msg.what == 0) {
			mCache.put(woeid, weather, 10 * 60);
		}
		msg.arg1 = 0;
		// arg1 is 0 on every path, so receivers tell results apart by what.
		MainActivity.mHandler.sendMessage(msg);
	}
}
