/*
 * Checks the dialogs that the main activity shows at launch, both for the version file and for an
 * old installed package. launchWithVersion writes a one-off version file into a temporary folder
 * and hands it to Phone.start, so the StandInServer answers the update check with it. It then
 * launches WeatherForecastActivity and waits until a dialog appears, after which click checks that
 * dialog's title and presses a button. The server field set there is the one that tearDown stops.
 */
package com.pridelin.WeatherForecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.StandInServer;

/** The update check against the version file, and the old package's removal. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StandInServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	private WeatherForecastActivity launchWithVersion(String name, int update) throws Exception {
		File version = folder.newFile("weather.xml");
		// Only the version name and the update flag vary; the Url element stays fixed so tests can
		// check the address that gets opened.
		Files.write(version.toPath(), ("<Version><VersionName>" + name + "</VersionName><Update>" + update
				+ "</Update><Url>http://qq.ip138.com/new.apk</Url></Version>").getBytes(StandardCharsets.UTF_8));
		server = Phone.start(version);
		WeatherForecastActivity activity = Robolectric.buildActivity(WeatherForecastActivity.class).setup().get();
		// No dialog exists right after setup, so the looper is pumped until one does.
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return activity;
	}

	static void click(String title, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		// Idling runs the button's handler before the caller inspects the activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newerVersionOffersTheUpdateWhichOpensItsUrl() throws Exception {
		// Version 1.1 with update flag 0 is a newer, optional update.
		WeatherForecastActivity activity = launchWithVersion("1.1", 0);
		click("检测到新版本，是否现在更新？", DialogInterface.BUTTON_NEUTRAL);
		Intent view = shadowOf(activity).getNextStartedActivity();
		// The neutral button opens the file's Url for viewing and finishes the activity.
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://qq.ip138.com/new.apk", view.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancellingAnOptionalUpdateGoesOnToTheForecast() throws Exception {
		final WeatherForecastActivity activity = launchWithVersion("1.1", 0);
		click("检测到新版本，是否现在更新？", DialogInterface.BUTTON_NEGATIVE);
		// Declining the optional update goes on to the normal forecast load for the first city.
		Phone.waitFor(() -> MainScreenTest.updateTime(activity).contains("-"));
		assertFalse(activity.isFinishing());
		assertEquals("北京", MainScreenTest.text(MainScreenTest.page(activity), R.id.textViewCity));
	}

	@Test
	public void cancellingAForcedUpdateClosesTheApp() throws Exception {
		// Update flag 1 makes the update mandatory, so declining it finishes the activity.
		WeatherForecastActivity activity = launchWithVersion("2.0", 1);
		click("必须更新到最新版本才能继续使用！", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void installedOldVersionIsOfferedForRemoval() throws Exception {
		PackageInfo old = new PackageInfo();
		old.packageName = "com.android.pridelin.WeatherForecast";
		old.applicationInfo = new ApplicationInfo();
		old.applicationInfo.packageName = old.packageName;
		// Registers a package under the old package name so that the launch finds it installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
		// With version 1.0, the dialog expected is the offer to remove the old package, not an
		// update.
		WeatherForecastActivity activity = launchWithVersion("1.0", 0);
		click("检测到旧版本，是否卸载旧版本？", DialogInterface.BUTTON_NEUTRAL);
		Intent delete = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		// The delete intent targets the old package through a package: URI.
		assertEquals("package:com.android.pridelin.WeatherForecast", delete.getDataString());
		// After the removal offer is accepted, the forecast still loads.
		Phone.waitFor(() -> MainScreenTest.updateTime(activity).contains("-"));
	}
}
