/*
 * Runs the wallpaper customization screen: it supplies its layout and resource ids to
 * BaseCardContainer, fades the wallpaper background, preview and preview titles in and out with
 * the container state, and splits saving into two paths. Save tasks whose tag is in
 * sWallpaperTaskTags run through SaveWallpaperTask; all others run through the inherited save flow
 * returned by getSaveCustomizations. SaveWallpaperTask shows a progress dialog and ends when
 * onWallpaperSaved reports its screen or a timeout fires, then runs any callbacks queued through
 * waitUntilWallpaperSaved. A static color cache carries a computed background color into the next
 * inflate when no launcher view exists yet.
 */
package net.ixlalor.h2launcher.customizations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.graphics.Palette;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.ixlalor.h2launcher.AlphaUpdateListener;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.LauncherViewPropertyAnimator;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.customizations.BaseCustomizationCard.SaveCustomizationTask;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.TaskWorker;
import net.ixlalor.h2launcher.util.WallpaperUtils;

public class WallpapersContainerView extends BaseCardContainer {

    public WallpapersContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WallpapersContainerView(Context context) {
        this(context, null);
    }

    public WallpapersContainerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private static final String TAG = WallpapersContainerView.class.getSimpleName();
    /**
     * Tags that mark a save task as a wallpaper task; getWallpaperTasks keeps tasks whose getTag
     * is listed here and getSaveCustomizations drops them, so each gathered task runs on exactly
     * one path.
     */
    private static final List<String> sWallpaperTaskTags = new ArrayList<>();
    /**
     * Background color computed while no launcher wallpapers view existed; 0 means nothing cached,
     * and onFinishInflate applies it only when nonzero. It is never reset here, so every later
     * inflate reapplies it until overwritten.
     */
    private static int sWallpaperBackgroundColor = 0;

    static {
        sWallpaperTaskTags.add(WallpaperCard.class.getSimpleName());
        sWallpaperTaskTags.add(WallpaperColorCustomizationCard.class.getSimpleName());
    }

    /**
     * Extracts palette swatches from the preview bitmap inside a runnable posted to TaskWorker,
     * takes the RGB of the first swatch, and either posts a UI runnable that sets it on the live
     * WallpaperBackground, honoring animated, or stores it in sWallpaperBackgroundColor. A null or
     * empty swatch list only logs a warning and changes nothing.
     */
    protected static void updateWallpaperBackground(final Bitmap preview,
                                                    final boolean animated) {
        Runnable dispatcher = new Runnable() {
            @Override
            public void run() {
                List<Palette.Swatch> swatches = WallpaperUtils.loadWallpaperSwatches(preview);
                if (swatches != null && !swatches.isEmpty()) {
                    final int color = swatches.get(0).getRgb();
                    final Launcher launcher = LauncherAppState.getInstance().getLauncher();
                    if (launcher != null && launcher.getWallpapersView() != null) {
                        TaskWorker.get().postUI(new Runnable() {
                            @Override
                            public void run() {
                                // The launcher and its view were checked before posting, so this
                                // runs against the same launcher captured in the enclosing
                                // runnable.
                                WallpaperBackground wb = launcher.getWallpapersView().getWallpaperBackground();
                                wb.setColor(color, animated);
                            }
                        });
                    } else {
                        sWallpaperBackgroundColor = color;
                    }
                } else {
                    Logger.w(TAG, "cannot load wallpaper background color");
                }
            }
        };
        TaskWorker.get().post(dispatcher);
    }

    @Override
    int getContainerViewId() {
        return R.id.wallpapers_content_container;
    }

    @Override
    int getRevealViewId() {
        return R.id.wallpapers_reveal_view;
    }

    @Override
    int getActionBarId() {
        return R.id.wallpapers_action_bar;
    }

    @Override
    int getActionBarTitleId() {
        return R.string.wallpaper_button_text;
    }

    @Override
    int getPagerId() {
        return R.id.wallpaper_pager;
    }

    @Override
    int getPagerIndicatorId() {
        return R.id.wallpaper_pager_indicator;
    }

    @Override
    void onCardSlided(float slideOffset) {
        if (mWallpaperPreview != null) {
            mWallpaperPreview.setSlideOffset(slideOffset);
        }
    }

