package net.ixlalor.h2launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start command of the README: starts the home activity as Android does (the HOME intent)
 * with a few apps installed, draws its window into target/launcher-start.png and prints the path
 * and what the workspace and hotseat hold.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStartTest {

    @Test
    public void homeShowsTheDefaultWorkspaceTheInstalledAppsAndTheHotseat() throws Exception {
        // A dialer (the default workspace puts the DIAL handler in the hotseat), a gallery (its
        // APP_GALLERY slot on the first page) and two apps the default workspace doesn't name.
        install("com.example.phone", "Phone", filter(Intent.ACTION_DIAL, Intent.CATEGORY_DEFAULT));
        install("com.example.gallery", "Gallery",
                filter(Intent.ACTION_MAIN, Intent.CATEGORY_DEFAULT, Intent.CATEGORY_APP_GALLERY));
        install("com.example.notes", "Notes");
        install("com.example.maps", "Maps");

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        Launcher launcher = Robolectric.buildActivity(Launcher.class, home).setup().get();
        idle();

        Workspace workspace = launcher.getWorkspace();
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < workspace.getChildCount(); i++) {
            if (!workspace.isCustomContentScreen(i)) {
                pages.add(describe((CellLayout) workspace.getChildAt(i)));
            }
        }
        String hotseat = describe(launcher.getHotseat().getLayout());

        File png = new File("target/launcher-start.png").getAbsoluteFile();
        View decor = launcher.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // No wallpaper is drawn under the window: a dark ground keeps the white labels readable.
        canvas.drawColor(Color.rgb(38, 50, 56));
        decor.draw(canvas);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen drawn to " + png);
        for (int i = 0; i < pages.size(); i++) {
            System.out.println("Workspace page " + (i + 1) + ": " + pages.get(i));
        }
        System.out.println("Hotseat: " + hotseat);

        // The default workspace's clock and gallery slot, the apps it doesn't name after them,
        // the quick page left of the first page, and the dialer in the hotseat.
        assertTrue(workspace.hasCustomContent());
        assertEquals(workspace.getDefaultPage(), workspace.getCurrentPage());
        assertEquals("(0,0) clock widget, (0,2) Gallery, (1,2) Maps, (2,2) Notes", pages.get(0));
        assertEquals("(0,0) Phone", hotseat);
    }

    /** The items of a page by cell, row by row, with the labels their views show. */
    private static String describe(CellLayout layout) {
        ShortcutAndWidgetContainer items = layout.getShortcutsAndWidgets();
        List<View> views = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            views.add(items.getChildAt(i));
        }
        views.sort((a, b) -> {
            ItemInfo x = (ItemInfo) a.getTag();
            ItemInfo y = (ItemInfo) b.getTag();
            return x.cellY != y.cellY ? x.cellY - y.cellY : x.cellX - y.cellX;
        });
        StringBuilder sb = new StringBuilder();
        for (View v : views) {
            ItemInfo info = (ItemInfo) v.getTag();
            String what;
            if (v instanceof TextView) {
                TextView label = (TextView) v;
                boolean icon = label.getCompoundDrawables()[1] != null;
                what = label.getText() + (icon ? "" : " (no icon)");
            } else if (info instanceof FolderInfo) {
                what = "folder " + ((FolderInfo) info).title;
            } else if (info instanceof LauncherAppWidgetInfo) {
                what = "clock widget";
            } else {
                what = String.valueOf(info.title);
            }
            sb.append(sb.length() > 0 ? ", " : "").append('(').append(info.cellX).append(',')
                    .append(info.cellY).append(") ").append(what);
        }
        return sb.toString();
    }

    private static IntentFilter filter(String action, String... categories) {
        IntentFilter f = new IntentFilter(action);
        for (String c : categories) {
            f.addCategory(c);
        }
        return f;
    }

    /** Installs an app with a launcher activity (and the other intent filters given). */
    private static void install(String pkg, String label, IntentFilter... filters)
            throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        pm.addIntentFilterForActivity(cn, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
        for (IntentFilter f : filters) {
            pm.addIntentFilterForActivity(cn, f);
        }
    }

    private static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(LauncherModel.getWorkerLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
