/*
 * Shows one swipeable screen of six-day weather forecasts per stored city, and also serves as the
 * home-screen widget's city picker. Startup runs in this order: mark stored forecasts stale after
 * an app upgrade, build one screen per city, wire the buttons, then check for a newer release,
 * whose handler starts the first weather load. Each load either draws the SQLite rows for a screen
 * or fetches them on a background thread. The fetched result comes back through mLoadingHandler,
 * which saves the rows and fills that screen. The static helpers keep per-widget keys in shared
 * preferences.
 */
package com.pridelin.WeatherForecast;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.pridelin.WeatherForecast.appWidget.LoadingWidgetDataService;
import com.pridelin.WeatherForecast.appWidget.MyDate;
import com.pridelin.WeatherForecast.appWidget.WeatherWidgetProvider;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeatherForecastActivity extends Activity {
	/**
	 * Extra key carrying a widget id; the code in this class reads
	 * AppWidgetManager.EXTRA_APPWIDGET_ID directly instead.
	 */
	public static final String WIDGET_ID = "appWidgetId";
	private Weather mWeather;
	private Context mContext;
	/**
	 * Preferences file for per-widget values; each key is one of the prefixes below followed by
	 * the widget id.
	 */
	public static final String PREFS_NAME = "com.android.pridelin.WeatherForecast";
	
	public static final String CITY_PREFIX_KEY = "city_";
	public static final String TEXT1_PREFIX_KEY = "text1_";
	public static final String TEXT2_PREFIX_KEY = "text2_";	
	public static final String ICON_PREFIX_KEY = "icon_";
	public static final String UPDATE_TIME_PREFIX_KEY = "updateTime_";
	/**
	 * Hours counted as night: from 19:00 through 05:59, since the checks use hour >= 19 or hour <=
	 * 5.
	 */
	private final int NIGHT_TIME_START = 19;
	private final int NIGHT_TIME_END = 5;
	/**
	 * Age in hours after which stored forecasts are fetched again; compared against a truncated
	 * hour count in updateWeather.
	 */
	public static final int WEATHER_UPDATE_INTERVAL = 4;
	/**
	 * Forecast rows kept per city; screen i's rows start at cursor position i * DAYS.
	 */
	public static final int DAYS = 6;
	
	/**
	 * Set by updateWeather and read later by mLoadingHandler when a fetch returns, so it must be
	 * set before loadResult is called.
	 */
	private int mWeatherUpdateType = 0;	// 0 = update, 1 = insert	
	private Version version;
	
	private String mUnit;
	private Typeface typeFace;
	
	/**
	 * Last screen whose weather was loaded; starts at -1 and is reset to 0 by initData, so swiping
	 * to a new screen triggers one load.
	 */
	private int mPreviousScreen = -1;
	private int mScreenCount = 0;
	private LinearLayout mScreenIdicatorLinearLayout;
	private Workspace mWorkspace;
	private SQLiteDatabase db;
	private Cursor c;

	/**
	 * One flag per screen, true while a fetch for that screen is running, so repeated triggers do
	 * not start a second fetch.
	 */
	private boolean[] mLoadingFlag;

	
	private static final String VERSION_URL = "http://qq.ip138.com/weather.xml"; // url of version file
	private boolean mShowAnim = false;
	
	/**
	 * Runs on the main thread after the version file has been parsed in updateVersion; every
	 * branch ends by loading weather for screen 0 or by leaving the activity.
	 */
	private final Handler updateVersionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final boolean update;
			
			// A null version (nothing parsed) skips the check and goes straight to loading
			// weather.
			if (version != null) {
				String nowVersionName = "1.0";
				try {
					 nowVersionName = getPackageManager().getPackageInfo("com.pridelin.WeatherForecast", 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// Plain string comparison of version names, so "1.2" against an installed "1.1"
				// gives a positive result and shows the dialog.
				if (version.getVersionName().compareTo(nowVersionName) > 0) {
					update = version.getUpdate();
					final String tips = update ? "必须更新到最新版本才能继续使用！" : "检测到新版本，是否现在更新？";
					
					DialogInterface.OnClickListener ocl1 = new DialogInterface.OnClickListener() { 
		  	        	  
		  	        	@Override 
		  	        		public void onClick(DialogInterface dialog, int whichButton) {
		  	        			// For a forced update, cancelling closes the activity; otherwise
		  	        			// the dialog is dismissed and the normal weather load continues.
		  	        			if (update)
		  	        				finish();
		  	        			else {
		  	        				dialog.cancel();
		  	        				updateWeather(0, 0);
		  	        			}
		  	        		}
		  	        };
		  	        
		  	        DialogInterface.OnClickListener ocl2 = new DialogInterface.OnClickListener() { 
			  	        	  
	  	        		@Override 
	  	        			public void onClick(DialogInterface dialog, int whichButton) {	  	        				
	  	        			// Opens the release's package URL in a viewing app and closes this
	  	        			// activity whether or not the update is forced.
	  	        			Uri uri = Uri.parse(version.getAPKUrl());
	  	        			Intent it = new Intent(Intent.ACTION_VIEW, uri);
	  	        			startActivity(it);
	  	        			finish();
	  	        		}
	  	        	};
		  	        
					new AlertDialog.Builder(mContext).setIcon(R.drawable.icon).setTitle(tips).setNegativeButton(R.string.cancel, ocl1).setNeutralButton(R.string.update, ocl2).create().show();
				}
				else 
					updateWeather(0, 0);
			}
			else 
	        	updateWeather(0, 0);
		}
		
	};
	
	/**
	 * Posted to by checkedOldVersion when a package with the older package name is installed;
	 * offers to open the system uninstall screen for that package.
	 */
	private Handler checkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() { 
	  	        	  
	  	        @Override 
	  	        	public void onClick(DialogInterface dialog, int whichButton) {
	  	        		dialog.cancel();
	  	        	}
	  	        };
	  	        
	  	        DialogInterface.OnClickListener ocl1 = new DialogInterface.OnClickListener() { 
		  	        	  
		  	       @Override 
		  	        	public void onClick(DialogInterface dialog, int whichButton) {
		  	        		
		  	        		dialog.cancel();
		  	        		Uri packageURI = Uri.parse("package:com.android.pridelin.WeatherForecast");  
			                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);  
			                startActivity(uninstallIntent);  
		  	        	}
		  	        };
		  	        
	        new AlertDialog.Builder(mContext).setIcon(R.drawable.icon).setTitle("检测到旧版本，是否卸载旧版本？").setNegativeButton("关闭", ocl).setNeutralButton("卸载", ocl1).create().show();
        }
    };   
	
	/**
	 * Receives a fetch result: msg.what is the screen index captured in loadResult and msg.obj is
	 * the parsed Weather, or null on failure.
	 */
	private final Handler mLoadingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {			
			// mLoadingFlag is rebuilt by initData when the city list changes, so an index from an
			// older, larger list is dropped here.
			if (msg.what >= mLoadingFlag.length) // its page was removed while it loaded
				return;
			mLoadingFlag[msg.what] = false;
			mWeather = (Weather) msg.obj;
			// On failure the loading text on the currently shown screen is cleared and nothing is
			// saved.
			if (mWeather == null || isDestroyed()) {
				Toast.makeText(mContext, R.string.connection_timeout, Toast.LENGTH_LONG).show();				
				ViewGroup screen = (ViewGroup)mWorkspace.getChildAt(mWorkspace.getCurrentScreen());
				((TextView)screen.findViewById(R.id.textViewUpdateTime)).setText("");
				return;
			}
			else if (mWeather.getCountOfForecastList() > 0) {
				ViewGroup screen = (ViewGroup)mWorkspace.getChildAt(msg.what);
				ViewGroup tl = (ViewGroup)screen.findViewById(R.id.tableLayout1);
				Calendar c = Calendar.getInstance();
				((TextView)screen.findViewById(R.id.textViewUpdateTime)).setText(String.format(getString(R.string.update_time), c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) / 10 + c.get(Calendar.MINUTE) % 10));
				
				long updateTime = c.getTimeInMillis();
								
				// Fills table row 2*index+1 for each day, so day 0 uses child 1 and day 5 uses
				// child 11; each row has date, icon, high and low at children 0 to 3.
				for (int index = 0; index < DAYS; index++) {
					String city = mWeather.getCity();
					String weather = mWeather.getForecast(index).get("weather");
					String date = mWeather.getForecast(index).get("date");
					// Uses the first element of the icon ids returned for the forecast's image
					// code.
					int weatherIcon = Weather.getWeatherIconID1(mWeather.getForecast(index).get("img"))[0];

					//Save forecast data
					ContentValues values = new ContentValues();
					values.put("city", city);
					values.put("weather", weather);
					values.put("weatherIcon", weatherIcon);
					
					// Element 0 is the high and element 1 the low, in Celsius; these are stored
					// before any unit conversion, so the database always keeps Celsius.
					int[] temperature = Weather.getTemperature(mWeather.getForecast(index).get("temperature"));
					values.put("temperatureHigh", temperature[0]);
					values.put("temperatureLow", temperature[1]);
					values.put("wind", mWeather.getForecast(index).get("wind"));
					values.put("date", date);
					values.put("day", index);
					values.put("updateTime", updateTime);
					// Insert mode appends six new rows at indexes 0; update mode rewrites the
					// existing row matched by city and day number.
					if (mWeatherUpdateType == 1) {
						values.put("indexes", 0);
						db.insert("WeatherForecast", null, values);
                    }
                    else if (mWeatherUpdateType == 0) 
                    	db.update("WeatherForecast", values, "city = ? and day = ?", new String[] {city, String.valueOf(index)});
					
                    // Display-only conversion, truncated toward zero: 25 becomes 77 and -3 becomes
                    // 26.6, shown as 26.
                    if (mUnit.equals("F")) {
                		temperature[0] = (int) (temperature[0] * 1.8 + 32);
                		temperature[1] = (int) (temperature[1] * 1.8 + 32);
                	}
                    if (index == 0) {                    
	                    ((TextView)screen.findViewById(R.id.textViewCity)).setText(city);
	                    ((TextView)screen.findViewById(R.id.textViewTemperatureHighToLow)).setText(String.format(getString(R.string.temperature), temperature[0], temperature[1]));	                    
	                    ((TextView)screen.findViewById(R.id.textViewCurrentTemperature)).setText(temperature[0] + "°");
	                    
	                    // The large icon is chosen from the small one, then swapped at night for
	                    // the first day only.
	                    int bigWeatherIcon = Weather.getWeatherBigIconId(weatherIcon);
						// night time just apply to day weather(index == 0)
						int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
						if ((hour >= NIGHT_TIME_START || hour <= NIGHT_TIME_END)) { // night time
							// show moon
						    Calendar today = Calendar.getInstance();
						    MyDate mydate = new MyDate();
						    // Calendar.MONTH is zero-based, hence the + 1; the resulting lunar day
						    // picks the moon phase icon.
						    mydate.computeNongLi(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));  
						    int nongliDay = mydate.getNongLiDay();
						    // At night, partly cloudy becomes the cloud variant with a visible
						    // moon overlay, rain with sun becomes plain rain, sun becomes the moon
						    // itself, and any other icon stays as it is.
						    switch (bigWeatherIcon) {
							    case R.drawable.partlycloudy:
							    	bigWeatherIcon = R.drawable.partlycomboclouds;
							    	ImageView imageViewMoon = (ImageView)screen.findViewById(R.id.imageViewMoonIcon);
							    	imageViewMoon.setVisibility(View.VISIBLE);
							    	imageViewMoon.setImageResource(Weather.getMoonIconId(nongliDay));
							    	break;
							    	
							    case R.drawable.rain_sun:
							    	bigWeatherIcon = R.drawable.rain;
							    	break;
							    	
							    case R.drawable.sun:
							    	bigWeatherIcon = Weather.getMoonIconId(nongliDay);
							    	break;
						    }						    
						}
						((ImageView)screen.findViewById(R.id.imageViewCurrentWeatherIcon)).setImageResource(bigWeatherIcon);
                    }
                    ((TextView)(((ViewGroup)tl.getChildAt(2 * index + 1)).getChildAt(0))).setText(date.substring(date.indexOf(" ") + 1));
                    ((TextView)(((ViewGroup)tl.getChildAt(2 * index + 1)).getChildAt(2))).setText(temperature[0] + "°");	 
                    ((TextView)(((ViewGroup)tl.getChildAt(2 * index + 1)).getChildAt(3))).setText(temperature[1] + "°");	
                    ((ImageView)(((ViewGroup)tl.getChildAt(2 * index + 1)).getChildAt(1))).setImageResource(weatherIcon);
				}
			} 
		}
	};
	/**
	 * Called by the workspace when the visible screen changes; the dots are always redrawn, but
	 * weather is loaded only when the screen index actually differs from the last one.
	 */
	private Handler mScreenIndicatorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateScreenIndicator();
			int currentScreen = mWorkspace.getCurrentScreen();
			if (mPreviousScreen != currentScreen) {
				updateWeather(currentScreen, 0);
				mPreviousScreen = currentScreen;
			}
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         mContext = this;
         
         // Uses a 32-bit window format, set before the content view is attached.
         getWindow().setFormat(PixelFormat.RGBA_8888);
 		
         int layoutInt = R.layout.workspace_layout;
         Log.i("TAG", getWindowManager().getDefaultDisplay().getWidth() + " 高" + getWindowManager().getDefaultDisplay().getHeight());
         // Screens shorter than 480 pixels get the compact layout; initData applies the same test
         // to each city screen.
         if(getWindowManager().getDefaultDisplay().getHeight() < 480){
        	 layoutInt = R.layout.workspace_layout_ldpi;
        	 
         }
         setContentView(layoutInt);

         findView();

 		 
         PackageManager pm = getPackageManager();
 		int version = 0;
 		try {
 			// Version code stays 0 if the lookup fails, which never exceeds the stored value, so
 			// no rows are reset in that case.
 			version = pm.getPackageInfo("com.pridelin.WeatherForecast", 0).versionCode;
 		} catch (PackageManager.NameNotFoundException e) {
 			e.printStackTrace();
 		}
 		// after an upgrade, mark the stored forecasts as outdated
 		SharedPreferences sp =   mContext.getSharedPreferences ("WeatherForecast", Activity.MODE_PRIVATE); 
 		// On the first start after an upgrade, every stored row gets updateTime -1, so its age is
 		// far above the interval and each city is fetched again when shown.
 		if (version > sp.getInt("version", 0)) {
 			DatabaseHelper mOpenHelper = new DatabaseHelper(mContext);
 			if (db == null)
 				db = mOpenHelper.getWritableDatabase();
 			db.execSQL("update WeatherForecast set updateTime = -1");
 			sp.edit().putInt("version", version).commit();
 		}
         
         // findView must come first because initData adds screens to mWorkspace; setListener must
         // follow initData because it iterates the screens just created.
         initData();
         setListener();         
         checkedOldVersion();   
         // Called last: it produces the first weather load, either straight away or after the
         // version dialog.
         updateVersion();
         MobclickAgent.updateOnlineConfig(this);
    }
    
    
    public void updateVersion() {
    	// Without a network the version check is skipped and stored weather for screen 0 is shown
    	// at once.
    	if(NetworkDetector.detect(mContext)) {
			new Thread() {
				@Override
				public void run() {					
					VersionSaxXMLParser parser = new VersionSaxXMLParser(VERSION_URL);
					// The parse runs on a worker thread; the result is handed to the main thread
					// through updateVersionHandler, which is created when the activity is.
					version = parser.parse();
					updateVersionHandler.sendEmptyMessage(0);
				}
			}.start();
    	}
    	else 
    		updateWeather(0, 0);
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        MobclickAgent.onResume(this);
    }
    
    private void checkedOldVersion() {
    	SharedPreferences sp = getPreferences(MODE_PRIVATE);
    	SharedPreferences.Editor editor = sp.edit();
     	// The flag is written false before the scan starts, so the check runs only once per
     	// install even if the scan finds nothing.
     	if (sp.getBoolean("newInstall", true)) {    		
     		editor.putBoolean("newInstall", false).commit();
     		PackageManager pm = getPackageManager();
     		final List<PackageInfo> packs = pm.getInstalledPackages(0);
     		new Thread() {
     			@Override
     			public void run() { 
     				// Scans on a worker thread and posts at most one message, at the first package
     				// whose name matches ignoring case.
     				for (PackageInfo pi : packs) { // detect older version
     			    	if (pi.applicationInfo.packageName.equalsIgnoreCase("com.android.pridelin.WeatherForecast")) {
     			    		checkHandler.sendEmptyMessage(0);    			    		
     			    		break;
     			    	}
     			    }
     			}
     		}.start();
     	}
    }
    
    private void findView() {
    	mWorkspace = (Workspace)findViewById(R.id.workspace);
    }

	private void setListener(){
		// Must run again after every rebuild of the workspace, since the freshly inflated screens
		// have no listeners.
		for (int i = 0; i < mScreenCount; i++) {
			RelativeLayout screen = (RelativeLayout)mWorkspace.getChildAt(i);

			screen.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Consumes any touch that reaches the screen view itself, so such events are
					// not passed on to its parent.
					return true;
				}
			});       
	        // refresh button
	        ImageButton ibRefresh = (ImageButton)screen.findViewById(R.id.imageButton_refresh);
	        ibRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Manual refresh (isManual 1) fetches even if the stored forecast is recent.
					updateWeather(mWorkspace.getCurrentScreen(), 1);					
				}
			});
	        // setting button
	        ImageButton ibSetting = (ImageButton)screen.findViewById(R.id.imageButton_setting);
	        ibSetting.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, CityManagementActivity.class);
			        // Request code 0; onActivityResult rebuilds the screens when the city list
			        // returns RESULT_OK.
			        startActivityForResult(intent, 0);
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mShowAnim = true;
		Log.i("TAG", "canceled");
		// Only RESULT_OK triggers a rebuild; the screens are removed, screen 0 is selected, and
		// data, the first load and listeners are redone in that order.
		if (resultCode == RESULT_OK) {
			Log.i("TAG", "ok");
			
			mWorkspace.removeAllViews();	
			mWorkspace.setCurrentScreen(0);
			initData();
			updateWeather(0, 0);
			setListener();		
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initData() {    
        // read city list then loading forecast form database
		// workspace generate        
		typeFace = Typeface.createFromAsset(getAssets(), "fonts/regular.ttf");
		SharedPreferences sp = mContext.getSharedPreferences("WeatherForecast", Activity.MODE_PRIVATE);
		mUnit = sp.getString("temperature_unit", "C");		
		DatabaseHelper mOpenHelper = new DatabaseHelper(mContext);
		if (db == null)
            db = mOpenHelper.getWritableDatabase();
        // Grouping by city gives one row per city, ordered by its indexes value, so the row count
        // is the number of screens and the row order is the screen order.
        c = db.rawQuery("select * from WeatherForecast group by city order by indexes", null);
        ArrayList<String> citys = new ArrayList<String>();
        
        if (c != null) {
            mScreenCount = c.getCount();

            for (int i = 0; i < mScreenCount; i++) {
            	c.moveToPosition(i);
            	citys.add(c.getString(c.getColumnIndex("city")));
            	Log.i("fuck", "city = " + c.getString(c.getColumnIndex("city")));
            }
            c.close();
        }        
        // no city stored yet			
		if (mScreenCount == 0)  // first time use this program 
			mScreenCount = 1;
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		boolean isNight = false;
		// Complement of the night test used elsewhere: hours 6 to 18 are day, so 5 is night and 6
		// is day.
		if (hour < NIGHT_TIME_START && hour > NIGHT_TIME_END) // daytime
			isNight = false;
		else
			isNight = true;
		
       for (int i = 0; i < mScreenCount; i++) {
    	   int weatherCityLayout = isNight ? R.layout.weather_city_layout_n: R.layout.weather_city_layout;
           
            Log.i("TAG", getWindowManager().getDefaultDisplay().getWidth() + " 高" + getWindowManager().getDefaultDisplay().getHeight());
            if(getWindowManager().getDefaultDisplay().getHeight() < 480) {
            	 	weatherCityLayout = isNight ? R.layout.weather_city_layout_ldpi_n: R.layout.weather_city_layout_ldpi;
            }
            
            
	    	RelativeLayout screen = (RelativeLayout) View.inflate(mContext, weatherCityLayout, null);
			// Names are written only when they match the screen count one to one, which is false
			// only for the placeholder screen.
			if (citys.size() == mScreenCount) {
	    		TextView city = (TextView)screen.findViewById(R.id.textViewCity);
	    		city.setText(citys.get(i));
			}
	        mWorkspace.addView(screen);
		}
	    
	   // A fresh array, so every screen starts with no fetch in progress.
	   mLoadingFlag = new boolean[mScreenCount];
	   mPreviousScreen = 0;
	   // update indicator
	   initScreenIndicator();	    
	   // Registered after the dots exist, since the handler redraws them.
	   mWorkspace.setUpdateScreenIdicatorHandler(mScreenIndicatorHandler);
	}
    
    private void updateWeather(int currentIndex, int isManual) {      	
    	if(!isFinishing()){
    		// Rows come in city order, then insertion order, so each city's six days lie next to
    		// each other.
    		c = db.rawQuery("select * from WeatherForecast ORDER BY indexes,_id", null);
    	
	        int record = c.getCount();
	        // Fewer rows than (index + 1) * 6 means this screen has no stored city: with two
	        // cities (12 rows), screen 2 needs 18 and so is fetched and inserted.
	        if (record < (currentIndex + 1) * DAYS) { // there is no forecast condition for current select city, try fetch it from server
	    		mWeatherUpdateType = 1;
	    		if (!mLoadingFlag[currentIndex])
	    			loadResult(constructUrl("北京"));
	        }			
			else { //load forecast condition from database
				mWeatherUpdateType = 0;
				c.moveToPosition(currentIndex * DAYS);
				long updateTime = c.getLong(c.getColumnIndex("updateTime"));
				long curTime = System.currentTimeMillis();
				// Integer division truncates the age to whole hours, so 4 hours 59 minutes counts
				// as 4 and is not refreshed; 5 full hours is.
				if (((curTime - updateTime) / (1000 * 60 * 60)) > WEATHER_UPDATE_INTERVAL || isManual == 1) {//update information from server
					if (!mLoadingFlag[currentIndex]) 
						loadResult(constructUrl(c.getString(c.getColumnIndex("city"))));
				}
				else {
					// Stored rows are drawn onto the screen that is currently shown.
					ViewGroup screen = (ViewGroup)mWorkspace.getChildAt(mWorkspace.getCurrentScreen());
					ViewGroup tl = (ViewGroup)screen.findViewById(R.id.tableLayout1);
					Calendar updateTimeCalendar = Calendar.getInstance();
					updateTimeCalendar.setTimeInMillis(c.getLong(c.getColumnIndex("updateTime")));
					((TextView)screen.findViewById(R.id.textViewUpdateTime)).setText(String.format(getString(R.string.update_time), updateTimeCalendar.get(Calendar.YEAR) + "-" + (updateTimeCalendar.get(Calendar.MONTH) + 1) + "-" + updateTimeCalendar.get(Calendar.DAY_OF_MONTH), updateTimeCalendar.get(Calendar.HOUR_OF_DAY) + ":" + updateTimeCalendar.get(Calendar.MINUTE) / 10 + updateTimeCalendar.get(Calendar.MINUTE) % 10));
					
					for (int i = 0; i < DAYS; i++) {                    
						String city = c.getString(c.getColumnIndex("city"));
	                    int high = c.getInt(c.getColumnIndex("temperatureHigh"));
	                    int low = c.getInt(c.getColumnIndex("temperatureLow"));
	                    // Same truncating Celsius to Fahrenheit conversion as in mLoadingHandler;
	                    // stored values are left unchanged.
	                    if (mUnit.equals("F")) {
	                		high = (int) (high * 1.8 + 32);
	                		low = (int) (low * 1.8 + 32);
	                	}
	                    String date = c.getString(c.getColumnIndex("date"));
	                    int weatherIcon = c.getInt(c.getColumnIndex("weatherIcon"));
	                    if (i == 0) {                    
		                    ((TextView)screen.findViewById(R.id.textViewCity)).setText(city);
		                    ((TextView)screen.findViewById(R.id.textViewTemperatureHighToLow)).setText(String.format(getString(R.string.temperature), high, low));	                    
		                    ((TextView)screen.findViewById(R.id.textViewCurrentTemperature)).setText(high + "°");
		                    int bigWeatherIcon = Weather.getWeatherBigIconId(weatherIcon);
							// night time just apply to day weather(index == 0)
							int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
							if ((hour >= NIGHT_TIME_START || hour <= NIGHT_TIME_END)) { // night time
								// show moon
							    Calendar today = Calendar.getInstance();
							    MyDate mydate = new MyDate();
							    mydate.computeNongLi(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));  
							    int nongliDay = mydate.getNongLiDay();
							    switch (bigWeatherIcon) {
								    case R.drawable.partlycloudy:
								    	bigWeatherIcon = R.drawable.partlycomboclouds;
								    	ImageView imageViewMoon = (ImageView)screen.findViewById(R.id.imageViewMoonIcon);
								    	imageViewMoon.setVisibility(View.VISIBLE);
								    	imageViewMoon.setImageResource(Weather.getMoonIconId(nongliDay));
								    	break;
								    	
								    case R.drawable.rain_sun:
								    	bigWeatherIcon = R.drawable.rain;
								    	break;
								    	
								    case R.drawable.sun:
								    	bigWeatherIcon = Weather.getMoonIconId(nongliDay);
								    	break;
							    }						    
							}
							((ImageView)screen.findViewById(R.id.imageViewCurrentWeatherIcon)).setImageResource(bigWeatherIcon);
	                    }
	                    ((TextView)(((ViewGroup)tl.getChildAt(2 * i + 1)).getChildAt(0))).setText(date.substring(date.indexOf(" ") + 1));
	                    ((TextView)(((ViewGroup)tl.getChildAt(2 * i + 1)).getChildAt(2))).setText(high + "°");	 
	                    ((TextView)(((ViewGroup)tl.getChildAt(2 * i + 1)).getChildAt(3))).setText(low + "°");	
	                    ((ImageView)(((ViewGroup)tl.getChildAt(2 * i + 1)).getChildAt(1))).setImageResource(weatherIcon);	                    
                    	// Moves to the next day's row; the six rows read here start at
                    	// currentIndex * DAYS.
                    	c.moveToNext();
					}
					// The toast tells a manual refresh that the stored data was recent enough to
					// be shown without fetching.
					if (isManual == 1)
						Toast.makeText(mContext, R.string.latest_weather, Toast.LENGTH_SHORT).show();
				}
			}
		
	        // Closed on every path through this method, including when a fetch was started
	        // instead.
	        c.close();
    	}
    }

    private String constructUrl(String input) {
    	Calendar c = Calendar.getInstance();
    	// Day string without zero padding, so month 3, day 7 gives the segment "-3-7"; the token
    	// changes every day.
    	String token = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    	// Token is the MD5 of the URL-encoded city, fixed salt and day string.
    	token = "&token=" + MD5.MD5(URLEncoder.encode(input + "YOUR_TOKEN_SALT" + token));
        return "http://qq.ip138.com/xml/weather.asp?city=" + URLEncoder.encode(input) + token;
    }	


    private void loadResult(final String url) {
        if(NetworkDetector.detect(mContext)) {
            // The screen index is captured now, so the result is applied to the screen that asked
            // even if the user swipes away before it returns.
            final int currentScreen = mWorkspace.getCurrentScreen();
            mLoadingFlag[currentScreen] = true;
            ViewGroup screen = (ViewGroup)mWorkspace.getChildAt(currentScreen);
            ((TextView)screen.findViewById(R.id.textViewUpdateTime)).setText(R.string.loading);
            new Thread() {
                @Override
                public void run() {
                    SaxXMLParser parser = new SaxXMLParser(url);
                    // The message carries the screen index in what and the parsed Weather in obj;
                    // mLoadingHandler clears the flag set above.
                    mLoadingHandler.obtainMessage(currentScreen, parser.parse()).sendToTarget();
                }
            }.start();
        } else 
        	Toast.makeText(mContext, R.string.network_unavailable, Toast.LENGTH_LONG).show();
    }

	@Override
	protected void onDestroy() {
		// Closes the shared database handle opened in onCreate or initData.
		if (db != null)
    		db.close();
		super.onDestroy();
	}	
	// construct/update screen indicator
	private void updateScreenIndicator() {
		LinearLayout pageShowLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutPage);
		int count = pageShowLinearLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			ImageView iv = (ImageView) pageShowLinearLayout.getChildAt(i);
			// Only the dot whose position equals the current screen is shown as loaded; with a
			// single screen there are no dots and nothing changes.
			if (i == mWorkspace.getCurrentScreen()) {
				iv.setImageResource(R.drawable.page_loaded);
			} else {
				iv.setImageResource(R.drawable.page_unload);
			}
		}
    }

    private void initScreenIndicator() {
    	LinearLayout pageShowLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutPage);
    	pageShowLinearLayout.removeAllViews();
    	// Dots are created only for two or more screens, each with 5 pixels of margin on both
    	// sides.
    	if (mScreenCount > 1) {
	        for (int i = 0; i < mScreenCount; i++) {
	            ImageView iv = new ImageView(mContext);
	            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
	            lp.rightMargin = 5;
	            lp.leftMargin = 5;
	            iv.setLayoutParams(lp);
	            pageShowLinearLayout.addView(iv);
	        }
    	}
        updateScreenIndicator();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {      
        // Back is intercepted only to record a choice when the activity was opened with a valid
        // widget id; the key is always passed on to the default handling afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
            if (extras != null) {
                mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            if (AppWidgetManager.INVALID_APPWIDGET_ID != mAppWidgetId) {
            	// Same one-row-per-city grouping as initData, ordered by indexes, so the cursor
            	// position equals the screen index.
            	Cursor cursor = db.query("WeatherForecast",  new String[]{"_id", "city"}, null, null, "city", null, "indexes");
            	String titlePrefix = "";
                if (cursor != null) {
                	if (cursor.moveToPosition(mWorkspace.getCurrentScreen())) {// city shown on the current screen
                    	titlePrefix = cursor.getString(cursor.getColumnIndex("city"));
                    	Log.i("TAG","chengshi = " + titlePrefix + " id = " + mAppWidgetId);
                        // The city shown on the current screen is stored under the widget's key,
                        // then the widget is redrawn and its data service started.
                        saveTitlePref(mContext, mAppWidgetId, titlePrefix);
                        // Push widget update to surface with newly set prefix
                        //每次选择城市，都更新
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
                                
                        WeatherWidgetProvider.updateWidgetDate(mContext, appWidgetManager,
                        		mAppWidgetId, titlePrefix);
                        
	                    Log.e(TAG, "start load service in config");
	                    Intent startService = new Intent(mContext, LoadingWidgetDataService.class);
	        	        startService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
	                    						mAppWidgetId);
	                    mContext.startService(startService);
                                    
                        Intent resultValue = new Intent();
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                        // Returns the widget id with RESULT_OK to the caller.
                        setResult(RESULT_OK, resultValue);

                        //长按桌面小部件修改城市时更新数据库
                        int index = mWorkspace.getCurrentScreen();
                                            
                        // Moves the chosen city to position 0. With index 2: rows at 2 become -1,
                        // 1 becomes 2, 0 becomes 1, then -1 becomes 0; shifting from high to low
                        // stops two cities from ending up at the same index.
                        if(index>0)
                        {
                        	String execString = "update WeatherForecast set indexes = -1 where indexes = " + index;
                        	db.execSQL(execString);
                        	for (int i = index - 1; i >= 0; i--) {
                        		execString = "update WeatherForecast set indexes = indexes + 1 where indexes = " + i;
                        		db.execSQL(execString);
                        	}
                        	execString = "update WeatherForecast set indexes = 0 where indexes = -1"; // user current city insert into 0
                        	db.execSQL(execString);  
                        }
                                            
                    }
                	cursor.close();
                }
            }
        }
    	return super.onKeyDown(keyCode, event);
    }
    
    static void saveTitlePref(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Key is the prefix plus the widget id, so widget 42 uses "city_42"; commit writes
        // synchronously.
        prefs.putString(CITY_PREFIX_KEY + appWidgetId, text);
        prefs.commit();
    }

    public static String loadTitlePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String prefix = prefs.getString(CITY_PREFIX_KEY + appWidgetId, null);
        if (prefix != null) {
            return prefix;
        } else {
            // A widget with no stored city falls back to the default city string resource.
            return context.getString(R.string.weather_widget_city_default);
        }
    }

    /**
     * Removes all five per-widget keys, each with its own editor and commit.
     */
    public static void deleteTitlePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(CITY_PREFIX_KEY + appWidgetId).commit();
        prefs.edit().remove(TEXT1_PREFIX_KEY + appWidgetId).commit();
        prefs.edit().remove(TEXT2_PREFIX_KEY + appWidgetId).commit();
        prefs.edit().remove(ICON_PREFIX_KEY + appWidgetId).commit();
        prefs.edit().remove(UPDATE_TIME_PREFIX_KEY + appWidgetId).commit();
    }

    public static void loadAllTitlePrefs(Context context,
    		int[] weatherWidgetIds, ArrayList<String> texts) {
        final int N = weatherWidgetIds.length;
        // Appends one city per widget id in the array's order, so texts lines up with
        // weatherWidgetIds when it starts empty.
        for (int i=0; i<N; i++) {
            texts.add(loadTitlePref(context, weatherWidgetIds[i]));
        }
    }
    
    /**
     * Log tag used when the widget data service is started.
     */
    static final String TAG = "WeatherWidgetConfigure";
}
