/*
 * Runs the app over a mobile connection whose extra info is cmwap and checks that the update
 * check, the forecast load and the geocoder lookup from city search all still get their answers.
 * The version file names 1.1 with update flag 0, so launch shows the optional update dialog, which
 * is declined before the forecast is awaited. The location part grants coarse location permission,
 * enables the network provider, presses the GPS button and feeds in one fix.
 */
package com.pridelin.WeatherForecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.StandInServer;

/** On a WAP network the app reaches all three services through the carrier's gateway. */
@RunWith(RobolectricTestRunner.class)
public class WapTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StandInServer server;

	@After
	public void tearDown() {
		server.stop();
		// isWap is static, so it is set back to false to keep it from carrying over into later
		// tests.
		NetworkDetector.isWap = false;
	}

	@Test
	public void wapReachesTheUpdateCheckTheForecastAndTheGeocoder() throws Exception {
		File version = folder.newFile("weather.xml");
		Files.write(version.toPath(), "<Version><VersionName>1.1</VersionName><Update>0</Update></Version>"
				.getBytes(StandardCharsets.UTF_8));
		server = Phone.start(version);
		Context app = RuntimeEnvironment.getApplication();
		NetworkInfo wap = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// Only the extra info sets this connection apart from ordinary mobile data.
		shadowOf(wap).setExtraInfo("cmwap");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wap);

		final WeatherForecastActivity activity = Robolectric.buildActivity(WeatherForecastActivity.class).setup().get();
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		UpdateCheckTest.click("检测到新版本，是否现在更新？", DialogInterface.BUTTON_NEGATIVE);
		// A toast also ends the wait, so a failed load fails at the next assert instead of timing
		// out.
		Phone.waitFor(() -> MainScreenTest.updateTime(activity).contains("-") || ShadowToast.getLatestToast() != null);
		assertNull(ShadowToast.getLatestToast());
		assertEquals("北京", MainScreenTest.text(MainScreenTest.page(activity), R.id.textViewCity));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		CitySearchActivity search = Robolectric.buildActivity(CitySearchActivity.class).setup().get();
		search.findViewById(R.id.button_gps).performClick();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(23.12);
		fix.setLongitude(113.25);
		// A fix at 23.12, 113.25 is expected to resolve to 广州.
		shadowOf(locationManager).simulateLocation(fix);
		// The progress dialog closing marks the end of the lookup.
		Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("广州", ((EditText) search.findViewById(R.id.editText_input)).getText().toString());
	}
}
