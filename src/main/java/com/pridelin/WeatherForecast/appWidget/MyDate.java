package com.pridelin.WeatherForecast.appWidget;

import android.icu.util.ChineseCalendar;
import android.icu.util.GregorianCalendar;

/**
 * The Chinese lunar (nongli) date of a day of the Gregorian calendar.
 */
public class MyDate {
	private int nongLiDay;

	/**
	 * @param month 1 to 12
	 */
	public void computeNongLi(int year, int month, int day) {
		ChineseCalendar chinese = new ChineseCalendar();
		chinese.setTime(new GregorianCalendar(year, month - 1, day).getTime());
		nongLiDay = chinese.get(ChineseCalendar.DAY_OF_MONTH);
	}

	/**
	 * @return the day of the lunar month, 1 to 30
	 */
	public int getNongLiDay() {
		return nongLiDay;
	}
}
