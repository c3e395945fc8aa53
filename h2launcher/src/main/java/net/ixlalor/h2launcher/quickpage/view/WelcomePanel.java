/*
 * Shows a welcome title and, when the weather app is installed and enabled in preferences, the
 * current weather from the launcher's weather provider. onFinishInflate binds the child views and
 * prepares a connectivity receiver, a main-thread handler and a timeout runnable, so it must run
 * before configurePanel or toggleWeatherUpdate. Enabling updates subscribes this panel to the
 * provider and registers the receiver. A new connection then triggers a fetch until the first
 * result arrives, and a lost one shows a no-network state. While a fetch runs the icon spins;
 * onWeatherUpdated replaces the spin with the data after a short delay, and a timeout shows an
 * error if no result clears it first.
 */
package net.ixlalor.h2launcher.quickpage.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.WeatherProvider;
import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.quickpage.QuickPageBaseActivity;
import net.ixlalor.h2launcher.util.AnalyticHelper;
import net.ixlalor.h2launcher.util.Logger;

public class WelcomePanel extends RelativeLayout implements WeatherProvider.IWeatherCallback {
    private static final String TAG = WelcomePanel.class.getSimpleName();

    /**
     * Delay in ms before each weather result replaces the loading state, counted from the moment
     * the result arrives.
     */
    private static final int loadingDurationMin = 800; // ms
    /**
     * Time in ms after a fresh spin starts at which mClearLoadingRunnable swaps a still-running
     * spinner for the error state.
     */
    private static final int loadingDurationMax = 30000; // ms

    /**
     * Application context, so the receiver registration and system service lookups are not tied to
     * an activity.
     */
    private Context mContext;

    private ViewGroup mWeatherContainer;
    private ImageView mWeatherIcon;
    private EllipsizingTextView mWelcomeTitle;
    private TextView mWeatherTemp;
    private TextView mWeatherStat;
    private TextView mWeatherLocation;
    private ViewGroup mWeatherInfoView;

    private ConnectivityManager mConnectivityManager;
    private BroadcastReceiver mNetworkReceiver;
    /**
     * Set by the spin animation's listener on start and end; renewLoadingIfNeed reads it to spot a
     * fetch that was still spinning.
     */
    private boolean mIsLoading;
    private Handler mLoadingHandler;
    private Runnable mClearLoadingRunnable;
    /**
     * Becomes true only once a result is shown and is not reset afterwards. From then on, lost
     * connections keep the last data on screen and reconnects do not refetch.
     */
    private boolean mHasWeatherData;

    public WelcomePanel(Context context) {
        super(context);
    }

    public WelcomePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WelcomePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mContext = getContext().getApplicationContext();

        mHasWeatherData = false;
        mWeatherContainer = (ViewGroup) findViewById(R.id.weather_container);

