/*
 * Backs a RecyclerView of shortcut icons whose list is the caller's own ArrayList. Add and remove
 * calls edit that list in place, then notify the view and an optional change listener. Binding
 * records, for each icon view, its last position, and for each ShortcutInfo, the last view it was
 * bound into. Clicks use the first map to report a position, and the remove paths use view tags
 * plus both maps to tell whether a view still shows the item being removed. New items fade in on
 * their first bind and removed ones fade out before being dropped; each view's fade is tracked so
 * a rebind or stopAllAnimator can cancel it.
 */
package net.ixlalor.h2launcher.iconrearrangement;

import android.animation.Animator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixlalor.lib.widget.recyclerview.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.ixlalor.h2launcher.BubbleTextView;
import net.ixlalor.h2launcher.LauncherViewPropertyAnimator;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.ShortcutInfo;
import net.ixlalor.h2launcher.util.Logger;

/**
 * Adapter of the icon rearrangement shortcut list.
 *
 */
public class IconRearrangementAdapter extends RecyclerView.Adapter<IconRearrangementRowViewHolder> implements View.OnClickListener {
    private static final String TAG = "IconRearrangementAdapter";

    private static final int ANIMATION_DURATION = 100;

    private Context mContext;
    /**
     * Kept by reference, not copied, so getShortcutInfos hands back the very list the adapter
     * edits.
     */
    private ArrayList<ShortcutInfo> mShortcutInfos;
    private OnItemClickListener mOnItemClickListener = null;
    private OnItemChangedListener mOnItemChangedListener = null;
    private final LayoutInflater mLayoutInflater;
    private int mListViewItemWidth;

    /**
     * Maps each icon view to the position it was last bound at. Entries are overwritten on rebind
     * but never removed here, so the key set holds every icon view ever bound, not just those on
     * screen.
     */
    private HashMap<View, Integer> mPositionViewMap = new HashMap<>();
    // record last bind view.
    private HashMap<ShortcutInfo, View> mLastBindInfoView = new HashMap<>();
    /**
     * Items appended by addShortcutInfo that still owe a fade-in; each is taken out on the bind
     * that plays it, so the fade runs only once.
     */
    private HashSet<ShortcutInfo> mNeedAnimationShortcutInfos = new HashSet<>();

    /**
     * Latest fade started for each icon view, so a rebind or another fade on the same view can
     * cancel it first.
     */
    private HashMap<View, Animator> mRunningAnimators = new HashMap<>();

    /**
     * Construct an IconRearrangement list adapter for given item array list.
     */
    public IconRearrangementAdapter(Context context, ArrayList<ShortcutInfo> shortcutInfos,
            OnItemClickListener onItemClickListener, OnItemChangedListener onItemChangedListener) {
        super();
        mContext = context;
        mShortcutInfos = shortcutInfos;
        mOnItemClickListener = onItemClickListener;
        mOnItemChangedListener = onItemChangedListener;
        mLayoutInflater = LayoutInflater.from(context);
        mListViewItemWidth = context.getResources()
                .getDimensionPixelOffset(R.dimen.icon_rearrangement_item_width);
    }

