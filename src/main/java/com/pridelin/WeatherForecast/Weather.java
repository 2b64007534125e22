/*
 * Holds a city's forecast as a list of per-day maps keyed by the tag constants. It also turns the
 * service's text into display values: icon codes into drawable ids, temperature text into integers
 * and a 1-based day into a moon image. A parser fills an instance through setCity, setZone and
 * addForecast, and readers use getForecast and getCountOfForecastList.
 */
package com.pridelin.WeatherForecast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Weather {
	public static final String FORECAST_TAG = "forecast";
	public static final String WEATHER_FORECAST_TAG = "weather_forecast";
	public static final String IMG_TAG = "img";
	public static final String DATE_TAG = "date";
	public static final String WEATHER_TAG = "weather";
	public static final String WIND_TAG = "wind";
	public static final String TEMPERATURE_TAG = "temperature";
	public static final String ZONE_ATTRIBUTE = "zone";
	public static final String CITY_ATTRIBUTE = "city";
	/**
	 * Large icons: 32 entries lined up index by index with IMG_ID1, so getWeatherBigIconId can
	 * reach a large icon through the shared index.
	 */
	public static final int[] IMG_ID = { R.drawable.sun, R.drawable.partlycloudy, R.drawable.clouds,
			R.drawable.rain_sun, R.drawable.lightning, R.drawable.hail,
			R.drawable.rain_snow, R.drawable.rain_clouds,
			R.drawable.rain_clouds, R.drawable.rain, R.drawable.rain,
			R.drawable.rain, R.drawable.rain, R.drawable.flurries,
			R.drawable.flurries, R.drawable.flurries, R.drawable.snow,
			R.drawable.snow, R.drawable.fog, R.drawable.ice,
			R.drawable.haze, R.drawable.rain_clouds, R.drawable.rain,
			R.drawable.rain, R.drawable.rain, R.drawable.rain,
			R.drawable.flurries, R.drawable.snow, R.drawable.snow,
			R.drawable.haze, R.drawable.haze, R.drawable.haze };
	/**
	 * Small icons, indexed by the number that follows the first character of an icon code.
	 */
	private static final int[] IMG_ID1 = { R.drawable.mini_sun, R.drawable.mini_suncloud,
        R.drawable.mini_clouds, R.drawable.mini_sunrain, R.drawable.mini_lightning,
        R.drawable.mini_hail, R.drawable.mini_snowrain, R.drawable.mini_cloudrain,
        R.drawable.mini_cloudrain, R.drawable.mini_rain, R.drawable.mini_rain,
        R.drawable.mini_rain, R.drawable.mini_rain, R.drawable.mini_flurries,
        R.drawable.mini_flurries, R.drawable.mini_flurries, R.drawable.mini_snow,
        R.drawable.mini_snow, R.drawable.mini_fog, R.drawable.mini_ice,
        R.drawable.mini_sunhaze, R.drawable.mini_cloudrain, R.drawable.mini_rain,
        R.drawable.mini_rain, R.drawable.mini_rain, R.drawable.mini_rain,
        R.drawable.mini_flurries, R.drawable.mini_snow, R.drawable.mini_snow,
        R.drawable.mini_sunhaze, R.drawable.mini_sunhaze, R.drawable.mini_sunhaze };
	/**
	 * Thirty entries for days 1 to 30; day 1 and days 24 to 30 all show moon0.
	 */
	private static final int[] MOON_IMG_ID = {R.drawable.moon0, R.drawable.moon2, R.drawable.moon3,
		R.drawable.moon4, R.drawable.moon5, R.drawable.moon6, R.drawable.moon7,
		R.drawable.moon8, R.drawable.moon9, R.drawable.moon10, R.drawable.moon11,
		R.drawable.moon12, R.drawable.moon13, R.drawable.moon14,
		R.drawable.moon15, R.drawable.moon16, R.drawable.moon17, R.drawable.moon18,
		R.drawable.moon19, R.drawable.moon20, R.drawable.moon21, R.drawable.moon22,
		R.drawable.moon23, R.drawable.moon0, R.drawable.moon0, R.drawable.moon0,
		R.drawable.moon0, R.drawable.moon0, R.drawable.moon0, R.drawable.moon0};

	private String city;
	private String zone;
	/**
	 * One map per forecast day, in the order addForecast was called.
	 */
	private List<Map<String, String>> forecastList;

	public Weather() {
		forecastList = new ArrayList<Map<String, String>>();
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCity() {
		return city;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public String getZone() {
		return zone;
	}

	public void addForecast(String date, String weather, String img, String temperature, String wind) {
		HashMap<String, String> item = new HashMap<String, String>();
		item.put(DATE_TAG, date);
		item.put(WEATHER_TAG, weather);
		item.put(IMG_TAG, img);
		item.put(TEMPERATURE_TAG, temperature);
		item.put(WIND_TAG, wind);
		forecastList.add(item);
	}

	/**
	 * The cast holds because addForecast is the only code that adds to the list, and it stores
	 * HashMap instances. An index not below getCountOfForecastList() throws.
	 */
	public HashMap<String, String> getForecast(int index) {
		return (HashMap<String, String>) forecastList.get(index);
	}

	public int getCountOfForecastList() {
		return forecastList.size();
	}

	/**
	 * @param string comma-separated icon codes such as "b1,b2,b20"; the number after the first character indexes the mini icons
	 * @return	the mini icon resource ids, one per code
	 */
    public static int[] getWeatherIconID1(String string) {
        String[] img = string.split(",");
        int length = img.length;
        int[] icon_id = new int[length];
        for (int i = 0; i < length; i++) {
            icon_id[i] = IMG_ID1[miniIconIndex(img[i])];
        }
        return icon_id;
    }

    /**
     * Reads the digits after the first character, so "b20" gives 20. A one-character code, a
     * non-numeric tail such as "bx", or a number outside 0 to 31 falls back to 0, so a bad code
     * shows the first icon instead of throwing.
     */
    private static int miniIconIndex(String code) {
        if (code.length() > 1) {
            try {
                int index = Integer.parseInt(code.substring(1));
                if (index >= 0 && index < IMG_ID1.length) {
                    return index;
                }
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    /**
     * Searches IMG_ID1 for the resource id and returns the IMG_ID entry at the same index, or -1
     * when nothing matches. The loop does not stop at a match, so for a repeated small icon the
     * last index wins; each repeated entry maps to the same large icon.
     */
    public static int getWeatherBigIconId(int iconId) {
        int resId = -1;
        for (int i = 0; i < IMG_ID1.length; i++) {
            if(iconId == IMG_ID1[i]) {
                resId = IMG_ID[i];
            }
        }
        return resId;
    }

    /**
     * @param string temperature text such as "3℃～12℃" or "3℃"
     * @return	int array of the two values, the first repeated when only one is given
     */
    public static int[] getTemperature(String string) {
        // Splits on the full-width tilde and keeps the text before each ℃: "3℃～12℃" gives {3, 12}
        // and "3℃" gives {3, 3}. A part without ℃ makes substring throw, and non-numeric text
        // throws NumberFormatException.
        String[] temperature = string.split("～");
        int[] t = new int[2];
        t[0] = Integer.valueOf(temperature[0].substring(0, temperature[0].indexOf("℃")));
        if (temperature.length > 1) {
            t[1] = Integer.valueOf(temperature[1].substring(0, temperature[1].indexOf("℃")));
        }else {
        	t[1] = t[0];
        }
        return t;
    }

	public static int getMoonIconId(int date) {
		// date is 1-based, so 1 maps to index 0; 0 or anything above 30 throws
		// ArrayIndexOutOfBoundsException.
		return MOON_IMG_ID[date - 1];
	}
}
