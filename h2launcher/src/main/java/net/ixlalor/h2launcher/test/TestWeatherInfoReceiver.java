/*
 * Unpacks a weather bundle from an incoming broadcast, copies its fields into content values under
 * the same keys, logs them, and inserts them into the test weather provider, which keeps them as
 * its single current record. Broadcasts without the bundle are ignored.
 */
package net.ixlalor.h2launcher.test;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.ixlalor.h2launcher.util.Logger;

public class TestWeatherInfoReceiver extends BroadcastReceiver {
    public final static String TAG = TestWeatherInfoReceiver.class.getSimpleName();

    public static final boolean DEBUG = true;

    public final static String WEATHER_PKG_NAME = "net.ixlalor.weather";
    public static final String ACTION_REQUEST_WEATHER = "net.ixlalor.weather.GET_LOCATION_WEATHER";
    public static final String ACTION_RECEIVE_WEATHER = "net.ixlalor.weather.RECEIVE_LOCATION_WEATHER";

    /**
     * These keys are both the bundle keys read here and the ContentValues keys that the provider's
     * insert reads back, so renaming one side breaks the other.
     */
    public static final String KEY_WEATHER_ID = "CurrentWeatherTypeId";
    public static final String KEY_CURRENT_WEATHER_NAME = "CurrentWeatherName";
    public static final String KEY_CURRENT_TEMP = "CurrentTemp";
    public static final String KEY_CURRENT_TEMP_LOW = "CurrentTempLow";
    public static final String KEY_CURRENT_TEMP_HIGH = "CurrentTempHigh";
    public static final String KEY_CURRENT_TEMP_UNIT = "CurrentTempUnit";
    public static final String KEY_CITY_NAME = "CityName";
    public static final String KEY_TIMESTAMP = "TimeStamp";
    public static final String KEY_CURRENT_TEMP_WITH_C = "CurrentTempWithC";

    /**
     * Name of the extra holding the weather Bundle; every field is read from inside it, not from
     * the intent's top-level extras.
     */
    private final static String KEY_WEATHER_BUNDLE = "OpWeatherInfo";
    public static final int WEATHER_CODE_NONE = -1;
    /**
     * Stored for any missing temperature field so the provider still gets an integer; for example,
     * a bundle without CurrentTempLow yields tempLow -9999.
     */
    private final static int CURRENT_TEMP_NONE = -9999;


    @Override
    public void onReceive(Context context, Intent intent) {
        // When the extra is absent, nothing is inserted and the provider keeps its previous
        // values.
        Bundle opWeatherInfo = intent.getBundleExtra(KEY_WEATHER_BUNDLE);
        if (opWeatherInfo != null) {
            // A missing weather id falls back to -1, while missing strings come back null from
            // getString and are put as null values.
            int weatherId = opWeatherInfo.getInt(KEY_WEATHER_ID, WEATHER_CODE_NONE);
            int temp = opWeatherInfo.getInt(KEY_CURRENT_TEMP, CURRENT_TEMP_NONE);
            String cityName = opWeatherInfo.getString(KEY_CITY_NAME);
            String weatherName = opWeatherInfo.getString(KEY_CURRENT_WEATHER_NAME);
            int tempLow = opWeatherInfo.getInt(KEY_CURRENT_TEMP_LOW, CURRENT_TEMP_NONE);
            int tempHigh = opWeatherInfo.getInt(KEY_CURRENT_TEMP_HIGH, CURRENT_TEMP_NONE);
            String tempUnit = opWeatherInfo.getString(KEY_CURRENT_TEMP_UNIT);
            String timeStamp = opWeatherInfo.getString(KEY_TIMESTAMP);

            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_TIMESTAMP, timeStamp);
            contentValues.put(KEY_WEATHER_ID, weatherId);
            contentValues.put(KEY_CURRENT_WEATHER_NAME, weatherName);
            contentValues.put(KEY_CURRENT_TEMP, temp);
            contentValues.put(KEY_CURRENT_TEMP_LOW, tempLow);
            contentValues.put(KEY_CURRENT_TEMP_HIGH, tempHigh);
            contentValues.put(KEY_CURRENT_TEMP_UNIT, tempUnit);
            contentValues.put(KEY_CITY_NAME, cityName);

            Logger.d(TAG, "TestWeatherInfoReceiver receive timeStamp = " + timeStamp
                    + ", weatherId = " + weatherId + ", weatherName = " + weatherName
                    + ", tempLow = " + tempLow + ", temp = " + temp + ", tempHigh = " + tempHigh
                    + ", tempUnit = " + tempUnit + ", city = " + cityName);

            // The provider overwrites all its stored fields from these values and then notifies
            // observers of CONTENT_URI.
            context.getContentResolver().insert(TestWeatherProvider.CONTENT_URI, contentValues);
        }
    }
}
