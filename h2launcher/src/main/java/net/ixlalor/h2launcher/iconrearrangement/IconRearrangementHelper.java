/*
 * Runs an icon-rearrangement mode: shortcut icons fade off the workspace or out of a folder into a
 * panel, and from there they are dropped into the first free cell, added to the open folder,
 * merged into a new folder, or restored when the mode ends. Most public actions wrap their work in
 * a Runnable, append it to mTaskQueue and start it through consumeQueue, one task at a time. A
 * task holds the queue until mTaskStageCallback.onTaskEnd is called with that same Runnable, often
 * from an animation end or from the panel's animated removal. mSourceIconPositionMap ties each
 * panel icon to where it came from; the drop tasks and the exit path consult it. Database writes
 * are posted to TaskWorker instead of being made inline, and screen helpers add or prune empty
 * pages at the end of the workspace.
 */
package net.ixlalor.h2launcher.iconrearrangement;

import net.ixlalor.h2launcher.LauncherSettings;
import android.animation.Animator;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import net.ixlalor.h2launcher.AppInfo;
import net.ixlalor.h2launcher.AssetCache;
import net.ixlalor.h2launcher.BubbleTextView;
import net.ixlalor.h2launcher.CellLayout;
import net.ixlalor.h2launcher.Folder;
import net.ixlalor.h2launcher.FolderIcon;
import net.ixlalor.h2launcher.FolderInfo;
import net.ixlalor.h2launcher.ItemInfo;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.LauncherModel;
import net.ixlalor.h2launcher.LauncherViewPropertyAnimator;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.ShortcutInfo;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.Workspace;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.dynamicicon.IDynamicShortcut;
import net.ixlalor.h2launcher.util.AnalyticHelper;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.TaskWorker;

public class IconRearrangementHelper {
    private static final String TAG = IconRearrangementHelper.class.getSimpleName();
    /**
     * Milliseconds for each fade in or out started here; in mergeFolder it is also the gap between
     * the folder button fade-out and the new folder icon fade-in.
     */
    private static final int ANIMATION_DURATION = 400;
    private static final int ANIMATION_DELAY_DURATION = 50;
    /**
     * Divisor that turns a horizontal distance in pixels into the value passed to setDuration for
     * the merge fly-in; e.g. 700 px gives 700 / 1.4 = 500.
     */
    private static final float MOVING_PIXEL_PER_MICRO_SECOND = 1.4f;

    /**
     * Origin of an icon. With fromWorkspace true, parentLayout plus cellX and cellY name the cell
     * to restore. With false, inFolderIcon names the folder the icon was taken from, and the cell
     * fields are not set for it.
     */
    class IconPositionInfo {
        boolean fromWorkspace;
        CellLayout parentLayout;
        int cellX;
        int cellY;
        FolderIcon inFolderIcon;
    }

    /**
     * Lets a queued task report that it has finished; passing the Runnable itself lets the
     * receiver tell the current task from a stale one.
     */
    public interface TaskStageCallback {
        void onTaskEnd(Runnable task);
    }

    /**
     * Maps a panel icon to its origin. An entry exists from the moment addShortcut accepts an icon
     * until the icon is placed again or its app is removed; a missing entry is how the drop tasks
     * learn the icon is gone.
     */
    private HashMap<ShortcutInfo, IconPositionInfo> mSourceIconPositionMap = new HashMap<>();
    private HashMap<ShortcutInfo, IconPositionInfo> mTargetIconPositionMap = new HashMap<>();
    /**
     * Position of each folder that has given up an icon, recorded the first time only, so later
     * takes from the same folder keep the first entry.
     */
    private HashMap<FolderIcon, IconPositionInfo> mFolderIconPositionMap = new HashMap<>();
    /**
     * Each fade started here while it runs; the end listeners remove their own entries.
     */
    private HashSet<Animator> mRunningAnimators = new HashSet<>();
    /**
     * Subset of mRunningAnimators whose views sit inside a folder; onFolderClosed cancels these.
     */
    private HashSet<Animator> mInFolderRunningAnimators = new HashSet<>();

    Launcher mLauncher;
    IconRearrangementContainerView mView;
    IconRearrangementPanel mPanel;
    private int mIconWidth;
    private int mListViewItemWidth;

    /**
     * True from the moment consumeQueue hands out a task until that task ends; the constructor
     * resets it to false so the first queued task can start.
     */
    private Boolean mIsRunningTask = true;
    /**
     * Pending tasks in arrival order; index 0 runs next.
     */
    private ArrayList<Runnable> mTaskQueue = new ArrayList<>();
    private Runnable mRunningTask;

    /**
     * Ends the current task and starts the next. Calls for any Runnable other than mRunningTask
     * are ignored, and the mIsRunningTask check lets only the first end of the current task clear
     * the state and call consumeQueue, so a repeated end cannot start two tasks.
     */
    private TaskStageCallback mTaskStageCallback = new TaskStageCallback() {
        @Override
        public void onTaskEnd(Runnable task) {
            if (task == mRunningTask) {
                boolean needConsumeQueue = false;
                synchronized (mIsRunningTask) {
                    if (mIsRunningTask) {
                        mRunningTask = null;
                        mIsRunningTask = false;
                        needConsumeQueue = true;
                    }
                }
                if (needConsumeQueue) {
                    consumeQueue();
                }
            }
        }
    };

