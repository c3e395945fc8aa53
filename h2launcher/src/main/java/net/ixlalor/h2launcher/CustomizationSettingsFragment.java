/*
 * Builds the customization screen from a layout with two controls: a switch for the widgets button
 * and a radio group for the drawer grid size. onCreateView wires both with the inflater's context.
 * Flipping the switch writes a boolean into the gesture settings preferences. Picking a radio
 * button saves its size through PreferencesHelper. Each change is written from its listener as it
 * happens, with no separate save step.
 */
package net.ixlalor.h2launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.config.PreferencesHelper.AppDrawerSizeCatalog;
import net.ixlalor.h2launcher.oos.StyleManager;

/**
 * The home-screen customization settings: whether the widgets button shows (only where the style
 * lets the user choose) and the size of the apps drawer grid. Each choice is stored at once where
 * the launcher reads it.
 */
public class CustomizationSettingsFragment extends Fragment {

    /** Where StyleManager.showWidgetsButton() reads the user's choice. */
    private static final String GESTURE_SETTINGS = "gesture_settings";
    /**
     * Key of the switch's boolean inside the GESTURE_SETTINGS preferences file.
     */
    private static final String WIDGETS_ENABLED_SAVED = "widgets_enabled_saved";

    /** In the order of R.array.grid_size_entries. */
    private static final AppDrawerSizeCatalog[] DRAWER_SIZES = {
            AppDrawerSizeCatalog.SMALL, AppDrawerSizeCatalog.STANDARD, AppDrawerSizeCatalog.LARGE};

    /**
     * The system needs a public no-argument constructor to re-create the fragment.
     */
    public CustomizationSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.customization_settings_fragment, container, false);
        final Context context = inflater.getContext();
        setUpWidgetsSwitch(context, root);
        setUpAppDrawerSize(context, root);
        return root;
    }

    private void setUpWidgetsSwitch(final Context context, View root) {
        View row = root.findViewById(R.id.widgets_button_row);
        Switch widgetsSwitch = (Switch) root.findViewById(R.id.widgets_button_switch);
        StyleManager styleManager = StyleManager.getInstance();
        // When the row is hidden, no listener is attached, so nothing is ever written for this
        // choice.
        if (styleManager == null || !styleManager.showWidgetsButtonConfigurable()) {
            row.setVisibility(View.GONE);
            return;
        }
        // Set before the listener is attached, so showing the stored state doesn't write it back.
        widgetsSwitch.setChecked(styleManager.showWidgetsButton());
        widgetsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences prefs =
                        context.getSharedPreferences(GESTURE_SETTINGS, Context.MODE_PRIVATE);
                // apply() writes in the background and reports no failure.
                prefs.edit().putBoolean(WIDGETS_ENABLED_SAVED, isChecked).apply();
            }
        });
    }

    private void setUpAppDrawerSize(final Context context, View root) {
        RadioGroup group = (RadioGroup) root.findViewById(R.id.app_drawer_size_group);
        String[] entries = PreferencesHelper.getGridEntries(context);
        AppDrawerSizeCatalog current = PreferencesHelper.getAppDrawerSizeCatalog(context);
        // One button for each index that has both a label and a size; e.g. 4 entries and 3 sizes
        // give 3 buttons.
        int count = Math.min(entries.length, DRAWER_SIZES.length);
        for (int i = 0; i < count; i++) {
            RadioButton button = new RadioButton(context);
            // Each button needs its own id, because check() and the listener's findViewById work
            // by id.
            button.setId(View.generateViewId());
            button.setText(entries[i]);
            // The tag carries the size, so the listener maps the checked button back to it without
            // relying on order.
            button.setTag(DRAWER_SIZES[i]);
            group.addView(button, new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // If the stored size matches no button, none starts checked.
            if (DRAWER_SIZES[i] == current) {
                group.check(button.getId());
            }
        }
        // Installed after the initial check(), so building the group saves nothing.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                View checked = radioGroup.findViewById(checkedId);
                // checkedId is -1 when the group is cleared; findViewById then gives null and
                // nothing is saved.
                if (checked != null && checked.getTag() instanceof AppDrawerSizeCatalog) {
                    PreferencesHelper.setAppDrawerSizeCatalog(context,
                            (AppDrawerSizeCatalog) checked.getTag());
                }
            }
        });
    }
}
