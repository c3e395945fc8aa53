package net.ixlalor.h2launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.ixlalor.h2launcher.customizations.IconCustomizationCard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * What the icon-pack and customization tests share: installing apps and the test icon pack
 * (src/test/iconpack, built into iconpack.apk) as Android would, starting the home screen, and
 * reading an app's icon on it.
 */
public final class IconPackTestSupport {
    public static final String PACK = "com.example.iconpack";
    public static final String ALPHA = "com.example.alpha";
    public static final ComponentName ALPHA_MAIN = new ComponentName(ALPHA, ALPHA + ".Main");
    /** The colour of the pack's drawable "alpha" (and of its appfilter entry for ALPHA_MAIN). */
    public static final int PACK_RED = 0xFFFF0000;

    private IconPackTestSupport() {
    }

    private static ShadowPackageManager spm() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** An app with a launcher activity, labelled label; extra filters may be added. */
    public static void installApp(ComponentName cn, String label, IntentFilter... extra) {
        ActivityInfo ai = spm().addActivityIfNotPresent(cn);
        ai.nonLocalizedLabel = label;
        ai.applicationInfo.nonLocalizedLabel = label;
        ai.exported = true;
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        spm().addIntentFilterForActivity(cn, f);
        for (IntentFilter e : extra) {
            spm().addIntentFilterForActivity(cn, e);
        }
    }

    /**
     * The test icon pack: its resources are iconpack.apk, and its activity answers the icon-pack
     * action the launcher looks for (org.adw.launcher.THEMES, category DEFAULT).
     */
    public static void installIconPack() throws Exception {
        File apk = new File(IconPackTestSupport.class.getResource("iconpack.apk").toURI());
        PackageInfo pi = new PackageInfo();
        pi.packageName = PACK;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PACK;
        pi.applicationInfo.sourceDir = apk.getPath();
        pi.applicationInfo.publicSourceDir = apk.getPath();
        pi.applicationInfo.nonLocalizedLabel = "Red Pack";
        spm().installPackage(pi);
        ComponentName cn = new ComponentName(PACK, PACK + ".Theme");
        ActivityInfo ai = spm().addActivityIfNotPresent(cn);
        ai.nonLocalizedLabel = "Red Pack";
        ai.exported = true;
        IntentFilter f = new IntentFilter("org.adw.launcher.THEMES");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        spm().addIntentFilterForActivity(cn, f);
        // What PackageManager.getResourcesForApplication gives for the pack, as Android would.
        Context packContext = RuntimeEnvironment.getApplication()
                .createPackageContext(PACK, Context.CONTEXT_IGNORE_SECURITY);
        ShadowPackageManager.resources.put(PACK, packContext.getResources());
    }

    /** Removes the icon pack and tells the launcher as Android does. */
    public static void uninstallIconPack() {
        // The shadow keeps a removed package's activities in its queries unless they go first.
        spm().removeActivity(new ComponentName(PACK, PACK + ".Theme"));
        spm().removePackage(PACK);
        ShadowPackageManager.resources.remove(PACK);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:" + PACK)));
    }

    private static ActivityController<Launcher> sHome;

    /** Starts the home activity as Android does; endHome ends it. */
    public static ActivityController<Launcher> startHome() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        sHome = Robolectric.buildActivity(Launcher.class, home).setup();
        idle();
        return sHome;
    }

    /** Ends the home activity as Android does, so that the next test starts afresh. */
    public static void endHome() {
        if (sHome != null) {
            sHome.pause().stop().destroy();
            sHome = null;
            idle();
        }
        // The size the icon card previews lives as long as the process; the next test is a new one.
        Utilities.setSelectedIconSize(IconCustomizationCard.ICON_SIZE_UNKNOWN);
    }

    /** Lets the model's worker and the main thread (animations included) finish. */
    public static void idle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(LauncherModel.getWorkerLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /**
     * Idles until done holds (at most about ten seconds): work in AsyncTasks (saving the cards,
     * loading icons) runs on real background threads before it posts its result.
     */
    public static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The view of the app on the pages or the hotseat. */
    public static BubbleTextView findIcon(Launcher launcher, ComponentName cn) {
        for (View v : launcher.getWorkspace().getAllItemViews()) {
            if (v instanceof BubbleTextView && v.getTag() instanceof ShortcutInfo
                    && cn.equals(((ShortcutInfo) v.getTag()).getTargetComponent())) {
                return (BubbleTextView) v;
            }
        }
        throw new AssertionError(cn + " is not on the home screen");
    }

    /** The colour in the middle of the app's icon on the home screen. */
    public static int iconColor(Launcher launcher, ComponentName cn) {
        Bitmap b = ((FastBitmapDrawable) findIcon(launcher, cn).getIcon()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }
}
