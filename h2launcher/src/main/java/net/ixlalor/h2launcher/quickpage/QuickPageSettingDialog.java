/*
 * Builds the quick page settings alert dialog, and initDialog must be called before it is shown.
 * initDialog inflates a layout holding a welcome title field and a weather switch, both filled
 * from PreferencesHelper, and wires the confirm and cancel buttons. Confirm writes the switch
 * state and title back to preferences, records an analytics event when the title changed, sets the
 * WelcomePanel title and toggles weather updates only when the setting flipped. When the weather
 * package is missing or disabled, the switch is forced off and locked and a hint is shown;
 * otherwise tapping the whole row toggles the switch.
 */
package net.ixlalor.h2launcher.quickpage;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.ixlalor.lib.app.OPAlertDialog;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.quickpage.view.WelcomePanel;
import net.ixlalor.h2launcher.util.AnalyticHelper;

public class QuickPageSettingDialog extends OPAlertDialog {
    private QuickPageBaseActivity mActivity;

    protected QuickPageSettingDialog(Context context, int themeResId) {
        super(context, themeResId);
        // The context must be a QuickPageBaseActivity, or this cast throws ClassCastException; the
        // activity is later used for preferences and for its WelcomePanel.
        mActivity = (QuickPageBaseActivity) context;
    }

    public void initDialog() {
        final String oldTitle = PreferencesHelper.getWelcomeTitle(mActivity);
        View dialogView = LayoutInflater.from(mActivity).inflate(R.layout.quick_page_settings, null);
        setView(dialogView);
        final EditText welcomeTitleEditText = (EditText) dialogView
                .findViewById(R.id.temp_settings_header_edit_text);
        welcomeTitleEditText.setText(oldTitle);
        // Places the cursor after the stored title so typing appends to it.
        welcomeTitleEditText.setSelection(oldTitle.length());
        final ViewGroup weatherContainer = (ViewGroup) dialogView
                .findViewById(R.id.temp_settings_weather_container);
        final Switch weatherSwitch = (Switch) weatherContainer
                .findViewById(R.id.temp_settings_weather_switch);
        weatherSwitch.setChecked(PreferencesHelper.isWeatherEnabled(mActivity));
        // Toggling only records analytics; the preference is not written until the confirm button
        // is pressed, so cancelling leaves it unchanged.
        weatherSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AnalyticHelper.get().putAnalytics("launcher.shelf",
                        "shelf_weather",
                        String.valueOf(isChecked));
            }
        });
        final String confirmButton = mActivity.getResources().getString(R.string.action_confirm);
        final String cancelButton = mActivity.getResources().getString(android.R.string.cancel);
        setButton(DialogInterface.BUTTON_POSITIVE, confirmButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The stored value is read before it is overwritten on the next line so the change
                // check at the end can compare old and new states.
                final boolean enableWeather = PreferencesHelper.isWeatherEnabled(mActivity);
                final boolean enableNewWeather = weatherSwitch.isChecked();
                PreferencesHelper.setWeatherEnabled(mActivity, enableNewWeather);
                // Re-reads the stored title at click time rather than reusing the value captured
                // when the dialog was built.
                final String oldTitle = PreferencesHelper.getWelcomeTitle(mActivity);
                String newTitle = welcomeTitleEditText.getText().toString();
                if (!newTitle.equals(oldTitle)) {
                    AnalyticHelper.get().putAnalytics("launcher.shelf",
                            "grt", "1");
                }
                PreferencesHelper.setWelcomeTitle(mActivity, newTitle);
                // The visible panel is updated directly so the new title shows without reloading
                // the page.
                final WelcomePanel welcomePanel = mActivity.getWelcomePanel();
                welcomePanel.getWelcomeTitleView().setText(newTitle);
                // Weather updates are toggled only on a real change; for example, stored true and
                // switch still true leaves the panel untouched.
                if (enableWeather != enableNewWeather) {
                    welcomePanel.toggleWeatherUpdate(enableNewWeather);
                }
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, cancelButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // do nothing
            }
        });
        if (!Utilities.isPackageInstalled(mActivity, "net.ixlalor.weather")
                || !Utilities.isPackageEnabled(mActivity, "net.ixlalor.weather")) {
            // The listener is removed first so that forcing the switch off records no analytics
            // event; confirming afterwards stores weather as disabled.
            weatherSwitch.setOnCheckedChangeListener(null);
            weatherSwitch.setChecked(false);
            weatherSwitch.setEnabled(false);
            weatherSwitch.setClickable(false);
            final TextView weatherRemovedHint = (TextView) weatherContainer
                    .findViewById(R.id.temp_settings_weather_removed_hint);
            weatherRemovedHint.setVisibility(View.VISIBLE);
            // The container height becomes wrap content so the now visible hint fits under the
            // switch.
            ViewGroup.LayoutParams containerParams = weatherContainer.getLayoutParams();
            containerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            weatherContainer.setLayoutParams(containerParams);
        } else {
            weatherContainer.setForegroundGravity(Gravity.CENTER_VERTICAL);
            // Tapping anywhere in the row flips the switch, which also fires its change listener
            // and records analytics.
            weatherContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    weatherSwitch.setChecked(!weatherSwitch.isChecked());
                }
            });
        }
    }
}
