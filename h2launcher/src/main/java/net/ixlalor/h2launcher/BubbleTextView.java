/*
 * Draws one app item as a TextView whose top compound drawable is the icon. The constructor takes
 * the asset cache and base icon size from the launcher, falling back to the app state and to
 * dimension resources. applyFromShortcutInfo then sets icon, label and tag from a ShortcutInfo.
 * After that, applyState and drawableStateChanged keep the icon's ghost and pressed looks in step.
 * applyState reads the tag, so it only acts after applyFromShortcutInfo has run.
 */
package net.ixlalor.h2launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * An app icon: the icon drawn above its label. Its tag is the {@link ShortcutInfo} it shows.
 */
public class BubbleTextView extends TextView {

    protected Launcher mLauncher;
    protected AssetCache mAssetCache;
    protected Drawable mIcon;
    protected int mIconSize;
    /**
     * OR'ed with isPressed() in updateIconState, so while set the icon stays drawn pressed after
     * the touch ends.
     */
    protected boolean mStayPressed;

    public BubbleTextView(Context context) {
        this(context, null, 0);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLauncher = Launcher.getLauncher(context);
        if (mLauncher != null) {
            mAssetCache = mLauncher.getAssetCache();
            DeviceProfile grid = mLauncher.getDeviceProfile();
            if (grid != null) {
                mIconSize = grid.iconSizePx;
            }
        }
        // Covers a context that is not a launcher, or a launcher without a cache; if
        // getInstanceNoCreate returns null the cache stays null.
        if (mAssetCache == null && LauncherAppState.getInstanceNoCreate() != null) {
            mAssetCache = LauncherAppState.getInstanceNoCreate().getAssetCache();
        }
        // Used when there is no launcher or grid, or the grid gives a size of 0 or less.
        if (mIconSize <= 0) {
            mIconSize = getResources().getDimensionPixelSize(R.dimen.launcher_app_icon_size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.launcher_app_icon_text_size));
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        setSingleLine(true);
        setEllipsize(android.text.TextUtils.TruncateAt.END);
    }

    public void applyFromShortcutInfo(ShortcutInfo info, boolean promiseStateChanged,
            boolean animateChange) {
        applyFromShortcutInfo(info, promiseStateChanged, animateChange, false);
    }

    /**
     * Shows the item's icon (scaled by the icon size the user chose unless
     * ignoreIconScale) and label, and keeps the item as the tag.
     */
    public void applyFromShortcutInfo(ShortcutInfo info, boolean promiseStateChanged,
            boolean animateChange, boolean ignoreIconScale) {
        Bitmap b = info.getIcon(mAssetCache);
        FastBitmapDrawable icon = new FastBitmapDrawable(b);
        // Ghost mode here comes only from isDisabled; applyState also dims promises.
        icon.setGhostModeEnabled(info.isDisabled());
        // The scale is applied to the base size and truncated, e.g. mIconSize 96 and scale 0.8
        // give (int) 76.8 = 76 px.
        int size = ignoreIconScale ? mIconSize
                : (int) (mIconSize * Utilities.getIconScaleValue(getContext().getApplicationContext()));
        setIcon(icon, size);
        if (info.contentDescription != null) {
            setContentDescription(info.contentDescription);
        }
        setText(info.getLabel(mAssetCache, promiseStateChanged));
        setTag(info);
        // Ordinary items skip this, so they get no extra invalidate.
        if (promiseStateChanged || info.isPromise()) {
            applyState(promiseStateChanged);
        }
    }

    /** A promise (app still installing) is drawn dimmed until it is ready. */
    public void applyState(boolean promiseStateChanged) {
        Object tag = getTag();
        // Other drawables passed to setIcon keep their look, but the view is still invalidated.
        if (tag instanceof ShortcutInfo && mIcon instanceof FastBitmapDrawable) {
            ((FastBitmapDrawable) mIcon).setGhostModeEnabled(((ShortcutInfo) tag).isPromise()
                    || ((ShortcutInfo) tag).isDisabled());
        }
        invalidate();
    }

    /** Sets the icon drawn above the label, size by size pixels. */
    public void setIcon(Drawable icon, int iconSize) {
        mIcon = icon;
        if (icon != null) {
            // setCompoundDrawables draws the drawable at its bounds as they are, so without this
            // the icon would have no size.
            icon.setBounds(0, 0, iconSize, iconSize);
        }
        setCompoundDrawables(null, icon, null, null);
    }

    public Drawable getIcon() {
        return mIcon;
    }

    /** Re-applies the size the user chose to the current icon. */
    public void updateIconSize(float scale) {
        if (mIcon != null) {
            // Scales from the base size rather than the current bounds, so calls don't compound:
            // 100 px at scale 1.2 gives 120 each time.
            setIcon(mIcon, (int) (mIconSize * scale));
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs whenever the view's drawable state changes, including press, so the icon's pressed
        // look follows the view.
        updateIconState();
    }

    protected void updateIconState() {
        if (mIcon instanceof FastBitmapDrawable) {
            ((FastBitmapDrawable) mIcon).setPressed(isPressed() || mStayPressed);
        }
    }
}
