/*
 * Drives, under Robolectric, the city manager that the main screen's settings button opens, with a
 * StandInServer started for each test. The helpers open the search page and hand its result back,
 * and read the cities a list shows whether its adapter holds cursors or plain items. Other helpers
 * click rows, read the stored city order from the WeatherForecast table and drag rows with touch
 * events. The tests cover the temperature unit, adding, deleting and reordering cities, the search
 * suggestions, and widget titles.
 */
package com.pridelin.WeatherForecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pridelin.WeatherForecast.appWidget.LoadingWidgetDataService;
import com.pridelin.WeatherForecast.appWidget.WeatherWidgetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StandInServer;

/** The city manager as the settings button opens it. */
@RunWith(RobolectricTestRunner.class)
public class CityManagerTest {
	private StandInServer server;
	private WeatherForecastActivity main;
	private Intent managerIntent;
	private CityManagementActivity manager;

	@Before
	public void setUp() throws Exception {
		// The server from Phone.start must exist before launch, whose wait ends on an update time
		// or a toast; tearDown stops it.
		server = Phone.start(new File("stubs/weather.xml"));
		main = MainScreenTest.launch();
		MainScreenTest.page(main).findViewById(R.id.imageButton_setting).performClick();
		// The manager is built from the intent the settings click started, so its result can later
		// be handed back to main through managerIntent.
		managerIntent = shadowOf(main).getNextStartedActivity();
		manager = Robolectric.buildActivity(CityManagementActivity.class, managerIntent).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the search page from the manager, lets choose act on it, and hands its result back. */
	private void search(SearchAction choose) throws Exception {
		manager.findViewById(R.id.button_add_city).performClick();
		Intent searchIntent = shadowOf(manager).getNextStartedActivity();
		// searchIntent is what the add button started; building the page from it and passing it to
		// receiveResult ties the result to that request.
		CitySearchActivity search = Robolectric.buildActivity(CitySearchActivity.class, searchIntent).setup().get();
		choose.on(search);
		// Delivers the search page's result code and intent to the manager, as a finished
		// activity's result would arrive.
		shadowOf(manager).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
	}

	interface SearchAction {
		void on(CitySearchActivity search) throws Exception;
	}

	static List<String> shown(ListView list) {
		List<String> items = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Cursor items give their city column and other items their toString, so lists backed
			// by database rows and lists backed by strings both yield city names.
			items.add(item instanceof Cursor ? ((Cursor) item).getString(((Cursor) item).getColumnIndex("city")) : item.toString());
		}
		return items;
	}

	static void pick(ListView list, int position) {
		// getView builds a fresh row for the click, so a position need not be on screen; the
		// position also serves as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static List<String> storedOrder() {
		// Grouped by city, every city must have six rows, and its indexes must equal its rank, so
		// the order runs 0, 1, 2 with no gap.
		Cursor c = MainScreenTest.db().rawQuery("select city, indexes, count(*) from WeatherForecast group by city order by indexes", null);
		List<String> cities = new ArrayList<String>();
		while (c.moveToNext()) {
			assertEquals(c.getPosition(), c.getInt(1));
			assertEquals(6, c.getInt(2));
			cities.add(c.getString(0));
		}
		return cities;
	}

