/*
 * Holds one weather record in memory and serves it as a one-row cursor. The receiver's insert
 * overwrites every field under a lock and then notifies observers of CONTENT_URI. Query copies the
 * fields into a MatrixCursor under the same lock, so a reader never sees a half-written record.
 * Delete and update change nothing and return 0.
 */
package net.ixlalor.h2launcher.test;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class TestWeatherProvider extends ContentProvider {


    public static final String WEATHER_AUTHORITY = "net.ixlalor.h2launcher.test.TestWeatherProvider";

    private static final UriMatcher uriMatcher;

    public static final Uri CONTENT_URI
            = Uri.parse("content://" + WEATHER_AUTHORITY + "/data");

    private static final int WEATHER_ALL = 1;

    /**
     * Column order must match the row built in query, and the names equal the receiver's keys so
     * readers can use either set of constants.
     */
    private static final String[] RESULT_COLUMNS = new String[] {
            "TimeStamp",
            "CityName",
            "CurrentWeatherTypeId",
            "CurrentTemp",
            "CurrentTempHigh",
            "CurrentTempLow",
            "CurrentWeatherName",
            "CurrentTempUnit"
    };

    private static final String CONTENT_TYPE_ALL
            = "vnd.android.cursor.item/weatehr";

    static {
        uriMatcher= new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(WEATHER_AUTHORITY, "data", WEATHER_ALL);
    }

    /**
     * Guards the eight fields below between insert and query, which can be called on different
     * binder threads.
     */
    private Object mLock = new Object();

    /**
     * These defaults are what query returns until the first insert replaces them.
     */
    private int mWeatherCode = 9999;
    private String mWeatherName = "unknown";
    private String mTimeStamp = "201607261721";
    private int mTemp = 30;
    private int mTempLow = 29;
    private int mTempHigh = 31;
    private String mTempUnit = "c";
    private String mCity = "Taipei";

    @Override
    public String getType(Uri uri) {
        System.out.println("getType");
        String type = null;
        switch (uriMatcher.match(uri)){
            case WEATHER_ALL:
                type = CONTENT_TYPE_ALL;
                break;
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        synchronized (mLock) {
            // Each call replaces all eight fields together. There is only one record, so nothing
            // is appended and the uri argument is not consulted.
            mTimeStamp = values.getAsString(TestWeatherInfoReceiver.KEY_TIMESTAMP);
            mCity = values.getAsString(TestWeatherInfoReceiver.KEY_CITY_NAME);
            mWeatherCode = values.getAsInteger(TestWeatherInfoReceiver.KEY_WEATHER_ID);
            mTemp = values.getAsInteger(TestWeatherInfoReceiver.KEY_CURRENT_TEMP);
            mTempHigh = values.getAsInteger(TestWeatherInfoReceiver.KEY_CURRENT_TEMP_HIGH);
            mTempLow = values.getAsInteger(TestWeatherInfoReceiver.KEY_CURRENT_TEMP_LOW);
            mWeatherName = values.getAsString(TestWeatherInfoReceiver.KEY_CURRENT_WEATHER_NAME);
            mTempUnit = values.getAsString(TestWeatherInfoReceiver.KEY_CURRENT_TEMP_UNIT);
        }

        // Observers are notified only after the lock is released, so an observer that re-queries
        // can take the lock at once.
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs,
                        String sortOrder) {

        // Projection, selection, arguments and sort order are ignored, and every query returns
        // exactly one row with all eight columns.
        MatrixCursor cursor = new MatrixCursor(RESULT_COLUMNS);
        synchronized (mLock) {
            cursor.addRow(new Object[] {
                    mTimeStamp,
                    mCity,
                    mWeatherCode,
                    mTemp,
                    mTempHigh,
                    mTempLow,
                    mWeatherName,
                    mTempUnit
            });
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        return 0;
    }
}
