/*
 * Robolectric tests of the quick page as the standalone QuickPageExternalActivity, on a tall 411
 * by 1400 dp screen. Tests seed installed apps, widget providers and the fake Contacts and
 * Calendar providers below, then open the page through open. They act through touches dispatched
 * to the activity, clicks and dialogs, and let the model's worker looper and the main looper run
 * after each step. Stored cards are read back with LauncherModel.loadQuickPageDb, and storedTypes
 * turns them into a list of type numbers compared as strings. mController and mPage are shared by
 * every helper and set by open, or directly in the first test, so they are null until a page has
 * been opened.
 */
package net.ixlalor.h2launcher.quickpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.lib.widget.recyclerview.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.LauncherModel;
import net.ixlalor.h2launcher.LauncherSettings;
import net.ixlalor.h2launcher.QuickPageBroadcastReceiver;
import net.ixlalor.h2launcher.QuickPageExternalActivity;
import net.ixlalor.h2launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The quick page's jobs, on the standalone page started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class QuickPageTest {

    /**
     * Initialised per test instance, so each test uses the application Robolectric set up for it.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Replaced on each open; tests that reopen the page destroy the old controller first so only
     * one page is live.
     */
    private ActivityController<QuickPageExternalActivity> mController;
    private QuickPageExternalActivity mPage;

    @Test
    public void theBroadcastOpensTheStandalonePageUnlessTheSettingIsOff() {
        // Another app is the default home.
        ComponentName otherHome = new ComponentName("com.example.home", "com.example.home.Home");
        // A second home activity, made the preferred one, so the launcher is not the default home
        // when the broadcast arrives.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        activity(otherHome, "Home", home);
        mApp.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null, otherHome);

        // idle lets the receiver run and record the activity it starts.
        mApp.sendBroadcast(new Intent(QuickPageBroadcastReceiver.OPEN_QUICK_PAGE));
        idle();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(new ComponentName(mApp, QuickPageExternalActivity.class), started.getComponent());
        // The start comes from outside an activity, so FLAG_ACTIVITY_NEW_TASK is required for it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The page is built from the very intent the receiver started, so it starts as Android
        // would start it.
        mController = Robolectric.buildActivity(QuickPageExternalActivity.class, started).setup();
        mPage = mController.get();
        idle();
        assertTrue(mPage.findViewById(R.id.welcome_panel).isShown());

        // Drains every recorded start, including the page's own, so the assertNull below sees only
        // what the second broadcast starts.
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // The page's own start (its contacts permission request).
        }
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean("pref_quick_page", false).commit();
        mApp.sendBroadcast(new Intent(QuickPageBroadcastReceiver.OPEN_QUICK_PAGE));
        idle();
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void thePlusMenuAddsCardsThatComeBackAfterARestart() {
        ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Widget");
        // Registers the clock provider, so the widget picker below has exactly one entry.
        widgetProvider(clock, "Clock widget");
        // A page where the user removed the default apps and contacts cards; its note stays.
        mApp.getContentResolver().delete(LauncherSettings.QuickPage.CONTENT_URI,
                "type != " + LauncherSettings.QuickPage.NOTE, null);
        open();
        // Only the note row survives the delete, so the page starts with a single card of type 4.
        assertEquals("[4]", storedTypes());

        plus(R.id.fab_action_apps);
        plus(R.id.fab_action_contacts);
        plus(R.id.fab_action_widgets);
        // The widgets item opens a dialog; the latest dialog is that picker.
        Dialog picker = ShadowDialog.getLatestDialog();
        // (Robolectric gives the picker's grid no size, so it is laid out here.)
        GridView grid = find(picker.getWindow().getDecorView(), GridView.class);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 1000);
        // One installed provider gives one tile; clicking it must pick the widget and close the
        // picker.
        assertEquals(1, grid.getChildCount());
        grid.getChildAt(0).performClick();
        idle();
        assertFalse(picker.isShowing());
        // The note card: tap, type, done.
        writeNote("buy milk");

        assertEquals("[4, 4, 0, 1, 2]", storedTypes());
        // Destroying and reopening builds a new activity, so the unchanged list and the cards
        // below must come from the stored rows.
        mController.pause().stop().destroy();
        open();
        assertEquals("[4, 4, 0, 1, 2]", storedTypes());
        // The two grids, empty as nothing was launched yet and contacts may not be read.
        assertNotNull(findText(mPage.getQuickPageView(), mPage.getString(R.string.no_frequent_apps_here)));
        assertNotNull(findText(mPage.getQuickPageView(), mPage.getString(R.string.no_contacts_permission)));
        assertNotNull(findText(mPage.getQuickPageView(), "buy milk"));
        assertNotNull(shownWidget());
    }

    @Test
    public void otherAppsAddAndRemoveAWidgetCardThroughTheProvider() {
        ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Widget");
        widgetProvider(clock, "Clock widget");
        open();
        // The other app's own widget, bound by it.
        int widgetId = new AppWidgetHost(mApp, 77).allocateAppWidgetId();
        // Succeeds only because widgetProvider allowed binding; the id comes from a separate host
        // with id 77, standing for the other app's host.
        assertTrue(AppWidgetManager.getInstance(mApp).bindAppWidgetIdIfAllowed(widgetId, clock));
        Bundle extras = new Bundle();
        extras.putInt("widget_id", widgetId);
        extras.putString("package", clock.getPackageName());
        extras.putString("class", clock.getClassName());

        // The provider's call method takes the operation as its argument, add or remove, and the
        // widget in the extras.
        Bundle added = mApp.getContentResolver().call(LauncherSettings.ExternalWidget.CONTENT_URI,
                "manageWidget", "add", extras);
        assertTrue(added.getBoolean("success"));
        // The provider does its work off the main thread, so the test polls until the last stored
        // row has type 2.
        waitFor(() -> storedTypes().endsWith("2]"));
        assertNotNull(shownWidget());

        Bundle removed = mApp.getContentResolver().call(LauncherSettings.ExternalWidget.CONTENT_URI,
                "manageWidget", "remove", extras);
        assertTrue(removed.getBoolean("success"));
        // contains("2") on the formatted list holds while every stored type is a single digit, so
        // it means no row of type 2 is left.
        waitFor(() -> !storedTypes().contains("2"));
        assertNull(shownWidget());
    }

    @Test
    public void frequentAppsShowTheMostLaunchedAppsLiveAndLaunchThroughTheHomeActivity() {
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        activity(new ComponentName("com.example.alpha", "com.example.alpha.Main"), "Alpha", main);
        activity(new ComponentName("com.example.beta", "com.example.beta.Main"), "Beta", main);
        ActivityController<Launcher> home = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        idle();
        // Alpha then Beta are started from the home screen.
        for (String app : new String[] {"Alpha", "Beta"}) {
            // findText needs the label shown on the home screen; the lifecycle round trip after
            // each click brings the home activity back as after a launch.
            findText(home.get().getWindow().getDecorView(), app).performClick();
            home.pause().stop().restart().start().resume();
            idle();
        }
        // Waits until the launch statistics know both packages before the page reads them.
        waitFor(() -> home.get().getStats().getMostLaunchedPackages(2).size() == 2);
        // Pausing and stopping home leaves the page about to open as the foreground activity.
        home.pause().stop();
        open();
        // With one launch each, Beta, the later one, is expected first.
        waitFor(() -> "[Beta, Alpha]".equals(frequentApps().toString()));

        // A tap on Alpha starts it through the home activity and counts as its launch.
        shadowOf(home.get()).getNextStartedActivity();
        // The start read just before this tap is dropped, so the next read is the tap's own start,
        // recorded on the home activity rather than on the page.
        tap(findText(mPage.getQuickPageView(), "Alpha"));
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        assertEquals("com.example.alpha", started.getComponent().getPackageName());
        // Bringing home back to the front completes the launch; Alpha, now launched twice against
        // Beta's once, is expected to move ahead.
        home.restart().start().resume();
        waitFor(() -> "[Alpha, Beta]".equals(frequentApps().toString()));
    }

    @Test
    public void favouriteContactsAskForThePermissionThenShowPhotosOrLettersAndOpenTheContact() {
        // Registers the fake at the contacts authority, so every contacts query the page makes
        // reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Stored before the page opens, so the page starts with this flag already set.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean("pref_has_shown_permissions_dialog", true).commit();
        open();
        // Without READ_CONTACTS the contacts card shows this empty text, and no contact name
        // appears yet.
        TextView asks = findText(mPage.getQuickPageView(), mPage.getString(R.string.no_contacts_permission));
        assertNotNull(asks);
        assertNull(findText(mPage.getQuickPageView(), "Ann"));
        // The empty view asks for the permission; the person grants it.
        tap(asks);
        // The tap on the empty text requests READ_CONTACTS.
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(mPage).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the request but delivers no result, so the grant is made and the
        // result passed to the page by hand.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS);
        mPage.onRequestPermissionsResult(QuickPageBaseActivity.PERMISSIONS_REQUEST,
                new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The fake stores a two-word display name, yet the card is expected to show only its first
        // word.
        waitFor(() -> findText(mPage.getQuickPageView(), "Ann") != null);

        // Each name's sibling icon view holds that contact's picture.
        ImageView ann = ((ViewGroup) findText(mPage.getQuickPageView(), "Ann").getParent())
                .findViewById(R.id.icon);
        ImageView bob = ((ViewGroup) findText(mPage.getQuickPageView(), "Bob").getParent())
                .findViewById(R.id.icon);
        // Bob has a photo, Ann a letter icon drawn at the icon's size.
        assertEquals(mPage.getDrawable(R.drawable.header_image_default).getIntrinsicWidth(),
                bob.getDrawable().getIntrinsicWidth());
        // A letter icon is drawn at favorite_contacts_image_size, while the photo keeps the
        // resource's own width because its URI points at header_image_default.
        assertEquals(mPage.getResources().getDimensionPixelSize(R.dimen.favorite_contacts_image_size),
                ann.getDrawable().getIntrinsicWidth());
        tap(findText(mPage.getQuickPageView(), "Ann"));
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The opened URI ends with the fake row's _ID, 1.
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1"), opened.getData());
    }

    @Test
    public void aNoteIsWrittenGetsACalendarReminderShowsItsTimeAndIsDeleted() {
        // The provider instance is kept so the test can read the fields it sets.
        Calendar calendar = Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        open();
        // A draft gets a reminder, then the editor is backed out of: its event goes with it.
        shown(R.id.note_container).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        ((TextView) editor.findViewById(R.id.note_content)).setText("call dad");
        // The reminder button opens a date dialog and then a time dialog, each confirmed with its
        // positive button.
        editor.findViewById(R.id.set_reminder).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reminder is written to the calendar from off the main thread, so the test waits for
        // the count.
        waitFor(() -> calendar.reminders == 1);
        idle();
        // Backing out of the editor discards the draft, and its event must be deleted.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> calendar.deleted);
        // Reset so the next waitFor sees a new delete, not this one.
        calendar.deleted = false;
        // The next note has no reminder of its own.
        writeNote("call mum");
        View card = cardOf(findText(mPage.getQuickPageView(), "call mum"));
        assertTrue(shownIn(card, R.id.note_timestamp).isShown());
        assertNull(findShown(card, R.id.reminder_icon));
        // The first stored row is checked here, before any move.
        assertTrue(LauncherModel.loadQuickPageDb(mApp).get(0).reminderTime <= 0);
        // Moved to the top first: its reminder must still land on its own row.
        longPress(card, card(1).getTop() + 5 - card.getTop() - card.getHeight() / 2f);
        // The long press above drags the card's centre to card(1)'s top plus 5 px: centre plus dy
        // is top + h/2 + card(1).top + 5 - top - h/2. The tap on card(2) then drops the selection.
        tap(card(2));
        assertEquals("[4, 0, 1, 4]", storedTypes());

        // Found again, because the reorder can rebind the note to another item view.
        card = cardOf(findText(mPage.getQuickPageView(), "call mum"));
        shownIn(card, R.id.set_reminder).performClick();
        idle();
        // Date, then time: today, this minute.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> calendar.reminders == 2);
        // The event title is the note's text.
        assertEquals("call mum", calendar.title);
        idle();
        card = cardOf(findText(mPage.getQuickPageView(), "call mum"));
        // After the reminder, the reminder_icon view is a TextView showing the reminder's time.
        TextView time = (TextView) shownIn(card, R.id.reminder_icon);
        assertFalse(time.getText().toString().isEmpty());
        QuickPageItemInfo stored = LauncherModel.loadQuickPageDb(mApp).get(0);
        assertEquals("call mum", stored.content);
        // The stored row keeps the event id the fake returned and a reminder time.
        assertEquals(Calendar.EVENT_ID, stored.reminderId);
        assertTrue(stored.reminderTime > 0);

        // Deleted in edit mode: the row and its calendar event go.
        longPress(card);
        tap(shownIn(card, R.id.dismiss_button));
        // Deleting in edit mode also deletes the note's calendar event, which sets the fake's
        // flag.
        waitFor(() -> calendar.deleted);
        assertEquals("[0, 1, 4]", storedTypes());
        assertNull(findText(mPage.getQuickPageView(), "call mum"));
    }

    @Test
    @Config(qualifiers = "+xhdpi")
    public void inEditModeCardsAreReorderedResizedAndDeletedAndThePageLeavesIt() {
        ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Widget");
        widgetProvider(clock, "Clock widget");
        // Allocated from the launcher's own host, so the page can show the widget without the
        // provider being called.
        int widgetId = LauncherAppState.getInstance().getAppWidgetHost().allocateAppWidgetId();
        AppWidgetManager.getInstance(mApp).bindAppWidgetIdIfAllowed(widgetId, clock);
        ContentValues widget = new ContentValues();
        widget.put("_id", 3);
        widget.put(LauncherSettings.QuickPage.TYPE, LauncherSettings.QuickPage.WIDGET);
        widget.put(LauncherSettings.QuickPage.SIZE, -1);
        widget.put(LauncherSettings.QuickPage.WIDGET_ID, widgetId);
        widget.put(LauncherSettings.QuickPage.COMPONENT, clock.flattenToString());
        // Inserted directly with id 3, type WIDGET and SIZE -1, as if the page had stored it; open
        // then loads it as the fourth row.
        mApp.getContentResolver().insert(LauncherSettings.QuickPage.CONTENT_URI, widget);
        open();
        assertEquals("[0, 1, 4, 2]", storedTypes());
        // Attached with no stored height: the widget is told its width and default height (160dp) in dp.
        Bundle attached = AppWidgetManager.getInstance(mApp).getAppWidgetOptions(widgetId);

        // Drag the apps card below the contacts card.
        longPress(card(1), card(2).getBottom() - card(1).getTop() - card(1).getHeight() / 2f);
        // The drag moved the finger by card(2).bottom - card(1).top - card(1).height/2, so it ends
        // on card(2)'s bottom edge, and the first two stored rows swap.
        assertEquals("[1, 0, 4, 2]", storedTypes());
        // The dropped card stays picked until a tap elsewhere.
        assertTrue(mPage.isEditingQuickPageItem());
        tap(card(1));
        assertFalse(mPage.isEditingQuickPageItem());

        // Held without moving: edit mode with a resize handle and a delete button.
        View widgetCard = card(4);
        // The widget is stored row 3, which shows at adapter position 4.
        longPress(widgetCard);
        assertTrue(mPage.isEditingQuickPageItem());
        View handle = shownIn(widgetCard, R.id.drag_handle_touchable);
        int before = widgetCard.getHeight();
        // The handle is pulled down 200 px in ten 20 px moves, each followed by 16 ms of looper
        // time.
        float[] c = centre(handle);
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, c[0], c[1]);
        for (int i = 1; i <= 10; i++) {
            touch(down, MotionEvent.ACTION_MOVE, c[0], c[1] + 20 * i);
        }
        // Read before release, to compare what the widget is told mid-drag with what it is told
        // after.
        Bundle dragged = AppWidgetManager.getInstance(mApp).getAppWidgetOptions(widgetId);
        touch(down, MotionEvent.ACTION_UP, c[0], c[1] + 200);
        idle();
        assertTrue(card(4).getHeight() > before);
        // Row 3 is the widget; its stored height must now be positive.
        int size = LauncherModel.loadQuickPageDb(mApp).get(3).size;
        assertTrue(size > 0);
        Bundle options = AppWidgetManager.getInstance(mApp).getAppWidgetOptions(widgetId);
        // The widget is told its width (300 px) and new height, less the host's equal paddings.
        float density = mPage.getResources().getDisplayMetrics().density;
        // At xhdpi the density is 2, so the 300 px width is 150 dp. If the stored size were 560
        // px, minWidth minus minHeight would be 150 - 280 = -130, give or take 1.
        assertEquals(Math.round(300 / density) - Math.round(size / density),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                        - options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT), 1);
        assertEquals(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                attached.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
        // With no stored height the widget is told 160 dp, so at attach the difference is exactly
        // 150 - 160 = -10.
        assertEquals(Math.round(300 / density) - 160, attached.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                - attached.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
        // During the drag the widget is told dp too, as on release.
        assertEquals(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                dragged.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
        // The height told mid-drag may differ from the final one by up to 2 dp.
        assertEquals(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
                dragged.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT), 2);

        // A tap elsewhere leaves edit mode; so does leaving the page.
        tap(card(1));
        assertFalse(mPage.isEditingQuickPageItem());
        longPress(card(1));
        assertTrue(mPage.isEditingQuickPageItem());
        // Pausing the page must end edit mode; resume restores the page for the rest of the test.
        mController.pause();
        assertFalse(mPage.isEditingQuickPageItem());
        mController.resume();
        idle();

        // The note card is deleted.
        View note = card(3);
        // After the reorder the note is card(3), and deleting it leaves the other three rows in
        // order.
        longPress(note);
        tap(shownIn(note, R.id.dismiss_button));
        assertEquals("[1, 0, 2]", storedTypes());
        assertFalse(mPage.isEditingQuickPageItem());
    }

    @Test
    public void theHeaderShowsTheWeatherAndItsSettingsDialogSetsTitleAndWeather() {
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // The weather app is installed with a launcher entry, and the home activity is started
        // before its broadcast is sent.
        activity(new ComponentName("net.ixlalor.weather", "net.ixlalor.weather.app.MainActivity"),
                "Weather", main);
        Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        Bundle weather = new Bundle();
        weather.putInt("CurrentWeatherTypeId", 1);
        weather.putString("CurrentWeatherName", "Sunny");
        weather.putInt("CurrentTemp", 21);
        weather.putString("CurrentTempUnit", "c");
        weather.putString("CityName", "Oslo");
        // The weather data travels as a Bundle extra under OpWeatherInfo.
        mApp.sendBroadcast(new Intent("net.ixlalor.weather.RECEIVE_LOCATION_WEATHER")
                .putExtra("OpWeatherInfo", weather));
        idle();
        open();
        waitFor(() -> findText(mPage.getQuickPageView(), "Oslo") != null);
        // Temperature 21 with unit c is expected to show as 21°C followed by a comma.
        assertNotNull(findText(mPage.getQuickPageView(), "21°C,"));

        // A long press on the welcome panel opens the header settings dialog.
        longPress(shown(R.id.welcome_panel));
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        ((TextView) settings.findViewById(R.id.temp_settings_header_edit_text)).setText("Good day");
        // The weather row is clicked once before saving; the checks below expect the city to be
        // gone afterwards.
        settings.findViewById(R.id.temp_settings_weather_container).performClick();
        ((AlertDialog) settings).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Good day", ((TextView) shown(R.id.welcome_title)).getText().toString());
        assertNull(findText(mPage.getQuickPageView(), "Oslo"));
        // After a restart both the title and the hidden weather must come from stored settings.
        mController.pause().stop().destroy();
        open();
        assertEquals("Good day", ((TextView) shown(R.id.welcome_title)).getText().toString());
        assertNull(findText(mPage.getQuickPageView(), "Oslo"));
    }

    @Test
    public void theDrawerListsTheAppsSortedWithALetterIndex() {
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        activity(new ComponentName("com.example.zeta", "com.example.zeta.Main"), "Zeta", main);
        activity(new ComponentName("com.example.beta", "com.example.beta.Main"), "Beta", main);
        activity(new ComponentName("com.example.alpha", "com.example.alpha.Main"), "alpha", main);
        // A lowercase label and a label starting with a digit test the sort and the index.
        activity(new ComponentName("com.example.nine", "com.example.nine.Main"), "9 Apps", main);
        open();
        // A swipe in from the left edge.
        View list = mPage.findViewById(R.id.listview);
        // The swipe starts at x = 2, at the edge, and ten 60 px moves end it at 602 px.
        float y = centre(list)[1];
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, 2, y);
        for (int i = 1; i <= 10; i++) {
            touch(down, MotionEvent.ACTION_MOVE, 2 + 60 * i, y);
        }
        touch(down, MotionEvent.ACTION_UP, 602, y);
        idle();
        assertTrue(mPage.isDrawerOpen());

        // Labels are read in adapter order; other installed apps may appear too, so presence is
        // checked with containsAll.
        ListView apps = (ListView) shown(R.id.app_list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            labels.add(((ResolveInfo) apps.getAdapter().getItem(i)).loadLabel(mApp.getPackageManager()).toString());
        }
        List<String> sorted = new ArrayList<>(labels);
        // Collections.sort uses String's natural order, which is case-sensitive: digits, then
        // capitals, then lowercase, e.g. 9 Apps, Beta, Zeta, alpha. The adapter must already be in
        // that order.
        java.util.Collections.sort(sorted);
        assertEquals(sorted, labels);
        assertTrue(labels.containsAll(java.util.Arrays.asList("9 Apps", "Beta", "Zeta", "alpha")));
        ViewGroup index = shown(R.id.side_index);
        List<String> letters = new ArrayList<>();
        for (int i = 0; i < index.getChildCount(); i++) {
            letters.add(((TextView) index.getChildAt(i)).getText().toString());
        }
        // The digit-led label falls under #, which comes first; a lowercase first letter keeps its
        // case in the index.
        assertEquals("#", letters.get(0));
        assertTrue(letters.containsAll(java.util.Arrays.asList("B", "Z", "a")));
        assertTrue(findText(apps, "Beta") != null);

        // Back must close the drawer, not finish the page.
        mPage.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mPage.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The drawer slides out over drawn frames.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // The drawer's slide-out advances over drawn frames, so 60 frames of 16 ms, about 1 s in
        // all, are both run on the looper and drawn onto a 1 by 1 bitmap.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            mPage.getWindow().getDecorView().draw(canvas);
        }
        assertFalse(mPage.isDrawerOpen());
        assertFalse(mPage.isFinishing());
    }

    // ---- Helpers -------------------------------------------------------------------------------

    private void open() {
        // Builds a fresh page from an explicit-component intent, resumes it with setup, and idles
        // so the model's load and what it binds have run. Calling it again after destroying the
        // old page is how tests check what survives a restart.
        mController = Robolectric.buildActivity(QuickPageExternalActivity.class,
                new Intent().setComponent(new ComponentName(mApp, QuickPageExternalActivity.class)))
                .setup();
        mPage = mController.get();
        idle();
    }

    /** Opens the "+" menu and presses one of its items. */
    private void plus(int item) {
        // Each step idles, and the item must be shown before it is clicked, so a menu that failed
        // to open fails here.
        mPage.findViewById(R.id.main_fab).performClick();
        idle();
        View button = mPage.findViewById(item);
        assertTrue(button.isShown());
        button.performClick();
        idle();
    }

    /**
     * Needs a shown note_container; the editor dialog it opens gets the text, and the idle after
     * done lets the save run.
     */
    private void writeNote(String text) {
        View note = shown(R.id.note_container);
        note.performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor.isShowing());
        ((TextView) editor.findViewById(R.id.note_content)).setText(text);
        editor.findViewById(R.id.done_button).performClick();
        idle();
    }

    /**
     * Rows come in the order loadQuickPageDb returns them, formatted by List.toString: rows of
     * types 4, 0 and 1 give "[4, 0, 1]". Tests compare these strings, so both content and order
     * count.
     */
    private String storedTypes() {
        List<Integer> types = new ArrayList<>();
        for (QuickPageItemInfo info : LauncherModel.loadQuickPageDb(mApp)) {
            types.add(info.type);
        }
        return types.toString();
    }

    /**
     * Adds the activity if absent, gives it a fixed label, then an intent filter; the filter
     * call's checked exception becomes an AssertionError so callers need no throws clause.
     */
    private static void activity(ComponentName cn, String label, IntentFilter filter) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        try {
            pm.addIntentFilterForActivity(cn, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The provider needs an installed package, so a launcher activity named package.Main is added
     * first and its application info copied into the provider; resolveActivity would find nothing
     * without it. The provider asks for 300 by 200, and binding is allowed so
     * bindAppWidgetIdIfAllowed succeeds.
     */
    private void widgetProvider(ComponentName cn, String label) {
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        activity(new ComponentName(cn.getPackageName(), cn.getPackageName() + ".Main"), label, main);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = cn;
        info.minWidth = 300;
        info.minHeight = 200;
        info.label = label;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = cn.getPackageName();
        info.providerInfo.name = cn.getClassName();
        info.providerInfo.applicationInfo = mApp.getPackageManager()
                .resolveActivity(new Intent().setComponent(new ComponentName(cn.getPackageName(),
                        cn.getPackageName() + ".Main")), 0).activityInfo.applicationInfo;
        AppWidgetManager awm = AppWidgetManager.getInstance(mApp);
        shadowOf(awm).addInstalledProvider(info);
        shadowOf(awm).setAllowedToBindAppWidgets(true);
    }

    /** The shown view of the page with this id, or null. */
    @SuppressWarnings("unchecked")
    private <T extends View> T shown(int id) {
        // Unchecked cast: a caller expecting the wrong view type fails with ClassCastException at
        // its assignment.
        View v = findShown(mPage.getWindow().getDecorView(), id);
        return (T) v;
    }

    /**
     * Depth-first, returning the first match and skipping a subtree once its root is not shown.
     * isShown is false for views that are detached or under any invisible ancestor, so hidden
     * copies of an id are never returned.
     */
    private static View findShown(View root, int id) {
        if (root == null || !root.isShown()) {
            return null;
        }
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private AppWidgetHostView shownWidget() {
        // find ignores visibility, so this takes the first AppWidgetHostView in the page's tree
        // and gives null when that one is hidden, even if a later one were shown.
        AppWidgetHostView v = find(mPage.getQuickPageView(), AppWidgetHostView.class);
        return v != null && v.isShown() ? v : null;
    }

    /**
     * Same walk as findShown, matching a TextView whose whole text equals text; a label that only
     * contains it does not match.
     */
    private static TextView findText(View root, String text) {
        if (root == null || !root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Unlike the other searches it checks no visibility, and isInstance also matches subclasses.
     */
    private static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }


    /** The labels the frequent-apps card shows, in order. */
    private List<String> frequentApps() {
        // Reads the name view of each apps_grid child, in child order, skipping hidden or empty
        // names; with no shown grid the list is empty.
        List<String> names = new ArrayList<>();
        View grid = findShown(mPage.getQuickPageView(), R.id.apps_grid);
        if (grid != null) {
            ViewGroup flow = (ViewGroup) grid;
            for (int i = 0; i < flow.getChildCount(); i++) {
                TextView name = flow.getChildAt(i).findViewById(R.id.name);
                if (name != null && name.isShown() && name.getText().length() > 0) {
                    names.add(name.getText().toString());
                }
            }
        }
        return names;
    }

    /**
     * Dispatches to the activity, so x and y are window coordinates. A gesture's events share its
     * down time, and 16 ms of looper time, about one frame, pass after each so moves spread over
     * time.
     */
    private void touch(long down, int action, float x, float y) {
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        mPage.dispatchTouchEvent(ev);
        ev.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * The centre in window coordinates, matching what touch dispatches.
     */
    private static float[] centre(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new float[] {at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    /**
     * Down and up at the centre only 16 ms apart, far below the long-press timeout.
     */
    private void tap(View v) {
        float[] c = centre(v);
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(down, MotionEvent.ACTION_UP, c[0], c[1]);
        idle();
    }

    /** Holds a finger on the view, then drags it by dy (0: no move) and lifts it. */
    private void longPress(View v, float dy) {
        // The hold lasts the long-press timeout plus 200 ms before any move, so the long press has
        // fired first. The drag then runs in 20 equal steps: dy 100 moves 5 px a step, and the up
        // lands at exactly dy. With dy 0 the loop is skipped.
        float[] c = centre(v);
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, c[0], c[1]);
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        for (int i = 1; i <= 20 && dy != 0; i++) {
            touch(down, MotionEvent.ACTION_MOVE, c[0], c[1] + dy * i / 20);
        }
        touch(down, MotionEvent.ACTION_UP, c[0], c[1] + dy);
        idle();
    }

    private void longPress(View v) {
        longPress(v, 0);
    }

    /** The list's item view around a view in a card. */
    private View cardOf(View v) {
        // Climbs parents until reaching a direct child of the list; v must lie inside the list, or
        // the walk leaves it and fails on a cast or a null parent.
        RecyclerView list = mPage.findViewById(R.id.listview);
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        return v;
    }

    private View card(int position) {
        // Throws NullPointerException when the position has no laid-out holder. Adapter positions
        // run one ahead of stored rows: card(1) is row 0.
        RecyclerView list = mPage.findViewById(R.id.listview);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Like findShown, but fails the test at once when nothing shown has the id.
     */
    private static View shownIn(View root, int id) {
        View v = findShown(root, id);
        assertNotNull(v);
        return v;
    }

    /** Stands in for the system's contacts: Ann without a photo, Bob with one. */
    public static class Contacts extends ContentProvider {
        /**
         * Answers every query with the same two rows, whatever the URI, selection or order. Values
         * are added by column name, so only the columns the caller projected are filled and
         * MatrixCursor skips the rest.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            MatrixCursor c = new MatrixCursor(projection);
            // Both rows have been contacted three times and neither is starred; the first was
            // contacted later, 200 against 100, and has no photo.
            for (Object[] row : new Object[][] {{1, "Ann Lee", null, 200L}, {2, "Bob", photo(), 100L}}) {
                MatrixCursor.RowBuilder b = c.newRow();
                b.add(ContactsContract.Contacts._ID, row[0]);
                b.add(ContactsContract.Contacts.TIMES_CONTACTED, 3);
                b.add(ContactsContract.Contacts.LAST_TIME_CONTACTED, row[3]);
                b.add(ContactsContract.Contacts.DISPLAY_NAME, row[1]);
                b.add(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, row[2]);
                b.add(ContactsContract.Contacts.STARRED, 0);
            }
            return c;
        }

        /**
         * An android.resource URI naming the drawable by its resource id, so the page loads a real
         * image for the second contact.
         */
        private String photo() {
            return "android.resource://" + getContext().getPackageName() + "/"
                    + R.drawable.header_image_default;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Stands in for the system's calendar: one calendar the user owns. */
    public static class Calendar extends ContentProvider {
        /**
         * The id the fake gives the single event it creates; reminders must point at it, and only
         * a delete of this event sets deleted.
         */
        static final long EVENT_ID = 41;
        /**
         * Volatile because the app may call the provider off the main thread while the test polls
         * these fields in waitFor.
         */
        volatile String title;
        volatile int reminders;
        volatile boolean deleted;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            MatrixCursor c = new MatrixCursor(projection);
            // Only calendar queries get a row: id 5 with owner access. The two values are
            // positional, so the caller's projection must list exactly two columns in that order.
            if (uri.getPath().startsWith("/calendars")) {
                c.addRow(new Object[] {5, CalendarContract.Calendars.CAL_ACCESS_OWNER});
            }
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Event inserts must target calendar 5, the one query returned; the title is kept for
            // the test and the new event gets EVENT_ID.
            if (uri.getPath().startsWith("/events")) {
                assertEquals(5L, (long) values.getAsLong(CalendarContract.Events.CALENDAR_ID));
                title = values.getAsString(CalendarContract.Events.TITLE);
                return ContentUris.withAppendedId(uri, EVENT_ID);
            }
            // Any other insert counts as a reminder and must reference EVENT_ID; each one raises
            // the count tests wait for.
            assertEquals(EVENT_ID, (long) values.getAsLong(CalendarContract.Reminders.EVENT_ID));
            reminders++;
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            // True only for a delete of exactly events/41; any other delete sets it back to false,
            // and it always reports one row deleted.
            deleted = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, EVENT_ID)
                    .equals(uri);
            return 1;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Lets the model's worker, the main thread and its animations run. */
    private static void idle() {
        // Three rounds of draining the worker and then advancing main looper time by 400 ms, so
        // each call moves the clock 1.2 s and runs delayed posts and animation frames due in that
        // time.
        for (int i = 0; i < 3; i++) {
            shadowOf(LauncherModel.getWorkerLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    /** For work the app hands to its own background threads. */
    private static void waitFor(BooleanSupplier condition) {
        // Polls up to 300 times, with idle and a 20 ms wall-clock sleep between checks so real
        // threads progress. At worst about 6 s of real time and 360 s of looper time pass before
        // the final assertTrue fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