	private ListView cityList() {
		ListView list = (ListView) manager.findViewById(R.id.listView_city_list);
		// Idling the main looper lets posted list updates run before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	@Test
	public void fahrenheitIsKeptReloadsWidgetsAndIsShownOnReturn() throws Exception {
		int widget = shadowOf(AppWidgetManager.getInstance(manager)).createWidget(WeatherWidgetProvider.class,
				R.layout.weather_widget_provider1);
		// Cleared so that the check below sees only services started by the unit change.
		shadowOf(manager.getApplication()).clearStartedServices();
		manager.findViewById(R.id.textView_F).performClick();
		// The unit is kept under temperature_unit in the WeatherForecast preferences.
		assertEquals("F", manager.getSharedPreferences("WeatherForecast", Context.MODE_PRIVATE).getString("temperature_unit", null));
		// The widget created above keeps the title 北京 after the change.
		assertEquals("北京", WeatherForecastActivity.loadTitlePref(manager, widget));
		assertTrue(shadowOf(manager.getApplication()).getAllStartedServices().stream().anyMatch(service -> service
				.getComponent().getClassName().equals(LoadingWidgetDataService.class.getName())));
		manager.findViewById(R.id.button_finish).performClick();
		shadowOf(main).receiveResult(managerIntent, shadowOf(manager).getResultCode(), null);
		Cursor c = MainScreenTest.db().rawQuery("select temperatureHigh from WeatherForecast where day = 0", null);
		c.moveToFirst();
		// The current temperature shown is today's stored high converted to Fahrenheit; for
		// example, 10 becomes (int)(10*1.8+32) = 50, followed by a degree sign.
		assertEquals((int) (c.getInt(0) * 1.8 + 32) + "°", MainScreenTest.text(MainScreenTest.page(main), R.id.textViewCurrentTemperature));
	}

	@Test
	public void pickingATopOrSuggestedCityAddsItAtTheEndOnceAndCancelChangesNothing() throws Exception {
		// Top city 1 and the first suggestion for 羊 must be 上海 and 广州, appended after 北京 in that
		// order.
		search(s -> pick((ListView) s.findViewById(R.id.listView_autoComplete), 1));
		search(s -> {
			((EditText) s.findViewById(R.id.editText_input)).setText("羊");
			pick((ListView) s.findViewById(R.id.listView_autoComplete), 0);
		});
		assertEquals(Arrays.asList("北京", "上海", "广州"), storedOrder());
		assertEquals(Arrays.asList("北京", "上海", "广州"), shown(cityList()));

		// Picking top city 0, 北京, again must be refused with a toast and leave the order
		// unchanged.
		search(s -> pick((ListView) s.findViewById(R.id.listView_autoComplete), 0));
		assertEquals("不能重复添加同一个城市！", ShadowToast.getTextOfLatestToast());
		// Cancel on the search page adds nothing, and the manager's own result stays RESULT_OK.
		search(s -> s.findViewById(R.id.button_cancel).performClick());
		assertEquals(Arrays.asList("北京", "上海", "广州"), storedOrder());
		assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
	}

	@Test
	public void suggestionsFallBackFromNameToOtherNameToPinyinAndClearShowsTopCities() throws Exception {
		// Built without an intent, the search page starts by listing the top cities.
		CitySearchActivity search = Robolectric.buildActivity(CitySearchActivity.class).setup().get();
		EditText input = (EditText) search.findViewById(R.id.editText_input);
		ListView list = (ListView) search.findViewById(R.id.listView_autoComplete);
		assertEquals(Arrays.asList(search.getResources().getStringArray(R.array.top_citys)), shown(list));
		input.setText("广");
		// A name prefix matches by name, 春城 matches two cities only by their other name, shen
		// matches only by pinyin, and xyz matches nothing.
		assertEquals(Arrays.asList("广州"), shown(list));
		input.setText("春城");
		assertEquals(Arrays.asList("长春", "昆明"), shown(list));
		input.setText("shen");
		assertEquals(Arrays.asList("深圳", "沈阳"), shown(list));
		input.setText("xyz");
		assertEquals(0, list.getAdapter().getCount());
		search.findViewById(R.id.imageView_clear).performClick();
		assertEquals("", input.getText().toString());
		// Clearing the input brings the top cities back, all 12 of them.
		assertEquals(12, shown(list).size());
	}

	private void addTopCities(int... positions) throws Exception {
		for (final int position : positions) {
			// Each position is an index into the top cities, picked on a fresh search page.
			search(s -> pick((ListView) s.findViewById(R.id.listView_autoComplete), position));
		}
	}

	@Test
	public void deletingACityClosesTheGapInTheOrderRetitlesWidgetsAndTheLastCityStays() throws Exception {
		int widget = shadowOf(AppWidgetManager.getInstance(manager)).createWidget(WeatherWidgetProvider.class,
				R.layout.weather_widget_provider1);
		addTopCities(1, 2);
		// Starting from 北京, 上海, 广州, this deletes row 1 (上海), then row 0 (北京), then row 0 again,
		// which is the last city and must be refused.
		for (int position : new int[] { 1, 0, 0 }) {
			View row = cityList().getChildAt(position);
			// button1 reveals the confirm button2, which must be visible before it is clicked.
			row.findViewById(R.id.button1).performClick();
			assertEquals(View.VISIBLE, row.findViewById(R.id.button2).getVisibility());
			row.findViewById(R.id.button2).performClick();
			if (position == 1) {
				assertEquals(Arrays.asList("北京", "广州"), storedOrder());
				assertEquals(Arrays.asList("北京", "广州"), shown(cityList()));
				assertNull(ShadowToast.getLatestToast());
			}
		}
		assertEquals(Arrays.asList("广州"), storedOrder());
		assertEquals("不能删除最后一个城市", ShadowToast.getTextOfLatestToast());
		// After 北京 is deleted, the widget takes the title of the city that is now first.
		assertEquals("广州", WeatherForecastActivity.loadTitlePref(manager, widget));
	}

	/** A finger on the handle of row from, moved onto row to and lifted. */
	private void drag(int from, int to) {
		ListView list = cityList();
		View handle = list.getChildAt(from).findViewById(R.id.icon);
		int[] at = new int[2];
		handle.getLocationInWindow(at);
		float x = at[0] + handle.getWidth() / 2f;
		float y = at[1] + handle.getHeight() / 2f;
		// The target y keeps the finger at the same spot within the handle, shifted by the
		// distance between the two rows' tops.
		float toY = y + list.getChildAt(to).getTop() - list.getChildAt(from).getTop();
		long down = SystemClock.uptimeMillis();
		manager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves of a tenth each, 20 ms apart; the up event comes 20 ms after the last
			// move.
			manager.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 10, 0));
		}
		manager.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x, toY, 0));
	}

	@Test
	public void draggingARowByItsHandleReordersTheCitiesBothWaysAndRetitlesWidgets() throws Exception {
		AppWidgetManager widgets = AppWidgetManager.getInstance(manager);
		int widget = shadowOf(widgets).createWidget(WeatherWidgetProvider.class, R.layout.weather_widget_provider1);
		// Adds 上海, 广州 and 深圳 after 北京.
		addTopCities(1, 2, 3);
		// Moving row 0 to row 2 shifts 上海 and 广州 up and puts 北京 third; the widget now shows 上海.
		drag(0, 2);
		assertEquals(Arrays.asList("上海", "广州", "北京", "深圳"), storedOrder());
		assertEquals(Arrays.asList("上海", "广州", "北京", "深圳"), shown(cityList()));
		assertEquals("上海", WeatherForecastActivity.loadTitlePref(manager, widget));
		// Moving row 3 up to row 1 puts 深圳 second and shifts 广州 and 北京 down.
		drag(3, 1);
		assertEquals(Arrays.asList("上海", "深圳", "广州", "北京"), storedOrder());

		manager.onBackPressed();
		shadowOf(main).receiveResult(managerIntent, shadowOf(manager).getResultCode(), null);
		// Waits until the main screen's update time holds a date; after that its pages must follow
		// the new order.
		Phone.waitFor(() -> MainScreenTest.updateTime(main).contains("-"));
		Workspace pages = (Workspace) main.findViewById(R.id.workspace);
		List<String> shownPages = new ArrayList<String>();
		for (int i = 0; i < pages.getChildCount(); i++) {
			shownPages.add(MainScreenTest.text(pages.getChildAt(i), R.id.textViewCity));
		}
		assertEquals(Arrays.asList("上海", "深圳", "广州", "北京"), shownPages);
	}
}
