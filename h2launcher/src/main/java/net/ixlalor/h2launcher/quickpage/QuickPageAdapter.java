/*
 * Adapts a data provider into a vertically listed quick page whose first position is a header
 * panel, whose last position is a footer panel, and whose positions in between are content cards
 * that can be dragged, resized and dismissed. The owner constructs it with the provider and an
 * optional spring, then must call init before any holder is created, because creation and binding
 * read the activity and the cached dimensions. Long-press and edit-mode flags, plus the position
 * of the item being edited, are shared by the adapter and every ViewHolder, and drive alpha,
 * padding, dismiss-button and drag-handle visibility. Touches on a card's dismiss button or resize
 * handle are handled inside its ViewHolder, which changes the provider or the layout params and
 * reports back through EventListener and analytics.
 */
package net.ixlalor.h2launcher.quickpage;

import net.ixlalor.h2launcher.LauncherSettings;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.ixlalor.lib.widget.cardview.CardView;
import com.ixlalor.lib.widget.recyclerview.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.quickpage.rebound.Spring;
import net.ixlalor.h2launcher.quickpage.view.QuickPageItemView;
import net.ixlalor.h2launcher.quickpage.view.WelcomePanel;
import net.ixlalor.h2launcher.quickpage.view.advrecyclerview.draggable.DraggableItemAdapter;
import net.ixlalor.h2launcher.quickpage.view.advrecyclerview.draggable.ItemDraggableRange;
import net.ixlalor.h2launcher.quickpage.view.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import net.ixlalor.h2launcher.quickpage.view.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import net.ixlalor.h2launcher.quickpage.view.util.AbstractDataProvider;
import net.ixlalor.h2launcher.quickpage.widget.SpringFrameLayout;
import net.ixlalor.h2launcher.util.AnalyticHelper;
import net.ixlalor.h2launcher.util.Logger;

