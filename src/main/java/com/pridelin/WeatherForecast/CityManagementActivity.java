/*
 * Lists the cities stored in the WeatherForecast table in their saved order and lets the user add,
 * delete and drag-reorder them and switch the temperature unit kept in SharedPreferences. The
 * writable database `db` is opened once in initData and closed in onDestroy. After every change
 * the shared cursor `c` is re-queried (one row per city, sorted by indexes), and the adapter reads
 * straight from it. `openId` records which row currently shows its delete button. Each change sets
 * RESULT_OK so the caller can reload, and the home-screen widgets are refreshed when the top city
 * or the unit changes.
 */
package com.pridelin.WeatherForecast;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelin.WeatherForecast.ListViewInterceptor.DropListener;
import com.pridelin.WeatherForecast.appWidget.LoadingWidgetDataService;
import com.pridelin.WeatherForecast.appWidget.WeatherWidgetProvider;

public class CityManagementActivity extends Activity {
	private Button mAddCityButton;
	private ListViewInterceptor mCityListView;
	private AddCityListAdapter mAddCityListAdapter;
	private Context mContext;
	/**
	 * Opened in initData and shared by the adapter, the drop listener and onActivityResult.
	 */
	private SQLiteDatabase db;
	/**
	 * Grouped by city so each city appears once, ordered by indexes; its row position therefore
	 * equals the city's indexes value.
	 */
	private Cursor c;
	private Button mFinishButton;
	private String mUnit;
	private TextView mFTextView;
	private TextView mCTextView;
	private boolean mShowAnim = false;
	/**
	 * List position of the row whose delete button is showing, or -1 when no row is open.
	 */
	private int openId = -1;
	private RelativeLayout mGPSAdd;
	/**
	 * Number of distinct cities, used as the indexes value for a newly added city so it lands at
	 * the end; with cities at 0..2 the next one gets 3.
	 */
	private int mCountOfCity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Stays RESULT_CANCELED unless an add, delete, reorder or unit change flips it to
		// RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
		setContentView(R.layout.city_management_layout);
		findView();
		setListener();
		// Must follow findView, because it attaches the adapter to the list and styles the unit
		// views.
		initData();
		mShowAnim = true;
	}

	private void findView() {
		mAddCityButton = (Button) findViewById(R.id.button_add_city);
		mCityListView = (ListViewInterceptor) findViewById(R.id.listView_city_list);
		mFinishButton = (Button) findViewById(R.id.button_finish);
		mFTextView = (TextView) findViewById(R.id.textView_F);
		mCTextView = (TextView) findViewById(R.id.textView_C);
		mGPSAdd = (RelativeLayout) findViewById(R.id.gps);
	}

	private void setListener() {
		mAddCityButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code 0; the chosen city comes back through onActivityResult.
				startActivityForResult(new Intent(mContext,
						CitySearchActivity.class), 0);
				overridePendingTransition(R.anim.city_list_in_translate,
						R.anim.city_manage_translate);
			}
		});

		mFinishButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		mFTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mFTextView.setBackgroundResource(R.drawable.f_btn);
				mFTextView.setTextColor(Color.WHITE);
				mFTextView.setShadowLayer(1, 0, -1, Color.BLACK);
				mCTextView.setBackgroundResource(R.drawable.c_btn_unclick);
				mCTextView.setTextColor(Color.BLACK);
				mCTextView.setShadowLayer(1, 0, 1, Color.WHITE);
				// The unit is written even when unchanged, but widgets refresh only on a real
				// switch.
				SharedPreferences sp = mContext.getSharedPreferences(
						"WeatherForecast", Context.MODE_PRIVATE);
				sp.edit().putString("temperature_unit", "F").commit();
				// mUnit is loaded in initData, defaulting to "C" when no preference exists.
				if (mUnit.equals("C")) {
					mUnit = "F";
					updateWidget();
					setResult(RESULT_OK);
				}
			}
		});
		mCTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mFTextView.setBackgroundResource(R.drawable.f_btn_unclick);
				mFTextView.setTextColor(Color.BLACK);
				mFTextView.setShadowLayer(1, 0, 1, Color.WHITE);
				mCTextView.setBackgroundResource(R.drawable.c_btn);
				mCTextView.setTextColor(Color.WHITE);
				mCTextView.setShadowLayer(1, 0, -1, Color.BLACK);
				SharedPreferences sp = mContext.getSharedPreferences(
						"WeatherForecast", Context.MODE_PRIVATE);
				sp.edit().putString("temperature_unit", "C").commit();
				if (mUnit.equals("F")) {
					mUnit = "C";
					updateWidget();
					setResult(RESULT_OK);
				}
			}
		});
		mGPSAdd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CitySearchActivity.class);
				// Same search screen as the add button, with the gps flag set.
				intent.putExtra("gps", true);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.city_list_in_translate,
						R.anim.city_manage_translate);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	private void goBack() {
		finish();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	/**
	 * Reads the field cursor `c` directly, so every replacement of `c` must be followed by
	 * notifyDataSetChanged.
	 */
	private class AddCityListAdapter extends BaseAdapter {

		public AddCityListAdapter() {

		}

		@Override
		public int getCount() {
			return c.getCount();
		}

		@Override
		public Object getItem(int position) {
			c.moveToPosition(position);
			return c.getString(c.getColumnIndex("city"));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			// A fresh row is inflated on every call, so per-row state such as the open delete
			// button has to be reapplied here each time.
			final RelativeLayout ll = (RelativeLayout) getLayoutInflater()
					.inflate(R.layout.city_item_layout, null);
			// The first row hides the layout's first child view.
			if (position == 0) {
				ll.getChildAt(0).setVisibility(ImageView.INVISIBLE);
			}
			c.moveToPosition(position);
			TextView city = (TextView) ll.findViewById(R.id.textView1);
			city.setText(c.getString(c
					.getColumnIndex("city")));
			final ImageView dragImageView = (ImageView) ll
					.findViewById(R.id.icon);
			final Button openButton = (Button) ll.findViewById(R.id.button1);
			final Button deleteButton = (Button) ll.findViewById(R.id.button2);
			// Redraws the open row in its opened state; fillAfter keeps the rotated end frame
			// instead of snapping back.
			if (openId == position) {
				Animation anim = AnimationUtils.loadAnimation(mContext,
						R.anim.show_delete_rotate);
				anim.setFillAfter(true);
				openButton.startAnimation(anim);
				deleteButton.setVisibility(View.VISIBLE);
				dragImageView.setVisibility(View.GONE);
			}

			deleteButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Counts every stored row across all cities, not distinct cities.
					Cursor cChildren = db.query("WeatherForecast", null,
							null, null, null, null, null);
					// Each city takes six rows, so more than six rows means more than one city
					if (cChildren.getCount() > WeatherForecastActivity.DAYS) {
						// Marks the city's rows with -1, shifts every later city down one, then
						// deletes the -1 rows; with cities 0..3 and position 1: 1 becomes -1, 2
						// becomes 1, 3 becomes 2.
						db.execSQL("update WeatherForecast set indexes = -1 where indexes = "
								+ position);
						// getCount still reads the old cursor here, so the loop covers every city
						// after the deleted one.
						for (int i = position + 1; i < getCount(); i++) {
							db.execSQL("update WeatherForecast set indexes = indexes - 1 where indexes = "
									+ i);
						}
						db.delete("WeatherForecast", "indexes = -1", null);
						if (c != null) {
							c.close();
						}
						c = db.query(
								"WeatherForecast",
								new String[] { "indexes", "city" },
								null,
								null,
								"city",
								null,
								"indexes");
						// The cursor was replaced above, so the list must be told to rebind.
						mAddCityListAdapter.notifyDataSetChanged();
						openId = -1;
						setResult(RESULT_OK);	
						// Keeps the next added city's indexes value contiguous with the remaining
						// ones.
						mCountOfCity--;
						// The widgets show the first city, so refresh them when it is deleted
						if (position == 0) {
							updateWidget();
						}
					} else {
						Toast.makeText(mContext, "不能删除最后一个城市", Toast.LENGTH_SHORT).show();
					}
					cChildren.close();
				}

			});

			openButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// At most one row is open; a tap while another row is open closes that row
					// rather than opening this one.
					if (openId < 0) {
						Animation anim = AnimationUtils.loadAnimation(mContext,
								R.anim.show_delete_rotate);
						anim.setFillAfter(true);
						openButton.startAnimation(anim);
						deleteButton.startAnimation(AnimationUtils
								.loadAnimation(mContext,
										R.anim.show_delete_translate));
						deleteButton.setVisibility(View.VISIBLE);
						dragImageView.setVisibility(View.GONE);
						openId = position;
						Log.e("TAG", "Opend openId = " + openId + " first = "
								+ ((ListView) parent).getFirstVisiblePosition()
								+ " last = "
								+ ((ListView) parent).getLastVisiblePosition()
								+ " count = " + parent.getChildCount());
					} else {
						// Converts the open row's list position into a child index among the
						// visible rows; openId 5 with first visible 3 gives child 2.
						int id = openId
								- ((ListView) parent)
										.getFirstVisiblePosition();
						Log.e("TAG", "Closed openId = " + openId + " first = "
								+ ((ListView) parent).getFirstVisiblePosition()
								+ " last = "
								+ ((ListView) parent).getLastVisiblePosition()
								+ " count = " + parent.getChildCount());

						// The open row is scrolled out of view: open this row instead
						if (openId < ((ListView) parent)
								.getFirstVisiblePosition()
								|| openId > ((ListView) parent)
										.getLastVisiblePosition()) {
							Animation anim = AnimationUtils.loadAnimation(
									mContext, R.anim.show_delete_rotate);
							anim.setFillAfter(true);
							openButton.startAnimation(anim);
							deleteButton.startAnimation(AnimationUtils
									.loadAnimation(mContext,
											R.anim.show_delete_translate));
							deleteButton.setVisibility(View.VISIBLE);
							dragImageView.setVisibility(View.GONE);
							openId = position;

						} else {
							// Closes the open row through its current child view, even when that
							// row is this one; the tapped row stays closed until tapped again.
							parent.getChildAt(id)
									.findViewById(R.id.button1)
									.startAnimation(
											AnimationUtils.loadAnimation(
													mContext,
													R.anim.hide_delete_rotate));
							parent.getChildAt(id)
									.findViewById(R.id.button2)
									.startAnimation(
											AnimationUtils.loadAnimation(
													mContext,
													R.anim.hide_delete_translate));
							parent.getChildAt(id).findViewById(R.id.button2)
									.setVisibility(View.GONE);
							parent.getChildAt(id).findViewById(R.id.icon)
									.setVisibility(View.VISIBLE);
							openId = -1;
						}

					}
				}

			});
			return ll;
		}

	}

	/**
	 * Opens its own helper and database, takes the top city by indexes, and for each widget stores
	 * it as the title, redraws the widget and starts the loading service. Any exception ends the
	 * refresh silently, and the finally block closes the cursor and database in both cases.
	 */
	private void updateWidget() {
		DatabaseHelper mOpenHelper = new DatabaseHelper(mContext);
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = mOpenHelper.getReadableDatabase();
			cursor = database.query(
					"WeatherForecast",
					new String[] { "indexes", "city" },
					null,
					null,
					"city",
					null,
					"indexes");
			if (cursor != null) {
				AppWidgetManager gm = AppWidgetManager.getInstance(mContext);
				int[] appWidgetIds = gm.getAppWidgetIds(new ComponentName(
						mContext, WeatherWidgetProvider.class));
				final int N = appWidgetIds.length;
				// The first row has the lowest indexes value, which is the city shown at the top
				// of the list.
				cursor.moveToFirst();
				String cityName = cursor.getString(cursor
						.getColumnIndex("city"));
				// When no widgets exist, N is 0 and the loop does nothing.
				for (int i = 0; i < N; i++) {
					WeatherForecastActivity.saveTitlePref(mContext,
							appWidgetIds[i], cityName);
					WeatherWidgetProvider.updateWidgetDate(mContext, gm,
							appWidgetIds[i], cityName);
					Intent LoadingDataintent = new Intent(mContext,
							LoadingWidgetDataService.class);
					LoadingDataintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
							appWidgetIds[i]);
					mContext.startService(LoadingDataintent);
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (database != null) {
				database.close();
			}
		}
	}

	private void initData() {

		DatabaseHelper mOpenHelper = new DatabaseHelper(mContext);
		db = mOpenHelper.getWritableDatabase();

		if (c != null) {
			c.close();
		}
		c = db.query(
				"WeatherForecast",
				new String[] { "indexes", "city" },
				null,
				null,
				"city",
				null,
				"indexes");
		mCountOfCity = c.getCount();
		mAddCityListAdapter = new AddCityListAdapter();
		mCityListView.setAdapter(mAddCityListAdapter);
		mCityListView.setDropListener(new DropListener() {

			@Override
			public void drop(int from, int to) {
				Log.i("fuck", "from = " + from + " to = " + to);
				// Park the dragged city at -1, shift the cities in between, then move it to its target index
				if (from < to) {
					db.execSQL("update WeatherForecast set indexes = -1 where indexes = "
							+ from);
					for (int i = from + 1; i <= to; i++) {
						db.execSQL("update WeatherForecast set indexes = indexes - 1 where indexes = "
								+ i);
					}
					db.execSQL("update WeatherForecast set indexes = " + to
							+ " where indexes = -1");

				} else if (from > to) {
					db.execSQL("update WeatherForecast set indexes = -1 where indexes = "
							+ from);
					for (int i = from - 1; i >= to; i--) {
						db.execSQL("update WeatherForecast set indexes = indexes + 1 where indexes = "
								+ i);
					}
					db.execSQL("update WeatherForecast set indexes = " + to
							+ " where indexes = -1");
				}
				if (c != null) {
					c.close();
				}
				// Re-queried before the widget step, because that step reads the new top city from
				// `c`.
				c = db.query(
						"WeatherForecast",
						new String[] { "indexes", "city" },
						null,
						null,
						"city",
						null,
						"indexes");
				// The widgets show the first city, so refresh them when it changes
				if (from == 0 || to == 0) {
					if (c != null) {
						AppWidgetManager gm = AppWidgetManager
								.getInstance(mContext);
						int[] appWidgetIds = gm.getAppWidgetIds(new ComponentName(
								mContext, WeatherWidgetProvider.class));
						final int N = appWidgetIds.length;
						c.moveToFirst();
						String cityName = c.getString(c
								.getColumnIndex("city"));
						for (int i = 0; i < N; i++) {
							WeatherForecastActivity.saveTitlePref(mContext,
									appWidgetIds[i], cityName);
							WeatherWidgetProvider.updateWidgetDate(mContext, gm,
									appWidgetIds[i], cityName);
							Intent LoadingDataintent = new Intent(mContext,
									LoadingWidgetDataService.class);
							LoadingDataintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
									appWidgetIds[i]);
							mContext.startService(LoadingDataintent);
						}
	
					}

				}
				// Row views are rebuilt after the reorder, so any open delete state is cleared.
				openId = -1;
				mAddCityListAdapter.notifyDataSetChanged();
				setResult(RESULT_OK);
			}
		});
		SharedPreferences sp = mContext.getSharedPreferences("WeatherForecast",
				Context.MODE_PRIVATE);
		// Both the unit buttons and the listeners' change checks depend on this value; a value
		// other than "C" or "F" leaves the buttons unstyled.
		mUnit = sp.getString("temperature_unit", "C");
		if (mUnit.equals("C")) {
			mFTextView.setBackgroundResource(R.drawable.f_btn_unclick);
			mFTextView.setTextColor(Color.BLACK);
			mFTextView.setShadowLayer(1, 0, 1, Color.WHITE);
			mCTextView.setBackgroundResource(R.drawable.c_btn);
			mCTextView.setTextColor(Color.WHITE);
			mCTextView.setShadowLayer(1, 0, -1, Color.BLACK);
		} else if (mUnit.equals("F")) {
			mFTextView.setBackgroundResource(R.drawable.f_btn);
			mFTextView.setTextColor(Color.WHITE);
			mFTextView.setShadowLayer(1, 0, -1, Color.BLACK);
			mCTextView.setBackgroundResource(R.drawable.c_btn_unclick);
			mCTextView.setTextColor(Color.BLACK);
			mCTextView.setShadowLayer(1, 0, 1, Color.WHITE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Set by CitySearchActivity; a null extra means nothing is added.
			String city = data.getStringExtra("city");
			if (city != null) {
				Cursor cursor = db.query("WeatherForecast", null,
						"city = ?",
						new String[] { city }, null, null, null);
				if (cursor != null) {
					// A city that already has rows is not inserted again; the user sees a toast
					// instead.
					if (cursor.getCount() <= 0) {
						// One row per forecast day for the new city
						for (int i = 0; i < WeatherForecastActivity.DAYS; i++) {
							ContentValues initialValues = new ContentValues();
							initialValues.put("city", city);
							initialValues.put("day", i);
							initialValues.put("updateTime",
									0);
							initialValues.put("indexes",
									mCountOfCity);
							db.insert("WeatherForecast", null,
									initialValues);
						}
						if (c != null) {
							c.close();
						}
						c = db.query(
								"WeatherForecast",
								new String[] { "indexes", "city" },
								null,
								null,
								"city",
								null,
								"indexes");
						mAddCityListAdapter.notifyDataSetChanged();
						setResult(RESULT_OK);
						// Incremented only after a successful insert path, so the next city gets
						// the following index.
						mCountOfCity++;
					} else {
						Toast.makeText(mContext, "不能重复添加同一个城市！",
								Toast.LENGTH_LONG).show();
					}
					cursor.close();
				} else {
					Toast.makeText(mContext, "添加城市失败", Toast.LENGTH_LONG).show();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// The cursor is closed before the database it was queried from.
		if (c != null) {
			c.close();
		}
		if (db != null) {
			db.close();
		}
		super.onDestroy();
	}
}
