package net.ixlalor.h2launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.compat.UserManagerCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Shared steps of the folders view and icon rearrangement tests: installed apps, the home
 * activity started as Android starts it, waiting for the model and the app's worker threads, and
 * the stored favorites read back through the provider.
 */
public final class FoldersTestSupport {

    private FoldersTestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static ComponentName app(int i) {
        return new ComponentName("com.ex.app" + i, "com.ex.app" + i + ".Main");
    }

    /** Installs launcher activities com.ex.appN/.Main for N in [0, count). */
    public static void installApps(int count) throws Exception {
        ShadowPackageManager spm = shadowOf(context().getPackageManager());
        for (int i = 0; i < count; i++) {
            spm.addActivityIfNotPresent(app(i));
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            spm.addIntentFilterForActivity(app(i), filter);
        }
    }

    /**
     * Stores a folder on the first screen holding the given apps, as a previous run leaves it.
     * Returns the folder's id.
     */
    public static long storeFolder(String title, int cellX, int cellY, int... apps) {
        long serial = UserManagerCompat.getInstance(context())
                .getSerialNumberForUser(UserHandleCompat.myUserHandle());
        ContentValues folder = new ContentValues();
        folder.put(LauncherSettings.Favorites.ITEM_TYPE, LauncherSettings.Favorites.ITEM_TYPE_FOLDER);
        folder.put(LauncherSettings.Favorites.TITLE, title);
        folder.put(LauncherSettings.Favorites.CONTAINER, LauncherSettings.Favorites.CONTAINER_DESKTOP);
        folder.put(LauncherSettings.Favorites.SCREEN, 0);
        folder.put(LauncherSettings.Favorites.CELLX, cellX);
        folder.put(LauncherSettings.Favorites.CELLY, cellY);
        folder.put(LauncherSettings.Favorites.SPANX, 1);
        folder.put(LauncherSettings.Favorites.SPANY, 1);
        folder.put(LauncherSettings.Favorites.PROFILE_ID, serial);
        Uri uri = context().getContentResolver().insert(
                LauncherSettings.Favorites.CONTENT_URI, folder);
        long folderId = Long.parseLong(uri.getLastPathSegment());
        for (int rank = 0; rank < apps.length; rank++) {
            ContentValues item = new ContentValues();
            item.put(LauncherSettings.Favorites.ITEM_TYPE,
                    LauncherSettings.Favorites.ITEM_TYPE_APPLICATION);
            item.put(LauncherSettings.Favorites.INTENT, new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setComponent(app(apps[rank]))
                    .toUri(0));
            item.put(LauncherSettings.Favorites.CONTAINER, folderId);
            item.put(LauncherSettings.Favorites.CELLX, rank % Folder.COLUMNS);
            item.put(LauncherSettings.Favorites.CELLY, rank / Folder.COLUMNS);
            item.put(LauncherSettings.Favorites.RANK, rank);
            item.put(LauncherSettings.Favorites.PROFILE_ID, serial);
            context().getContentResolver().insert(LauncherSettings.Favorites.CONTENT_URI, item);
        }
        return folderId;
    }

    public static ActivityController<Launcher> startLauncher() {
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        settle();
        return controller;
    }

