/*
 * Drives the Workspace with synthetic touch streams and checks which city page it settles on. Each
 * test starts the StandInServer, stores two more cities at indexes 1 and 2 through MainScreenTest,
 * and launches the main screen, so the workspace holds three pages with 北京 first. swipe sends
 * DOWN, evenly spaced MOVEs 16 ms apart, then UP, and then idles the main looper. assertShows
 * checks the current screen, the scroll offset, the city label once loading has finished, and the
 * page dots.
 */
package com.pridelin.WeatherForecast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import stubs.StandInServer;

/** Swiping between city pages. */
@RunWith(RobolectricTestRunner.class)
public class SwipeTest {
	private StandInServer server;
	private Activity activity;
	private Workspace workspace;

	@Before
	public void setUp() throws Exception {
		server = Phone.start(new File("stubs/weather.xml"));
		MainScreenTest.storeCity("上海", 1);
		MainScreenTest.storeCity("广州", 2);
		activity = MainScreenTest.launch();
		workspace = (Workspace) activity.findViewById(R.id.workspace);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A finger moving from fromX to toX across the middle of the screen in the given number of 16 ms steps. */
	private void swipe(float fromX, float toX, int steps) {
		long down = SystemClock.uptimeMillis();
		float y = workspace.getHeight() / 2f;
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= steps; i++) {
			// Each MOVE advances by an equal fraction: going from 0.9 to 0.6 of the width in 4
			// steps moves 0.075 width per step, 0.3 width in 64 ms.
			activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 16 * i, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / steps, y, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 16 * steps, MotionEvent.ACTION_UP, toX, y, 0));
		// One second of looper time lets the settle animation run to its end before the scroll
		// position is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void assertShows(int page, String city) throws InterruptedException {
		assertEquals(page, workspace.getCurrentScreen());
		// The settled scroll must be an exact page multiple; for example, page 2 at width 320
		// means scrollX 640.
		assertEquals(page * workspace.getWidth(), workspace.getScrollX());
		// The update-time label gains a dash once the page's weather load has filled it in.
		Phone.waitFor(() -> MainScreenTest.updateTime(activity).contains("-"));
		assertEquals(city, MainScreenTest.text(MainScreenTest.page(activity), R.id.textViewCity));
		LinearLayout dots = (LinearLayout) activity.findViewById(R.id.linearLayoutPage);
		for (int i = 0; i < dots.getChildCount(); i++) {
			// Only the current page's dot uses page_loaded, and every other dot must show
			// page_unload.
			assertEquals(i == page ? R.drawable.page_loaded : R.drawable.page_unload,
					shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void flingsAndLongDragsSettleOnTheNextPageWithItsCityAndNeverPastTheEnds() throws Exception {
		int width = workspace.getWidth();
		assertEquals(3, workspace.getChildCount());
		assertShows(0, "北京");
		// A quick leftward fling of 0.3 width moves one page.
		swipe(width * 0.9f, width * 0.6f, 4);
		assertShows(1, "上海");
		// A slow but long drag of 0.7 width over 640 ms also advances one page.
		swipe(width * 0.9f, width * 0.2f, 40);
		assertShows(2, "广州");
		// Already on the last page, a further fling must not move past it.
		swipe(width * 0.9f, width * 0.1f, 4);
		assertShows(2, "广州");
		// A rightward fling goes back one page.
		swipe(width * 0.2f, width * 0.8f, 4);
		assertShows(1, "上海");
	}

	@Test
	public void aShortSlowDragSpringsBack() throws Exception {
		int width = workspace.getWidth();
		// A drag of 0.3 width over 640 ms is both short and slow, so the workspace returns to page
		// 0.
		swipe(width * 0.8f, width * 0.5f, 40);
		assertShows(0, "北京");
		ViewGroup next = (ViewGroup) workspace.getChildAt(1);
		// The neighbour page never became current, so its load never ran and its update time stays
		// empty.
		assertEquals("", MainScreenTest.text(next, R.id.textViewUpdateTime));
	}

	private void refresh() {
		MainScreenTest.page(activity).findViewById(R.id.imageButton_refresh).performClick();
	}

	@Test
	public void loadsRunningForTwoPagesAtOnceEachShowTheirOwnCity() throws Exception {
		refresh();
		// The second refresh starts while the first may still be running, so both loads overlap.
		workspace.setCurrentScreen(1);
		refresh();
		// Sleeping lets the background loads finish before the looper delivers their results.
		Thread.sleep(1000);
		Phone.waitFor(() -> MainScreenTest.updateTime(activity).contains("-"));
		assertEquals("北京", MainScreenTest.text(workspace.getChildAt(0), R.id.textViewCity));
		assertEquals("上海", MainScreenTest.text(workspace.getChildAt(1), R.id.textViewCity));
	}

	@Test
	public void aLoadForAPageThatTheCityManagerRemovedMeanwhileIsDropped() throws Exception {
		workspace.setCurrentScreen(2);
		refresh();
		MainScreenTest.page(activity).findViewById(R.id.imageButton_setting).performClick();
		// Acts as the city manager removing every city except index 0 while page 2's load is still
		// pending; RESULT_OK then makes the activity rebuild its pages.
		MainScreenTest.db().delete("WeatherForecast", "indexes > 0", null);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		// Only 北京 remains, and the late load must neither add nor relabel a page.
		assertEquals(1, workspace.getChildCount());
		assertEquals("北京", MainScreenTest.text(MainScreenTest.page(activity), R.id.textViewCity));
	}
}
