/*
 * Downloads an XML document over HTTP and parses it with SAX into a Weather built by
 * WeatherXMLHandler. parse() opens the stream through getInputStream(), feeds it to the handler
 * and then asks the handler for its result. Any failure, including a stream that could not be
 * opened, is logged and returns null.
 */
package com.pridelin.WeatherForecast;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class SaxXMLParser {
	private String urlStr;
	/**
	 * Timeouts are in milliseconds: 5 s to connect and 10 s between reads.
	 */
	private final int CONNECT_TIME_OUT = 5000;
	private final int READ_TIME_OUT = 10000;

	public SaxXMLParser(String urlStr) {
		this.urlStr = urlStr;
	}

	private InputStream getInputStream() {
		InputStream inputStream = null;

		try {
			if (NetworkDetector.isWap) {
				// The rewritten address is stored back into urlStr, so a later call reuses it; the
				// header set below still sends the original host name.
				urlStr = urlStr.replace("qq.ip138.com", "10.0.0.172");
			}
			URL url = new URL(urlStr);
			URLConnection c = url.openConnection();
			if (NetworkDetector.isWap) {
				c.setRequestProperty("X-Online-Host", "qq.ip138.com");
			}
			c.setConnectTimeout(CONNECT_TIME_OUT);
			c.setReadTimeout(READ_TIME_OUT);
			inputStream = c.getInputStream();

		} catch (IOException e) {
			Log.i("TAG", "获取流出错！");
		}
		return inputStream;
	}

	public Weather parse() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = null;
		Weather weather = null;
		try {
			parser = factory.newSAXParser();
			WeatherXMLHandler handler = new WeatherXMLHandler();
			try (InputStream is = getInputStream()) {
				parser.parse(is, handler);
			}
			weather = handler.getWeather();
		} catch (Exception e) {
			Log.i("TAG", "解析出错！");
		}
		return weather;
	}
}
