/*
 * Wraps an analytics tracker in a process-wide singleton and holds constant tag and label names
 * for launcher events. init must run before get is used, and later init calls keep the first
 * instance. Each putAnalytics call forwards a tag plus a map of label-value pairs to the tracker's
 * onEvent. Both calls are gated by the SUPPORT_MDM flag, which is fixed to true.
 */
package net.ixlalor.h2launcher.util;

import android.content.Context;

import com.ixlalor.sdk.utils.OpAppTracker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AnalyticHelper {

	/**
	 * Event tags, passed as the first argument of putAnalytics to group labels by area.
	 */
	public static class Tag {
		// Home actions
		public static final String MDM_ACTIONS_TAG = "launcher.actions";
		// Home layout & feature settings
		public static final String MDM_OPTIONS_TAG = "launcher.options";
		// H2 specific settings
		public static final String MDM_OPTIONS_H2_TAG = "launcher.options.h2";
		// Shelf
		public static final String MDM_SHELF_TAG = "launcher.shelf";
	}

	/**
	 * Label names used as keys in the data map sent with a tag.
	 */
	public static class Label {
		// Launcher actions
		public static final String MDM_ACTIONS_ICON_REARRANGE = "icon_rearrange";
		public static final String MDM_ACTIONS_ICON_ALIGN = "icon_align";

		public static final String MDM_ACTIONS_ICON_REARRANGE_FOLDER = "icon_rearrange_folder";

		/**
		 * @see {@value #MDM_ACTIONS_ICON_ALIGN}
		 */
		public static final String MDM_ACTIONS_ICON_ALIGN_BACK = "icon_align_back";

		// Home options
		public static final String MDM_OPTIONS_LAYOUT_SWITCH = "layout_switch";
		public static final String MDM_OPTIONS_SEARCH_BAR = "search_bar";
		public static final String MDM_OPTIONS_GESTURE_ICON_SIZE = "icon_size";
		public static final String MDM_OPTIONS_GESTURE_QUICK_NOTIFY = "g_quick_notification";
		public static final String MDM_OPTIONS_GESTURE_QUICK_SEARCH = "g_quick_search";
		public static final String MDM_OPTIONS_GESTURE_SHELF = "g_shelf";
		public static final String MDM_OPTIONS_GESTURE_ICON_PACK = "icon_pack";
		public static final String MDM_OPTIONS_TIME_WIDGET_LOCK = "time_widget_lock";
		public static final String MDM_OPTIONS_TIME_WIDGET_HOME = "time_widget_home";
		public static final String MDM_OPTIONS_H2_WALLPAPER_TYPE = "wallpaper_type";
		public static final String MDM_OPTIONS_H2_WALLPAPER_MODE = "wallpaper_mode";
		public static final String MDM_OPTIONS_H2_WALLPAPER_COLOR = "wallpaper_color";
		public static final String MDM_OPTIONS_H2_WALLPAPER_BLUR = "wallpaper_blur";
		public static final String MDM_OPTIONS_H2_WIDGET = "h2_widget";

		// H2 Action
		public static final String MDM_SHELF_WEATHER_STATUS = "shelf_weather";
		public static final String MDM_SHELF_WEATHER_ENTRY = "shelf_weather_click";
		public static final String MDM_SHELF_GREETINGS = "grt";
		public static final String MDM_SHELF_CARD_ADDED = "board_add";
		public static final String MDM_SHELF_CARD_REMOVED = "board_remove";
		public static final String MDM_SHELF_WIDGET_ADDED = "widget_add";
		public static final String MDM_SHELF_WIDGET_REMOVED = "widget_remove";
		public static final String MDM_SHELF = "shelf";
		public static final String MDM_SHELF_TILE_COUNT = "tile_count";
		public static final String MDM_SHELF_WIDGET_COUNT = "widget_count";
		public static final String MDM_SHELF_FREQUENT_CONTACTS_SIZE = "fc_board_size";
		public static final String MDM_SHELF_FREQUENT_APP_SIZE = "fa_board_size";
		public static final String MDM_SHELF_TILE_HEIGHT_ADJUSTED = "tile_height";

	}

	/**
	 * Created by the first init call and never replaced or cleared.
	 */
	private static AnalyticHelper sInstance;
	/**
	 * Because this is constant true, the tracker is always created and every event path runs.
	 * Setting it false leaves mAppTracker null and turns both putAnalytics overloads into no-ops.
	 */
	private final boolean SUPPORT_MDM = true;

	/**
	 * Later calls are ignored together with their context, so only the first context passed ever
	 * reaches the tracker.
	 */
	public static void init(Context context) {
		if (sInstance == null) {
			sInstance = new AnalyticHelper(context);
		}
	}

	/**
	 * Returns null until init has run, so a caller that uses the result earlier gets a
	 * NullPointerException.
	 */
	public static AnalyticHelper get() {
		return sInstance;
	}

	private OpAppTracker mAppTracker = null;

	private AnalyticHelper(Context context) {
		if (SUPPORT_MDM) {
			mAppTracker = new OpAppTracker(context);
		}
	}

	/**
	 * Wraps one label-value pair in a new map and sends it as one event; for example,
	 * (launcher.options, search_bar, "1") sends {search_bar=1} under launcher.options.
	 */
	public final void putAnalytics(String tag, String label, String value)
	{
		if (SUPPORT_MDM)
		{
			Map<String, String> mdmData = new HashMap<String, String>();
			mdmData.put(label, value);
			mAppTracker.onEvent(tag, mdmData);
		}
	}

	/**
	 * A null or empty map is dropped without sending an event, unlike the single-pair overload,
	 * which always sends.
	 */
	public final void putAnalytics(String tag, Map<String, String> mdmData) {
		if (SUPPORT_MDM && mdmData != null && mdmData.size() > 0) {
			mAppTracker.onEvent(tag, mdmData);
		}
	}

	/**
	 * Logs the tag at info level and each label-value pair at debug level under the MDM log tag,
	 * in the map's own iteration order.
	 */
	private void dump(String tag, Map<String, String> mdmInfo) {
		Logger.i("MDM", "Tag:%s", tag);
		Set<String> keys = mdmInfo.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String label = it.next();
			String value = mdmInfo.get(label);
			Logger.d("MDM", "label:%s,value:%s", label, value);
		}
	}
}
