package net.ixlalor.h2launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Switch;

import net.ixlalor.h2launcher.oos.StyleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The customization settings screen hosts its fragment, whose choices are stored. */
@RunWith(RobolectricTestRunner.class)
public class CustomizationSettingsActivityTest {

    @Before
    public void pointStyleManagerAtThisProcess() {
        // StyleManager keeps the first context of the process; each test's Application stands
        // for a new process, and a new instance takes its context.
        new StyleManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void showsTheFragmentInItsContainerAndStoresTheWidgetsButtonChoice() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app, CustomizationSettingsActivity.class.getName());
        FragmentActivity activity = Robolectric.buildActivity(CustomizationSettingsActivity.class,
                intent).setup().get();

        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertTrue(fragment instanceof CustomizationSettingsFragment);
        assertSame(activity.findViewById(R.id.fragment_container),
                fragment.getView().getParent());

        // The style lets the user choose the widgets button; it starts off.
        Switch widgets = (Switch) activity.findViewById(R.id.widgets_button_switch);
        assertFalse(widgets.isChecked());
        widgets.performClick();
        assertTrue(StyleManager.getInstance().showWidgetsButton());
    }
}
