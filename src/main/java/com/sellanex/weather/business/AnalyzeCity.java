/*
 * Turns an XML city lookup response into a City, taking the name from the k attribute of s
 * elements and the woeid from their d attribute. The result is marked as located even when parsing
 * fails part way.
 */
package com.sellanex.weather.business;

import android.util.Xml;

import com.sellanex.weather.models.City;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AnalyzeCity {
	
	public static City analyze(String doc) {
		City city = new City();
		
		try {
			XmlPullParser parser = Xml.newPullParser();
			
			parser.setInput(new ByteArrayInputStream(doc.getBytes()), "utf-8");
			
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					parser.next();
					break;
				case XmlPullParser.START_TAG:
					// Each s element overwrites the name and woeid, so the last one in the
					// document wins.
					if (parser.getName().equals("s")) {
						city.setCityName(parser.getAttributeValue(null, "k"));
						String cityInfo = parser.getAttributeValue(null, "d");
						if (!cityInfo.equals("")) {
							Map<String, String> vMap = new HashMap<String, String>();
							// d is read as query-style pairs, so "woeid=123&n=abc" gives woeid
							// "123"; a pair with nothing after its = is dropped.
							String[] pairs = cityInfo.split("&");
							for (String pair : pairs) {
								String[] keyValue = pair.split("=");
								if (keyValue.length > 1) {
									vMap.put(keyValue[0], keyValue[1]);
								}
							}
							
							if (vMap.containsKey("woeid")) {
								city.setWoeid(vMap.get("woeid"));
							}
						}
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Also reached after a caught parse error, so a failed parse still yields a located City
		// with whatever fields were set.
		city.setLocated(true);
		return city;
	}
}
