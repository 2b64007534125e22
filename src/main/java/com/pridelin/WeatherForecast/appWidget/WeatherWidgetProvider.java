/*
 * Builds and refreshes a home-screen weather widget and manages its lifecycle. Each widget id's
 * views are rebuilt by updateWidgetDate, which reads the id's cached city, temperature, weather
 * text and icon code from a shared preferences file, adds the current time and date, and wires
 * click handlers to the app, a clock app and a calendar app. RegisterReceiverService is started on
 * every refresh and stopped when the last widget is disabled, at which point the whole preferences
 * file is cleared.
 */
package com.pridelin.WeatherForecast.appWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.pridelin.WeatherForecast.R;
import com.pridelin.WeatherForecast.Weather;
import com.pridelin.WeatherForecast.WeatherForecastActivity;

import java.util.Calendar;

public class WeatherWidgetProvider extends AppWidgetProvider{

	private static final String TAG = "WeatherWidgetProvider";
	

	/**
	 * Each widget id is redrawn on its own, using its saved title preference as the fallback city
	 * text.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		Log.e("WeatherWidgetProvider", "onUpdate  " + appWidgetIds.length);
		
		final int N = appWidgetIds.length;
		
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			String titlePrefix = WeatherForecastActivity.loadTitlePref(context, appWidgetId);
			updateWidgetDate(context, appWidgetManager, appWidgetId, titlePrefix);
		}
	}
	
	/**
	 * Only the title preference is removed per deleted id; the text1_, text2_ and icon_ entries
	 * stay until onDisabled clears the file.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		
		Log.e("WeatherWidgetProvider", "onDeleted  " + appWidgetIds.length);
		final int N = appWidgetIds.length;
		
		for (int i = 0; i < N; i++) {
			WeatherForecastActivity.deleteTitlePref(context, appWidgetIds[i]);
		}
	}
	
	public void onEnabled(Context context) {
		
		Log.e("WeatherWidgetProvider", "onEnabled");
		
	}
	
	/**
	 * Runs when no instance of this widget remains, so stopping the shared service and wiping
	 * every per-id entry cannot affect a live widget.
	 */
	public void onDisabled(Context context) {
		
		Log.e("WeatherWidgetProvider", "onDisabled");
		
		Intent intent = new Intent(context, RegisterReceiverService.class);
		context.stopService(intent);
		
		SharedPreferences prefs = context.getSharedPreferences("com.android.pridelin.WeatherForecast", Context.MODE_PRIVATE);
		prefs.edit().clear().commit();
		
	}
	
	/**
	 * Rebuilds the whole RemoteViews for one widget and pushes it with updateAppWidget, so every
	 * text and click handler must be set again on each call.
	 */
	public static void updateWidgetDate(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String titlePrefix) {
		
		Log.e("WeatherWidgetProvider", "updateAppWidget appWidgetId=" + appWidgetId + " titlePrefix=" + titlePrefix);		
		
		Intent hourIntent = new Intent(context, RegisterReceiverService.class);
		context.startService(hourIntent);			
				
		Calendar mCalendar = Calendar.getInstance();
        final int hour = mCalendar.get(Calendar.HOUR_OF_DAY);//0 ~ 23
        final int minute = mCalendar.get(Calendar.MINUTE);
        
        // MONTH is zero-based and DAY_OF_WEEK runs 1 (Sunday) to 7, so a Monday, March 5 gives
        // "3/5  " followed by week[1].
        String date = "" + (mCalendar.get(Calendar.MONTH) + 1 ) + "/" + mCalendar.get(Calendar.DAY_OF_MONTH) + "  " + 
				week[mCalendar.get(Calendar.DAY_OF_WEEK) -1];
        
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget_provider1);
        
        SharedPreferences prefs = context.getSharedPreferences("com.android.pridelin.WeatherForecast", Context.MODE_PRIVATE);
        // If no cached text exists for this id, titlePrefix becomes text1 and is then split as
        // city and temperature below.
        String text1 = prefs.getString("text1_"+appWidgetId, titlePrefix);
        String text2 = prefs.getString("text2_"+appWidgetId, "未知天气");
        String wcode = prefs.getString("icon_"+appWidgetId, "b0");    
        int[] imgResId = Weather.getWeatherIconID1(wcode);
        
