/*
 * Base model for one wallpaper tile: it holds the type, name, wallpaper path, mask colour and
 * orientation, converts them to and from JSON, and gives no-op click, save and delete hooks for
 * subclasses to override. deserialize rebuilds only resource-backed and file-backed tiles and
 * returns null for everything else. loadSwatches builds its palette list once per instance from
 * predefined colours and the subclass's getWallpaperBitmap, then moves the mask colour to the
 * front. Equality and hashing depend only on type and wallpaper path.
 */
package net.ixlalor.h2launcher.customizations.wallpaper.tileInfo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.ixlalor.h2launcher.customizations.WallpaperCard;
import net.ixlalor.h2launcher.migrate.MigrationManager;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.ColorUtils;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.WallpaperUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WallpaperTileInfo {

    private static final String TAG = WallpaperTileInfo.class.getSimpleName();

    public static final String KEY_TYPE = "type";
    public static final String KEY_NAME = "name";
    private static final String KEY_WALLPAPER = "wallpaper";
    private static final String KEY_OVERLAY_WALLPAPER = "overlay_wallpaper";
    private static final String KEY_MASK_COLOR = "mask_color";
    private static final String KEY_ORIENTATION = "orientation";

    public static final int WALLPAPER_ORIENTATION_UNKNOWN = -1;
    public static final int WALLPAPER_ORIENTATION_PORTRAIT = 0;
    public static final int WALLPAPER_ORIENTATION_LANDSCAPE = 1;

    /**
     * Each constant carries the lowercase string written as the JSON "type" value, and toString
     * returns it, so serialize and fromString round-trip.
     */
    public enum Type {
        GALLERY("gallery"),
        ONEDAYONEPHOTO("onedayonephoto"),
        RESOURCE("resource"),
        FILE("file"),
        EXTERNAL("external"),
        UNDEFINED("");

        private String mValue;

        Type(String value) {
            this.mValue = value;
        }

        /**
         * Matching ignores case, so "FILE" and "file" both give FILE; null or unknown strings fall
         * through to UNDEFINED.
         */
        public static Type fromString(String value) {
            for (Type type : Type.values()) {
                if (type.getValue().equalsIgnoreCase(value)) {
                    return type;
                }
            }

            return UNDEFINED;
        }

        public String getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            return getValue();
        }
    }

    public Drawable mThumb;

    protected Type mType = Type.UNDEFINED;
    protected String mName;
    protected String mWallpaper;
    protected String mOverlayWallpaper;
    protected View mView;

    protected boolean mIsLive;
    protected boolean mIsThirdParty;
    /**
     * Integer.MIN_VALUE means no mask colour, and addMaskColor then leaves the swatches untouched.
     */
    protected int mMaskColor = Integer.MIN_VALUE;
    protected int mOrientation = WALLPAPER_ORIENTATION_PORTRAIT;
    /**
     * Set through onBeforeSave; UriWallpaperInfo.onSave compares it with mOrientation to decide
     * home-screen handling.
     */
    protected int mHomeScreenOrientation = WALLPAPER_ORIENTATION_PORTRAIT;
    private boolean mShouldPerformClickOnBound = false;

    private List<Palette.Swatch> mSwatches;

    /**
     * Returns null on malformed JSON, on a resource name that cannot be resolved, and for any type
     * other than RESOURCE or FILE.
     */
    public static WallpaperTileInfo deserialize(Context ctx, String tile) {
        final JSONObject jso;
        try {
            jso = new JSONObject(tile);
        } catch (JSONException e) {
            Logger.e(TAG, "cannot create wallpaper tile info from JSON, error=" + e);
            return null;
        }
        String tmpString;

        tmpString = jso.optString(KEY_TYPE);
        final Type type = Type.fromString(tmpString);
        tmpString = jso.optString(KEY_NAME);
        final String name = tmpString;
        tmpString = jso.optString(KEY_WALLPAPER);
        String wallpaper = tmpString;
        // optInt yields 0 when the key is missing or not numeric, not the Integer.MIN_VALUE field
        // default.
        final int maskColor = jso.optInt(KEY_MASK_COLOR);
        final int orientation = jso.optInt(KEY_ORIENTATION, WallpaperTileInfo.WALLPAPER_ORIENTATION_PORTRAIT);
        // The stored name is rewritten by MigrationManager before any lookup; the overlay name
        // gets the same treatment below.
        wallpaper = MigrationManager.correctLauncherPackageName(
                ctx, wallpaper);
        WallpaperTileInfo wti = null;
        if (Type.RESOURCE.equals(type)) {
            Resources res = ctx.getResources();
            // With null type and package, getIdentifier needs a fully qualified resource name, and
            // it returns 0 when nothing matches.
            final int resId = res.getIdentifier(wallpaper, null, null);
            if (resId == 0) {
                Logger.e(TAG, "failed to find resId for res name: %s", wallpaper);
            } else {
                ResourceWallpaperInfo rwi = new ResourceWallpaperInfo(res, name, resId, orientation);
                wti = rwi;
                tmpString = jso.optString(KEY_OVERLAY_WALLPAPER);
                if (!TextUtils.isEmpty(tmpString)) {
                    final String overlayWallpaper = MigrationManager.correctLauncherPackageName(
                            ctx, tmpString);
                    final int overlayResId = res.getIdentifier(overlayWallpaper, null, null);
                    // The overlay id is set to whatever getIdentifier returned, including 0 when
                    // the overlay name is not found.
                    rwi.setOverlayResId(overlayResId);
                }
            }
        } else if (Type.FILE.equals(type)) {
            wti = new FileWallpaperInfo(new File(wallpaper), maskColor, orientation, name);
        }
        return wti;
    }

    public void setView(View view) {
        mView = view;
    }

    public void onBeforeSave(int homeScreenOrientation) {
        mHomeScreenOrientation = homeScreenOrientation;
    }

    public void onSave(Context context, int orientation) {

    }

    public void onDelete(WallpaperCard card) {

    }

    public void onClick(WallpaperCard card, int orientation, boolean previewAllowed) {

    }

    public boolean isSelectable() {
        return false;
    }

    public boolean isNamelessWallpaper() {
        return false;
    }

    /**
     * setView must have been called before this, because mView is used without a null check; only
     * nameless tiles take the index title as their content description.
     */
    public void onIndexUpdated(CharSequence title) {
        if (isNamelessWallpaper()) {
            mView.setContentDescription(title);
        }
    }

    public Type getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public String getWallpaper() {
        return mWallpaper;
    }

    /**
     * The base returns null; UriWallpaperInfo overrides it with a key derived from its URI.
     */
    public String getPreviewCacheKey(int orientation) {
        return null;
    }

    public boolean isLive() {
        return mIsLive;
    }

    public boolean isThirdParty() {
        return mIsThirdParty;
    }

    public boolean isLandscape() {
        return mOrientation == WALLPAPER_ORIENTATION_LANDSCAPE;
    }

    public boolean shouldPerformClickOnBound() {
        return mShouldPerformClickOnBound;
    }

    public void setShouldPerformClickOnBound(boolean shouldPerformClickOnBound) {
        this.mShouldPerformClickOnBound = shouldPerformClickOnBound;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public int getMaskColor() {
        return mMaskColor;
    }

    /**
     * Serializes type, name, wallpaper, overlay wallpaper, mask color and
     * orientation into a JSON string.
     *
     * @return the JSON string
     */
    public String serialize() {
        final JSONObject jso = new JSONObject();
        try {
            jso.put(KEY_TYPE, mType.toString());
            jso.put(KEY_NAME, mName);
            jso.put(KEY_WALLPAPER, mWallpaper);
            jso.put(KEY_OVERLAY_WALLPAPER, mOverlayWallpaper);
            jso.put(KEY_MASK_COLOR, mMaskColor);
            jso.put(KEY_ORIENTATION, mOrientation);
        } catch (JSONException e) {
            Logger.e(TAG, "cannot create wallpaper tile info JSON, error=" + e);
        }
        return jso.toString();
    }

    /**
     * Load swatches from the wallpaper.
     *
     * @param context The Context.
     * @return {@see List} of {@see Palette.Swatch} objects.
     */
    public List<Palette.Swatch> loadSwatches(Context context) {
        // The list is built on the first call only, and every later call returns that same list.
        if (mSwatches == null) {
            mSwatches = new ArrayList<>();
            //Load simplified layout color map.
            if (Type.RESOURCE.equals(mType) && StyleManager.isSimplifiedLayout()) {
                List<Palette.Swatch> maps = WallpaperUtils.loadWallpaperPredefinedColors(
                        context, mName);
                if (maps != null) {
                    mSwatches.addAll(maps);
                }
            }

            // Always requests orientation 1; the base getWallpaperBitmap returns null, so only
            // overriding subclasses supply a real bitmap here.
            final Bitmap bitmap = getWallpaperBitmap(context, 1);
            List<Palette.Swatch> swatches = WallpaperUtils.loadWallpaperSwatches(bitmap);
            if (swatches != null) {
                mSwatches.addAll(swatches);
            }

            addMaskColor();
        }

        return mSwatches;
    }

    protected Bitmap getWallpaperBitmap(Context context, int orientation) {
        return null;
    }

    /**
     * Puts the mask colour at index 0: it reuses an existing swatch that is not perceptibly
     * different from it, or else adds a new swatch.
     */
    private void addMaskColor() {
        if (mSwatches == null || mMaskColor == Integer.MIN_VALUE)
            return;

        int idx = -1;
        // The loop keeps the last close match, not the first: with swatches [A, B, C] where B and
        // C both match, idx ends at 2.
        for (int i = 0; i < mSwatches.size(); i++) {
            final Palette.Swatch color = mSwatches.get(i);
            if (!ColorUtils.isColorDifferencePerceptible(color.getRgb(), mMaskColor)) {
                idx = i;
            }
        }

        if (idx < 0) {
            // No close swatch exists, so the mask colour is inserted with a population of 0.
            mSwatches.add(0, new Palette.Swatch(mMaskColor, 0));
        } else {
            // Moves the matched swatch to the front, so [A, B, C] with idx 2 becomes [C, A, B].
            mSwatches.add(0, mSwatches.remove(idx));
        }
    }

    @Override
    public int hashCode() {
        // Combines type and wallpaper, as equals compares, with null fields counting as 0.
        int hashCode = 7;
        hashCode = 31 * hashCode + (mType == null ? 0 : mType.hashCode());
        hashCode = 31 * hashCode + (mWallpaper == null ? 0 : mWallpaper.hashCode());
        return hashCode;
    }


    @Override
    public String toString() {
        return String.format(
                Locale.US,
                "type=%s, wallpaper=%s, overlayWallpaper=%s, orientation=%d",
                mType, mWallpaper, mOverlayWallpaper, mOrientation);
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails the instanceof test, so it returns false before the identity
        // check.
        if (!(o instanceof WallpaperTileInfo))
            return false;

        if (o == this)
            return true;

        final WallpaperTileInfo rhs = (WallpaperTileInfo) o;
        // Name, mask colour and orientation are ignored, so two tiles with the same type and path
        // are equal even when those fields differ.
        return mType.equals(rhs.mType)
                && (((mWallpaper == null && rhs.mWallpaper == null)
                || (mWallpaper != null && mWallpaper.equals(rhs.mWallpaper))));
    }
}
