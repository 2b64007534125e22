/*
 * Exercises the home-screen widget. Widget state lives in SharedPreferences under keys suffixed
 * with the widget id, such as city_, text1_ and updateTime_. The app only requests service starts,
 * so runStartedServices drains Robolectric's started-service queue and runs each
 * LoadingWidgetDataService start itself, waiting until that widget's updateTime_ key is written.
 * Tests trigger work through ACTION_TIME_TICK broadcasts, provider intents and direct startCommand
 * calls.
 */
package com.pridelin.WeatherForecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pridelin.WeatherForecast.appWidget.LoadingWidgetDataService;
import com.pridelin.WeatherForecast.appWidget.RegisterReceiverService;
import com.pridelin.WeatherForecast.appWidget.WeatherWidgetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.util.Calendar;

import stubs.StandInServer;

/** The home-screen widget, with Robolectric's AppWidgetManager as the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(WeatherForecastActivity.PREFS_NAME, 0);
	private StandInServer server;
	private ShadowAppWidgetManager home;

	@Before
	public void setUp() throws Exception {
		server = Phone.start(new File("stubs/weather.xml"));
		home = shadowOf(AppWidgetManager.getInstance(app));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the weather loads the app has started since the last call, as the phone would. */
	private void runStartedServices() throws InterruptedException {
		Intent service;
		while ((service = startedLoading()) != null) {
			// A load counts as finished once it has stored this widget's update time.
			final String key = "updateTime_" + service.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			// Robolectric only records started services, so each one is created and started here
			// with start id 1.
			Robolectric.buildService(LoadingWidgetDataService.class, service).create().startCommand(0, 1);
			Phone.waitFor(() -> prefs.contains(key));
		}
		// Delivers the widget updates posted by the finished loads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The LoadingWidgetDataService start among those since the last call, or null. */
	private Intent startedLoading() {
		Intent service;
		// Other started services, such as RegisterReceiverService, are consumed and skipped.
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			if (service.getComponent().getClassName().equals(LoadingWidgetDataService.class.getName())) {
				return service;
			}
		}
		return null;
	}

	private String shown(int widget, int id) {
		return ((TextView) home.getViewFor(widget).findViewById(id)).getText().toString();
	}

	@Test
	public void addedWidgetTakesTheShownCityAndShowsClockDateAndItsWeather() throws Exception {
		MainScreenTest.launch();
		MainScreenTest.storeCity("广州", 1);
		Robolectric.buildService(RegisterReceiverService.class).create();
		int widget = home.createWidget(WeatherWidgetProvider.class, R.layout.weather_widget_provider1);
		// The configure action carries the new widget's id, which the activity must hand back as
		// its result.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		WeatherForecastActivity activity = MainScreenTest.launchWith(configure);
		((Workspace) activity.findViewById(R.id.workspace)).setCurrentScreen(1);
		// Page 1, 广州, is current, so pressing back should finish setup with that city as the
		// widget's.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(widget, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals("广州", WeatherForecastActivity.loadTitlePref(app, widget));
		// The chosen city is also expected at index 0 of the stored city list.
		assertEquals("广州", MainScreenTest.cityAt(0));

		runStartedServices();
		Calendar now = Calendar.getInstance();
		assertEquals(String.format("%02d", now.get(Calendar.HOUR_OF_DAY)), shown(widget, R.id.hour));
		// Calendar.MONTH is 0-based, so a MONTH of 11 with day 16 must read 12/16 in the part
		// before the first space.
		assertEquals((now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DAY_OF_MONTH), shown(widget, R.id.date).split(" ")[0]);
		assertEquals("广州", shown(widget, R.id.city));
		assertTrue(shown(widget, R.id.temperature).endsWith("°C"));
		// The weather label must hold a real description, not the unknown-weather placeholder.
		assertFalse(shown(widget, R.id.weather).equals("未知天气"));

		// Tapping the widget's top area opens the main activity.
		home.getViewFor(widget).findViewById(R.id.top).performClick();
		assertEquals(WeatherForecastActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aMinuteTickRedrawsAndReloadsOnlyWeatherOlderThanFourHoursAndOfflineShowsPlaceholders() throws Exception {
		Robolectric.buildService(RegisterReceiverService.class).create();
		int widget = home.createWidget(WeatherWidgetProvider.class, R.layout.weather_widget_provider1);
		// text1_ holds the city, a dash and the temperature range, and the last load is three
		// hours old.
		prefs.edit().putString("city_" + widget, "北京").putString("text1_" + widget, "北京--4°C～2°C")
				.putLong("updateTime_" + widget, System.currentTimeMillis() - 3 * 3600 * 1000).commit();
		// Drains the service starts made during setup, so the null check below sees only what the
		// tick started.
		startedLoading();
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		// The tick redraws the widget from text1_ and shows everything after 北京-.
		assertEquals("-4°C～2°C", shown(widget, R.id.temperature));
		// Three hours is under the four-hour limit, so no load starts.
		assertNull(startedLoading());

		// Five hours is past the limit, so the next tick starts a load for this widget.
		prefs.edit().putLong("updateTime_" + widget, System.currentTimeMillis() - 5 * 3600 * 1000).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(widget, startedLoading().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		// Offline, the first tick cuts text1_ down to the city alone, and the second tick draws
		// placeholders from it.
		Phone.setNetwork(false);
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("北京", prefs.getString("text1_" + widget, null));
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("未知天气", shown(widget, R.id.weather));
		assertEquals("", shown(widget, R.id.temperature));
	}

	@Test
	public void deletingAWidgetClearsItsDataAndRemovingTheLastStopsTheService() {
		int first = home.createWidget(WeatherWidgetProvider.class, R.layout.weather_widget_provider1);
		int second = home.createWidget(WeatherWidgetProvider.class, R.layout.weather_widget_provider1);
		prefs.edit().putString("city_" + first, "北京").putString("text1_" + first, "北京").putString("city_" + second, "上海").commit();
		WeatherWidgetProvider provider = new WeatherWidgetProvider();
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
		assertFalse(prefs.contains("city_" + first) || prefs.contains("text1_" + first));
		assertEquals("上海", prefs.getString("city_" + second, null));
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		// Disabling clears every preference and stops the receiver service.
		assertTrue(prefs.getAll().isEmpty());
		assertEquals(RegisterReceiverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void loadsForTwoWidgetsAtOnceStoreEachItsOwnCityAndARestartWithoutAnIntentStops() throws Exception {
		prefs.edit().putString("city_1", "北京").putString("city_2", "上海").commit();
		ServiceController<LoadingWidgetDataService> service = Robolectric.buildService(LoadingWidgetDataService.class).create();
		// Two starts on one service instance, ids 1 and 2, so the loads for both widgets run at
		// once.
		service.withIntent(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)).startCommand(0, 1);
		service.withIntent(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 2)).startCommand(0, 2);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		// Each widget's text must start with its own city, not the other widget's.
		assertTrue(prefs.getString("text1_1", "").startsWith("北京-"));
		assertTrue(prefs.getString("text1_2", "").startsWith("上海-"));

		LoadingWidgetDataService restarted = Robolectric.buildService(LoadingWidgetDataService.class).create().get();
		// A retry restart with a null intent carries no widget id, so the service is expected to
		// stop itself.
		restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1);
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}
}