        mWeatherIcon = (ImageView) mWeatherContainer.findViewById(R.id.weather_icon);
        mWelcomeTitle = (EllipsizingTextView) mWeatherContainer.findViewById(R.id.welcome_title);
        mWeatherTemp = (TextView) mWeatherContainer.findViewById(R.id.weather_temperature);
        mWeatherStat = (TextView) mWeatherContainer.findViewById(R.id.weather_status);
        mWeatherLocation = (TextView) mWeatherContainer.findViewById(R.id.weather_location);
        mWeatherInfoView = (ViewGroup) mWeatherContainer.findViewById(R.id.weather_info);

        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Reacts only to connectivity changes. On connect it fetches unless data is already shown.
        // On disconnect, animateLoading(false) shows the no-network state only if nothing has
        // loaded yet.
        mNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    boolean isConnected = isNetworkConnected();
                    Logger.d(TAG, "Network has been turned " + (isConnected ? "on" : "off"));
                    if (isConnected) {
                        if (!hasWeatherLoaded()) {
                            getCurrentWeather();
                        }
                    } else {
                        animateLoading(false);
                    }
                }
            }
        };

        mWelcomeTitle.setText(PreferencesHelper.getWelcomeTitle(mContext));

        // When the panel is attached again while a spin is still marked as running, the fetch is
        // started over.
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                renewLoadingIfNeed();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });

        // Bound to the main looper, so the timeout and result runnables touch views on the UI
        // thread whatever thread posts them.
        mLoadingHandler = new Handler(Looper.getMainLooper());
        mClearLoadingRunnable = new Runnable() {
            @Override
            public void run() {
                // An animation still present means no result cleared it within loadingDurationMax,
                // so the spinner is replaced by the error state.
                if (mWeatherIcon.getAnimation() != null) {
                    mWeatherIcon.clearAnimation();
                    mWeatherIcon.setImageResource(R.drawable.ic_error);
                    mWeatherStat.setText(R.string.no_data);
                }
            }
        };
    }

    /**
     * Both the container and the whole panel open the settings dialog on long press, with haptic
     * feedback. A tap on the container launches the weather app only when weatherEnabled is true
     * and the installed-and-enabled check passes. Analytics are logged only after that launch
     * attempt.
     */
    public void configurePanel(final QuickPageBaseActivity parent, final boolean weatherEnabled) {
        if (weatherEnabled) {
            toggleWeatherUpdate(true);
        }

        getWeatherContainer().setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                parent.showDialog("dialog_tag_setting");
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return true;
            }
        });

        getWeatherContainer().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (weatherEnabled && launchWeatherAp(parent)) {
                    AnalyticHelper.get().putAnalytics(
                            "launcher.shelf", "shelf_weather_click", "1");
                }
            }
        });

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                parent.showDialog("dialog_tag_setting");
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return true;
            }
        });
    }

    /**
     * Only logs and returns when the launcher instance is unavailable. Enabling shows the info
     * row, starts the spinner or no-network state, subscribes to the provider and registers the
     * receiver. Disabling hides the row, unsubscribes and unregisters, ignoring the
     * IllegalArgumentException thrown when the receiver was never registered.
     */
    public void toggleWeatherUpdate(boolean enabled) {
        Launcher launcher = LauncherAppState.getInstance().getLauncher();
        if (launcher == null) {
            Logger.w(TAG, "cannot get Launcher instance, is it destroyed?");
            return;
        }

        if (enabled) {
            mWeatherInfoView.setVisibility(View.VISIBLE);
            animateLoading(isNetworkConnected());
            launcher.getWeatherProvider().subscribeCallback(this);
            mContext.registerReceiver(mNetworkReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
            mWeatherInfoView.setVisibility(View.GONE);
            launcher.getWeatherProvider().unsubscribeCallback(this);
            try {
                mContext.unregisterReceiver(mNetworkReceiver);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "the network receiver had not yet been registered.");
            }
        }
    }

    public void updateTitleTextSize() {
        mWelcomeTitle.updateTextSize();
    }

    /**
     * Returns silently unless the weather app is installed and enabled. Otherwise it shows the
     * loading or no-network state first, then asks the provider, whose result comes back through
     * onWeatherUpdated. If the launcher is gone, no request is made and the spinner is left for
     * the timeout to end.
     */
    private void getCurrentWeather() {
        if (!isWeatherEnabled()) {
            return;
        }
        animateLoading(isNetworkConnected());

        Launcher launcher = LauncherAppState.getInstance().getLauncher();
        if (launcher != null) {
            launcher.getWeatherProvider().getCurrentWeatherInformation(this);
        }
    }

    /**
     * Prefers the package's launch intent and falls back to an explicit component when the package
     * manager returns none. Returns true whenever the check passed and a start was attempted,
     * false otherwise.
     */
    public boolean launchWeatherAp(Activity activity) {
        if (isWeatherEnabled()) {
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(
                    "net.ixlalor.weather");
            if (intent == null) {
                ComponentName weatherComponentName = new ComponentName(
                        "net.ixlalor.weather",
                        "net.ixlalor.weather.app.MainActivity");
                intent = new Intent();
                intent.setComponent(weatherComponentName);
            }

            Utilities.startActivityForResultSafely(activity, intent, 0);
            return true;
        }

        return false;
    }

    public TextView getWelcomeTitleView() {
        return mWelcomeTitle;
    }

    public ViewGroup getWeatherContainer() {
        return mWeatherContainer;
    }

    /**
     * Both conditions are required: the package must be installed and the preference switched on.
     */
    private boolean isWeatherEnabled() {
        final Context context = mContext.getApplicationContext();
        final boolean isWeatherInstalled = Utilities.isPackageInstalled(context,
                "net.ixlalor.weather");
        return isWeatherInstalled && PreferencesHelper.isWeatherEnabled(context);
    }

    private boolean isNetworkConnected() {
        NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
        // No active network counts as disconnected.
        return ni != null ? ni.isConnected() : false;
    }

    private boolean hasWeatherLoaded() {
        return mHasWeatherData;
    }

    /**
     * Without a network it shows the no-network state only before the first result, leaving loaded
     * data untouched. With a network it starts an endless spin and queues the error timeout.
     */
    private void animateLoading(boolean isNetworkConnected) {
        if (!isNetworkConnected) {
            if (!hasWeatherLoaded()) {
                if (mWeatherIcon.getAnimation() != null) {
                    mWeatherIcon.clearAnimation();
                }
                mWeatherIcon.setImageResource(R.drawable.ic_signal_wifi_off);
                mWeatherStat.setText(R.string.no_network);
                mWeatherLocation.setText("");
                mWeatherTemp.setText("");
            }
        } else {
            // One full turn about the icon's centre lasts twice config_longAnimTime, e.g. 1000 ms
            // if that value is 500, and repeats until cleared.
            RotateAnimation rotate = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(mContext.getResources().getInteger(
                    android.R.integer.config_longAnimTime) * 2);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    mIsLoading = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mIsLoading = false;
                }
            });

            // A running spin is only cleared and replaced, keeping the timeout already queued.
            // Only a fresh spin resets the timeout, so restarts never push the error deadline
            // back.
            if (mWeatherIcon.getAnimation() != null) {
                mWeatherIcon.clearAnimation();
            } else {
                mLoadingHandler.removeCallbacks(mClearLoadingRunnable);
                mLoadingHandler.postDelayed(mClearLoadingRunnable, loadingDurationMax);
            }

            // Location and temperature are blanked here even when earlier data was shown.
            mWeatherIcon.setImageResource(R.drawable.ic_autorenew);
            mWeatherStat.setText(R.string.state_loading);
            mWeatherLocation.setText("");
            mWeatherTemp.setText("");
            mWeatherIcon.startAnimation(rotate);
        }
    }

    /**
     * Refetches only if the icon is visible and the last spin was still running.
     */
    private void renewLoadingIfNeed() {
        if (mWeatherIcon.getVisibility() == View.VISIBLE && mIsLoading) {
            getCurrentWeather();
        }
    }

    /**
     * Posting through the main-looper handler moves the update onto the UI thread and holds it for
     * loadingDurationMin. Clearing the animation makes any pending timeout a no-op. Status and
     * temperature get a trailing comma, so a weatherName of "Sunny" shows as "Sunny,".
     */
    @Override
    public void onWeatherUpdated(@NonNull final WeatherProvider.WeatherData data) {
        mLoadingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mWeatherIcon.clearAnimation();
                mWeatherIcon.setImageResource(WeatherProvider.getWeatherIconResourceId(data.weatherCode));
                mWeatherStat.setText(data.weatherName + ",");
                mWeatherTemp.setText(data.temperature + data.temperatureUnit + ",");
                mWeatherLocation.setText(data.cityName);
                mHasWeatherData = true;
            }
        }, loadingDurationMin);
    }

}