    private LayoutInflater mInflater;
    /**
     * Cubic curve with control points (0.7, 0) and (0.9, 1): the flying merge copies start slowly
     * and speed up as they near the folder button.
     */
    private Interpolator mMergeFolderItemInterpolator = new PathInterpolator(0.7f, 0f, 0.9f, 1f);

    /**
     * Registers this helper with the view's panel and caches the panel item width that the merge
     * animation uses for its offsets.
     */
    public IconRearrangementHelper(Launcher launcher, IconRearrangementContainerView view) {
        mLauncher = launcher;
        mView = view;
        mPanel = view.getIconRearrangementPanel();
        mPanel.setIconRearrangementHelper(this);
        mIsRunningTask = false;
        mInflater = mLauncher.getLayoutInflater();
        mIconWidth = mLauncher.getResources().getDimensionPixelOffset(
                R.dimen.icon_rearrangement_icon_size);
        mListViewItemWidth = mLauncher.getResources().getDimensionPixelOffset(
                R.dimen.icon_rearrangement_item_width);
    }

    /**
     * Queues the move of a shortcut view into the panel; the view's tag must be a ShortcutInfo.
     * The task ends at once if the icon is already mapped or has no Workspace or Folder ancestor.
     * Otherwise it ends only when the fade-out started by the chosen helper finishes.
     */
    public void addShortcut(final View view) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                final ShortcutInfo info = (ShortcutInfo) view.getTag();
                IconPositionInfo positionInfo = mSourceIconPositionMap
                        .get(info);
                // The entry is created before the walk so the two add helpers can fill it in; each
                // early exit below removes it again, so a failed add leaves no entry behind.
                if (positionInfo == null) {
                    positionInfo = new IconPositionInfo();
                    mSourceIconPositionMap.put(info, positionInfo);
                } else {
                    // The icon is already in the panel, so there is nothing to do beyond releasing
                    // the queue.
                    mTaskStageCallback.onTaskEnd(this);
                    return;
                }

                // Walk up to the workspace or folder, remembering the nearest CellLayout.
                ViewParent parent = view.getParent();
                CellLayout parentLayout = null;
                // Each CellLayout met overwrites parentLayout, so with nested layouts the one met
                // last, just below the Workspace or Folder, is kept.
                while (parent != null
                        && !(parent instanceof Workspace || parent instanceof Folder)) {
                    if (parent instanceof CellLayout) {
                        parentLayout = (CellLayout) parent;
                    }
                    parent = parent.getParent();
                }
                // A null parent means the view is detached or sits outside any Workspace or
                // Folder, so the add is undone.
                if (parent == null) {
                    mSourceIconPositionMap.remove(info);
                    mTaskStageCallback.onTaskEnd(this);
                    return;
                }

                if (parent instanceof Workspace) {
                    addShortcutFromWorkspace(view, info, parentLayout, this);
                } else if (parent instanceof Folder) {
                    // A destroyed folder gets no fade, so the entry is undone and the task ends
                    // here.
                    if (!addShortcutFromFolder(view, info, (Folder) parent,
                            parentLayout, this)) {
                        mSourceIconPositionMap.remove(info);
                        mTaskStageCallback.onTaskEnd(this);
                        return;
                    }
                } else {
                    mSourceIconPositionMap.remove(info);
                    mTaskStageCallback.onTaskEnd(this);
                    return;
                }

                // The database write and the panel insertion happen while the fade is still
                // running; the task still ends only in the fade's end runnable.
                TaskWorker.get().post(new Runnable() {
                    @Override
                    public void run() {
                        LauncherModel.modifyItemToIconRearrangementInDatabase(
                                mLauncher, info);
                    }
                });

