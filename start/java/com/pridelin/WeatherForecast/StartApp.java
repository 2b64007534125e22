package com.pridelin.WeatherForecast;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.StandInServer;

/**
 * The start: launches the launcher activity on Robolectric's phone with the stand-in server and a
 * network, waits for the forecast, prints what the screen shows and saves target/start.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServer server = Phone.start(new File("stubs/weather.xml"));
		try {
			WeatherForecastActivity activity = Robolectric.buildActivity(WeatherForecastActivity.class).setup().get();
			Workspace workspace = (Workspace) activity.findViewById(R.id.workspace);
			// The screen is looked up once, and every later read uses this same child view.
			final ViewGroup screen = (ViewGroup) workspace.getChildAt(workspace.getCurrentScreen());
			Phone.waitFor(() -> text(screen, R.id.textViewUpdateTime).startsWith("更新"));
			System.out.println("page " + (workspace.getCurrentScreen() + 1) + " of " + workspace.getChildCount() + ": "
					+ text(screen, R.id.textViewCity) + "  " + text(screen, R.id.textViewCurrentTemperature) + "  "
					+ text(screen, R.id.textViewTemperatureHighToLow) + "  " + text(screen, R.id.textViewUpdateTime));
			ViewGroup table = (ViewGroup) screen.findViewById(R.id.tableLayout1);
			for (int day = 0; day < WeatherForecastActivity.DAYS; day++) {
				// Day rows sit at odd children, so day 2 reads child 5. Cells 0, 2 and 3 are
				// printed and cell 1 is skipped.
				ViewGroup row = (ViewGroup) table.getChildAt(2 * day + 1);
				System.out.println("  " + ((TextView) row.getChildAt(0)).getText() + "  "
						+ ((TextView) row.getChildAt(2)).getText() + "  " + ((TextView) row.getChildAt(3)).getText());
			}
			File png = new File("target/start.png");
			Phone.screenshot(activity, png);
			System.out.println("screenshot: " + png);
		} finally {
			server.stop();
		}
	}

	/**
	 * If the id is absent from screen, getText runs on null and throws NullPointerException.
	 */
	private static String text(ViewGroup screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
