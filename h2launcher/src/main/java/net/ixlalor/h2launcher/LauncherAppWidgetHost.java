package net.ixlalor.h2launcher;

import android.appwidget.AppWidgetHost;
import android.content.Context;

import net.ixlalor.h2launcher.util.Logger;

/**
 * The app's widget host. It remembers whether it listens, so the shared host can be started
 * again after one screen stopped it.
 */
public class LauncherAppWidgetHost extends AppWidgetHost {
    private static final String TAG = "LauncherAppWidgetHost";

    public static final int APPWIDGET_HOST_ID = 1024;

    private boolean mListening;

    public LauncherAppWidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    @Override
    public void startListening() {
        try {
            super.startListening();
            mListening = true;
        } catch (RuntimeException e) {
            // The widget service may be missing or refuse the host; widgets then stay static.
            Logger.e(TAG, "startListening failed", e);
        }
    }

    @Override
    public void stopListening() {
        mListening = false;
        try {
            super.stopListening();
        } catch (RuntimeException e) {
            Logger.e(TAG, "stopListening failed", e);
        }
    }

    public boolean isListening() {
        return mListening;
    }
}
