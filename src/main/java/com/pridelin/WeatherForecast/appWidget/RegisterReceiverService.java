/*
 * Keeps TimeChangeBroadcastReceiver registered from code for as long as the service lives, from
 * onCreate until onDestroy.
 */
package com.pridelin.WeatherForecast.appWidget;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class RegisterReceiverService extends Service {
	private static final String TAG = "RegisterReceiverService";
	private TimeChangeBroadcastReceiver mTimeChangeBroadcastReceiver;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.e(TAG, "onCreate");
		IntentFilter intentFilter = new IntentFilter();
		// ACTION_TIME_TICK is sent every minute and only reaches receivers registered from code,
		// which is why the registration happens here.
		intentFilter.addAction(Intent.ACTION_TIME_TICK);
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		intentFilter.addAction(TimeChangeBroadcastReceiver.ACTION_WEATHER_CHANGED);
		mTimeChangeBroadcastReceiver = new TimeChangeBroadcastReceiver();
		registerReceiver(mTimeChangeBroadcastReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy");
		if (mTimeChangeBroadcastReceiver != null) {
			unregisterReceiver(mTimeChangeBroadcastReceiver);
		}

	}

	/**
	 * Nothing to do per start; a repeated start only keeps the service running with the one
	 * registration made in onCreate.
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		Log.e(TAG, "onStart");

	}
}