                mPanel.addShortcutInfo(info);
            }
        };
        mTaskQueue.add(r);
        consumeQueue();
    }

    /**
     * Records the workspace cell, fades the view out, then removes it, prunes trailing empty
     * screens and ends the task. Expects the map entry that addShortcut created.
     */
    private void addShortcutFromWorkspace(View view, final ShortcutInfo info,
            final CellLayout parentLayout, final Runnable task) {
        IconPositionInfo positionInfo = mSourceIconPositionMap
                .get(info);
        positionInfo.fromWorkspace = true;
        positionInfo.parentLayout = parentLayout;
        positionInfo.cellX = info.cellX;
        positionInfo.cellY = info.cellY;
        positionInfo.inFolderIcon = null;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // parentLayout stays null when no CellLayout lay between the view and the
                // Workspace; the faded view is then not removed.
                if (parentLayout != null)
                    parentLayout.removeView(view);
                removeLastEmptyScreenIfLayoutIsNotExtra();
                mTaskStageCallback.onTaskEnd(task);
            }
        };
        LauncherViewPropertyAnimator animator = getViewAlphaAnimator(view, runnable);
        mRunningAnimators.add(animator);
        animator.start();
    }

    /**
     * Records the folder origin and fades the icon out inside the folder. Returns false without
     * animating when the folder is destroyed; the caller then undoes the map entry and ends the
     * task.
     */
    private boolean addShortcutFromFolder(View view, final ShortcutInfo info, final Folder folder,
            final CellLayout parentLayout,
            final Runnable task) {
        boolean success = false;
        IconPositionInfo positionInfo = mSourceIconPositionMap
                .get(info);
        positionInfo.fromWorkspace = false;
        positionInfo.parentLayout = parentLayout;
        positionInfo.inFolderIcon = folder.getFolderIcon();

        // Only the first icon taken from a given folder records the folder's own cell from its
        // FolderInfo; parentLayout here is the layout found inside the folder.
        if (!mFolderIconPositionMap.containsKey(positionInfo.inFolderIcon)) {
            IconPositionInfo folderIconPosition = new IconPositionInfo();
            folderIconPosition.fromWorkspace = true;
            folderIconPosition.parentLayout = parentLayout;
            FolderInfo folderInfo = folder.getInfo();
            folderIconPosition.cellX = folderInfo.cellX;
            folderIconPosition.cellY = folderInfo.cellY;
            folderIconPosition.inFolderIcon = null;
            mFolderIconPositionMap.put(positionInfo.inFolderIcon, folderIconPosition);
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The ShortcutInfo leaves the folder only after the fade, so its view stays in
                // place while it fades.
                folder.getInfo().remove(info);
                if (folder.getItemCount() > 0) {
                    // Children are re-laid out only while no folder is open; the resize and redraw
                    // happen either way.
                    if (mLauncher.getWorkspace().getOpenFolder() == null) {
                        folder.rearrangeChildren();
                    }
                    folder.resizeView();
                    folder.invalidate();
                } else {
                    // The folder is now empty, so it is closed and empty pages left at the end are
                    // pruned.
                    mLauncher.closeFolder();
                    removeLastEmptyScreenIfLayoutIsNotExtra();
                }
                mTaskStageCallback.onTaskEnd(task);
            }
        };
        // The fade is also tracked as in-folder so that onFolderClosed can cancel it.
        if (!folder.isDestroyed()) {
            LauncherViewPropertyAnimator animator = getViewAlphaAnimator(view, runnable);
            mRunningAnimators.add(animator);
            mInFolderRunningAnimators.add(animator);
            animator.start();
            success = true;
        }
        return success;
    }

    /**
     * Builds, but does not start, a 400 ms fade to alpha 0. On end it runs endRunnable first, then
     * drops the animator from both tracking sets; its cancel callback does nothing.
     */
    private LauncherViewPropertyAnimator getViewAlphaAnimator(View v,
            final Runnable endRunnable) {
        LauncherViewPropertyAnimator alphaAnim = new LauncherViewPropertyAnimator(
                v);
        alphaAnim.alpha(0f);
        alphaAnim.setDuration(ANIMATION_DURATION);

        alphaAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                endRunnable.run();
                mRunningAnimators.remove(animation);
                mInFolderRunningAnimators.remove(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return alphaAnim;
    }

    /**
     * Queues the placing of a panel icon; whether a folder is open is checked when the task runs,
     * not when it is queued.
     */
    public void dropIcon(final ShortcutInfo shortcutInfo,
            final View selectView) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Workspace workspace = mLauncher.getWorkspace();
                if (workspace.getOpenFolder() != null) {
                    dropIconToFolder(shortcutInfo, selectView, this);
                } else {
                    dropIconToWorkspace(shortcutInfo, selectView, this);
                }
            }
        };
        mTaskQueue.add(r);
        consumeQueue();
    }

    /**
     * Places the icon on the first page, from the one the workspace is moving to onward, that is
     * not deleted and has a free 1x1 cell. The task ends through the panel's animated removal,
     * which also receives r to drop the map entry.
     */
    public void dropIconToWorkspace(final ShortcutInfo shortcutInfo,
            final View selectView, final Runnable task) {
        Workspace workspace = mLauncher.getWorkspace();
        int currentPage = workspace.getNextPage();
        IconPositionInfo positionInfo = mSourceIconPositionMap
                .get(shortcutInfo);
        if (positionInfo == null) {
            // shortcutInfo is being deleted, mSourceIconPositionMap.remove has
            // been executed.
            mTaskStageCallback.onTaskEnd(task);
            return;
        }

        int workspaceChildCount = workspace.getChildCount();
        // Pages before the current one are never tried; e.g. with 5 pages and next page 2, pages
        // 2, 3 and 4 are searched in that order.
        for (int i = currentPage; i < workspaceChildCount; i++) {
            CellLayout layout = (CellLayout) workspace.getChildAt(i);
            int cell[] = new int[2];
            if (layout.findCellForSpan(cell, 1, 1) && !layout.isDeleted()) {
                // Filling the last page first appends a new empty page, so a spare page stays at
                // the end.
                processAddScreenIfLayoutIsExtra(layout);
                final View child = mLauncher.createShortcut(layout, shortcutInfo);
                // Added invisible; the fade below brings it to full alpha.
                child.setAlpha(0f);
                boolean isHotseat = mLauncher.isHotseatLayout(layout);
                // -101: hotseat container, -100: desktop container
                final long container = isHotseat ? LauncherSettings.Favorites.CONTAINER_HOTSEAT : LauncherSettings.Favorites.CONTAINER_DESKTOP;
                final long screenId = workspace.getIdForScreen(layout);
                workspace.addInScreen(child, container, screenId, cell[0],
                        cell[1], 1, 1);
                mLauncher.getViewIdForItem(shortcutInfo);
                // cell is never reassigned, so the posted write uses the same coordinates that
                // addInScreen used.
                TaskWorker.get().post(new Runnable() {
                    @Override
                    public void run() {
                        LauncherModel.modifyItemInDatabase(
                                mLauncher,
                                shortcutInfo,
                                container,
                                screenId,
                                cell[0],
                                cell[1],
                                1,
                                1);
                    }
                });
                selectView.setPressed(false);
                // Shows the page that received the icon, which may be later than the starting
                // page.
                workspace.snapToPage(i);
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        mSourceIconPositionMap.remove(shortcutInfo);
                    }
                };
                mPanel.removeShortcutInfoAnimated(shortcutInfo,
                        selectView, mTaskStageCallback, task, r);

                // This fade-in runs alongside the panel's removal animation and plays no part in
                // ending the task.
                final LauncherViewPropertyAnimator alphaAnim = new LauncherViewPropertyAnimator(child);
                alphaAnim.alpha(1f);
                alphaAnim.setDuration(ANIMATION_DURATION);
                mRunningAnimators.add(alphaAnim);
                alphaAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        child.setAlpha(1f);
                        mRunningAnimators.remove(alphaAnim);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                alphaAnim.start();
                return;
            }
        }
        // No page from the current one on has a free cell: the icon stays in the panel.
        mTaskStageCallback.onTaskEnd(task);
    }

    /**
     * Adds the icon to the open folder and fades its new view in. The task ends at once if the map
     * entry is gone, no folder is open, or the folder already holds the icon; otherwise it ends
     * through the panel's animated removal.
     */
    public void dropIconToFolder(final ShortcutInfo shortcutInfo,
            final View selectView, final Runnable task) {
        final Launcher launcher = LauncherAppState.getInstance().getLauncher();
        Workspace workspace = launcher.getWorkspace();

        IconPositionInfo positionInfo = mSourceIconPositionMap
                .get(shortcutInfo);
        if (positionInfo == null) {
            // shortcutInfo is being deleted, mSourceIconPositionMap.remove has
            // been executed.
            mTaskStageCallback.onTaskEnd(task);
            return;
        }

        final Folder folder = workspace.getOpenFolder();
        if (folder == null) {
            mTaskStageCallback.onTaskEnd(task);
        } else if (folder.getInfo().contains(shortcutInfo)) {
            // already in this folder.
            mTaskStageCallback.onTaskEnd(task);
        } else {
            // The item is added to FolderInfo before getViewForInfo is asked for its view, and
            // resizeView runs in between.
            folder.getInfo().add(shortcutInfo);
            folder.resizeView();

            final View child = folder.getViewForInfo(shortcutInfo);
            selectView.setPressed(false);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    mSourceIconPositionMap.remove(shortcutInfo);
                }
            };
            mPanel.removeShortcutInfoAnimated(shortcutInfo, selectView, mTaskStageCallback, task, r);
            // When no view is found there is no fade, but the panel removal above still ends the
            // task.
            if (child != null) {
                child.setAlpha(0f);

                final LauncherViewPropertyAnimator alphaAnim = new LauncherViewPropertyAnimator(child);
                alphaAnim.alpha(1f);
                alphaAnim.setDuration(ANIMATION_DURATION);
                mRunningAnimators.add(alphaAnim);
                mInFolderRunningAnimators.add(alphaAnim);
                alphaAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        child.setAlpha(1f);
                        mRunningAnimators.remove(alphaAnim);
                        mInFolderRunningAnimators.remove(alphaAnim);
                        child.invalidate();
                        // After the fade the folder is moved to its last page.
                        folder.moveToLastPage();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                alphaAnim.start();
            }
        }
    }

    /**
     * Queues the creation of a folder from all panel icons. It needs at least two icons and takes
     * the first free 1x1 cell from the current page on, searching the way dropIconToWorkspace
     * does.
     */
    public void mergeFolder() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final ArrayList<ShortcutInfo> shortcutInfos = mPanel
                        .getShortcutInfos();
                if (shortcutInfos.size() < 2) {
                    mTaskStageCallback.onTaskEnd(this);
                    return;
                }
                AnalyticHelper.get().putAnalytics("launcher.actions", "icon_rearrange_folder", "1");
                final Workspace workspace = mLauncher.getWorkspace();
                int startScreen = workspace.getNextPage();
                FolderIcon targetFolderIcon = null;
                int workspaceChildCount = workspace.getChildCount();
                int i;
                for (i = startScreen; i < workspaceChildCount; i++) {
                    CellLayout layout = (CellLayout) workspace.getChildAt(i);
                    int cell[] = new int[2];
                    if (layout.findCellForSpan(cell, 1, 1)
                            && !layout.isDeleted()) {
                        processAddScreenIfLayoutIsExtra(layout);
                        boolean isHotseat = mLauncher.isHotseatLayout(layout);
                        final long container = isHotseat ? LauncherSettings.Favorites.CONTAINER_HOTSEAT : LauncherSettings.Favorites.CONTAINER_DESKTOP;
                        final long screenId = workspace.getIdForScreen(layout);
                        targetFolderIcon = mLauncher.addFolder(layout,
                                container, screenId, cell[0], cell[1]);
                        targetFolderIcon.setAlpha(0f);
                        // The folder receives every panel icon at once while it is still
                        // invisible; the fly-in animation below only changes what is shown.
                        targetFolderIcon.getFolder().getInfo()
                                .createWithContents(shortcutInfos);
                        break;
                    }
                }

                if (targetFolderIcon == null) {
                    // No free cell from the current page on: the panel keeps its icons.
                    mTaskStageCallback.onTaskEnd(this);
                    return;
                }
                workspace.snapToPage(i);

                // Final copies for the listener; mergeTask is needed because inside the listener
                // this refers to the listener.
                final FolderIcon targetFolderIcon2 = targetFolderIcon;
                final LauncherViewPropertyAnimator folderIconShowAnim = new LauncherViewPropertyAnimator(targetFolderIcon );
                final IconRearrangementAddFolderIcon folderButton = mPanel.getFolderButton();

                folderIconShowAnim.alpha(1f);
                folderIconShowAnim.setDuration(ANIMATION_DURATION);
                mRunningAnimators.add(folderIconShowAnim);
                final Runnable mergeTask = this;
                folderIconShowAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Runs after all other merge animations: resets the panel and the folder
                        // button, forgets the origins of the merged icons, shows the list again,
                        // and only then ends the task.
                        targetFolderIcon2.setAlpha(1f);
                        targetFolderIcon2.invalidate();
                        workspace.invalidate();
                        mPanel.clearAllItem();
                        folderButton.setEnableNoAnimation(false);
                        folderButton.setCreateTextVisibility(View.VISIBLE);
                        folderButton.setNewFolderTextVisibility(View.GONE);
                        folderButton.setFakeIconDrawable(null); // clear the fake preview icons.

                        for (ShortcutInfo shortcutInfo : shortcutInfos) {
                            mSourceIconPositionMap.remove(shortcutInfo);
                        }
                        mPanel.getRecyclerView().setVisibility(View.VISIBLE);

                        mTaskStageCallback.onTaskEnd(mergeTask);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                // Timing: copies fly for up to animatorDurationMax ms, then the folder button
                // fades out over 400 ms, then the folder icon fades in; e.g. a longest flight of
                // 500 ms gives the button 500–900 and the folder icon 900–1300.
                ArrayList<Animator> animatorList = new ArrayList<>();
                int animatorDurationMax = generateMergeFolderRecyclerViewItemAnimator(animatorList, shortcutInfos);

                final LauncherViewPropertyAnimator folderButtonHideAnim = new LauncherViewPropertyAnimator(folderButton);
                folderButtonHideAnim.alpha(0f);
                folderButtonHideAnim.setDuration(ANIMATION_DURATION);
                folderButtonHideAnim.setStartDelay(animatorDurationMax);
                animatorList.add(folderButtonHideAnim);
                folderIconShowAnim.setStartDelay(animatorDurationMax + ANIMATION_DURATION);
                animatorList.add(folderIconShowAnim);
                for (Animator animation : animatorList) {
                    animation.start();
                }
            }
        };
        mTaskQueue.add(r);
        consumeQueue();
    }

    /**
     * Creates a flying copy for each visible panel item in shortcutInfos that lies past the folder
     * button in reading direction, adds their animators to animatorList unstarted, hides the real
     * list, and returns the longest flight in ms, or 0 when no copy is made.
     */
    private int generateMergeFolderRecyclerViewItemAnimator(ArrayList<Animator> animatorList,
            final ArrayList<ShortcutInfo> shortcutInfos) {
        final IconRearrangementAddFolderIcon folderButton = mPanel.getFolderButton();
        ArrayList<View> itemViews = mPanel.getVisibleViews();
        int[] location = new int[2];
        folderButton.getLocationOnScreen(location);

        // Target is the start of the button's content on screen.
        final int targetX = location[0] + folderButton.getPaddingLeft();
        int animatorDuration = 0;
        int[] pos = new int[2];
        mPanel.getLocationOnScreen(pos);
        int[] pos2 = new int[2];
        final View recyclerView = mPanel.getRecyclerView();
        recyclerView.getLocationOnScreen(pos2);
        final RelativeLayout recyclerViewContainer = mPanel.getRecyclerViewContainer();
        boolean isRtl = Utilities.isRtl(mLauncher.getResources());
        for (View v : itemViews) {
            final ShortcutInfo info = (ShortcutInfo) v.getTag();
            // Visible views whose ShortcutInfo is not in the list get no copy.
            final int index = shortcutInfos.indexOf(info);
            if (index >= 0) {
                int[] loc = new int[2];
                v.getLocationOnScreen(loc);
                // Moves loc[0] to where the item's content starts. In LTR it adds the left padding
                // plus half the width slack; e.g. a view at 300 with width 200, item width 160 and
                // padding 10 gives 330. In RTL it also adds the view width and subtracts the
                // padding and slack.
                if (isRtl) {
                    loc[0] -= v.getPaddingLeft()
                            + (v.getWidth() - mListViewItemWidth) / 2
                            - v.getWidth();
                } else {
                    loc[0] += v.getPaddingLeft()
                            + (v.getWidth() - mListViewItemWidth) / 2;
                }
                // Only items beyond the button move: right of it in LTR, left of it in RTL. Items
                // at or before it get no copy and disappear when the list is hidden.
                if (loc[0] > targetX && !isRtl || loc[0] < targetX && isRtl) {
                    final BubbleTextView movingView = (BubbleTextView) mInflater
                            .inflate(R.layout.app_icon, null, false);
                    movingView.setWidth(mListViewItemWidth);
                    movingView.applyFromShortcutInfo(info, false, true, true);
                    recyclerViewContainer.addView(movingView);

                    // calculate place position;
                    if (isRtl) {
                        // X is made relative to the list's on-screen left edge; RTL also subtracts
                        // the list width.
                        movingView.setX(loc[0] - pos2[0] - recyclerView.getWidth());
                    } else {
                        movingView.setX(loc[0] - pos2[0]);
                    }
                    // Flight time grows with distance; e.g. from 330 to a target of 130 is 200 px,
                    // and 200 / 1.4 = 142.8 is truncated to 142 ms. In RTL the difference is
                    // negative, so it is flipped.
                    int duration = (int) ((loc[0] - targetX) / MOVING_PIXEL_PER_MICRO_SECOND);
                    if (isRtl) {
                        duration = (-duration);
                    }
                    if (duration > animatorDuration) {
                        animatorDuration = duration;
                    }

                    final LauncherViewPropertyAnimator anim = new LauncherViewPropertyAnimator(movingView);
                    if (isRtl) {
                        anim.translationX(targetX - pos2[0] - recyclerView.getWidth());
                    } else {
                        anim.translationX(targetX - pos2[0]);
                    }
                    anim.setInterpolator(mMergeFolderItemInterpolator);
                    anim.setDuration(duration);
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Each arrival sets the preview count to the item's index plus one,
                            // capped at the folder preview size; e.g. index 1 wants 2 icons.
                            // Drawables are rebuilt only when this count grows, and always from
                            // the start of the list, so arrivals out of order never shrink the
                            // preview.
                            int icons = shortcutInfos.indexOf(info);
                            icons++;
                            if (icons > FolderIcon.getNumItemsInPreview()) {
                                icons = FolderIcon.getNumItemsInPreview();
                            }
                            int nowLength = folderButton.getFakeIconDrawableLength();
                            if (icons > nowLength) {
                                Drawable[] drawableList = new Drawable[icons];
                                AssetCache infoCache = LauncherAppState.getInstance().getAssetCache();
                                final int iconSize = mLauncher.getResources().getDimensionPixelSize(
                                        R.dimen.icon_rearrangement_icon_size);
                                for (int i = 0; i < icons; i++) {
                                    ShortcutInfo shortcutInfo = shortcutInfos.get(i);
                                    Drawable iconDrawable;
                                    // Dynamic shortcuts supply a static drawable; the others are
                                    // built from their cached bitmap.
                                    if (shortcutInfo instanceof IDynamicShortcut) {
                                        iconDrawable = ((IDynamicShortcut) shortcutInfo).getStaticDrawable();
                                    } else {
                                        Bitmap b = shortcutInfo.getIcon(infoCache);
                                        iconDrawable = mLauncher.createIconDrawable(b);
                                    }
                                    drawableList[i] = iconDrawable;
                                    drawableList[i].setBounds(0, 0, iconSize, iconSize);
                                }
                                folderButton.setFakeIconDrawable(drawableList);
                                folderButton.invalidate();
                            }

                            // Each copy removes itself once it lands.
                            recyclerViewContainer.removeView(movingView);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    animatorList.add(anim);
                }
            }
        }
        // Hiding the real list leaves only the copies on screen; mergeFolder's final listener
        // makes the list visible again.
        mPanel.getRecyclerView().setVisibility(View.INVISIBLE);
        return animatorDuration;
    }

    /**
     * Places each leftover panel icon on exit: at its origin first, then on the second-to-last
     * page, the last page, and finally a newly added page. An icon that still fails is logged and
     * keeps its map entry, but the panel is cleared regardless.
     */
    private void processLeftShortcuts(ArrayList<ShortcutInfo> shortcutInfos) {
        boolean success;
        Workspace workspace = mLauncher.getWorkspace();
        for (ShortcutInfo shortcutInfo : shortcutInfos) {

            // 1.put back to desktop or hot seat.
            success = putBackToSourcePlace(shortcutInfo);
            
            // 2.put into one of the last screens.
            if (!success) {
                // The count is read before addEmptyScreen, so getChildAt(workspaceChildCount)
                // below reads the slot just after the old last page.
                int workspaceChildCount = workspace.getChildCount();
                // try the 2nd last screen;
                final CellLayout layout = (CellLayout) workspace
                        .getChildAt(workspaceChildCount - 2);
                success = putIconToLayout(shortcutInfo, layout);

                // try the last screen;
                if (!success) {
                    final CellLayout layoutLast = (CellLayout) workspace
                            .getChildAt(workspaceChildCount - 1);
                    success = putIconToLayout(shortcutInfo, layoutLast);
                }
                // try a new screen;
                if (!success) {
                    addEmptyScreen();
                    final CellLayout layoutNew = (CellLayout) workspace
                            .getChildAt(workspaceChildCount);
                    success = putIconToLayout(shortcutInfo, layoutNew);
                }
            }
            if (success) {
                mSourceIconPositionMap.remove(shortcutInfo);
            } else {
                Logger.e(TAG, "put icon error");
            }
        }
        mPanel.clearAllItem();
    }

    /**
     * Tries to restore an icon exactly where it came from and needs its map entry. Returns false
     * if the workspace page was deleted, the cell is taken, or the source folder no longer
     * qualifies.
     */
    private boolean putBackToSourcePlace(ShortcutInfo shortcutInfo) {
        Workspace workspace = mLauncher.getWorkspace();
        IconPositionInfo positionInfo = mSourceIconPositionMap.get(shortcutInfo);
        if (positionInfo.fromWorkspace) {
            CellLayout layout = positionInfo.parentLayout;
            if (layout.isDeleted()) {
                return false;
            }
            // An occupied cell means something else moved in, so the caller falls back to other
            // pages.
            View view = layout.getChildAt(positionInfo.cellX, positionInfo.cellY);
            if (view == null) {
                View child = mLauncher.createShortcut(layout, shortcutInfo);

                boolean isHotseat = mLauncher.isHotseatLayout(layout);
                final long container = isHotseat ? LauncherSettings.Favorites.CONTAINER_HOTSEAT : LauncherSettings.Favorites.CONTAINER_DESKTOP;
                final long screenId = workspace.getIdForScreen(layout);
                workspace.addInScreen(child, container, screenId, positionInfo.cellX, positionInfo.cellY, 1, 1);
                TaskWorker.get().post(new Runnable() {
                    @Override
                    public void run() {
                        LauncherModel.modifyItemInDatabase(mLauncher, shortcutInfo, container, screenId, positionInfo.cellX, positionInfo.cellY, 1, 1);
                    }
                });
                return true;
            }
        } else {
            Folder folder = positionInfo.inFolderIcon.getFolder();
            // The icon rejoins its folder only while that folder still holds more than one item
            // and is not destroyed; e.g. a folder left with one item does not get the icon back.
            if (folder != null && folder.getItemCount() > 1 && !folder.isDestroyed()) {
                folder.getInfo().add(shortcutInfo);
                return true;
            }
        }
        return false;
    }

    /**
     * Places the icon in a vacant 1x1 cell of layout and posts the database write. Returns false
     * for a deleted layout or one with no vacant cell.
     */
    private boolean putIconToLayout(ShortcutInfo shortcutInfo,
            CellLayout layout) {
        boolean success = false;
        Workspace workspace = mLauncher.getWorkspace();
        int[] cellPos = new int[2];
        if (!layout.isDeleted()
                && layout.getVacantCell(cellPos, 1, 1)) {
            View child = mLauncher.createShortcut(layout, shortcutInfo);
            boolean isHotseat = mLauncher
                    .isHotseatLayout(layout);
            final long container = isHotseat ? LauncherSettings.Favorites.CONTAINER_HOTSEAT : LauncherSettings.Favorites.CONTAINER_DESKTOP;
            final long screenId = workspace.getIdForScreen(layout);
            workspace.addInScreen(child, container, screenId,
                    cellPos[0], cellPos[1], 1, 1);
            final int cellX = cellPos[0];
            final int cellY = cellPos[1];
            TaskWorker.get().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            LauncherModel.modifyItemInDatabase(
                                    mLauncher,
                                    shortcutInfo,
                                    container,
                                    screenId,
                                    cellX,
                                    cellY,
                                    1,
                                    1);
                        }
                    });
            success = true;
        }
        return success;
    }

    /**
     * Appends an empty page when layout is the current last page, so once it is filled a spare
     * empty page remains at the end.
     */
    private void processAddScreenIfLayoutIsExtra(CellLayout layout) {
        Workspace workspace = mLauncher.getWorkspace();
        if (layout == workspace.getChildAt(workspace.getChildCount() - 1)) {
            addEmptyScreen();
        }
    }

    /**
     * Removes empty pages walking back from the second-to-last and stops at the first page that is
     * not empty; the last page is never checked. E.g. with pages 0–4 where 2 and 3 are empty, it
     * removes 3, then 2, and stops at 1.
     */
    private void removeLastEmptyScreenIfLayoutIsNotExtra() {
        Workspace workspace = mLauncher.getWorkspace();
        for (int index = workspace.getChildCount() - 2; index >= 0; index--) {
            final CellLayout layout = (CellLayout) workspace.getChildAt(index);
            if (layout.getShortcutsAndWidgets().getChildCount() == 0) {
                // it is an empty layout, remove it from workspace.
                workspace.removeWorkspaceScreen(layout, true);
            } else {
                break;
            }
        }
    }

    /**
     * Each new page gets a fresh id from the provider and is inserted through the workspace,
     * followed by updateWorkspaceScreenOrder.
     */
    private void addEmptyScreen() {
        Workspace workspace = mLauncher.getWorkspace();
        long newScreenId = LauncherAppState.getLauncherProvider().generateNewScreenId();
        workspace.insertNewWorkspaceScreen(newScreenId);
        workspace.updateWorkspaceScreenOrder();
    }

    /**
     * Queues the exit: leftover panel icons are placed before extra empty screens are removed, and
     * then the task ends at once.
     */
    public void exitIconRearrangement() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final ArrayList<ShortcutInfo> shortcutInfos = mPanel
                        .getShortcutInfos();
                if (shortcutInfos.size() > 0) {
                    processLeftShortcuts(shortcutInfos);
                }
                mLauncher.getWorkspace().removeExtraEmptyScreen(false, true);
                mTaskStageCallback.onTaskEnd(this);
            }
        };
        mTaskQueue.add(r);
        consumeQueue();
    }

    public boolean hasLeftShortcut() {
        return mPanel.getShortcutInfoCount() != 0;
    }

    /**
     * The analytics event is recorded at call time; the spare empty page is added only when the
     * queued task runs.
     */
    public void enterIconRearrangement() {
        AnalyticHelper.get().putAnalytics("launcher.actions", "icon_rearrange", "1");

        Runnable r = new Runnable() {
            @Override
            public void run() {
                addEmptyScreen();
                mTaskStageCallback.onTaskEnd(this);
            }
        };
        mTaskQueue.add(r);
        consumeQueue();
    }
    
    /**
     * Not queued: the folder button is disabled as soon as a folder opens.
     */
    public void onFolderOpen() {
        mPanel.setFolderButtonForceDisable(true);
    }
    
    /**
     * Queued, so it runs after the tasks already pending. In-folder fades are cancelled while
     * iterating over a copy of the set, since the set can change during cancelling; the set is
     * then cleared.
     */
    public void onFolderClosed() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mPanel.setFolderButtonForceDisable(false);
                for (Animator animator : new ArrayList<>(mInFolderRunningAnimators)) {
                    animator.cancel();
                }
                mInFolderRunningAnimators.clear();
                mTaskStageCallback.onTaskEnd(this);
            }
        };
        mTaskQueue.add(r);
        consumeQueue();
    }

    /**
     * Starts the head of the queue only when no task is marked running. The running state is
     * claimed inside the lock before posting, so a second caller does not start another task.
     * Returns true if a task was posted through TaskWorker.postUI.
     */
    public boolean consumeQueue() {
        boolean needExecuteTask = false;
        synchronized (mIsRunningTask) {
            if (!mIsRunningTask && mRunningTask == null
                    && mTaskQueue.size() > 0) {
                needExecuteTask = true;
                mIsRunningTask = true;
                mRunningTask = mTaskQueue.remove(0);
            }
        }
        if (needExecuteTask) {
            TaskWorker.get().postUI(mRunningTask);
        }
        return needExecuteTask;
    }

    /**
     * Acts only in rearrangement mode: it finds panel icons whose package is in packages and whose
     * user matches, collects their component names, and removes them through
     * removeItemsByComponentName.
     */
    public void removeItemsByPackageName(final ArrayList<String> packages,
            final UserHandleCompat user) {
        if (mLauncher.isIconRearrangementMode()) {
            final HashSet<String> packageNames = new HashSet<>();
            packageNames.addAll(packages);
            HashSet<ItemInfo> infos = new HashSet<>();
            final HashSet<ComponentName> cns = new HashSet<>();
            final ArrayList<ShortcutInfo> shortcutInfos = mPanel.getShortcutInfos();
            infos.addAll(shortcutInfos);

            LauncherModel.ItemInfoFilter filter = new LauncherModel.ItemInfoFilter() {
                @Override
                public boolean filterItem(ItemInfo parent, ItemInfo info,
                        ComponentName cn) {
                    if (packageNames.contains(cn.getPackageName())
                            && (info.user.equals(user))) {
                        cns.add(cn);
                        return true;
                    }
                    return false;
                }
            };
            LauncherModel.filterItemInfos(infos, filter);
            removeItemsByComponentName(cns, user);
        }
    }

    /**
     * Acts only in rearrangement mode: it gathers the component of each AppInfo's intent, skipping
     * null intents and components.
     */
    public void removeItemsByApplicationInfo(ArrayList<AppInfo> appInfos,
            final UserHandleCompat user) {
        if (mLauncher.isIconRearrangementMode()) {
            HashSet<ComponentName> cns = new HashSet<>();
            for (AppInfo info : appInfos) {
                Intent intent = info.getIntent();
                if (intent != null) {
                    ComponentName componentName = intent.getComponent();
                    if (componentName != null) {
                        cns.add(componentName);
                    }
                }
            }
            removeItemsByComponentName(cns, user);
        }
    }

    /**
     * Acts only in rearrangement mode: it drops panel icons whose component and user match. Their
     * map entries go first, so a queued drop for the same icon finds no entry and ends at once.
     * The screen check runs even when nothing matched.
     */
    public void removeItemsByComponentName(
            final HashSet<ComponentName> componentNames,
            final UserHandleCompat user) {
        if (mLauncher.isIconRearrangementMode()) {
            HashSet<ItemInfo> shortcutInfos = new HashSet<>();
            shortcutInfos.addAll(mPanel.getShortcutInfos());
            final ArrayList<ShortcutInfo> removeShortcutInfos = new ArrayList<>();

            LauncherModel.ItemInfoFilter filter = new LauncherModel.ItemInfoFilter() {
                @Override
                public boolean filterItem(ItemInfo parent, ItemInfo info,
                        ComponentName cn) {
                    if (componentNames.contains(cn)
                            && (info.user.equals(user))) {
                        // Only ShortcutInfo matches are collected for removal, though the filter
                        // returns true for any match.
                        if (info instanceof ShortcutInfo) {
                            removeShortcutInfos.add((ShortcutInfo) info);
                        }
                        return true;
                    }
                    return false;
                }
            };
            LauncherModel.filterItemInfos(shortcutInfos, filter);
            if (removeShortcutInfos.size() > 0) {
                for (ShortcutInfo shortcutInfo : removeShortcutInfos) {
                    mSourceIconPositionMap.remove(shortcutInfo);
                }
                mPanel.removeShortcutInfosAnimated(removeShortcutInfos);
            }
            processPackagedUpdateScreenChanged();
        }
    }
    /**
     * Prunes trailing empty pages, then checks the last page that is not deleted and appends an
     * empty page if that page holds any item.
     */
    public void processPackagedUpdateScreenChanged() {
        removeLastEmptyScreenIfLayoutIsNotExtra();
        
        Workspace workspace = mLauncher.getWorkspace();
        for (int index = workspace.getChildCount() - 1; index >= 0; index--) {
            final CellLayout layout = (CellLayout) workspace.getChildAt(index);
            if (layout != null) {
                if (layout.isDeleted()) {
                    continue;
                }
                // keep an empty screen after the last non-empty one.
                if (layout.getShortcutsAndWidgets().getChildCount() > 0) {
                    addEmptyScreen();
                }
                break;
            }
        }
    }

    public boolean isInIconRearrangementPanel(ShortcutInfo info) {
        return mPanel.containsShortcutInfo(info);
    }
}