    @Override
    public IconRearrangementRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Instantiate a new shortcut view.
        LinearLayout itemLayout  = (LinearLayout) mLayoutInflater.inflate(R.layout.icon_rearrangement_item, null);
        // Each row gets a fixed width from the item-width dimension, with height following its
        // content.
        itemLayout.setLayoutParams(new LinearLayout.LayoutParams(mListViewItemWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        BubbleTextView shortcutView = (BubbleTextView) itemLayout.findViewById(R.id.shortcut_icon);
        IconRearrangementRowViewHolder holder = new IconRearrangementRowViewHolder(itemLayout, shortcutView);
        // One listener serves all rows; onClick tells them apart through mPositionViewMap.
        shortcutView.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(IconRearrangementRowViewHolder rowViewHolder, int position) {
        final ShortcutInfo shortcutInfo = mShortcutInfos.get(position);
        rowViewHolder.mIconView.applyFromShortcutInfo(shortcutInfo, false, true, true);
        mPositionViewMap.put(rowViewHolder.mIconView, new Integer(position));
        mLastBindInfoView.put(shortcutInfo, rowViewHolder.mIconView);
        // The holder may be recycled while its previous item was still fading; cancelling stops
        // that fade from overriding the alpha set below.
        Animator animator = mRunningAnimators.get(rowViewHolder.mIconView);
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        // Clears any horizontal offset left on the row content so a reused row starts in place.
        rowViewHolder.mContent.setTranslationX(0.0f);

        // Only the first bind after addShortcutInfo fades in from zero; every other bind shows the
        // icon fully opaque.
        if (mNeedAnimationShortcutInfos.contains(shortcutInfo)) {
            mNeedAnimationShortcutInfos.remove(shortcutInfo);
            rowViewHolder.mIconView.setAlpha(0.0f);
            LauncherViewPropertyAnimator alphaAnim =
                    new LauncherViewPropertyAnimator(rowViewHolder.mIconView);
            alphaAnim.alpha(1.0f);
            alphaAnim.setDuration(ANIMATION_DURATION);
            mRunningAnimators.put(rowViewHolder.mIconView, alphaAnim);
            alphaAnim.start();
        } else {
            rowViewHolder.mIconView.setAlpha(1.0f);
        }
    }

    @Override
    public int getItemCount() {
        return mShortcutInfos.size();
    }

    /**
     * Duplicates are refused and return false. A new item goes to the end, so with 3 items it
     * lands at index 3 and notifyItemInserted(3) is sent; it is also marked to fade in when that
     * row binds.
     */
    public boolean addShortcutInfo(ShortcutInfo shortcutInfo) {
        boolean retval = false;
        if (!mShortcutInfos.contains(shortcutInfo)) {
            mShortcutInfos.add(shortcutInfo);
            mNeedAnimationShortcutInfos.add(shortcutInfo);
            if (mOnItemChangedListener != null) {
                mOnItemChangedListener.onItemChanged();
            }
            notifyItemInserted(mShortcutInfos.size()-1);
            retval = true;
        }
        return retval;
    }

    /**
     * Fades the given view out, then drops the item and runs endRunnable and the stage callback's
     * end for task. If the item is not in the list, the task is ended at once and false is
     * returned.
     */
    public boolean removeShortcutInfoAnimated(ShortcutInfo shortcutInfo, View shortcutView, IconRearrangementHelper.TaskStageCallback taskStageCallback, Runnable task, Runnable endRunnable) {
        boolean retval = false;
        if (mShortcutInfos.contains(shortcutInfo)) {
            runRemoveViewAnimator(shortcutView, shortcutInfo, taskStageCallback, task, endRunnable);
            retval = true;
        } else {
            taskStageCallback.onTaskEnd(task);
        }
        return retval;
    }

    public void removeShortcutInfosAnimated(ArrayList<ShortcutInfo> shortcuts) {
        // First pass: items shown by a bound view whose tag matches get the fade-out and are taken
        // out of the passed list, which the caller therefore sees shrink.
        for (View view : mPositionViewMap.keySet()) {
            ShortcutInfo shortcutInfo = (ShortcutInfo)view.getTag();
            if (shortcuts.contains(shortcutInfo) && mShortcutInfos.contains(shortcutInfo)) {
                runRemoveViewAnimator(view, shortcutInfo, null, null, null);
                shortcuts.remove(shortcutInfo);
            }
        }
        // Second pass: whatever is left had no matching view, so it is removed right away with no
        // animation.
        for (ShortcutInfo shortcutInfo : shortcuts) {
            if (mShortcutInfos.contains(shortcutInfo)) {
                int index = mShortcutInfos.indexOf(shortcutInfo);
                if (index >= 0) {
                    mShortcutInfos.remove(index);
                    if (mOnItemChangedListener != null) {
                        mOnItemChangedListener.onItemChanged();
                    }
                    notifyItemRemoved(index);
                }
            }
        }
    }

    private void runRemoveViewAnimator(View view, final ShortcutInfo shortcutInfo, final IconRearrangementHelper.TaskStageCallback taskStageCallback, final Runnable task, final Runnable endRunnable) {

        // Cancels any fade still running on this view so two animators don't fight over its alpha.
        Animator animator = mRunningAnimators.get(view);
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        // A recycled view may now show a different item; fading it would hide the wrong icon, so
        // the item is removed straight away and the callbacks run as if the fade had ended.
        ShortcutInfo info = (ShortcutInfo)view.getTag();
        if (info != shortcutInfo) {
            // current view had bind other item, don't run animation.
            Logger.d(TAG, "view bind other item, don't run remove animator, view = " + view);
            // The index is taken before removal because notifyItemRemoved needs it; -1 means the
            // item is already gone, so nothing is notified.
            int index = mShortcutInfos.indexOf(shortcutInfo);
            mShortcutInfos.remove(shortcutInfo);
            if (index >= 0) {
                notifyItemRemoved(index);
                if (mOnItemChangedListener != null) {
                    mOnItemChangedListener.onItemChanged();
                }
            }
            if (endRunnable != null) {
                endRunnable.run();
            }
            if (taskStageCallback != null && task != null) {
                taskStageCallback.onTaskEnd(task);
            }
            return;
        }

        LauncherViewPropertyAnimator alphaAnim;
        // Starting from full opacity makes the fade cover the whole 1-to-0 range even if a fade-in
        // was cut short.
        view.setAlpha(1.0f);
        alphaAnim = new LauncherViewPropertyAnimator(view);
        alphaAnim.alpha(0.0f);
        alphaAnim.setDuration(ANIMATION_DURATION);
        mRunningAnimators.put(view, alphaAnim);
        alphaAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The item is looked up again at the end because the list may have changed during
                // the fade. If it is already gone (index -1) nothing is notified, but endRunnable
                // and the task end still run.
                int index = mShortcutInfos.indexOf(shortcutInfo);
                mShortcutInfos.remove(shortcutInfo);
                if (index >= 0) {
                    if (mOnItemChangedListener != null) {
                        mOnItemChangedListener.onItemChanged();
                    }
                    notifyItemRemoved(index);
                }
                if (endRunnable != null) {
                    endRunnable.run();
                }
                if (taskStageCallback != null && task != null) {
                    taskStageCallback.onTaskEnd(task);
                }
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

    public ArrayList<ShortcutInfo> getShortcutInfos() {
        return mShortcutInfos;
    }

    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            // A view that was never bound reports position -1.
            Integer position = mPositionViewMap.get(v);
            if (position == null) {
                position = new Integer(-1);
            }
            mOnItemClickListener.onItemClick(v, position);
        }
    }

    public static interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public static interface OnItemChangedListener {
        public void onItemChanged();
    }

    public void stopAllAnimator() {
        // Pending fade-ins are dropped too, so rows bound afterwards appear at full alpha.
        mNeedAnimationShortcutInfos.clear();
        for (View view : mRunningAnimators.keySet()) {
            Animator animator = mRunningAnimators.get(view);
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
        }
        mRunningAnimators.clear();
    }

    public Set<View> getAllItemViews() {
        // Returns the live key set of the position map, which covers every view ever bound.
        return mPositionViewMap.keySet();
    }

    public ArrayList<View> getVisibleViews() {
        ArrayList<View> result = new ArrayList<>();
        // A view is kept only if it is the view its tagged item was most recently bound into,
        // which drops views whose item has since been bound elsewhere.
        for (View view : mPositionViewMap.keySet()) {
            ShortcutInfo shortcutInfo = (ShortcutInfo)view.getTag();
            if (mLastBindInfoView.get(shortcutInfo) == view) {
                result.add(view);
            }
        }
        return result;
    }
}
