/*
 * Hosts the launcher's preference screen: onCreate picks a dark or light settings theme, then
 * places a SettingsFragment as the whole content area. The fragment loads the preference XML and
 * fills the icon pack list from IconPackHelper. When the user picks a pack, the fragment saves it
 * to a private shared preferences file, broadcasts "icon_pack_changed" and updates the list
 * summary. The activity finishes itself on pause, so reopening it always builds a fresh screen.
 */
package net.ixlalor.h2launcher;

import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

/**
 * Launcher settings activity.
 */
public class LauncherSettingsActivity extends Activity {
    private static final String ICON_PACK = "pref_icon_pack";
    private static final String QUICK_PAGE = "pref_quick_page";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the fragment transaction, so the fragment's views, inflated later, use the
        // chosen theme.
        setTheme(Utilities.isDarkModeTheme(this)
                ? R.style.SettingsThemeDark : R.style.SettingsTheme);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends the activity; the next launch runs onCreate again and re-reads
        // the installed icon packs.
        finish();
    }

    public static class SettingsFragment extends PreferenceFragment {

        private static final String MDM_SHELF_STATE = "shelf_state";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preference hierarchy must be loaded before the findPreference calls below;
            // otherwise they return null and the casts and setters fail.
            addPreferencesFromResource(R.xml.preferences);
            SwitchPreference quickPage = (SwitchPreference) getPreferenceManager()
                    .findPreference(QUICK_PAGE);
            quickPage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The value is parsed from its string form: "true" in any case gives true,
                    // anything else gives false.
                    boolean switchValue = Boolean.valueOf(newValue.toString());
                    Map<String, String> shelfStatusData = new HashMap<String, String>();
                    shelfStatusData.put(MDM_SHELF_STATE, "" + switchValue);
                    // Returning true lets the switch store the new value.
                    return true;
                }
            });
            // Add icon packs
            String currentValue = getActivity()
                    .getSharedPreferences("icon_pack_shared_preferences", Context.MODE_PRIVATE)
                    .getString("current_icon_pack",
                            IconPackHelper.CUSTOM_SYSTEM_DEFAULT_ICONS);
            // Row 0 holds the display names and row 1 the stored values, paired by index.
            final CharSequence[][] iconPackList = IconPackHelper.getIconPackList(getActivity(), true);
            final ListPreference listPref = (ListPreference) findPreference(ICON_PACK);
            listPref.setEntries(iconPackList[0]);
            listPref.setEntryValues(iconPackList[1]);
            // Selects the entry whose value matches the saved one; when nothing is saved yet, the
            // default is IconPackHelper.CUSTOM_SYSTEM_DEFAULT_ICONS.
            listPref.setValue(currentValue);
            listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The same value is stored under both keys, and commit writes synchronously,
                    // so receivers of the broadcast below can read the new value.
                    getActivity()
                            .getSharedPreferences("icon_pack_shared_preferences", Context.MODE_PRIVATE)
                            .edit()
                            .putString("current_icon_pack", newValue.toString())
                            .putString(IconPackHelper.ICON_PACK_PACKAGE_NAME_SAVED, newValue.toString())
                            .commit();
                    Intent intent = new Intent("icon_pack_changed");
                    getActivity().sendBroadcast(intent);
                    // Update preference summary
                    for (int i = 0; i < iconPackList[1].length; i++) {
                        // The summary comes from the matching index: if newValue equals the second
                        // stored value, the second display name becomes the summary.
                        String value = iconPackList[1][i].toString();
                        if (value.equals(newValue)) {
                            listPref.setSummary(iconPackList[0][i]);
                        }
                    }
                    // Returning true lets the ListPreference also persist newValue under its own
                    // key.
                    return true;
                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            if (v != null) {
                ListView lv = (ListView) v.findViewById(android.R.id.list);
                // Clears the default padding of the fragment's list.
                lv.setPadding(0, 0, 0, 0);
            }
            return v;
        }
    }
}
