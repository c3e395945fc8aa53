package net.ixlalor.h2launcher;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import net.ixlalor.h2launcher.test.TestWeatherInfoReceiver;
import net.ixlalor.h2launcher.test.TestWeatherProvider;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.TaskWorker;

/**
 * The current weather for the launcher: reads the record that the weather app's broadcast leaves
 * in {@link TestWeatherProvider}, watches it for changes and hands each new reading to the
 * subscribed callbacks on the UI thread.
 * <p>
 * Weather codes: 1 sunny, 2 cloudy, 3 overcast, 4 rain, 5 thunderstorm, 6 snow, 7 fog; others
 * (as {@link TestWeatherInfoReceiver#WEATHER_CODE_NONE}) show the unknown-weather art, and
 * {@link #WEATHER_CODE_UNKNOWN} is the record before any reading.
 */
public class WeatherProvider {
    private static final String TAG = "WeatherProvider";

    public static final int WEATHER_CODE_SUNNY = 1;
    public static final int WEATHER_CODE_CLOUDY = 2;
    public static final int WEATHER_CODE_OVERCAST = 3;
    public static final int WEATHER_CODE_RAIN = 4;
    public static final int WEATHER_CODE_THUNDERSTORM = 5;
    public static final int WEATHER_CODE_SNOW = 6;
    public static final int WEATHER_CODE_FOG = 7;
    /** The code of the record before the weather app has sent any. */
    public static final int WEATHER_CODE_UNKNOWN = 9999;

    /** Told of every new reading, on the UI thread. */
    public interface IWeatherCallback {
        void onWeatherUpdated(@NonNull WeatherData weatherData);
    }

    /** One reading. */
    public static class WeatherData {
        public int weatherCode;
        public String weatherName;
        public int temperature;
        /** "°C" or "°F" (or what the weather app sent). */
        public String temperatureUnit;
        public String cityName;

        @Override
        public String toString() {
            return "WeatherData{" + weatherCode + ", " + weatherName + ", " + temperature
                    + temperatureUnit + ", " + cityName + "}";
        }
    }

    private final Context mContext;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<IWeatherCallback> mCallbacks = new ArrayList<>();
    private final ContentObserver mObserver;
    private ContentResolver mRegisteredResolver;
    private WeatherData mLastData;

    public WeatherProvider(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
        mObserver = new ContentObserver(mUiHandler) {
            @Override
            public void onChange(boolean selfChange) {
                Logger.d(TAG, "weather record changed");
                loadAndNotify(null);
            }
        };
        registerContentObserver(mContext.getContentResolver());
    }

    /** The drawable shown for the weather code. */
    public static int getWeatherIconResourceId(int weatherCode) {
        switch (weatherCode) {
            case WEATHER_CODE_SUNNY:
                return R.drawable.ic_weather_sunny;
            case WEATHER_CODE_CLOUDY:
                return R.drawable.ic_weather_cloudy;
            case WEATHER_CODE_OVERCAST:
                return R.drawable.ic_weather_overcast;
            case WEATHER_CODE_RAIN:
                return R.drawable.ic_weather_rain;
            case WEATHER_CODE_THUNDERSTORM:
                return R.drawable.ic_weather_thunderstorm;
            case WEATHER_CODE_SNOW:
                return R.drawable.ic_weather_snow;
            case WEATHER_CODE_FOG:
                return R.drawable.ic_weather_fog;
            default:
                return R.drawable.ic_weather_unknown;
        }
    }

    /** Starts watching the weather record; a second call does nothing. */
    public synchronized void registerContentObserver(ContentResolver resolver) {
        if (mRegisteredResolver != null || resolver == null) {
            return;
        }
        resolver.registerContentObserver(TestWeatherProvider.CONTENT_URI, false, mObserver);
        mRegisteredResolver = resolver;
    }

    public synchronized void unregisterContentObserver(ContentResolver resolver) {
        if (mRegisteredResolver == null) {
            return;
        }
        mRegisteredResolver.unregisterContentObserver(mObserver);
        mRegisteredResolver = null;
    }

