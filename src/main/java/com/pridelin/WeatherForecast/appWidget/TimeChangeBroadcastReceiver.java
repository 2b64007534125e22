/*
 * On each minute tick, clock or time-zone change, or ACTION_WEATHER_CHANGED, it redraws the date
 * and title of every WeatherWidgetProvider widget. It then checks each widget's last update time.
 * A widget older than WeatherForecastActivity.WEATHER_UPDATE_INTERVAL hours gets a
 * LoadingWidgetDataService start for its id when a network is detected, or placeholder text
 * otherwise.
 */
package com.pridelin.WeatherForecast.appWidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.pridelin.WeatherForecast.NetworkDetector;
import com.pridelin.WeatherForecast.WeatherForecastActivity;

import java.util.ArrayList;
import java.util.Date;

public class TimeChangeBroadcastReceiver extends BroadcastReceiver {
	/**
	 * LoadingWidgetDataService sends this after writing data, so the widgets are redrawn without
	 * waiting for the next tick.
	 */
	public static final String ACTION_WEATHER_CHANGED = "action_weather_changed";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("TimeChangeBroadcastReceiver", "intent=" + intent);
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)
				|| action.equals(Intent.ACTION_TIME_CHANGED)
				|| action.equals(Intent.ACTION_TIME_TICK)
				|| action.equals(ACTION_WEATHER_CHANGED)) {
			AppWidgetManager awm = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = awm.getAppWidgetIds(new ComponentName(context,
					WeatherWidgetProvider.class));
			ArrayList<String> titles = new ArrayList<String>();
			// titles is read in step with appWidgetIds, so it must hold one title per id in the
			// same order.
			WeatherForecastActivity.loadAllTitlePrefs(context, appWidgetIds,
					titles);
			for (int i = 0, N = appWidgetIds.length; i < N; i++) {
				//更新日期
				WeatherWidgetProvider
						.updateWidgetDate(context, awm, appWidgetIds[i],
								titles.get(i));
				SharedPreferences sp = context.getSharedPreferences("com.android.pridelin.WeatherForecast", Context.MODE_PRIVATE);
				// A widget that was never loaded has no key and reads as -1, so it counts as
				// stale.
				long lastUpdateTime = sp.getLong("updateTime_" + appWidgetIds[i], -1);
				long now = System.currentTimeMillis();
				// Converts hours to milliseconds; for example, an interval of 3 gives 10,800,000.
				long updateInterval = WeatherForecastActivity.WEATHER_UPDATE_INTERVAL * 60 * 60 * 1000;
				Log.i("TAG", "lastUpdateTime = " + new Date(lastUpdateTime) + "  now = " + new Date(now) + " updateInterval = " + updateInterval / (1000 * 60 * 60));
				Log.i("TAG", (lastUpdateTime - now) / (60 * 60 * 1000) + "");
				// After a successful load the service broadcasts ACTION_WEATHER_CHANGED, which
				// lands here again. The fresh updateTime keeps that pass from starting another
				// load.
				if ((now - lastUpdateTime) > updateInterval) {
					if (NetworkDetector.detect(context)) {
						Log.e("sf", "start load service in timechange");
						Intent myIntent = new Intent(context,
								LoadingWidgetDataService.class);
						myIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
								appWidgetIds[i]);
						context.startService(myIntent);
					}else {
						SharedPreferences.Editor pe = context.getSharedPreferences("com.android.pridelin.WeatherForecast", Context.MODE_PRIVATE).edit();
						// The offline placeholder uses the title instead of the city and leaves
						// updateTime unchanged, so the next tick tries again.
						pe.putString("text1_" + appWidgetIds[i], titles.get(i));
						pe.putString("text2_" + appWidgetIds[i],
								"未知天气");
						pe.putString("icon_" + appWidgetIds[i], "b0");
						pe.commit();
					}
					
				}
			}
		}
	}
	
}
