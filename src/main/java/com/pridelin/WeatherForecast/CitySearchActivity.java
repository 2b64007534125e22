/*
 * Lets the user pick a city and returns it to the caller as the "city" extra with RESULT_OK, or
 * RESULT_CANCELED if the screen is left another way. With empty input the list shows a fixed array
 * of top cities. Typing swaps in a cursor adapter over the city table, filled by prefix queries.
 * The locate button, or a true "gps" extra at start, asks the network provider for one fix and
 * reverse-geocodes it on a worker thread into the kml field. loadingHandler then writes the
 * resolved place name into the input box, which in turn runs the search.
 */
package com.pridelin.WeatherForecast;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.util.List;

public class CitySearchActivity extends Activity
{
	private Context mContext;
	private Button mGPSButton;
	private EditText mInputEditText;
	private ImageView mClearImageView;
	private Button mCancelButton;
	private ListView mAutoCompleteListView;
	private SimpleCursorAdapter mSuggestAdapter;
	private ArrayAdapter<String> mTopCityAdapter;
	/**
	 * Cursor currently behind mSuggestAdapter; item clicks read the tapped row from it, so it must
	 * stay in step with the adapter.
	 */
	private Cursor cursor;
	/**
	 * Opened on the first non-empty input and kept open for later queries; onDestroy closes it
	 * only if db was set.
	 */
	private DBManager dbm;
	private SQLiteDatabase db;

	/**
	 * Written by the geocoding thread and read by loadingHandler on the UI thread after the
	 * message is posted.
	 */
	private KML kml;
	private LocationManager locationManager;
	/**
	 * Progress dialog for the current locate attempt; loadingHandler and the timeout thread both
	 * cancel it, and its isShowing state tells the timeout thread whether a result already
	 * arrived.
	 */
	private ProgressDialog mLoactionDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;

