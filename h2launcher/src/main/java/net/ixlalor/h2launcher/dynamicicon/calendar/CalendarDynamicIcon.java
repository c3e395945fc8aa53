/*
 * Shows a calendar shortcut as a launcher icon that can animate from its current picture to a new
 * one. applyFromShortcutInfo binds the shortcut's static drawable and label. When the tag reports
 * needInvalidate, performUpdateIcon builds a transition drawable over the original icon, carries
 * over the pressed and brightness state and starts the cross-fade. When that transition ends or is
 * cancelled, the end drawable becomes the icon, any open folder is redrawn, the shortcut is told
 * the animation ended and the stored transition is cleared. The view's tag must be a
 * CalendarShortcutInfo, because several methods cast it to that type.
 */
package net.ixlalor.h2launcher.dynamicicon.calendar;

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

public class CalendarDynamicIcon extends BubbleTextView implements IDynamicIcon {
    /**
     * Uses the simple name of CalendarShortcutInfo rather than this class, so this view's log
     * lines appear under that name.
     */
    public static final String TAG = CalendarShortcutInfo.class.getSimpleName();

    /**
     * Length passed to startTransition for each animated icon change.
     */
    private static final int ICON_DRAWABLE_ANIMATION_DURATION = 1000;
    private Paint mTextPaint;
    /**
     * Non-null from generateAnimationDrawable until onTransitionDrawableFinish clears it;
     * finishUpdateIcon reads it to cancel a running change.
     */
    private OneplusTransitionDrawable mAnimationDrawable;

    public CalendarDynamicIcon(Context context) {
        this(context, null, 0);
    }

    public CalendarDynamicIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarDynamicIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void applyFromShortcutInfo(ShortcutInfo info, boolean promiseStateChanged, boolean animateChange) {
        super.applyFromShortcutInfo(info, promiseStateChanged, animateChange);

        // Any ShortcutInfo that is not a CalendarShortcutInfo throws ClassCastException here.
        CalendarShortcutInfo calendarInfo = (CalendarShortcutInfo)info;
        FastBitmapDrawable fastBitmapDrawable = calendarInfo.getStaticDrawable();
        fastBitmapDrawable.setGhostModeEnabled(info.isDisabled());

        // The size is truncated to int, so an mIconSize of 96 and a scale of 1.25 give 120.
        setIcon(fastBitmapDrawable,
                (int)(mIconSize * Utilities.getIconScaleValue(mLauncher.getApplicationContext())));
        if (info.contentDescription != null) {
            setContentDescription(info.contentDescription);
        }
        setText(info.getLabel(mAssetCache, promiseStateChanged));
        setTag(info);

        // The state is reapplied only when animation is requested and the shortcut is, or has just
        // stopped being, a promise.
        if ((promiseStateChanged || info.isPromise()) && animateChange) {
            applyState(promiseStateChanged);
        }
        invalidate();
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
    }

    /**
     * Builds a two-layer transition from the current to the new drawable, with the original
     * drawable as its base, and sets every layer to the same scaled square.
     */
    private void generateAnimationDrawable() {
        mLauncher.getDeviceProfile();
        CalendarShortcutInfo info = (CalendarShortcutInfo)getTag();
        FastBitmapDrawable oldDrawable = info.getCurrentIconDrawable();
        FastBitmapDrawable newDrawable = info.getNewIconDrawable();
        int iconSize = (int) (mIconSize * Utilities.getIconScaleValue(mLauncher.getApplicationContext()));

        oldDrawable.setGhostModeEnabled(info.isDisabled());
        oldDrawable.setBounds(0, 0, iconSize, iconSize);
        newDrawable.setGhostModeEnabled(info.isDisabled());
        newDrawable.setBounds(0, 0, iconSize, iconSize);
        OneplusTransitionDrawable transitionDrawable = new OneplusTransitionDrawable(new
                Drawable[] {oldDrawable,newDrawable});

        FastBitmapDrawable originalDrawable = info.getOriginalIconDrawable();
        originalDrawable.setGhostModeEnabled(info.isDisabled());
        originalDrawable.setBounds(0, 0, iconSize, iconSize);
        transitionDrawable.setBaseDrawable(originalDrawable);
        transitionDrawable.setBounds(0, 0, iconSize, iconSize);
        transitionDrawable.setFirstLayerHidden(true);
        transitionDrawable.setCrossFadeEnabled(true);
        // Done and cancel both go to the same handler, so a cancelled transition still ends on
        // endDrawable.
        transitionDrawable.setAnimationDoneCallback(new OneplusTransitionDrawable.AnimationDoneCallback() {
            @Override
            public void onAnimationDone(Drawable drawable,Drawable endDrawable) {
                onTransitionDrawableFinish(drawable,endDrawable);
            }

            @Override
            public void onAnimationCancel(Drawable drawable,Drawable endDrawable) {
                onTransitionDrawableFinish(drawable, endDrawable);
            }
        });
        mAnimationDrawable = transitionDrawable;
    }

