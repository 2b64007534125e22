/*
 * Tests the main forecast screen with Robolectric and gives the other tests shared helpers. The
 * helpers launch the main activity and wait for its first load, find the current workspace page,
 * read a text view, and open the forecast database through DatabaseHelper. The tests check a fresh
 * install's 北京 forecast against the stored rows, refreshing from the server, using the stored
 * forecast offline, and the moon icon at night.
 */
package com.pridelin.WeatherForecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridelin.WeatherForecast.appWidget.MyDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;

import stubs.StandInServer;

/** The main screen's forecast, from the stand-in server or the database. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = Phone.start(new File("stubs/weather.xml"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static WeatherForecastActivity launch() throws InterruptedException {
		return launchWith(null);
	}

	static WeatherForecastActivity launchWith(Intent intent) throws InterruptedException {
		final WeatherForecastActivity activity = Robolectric.buildActivity(WeatherForecastActivity.class, intent).setup().get();
		// Ends once the update time is neither empty nor the loading text, or once any toast has
		// appeared, so a failed load also ends the wait.
		Phone.waitFor(() -> !updateTime(activity).isEmpty() && !updateTime(activity).equals(activity.getString(R.string.loading))
				|| ShadowToast.getLatestToast() != null);
		return activity;
	}

	static ViewGroup page(Activity activity) {
		Workspace workspace = (Workspace) activity.findViewById(R.id.workspace);
		// Reads the Workspace child at its current screen, which is the page the user sees.
		return (ViewGroup) workspace.getChildAt(workspace.getCurrentScreen());
	}

	static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String updateTime(Activity activity) {
		return text(page(activity), R.id.textViewUpdateTime);
	}

	static SQLiteDatabase db() {
		// Each call opens a new helper on the app's forecast database, so tests see exactly what
		// the app stored.
		return new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	@Test
	public void freshInstallShowsAndStoresBeijingSixDayForecast() throws Exception {
		Activity activity = launch();
		ViewGroup screen = page(activity);
		Calendar now = Calendar.getInstance();
		// The update time must contain today's date as year-month-day without zero padding; 1 is
		// added because Calendar counts months from 0.
		assertTrue(updateTime(activity).contains(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-"
				+ now.get(Calendar.DAY_OF_MONTH)));
		assertEquals("北京", text(screen, R.id.textViewCity));
		// A fresh install must show no alert dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Cursor c = db().rawQuery("select * from WeatherForecast where city = '北京' order by day", null);
		assertEquals(6, c.getCount());
		ViewGroup table = (ViewGroup) screen.findViewById(R.id.tableLayout1);
		while (c.moveToNext()) {
			int high = c.getInt(c.getColumnIndex("temperatureHigh"));
			int low = c.getInt(c.getColumnIndex("temperatureLow"));
			assertTrue(high >= low && c.getLong(c.getColumnIndex("updateTime")) > 0);
			// Forecast rows are the odd children of the table, so day d is child 2d+1; for
			// example, day 2 is child 5.
			ViewGroup row = (ViewGroup) table.getChildAt(2 * c.getPosition() + 1);
			String date = c.getString(c.getColumnIndex("date"));
			// The row shows the stored date from after its first space.
			assertEquals(date.substring(date.indexOf(' ') + 1), ((TextView) row.getChildAt(0)).getText().toString());
			assertEquals(high + "°", ((TextView) row.getChildAt(2)).getText().toString());
			assertEquals(low + "°", ((TextView) row.getChildAt(3)).getText().toString());
			// The icon must be built from the resource id stored as weatherIcon.
			assertEquals(c.getInt(c.getColumnIndex("weatherIcon")),
					shadowOf(((ImageView) row.getChildAt(1)).getDrawable()).getCreatedFromResId());
			if (c.getPosition() == 0) {
				assertEquals(String.format(activity.getString(R.string.temperature), high, low),
						text(screen, R.id.textViewTemperatureHighToLow));
				assertEquals(high + "°", text(screen, R.id.textViewCurrentTemperature));
			}
		}
	}

	@Test
	public void refreshReloadsTheShownCityFromTheServer() throws Exception {
		Activity activity = launch();
		long firstUpdate = storedUpdateTime();
		// A short sleep makes sure the refreshed update time, in milliseconds, ends up larger than
		// the first one.
		Thread.sleep(5);
		page(activity).findViewById(R.id.imageButton_refresh).performClick();
		// Right after the click, the page shows the loading text.
		assertEquals(activity.getString(R.string.loading), updateTime(activity));
		Phone.waitFor(() -> storedUpdateTime() > firstUpdate);
		assertEquals("北京", text(page(activity), R.id.textViewCity));
	}

	@Test
	public void youngForecastComesFromTheDatabaseAndRefreshOfflineSaysSo() throws Exception {
		launch();
		// The first launch stores a forecast; the second launch, offline, must show it from the
		// database without a toast.
		Phone.setNetwork(false);
		Activity second = launch();
		assertNull(ShadowToast.getLatestToast());
		assertEquals("北京", text(page(second), R.id.textViewCity));
		assertTrue(updateTime(second).length() > 0);

		page(second).findViewById(R.id.imageButton_refresh).performClick();
		assertEquals(second.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void atNightTheSunBecomesTheMoonOfTheLunarDay() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
		// Picks the whole-hour offset that makes local time 22 o'clock now. For example, at 5 UTC,
		// (22-5+36)%24-12 = 5-12 = -7, and 5-7 = -2 wraps to 22. Adding 36 keeps the remainder
		// non-negative, and subtracting 12 keeps the offset within -12 to 11.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((22 - utcHour + 36) % 24 - 12)));
		try {
			Calendar today = Calendar.getInstance();
			MyDate lunar = new MyDate();
			lunar.computeNongLi(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
			// The expected moon icon comes from today's lunar day in that zone.
			int moon = Weather.getMoonIconId(lunar.getNongLiDay());
			RuntimeEnvironment.getApplication().getSharedPreferences("WeatherForecast", Context.MODE_PRIVATE).edit()
					.putInt("version", 1).commit();

			// Every row gets a sun icon and a current update time before launch; at night the
			// current icon must then be the moon instead of the sun.
			storeFreshForecast(R.drawable.mini_sun);
			ViewGroup screen = page(launch());
			assertEquals(moon, shadowOf(((ImageView) screen.findViewById(R.id.imageViewCurrentWeatherIcon)).getDrawable())
					.getCreatedFromResId());

			// With the sun-and-cloud icon, the weather icon becomes a cloud icon and the moon
			// appears in its own view.
			storeFreshForecast(R.drawable.mini_suncloud);
			screen = page(launch());
			ImageView moonIcon = (ImageView) screen.findViewById(R.id.imageViewMoonIcon);
			assertEquals(View.VISIBLE, moonIcon.getVisibility());
			assertEquals(moon, shadowOf(moonIcon.getDrawable()).getCreatedFromResId());
			assertEquals(R.drawable.partlycomboclouds, shadowOf(((ImageView) screen
					.findViewById(R.id.imageViewCurrentWeatherIcon)).getDrawable()).getCreatedFromResId());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private static void storeFreshForecast(int icon) {
		ContentValues values = new ContentValues();
		values.put("weatherIcon", icon);
		values.put("temperatureHigh", 5);
		values.put("temperatureLow", -3);
		values.put("date", "2026-12-16 星期三");
		values.put("updateTime", System.currentTimeMillis());
		// There is no where clause, so every row of every city is updated.
		db().update("WeatherForecast", values, null, null);
	}

	/** Stores a city's six forecast rows, not yet loaded, at the given place in the order. */
	static void storeCity(String city, int index) {
		// Each city gets six rows, days 0 to 5; updateTime 0 is older than any real load time.
		for (int day = 0; day < 6; day++) {
			ContentValues values = new ContentValues();
			values.put("city", city);
			values.put("day", day);
			values.put("updateTime", 0);
			values.put("indexes", index);
			db().insert("WeatherForecast", null, values);
		}
	}

	static String cityAt(int index) {
		// Any of the city's rows will do, since all six share the index; a row must exist at that
		// index.
		Cursor c = db().rawQuery("select city from WeatherForecast where indexes = " + index, null);
		c.moveToFirst();
		return c.getString(0);
	}

	private static long storedUpdateTime() {
		// The newest load time over all rows; a refresh raises it once a new load has been stored.
		Cursor c = db().rawQuery("select max(updateTime) from WeatherForecast", null);
		c.moveToFirst();
		return c.getLong(0);
	}
}
