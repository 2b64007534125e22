/*
 * Checks the parsing rules that the screens rely on, with one test per area. The first test feeds
 * an inline forecast document straight into WeatherXMLHandler through a SAX parser. The second
 * starts the StandInServer with Phone.start and stops it in finally; Phone.start sets the JVM's
 * HTTP proxy properties, so the parsers' requests to real hostnames are answered locally. The
 * remaining tests call static helpers on Weather and MyDate directly and use no network.
 */
package com.pridelin.WeatherForecast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pridelin.WeatherForecast.appWidget.MyDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import stubs.StandInServer;

/** The rules the screens rest on: the three XML answers, temperatures, icon codes and the lunar day. */
@RunWith(RobolectricTestRunner.class)
public class ParsingTest {

	@Test
	public void weatherAnswerGivesCityZoneAndEachDayInOrder() throws Exception {
		// Two forecast elements under one root, so the handler must keep them in document order
		// and take city and zone from the root's attributes.
		String xml = "<weather_forecast city=\"北京\" zone=\"华北\"><forecast><date>2026-12-16 星期三</date><img>b1,b2</img>"
				+ "<weather>多云转阴</weather><temperature>12℃～3℃</temperature><wind>北风3-4级</wind></forecast>"
				+ "<forecast><date>2026-12-17 星期四</date><img>b0,b0</img><weather>晴</weather>"
				+ "<temperature>8℃～-2℃</temperature><wind>南风1-2级</wind></forecast></weather_forecast>";
		WeatherXMLHandler handler = new WeatherXMLHandler();
		SAXParserFactory.newInstance().newSAXParser()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
		Weather weather = handler.getWeather();
		assertEquals("北京", weather.getCity());
		assertEquals("华北", weather.getZone());
		assertEquals(2, weather.getCountOfForecastList());
		assertEquals("多云转阴", weather.getForecast(0).get(Weather.WEATHER_TAG));
		assertEquals("b1,b2", weather.getForecast(0).get(Weather.IMG_TAG));
		assertEquals("北风3-4级", weather.getForecast(0).get(Weather.WIND_TAG));
		assertEquals("2026-12-17 星期四", weather.getForecast(1).get(Weather.DATE_TAG));
		assertEquals("8℃～-2℃", weather.getForecast(1).get(Weather.TEMPERATURE_TAG));
	}

	@Test
	public void versionAndPlaceAnswersAreReadAndAFailedFetchGivesNull() throws Exception {
		StandInServer server = Phone.start(new File("stubs/weather.xml"));
		try {
			// The proxy set by Phone.start sends this request to the StandInServer, which was
			// built with stubs/weather.xml as its version file.
			Version version = new VersionSaxXMLParser("http://qq.ip138.com/weather.xml").parse();
			assertEquals("1.0", version.getVersionName());
			assertEquals(false, version.getUpdate());
			assertEquals("http://qq.ip138.com/WeatherForecast.apk", version.getAPKUrl());
			// A path that the server does not serve must make parse return null rather than throw.
			assertNull(new VersionSaxXMLParser("http://qq.ip138.com/missing.xml").parse());

			KML kml = new KMLSaxXMLParser("http://ditu.google.cn/maps/geo?output=xml&q=39.96,116.30").parse();
			assertEquals("北京", kml.getAdministrativeAreaName());
			assertEquals("北京", kml.getLocalityName());
			assertEquals("海淀", kml.getDependentLocalityName());
			// Coordinates 0,0 still give a KML object, but its locality is expected to stay null.
			kml = new KMLSaxXMLParser("http://ditu.google.cn/maps/geo?output=xml&q=0,0").parse();
			assertNull(kml.getLocalityName());
			assertNull(new KMLSaxXMLParser("http://ditu.google.cn/missing").parse());
			// A forecast request with a wrong token is expected to parse to null as well.
			assertNull(new SaxXMLParser("http://qq.ip138.com/xml/weather.asp?city=x&token=wrong").parse());
		} finally {
			server.stop();
		}
	}

	@Test
	public void temperaturesAreHighThenLowAndASingleValueIsBoth() {
		// The values come in the order of the text, high first: 12℃～3℃ gives {12, 3}.
		assertArrayEquals(new int[] { 12, 3 }, Weather.getTemperature("12℃～3℃"));
		// With no ～ separator, the single value fills both slots.
		assertArrayEquals(new int[] { -2, -2 }, Weather.getTemperature("-2℃"));
	}

	@Test
	public void iconCodesIndexTheIconTablesAndUnknownCodesFallBack() {
		// Gives one icon per comma-separated code, in order.
		assertArrayEquals(new int[] { R.drawable.mini_suncloud, R.drawable.mini_clouds }, Weather.getWeatherIconID1("b1,b2"));
		// An unknown code gives the single sun icon instead of failing.
		assertArrayEquals(new int[] { R.drawable.mini_sun }, Weather.getWeatherIconID1("b99"));
		// Big icons are looked up by mini-icon resource id, and an id with no big counterpart,
		// such as a moon icon, gives -1.
		assertEquals(R.drawable.rain_clouds, Weather.getWeatherBigIconId(R.drawable.mini_cloudrain));
		assertEquals(-1, Weather.getWeatherBigIconId(R.drawable.moon0));
	}

	@Test
	public void lunarDayFollowsTheChineseCalendar() {
		MyDate date = new MyDate();
		// Months are passed 1-based, so 2 here is February.
		date.computeNongLi(2026, 2, 17); // Spring Festival
		assertEquals(1, date.getNongLiDay());
		date.computeNongLi(2026, 9, 25); // Mid-Autumn Festival
		assertEquals(15, date.getNongLiDay());
	}
}