    /**
     * Stops the launcher and starts it again as a new process would: the app state (and with it
     * the model's loaded items) is dropped, so everything is read from the database again.
     */
    public static ActivityController<Launcher> restartLauncher(ActivityController<Launcher> old) {
        old.pause().stop().destroy();
        settle();
        // A different application context makes LauncherAppState start afresh, as in a new
        // process; the launcher's onCreate then sets the real one again.
        LauncherAppState.setApplicationContext(new ContextWrapper(context()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
        return startLauncher();
    }

    /** Runs the model's loader, the app's task worker and the main thread until all are idle. */
    public static void settle() {
        for (int i = 0; i < 8; i++) {
            shadowOf(LauncherModel.getWorkerLooper()).idle();
            Looper taskWorker = taskWorkerLooper();
            if (taskWorker != null) {
                shadowOf(taskWorker).idle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    private static Looper taskWorkerLooper() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && "TaskWorker".equals(t.getName()) && t.isAlive()) {
                return ((HandlerThread) t).getLooper();
            }
        }
        return null;
    }

    /** A stored favorite, read back through the provider. */
    public static final class Row {
        public long id;
        public String title;
        public ComponentName component;
        public long container;
        public long screen;
        public int cellX;
        public int cellY;
        public int rank;
        public int itemType;

        @Override
        public String toString() {
            return "{" + id + " " + (component != null ? component.getPackageName() : title)
                    + " c=" + container + " s=" + screen + " " + cellX + "," + cellY
                    + " r=" + rank + "}";
        }
    }

    public static List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        try (Cursor c = context().getContentResolver().query(
                LauncherSettings.Favorites.CONTENT_URI, null, null, null,
                LauncherSettings.Favorites._ID)) {
            while (c.moveToNext()) {
                Row r = new Row();
                r.id = c.getLong(c.getColumnIndexOrThrow(LauncherSettings.Favorites._ID));
                r.title = c.getString(c.getColumnIndexOrThrow(LauncherSettings.Favorites.TITLE));
                String intent = c.getString(c.getColumnIndexOrThrow(
                        LauncherSettings.Favorites.INTENT));
                if (intent != null) {
                    try {
                        r.component = Intent.parseUri(intent, 0).getComponent();
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
                r.container = c.getLong(c.getColumnIndexOrThrow(
                        LauncherSettings.Favorites.CONTAINER));
                r.screen = c.getLong(c.getColumnIndexOrThrow(LauncherSettings.Favorites.SCREEN));
                r.cellX = c.getInt(c.getColumnIndexOrThrow(LauncherSettings.Favorites.CELLX));
                r.cellY = c.getInt(c.getColumnIndexOrThrow(LauncherSettings.Favorites.CELLY));
                r.rank = c.getInt(c.getColumnIndexOrThrow(LauncherSettings.Favorites.RANK));
                r.itemType = c.getInt(c.getColumnIndexOrThrow(
                        LauncherSettings.Favorites.ITEM_TYPE));
                rows.add(r);
            }
        }
        return rows;
    }

    public static Row row(ComponentName cn) {
        for (Row r : rows()) {
            if (cn.equals(r.component)) {
                return r;
            }
        }
        return null;
    }

    public static Row row(long id) {
        for (Row r : rows()) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    /** The views below the group (depth first) whose tag is of the given kind. */
    public static <T> List<View> viewsTagged(View root, Class<T> tagType) {
        List<View> out = new ArrayList<>();
        collect(root, tagType, out);
        return out;
    }

    private static void collect(View v, Class<?> tagType, List<View> out) {
        if (tagType.isInstance(v.getTag())) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), tagType, out);
            }
        }
    }

    /** The view below root showing the app, or null. */
    public static View viewOf(View root, ComponentName cn) {
        for (View v : viewsTagged(root, ShortcutInfo.class)) {
            Intent intent = ((ShortcutInfo) v.getTag()).getIntent();
            if (intent != null && cn.equals(intent.getComponent())) {
                return v;
            }
        }
        return null;
    }

    public static FolderIcon folderIcon(Launcher launcher, long folderId) {
        for (View v : viewsTagged(launcher.getWorkspace(), FolderInfo.class)) {
            if (v instanceof FolderIcon && ((FolderInfo) v.getTag()).id == folderId) {
                return (FolderIcon) v;
            }
        }
        return null;
    }

    /**
     * A finger put down at (x, y) of the view, moved by (dx, dy) (both in the view's units) in
     * steps and lifted; the events enter at the window, as a person's touches do.
     */
    public static void drag(View target, float x, float y, float dx, float dy, int steps) {
        int[] loc = new int[2];
        target.getLocationInWindow(loc);
        View window = target.getRootView();
        // The view may be shrunk (the home screen in overview); its own scale maps its points.
        float wx = loc[0] + x * target.getScaleX();
        float wy = loc[1] + y * target.getScaleY();
        dx *= target.getScaleX();
        dy *= target.getScaleY();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, wx, wy, 0));
        for (int k = 1; k <= steps; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, wx + dx * k / steps, wy + dy * k / steps, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, wx + dx, wy + dy, 0));
        settle();
    }

    /** A tap at (x, y) of the view, entering at the window. */
    public static void tap(View target, float x, float y) {
        drag(target, x, y, 0, 0, 0);
    }

    /** The ids of the stored home screens, in order. */
    public static List<Long> screens() {
        List<Long> out = new ArrayList<>();
        try (Cursor c = context().getContentResolver().query(
                LauncherSettings.WorkspaceScreens.CONTENT_URI, null, null, null,
                LauncherSettings.WorkspaceScreens.SCREEN_RANK)) {
            while (c.moveToNext()) {
                out.add(c.getLong(c.getColumnIndexOrThrow(LauncherSettings.WorkspaceScreens._ID)));
            }
        }
        return out;
    }
}
