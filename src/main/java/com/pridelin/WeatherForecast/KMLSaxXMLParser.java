/*
 * Downloads an XML geocoding response from a URL and turns it into a KML object with a SAX
 * handler. parse opens the stream through getInputStream, which rewrites the request for WAP
 * connections, and returns null instead of throwing on any network or parse error.
 */
package com.pridelin.WeatherForecast;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

public class KMLSaxXMLParser
{
	private String urlStr;
	/**
	 * Milliseconds: 5 s to connect and 10 s per read, bounding how long the calling thread waits.
	 */
	private final int CONNECT_TIME_OUT = 5000;
	private final int READ_TIME_OUT = 10000;
	public KMLSaxXMLParser(String url)
	{
		urlStr = url;
	}
	private InputStream getInputStream()
	{       
	       try 
	       {  
	    	   // On WAP connections, route through the carrier proxy
	    	   if(NetworkDetector.isWap)
	    	   {
	    		   // The host is swapped for the proxy address, and the original host is sent in
	    		   // X-Online-Host so the proxy can forward the request.
	    		   urlStr=urlStr.replace("ditu.google.cn", "10.0.0.172");
	    	   }
	    	   URL url = new URL(urlStr);
	    	   URLConnection conn=url.openConnection();
	    	   if(NetworkDetector.isWap)
	    	   {
	    		   conn.setRequestProperty("X-Online-Host", "ditu.google.cn");
	    	   }
	    	   conn.setConnectTimeout(CONNECT_TIME_OUT);
	    	   conn.setReadTimeout(READ_TIME_OUT);
	    	   return conn.getInputStream();
	           
	          
	      } catch (IOException e) {           
	    	  Log.i("TAG", "获取流出错！");
	          // Rethrown unchecked; parse catches it, so callers just see null.
	          throw new RuntimeException(e);       
	      }     
		
	}
    public KML parse()
    {
    	KML kml = null;
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try 
        {
        	SAXParser parser = factory.newSAXParser();
        	try
        	{
        		XMLReader reader = parser.getXMLReader();
        		// Turning off external entities stops the parser from fetching resources the
        		// document refers to.
        		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	} catch (Exception e)
        	{
        		// Parser does not support these features; continue with its defaults
        	}
            KmlXMLHandler handler = new KmlXMLHandler();
            // try-with-resources closes the response stream even when parsing fails.
            try (InputStream is = getInputStream())
            {
            	parser.parse(is, handler);
            }
            kml = handler.getKML();            
        } catch (Exception e) 
        {
        	Log.i("TAG", "解析出错！");
        }
        return kml;
    }

}