		setContentView(R.layout.city_search_layout);
		// Order matters: setListener needs the views from findView, and initData may start
		// locating, whose result only triggers a search if the text listener is already installed.
		findView();
		setListener();
		initData();
	}

	private void findView()
	{
		mGPSButton = (Button) findViewById(R.id.button_gps);
		mInputEditText = (EditText) findViewById(R.id.editText_input);
		mClearImageView = (ImageView) findViewById(R.id.imageView_clear);
		mCancelButton = (Button) findViewById(R.id.button_cancel);
		mAutoCompleteListView = (ListView) findViewById(R.id.listView_autoComplete);
	}

	@Override
	public void finish()
	{
		super.finish();
		// The exit animation applies to every finish path, including item picks and cancel.
		this.overridePendingTransition(R.anim.city_manage_translate, R.anim.city_list_out_translate);
	}

	/**
	 * With a null location it only logs, so the dialog stays up until the timeout thread clears
	 * it.
	 */
	private void updateWithNewLocation(Location location)
	{
		String myLocation;
		double lat, lng;
		if (location != null)
		{

			lat = location.getLatitude();
			lng = location.getLongitude();

			myLocation = "Lat:" + lat + " Long:" + lng;

			// Reverse-geocode the position off the UI thread, then notify the handler
			new Thread()
			{
				@Override
				public void run()
				{
					// Coordinates go straight into the query string, e.g. 39.9 and 116.4 give
					// q=39.9,116.4.
					String url = "http://ditu.google.cn/maps/geo?output=xml&q=" + lat + "," + lng;
					KMLSaxXMLParser parser = new KMLSaxXMLParser(url);
					kml = parser.parse();
					// parse returns null on failure, and the handler treats a null kml as a locate
					// failure; the message is sent either way, so the dialog is dismissed.
					loadingHandler.sendEmptyMessage(0);
				}
			}.start();
		}
		else
		{
			myLocation = "No location found";
		}
		Log.i("TAG", "Your Current Position is: " + myLocation);
	}

	private final LocationListener locationListener = new LocationListener()
	{
		public void onLocationChanged(Location location)
		{
			Log.i("TAG", "onLocationChanged");
			updateWithNewLocation(location);
			// Updates were requested with zero time and distance, so removing the listener after
			// the first fix is what makes this a one-shot request.
			locationManager.removeUpdates(locationListener);
		}

		public void onProviderDisabled(String provider)
		{
			Log.i("TAG", "onProviderDisabled");
		}

		public void onProviderEnabled(String provider)
		{
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	};

	/**
	 * Created on the UI thread at field initialisation, so handleMessage runs where views and
	 * Toasts can be touched.
	 */
	private final Handler loadingHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Cancelling first makes the timeout thread's isShowing check fail, so it does not
			// also report a failure.
			mLoactionDialog.cancel();
			if (kml != null)
			{
				// The finer sub-locality name is used only if some row's city and province start
				// with it and the administrative area; otherwise the locality name is used.
				String locality = kml.getDependentLocalityName();
				if(locality!=null)
				{
					// A separate local DBManager is used, leaving the activity's search
					// connection, which may not be open yet, untouched.
					DBManager dbm = new DBManager(mContext);
					dbm.openDatabase();
					SQLiteDatabase db = dbm.getDB();
					Cursor cursor = db.query(DBManager.TABLE_NAME, null, "city like ? and province like ?",
							new String[] { locality + "%",
							kml.getAdministrativeAreaName() + "%" }, null, null, "_id");
					if(cursor.moveToFirst())
					{
						mInputEditText.setText(kml.getDependentLocalityName());
					}else
					{
						locality = kml.getLocalityName();
						if (locality != null)
						{
							mInputEditText.setText(locality);
						}
						else
						{
							Toast.makeText(mContext, R.string.locate_failure, Toast.LENGTH_SHORT).show();
						}
					}
					cursor.close();
					dbm.closeDatabase();
				}else
				{
					locality = kml.getLocalityName();
					if (locality != null)
					{
						mInputEditText.setText(locality);
						// Puts the caret at the end of the inserted name.
						mInputEditText.setSelection(mInputEditText.length());
					}
					else
					{
						Toast.makeText(mContext, R.string.locate_failure, Toast.LENGTH_SHORT).show();
					}
				}
			}
			else
			{
				Toast.makeText(mContext, R.string.locate_failure, Toast.LENGTH_SHORT).show();
			}
		}
	};

	private final Runnable showLocateFailure = new Runnable()
	{
		public void run()
		{
			Toast.makeText(mContext, R.string.locate_failure, Toast.LENGTH_SHORT).show();
		}
	};

	private void setListener()
	{
		// Checks for a network, then for the network provider, then starts one location request
		// behind a progress dialog.
		mGPSButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				if (locationManager == null)
				{
					locationManager = (LocationManager) mContext
						.getSystemService(Context.LOCATION_SERVICE);
				}
				// detect also refreshes NetworkDetector.isWap, which the geocode request reads to
				// pick its route.
				if (NetworkDetector.detect(mContext))
				{
					List<String> locations = locationManager.getAllProviders();
					for (int i = 0; i < locations.size(); i++)
					{
						Log.i("fuck", locations.get(i));
					}
					// With the network provider disabled the user only gets a toast and no request
					// is made.
					if (locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
					{
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F,
								locationListener);
						mLoactionDialog = null;
						mLoactionDialog = new ProgressDialog(mContext);
						mLoactionDialog.setMessage(getResources().getString(R.string.locating));
						mLoactionDialog.setIndeterminate(true);
						// Not cancelable, so the dialog closes only through loadingHandler or the
						// timeout below.
						mLoactionDialog.setCancelable(false);
						mLoactionDialog.show();
						// Give up locating after 20 seconds
						new Thread()
						{
							@Override
							public void run()
							{
								try
								{
									sleep(20 * 1000);
									// If the handler already cancelled the dialog, nothing more
									// happens; the thread still sleeps the full 20 seconds.
									if (mLoactionDialog.isShowing())
									{
										locationManager.removeUpdates(locationListener);
										mLoactionDialog.cancel();
										// The Toast is shown on the UI thread, whose Looper it
										// needs, so this thread ends here.
										runOnUiThread(showLocateFailure);
									}
								} catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
						}.start();
					}
					else
					{
						Toast.makeText(mContext, R.string.newwork_locate_unavailable, Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(mContext, R.string.network_unavailable, Toast.LENGTH_LONG).show();
				}
			}
		});
		mInputEditText.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable arg0)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				Log.i("TAG", "change  " + s.toString());
				// Empty text restores the top-city list; non-empty text runs the queries and shows
				// the suggestions.
				if (s.toString().equals(""))
				{
					Log.i("TAG", "清空");
					mClearImageView.setVisibility(View.GONE);
					// Only the list's adapter is swapped, so the equals check further down knows
					// to switch back.
					mAutoCompleteListView.setAdapter(mTopCityAdapter);
				}
				else
				{
					mClearImageView.setVisibility(View.VISIBLE);
					Log.i("TAG", "非空");
					// Match by city name, then by alternative name, then by pinyin
					if (mSuggestAdapter == null)
					{
						dbm = new DBManager(mContext);
						dbm.openDatabase();
						db = dbm.getDB();
						// Each query matches by prefix: typing "be" becomes the pattern "be%".
						cursor = db.query(DBManager.TABLE_NAME, null, DBManager.COLUMN_ANME_CITY
							+ " like ?", new String[] { s + "%" }, null,
							null,
							"_id");
						startManagingCursor(cursor);

						// A column is tried only when the previous one matched no rows, so the
						// list shows matches from a single column.
						if (cursor.getCount() <= 0)
						{
							cursor = db.query(DBManager.TABLE_NAME, null, DBManager.COLUMN_ANME_CITY1 + " like ?",
								new String[] { s + "%" }, null, null,
								"_id");
						}
						if (cursor.getCount() <= 0)
						{
							cursor.close();
							cursor = db.query(DBManager.TABLE_NAME, null, DBManager.COLUMN_ANME_PINYIN + " like ?",
								new String[] { s + "%" }, null, null,
								"_id");
						}
						// Each row fills the two text views from city and province;
						// SimpleCursorAdapter also needs the _id column, which the queries sort
						// by.
						mSuggestAdapter = new SimpleCursorAdapter(mContext, R.layout.auto_complete_list_item, cursor,
								new String[] { DBManager.COLUMN_ANME_CITY, DBManager.COLUMN_ANME_PROVINCE }, new int[] {
										R.id.textViewCity, R.id.textViewProvince });
						mAutoCompleteListView.setAdapter(mSuggestAdapter);
					}
					else
					{
						cursor = db.query(DBManager.TABLE_NAME, null, DBManager.COLUMN_ANME_CITY
							+ " like ?", new String[] { s + "%" }, null,
							null,
							"_id");
						if (cursor.getCount() <= 0)
						{
							cursor.close();
							cursor = db.query(DBManager.TABLE_NAME, null, DBManager.COLUMN_ANME_CITY1 + " like ?",
								new String[] { s + "%" }, null, null,
								"_id");
						}
						if (cursor.getCount() <= 0)
						{
							cursor.close();
							cursor = db.query(DBManager.TABLE_NAME, null, DBManager.COLUMN_ANME_PINYIN + " like ?",
								new String[] { s + "%" }, null, null,
								"_id");
						}
						// changeCursor swaps the data and closes the previous cursor, keeping the
						// cursor field and adapter in step.
						mSuggestAdapter.changeCursor(cursor);
						// If the text was empty before, the top-city list is showing and the
						// suggestion adapter is put back.
						if (mAutoCompleteListView.getAdapter().equals(mTopCityAdapter))
						{
							mAutoCompleteListView.setAdapter(mSuggestAdapter);
						}
					}
				}

			}
		});
		mClearImageView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				// Setting empty text fires onTextChanged, which hides this icon and restores the
				// top-city list.
				mInputEditText.setText("");
			}
		});
		mCancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				finish();
			}
		});
		mAutoCompleteListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent();
				// Which adapter is shown is inferred from whether the input is empty, matching the
				// switch in onTextChanged.
				if (mInputEditText.getText().toString().equals(""))
				{
					intent.putExtra("city", mTopCityAdapter.getItem(position));
					setResult(RESULT_OK, intent);
					finish();
				}
				else
				{
					// List position equals cursor position, so the tapped row's city name is read
					// from the shared cursor field.
					cursor.moveToPosition(position);
					intent.putExtra("city",
						cursor.getString(cursor.getColumnIndex(DBManager.COLUMN_ANME_CITY)));
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	private void initData()
	{
		// Set first so that leaving without a pick reports a cancel.
		setResult(RESULT_CANCELED);
		mTopCityAdapter = new ArrayAdapter<String>(mContext, R.layout.auto_complete_list_item, R.id.textViewCity,
			getResources().getStringArray(R.array.top_citys));
		mAutoCompleteListView.setAdapter(mTopCityAdapter);
		mAutoCompleteListView.setCacheColorHint(Color.TRANSPARENT);

		// A true "gps" extra starts locating at once, with the same steps as the locate button.
		if (getIntent().getBooleanExtra("gps", false))
		{

			if (locationManager == null)
			{
				locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			}
			if (NetworkDetector.detect(mContext))
			{
				List<String> locations = locationManager.getAllProviders();
				for (int i = 0; i < locations.size(); i++)
				{
					Log.i("fuck", locations.get(i));
				}
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				{
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, locationListener);
					mLoactionDialog = null;
					mLoactionDialog = new ProgressDialog(mContext);
					mLoactionDialog.setMessage(getResources().getString(R.string.locating));
					mLoactionDialog.setIndeterminate(true);
					mLoactionDialog.setCancelable(false);
					mLoactionDialog.show();
					// Give up locating after 20 seconds
					new Thread()
					{
						@Override
						public void run()
						{
							try
							{
								sleep(20 * 1000);
								if (mLoactionDialog.isShowing())
								{
									locationManager.removeUpdates(locationListener);
									mLoactionDialog.cancel();
									runOnUiThread(showLocateFailure);
								}
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}.start();
				}
				else
				{
					Toast.makeText(mContext, R.string.newwork_locate_unavailable, Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				Toast.makeText(mContext, R.string.network_unavailable, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Cursor and database exist only once something was typed, hence the null checks.
		if (cursor != null)
		{
			cursor.close();
		}
		if (db != null)
		{
			dbm.closeDatabase();
		}

		super.onDestroy();
	}

}