        Log.e("WeatherWidgetProvider", "设置点击事件" + appWidgetId);
        Intent clickIntent = new Intent();
        clickIntent.setComponent(new ComponentName(context, WeatherForecastActivity.class));
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using appWidgetId as the request code keeps one PendingIntent per widget, so
        // FLAG_UPDATE_CURRENT does not replace another widget's EXTRA_APPWIDGET_ID.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, clickIntent,
        		PendingIntent.FLAG_UPDATE_CURRENT);        
         
        views.setOnClickPendingIntent(R.id.top, pendingIntent);
        
        Intent clickIntent1 = new Intent();
        clickIntent1.setComponent(new ComponentName(context, WeatherForecastActivity.class));
        clickIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Request code 0 with no extras means every widget shares this single bottom-area
        // PendingIntent.
        PendingIntent pendingIntent1 = PendingIntent.getActivity(context, 0, clickIntent1,
        		PendingIntent.FLAG_UPDATE_CURRENT);
        
        views.setOnClickPendingIntent(R.id.buttom, pendingIntent1);
        
        // Four clock activity names are tried in order and the first one that resolves is used; if
        // none resolves, the clock view gets no click handler.
        boolean clockFound = false;
		Intent alarmClockIntent = new Intent();
		alarmClockIntent.setClassName("com.android.deskclock", "com.android.deskclock.AlarmClock");
		PackageManager mPackageManager = context.getPackageManager();
		
		if (mPackageManager.resolveActivity(alarmClockIntent, 0) != null) {
			clockFound = true;
		} else {
			alarmClockIntent.setClassName("com.android.alarmclock", "com.android.alarmclock.AlarmClock");
			if (mPackageManager.resolveActivity(alarmClockIntent, 0) != null) {
				clockFound = true;
			} else {
				alarmClockIntent.setClassName("com.google.android.deskclock", "com.android.deskclock.AlarmClock");
				if (mPackageManager.resolveActivity(alarmClockIntent, 0) != null) {
					clockFound = true;
				} else {
					alarmClockIntent.setClassName("com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock");
					if (mPackageManager.resolveActivity(alarmClockIntent, 0) != null) {
						clockFound = true;
					}
				}
			}
		}
		
		if (clockFound) {
			alarmClockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent clockPendingIntent = PendingIntent.getActivity(context, 0,
					alarmClockIntent, 0);
			views.setOnClickPendingIntent(R.id.clock, clockPendingIntent);
		}
		
		// A second calendar package is tried only when the first gives no launch intent; with
		// neither, the date view stays without a click handler.
		Intent calenderIntent = null;
		try {
			calenderIntent = context.getPackageManager().getLaunchIntentForPackage("com.android.calendar");
		} catch (Exception e) {
			e.printStackTrace();
		}
			
				
		if (null == calenderIntent) {
			
			try {
				calenderIntent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.calendar");	
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		
		if (null != calenderIntent) {
			calenderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent calenderPendingIntent = PendingIntent.getActivity(context, 0,
					calenderIntent, 0);
			views.setOnClickPendingIntent(R.id.date, calenderPendingIntent);
		}
		
				
		// text1 is read as "city-temp": the part before the first '-' is the city and the rest,
		// which may start with a minus sign, is the temperature. Without a '-', the whole text is
		// the city and the temperature is blank.
		String[] textArray = text1.split("-", 2);
		String cityText = "";
		String currentTempValue = "";
		
		if (textArray.length > 0) {
			cityText =  textArray[0];
		}
		
		if (textArray.length > 1) {
			currentTempValue = textArray[1];
		}
		
				
		views.setTextViewText(R.id.city, cityText);			
		views.setTextViewText(R.id.date, date);
		// Pads to two digits by hand, so hour 7 shows "07" and minute 45 shows "45".
		views.setTextViewText(R.id.hour, String.valueOf(hour/10)+String.valueOf(hour%10));
		views.setTextViewText(R.id.minute, String.valueOf(minute/10)+String.valueOf(minute%10));
		// Only the first entry of the array returned for the icon code is used.
		views.setImageViewResource(R.id.weather_icon, imgResId[0]);
		views.setTextViewText(R.id.weather, getShowWeather(text2));
		views.setTextViewText(R.id.temperature, currentTempValue);
		
       
        
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
	}
	
	/**
	 * Indexed by DAY_OF_WEEK minus one, so it must stay ordered from Sunday to Saturday.
	 */
	private static final String[] week = {
        "周日","周一","周二","周三","周四","周五","周六"
	};
	
	/**
	 * Shortens long weather text by removing a wind direction, leaving short text untouched unless
	 * it contains the first listed phrase.
	 */
	private static String getShowWeather(String weather) {
		if (weather.length() > 12 || weather.contains("无持续风向")) {
			// Compound directions come before single ones; otherwise text with "西北风" would match
			// "北风" first and leave a stray "西".
			String[] directions = {"无持续风向", "西北风","西南风","东南风","东北风","东风","西风", "南风","北风"};
			
			for (int i=0; i<directions.length; i++) {
				if (weather.contains(directions[i])) {
					weather = weather.replace(directions[i], "");
					// Stops after the first direction found, so replace removes every copy of that
					// one phrase but no other direction.
					break;
				}
			}			
		}
		
		return weather;
	}

}
