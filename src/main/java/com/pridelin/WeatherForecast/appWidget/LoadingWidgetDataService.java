/*
 * Refreshes one home-screen widget per start. onStart finds the widget's city under "city_<id>"
 * and calls loadResult, which writes placeholder text and parses the forecast on a new thread.
 * mLoadingHandler then writes the first forecast day's text, icon code and update time under keys
 * ending in the widget id. It broadcasts ACTION_WEATHER_CHANGED so TimeChangeBroadcastReceiver
 * redraws the widgets. Without a network, loadResult broadcasts at once and stops.
 */
package com.pridelin.WeatherForecast.appWidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.pridelin.WeatherForecast.MD5;
import com.pridelin.WeatherForecast.NetworkDetector;
import com.pridelin.WeatherForecast.SaxXMLParser;
import com.pridelin.WeatherForecast.Weather;

import java.net.URLEncoder;
import java.util.Calendar;

public class LoadingWidgetDataService extends Service {
	private int mAppWidgetId;
	private static final String TAG = "LoadingWeatherDataService";
	private String city;
	private Context mContext;
	private SharedPreferences prefs;
	private Weather weather = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.e(TAG, "onCreate");
		mContext = getBaseContext();
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy");
	}

	@Override
	public void onStart(Intent intent, int startid) {
		Log.e(TAG, "onStart");
		Bundle bundle = intent == null ? null : intent.getExtras();
		// Without extras, the id from the previous start is reused. On a first start, or a restart
		// of the sticky service with no intent, it stays 0, which equals INVALID_APPWIDGET_ID.
		if (bundle != null) {
			mAppWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			// This is the same preferences file TimeChangeBroadcastReceiver reads, and every key
			// ends in the widget id so several widgets can share it.
			prefs = mContext.getSharedPreferences("com.android.pridelin.WeatherForecast", Context.MODE_PRIVATE);
			city = prefs.getString("city_" + mAppWidgetId, null);
			if (city != null) {

				loadResult(constructUrl(city), startid);
			} else {
				Log.e(TAG, "不是已添加的城市");
				stopSelf();
			}

		} else {
			Log.e(TAG, "无效id");
			stopSelf();
		}
	}

	/**
	 * The token is the MD5 of the URL-encoded city, a fixed string and today's date. The date is
	 * written as year-month-day with a 1-based month and no zero padding, so the token changes
	 * each day.
	 */
	private String constructUrl(String city) {
		Calendar c = Calendar.getInstance();
		String dateStr = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-"
				+ c.get(Calendar.DAY_OF_MONTH);
		String token = "&token="
				+ MD5.MD5(URLEncoder.encode(city + "YOUR_TOKEN_SALT" + dateStr));
		return "http://qq.ip138.com/xml/weather.asp?city="
				+ URLEncoder.encode(city) + token;
	}

	private void loadResult(final String url, final int startId) {
		// Placeholder shown while loading; icon code "b0" resolves to the first small icon.
		// updateTime is left alone here, so only the handler decides whether a load succeeded.
		SharedPreferences.Editor pe = prefs.edit();
		pe.putString("text1_" + mAppWidgetId, city);
		pe.putString("text2_" + mAppWidgetId, "未知天气");
		pe.putString("icon_" + mAppWidgetId, "b0");
		pe.commit();
		if (NetworkDetector.detect(mContext)) {
			Log.e(TAG, "loading");
			// Network and parsing run off the main thread. The message carries this start's widget
			// id, city, result and start id, as another start may change the fields meanwhile.
			final int appWidgetId = mAppWidgetId;
			final String cityName = city;
			new Thread() {
				public void run() {
					SaxXMLParser parser = new SaxXMLParser(url);
					// what carries the widget id, arg1 the start id and obj the parsed Weather,
					// which is null when the download or the parse failed.
					Message msg = mLoadingHandler.obtainMessage(appWidgetId, startId, 0, parser.parse());
					msg.getData().putString("city", cityName);
					msg.sendToTarget();
				}
			}.start();
		} else {
			Intent myIntent = new Intent();
			// The broadcast makes the receiver redraw from the placeholder just written.
			myIntent.setAction(TimeChangeBroadcastReceiver.ACTION_WEATHER_CHANGED);
			sendBroadcast(myIntent);
			stopSelf();
		}
	}

	/**
	 * Created without a Looper argument, it is bound to the thread that builds the service, and
	 * that thread runs handleMessage after each worker thread finishes.
	 */
	private final Handler mLoadingHandler = new Handler() {
		public void handleMessage(Message msg) {
			mAppWidgetId = msg.what;
			city = msg.getData().getString("city");
			weather = (Weather) msg.obj;
			if (weather != null && weather.getCountOfForecastList() > 0) {
				String tempStr;
				SharedPreferences sp = mContext.getSharedPreferences(
						"WeatherForecast", Context.MODE_PRIVATE);
				String unit = sp.getString("temperature_unit", "C");	//默认C
				int[] t = Weather.getTemperature(weather.getForecast(0).get(
						Weather.TEMPERATURE_TAG));
				// The first parsed number is taken as the maximum and the second as the minimum;
				// with a single value both are equal and only one number is shown.
				int max_t = t[0];
				int min_t = t[1];
				if (unit.equals("F")) {		//校对温度值
					// The conversion truncates toward zero: 12 becomes 53 (from 53.6) and 3
					// becomes 37 (from 37.4).
					max_t = (int) (max_t * 1.8 + 32);
					min_t = (int) (min_t * 1.8 + 32);
					if (max_t == min_t) {
						tempStr = max_t + "°F";
					} else {
						tempStr = min_t + "°F～" + max_t + "°F";
					}
				}else {
					if (max_t == min_t) {
						tempStr = max_t + "°C";
					} else {
						tempStr = min_t + "°C～" + max_t + "°C";
					}
				}
				SharedPreferences.Editor pe = prefs.edit();
				pe.putString("text1_" + mAppWidgetId, city + "-" + tempStr);
				pe.putString("text2_" + mAppWidgetId,
						weather.getForecast(0).get("weather") + "  " + weather.getForecast(0).get("wind"));
				pe.putString("icon_" + mAppWidgetId, weather.getForecast(0).get("img"));
				// Marks a successful load; TimeChangeBroadcastReceiver compares this time with its
				// interval before starting another load.
				pe.putLong("updateTime_" + mAppWidgetId, System.currentTimeMillis());
				pe.commit();
				Intent myIntent = new Intent();
				myIntent.setAction(TimeChangeBroadcastReceiver.ACTION_WEATHER_CHANGED);
				sendBroadcast(myIntent);
			} else {
				SharedPreferences.Editor pe = prefs.edit();
				pe.putString("text1_" + mAppWidgetId, city);
				pe.putString("text2_" + mAppWidgetId, "未知天气");
				pe.putString("icon_" + mAppWidgetId, "b0");
				// With -1 the receiver counts the widget as stale, so a later tick requests a
				// reload. This path sends no broadcast.
				pe.putLong("updateTime_" + mAppWidgetId, -1);
				pe.commit();
			}
			// Stops only when no later start is pending
			stopSelf(msg.arg1);
		}

	};

}
