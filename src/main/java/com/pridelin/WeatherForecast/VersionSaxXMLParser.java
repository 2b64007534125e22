/*
 * Fetches an XML document over HTTP and parses it with SAX into a Version built by
 * VersionXmlHandler. It uses the same proxy rewrite and timeouts as the weather parser. parse()
 * returns null when the connection, the parser setup or the parse fails.
 */
package com.pridelin.WeatherForecast;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class VersionSaxXMLParser {
	private String urlStr;
	private final int CONNECT_TIME_OUT = 5000;
	private final int READ_TIME_OUT = 10000;

	public VersionSaxXMLParser(String ip) {
		this.urlStr = ip;
	}

	private InputStream getInputStream()  {
		try {
			if (NetworkDetector.isWap) {
				// The rewrite is stored back into urlStr, so a second parse() on the same instance
				// keeps the rewritten URL.
				urlStr = urlStr.replace("qq.ip138.com", "10.0.0.172");
			}
			URL url = new URL(urlStr);
			URLConnection c = url.openConnection();
			if (NetworkDetector.isWap) {
				c.setRequestProperty("X-Online-Host", "qq.ip138.com");
			}
			c.setConnectTimeout(CONNECT_TIME_OUT);
			c.setReadTimeout(READ_TIME_OUT);
			return c.getInputStream();

		} catch (IOException e) {
			Log.i("TAG", "获取流出错！");
			// Wrapping the IOException lets it leave this method; parse() catches it with
			// everything else and returns null.
			throw new RuntimeException(e);
		}
	}

	public Version parse() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = null;
		Version version = null;
	
		try {
			parser = factory.newSAXParser();
			VersionXmlHandler handler = new VersionXmlHandler();
			try (InputStream is = getInputStream()) {
				parser.parse(is, handler);
			}
			version = handler.getVersion();
		} catch (Exception e) {
			Log.i("TAG", "解析出错！");
		}
		return version;
	}
}
