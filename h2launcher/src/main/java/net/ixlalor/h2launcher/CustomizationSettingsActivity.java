/*
 * Shows CustomizationSettingsFragment in a window without a title bar, placing it in
 * fragment_container under a tag.
 */
package net.ixlalor.h2launcher;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

public class CustomizationSettingsActivity extends FragmentActivity {

    private static final String TAG_CUSTOMIZATION_SETTINGS = "customization_settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.op_setting_activity_layout);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        CustomizationSettingsFragment settingsFragment = new CustomizationSettingsFragment();

        fragmentTransaction.replace(R.id.fragment_container, settingsFragment,
                TAG_CUSTOMIZATION_SETTINGS);
        fragmentTransaction.commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on every stop means that leaving the screen, for example by going home, closes
        // it instead of keeping it for a return.
        finish();
    }
}
