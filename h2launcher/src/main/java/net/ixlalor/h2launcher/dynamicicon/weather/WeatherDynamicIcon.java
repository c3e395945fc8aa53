/*
 * Shows a weather shortcut as a launcher icon that can cross-fade from its current weather image
 * to a new one. applyFromShortcutInfo binds the view to a WeatherShortcutInfo stored as the view's
 * tag, and later calls cast that tag back, so binding must come first. When the shortcut reports
 * needInvalidate, performUpdateIcon builds a two-layer transition drawable, installs it as the
 * icon and starts the fade. Whether the fade ends or is cancelled through finishUpdateIcon, the
 * same cleanup installs the new image, redraws any open folder and tells the shortcut the
 * animation ended.
 */
package net.ixlalor.h2launcher.dynamicicon.weather;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import net.ixlalor.h2launcher.BubbleTextView;
import net.ixlalor.h2launcher.FastBitmapDrawable;
import net.ixlalor.h2launcher.Folder;
import net.ixlalor.h2launcher.ShortcutInfo;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.dynamicicon.IDynamicIcon;
import net.ixlalor.h2launcher.dynamicicon.IDynamicShortcut;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.widget.OneplusTransitionDrawable;

public class WeatherDynamicIcon extends BubbleTextView implements IDynamicIcon {
    private static final String TAG = WeatherDynamicIcon.class.getSimpleName();
    /**
     * Length of the cross-fade, passed to startTransition in performUpdateIcon.
     */
    private static final int ICON_DRAWABLE_ANIMATION_DURATION = 1000;

    /**
     * Set by generateAnimationDrawable and cleared in onTransitionDrawableFinish, so it is
     * non-null only while a fade is pending or running, and finishUpdateIcon does nothing once it
     * is null.
     */
    private OneplusTransitionDrawable mAnimationDrawable;
    private float mIconTextTopPadding;
    private float mIconTextLeftPadding;
    private Paint mTextPaint;

    public WeatherDynamicIcon(Context context) {
        this(context, null, 0);
    }

    public WeatherDynamicIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherDynamicIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void applyFromShortcutInfo(ShortcutInfo info, boolean promiseStateChanged,
            boolean animateChange) {
        super.applyFromShortcutInfo(info, promiseStateChanged, animateChange);
        // The info must be a WeatherShortcutInfo, or this cast throws ClassCastException; the
        // static drawable then replaces the icon the base class set, ghosted when the shortcut is
        // disabled.
        WeatherShortcutInfo weatherInfo = (WeatherShortcutInfo) info;
        FastBitmapDrawable fastBitmapDrawable = weatherInfo.getStaticDrawable();
        fastBitmapDrawable.setGhostModeEnabled(info.isDisabled());
        setIcon(fastBitmapDrawable, (int) (mIconSize * Utilities.getIconScaleValue(mLauncher.getApplicationContext())));
        if (info.contentDescription != null) {
            setContentDescription(info.contentDescription);
        }
        setText(info.getLabel(mAssetCache, promiseStateChanged));
        // The tag is the shortcut info that the other methods cast back, so it must be set before
        // any of them run.
        setTag(info);

        boolean wasPromise = promiseStateChanged;
        // State is reapplied only when animateChange is set and the promise state changed or is
        // still a promise.
        if (wasPromise || info.isPromise()) {
            if (animateChange) {
                applyState(promiseStateChanged);
            }
        }
        invalidate();
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
    }

    private void generateAnimationDrawable() {
        mLauncher.getDeviceProfile();
        // Both layers are ghosted like the shortcut and bounded to the same scaled square, so the
        // fade swaps images without a size jump.
        WeatherShortcutInfo info = (WeatherShortcutInfo) getTag();
        FastBitmapDrawable old = info.getCurrentIconDrawable();
        FastBitmapDrawable newer = info.getNewIconDrawable();
        int scaledIconSize = (int) (mIconSize * Utilities.getIconScaleValue(mLauncher.getApplicationContext()));
        old.setGhostModeEnabled(info.isDisabled());
        old.setBounds(0, 0, scaledIconSize, scaledIconSize);
        newer.setGhostModeEnabled(info.isDisabled());
        newer.setBounds(0, 0, scaledIconSize, scaledIconSize);
        OneplusTransitionDrawable transitionDrawable =
                new OneplusTransitionDrawable(new Drawable[]{old, newer});
        String resId = info.getNewWeatherImageId();
        // When the new and old image ids match, the original drawable for that id becomes the
        // transition's base drawable at the same bounds; getNewWeatherImageId must not return null
        // here.
        if(resId.equals(info.getOldWeatherImageId())){
            Drawable d = info.getOriginalIconDrawable(resId);
            ((FastBitmapDrawable)d).setGhostModeEnabled(info.isDisabled());
            d.setBounds(0,0,scaledIconSize,scaledIconSize);
            transitionDrawable.setBaseDrawable(d);
        }
        transitionDrawable.setBounds(0, 0, scaledIconSize, scaledIconSize);
        transitionDrawable.setFirstLayerHidden(true);
        transitionDrawable.setCrossFadeEnabled(true);
        // Finishing and cancelling both route to onTransitionDrawableFinish, so the cleanup runs
        // however the fade ends.
        transitionDrawable.setAnimationDoneCallback(new OneplusTransitionDrawable.AnimationDoneCallback(){

            public void onAnimationDone(Drawable from, Drawable to) {
                onTransitionDrawableFinish(from, to);
            }

            public void onAnimationCancel(Drawable from, Drawable to) {
                onTransitionDrawableFinish(from, to);
            }
        });
        mAnimationDrawable = transitionDrawable;
    }

