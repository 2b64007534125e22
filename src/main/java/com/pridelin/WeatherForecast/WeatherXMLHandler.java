/*
 * Builds one Weather from SAX events. The root element's start creates it with the city and zone
 * attributes, and each forecast start clears the five per-day fields. Child end tags fill those
 * fields, and the forecast's end tag adds them as one forecast.
 */
package com.pridelin.WeatherForecast;

import org.xml.sax.Attributes;

/**
 * Reads a weather_forecast answer: the city and zone attributes, then one forecast element per
 * day with its date, img, weather, temperature and wind.
 */
public class WeatherXMLHandler extends ElementTextHandler {
	private Weather weather;
	private String date, img, weatherText, temperature, wind;

	public Weather getWeather() {
		return weather;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// The super call clears the shared text buffer; without it, each value would carry the
		// text that came before it.
		super.startElement(uri, localName, qName, attributes);
		if (qName.equals(Weather.WEATHER_FORECAST_TAG)) {
			weather = new Weather();
			weather.setCity(attributes.getValue(Weather.CITY_ATTRIBUTE));
			weather.setZone(attributes.getValue(Weather.ZONE_ATTRIBUTE));
		} else if (qName.equals(Weather.FORECAST_TAG)) {
			date = img = weatherText = temperature = wind = null;
		}
	}

	@Override
	protected void endElement(String qName, String value) {
		if (qName.equals(Weather.DATE_TAG)) {
			date = value;
		} else if (qName.equals(Weather.IMG_TAG)) {
			img = value;
		} else if (qName.equals(Weather.WEATHER_TAG)) {
			weatherText = value;
		} else if (qName.equals(Weather.TEMPERATURE_TAG)) {
			temperature = value;
		} else if (qName.equals(Weather.WIND_TAG)) {
			wind = value;
		} else if (qName.equals(Weather.FORECAST_TAG) && weather != null) {
			weather.addForecast(date, weatherText, img, temperature, wind);
		}
	}
}
