package com.pridelin.WeatherForecast;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the city database, a copy of the raw resource R.raw.city kept under DB_PATH.
 */
public class DBManager
{    
	/**
	 * Raising this makes every install recopy the bundled file on its next open. The stored value
	 * lives in the "database_version" preferences.
	 */
	private static final int DATABASE_VERSION=2;
	private final int BUFFER_SIZE = 400000;    
	public static final String PACKAGE_NAME = "com.pridelin.WeatherForecast";    
	public static final String DB_NAME = "city.db3";    
	/**
	 * When the data directory is "/data", this gives "/data/data/com.pridelin.WeatherForecast".
	 */
	public static final String DB_PATH = "/data"+ Environment.getDataDirectory().getAbsolutePath() + "/"+ PACKAGE_NAME;
	public static final String TABLE_NAME = "city";
	public static final String COLUMN_ANME_CITY = "city";
	public static final String COLUMN_ANME_CITY1 = "city1";
	public static final String COLUMN_ANME_PROVINCE = "province";
	public static final String COLUMN_ANME_PINYIN = "pinyin";
	
	private SQLiteDatabase database;
	private Context context;    
	public DBManager(Context context) {        
		this.context = context;    
		}    
	public void openDatabase() {        
		this.database = this.openDatabase(DB_PATH + "/"+ DB_NAME);    
		}    
	public SQLiteDatabase getDB()
	{        
		return this.database;    
		}    
	private SQLiteDatabase openDatabase(String dbfile)
	{    
		Log.i("TAG",dbfile);
		// Replace the bundled database when the stored version is outdated
		SharedPreferences pref = context.getSharedPreferences("database_version", Context.MODE_PRIVATE);
		int version = pref.getInt("version", 0); 
		// A missing preference reads as 0, so a first run always copies.
		if(version < DATABASE_VERSION)	
		{
			Log.i("TAG", "覆盖数据");
			File file = new File(dbfile);
			if(file.exists())
			{
				file.delete();
			}	
			// Only a whole copy is recorded, so a failed one is made again on the next open.
			if (copyDB(dbfile))
			{
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("version", DATABASE_VERSION);
				editor.commit();
			}
		}	
		// Recopies when the file is gone even though the recorded version is current.
		if(!(new File(dbfile).exists()))
		{
			copyDB(dbfile);
			Log.i("TAG","数据不存在时拷贝数据");
		}                
		return SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		}  

	/**
	 * Streams the raw resource over dbfile and returns whether the whole copy was written. Errors
	 * are only logged and may leave the file partial or absent; both streams are closed either way.
	 */
	private boolean copyDB(String dbfile)
	{
		try(InputStream is  = this.context.getResources().openRawResource(R.raw.city);
			FileOutputStream fos = new FileOutputStream(dbfile)){			
			byte[] buffer = new byte[BUFFER_SIZE];            
			int count = 0;            
			// read returns -1 at end of stream, which ends the loop.
			while((count = is.read(buffer)) > 0)
			{                
				fos.write(buffer, 0, count);            
				}           
			return true;
			}
		catch (FileNotFoundException e) 
		{            
			Log.e("Database", "File not found");           
			e.printStackTrace();
			
			}
		catch (IOException e)
		{            
			Log.e("Database", "IO exception");           
			e.printStackTrace();        
			}  
		return false;
		}    
	/**
	 * openDatabase must have run first, or database is null.
	 */
	public void closeDatabase()
	{        
		this.database.close();    
		}
}
