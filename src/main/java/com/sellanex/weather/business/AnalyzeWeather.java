/*
 * Builds a Weather from an XML weather feed by walking it with a pull parser and copying the
 * attributes of known elements into the model. Current conditions come from the location, pubDate,
 * astronomy, atmosphere, wind and condition elements. Each forecast element adds one Forecast, in
 * document order. Parse and read errors are printed and the partly filled Weather is returned, so
 * callers cannot tell success from failure by the result.
 */
package com.sellanex.weather.business;

import android.util.Xml;

import com.sellanex.weather.models.Forecast;
import com.sellanex.weather.models.Weather;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AnalyzeWeather {
	
	public static Weather analyze(String doc, String woeid) {
		/** 解析原始数据 **/
		Weather weather = new Weather();
		try {
			weather.getForecastList().clear();
			
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(new ByteArrayInputStream(doc.getBytes()), "utf-8");
			
			int eventType = xmlPullParser.getEventType();
			
			// Only START_TAG events matter; other events just advance the parser, and unknown tags
			// are ignored.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
		     
				case XmlPullParser.START_TAG:
					if(xmlPullParser.getName().equals("location")) {
						weather.setCity(xmlPullParser.getAttributeValue(null, "city"));
					} else if (xmlPullParser.getName().equals("pubDate")) {
						// nextText reads the element's text content rather than an attribute.
						weather.setPubDate(xmlPullParser.nextText());
					} else if (xmlPullParser.getName().equals("astronomy")) {
						weather.setSunrise(xmlPullParser.getAttributeValue(null, "sunrise"));
						weather.setSunset(xmlPullParser.getAttributeValue(null, "sunset"));
					} else if (xmlPullParser.getName().equals("atmosphere")) {
						// Units are appended as text, so a humidity of 80 is stored as "80%" and a
						// visibility of 10 as "10mi".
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
						// Constructor argument order is day, date, low, high, code, text.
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
			
			return weather;
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}   
		
		return weather;
	}
}
