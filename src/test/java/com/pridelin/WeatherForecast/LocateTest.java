/*
 * Tests locating from the search page with Robolectric. Before each test, coarse location is
 * granted and the network provider is enabled. A simulated network fix is fed in, and the search
 * box must then hold the place name from reverse geocoding. The tests cover adding the located
 * district, falling back to the city, the toasts for no place, no provider and no network, and
 * giving up after twenty seconds.
 */
package com.pridelin.WeatherForecast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import stubs.StandInServer;

/** Locating by the network position and reverse geocoding it. */
@RunWith(RobolectricTestRunner.class)
public class LocateTest {
	private StandInServer server;
	private ShadowLocationManager location;

	@Before
	public void setUp() throws Exception {
		// Phone.start runs before each test, and tearDown stops the server it returns.
		server = Phone.start(new File("stubs/weather.xml"));
		// Each test starts with coarse location granted and the network provider on; the tests
		// that need them off switch them off themselves.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		location = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The phone's network position moves to lat, lng; returns what the search box then holds. */
	private String fix(final CitySearchActivity search, double lat, double lng) throws InterruptedException {
		// A progress dialog must already be showing, so fix may be called only after locating has
		// started.
		assertEquals(true, ((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(100);
		location.simulateLocation(fix);
		final EditText input = (EditText) search.findViewById(R.id.editText_input);
		// The dialog closing marks the end of locating, whether or not a name was found.
		Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return input.getText().toString();
	}

	@Test
	public void gpsRowLocatesTheDistrictWhichCanThenBeAdded() throws Exception {
		CityManagementActivity manager = Robolectric.buildActivity(CityManagementActivity.class).setup().get();
		// The manager's gps row starts the search page, and the page built from that intent
		// locates without any button press.
		manager.findViewById(R.id.gps).performClick();
		Intent gps = shadowOf(manager).getNextStartedActivity();
		CitySearchActivity search = Robolectric.buildActivity(CitySearchActivity.class, gps).setup().get();
		// 海淀 must then be the only suggestion, and picking it returns it as the city extra.
		assertEquals("海淀", fix(search, 39.97, 116.31));
		ListView suggestions = (ListView) search.findViewById(R.id.listView_autoComplete);
		assertEquals(Arrays.asList("海淀"), CityManagerTest.shown(suggestions));
		CityManagerTest.pick(suggestions, 0);
		assertEquals("海淀", shadowOf(search).getResultIntent().getStringExtra("city"));
	}

	@Test
	public void aDistrictMissingFromTheCityDatabaseFallsBackToItsCity() throws Exception {
		CitySearchActivity search = Robolectric.buildActivity(CitySearchActivity.class).setup().get();
		search.findViewById(R.id.button_gps).performClick();
		// The button is pressed again before each fix; in both cases the district is not in the
		// city database, so the box holds the city instead.
		assertEquals("深圳", fix(search, 22.55, 114.06));
		search.findViewById(R.id.button_gps).performClick();
		assertEquals("上海", fix(search, 31.24, 121.46));
	}

	@Test
	public void noPlaceNoProviderOrNoNetworkSaySo() throws Exception {
		CitySearchActivity search = Robolectric.buildActivity(CitySearchActivity.class).setup().get();
		search.findViewById(R.id.button_gps).performClick();
		// A fix at 0, 0 yields no place, so the box stays empty and a failure toast is shown.
		assertEquals("", fix(search, 0, 0));
		assertEquals(search.getString(R.string.locate_failure), ShadowToast.getTextOfLatestToast());

		// With the provider off, and then with no network, pressing the button only shows the
		// matching toast, so fix is not called.
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		search.findViewById(R.id.button_gps).performClick();
		assertEquals(search.getString(R.string.newwork_locate_unavailable), ShadowToast.getTextOfLatestToast());

		Phone.setNetwork(false);
		search.findViewById(R.id.button_gps).performClick();
		assertEquals(search.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void locatingGivesUpAfterTwentySecondsAndItsThreadEnds() throws Exception {
		// A first page built with the gps extra also starts locating and, like the second, never
		// gets a fix; the wait below needs both of their threads gone.
		Robolectric.buildActivity(CitySearchActivity.class, new Intent().putExtra("gps", true)).setup();
		CitySearchActivity search = Robolectric.buildActivity(CitySearchActivity.class).setup().get();
		search.findViewById(R.id.button_gps).performClick();
		// Sleeping past twenty seconds lets the time limit pass. After that a toast must appear,
		// and no thread may still run code of CitySearchActivity or its inner classes.
		Thread.sleep(20500);
		Phone.waitFor(() -> ShadowToast.getLatestToast() != null && Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().startsWith(CitySearchActivity.class.getName())));
		assertEquals(search.getString(R.string.locate_failure), ShadowToast.getTextOfLatestToast());
		// The progress dialog is closed on the time limit too.
		assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
	}
}
