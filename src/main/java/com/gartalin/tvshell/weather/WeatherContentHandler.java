/*
 * Fills a WeatherItem from a weather XML document whose data sits in attributes rather than text.
 * The weather element gives the city, current gives today's readings in slot 0 of
 * mForecastConditions, and each forecast element fills the slot at mForecastIndex. endElement
 * advances that index after each forecast and sets mExitParser when weather closes, after which
 * later elements are ignored. startDocument creates a fresh WeatherItem, so getWeatherItem is read
 * after parsing.
 */
package com.gartalin.tvshell.weather;

import android.annotation.SuppressLint;

import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@SuppressLint("DefaultLocale")
public class WeatherContentHandler extends DefaultHandler {
	private final boolean DEBUG = false;

	/**
	 * Null until startDocument runs.
	 */
	private WeatherItem mWeatherItem = null;
	/**
	 * Next forecast slot, starting at 0; only values below 4 are written, so forecasts after the
	 * fourth are skipped.
	 */
	private int mForecastIndex;
	private boolean mExitParser;


	public WeatherContentHandler(Locale locale) {
	}

	public WeatherItem getWeatherItem() {
		return mWeatherItem;
	}

	@Override
	public void startDocument() throws SAXException {
		mExitParser = false;
		mWeatherItem = new WeatherItem();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (!mExitParser) {
			// A parser that is not namespace-aware may give an empty localName, so the qualified
			// name is used instead.
			if (localName.equals("")) {
				localName = qName;
			}
			if (localName.compareTo("weather") == 0) { // handle root
				// keep only the city part of the location name
				String value = attributes.getValue("weatherlocationname");
				// For example, Oslo, Norway becomes Oslo; a name without a comma is kept whole.
				int index = value.indexOf(',');
				if (index != -1) {
					value = value.substring(0, index);
				}
				
				mWeatherItem.mForecastInformation.mCity = value;
			} else if (localName.compareTo("current") == 0) {
				String tempC = "";
				String currentDate = "";
				String humidity = "";
				String condition = "";
				String windCondition = "";
				tempC = attributes.getValue("temperature");
				currentDate = attributes.getValue("date");
				humidity = attributes.getValue("humidity");
				condition = attributes.getValue("skytext");
				windCondition = attributes.getValue("winddisplay");
				
				// Drops the last word of the wind text unless it is km/hr: 10 km/h NW becomes 10
				// km/h, while NW 12 km/hr stays as is.
				int length=windCondition.trim().lastIndexOf(' ');
				if(length!=-1)
				{
					String spd=windCondition.substring(length+1, windCondition.length()).trim();
					if(!spd.equals("km/hr"))
					{
						windCondition=windCondition.substring(0, length).trim();
					}
				}
				
				mWeatherItem.mForecastInformation.mForcastDate = currentDate;
				mWeatherItem.mForecastConditions[0].mDate = currentDate;
				mWeatherItem.mForecastConditions[0].mTempC = tempC;
				mWeatherItem.mForecastConditions[0].mHumidity = humidity;
				mWeatherItem.mForecastConditions[0].mCondition = condition.toLowerCase();
				mWeatherItem.mForecastConditions[0].mWindCondition = windCondition
						;
			} else if (localName.compareTo("forecast") == 0 && mForecastIndex < 4) {
				String day = "";
				day = attributes.getValue("skytextday");
				String date = "";
				String low = "";
				String high = "";
				// get elements from attribute
				date = attributes.getValue("date");
				low = attributes.getValue("low");
				high = attributes.getValue("high");

				int index = day.indexOf('/');
				if (index != -1) {
					// keep the text after the '/'
					day = day.substring(index + 1, day.length()).trim();

				}
				// The first forecast also uses slot 0, so when it follows current it replaces the
				// date and condition from current while temperature, humidity and wind stay.
				mWeatherItem.mForecastConditions[mForecastIndex].mDate = date;
				mWeatherItem.mForecastConditions[mForecastIndex].mLow = low;
				mWeatherItem.mForecastConditions[mForecastIndex].mHigh = high;
				mWeatherItem.mForecastConditions[mForecastIndex].mCondition = day.toLowerCase();
				
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (!mExitParser) {
			if (localName.equals("")) {
				localName = qName;
			}
			if (localName.compareTo("forecast") == 0) {
				// Advanced at the end of each forecast, including ones past the fourth that were
				// not stored.
				mForecastIndex++;
			} else if (localName.compareTo("weather") == 0) {
				// stop processing once the weather element ends
				mExitParser = true;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
	}
}
