/*
 * Keeps a per-city forecast table in a SQLiteOpenHelper database: each city has a block of rows,
 * one per day, plus an indexes column giving the city's position. onCreate builds the table and
 * seeds one block for a fixed default city; onUpgrade from version 1 to 2 adds the indexes column
 * and numbers the existing blocks.
 */
package com.pridelin.WeatherForecast;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "com.android.pridelin.WeatherForecast";
	private static final int DATABASE_VERSION = 2;
	private static final String WEATHER_FORECAST_TABLE_NAME = "WeatherForecast";
	
	public DatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE "+WEATHER_FORECAST_TABLE_NAME+" (_id integer primary key autoincrement,"
				+ "city text,"
				+ "code text,"
				+ "weather text,"
				+ "weatherIcon integer,"
				+ "temperatureHigh integer,"
				+ "temperatureLow integer,"
				+ "wind text,"
				+ "date text,"
				+ "day integer,"
				+ "updateTime integer,"
				+ "indexes integer)");
		// Right after CREATE the table is empty, so the seed rows are written here.
		Cursor cursor = db.query(WEATHER_FORECAST_TABLE_NAME, null, null, null, null, null, null);
		if(cursor!= null)
		{
			// Seed six days of placeholder rows for the default city
			if(cursor.getCount() <=0)
			{
				for(int i=0; i<WeatherForecastActivity.DAYS; ++i)
				{
					// Only city, day, updateTime and indexes are set; the weather columns stay
					// null.
					ContentValues values = new ContentValues();
					values.put("city", "北京");
					values.put("day", i);
					values.put("updateTime", 0);
					values.put("indexes", 0);
					db.insert(WEATHER_FORECAST_TABLE_NAME, null, values);
				}
			}				
			cursor.close();
		}
		
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only the step from 1 to 2 is handled; any other pair leaves the schema as it is.
		if(oldVersion==1 && newVersion==2)
		{
			String sql = "alter   table "+WEATHER_FORECAST_TABLE_NAME + " add  indexes integer";
			db.execSQL(sql);
			Cursor cursor = db.query(WEATHER_FORECAST_TABLE_NAME, null, null, null, null, null, null);
			if(cursor != null)
			{
				int count = cursor.getCount();
				if(count > 0)
				{
					// Each city occupies six consecutive rows; number the cities in order
					for(int i=0;i<count;i+=WeatherForecastActivity.DAYS)
					{
						ContentValues values = new ContentValues();
						values.put("indexes", i/WeatherForecastActivity.DAYS);
						cursor.moveToPosition(i);
						// The update goes by city name, so every day row of that city gets the
						// number, not just row i.
						db.update(WEATHER_FORECAST_TABLE_NAME, 
								values, 
								"city = ?", 
								new String[]{cursor.getString(cursor.getColumnIndex("city"))});
					}
				}				
				cursor.close();
			}else
			{
				db.execSQL("DROP TABLE IF EXISTS " + WEATHER_FORECAST_TABLE_NAME);
				onCreate(db);
			}
		}
		
	}

	
}
