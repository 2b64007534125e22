/*
 * Checks two things. DatabaseHelper must upgrade a version-one forecast table by numbering its
 * cities in order. DBManager must copy the city database again when the stored version is reset,
 * when the file is gone, or when a failed copy left a broken file.
 */
package com.pridelin.WeatherForecast;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The forecast table's upgrade and the bundled city database's copy. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void upgradeFromVersionOneNumbersTheStoredCitiesInOrder() {
		// A version-one table without the indexes column is written by hand at the helper's path,
		// so opening it through DatabaseHelper must upgrade it.
		File file = context.getDatabasePath("com.android.pridelin.WeatherForecast");
		file.getParentFile().mkdirs();
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
		v1.execSQL("CREATE TABLE WeatherForecast (_id integer primary key autoincrement, city text, code text, weather text,"
				+ " weatherIcon integer, temperatureHigh integer, temperatureLow integer, wind text, date text, day integer,"
				+ " updateTime integer)");
		for (String city : new String[] { "上海", "北京", "广州" }) {
			for (int day = 0; day < 6; day++) {
				ContentValues values = new ContentValues();
				values.put("city", city);
				values.put("day", day);
				v1.insert("WeatherForecast", null, values);
			}
		}
		v1.setVersion(1);
		v1.close();

		Cursor c = new DatabaseHelper(context).getReadableDatabase()
				.rawQuery("select city, min(indexes), max(indexes) from WeatherForecast group by city order by min(_id)", null);
		String[] expected = { "上海", "北京", "广州" };
		assertEquals(3, c.getCount());
		while (c.moveToNext()) {
			assertEquals(expected[c.getPosition()], c.getString(0));
			assertEquals(c.getPosition(), c.getInt(1));
			assertEquals(c.getPosition(), c.getInt(2));
		}
	}

	@Test
	public void cityDatabaseIsCopiedOnFirstUseAndRecopiedWhenItsVersionRisesItIsGoneOrItsCopyFailed() throws Exception {
		new File(DBManager.DB_PATH).mkdirs();
		// The first open copies the city database in, so 北京 is found once.
		assertEquals(1, cityCount("北京"));
		// Once the table is emptied, a reopen must not copy again while the stored version is
		// unchanged.
		emptyCityTable();
		assertEquals(0, cityCount("北京"));

		// Setting the stored version to 1 makes the next open copy again, which restores 北京.
		context.getSharedPreferences("database_version", Context.MODE_PRIVATE).edit().putInt("version", 1).commit();
		assertEquals(1, cityCount("北京"));

		File file = new File(DBManager.DB_PATH, DBManager.DB_NAME);
		file.delete();
		// A deleted file is copied again on the next open.
		assertEquals(1, cityCount("北京"));

		context.getSharedPreferences("database_version", Context.MODE_PRIVATE).edit().putInt("version", 1).commit();
		file.delete();
		new File(file, "blocker").mkdirs(); // the copy cannot be written
		// The open with the blocked path may throw SQLiteException, which is ignored; what counts
		// is the state it leaves for the next open.
		try {
			cityCount("北京");
		} catch (SQLiteException e) {
		}
		new File(file, "blocker").delete();
		file.delete();
		Files.write(file.toPath(), new byte[] { 1 }); // what a broken copy leaves
		// A one-byte file must end up as a full copy again, with 北京 found once.
		assertEquals(1, cityCount("北京"));
	}

	private int cityCount(String city) {
		DBManager dbm = new DBManager(context);
		dbm.openDatabase();
		// Each count opens and closes its own DBManager, so every call goes through the copy check
		// again.
		Cursor c = dbm.getDB().query(DBManager.TABLE_NAME, null, "city = ?", new String[] { city }, null, null, null);
		int count = c.getCount();
		c.close();
		dbm.closeDatabase();
		return count;
	}

	private void emptyCityTable() {
		DBManager dbm = new DBManager(context);
		dbm.openDatabase();
		dbm.getDB().delete(DBManager.TABLE_NAME, null, null);
		dbm.closeDatabase();
	}
}