    /**
     * Builds the save flow for everything except wallpaper tasks: onPreExecute filters the
     * gathered tasks on the calling thread, doInBackground runs them in order, and onPostExecute
     * reloads customizations and leaves the container.
     */
    @Override
    BaseCustomizationAsyncTask getSaveCustomizations() {
        return new BaseCustomizationAsyncTask() {

            private List<SaveCustomizationTask> mTasks;

            @Override
            protected void onPreExecute() {
                // A fresh list per execution, so tasks gathered for an earlier save are never
                // rerun.
                mTasks = new ArrayList<>();
                List<SaveCustomizationTask> tasks = mPager.gatherSaveCustomizationTasks();
                for (SaveCustomizationTask task : tasks) {
                    if (!sWallpaperTaskTags.contains(task.getTag())) {
                        mTasks.add(task);
                    }
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                for (SaveCustomizationTask task : mTasks) {
                    task.run();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                reloadCustomizations();
                onLeftCardContainer();
            }
        };
    }

    @Override
    protected void onUpdateBackgroundAndPaddings(Rect searchBarBounds, Rect padding) {
        // Recreates the titles animator with the same visibility listeners as onFinishInflate,
        // then hands the titles view to the preview and reselects the preview's current page with
        // false as the second argument.
        super.onUpdateBackgroundAndPaddings(searchBarBounds, padding);
        if (mWallpaperPreviewTitles != null) {
            mWallpaperPreviewTitleAnimator = new LauncherViewPropertyAnimator(mWallpaperPreviewTitles);
            mWallpaperPreviewTitleAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (mWallpaperPreviewTitles != null) {
                        mWallpaperPreviewTitles.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mWallpaperPreviewTitles != null) {
                        AlphaUpdateListener.updateVisibility(mWallpaperPreviewTitles, mAccessibilityEnabled);
                    }
                }
            });
            if (mWallpaperPreview != null) {
                mWallpaperPreview.setPreviewTitles(mWallpaperPreviewTitles);
                mWallpaperPreview.selectPage(mWallpaperPreview.getCurrentPage(), false);
            }
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The cached color is applied with animation off before the animator is attached, so a
        // freshly inflated background starts with the last known color.
        mWallpaperBackground = (WallpaperBackground) findViewById(R.id.background);
        if (mWallpaperBackground != null) {
            if (sWallpaperBackgroundColor != 0) {
                mWallpaperBackground.setColor(sWallpaperBackgroundColor, false);
            }
            // The start listener makes the view visible so the fade-in can be seen; the end
            // listener passes the final state to AlphaUpdateListener.updateVisibility together
            // with the accessibility flag.
            mWallpaperBackgroundAnimator = new LauncherViewPropertyAnimator(mWallpaperBackground);
            mWallpaperBackgroundAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (mWallpaperBackground != null) {
                        mWallpaperBackground.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mWallpaperBackground != null) {
                        AlphaUpdateListener.updateVisibility(mWallpaperBackground, mAccessibilityEnabled);
                    }
                }
            });
        }

        mWallpaperPreview = (WallpaperPreview) findViewById(R.id.wallpaper_preview);
        mWallpaperPreviewTitles = findViewById(R.id.wallpaper_preview_titles);
        if (mWallpaperPreview != null) {
            // The preview height is fixed here, before its animator is created.
            layoutWallpaperPreview();
            mWallpaperPreviewAnimator = new LauncherViewPropertyAnimator(mWallpaperPreview);
            mWallpaperPreviewAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (mWallpaperPreview != null) {
                        mWallpaperPreview.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mWallpaperPreview != null) {
                        AlphaUpdateListener.updateVisibility(mWallpaperPreview, mAccessibilityEnabled);
                    }
                }
            });
        }
        if (mWallpaperPreviewTitles != null) {
            mWallpaperPreviewTitleAnimator = new LauncherViewPropertyAnimator(mWallpaperPreviewTitles);
            mWallpaperPreviewTitleAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (mWallpaperPreviewTitles != null) {
                        mWallpaperPreviewTitles.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mWallpaperPreviewTitles != null) {
                        AlphaUpdateListener.updateVisibility(mWallpaperPreviewTitles, mAccessibilityEnabled);
                    }
                }
            });
        }

        ImageView backButton = (ImageView) findViewById(R.id.up);
        if (backButton != null) {
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The up arrow goes through the launcher's back handling rather than closing
                    // this view directly.
                    mLauncher.onBackPressed();
                }
            });
        }

        TextView saveButton = (TextView) findViewById(R.id.menu_save);
        if (saveButton != null) {
            // No save button is shown; saving runs through getSaveCustomizations and
            // saveWallpaperCustomizations.
            saveButton.setVisibility(View.GONE);
        }

        // Called last, once all child views and animators above are in place.
        mLauncher.setupWallpapersButton();
    }

    /**
     * Sets only the preview height: item width divided by the screen aspect ratio, plus a margin
     * on each side. For example, with width 300, ratio 0.5625 and margin 8, height is (int) 533.33
     * = 533, plus 16, giving 549. Width stays as set in the layout.
     */
    private void layoutWallpaperPreview() {
        Resources res = getResources();
        int previewWidth = res.getDimensionPixelSize(R.dimen.picker_preview_item_width);
        int previewHeight = (int) (previewWidth / Utilities.getScreenAspectRatio(getContext(), true));
        int previewMargin = res.getDimensionPixelSize(R.dimen.picker_preview_item_margin);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mWallpaperPreview.getLayoutParams();
        lp.height = previewMargin * 2 + previewHeight;
    }

    /**
     * Returns false without touching the wallpaper views when super rejects the change. Otherwise
     * the running animators are cancelled first so a new fade never fights an old one, and alphas
     * are chosen from mState as updated by super: VISIBLE fades 0 to 1, any other state fades 1 to
     * 0.
     */
    @Override
    public boolean animateToState(State newState, int duration) {
        boolean result = super.animateToState(newState, duration);
        if (!result) return false;
        mWallpaperBackgroundAnimator.cancel();
        mWallpaperPreviewAnimator.cancel();
        if (mWallpaperBackground != null && mWallpaperPreview != null) {
            float startAlpha = mState == State.VISIBLE ? 0f : 1f;
            float endAlpha = mState == State.VISIBLE ? 1f : 0f;
            if (Float.compare(startAlpha, endAlpha) != 0) {
                // With a positive duration the views fade on a hardware layer and the listeners
                // set visibility; with zero or a negative duration the end alpha is applied at
                // once and visibility is updated here, since no animator runs to do it.
                if (duration > 0) {
                    mWallpaperBackground.setAlpha(startAlpha);
                    mWallpaperBackgroundAnimator.alpha(endAlpha).withLayer().setDuration(duration).start();
                    mWallpaperPreview.setAlpha(startAlpha);
                    mWallpaperPreviewAnimator.alpha(endAlpha).withLayer().setDuration(duration).start();
                } else {
                    mWallpaperBackground.setAlpha(endAlpha);
                    mWallpaperPreview.setAlpha(endAlpha);
                    AlphaUpdateListener.updateVisibility(mWallpaperBackground, mAccessibilityEnabled);
                    AlphaUpdateListener.updateVisibility(mWallpaperPreview, mAccessibilityEnabled);
                }
            }
            // Titles fade only when they exist and are enabled, and only when both background and
            // preview exist, because this check sits inside that block.
            if (mWallpaperPreviewTitles != null && mWallpaperPreviewTitles.isEnabled()) {
                mWallpaperPreviewTitleAnimator.cancel();
                if (Float.compare(startAlpha, endAlpha) != 0) {
                    if (duration > 0) {
                        mWallpaperPreviewTitles.setAlpha(startAlpha);
                        mWallpaperPreviewTitleAnimator.alpha(endAlpha).withLayer().setDuration(duration).start();
                    } else {
                        mWallpaperPreviewTitles.setAlpha(endAlpha);
                        AlphaUpdateListener.updateVisibility(mWallpaperPreviewTitles, mAccessibilityEnabled);
                    }
                }
            }
        }
        return true;
    }

    public void init(int requestCode, int resultCode, Intent data) {
        // Does nothing unless the pager is a WallpaperPager; the request code, result code and
        // intent are passed on unchanged along with the preview.
        if (mPager == null || !(mPager instanceof WallpaperPager)) return;
        ((WallpaperPager) mPager).init(mWallpaperPreview, requestCode, resultCode, data);
    }

    @Override
    public WallpaperPager getPager() {
        // Returns null when no pager is set; the cast is not guarded by the type check that init
        // uses.
        return (WallpaperPager) mPager;
    }

    public WallpaperPreview getWallpaperPreview() {
        return mWallpaperPreview;
    }

    public WallpaperBackground getWallpaperBackground() {
        return mWallpaperBackground;
    }

    /**
     * Starts a wallpaper save only when there is at least one wallpaper task, no save is running,
     * and no callbacks are still queued. The flag is set right after execute so that any later
     * call, and waitUntilWallpaperSaved, see the save as running.
     */
    public void saveWallpaperCustomizations() {
        List<SaveCustomizationTask> wallpaperTasks = getWallpaperTasks();
        if (!wallpaperTasks.isEmpty()
                && !mIsSavingWallpaper
                && mOnWallpaperSavedCallbacks.isEmpty()) {
            mSaveWallpaperTask = new SaveWallpaperTask(this, wallpaperTasks);
            mSaveWallpaperTask.execute();
            mIsSavingWallpaper = true;
        }
    }

    /**
     * Passes the saved screen to the running task, which ignores any screen other than its own;
     * calls made while no save runs are dropped.
     */
    public void onWallpaperSaved(int screen) {
        if (mIsSavingWallpaper && mSaveWallpaperTask != null) {
            mSaveWallpaperTask.onWallpaperSaved(screen);
        }
    }

    /**
     * True means the callback is queued and runs once the current save ends; false means no save
     * is running and the callback is not stored, so the caller must act on its own.
     */
    public boolean waitUntilWallpaperSaved(Runnable onWallpaperSaved) {
        if (mIsSavingWallpaper) {
            mOnWallpaperSavedCallbacks.add(onWallpaperSaved);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns an empty list when no pager is set; otherwise keeps gathered tasks whose tag is in
     * sWallpaperTaskTags, in gathered order.
     */
    private List<SaveCustomizationTask> getWallpaperTasks() {
        List<SaveCustomizationTask> wallpaperTasks = new ArrayList<>();
        if (mPager != null) {
            List<SaveCustomizationTask> tasks = mPager.gatherSaveCustomizationTasks();
            for (SaveCustomizationTask task : tasks) {
                String tag = task.getTag();
                if (sWallpaperTaskTags.contains(tag)) {
                    wallpaperTasks.add(task);
                }
            }
        }
        return wallpaperTasks;
    }

    /**
     * Inner, not static, so it reads and writes the outer flag and callback list. The constructor
     * arms the timeout, onPreExecute shows the dialog, and doInBackground runs the tasks;
     * completion comes not from onPostExecute but from onWallpaperSaved, either reported from
     * outside or forced by the timeout.
     */
    private class SaveWallpaperTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<View> mWallpapersViewReference;
        private final List<SaveCustomizationTask> mTasks;
        private final String mDialogMessage;
        private ProgressDialog mSaveProgressDialog;
        /**
         * Screen of the last SaveWallpaperCustomizationTask in the list; stays 0 if the list holds
         * none.
         */
        private int mScreen;
        private long mDialogPopupTime;
        /**
         * Once shown, the dialog stays up for at least this long, even when saving is reported
         * sooner.
         */
        private static final long MIN_DIALOG_SHOW_DURATION_MS = 1000;
        /**
         * Measured from construction; if no matching onWallpaperSaved arrives by then,
         * mForceStopSaveWallpaper completes the save itself.
         */
        private static final long SAVE_WALLPAPER_TIMEOUT_MS = 2000;

        private Runnable mForceStopSaveWallpaper = new Runnable() {
            @Override
            public void run() {
                // Checking the outer flag makes the runnable a no-op once the save has ended. It
                // calls this task's onWallpaperSaved with its own mScreen, so the screen check
                // always passes.
                if (mIsSavingWallpaper) {
                    Logger.w(TAG, "force stop set wallpaper task");
                    onWallpaperSaved(mScreen);
                }
            }
        };

        SaveWallpaperTask(@NonNull View wallpapersView,
                          @NonNull List<SaveCustomizationTask> tasks) {
            mWallpapersViewReference = new WeakReference<>(wallpapersView);
            mTasks = new ArrayList<>();
            // Copied so later changes to the caller's list do not alter what this task runs.
            mTasks.addAll(tasks);
            mDialogMessage = wallpapersView.getContext().getString(R.string.saving_wallpaper);
            for (SaveCustomizationTask task : mTasks) {
                if (task instanceof WallpaperCard.SaveWallpaperCustomizationTask) {
                    mScreen = ((WallpaperCard.SaveWallpaperCustomizationTask) task).getScreen();
                }
            }
            // The timeout starts before execute is called, so time spent queued counts against it.
            wallpapersView.postDelayed(mForceStopSaveWallpaper, SAVE_WALLPAPER_TIMEOUT_MS);
        }

        @Override
        protected void onPreExecute() {
            // Dismisses any dialog this task already shows; on a fresh task the field is still
            // null, so this does nothing.
            hideProgress();
            showProgress();
            // Taken after the dialog is shown, as the base for
            // computeProgressDialogRemainingShowDuration.
            mDialogPopupTime = System.currentTimeMillis();
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (SaveCustomizationTask task : mTasks) {
                task.run();
            }
            return null;
        }

        /**
         * Needs a context from the weakly held view; if that view has been collected, no dialog is
         * shown, and the later hideProgress finds a null dialog and does nothing.
         */
        private void showProgress() {
            View wallpapersView = mWallpapersViewReference.get();
            Context context = wallpapersView != null
                    ? wallpapersView.getContext() : null;
            if (context != null) {
                mSaveProgressDialog = new ProgressDialog(context);
                mSaveProgressDialog.setMessage(mDialogMessage);
                mSaveProgressDialog.setIndeterminate(false);
                mSaveProgressDialog.setCancelable(false);
                mSaveProgressDialog.show();
            } else {
                Logger.e(TAG, "cannot get context from wallpapers view");
            }
        }

        private void hideProgress() {
            if (mSaveProgressDialog != null && mSaveProgressDialog.isShowing()) {
                mSaveProgressDialog.dismiss();
            }
        }

        private void onWallpaperSaved(int screen) {
            // Reports for other screens are logged with both values and ignored, leaving the
            // timeout armed.
            if (mScreen != screen) {
                Logger.d(TAG, "onWallpaperSaved: mScreen=%d, screen=%d",
                        mScreen, screen);
                return;
            }
            View wallpapersView = mWallpapersViewReference.get();
            if (wallpapersView != null) {
                // Removes the pending timeout so it cannot fire after this completion.
                wallpapersView.removeCallbacks(mForceStopSaveWallpaper);
                Logger.d(TAG, "force stop save wallpaper runnable removed");
            }
            // Dismisses the dialog, clears the saving flag, then runs queued callbacks in order
            // and clears the list. Because the list is cleared only after they run, a callback
            // that calls saveWallpaperCustomizations finds it non-empty and starts nothing, while
            // waitUntilWallpaperSaved in a callback returns false.
            Runnable hideProgressDialog = new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    mIsSavingWallpaper = false;
                    if (!mOnWallpaperSavedCallbacks.isEmpty()) {
                        for (int i = 0; i < mOnWallpaperSavedCallbacks.size(); i++) {
                            Runnable callback = mOnWallpaperSavedCallbacks.get(i);
                            callback.run();
                        }
                        mOnWallpaperSavedCallbacks.clear();
                    }
                }
            };
            if (wallpapersView != null) {
                // For example, a save reported 300 ms after the dialog appeared gives 700, so
                // hiding waits 700 ms; reported after 1500 ms it gives -500 and hiding is posted
                // at once.
                long duration = computeProgressDialogRemainingShowDuration();
                if (duration > 0) {
                    wallpapersView.postDelayed(hideProgressDialog, duration);
                } else {
                    wallpapersView.post(hideProgressDialog);
                }
            } else {
                // Without the view nothing is posted, so the dialog stays and the saving flag
                // remains true.
                Logger.e(TAG, "wallpapers view is null");
            }
        }

        // Duration in ms
        private long computeProgressDialogRemainingShowDuration() {
            // Milliseconds still owed to MIN_DIALOG_SHOW_DURATION_MS; negative once the dialog has
            // been up longer than that.
            long dialogShowDuration = System.currentTimeMillis() - mDialogPopupTime;
            long remainingDuration = (MIN_DIALOG_SHOW_DURATION_MS - dialogShowDuration);
            Logger.d(TAG, "remaining duration=%d", remainingDuration);
            return remainingDuration;
        }
    }

    /**
     * Callbacks waiting for the current wallpaper save; a non-empty list also blocks
     * saveWallpaperCustomizations from starting a new save.
     */
    private List<Runnable> mOnWallpaperSavedCallbacks = new ArrayList<>();
    private WallpaperBackground mWallpaperBackground;
    private WallpaperPreview mWallpaperPreview;
    private View mWallpaperPreviewTitles;
    private LauncherViewPropertyAnimator mWallpaperBackgroundAnimator;
    private LauncherViewPropertyAnimator mWallpaperPreviewAnimator;
    private LauncherViewPropertyAnimator mWallpaperPreviewTitleAnimator;
    /**
     * Latest SaveWallpaperTask started; it is kept after completion, and onWallpaperSaved only
     * reaches it while mIsSavingWallpaper is true.
     */
    private SaveWallpaperTask mSaveWallpaperTask;
    /**
     * True from saveWallpaperCustomizations until the hide runnable posted by
     * SaveWallpaperTask.onWallpaperSaved runs.
     */
    private boolean mIsSavingWallpaper = false;

}