public class QuickPageAdapter extends RecyclerView.Adapter<QuickPageAdapter.ViewHolder>
        implements DraggableItemAdapter<QuickPageAdapter.ViewHolder> {
    private static final String TAG = QuickPageAdapter.class.getSimpleName();

    /**
     * Source of every position, header and footer included, so getItemCount and all position
     * arithmetic here count those two extra entries.
     */
    private DataProvider mProvider;
    /**
     * Shared spring that each created container is registered with as a listener; may be null, in
     * which case no container is registered.
     */
    private final Spring mSpring;
    private boolean mEditMode;
    /**
     * Position of the card under long press or edit; compared against each holder's position to
     * decide which single card gets the dismiss button, the handle and the extra padding.
     */
    private int mEditableItemPosition;
    private boolean mLongPressing;
    private boolean mHasSoftwareKeys;
    private boolean mQuickPageScrolling;
    private EventListener mEventListener;
    private View.OnClickListener mItemViewOnClickListener;
    private View.OnTouchListener mItemViewOnTouchListener;
    private RecyclerViewTouchActionGuardManager mTouchGuardManager;
    private int mAnimTime;
    private int mCardElevation;
    private int mEditModeDuration;
    private int mBottomPadding;
    /**
     * Twice the absolute edit-mode card margin, set in init; the drag handle is kept this many
     * pixels taller than the content holder while resizing.
     */
    private int mCardBorderExpandSize;
    private QuickPageBaseActivity mActivity;
    private SchemeHelper.Scheme mScheme;

    QuickPageAdapter(DataProvider provider, Spring spring) {
        mProvider = provider;
        mSpring = spring;
        mItemViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemViewClick(v);
            }
        };
        mItemViewOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onItemViewTouch(v, event);
            }
        };

        // DraggableItemAdapter requires stable ID, and also
        // have to implement the getItemId() method appropriately.
        setHasStableIds(true);
    }

    /**
     * Must run before the first onCreateViewHolder, since holder creation dereferences mActivity
     * and mTouchGuardManager and the bind path uses the dimensions cached here.
     */
    public void init(QuickPageBaseActivity activity, RecyclerViewTouchActionGuardManager
            manager) {
        mActivity = activity;
        mTouchGuardManager = manager;
        mAnimTime = mActivity.getApplicationContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        mCardElevation = mActivity.getApplicationContext().getResources().getDimensionPixelSize(
                R.dimen.quick_page_item_elevation);
        mEditModeDuration = mActivity.getApplicationContext().getResources().getInteger(
                R.integer.edit_mode_animation_duration);
        mBottomPadding = mActivity.getApplicationContext().getResources().getDimensionPixelSize(
                R.dimen.quick_page_item_bottom_padding);
        // Math.abs lets the margin resource be negative; for example a margin of -8 px gives a
        // border expand size of 16 px.
        mCardBorderExpandSize = Math.abs(mActivity.getApplicationContext().getResources()
                .getDimensionPixelSize(R.dimen.quick_page_item_edit_mode_card_margin)) * 2;
    }

    /**
     * Rebinding everything is needed because the footer's bottom margin depends on this flag and
     * is recomputed in both create and bind.
     */
    void setHasSoftwareKeys(boolean hasSoftwareKeys) {
        if (hasSoftwareKeys == mHasSoftwareKeys) {
            return;
        }
        mHasSoftwareKeys = hasSoftwareKeys;
        notifyDataSetChanged();
    }

    void setQuickPageScrolling(boolean scrolling) {
        mQuickPageScrolling = scrolling;
    }

    /**
     * A repeated call with the same pressing state returns early, so the editable position is only
     * updated when the state actually changes.
     */
    void setLongPressing(boolean pressing, int pos) {
        if (pressing == mLongPressing) {
            return;
        }
        mLongPressing = pressing;
        setEditableItem(pos);
        Logger.d(TAG, "setLongPressing: %b %d", pressing, pos);
    }

    public boolean isLongPressing() {
        return mLongPressing;
    }

    /**
     * True for exactly one position, and only while edit mode is on; used to show the dismiss
     * button.
     */
    boolean isItemEditable(int position)  {
        return mEditMode && mEditableItemPosition == position;
    }

    /**
     * Same test keyed on long-press instead of edit mode; the resize handle needs this to be true
     * before it is shown at all.
     */
    private boolean isItemLongPressing(int position){
        return isLongPressing() && mEditableItemPosition == position;
    }

    void setEditing(boolean editing) {
        if (mEditMode == editing) {
            return;
        }

        mEditMode = editing;
    }

    void setEditableItem(int position)  {
        mEditableItemPosition = position;
    }

    public int getEditableItem()  {
        return mEditableItemPosition;
    }

    void setSchemeHelper(SchemeHelper helper) {
        mScheme = helper.getCurrentScheme();
    }

    private void onItemViewClick(View v) {
        if (mEventListener != null) {
            mEventListener.onItemViewClicked(v, false);
        }
    }

    private boolean onItemViewTouch(View v, MotionEvent event) {
        if (mEventListener != null) {
            return mEventListener.onItemViewTouched(v, event);
        }
        return false;
    }

    /**
     * Positions minus the header and footer, clamped to zero so an empty or header-only provider
     * reports no boards.
     */
    private int getBoardCount() {
        int count = getItemCount() - 2;
        if (count < 0) {
            return 0;
        }
        return count;
    }
    /**
     * Skips the header at 0 and the footer at the end, then counts the remaining positions whose
     * view type equals 2; getItemViewType returns the widget constant or 100 for them.
     */
    int getWidgetCount() {
        int count = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (i == 0 || getItemCount() - 1 == i) {
                continue;
            }
            if (getItemViewType(i) == 2) {
                count++;
            }
        }
        return count;
    }

    /**
     * Walks the provider rather than bound holders, so notes that are off screen are updated too;
     * each note-type entry is cast to NotePanel and its view invalidated to redraw the reminder.
     */
    public void updateNoteReminders() {
        for (int i = 0; i < mProvider.getCount(); i++) {
            if (mProvider.getItem(i).getViewType() == LauncherSettings.QuickPage.NOTE) {
                NotePanel item = (NotePanel) mProvider.getItem(i);
                item.updateReminderVisibility();
                item.getView().invalidate();
            }
        }
    }

    /**
     * Ids come straight from the provider, which stable ids and dragging rely on; two entries with
     * the same id would confuse move tracking.
     */
    @Override
    public long getItemId(int position) {
        return mProvider.getItem(position).getId();
    }

    /**
     * Position alone decides header and footer; middle positions are the widget type or the value
     * 100 for every other kind, and onCreateViewHolder sends 100 through its default branch to the
     * container layout.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = LauncherSettings.QuickPage.WIDGET;
        if (position == 0) {
            viewType = HeaderItem.TYPE;
        } else if (position == getItemCount() - 1) {
            viewType = FooterItem.TYPE;
        } else if (mProvider.getItem(position).getViewType() != LauncherSettings.QuickPage.WIDGET) {
            viewType = 100;
        }
        return viewType;
    }

    /**
     * Restores the resting padding and full alpha so a recycled container does not carry the
     * long-press padding or dimming into another position.
     */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        View container = holder.container;
        if (container != null) {
            container.setPadding(0, 0, 0, mBottomPadding);
            container.setAlpha(1f);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        if (holder.getItemViewType() == HeaderItem.TYPE ||
                holder.getItemViewType() == FooterItem.TYPE) {
            return;
        }
        // Newly attached cards are dimmed to half alpha while a long press is active, matching
        // what updateItemLayout animates on bound cards.
        if (mLongPressing) {
            holder.container.setAlpha(0.5f);
        } else {
            holder.container.setAlpha(1f);
        }
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // Restores full alpha on detach during a long press so a dimmed view does not stay dimmed
        // if reused.
        if (holder.getItemViewType() != HeaderItem.TYPE &&
                holder.getItemViewType() != FooterItem.TYPE) {
            if (mLongPressing) {
                holder.container.setAlpha(1f);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Logger.d(TAG, "onCreateViewHolder:" + viewType);
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final ViewHolder viewHolder;
        // default falls through to the widget case, so any unlisted type, including 100, gets the
        // standard container layout.
        switch (viewType) {
            default:
            case LauncherSettings.QuickPage.WIDGET:
                viewHolder = new ViewHolder(inflater.inflate(R.layout.view_holder_container, parent, false));
                break;
            case HeaderItem.TYPE: {
                View v = inflater.inflate(R.layout.welcome_panel, parent, false);
                viewHolder = new HeaderFooterViewHolder(v);
                // Hands the header's welcome panel to the activity each time a header holder is
                // created.
                View welcomePanel = v.findViewById(R.id.welcome_panel);
                mActivity.setWelcomePanel((WelcomePanel) welcomePanel);
                break;
            }
            case FooterItem.TYPE:
                View footer = inflater.inflate(R.layout.footer_panel, parent, false);
                viewHolder = new HeaderFooterViewHolder(footer);
                // The footer's bottom margin leaves room for software navigation keys when present
                // and is zero otherwise.
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)
                        viewHolder.itemView.getLayoutParams();
                lp.bottomMargin = mHasSoftwareKeys ?
                        mActivity.getApplicationContext().getResources()
                                .getDimensionPixelSize(R.dimen.quick_page_margin_bottom) : 0;
                viewHolder.itemView.requestLayout();
                break;
        }
        // Every holder, header and footer included, routes clicks and touches to the EventListener
        // through the adapter's shared listeners.
        viewHolder.itemView.setOnClickListener(mItemViewOnClickListener);

        viewHolder.itemView.setOnTouchListener(mItemViewOnTouchListener);
        if (mSpring != null) {
            mSpring.addListener(viewHolder.container);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Logger.d(TAG, "onBindViewHolder:" + position);
        // Only QuickPageItem entries receive content; other data types are bound without
        // setContent, so their item and position fields stay unset.
        AbstractDataProvider.Data data = mProvider.getItem(position);
        if (data instanceof QuickPageItem) {
            holder.setContent((QuickPageItem) data, position);
        }

        // The edit-mode padding and alpha animation is skipped while the page is scrolling and
        // never runs for the header or footer.
        if (!mQuickPageScrolling && position != 0 && position != getItemCount() - 1) {
            updateItemLayout(holder.container, position);
        }
        if (holder.getItemViewType() == FooterItem.TYPE) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)
                    holder.itemView.getLayoutParams();
            lp.bottomMargin = mHasSoftwareKeys ?
                    mActivity.getApplicationContext().getResources()
                            .getDimensionPixelSize(R.dimen.quick_page_margin_bottom) : 0;
            holder.itemView.requestLayout();
        }
        // Clears any leftover vertical offset, for example from a drag or spring, so the rebound
        // view starts in place.
        holder.container.setTranslationY(0);
        if (!mLongPressing) {
            View v = holder.container;
            if (v.getAlpha() != 1f) {
                v.setAlpha(1f);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mProvider.getCount();
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        if (fromPosition != toPosition) {
            mProvider.moveItem(fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    @Override
    public boolean onCheckCanStartDrag(ViewHolder holder, int position, int x, int y) {
        // Header and footer can never start a drag.
        return position != 0 && position != getItemCount() - 1;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(ViewHolder holder, int position) {
        // Limits drops to positions 1 through count minus 2, so nothing can be dropped above the
        // header or below the footer.
        return new ItemDraggableRange(1, getItemCount()-2);
    }

    /**
     * Holds one card container and runs its touch handling for the dismiss button and the resize
     * handle; the resize fields below hold the state of one drag gesture from down to up.
     */
    class ViewHolder extends AbstractDraggableItemViewHolder
            implements View.OnTouchListener{

        SpringFrameLayout container;
        CardView card;
        QuickPageItemView contentHolder;
        View dragHandle;
        View dragHandleDrawable;
        View dragHandleTouchable;
        View dismissButton;

        QuickPageItem item;
        int position;

        /**
         * Raw Y of the resize finger at ACTION_DOWN; reset to -1 when the gesture ends.
         */
        float initialY = -1f;
        float initialHolderHeight = 0f;
        float initialHandleHeight = 0f;
        int handleMinHeight;
        /**
         * True between a handle ACTION_DOWN and actionUp; blocks dismiss-button touches during a
         * resize and makes a rebind snap the height.
         */
        boolean isResizing = false;
        boolean isAnimating = false;
        int activePointerId = MotionEvent.INVALID_POINTER_ID;

        FrameLayout.LayoutParams holderParams;
        FrameLayout.LayoutParams handleParams;

        /**
         * The root view is cast to SpringFrameLayout for every holder, so header and footer
         * layouts need that root type too; the child lookups may return null there.
         */
        public ViewHolder(View v) {
            super(v);
            container = (SpringFrameLayout) v;
            card = (CardView) v.findViewById(R.id.card);
            if (card != null) {
                contentHolder = (QuickPageItemView) v.findViewById(R.id.content_holder);
                if (contentHolder != null) {
                    contentHolder.setTouchGuardManager(mTouchGuardManager);
                }
            }
            dragHandle = v.findViewById(R.id.drag_handle);
            dragHandleDrawable = v.findViewById(R.id.drag_handle_drawable);
            dragHandleTouchable = v.findViewById(R.id.drag_handle_touchable);
            dismissButton = v.findViewById(R.id.dismiss_button);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                case R.id.card:
                    // Consumes the touch only when edit mode is on and this holder is the editable
                    // position.
                    return !(!mEditMode || mEditableItemPosition != position);

                case R.id.dismiss_button: {
                    if (!mEditMode || isResizing) {
                        return false;
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // Stops the parent from stealing the gesture so the matching up event
                            // reaches this button; the first pointer's id is remembered to find it
                            // again later.
                            dismissButton.getParent().requestDisallowInterceptTouchEvent(true);
                            activePointerId = event.getPointerId(0);
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            final int pointerIndex = event.findPointerIndex(activePointerId);
                            if (pointerIndex < 0) {
                                Logger.e(TAG, "Error processing scroll; pointer index for id " +
                                        activePointerId + " not found. Did any MotionEvents get skipped?");
                                return false;
                            }
                            // Adding 0.5 before the int cast rounds non-negative coordinates to
                            // the nearest pixel; for example 12.6 becomes 13.
                            final int x = (int) (event.getX(pointerIndex) + 0.5f);
                            final int y = (int) (event.getY(pointerIndex) + 0.5f);
                            // The removal only happens when the finger is lifted strictly inside
                            // the button's bounds, so sliding off the button before release
                            // cancels it.
                            if (x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight()) {
                                dismissButton.getParent().requestDisallowInterceptTouchEvent(false);
                                // Hides and unwires the edit controls and leaves edit mode before
                                // the data changes, so no listener remains on a holder whose item
                                // is removed.
                                dismissButton.setVisibility(View.GONE);
                                dismissButton.setOnClickListener(null);
                                dragHandle.setVisibility(View.GONE);
                                dragHandleDrawable.setVisibility(View.GONE);
                                dragHandleTouchable.setOnTouchListener(null);
                                setEditing(false);

                                Logger.d(TAG, "onPerformAction " + "delete item=%s , position=%d ",
                                        item.toString(), position);

                                // The provider is changed before notifyItemRemoved so the adapter
                                // count already matches the removal when the view reacts.
                                mProvider.removeItem(position);
                                notifyItemRemoved(position);
                                if (mEventListener != null) {
                                    mEventListener.onItemRemoved(position);
                                }
                                // Widget and count values are computed after removal, so they
                                // reflect the page without the dismissed item.
                                Map<String, String> mdmData = new HashMap<>();
                                if (item.getViewType() == LauncherSettings.QuickPage.WIDGET) {
                                    mdmData.put("widget_remove",
                                            item.getClass().getCanonicalName());
                                    mdmData.put("widget_count",
                                            String.valueOf(getWidgetCount()));
                                } else {
                                    mdmData.put("board_remove",
                                            item.getClass().getCanonicalName());
                                }
                                mdmData.put("tile_count",
                                        String.valueOf(getBoardCount()));

                                if (mdmData.size() > 0){
                                    AnalyticHelper.get().putAnalytics("launcher.shelf",
                                            mdmData);
                                }
                            }
                        }
                    }
                    // Once edit mode is on and no resize is in progress, every dismiss-button
                    // event is consumed, including ones outside the bounds.
                    return true;
                }

                case R.id.drag_handle_touchable:
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            dragHandleTouchable.getParent().requestDisallowInterceptTouchEvent(true);
                            mTouchGuardManager.setMoveEventsEnabled(true);
                            initialY = event.getRawY();
                            // WRAP_CONTENT and MATCH_PARENT are negative constants, so a negative
                            // height is replaced by the measured height to give the drag an
                            // absolute pixel value to start from.
                            holderParams = (FrameLayout.LayoutParams)
                                    contentHolder.getLayoutParams();
                            if (holderParams.height < 0) {
                                holderParams.height = contentHolder.getMeasuredHeight();
                            }
                            initialHolderHeight = holderParams.height;
                            handleParams = (FrameLayout.LayoutParams)
                                    dragHandle.getLayoutParams();
                            // Forces the handle to be exactly the border expand size taller than
                            // the content, so initialHandleHeight minus initialHolderHeight equals
                            // that size for the whole drag.
                            if (handleParams.height - mCardBorderExpandSize != holderParams.height) {
                                handleParams.height = holderParams.height + mCardBorderExpandSize;
                            }
                            // Lowest height the handle may shrink to; for a minimum of 200 and a
                            // border size of 16 it is (200 + 16) / 2 = 108.
                            handleMinHeight = (item.getMinHeight() + mCardBorderExpandSize)/2;
                            initialHandleHeight = handleParams.height;
                            isResizing = true;
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL : {
                            actionUp();
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            // Both targets follow the same finger delta from the heights captured
                            // at ACTION_DOWN, not from the previous move.
                            float deltaY = event.getRawY() - initialY;
                            int targetHolderHeight = (int)(initialHolderHeight + deltaY);
                            int targetHandleHeight = (int)(initialHandleHeight + deltaY);

                            // Normal case, with the content between its minimum and maximum:
                            // content and handle move together. Example: a start of 300 and a
                            // delta of +100 set the content to 400 and the handle to 416.
                            if (targetHolderHeight >= item.getMinHeight()
                                    && targetHolderHeight <= item.getMaxHeight()
                                    && targetHolderHeight + mCardBorderExpandSize <=
                                    targetHandleHeight) {
                                holderParams.height = targetHolderHeight;
                                handleParams.height = holderParams.height + mCardBorderExpandSize;
                                contentHolder.requestLayout();
                                dragHandle.requestLayout();
                                item.onItemResizeProgress(targetHolderHeight);
                            } else if (targetHolderHeight <= item.getMaxHeight()
                                    && targetHandleHeight - mCardBorderExpandSize <= targetHolderHeight
                                    && targetHandleHeight >= handleMinHeight) {
                                holderParams.height = item.getMinHeight();
                                contentHolder.requestLayout();
                                handleParams.height = targetHandleHeight;
                                dragHandle.requestLayout();
                            } else {
                                // Past either limit the handle snaps to the nearer end, split at
                                // the midpoint of handleMinHeight and the maximum. With 108 and
                                // 600 the split is 354: a handle target of 90 snaps to 108, and a
                                // content target of 650 sets the content to 600 and the handle to
                                // 616.
                                if (targetHandleHeight < (handleMinHeight + item.getMaxHeight())/2) {
                                    handleParams.height = handleMinHeight;
                                } else {
                                    holderParams.height = item.getMaxHeight();
                                    contentHolder.requestLayout();
                                    handleParams.height = item.getMaxHeight() + mCardBorderExpandSize;
                                }
                                dragHandle.requestLayout();
                                // A pulse of the handle drawable, up to 1.5x then back, marks the
                                // limit; the flag stops overlapping pulses while the finger keeps
                                // moving past it.
                                if (!isAnimating) {
                                    isAnimating = true;
                                    dragHandleDrawable.animate().scaleX(1.5f).scaleY(1.5f).
                                            setInterpolator(new AccelerateInterpolator()).
                                            setDuration(mAnimTime).withLayer().setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationStart(animation);
                                            dragHandleDrawable.animate().scaleX(1f).scaleY(1f).
                                                    setInterpolator(new DecelerateInterpolator()).
                                                    setListener(null);
                                            isAnimating = false;
                                        }
                                    });
                                }
                            }
                            // Reported on every move, including clamped ones, so the listener can
                            // follow the container.
                            if (mEventListener != null) {
                                mEventListener.onItemResized(position, itemView);
                            }
                            break;
                        }
                    }
                    return true;
            }
            return false;
        }

        /**
         * Ends a resize: gives interception back to the parent, turns off move events in the touch
         * guard, snaps the content to the item's standard height and resets the gesture state
         * before notifying and logging.
         */
        public void actionUp() {
            dragHandleTouchable.getParent().requestDisallowInterceptTouchEvent(false);
            mTouchGuardManager.setMoveEventsEnabled(false);
            updateItemHeight();
            item.onItemResizeFinished();
            isResizing = false;
            initialY = -1f;
            if (mEventListener != null) {
                mEventListener.onItemResizeFinished(position);
            }
            Map<String, String> mdmData = new HashMap<>();
            // Only the frequent-apps and favorite-contacts boards log a size value; every item
            // logs its class as tile_height, so the map is never empty when sent.
            switch (item.getViewType()) {
                case LauncherSettings.QuickPage.FREQUENT_APPS:
                    mdmData.put("fa_board_size",
                            String.valueOf(item.getSize()));
                    break;
                case LauncherSettings.QuickPage.FAVORITE_CONTACTS:
                    mdmData.put("fc_board_size",
                            String.valueOf(item.getSize()));
                    break;
                default:
            }
            mdmData.put("tile_height",
                    item.getClass().getCanonicalName());
            if (mdmData.size() > 0) {
                AnalyticHelper.get().putAnalytics("launcher.shelf", mdmData);
            }
        }

        /**
         * Binds one item to this reused holder; position is stored so touch handlers and edit
         * checks can compare it with mEditableItemPosition.
         */
        void setContent(QuickPageItem item, int position) {
            this.item = item;
            this.position = position;
            // Widget cards get a transparent, flat, square card, so the widget itself provides the
            // look.
            if (item.getViewType() == LauncherSettings.QuickPage.WIDGET) { //reset card.
                card.setCardBackgroundColor(Color.TRANSPARENT);
                card.setRadius(0);
                card.setCardElevation(0);
            }
            // The item's view is detached from any earlier parent before being added here, since
            // an Android view can have only one parent and adding it otherwise throws.
            contentHolder.removeAllViews();
            View content = item.getParent();
            ViewGroup parent = (ViewGroup) content.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
            contentHolder.addView(content);
            // Height goes back to wrap content on every bind, discarding any height left over from
            // a resize on this holder.
            contentHolder.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            item.onItemViewAttached();

            View contentView = item.getView();
            View emptyView = item.getEmptyView();
            // Items without an empty view leave content visibility unchanged; otherwise exactly
            // one of the empty view and the content is shown.
            if (emptyView != null) {
                if (item.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    contentView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    contentView.setVisibility(View.VISIBLE);
                }
            }
            contentHolder.setTag(item);
            updateItemEditableLayout();
        }

        /**
         * Rebuilds the edit controls from the shared flags; the delete button needs edit mode on
         * this position, and the resize handle needs a long press on this position, non-empty
         * content that is vertically resizable, and, for notes, scrollable content.
         */
        void updateItemEditableLayout(){
            contentHolder.setEditable(mEditMode);
            boolean showDeleteBtn = isItemEditable(position);
            boolean showResizeBtn =  isItemLongPressing(position) && !item.isEmpty()
                    && (item.getViewType() != LauncherSettings.QuickPage.NOTE
                    || item.hasScrollableContent()) && item.isVerticalResizable();
            if (showDeleteBtn) {
                card.setCardElevation(0f);
                dismissButton.setVisibility(View.VISIBLE);
                dismissButton.setOnTouchListener(this);
            } else {
                // Non-deleting cards get the standard elevation back unless the holder's view type
                // equals 2, which keeps the zero elevation setContent gave widgets.
                if (getItemViewType() != 2) {
                    card.setCardElevation(mCardElevation);
                }
                dismissButton.setVisibility(View.GONE);
                dismissButton.setOnTouchListener(null);
            }
            // If a rebind arrives mid-resize, the height is snapped now and the flag cleared,
            // since no actionUp will run for this gesture.
            if (isResizing) {
                updateItemHeight();
                isResizing = false;
            }
            if (showResizeBtn) {
                // During a long press without edit mode the handle is laid out but invisible, and
                // it becomes visible once this position is also editable.
                int visibility = isItemEditable(position) ? View.VISIBLE : View.INVISIBLE;
                dragHandle.setVisibility(visibility);
                dragHandleDrawable.setVisibility(visibility);
                dragHandleTouchable.setVisibility(visibility);
                dragHandleTouchable.setClickable(true);
                dragHandleTouchable.setOnTouchListener(this);
            } else {
                dragHandle.setVisibility(View.GONE);
                dragHandleDrawable.setVisibility(View.GONE);
                dragHandleTouchable.setVisibility(View.GONE);
                dragHandleTouchable.setClickable(false);
                dragHandleTouchable.setOnTouchListener(null);
            }
        }

        /**
         * Asks the item for the standard height nearest the dragged height and restores the handle
         * to fill its parent; it relies on holderParams and handleParams captured at the resize
         * ACTION_DOWN.
         */
        void updateItemHeight() {
            holderParams.height = item.getStandardHeight(holderParams.height);
            contentHolder.requestLayout();
            handleParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            dragHandle.requestLayout();
        }
    }

    /**
     * Adds no behavior of its own; header and footer use it so they share the ViewHolder fields
     * and listeners.
     */
    private class HeaderFooterViewHolder extends ViewHolder {
        HeaderFooterViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Animates one card between its resting state and its long-press state over the edit-mode
     * duration; each frame reads the current alpha and padding again, so the change eases toward
     * the target instead of following a fixed line.
     */
    void updateItemLayout(View v, int position) {
        final View item = v;
        // Only the card at the editable position grows its bottom padding and stays fully opaque;
        // all other cards fade toward half alpha.
        final boolean alternateItem = mEditableItemPosition == position;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(mEditModeDuration);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
               float progress = animation.getAnimatedFraction();
               float startAlpha = item.getAlpha();
               float endAlpha = 1f;
               int startPadding = item.getPaddingBottom();

               if (mLongPressing) {
                   endAlpha = 0.5f;
                   if (alternateItem) {
                       // The editable card's padding heads to four times the resting padding.
                       // Example: resting 10, current 10, fraction 0.5 gives 10 + (40 - 10) * 0.5
                       // = 25.
                       final int endPadding = mBottomPadding * 4;
                       progress = (endPadding - startPadding)* progress;
                       startPadding += (int) progress;
                       item.setPadding(0, 0, 0, startPadding);
                       startAlpha = 1f;
                       endAlpha = 1f;
                   }
                   // For the editable card both alpha bounds were set to 1, so this leaves it
                   // opaque even though progress now holds a pixel amount.
                   startAlpha += (endAlpha - startAlpha) * progress;
                   item.setAlpha(startAlpha);
               } else {
                   // Leaving long press, padding shrinks back toward the resting value and alpha
                   // rises toward 1 by the same fraction of the remaining gap.
                   int endPadding = mBottomPadding;
                   startPadding -= (int) ((startPadding - endPadding) * progress);
                   item.setPadding(0, 0, 0, startPadding);

                   startAlpha += (endAlpha - startAlpha) * progress;
                   item.setAlpha(startAlpha);
               }
            }
        });
        animator.start();
    }

    EventListener getEventListener() {
        return mEventListener;
    }

    void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    /**
     * Callbacks from the adapter and its holders to the page that owns them; every call site
     * checks for a null listener first.
     */
    interface EventListener {
        void onItemPinned(int position);

        void onItemViewClicked(View v, boolean pinned);

        boolean onItemViewTouched(View view, MotionEvent event);

        void onItemResized(int position, View container);

        void onItemResizeFinished(int position);

        void onItemRemoved(int position);
    }
}
