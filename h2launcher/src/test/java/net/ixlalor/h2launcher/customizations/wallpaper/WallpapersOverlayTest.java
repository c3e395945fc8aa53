/*
 * Drives the real launcher activity through overview into the wallpapers overlay and taps tiles as
 * a person would. It checks what each save leaves: files in app storage, the lock bitmap, stored
 * tiles and colours, and the global settings the blur wallpaper reads. openPicker builds and
 * resumes the home, reopen goes back through overview to the overlay, and save presses back and
 * lets fake time run past the save dialog's timeout. Each test calls openPicker, which sets the
 * controller and launcher fields that tearDown uses. Tiles are read from the grid's child views
 * through their tags, so the index and count helpers see only children that are laid out.
 */
package net.ixlalor.h2launcher.customizations.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.ixlalor.sdk.wrapper.android.app.OpWallpaperManager;

import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherModel;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.crop.UCropActivity;
import net.ixlalor.h2launcher.customizations.WallpaperCard;
import net.ixlalor.h2launcher.customizations.WallpaperPreview;
import net.ixlalor.h2launcher.customizations.WallpapersContainerView;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.LiveWallpaperTileInfo;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.PickWallpaperTileInfo;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.ResourceWallpaperInfo;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.SavedWallpaperTile;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.ThirdPartyWallpaperTile;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.UriWallpaperInfo;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.WallpaperTileInfo;
import net.ixlalor.h2launcher.wallpaper.BlurWallpaper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The wallpapers overlay opened from overview mode, as a person uses it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpapersOverlayTest {
    /**
     * Set in setUp and used for permissions, storage paths, preferences and broadcasts throughout.
     */
    private Application mApp;
    /**
     * Stays null until openPicker runs, and tearDown ends the home only when it was built.
     */
    private ActivityController<Launcher> mController;
    /**
     * The activity the controller built, kept so that helpers and tests share it for clicks and
     * view lookups.
     */
    private Launcher mLauncher;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The home activity ends as Android ends it, so the next test starts afresh. */
    @After
    public void tearDown() throws Exception {
        if (mController != null) {
            // Pause, stop and destroy run in lifecycle order, followed by idling, so work posted
            // while closing runs before the next test.
            mController.pause().stop().destroy();
            idle();
        }
    }

    @Test
    public void wallpapersButtonOpensPreviewsAndTiles() throws Exception {
        // Another app has a live wallpaper (its descriptor stood in by this app's), and one more
        // offers to set the wallpaper.
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        ComponentName live = new ComponentName("com.example.live", "com.example.live.Waves");
        // The added service's metadata points at the app's own blur wallpaper XML. The resources
        // map entry lets that XML be read for the other package.
        ServiceInfo service = pm.addServiceIfNotPresent(live);
        service.metaData = new Bundle();
        service.metaData.putInt(WallpaperService.SERVICE_META_DATA, R.xml.blur_wallpaper);
        // The filters make the service show as a live wallpaper and the activity as a
        // set-wallpaper handler, which gives the last two tiles asserted below.
        pm.addIntentFilterForService(live, new IntentFilter(WallpaperService.SERVICE_INTERFACE));
        ShadowPackageManager.resources.put("com.example.live", mApp.getResources());
        ComponentName picker = new ComponentName("com.example.walls", "com.example.walls.Pick");
        pm.addActivityIfNotPresent(picker);
        pm.addIntentFilterForActivity(picker, new IntentFilter(Intent.ACTION_SET_WALLPAPER));

        WallpapersRecyclerView grid = openPicker();

        WallpapersContainerView view = mLauncher.getWallpapersView();
        assertEquals(View.VISIBLE, view.getVisibility());
        WallpaperPreview preview = view.getWallpaperPreview();
        assertNotNull(preview.findViewWithTag(WallpaperPreview.LOCK_SCREEN));
        assertNotNull(preview.findViewWithTag(WallpaperPreview.HOME_SCREEN));
        // The preview opens on the home page, and both page tags must be present.
        assertEquals(WallpaperPreview.HOME_SCREEN, preview.getCurrentItem());
        List<WallpaperTileInfo> tiles = tiles(grid);
        // Tile order is the pick tile first, then a bundled resource tile, with the live tile and
        // the third-party tile last.
        assertTrue(tiles.get(0) instanceof PickWallpaperTileInfo);
        assertTrue(tiles.get(1) instanceof ResourceWallpaperInfo);
        assertTrue(tiles.get(tiles.size() - 2) instanceof LiveWallpaperTileInfo);
        assertTrue(tiles.get(tiles.size() - 1) instanceof ThirdPartyWallpaperTile);
    }

    @Test
    public void bundledTileSavedAppliesLockAndHomeAndComesBack() throws Exception {
        WallpapersRecyclerView grid = openPicker();
        // Child 2 comes after the pick tile and the first bundled tile; its tag is kept as the
        // expected stored tile.
        View tile = grid.getChildAt(2);
        WallpaperTileInfo picked = (WallpaperTileInfo) tile.getTag();
        tile.performClick();
        idle();
        WallpaperPreview preview = mLauncher.getWallpapersView().getWallpaperPreview();
        // A background on the home page's overlay view shows the tile is previewed before anything
        // is saved.
        assertNotNull(preview.findViewWithTag(WallpaperPreview.HOME_SCREEN)
                .findViewById(R.id.overlay).getBackground());

        save();

        // Home: the image BlurWallpaper draws. (The test runtime keeps one wallpaper info for
        // both screens, which the lock image then clears: the component switch is checked where
        // only the home screen is set.)
        assertTrue(new File(mApp.getFilesDir(), "wallpaper").length() > 0);
        assertNotNull(OpWallpaperManager.getKeyguardBitmap(WallpaperManager.getInstance(mApp)));
        // The home tile must equal the picked tile, while the lock tile is compared by name only.
        assertEquals(picked, PreferencesHelper.getWallpaperTile(mApp));
        assertEquals(picked.getName(), PreferencesHelper.getLockWallpaperTile(mApp).getName());

        reopen();
        // After reopening, the card must select the stored tile again.
        assertEquals(picked, mLauncher.getWallpapersView().getPager().getWallpaperCard()
                .getSelectedTile());

        // A lock-only save ends when Android reports the set wallpaper, well before the save's
        // 2 s timeout; the change is this app's, so its tile stays stored.
        preview.setCurrentItem(WallpaperPreview.LOCK_SCREEN);
        idle();
        // Takes the first bundled tile, or the next one when the first carries the name already
        // stored, so the lock change is a real change.
        int index = indexOf(grid, ResourceWallpaperInfo.class);
        WallpaperTileInfo other = tiles(grid).get(index);
        if (other.getName().equals(picked.getName())) {
            other = tiles(grid).get(++index);
        }
        grid.getChildAt(index).performClick();
        idle();
        mLauncher.onBackPressed();
        // The newest dialog after back is taken as the save's progress dialog.
        android.app.Dialog saving = ShadowDialog.getLatestDialog();
        assertTrue(saving.isShowing());
        // Waits up to 200 sleeps of 50 ms, about ten real seconds, for the worker to store the new
        // lock tile before the broadcast is sent.
        for (int i = 0; i < 200 && !other.getName().equals(
                PreferencesHelper.getLockWallpaperTile(mApp).getName()); i++) {
            Thread.sleep(50);
        }
        // The test runtime sends no broadcast when a wallpaper is set; Android's is sent here.
        mApp.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        // The report comes from the app's background worker; the fake clock stays short of the
        // save's 2 s timeout however long the worker takes.
        for (int i = 0, fakeMs = 0; i < 400 && saving.isShowing(); i++) {
            Thread.sleep(25);
            // The first 60 rounds advance the main looper by 25 ms each, stopping at 1500 ms.
            // After that only work already due runs, so fake time stays below 2000 ms while real
            // time allows up to 400 × 25 ms = 10 s.
            if (fakeMs < 1500) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
                fakeMs += 25;
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Fake time stayed under the timeout, so the dialog can only have closed because of the
        // broadcast.
        assertFalse(saving.isShowing());
        idle();
        // After the broadcast, the stored lock tile is still the one picked here.
        assertEquals(other.getName(), PreferencesHelper.getLockWallpaperTile(mApp).getName());
    }

    @Test
    public void lockOnlyPickWithGestureNavigationAndNoHomeTileIsSaved() throws Exception {
        // Gesture navigation is on, and no home wallpaper has been chosen in the app yet.
        Settings.Secure.putInt(mApp.getContentResolver(), "navigation_mode", 2);
        WallpapersRecyclerView grid = openPicker();
        // Switching the preview to the lock page before tapping makes the pick and save apply to
        // the lock screen only.
        mLauncher.getWallpapersView().getWallpaperPreview()
                .setCurrentItem(WallpaperPreview.LOCK_SCREEN);
        idle();
        int index = indexOf(grid, ResourceWallpaperInfo.class);
        WallpaperTileInfo picked = tiles(grid).get(index);
        grid.getChildAt(index).performClick();
        idle();

        save();

        assertNotNull(OpWallpaperManager.getKeyguardBitmap(WallpaperManager.getInstance(mApp)));
        assertEquals(picked.getName(), PreferencesHelper.getLockWallpaperTile(mApp).getName());
        // A lock-only save must leave no home tile stored.
        assertNull(PreferencesHelper.getWallpaperTile(mApp));
    }

    @Test
    public void galleryPickIsCroppedSavedAppliedAndDeleted() throws Exception {
        // A 900 by 1200 single-colour JPEG in the cache, handed back as the gallery's answer
        // below.
        File photo = writeImage(new File(mApp.getCacheDir(), "photo.jpg"), 900, 1200);
        WallpapersRecyclerView grid = openPicker();
        // Child 0 is the pick tile, which starts the in-app cropper for a result.
        grid.getChildAt(0).performClick();
        idle();
        ShadowActivity.IntentForResult crop = shadowOf(mLauncher).getNextStartedActivityForResult();
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent)
                .setup().get();
        // The cropper in turn asks for an image, and the test answers with the photo's file URI.
        ShadowActivity.IntentForResult pick = shadowOf(cropper).getNextStartedActivityForResult();
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        idle();
        cropper.findViewById(R.id.crop_done).performClick();
        idle();
        // The cropper's result goes back to the launcher, which then adds and selects a new tile.
        shadowOf(mLauncher).receiveResult(crop.intent, shadowOf(cropper).getResultCode(),
                shadowOf(cropper).getResultIntent());
        // The cropped photo shows as a new tile, chosen.
        WallpaperCard card = mLauncher.getWallpapersView().getPager().getWallpaperCard();
        // Allows up to ten idle calls for the selected tile to become the new URI tile.
        for (int i = 0; i < 10 && !(card.getSelectedTile() instanceof UriWallpaperInfo); i++) {
            idle();
        }
        assertTrue(card.getSelectedTile() instanceof UriWallpaperInfo);

        save();

        // Saved as a file, with its crop for the other orientation.
        List<SavedWallpaperTile> saved = SavedWallpaperManager.loadThumbnailsAndImageIdList(mApp);
        List<String> paths = new ArrayList<>();
        for (SavedWallpaperTile tile : saved) {
            paths.add(tile.getWallpaper());
        }
        // The stored home tile's path must be one of the saved wallpapers' paths.
        assertTrue(paths.contains(PreferencesHelper.getWallpaperTile(mApp).getWallpaper()));
        assertTrue(new File(mApp.getFilesDir(), "wallpaper").length() > 0);
        // Another wallpaper is applied; the saved one is then deleted with a long press.
        reopen();
        grid.getChildAt(indexOf(grid, ResourceWallpaperInfo.class)).performClick();
        idle();
        save();
        reopen();
        // Counts are taken before deleting, so the grid and the saved list can each be checked to
        // drop by exactly one.
        int shown = count(grid, SavedWallpaperTile.class);
        View savedTile = grid.getChildAt(indexOf(grid, SavedWallpaperTile.class));
        File image = new File(((SavedWallpaperTile) savedTile.getTag()).getWallpaper());
        assertTrue(image.exists());
        // The long press must report that it was handled, and it opens a confirmation dialog whose
        // positive button deletes the image.
        assertTrue(savedTile.performLongClick());
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(image.exists());
        // saved is the list loaded after the first save, so its size minus one is the expected
        // length after deleting.
        assertEquals(saved.size() - 1, SavedWallpaperManager.loadThumbnailsAndImageIdList(mApp).size());
        assertEquals(shown - 1, count(grid, SavedWallpaperTile.class));
    }

    @Test
    public void colourSwatchAndBlurAreStoredAndReachBlurWallpaper() throws Exception {
        WallpapersRecyclerView grid = openPicker();
        // A bundled tile is saved first, and then the blur wallpaper service and its engine are
        // created directly, so an engine is running when the colour card is saved.
        grid.getChildAt(1).performClick();
        idle();
        save();
        BlurWallpaper service = Robolectric.setupService(BlurWallpaper.class);
        android.service.wallpaper.WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(null);
        idle();

        reopen();
        ViewGroup card = mLauncher.getWallpapersView().getPager().getWallpaperColorCard();
        ViewGroup colors = card.findViewById(R.id.colors);
        // The swatch at child 2 and the blur box are both set before a single save, so the stored
        // colour must have index 2 with blur on.
        colors.getChildAt(2).performClick();
        card.findViewById(R.id.blur_box).performClick();
        idle();
        save();

        WallpaperColor colour = PreferencesHelper.getWallpaperColor(mApp);
        assertEquals(2, colour.index);
        assertTrue(colour.blurEnabled);
        // The global setting is parsed back and compared with the colour the app stored.
        BlurWallpaperSettings stored = BlurWallpaperSettings.deserialize(
                android.provider.Settings.Global.getString(mApp.getContentResolver(),
                        "oneplus_blur_wallpaper_settings"));
        assertTrue(stored.blurEnabled);
        assertEquals(colour.rgb, stored.maskColor);
        // The running wallpaper took the new settings from the broadcast.
        BlurWallpaperSettings drawn = null;
        // Up to 50 sleeps of 20 ms, about one real second, reading the engine's private mSettings
        // by reflection until blur shows as on.
        for (int i = 0; i < 50 && (drawn == null || !drawn.blurEnabled); i++) {
            Thread.sleep(20);
            drawn = (BlurWallpaperSettings) field(engine, "mSettings");
        }
        assertTrue(drawn.theSameAs(stored));
        // The engine is destroyed here because tearDown ends only the launcher.
        engine.onDestroy();
    }

    /**
     * Builds the home with a MAIN intent in the HOME category and keeps the controller for
     * tearDown. It then opens the overlay and returns its master list, which callers keep using
     * across reopen calls.
     */
    private WallpapersRecyclerView openPicker() throws Exception {
        mController = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        mLauncher = mController.get();
        idle();
        reopen();
        return mLauncher.getWallpapersView().findViewById(R.id.master_wallpaper_list);
    }

    /**
     * Overview is shown without animation before the button is pressed, so this works both the
     * first time and after a save has closed the overlay.
     */
    private void reopen() throws Exception {
        mLauncher.showOverviewMode(false);
        idle();
        mLauncher.findViewById(R.id.wallpapers_button).performClick();
        idle();
    }

    /**
     * Back saves. The save ends behind a progress dialog shown for at least a second; without
     * the platform's wallpaper broadcast (the test runtime sends none) it closes on its 2 s
     * timeout.
     */
    private void save() throws Exception {
        // 3100 ms of fake time runs past both the one-second minimum of the dialog and its 2 s
        // timeout.
        mLauncher.onBackPressed();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        idle();
    }

    /**
     * Collects tags from the attached children only; items not laid out on screen are not
     * included.
     */
    private static List<WallpaperTileInfo> tiles(WallpapersRecyclerView grid) {
        List<WallpaperTileInfo> tiles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            tiles.add((WallpaperTileInfo) grid.getChildAt(i).getTag());
        }
        return tiles;
    }

    /**
     * Returns the first child index whose tag is an instance of the type, or -1 when none is.
     */
    private static int indexOf(WallpapersRecyclerView grid, Class<?> type) {
        List<WallpaperTileInfo> tiles = tiles(grid);
        for (int i = 0; i < tiles.size(); i++) {
            if (type.isInstance(tiles.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts attached children whose tag is an instance of the type.
     */
    private static int count(WallpapersRecyclerView grid, Class<?> type) {
        int n = 0;
        for (WallpaperTileInfo tile : tiles(grid)) {
            n += type.isInstance(tile) ? 1 : 0;
        }
        return n;
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * is not found this way.
     */
    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Writes a single-colour JPEG of the given size at quality 90 and returns the same file.
     */
    public static File writeImage(File f, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(Color.rgb(230, 180, 20));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Lets the worker threads finish and the screen lay out and draw its next frames. */
    public static void idle() throws Exception {
        // Twenty rounds, each running the worker looper, 20 ms of fake main time and a 30 ms real
        // sleep. One call therefore advances 400 ms of fake time and takes at least 600 ms of real
        // time.
        for (int i = 0; i < 20; i++) {
            shadowOf(LauncherModel.getWorkerLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(30);
        }
    }
}