    private void onTransitionDrawableFinish(Drawable fromDrawable,Drawable endDrawable) {
        // Both layers are reset to full opacity (255), so endDrawable is drawn opaque once it
        // becomes the icon.
        fromDrawable.setAlpha(255);
        endDrawable.setAlpha(255);
        setIcon(endDrawable, (int) (mIconSize * Utilities.getIconScaleValue(mLauncher.getApplicationContext())));
        tryToUpdateParentFolderIcon();
        // Notifying the shortcut after setIcon means its state changes only once the final
        // drawable is in place.
        IDynamicShortcut shortcut = (IDynamicShortcut)getTag();
        shortcut.onAnimationEnd();
        mAnimationDrawable = null;
    }

    @Override
    protected void updateIconState() {
        // While a transition is the icon, the pressed state, including mStayPressed, goes to the
        // transition instead of the superclass handling.
        if (mIcon != null && mIcon instanceof  OneplusTransitionDrawable) {
            OneplusTransitionDrawable drawable = (OneplusTransitionDrawable) mIcon;
            drawable.setPressed(isPressed() || mStayPressed);
        } else {
            super.updateIconState();
        }
    }

    @Override
    public void invalidateIcon() {
        Logger.d(TAG, "DynamicIcon CalendarDynamicIcon invalidateIcon");
        IDynamicShortcut shortcut = (IDynamicShortcut) getTag();
        // A shortcut with pending changes gets the full animated update; any other shortcut is
        // only redrawn.
        if (shortcut.needInvalidate() == true) {
            performUpdateIcon();
        }else {
            invalidate();
        }
    }

    @Override
    public void performUpdateIcon() {
        Logger.d(TAG, "DynamicIcon CalendarDynamicIcon performUpdateIcon");
        IDynamicShortcut shortcut = (IDynamicShortcut)getTag();
        // Checked again here because this public method can be called without going through
        // invalidateIcon.
        if (shortcut.needInvalidate() == true) {
            shortcut.onAnimationStart();
            // Must run before mAnimationDrawable is read on the next line, because it fills that
            // field.
            generateAnimationDrawable();
            OneplusTransitionDrawable drawable = mAnimationDrawable;
            // Copying before setIcon keeps the pressed look and brightness of the outgoing icon on
            // the new one.
            copyPressedAndBrightness(mIcon, drawable);
            setIcon(drawable, (int) (mIconSize * Utilities.getIconScaleValue(mLauncher.getApplicationContext())));
            // Started after setIcon, so the animation runs on the drawable the view is showing.
            drawable.startTransition(ICON_DRAWABLE_ANIMATION_DURATION);
        }
    }

    @Override
    public void updateAssetPackChange() {
        // Swaps in the current drawable at once, without a transition.
        IDynamicShortcut shortcut = (IDynamicShortcut)getTag();
        CalendarShortcutInfo info = (CalendarShortcutInfo)shortcut;
        FastBitmapDrawable drawable = info.getCurrentIconDrawable();
        copyPressedAndBrightness(mIcon, drawable);
        setIcon(drawable, (int) (mIconSize * Utilities.getIconScaleValue(mLauncher.getApplicationContext())));
    }

    /**
     * Nothing is copied if the source is neither type, and nothing is set if the target is neither
     * type.
     */
    private void copyPressedAndBrightness(Drawable sourceIcon, Drawable targetIcon) {
        boolean pressed;
        int brightness;
        if (sourceIcon instanceof FastBitmapDrawable) {
            pressed = ((FastBitmapDrawable) sourceIcon).isPressed();
            brightness = ((FastBitmapDrawable) sourceIcon).getBrightness();
        } else if (sourceIcon instanceof OneplusTransitionDrawable) {
            pressed = ((OneplusTransitionDrawable) sourceIcon).isPressed();
            brightness = ((OneplusTransitionDrawable) sourceIcon).getBrightness();
        } else {
            return;
        }

        if (targetIcon instanceof FastBitmapDrawable) {
            ((FastBitmapDrawable) targetIcon).setPressed(pressed);
            ((FastBitmapDrawable) targetIcon).setBrightness(brightness);
        } else if (targetIcon instanceof OneplusTransitionDrawable) {
            ((OneplusTransitionDrawable) targetIcon).setPressed(pressed);
            ((OneplusTransitionDrawable) targetIcon).setBrightness(brightness);
        }
    }

    @Override
    public void finishUpdateIcon() {
        OneplusTransitionDrawable drawable = mAnimationDrawable;
        // Only a running transition is cancelled; when the field is null or the transition has
        // finished, this method does nothing.
        if (drawable != null && drawable.isRunning()) {
            drawable.cancelTransition();
        }
    }

    private void tryToUpdateParentFolderIcon() {
        // getOpenFolder yields null when no folder is open, and then no folder is touched.
        Folder folder = mLauncher.getWorkspace().getOpenFolder();
        if (folder != null) {
            folder.invalidateFolderIcon();
        }
    }
}