    /** Adds the callback; it is told of the last reading at once when there is one. */
    public void subscribeCallback(final IWeatherCallback callback) {
        if (callback == null) {
            return;
        }
        final WeatherData last;
        synchronized (mCallbacks) {
            if (mCallbacks.contains(callback)) {
                return;
            }
            mCallbacks.add(callback);
            last = mLastData;
        }
        if (last != null) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isSubscribed(callback)) {
                        callback.onWeatherUpdated(last);
                    }
                }
            });
        }
    }

    public void unsubscribeCallback(IWeatherCallback callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    private boolean isSubscribed(IWeatherCallback callback) {
        synchronized (mCallbacks) {
            return mCallbacks.contains(callback);
        }
    }

    /**
     * Asks the weather app for a fresh reading and tells the callback (and the subscribers) the
     * stored one, if any, off the UI thread's work.
     */
    public void getCurrentWeatherInformation(IWeatherCallback callback) {
        Intent request = new Intent(TestWeatherInfoReceiver.ACTION_REQUEST_WEATHER);
        request.setPackage(TestWeatherInfoReceiver.WEATHER_PKG_NAME);
        try {
            mContext.sendBroadcast(request);
        } catch (RuntimeException e) {
            Logger.w(TAG, "weather request failed: %s", e.getMessage());
        }
        loadAndNotify(callback);
    }

    /** The stored reading, read now; null when the weather app has not sent one. */
    public WeatherData getOfflineWeatherInformation() {
        WeatherData data = queryWeather();
        if (data != null) {
            synchronized (mCallbacks) {
                mLastData = data;
            }
        }
        return data;
    }

    private void loadAndNotify(final IWeatherCallback extra) {
        TaskWorker.get().post(new Runnable() {
            @Override
            public void run() {
                final WeatherData data = queryWeather();
                if (data == null) {
                    return;
                }
                final ArrayList<IWeatherCallback> targets;
                synchronized (mCallbacks) {
                    mLastData = data;
                    targets = new ArrayList<>(mCallbacks);
                }
                if (extra != null && !targets.contains(extra)) {
                    targets.add(extra);
                }
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (IWeatherCallback cb : targets) {
                            cb.onWeatherUpdated(data);
                        }
                    }
                });
            }
        });
    }

    private WeatherData queryWeather() {
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(TestWeatherProvider.CONTENT_URI, null, null,
                    null, null);
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            int code = c.getInt(c.getColumnIndexOrThrow(TestWeatherInfoReceiver.KEY_WEATHER_ID));
            // The record the provider holds before the weather app sent any.
            if (code == WEATHER_CODE_UNKNOWN) {
                return null;
            }
            WeatherData data = new WeatherData();
            data.weatherCode = code;
            data.weatherName = c.getString(
                    c.getColumnIndexOrThrow(TestWeatherInfoReceiver.KEY_CURRENT_WEATHER_NAME));
            data.temperature = c.getInt(
                    c.getColumnIndexOrThrow(TestWeatherInfoReceiver.KEY_CURRENT_TEMP));
            data.temperatureUnit = formatUnit(c.getString(
                    c.getColumnIndexOrThrow(TestWeatherInfoReceiver.KEY_CURRENT_TEMP_UNIT)));
            data.cityName = c.getString(
                    c.getColumnIndexOrThrow(TestWeatherInfoReceiver.KEY_CITY_NAME));
            if (data.weatherName == null) {
                data.weatherName = "";
            }
            if (data.cityName == null) {
                data.cityName = "";
            }
            return data;
        } catch (RuntimeException e) {
            Logger.w(TAG, "cannot read the weather: %s", e.getMessage());
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static String formatUnit(String unit) {
        if (unit == null) {
            return "°";
        }
        if ("c".equalsIgnoreCase(unit)) {
            return "°C";
        }
        if ("f".equalsIgnoreCase(unit)) {
            return "°F";
        }
        return unit;
    }
}
