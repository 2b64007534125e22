/*
 * Reports whether an active, available network exists and, as a side effect, sets the static isWap
 * flag to whether that network's extra info contains "wap" in any case, which KMLSaxXMLParser
 * reads when building requests.
 */
package com.pridelin.WeatherForecast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkDetector {
	
	public static boolean isWap = false;
	
	 public static boolean detect(Context context) 
	 {
		 boolean detect = false;
		 Context appContext = context.getApplicationContext();
		 ConnectivityManager conn =(ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		 if(conn!=null)
		 {
			 NetworkInfo info=conn.getActiveNetworkInfo();
			 if(info!=null)
			 {
				 if(info.isAvailable())
     			{
     				if(info.getExtraInfo()!=null && info.getExtraInfo().toLowerCase().contains("wap"))
     				{
     					isWap = true;
     				}else
     				{
     					isWap = false;
     				}
     				detect = true;
     			}
			 }
		 }
		 return detect;
     }

}