    /**
     * @param from old icon
     * @param to   new icon
     */
    private void onTransitionDrawableFinish(Drawable from, Drawable to) {
        // Both layers are reset to full opacity, 255, before the new one is installed as the plain
        // icon.
        from.setAlpha(255);
        to.setAlpha(255);
        setIcon(to, (int) (mIconSize * Utilities.getIconScaleValue(mLauncher.getApplicationContext())));
        tryToUpdateParentFolderIcon();
        IDynamicShortcut info = (IDynamicShortcut) getTag();
        // Pairs with onAnimationStart in performUpdateIcon; the field is cleared last, so a later
        // finishUpdateIcon finds nothing to cancel.
        info.onAnimationEnd();
        mAnimationDrawable = null;
    }

    @Override
    protected void updateIconState() {
        // While a transition is the icon, the pressed state goes straight to it, pressed if the
        // view is pressed or mStayPressed is set; any other icon uses the base handling.
        if (mIcon != null && mIcon instanceof OneplusTransitionDrawable) {
            ((OneplusTransitionDrawable) mIcon).setPressed(isPressed() || mStayPressed);
        } else {
            super.updateIconState();
        }
    }

    @Override
    public void invalidateIcon() {
        IDynamicShortcut info = (IDynamicShortcut) getTag();
        Logger.d(TAG,"DynamicIcon WeatherDynamicIcon invalidateIcon");
        // A shortcut needing an update goes through the animated path; otherwise the view is only
        // redrawn.
        if (info.needInvalidate()) {
            performUpdateIcon();
        } else {
            invalidate();
        }
    }

    @Override
    public void performUpdateIcon() {
        Logger.d(TAG,"DynamicIcon WeatherDynamicIcon performUpdateIcon");
        IDynamicShortcut info = (IDynamicShortcut) getTag();
        // Order matters: the shortcut is told the animation starts, the drawable is built, the old
        // icon's pressed state and brightness are copied onto it so the fade starts looking the
        // same, then it is installed and started.
        if (info.needInvalidate()) {
            info.onAnimationStart();
            generateAnimationDrawable();
            OneplusTransitionDrawable drawable = mAnimationDrawable;
            copyPressedAndBrightness(mIcon, drawable);
            setIcon(drawable, (int) (mIconSize * Utilities.getIconScaleValue(mLauncher.getApplicationContext())));
            drawable.startTransition(ICON_DRAWABLE_ANIMATION_DURATION);
        }
    }

    /**
     * Reads the state only from a FastBitmapDrawable or a transition; any other source returns
     * without change, and a target of another type is left untouched.
     */
    private void copyPressedAndBrightness(Drawable from, Drawable to) {
        boolean pressed;
        int brightness;
        if (from instanceof FastBitmapDrawable) {
            pressed = ((FastBitmapDrawable) from).isPressed();
            brightness = ((FastBitmapDrawable) from).getBrightness();
        } else if (from instanceof OneplusTransitionDrawable) {
            pressed = ((OneplusTransitionDrawable) from).isPressed();
            brightness = ((OneplusTransitionDrawable) from).getBrightness();
        } else {
            return;
        }

        if (to instanceof FastBitmapDrawable) {
            ((FastBitmapDrawable) to).setPressed(pressed);
            ((FastBitmapDrawable) to).setBrightness(brightness);
        } else if (to instanceof OneplusTransitionDrawable) {
            ((OneplusTransitionDrawable) to).setPressed(pressed);
            ((OneplusTransitionDrawable) to).setBrightness(brightness);
        }
    }

    @Override
    public void finishUpdateIcon() {
        OneplusTransitionDrawable drawable = mAnimationDrawable;
        // Cancelling fires onAnimationCancel, which runs the same cleanup as a normal finish; a
        // null or stopped drawable is left alone.
        if (drawable != null && drawable.isRunning()) {
            drawable.cancelTransition();
        }
    }


    private void tryToUpdateParentFolderIcon() {
        // Only the workspace's open folder is redrawn; with no open folder nothing happens.
        Folder folder = mLauncher.getWorkspace().getOpenFolder();
        if (folder != null) {
            folder.invalidateFolderIcon();
        }
    }

    @Override
    public void updateAssetPackChange() {
        IDynamicShortcut info = (IDynamicShortcut) getTag();
        WeatherShortcutInfo weatherInfo = (WeatherShortcutInfo) info;
        // Reinstalls the shortcut's current image without animation, keeping the old icon's
        // pressed state and brightness.
        FastBitmapDrawable icon = weatherInfo.getCurrentIconDrawable();
        copyPressedAndBrightness(mIcon, icon);
        setIcon(icon, (int) (mIconSize * Utilities.getIconScaleValue(mLauncher.getApplicationContext())));
    }
}
