/*
 * Expandable action menu: a main floating button that fans out a column of item buttons, each with
 * a label. onFinishInflate links each item's views into mItems and sets the main button's
 * listener. It also adds a one-shot layout listener that computes each slot's collapsed offset;
 * updateItems does nothing until that has run. A tap on the main button either shows a limit toast
 * or toggles the menu. Expanding first calls updateItems, which decides from the DataProvider and
 * the installed widget providers which items are removed, then slides and fades every item.
 * Collapsing reverses this and sets them GONE once the animation ends. Only one item press is
 * passed to the callback per expansion, because mUserHasClicked is cleared only by the main
 * button.
 */
package net.ixlalor.h2launcher.quickpage.view;

import net.ixlalor.h2launcher.LauncherSettings;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.IdRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.compat.AppWidgetManagerCompat;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.quickpage.DataProvider;

public class FloatingActionMenu extends RelativeLayout implements View.OnClickListener  {

	/**
	 * index is the item's slot in mItems and its order in the column; each value equals the
	 * constant's declaration position.
	 */
	public static enum MenuItem {
		WIDGETS(0),
		NOTE(1),
		CALENDAR(2),
		CARD(3),
		APPS(4),
		CONTACTS(5),
		MEMO(6);

		int index;

		MenuItem(int index) {
			this.index = index;
		}

		public static int size() {
			return MenuItem.values().length;
		}
	};

	private final int ITEM_COUNT = MenuItem.size();

	private DataProvider mProvider;

	/**
	 * Set and cleared only by hideMainButton's listener, so a hide cannot restart while one is
	 * running.
	 */
	private boolean mAnimating;
	private boolean mExpanded;
	/**
	 * False until the one-shot layout listener has filled every item's offset.
	 */
	private boolean mHasMeasuredOffsets;
	private boolean mUserHasClicked;

	private Toast mLimitToast;

	private ActionMenuCallback mCallback;

	private OnePlusFloatingActionButton mMainButton;
	private View.OnClickListener mMainButtonOnClickListener;
	/**
	 * Indexed by MenuItem.index and filled by configureButton; any method that reads an entry
	 * needs onFinishInflate to have run.
	 */
	private FloatingActionMenuItem[] mItems = new FloatingActionMenuItem[ITEM_COUNT];

	private ViewTreeObserver.OnGlobalLayoutListener mOffsetListener;

	public FloatingActionMenu(Context context) {
		super(context);
	}

	public FloatingActionMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Item button clicks only; the tag set in configureButton names the item. The menu collapses
	 * even when the press is ignored, for example a second press in the same expansion or a press
	 * once the limit is reached.
	 */
	@Override
	public void onClick(View v) {
		// limit clicking once: after user clicked a button, they will have to wait until next expansion
		if (!mUserHasClicked && mCallback != null && !hasReachedLimit() && v.getTag() != null) {
			mCallback.onButtonPressed((MenuItem) v.getTag());
			mUserHasClicked = true;
		}
		collapse();
	}

	public void setDataProvider(DataProvider provider) {
		mProvider = provider;
	}

	public void setMainButtonClickable(boolean clickable) {
		// Attach or detach the main button's click listener
		mMainButton.setOnClickListener(clickable ? mMainButtonOnClickListener : null);
	}

	/**
	 * A hide request that arrives while one is animating is dropped; mAnimating is set only once
	 * the animation starts.
	 */
	public void hideMainButton() {
		if (!mAnimating) {
			mMainButton.animate()
					.scaleX(0f)
					.scaleY(0f)
					.withLayer()
					.setDuration(getResources().getInteger(R.integer.fab_animation_duration))
					.setInterpolator(new FastOutSlowInInterpolator())
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							// INVISIBLE rather than GONE, so the button keeps its place in the
							// layout.
							mMainButton.setVisibility(View.INVISIBLE);
							mAnimating = false;
						}

						@Override
						public void onAnimationStart(Animator animation) {
							mAnimating = true;
							mMainButton.setShadow(false);
							setMainButtonClickable(false);
						}
					})
					.start();
		}
	}

	/**
	 * Visibility and shadow return at the start so the scale-up can be seen, but clicks come back
	 * only at the end.
	 */
	public void showMainButton() {
		mMainButton.animate()
				.scaleX(1f)
				.scaleY(1f)
				.withLayer()
				.setDuration(getResources().getInteger(R.integer.fab_animation_duration))
				.setInterpolator(new FastOutSlowInInterpolator())
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						mMainButton.setShadow(true);
						mMainButton.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						setMainButtonClickable(true);
					}
				})
				.start();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// setup child items
		configureButton(MenuItem.WIDGETS, R.id.fab_action_widgets_container, R.id.fab_action_widgets, R.id.fab_action_widgets_text);
		// Must run before updateVisibilities below, which reads each item's container.
		configureButton(MenuItem.NOTE, R.id.fab_action_note_container, R.id.fab_action_note, R.id.fab_action_note_text);
		configureButton(MenuItem.CALENDAR, R.id.fab_action_calendar_container, R.id.fab_action_calendar, R.id.fab_action_calendar_text);
		configureButton(MenuItem.CARD, R.id.fab_action_card_container, R.id.fab_action_card, R.id.fab_action_card_text);
		configureButton(MenuItem.APPS, R.id.fab_action_apps_container, R.id.fab_action_apps, R.id.fab_action_apps_text);
		configureButton(MenuItem.CONTACTS, R.id.fab_action_contacts_container, R.id.fab_action_contacts, R.id.fab_action_contacts_text);
		configureButton(MenuItem.MEMO, R.id.fab_action_memo_container, R.id.fab_action_memo, R.id.fab_action_memo_text);

		// setup main button
		mMainButton = (OnePlusFloatingActionButton) findViewById(R.id.main_fab);
		mMainButtonOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasReachedLimit()) { // show a toast when user has reached the numbers of boards that can be created
					// A new toast is made only if there is none yet or the last one is no longer
					// on screen, so repeated taps do not queue toasts.
					if (mLimitToast == null || !mLimitToast.getView().isShown()) {
						mLimitToast = Toast.makeText(getContext(), R.string.board_limit_reached, Toast.LENGTH_SHORT);
						mLimitToast.show();
					}
				} else {
					if (mExpanded) {
						collapse();
					} else {
						// The set of items is worked out again just before each expansion, since
						// the provider's contents may have changed.
						updateVisibilities(true);
						expand();
					}
					// Clearing this lets the next item press through once per toggle.
					mUserHasClicked = false;
				}
			}
		};
		setMainButtonClickable(true);

		updateVisibilities(false);

		mOffsetListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removes itself first so the offsets are computed on the first layout pass only.
				getViewTreeObserver().removeOnGlobalLayoutListener(this);

				// offset of first item
				int itemPadding = getResources().getDimensionPixelSize(R.dimen.item_padding);
				// Slot i rests at itemPadding plus (i+1) steps; with item_padding 8 px and
				// fab_magic_padding 56 px, slot 0 gets 64 and slot 2 gets 176.
				for (int i = 0; i < ITEM_COUNT; i++) {
					mItems[i].offset = itemPadding + ((i + 1) * getResources()
							.getDimensionPixelSize(R.dimen.fab_magic_padding));
				}
				mHasMeasuredOffsets = true;
			}
		};

		getViewTreeObserver().addOnGlobalLayoutListener(mOffsetListener);
	}

	/**
	 * Helper method to setup a child item
	 * @param item
	 * @param containerId
	 * @param buttonId
	 * @param textId
	 */
	private void configureButton(MenuItem item, @IdRes int containerId, @IdRes int buttonId, @IdRes int textId) {
		FloatingActionMenuItem menuItem = new FloatingActionMenuItem();
		menuItem.container = findViewById(containerId);
		View button = findViewById(buttonId);
		button.setTag(item);
		button.setOnClickListener(this);
		// The label is looked up inside the container; it starts transparent and is faded in by
		// startAnimation.
		menuItem.buttonText = menuItem.container.findViewById(textId);
		menuItem.buttonText.setAlpha(0.0f);

		mItems[item.index] = menuItem;
	}

	/**
	 * Gets the vertical translation offset for the item
	 * @param item
	 * @return the value in pixels
	 */
	private float getOffsetForItem(int item) {
		// Counts the removed items ahead of this one, so a shown item takes the slot of the
		// earlier gap. Example: with NOTE (1) removed, CARD (3) finds removed = 1 and uses
		// mItems[2].offset.
		int removed = 0;
		for (int i = 0; i < item; i++) {
			if (mItems[i].isRemoved) {
				removed++;
			}
		}
		return mItems[item - removed].offset;
	}

	/**
	 * Each of the seven items gets three animators (translation, container fade, label fade), 21
	 * in all, played together; removed items are animated too, but stay GONE.
	 */
	private void startAnimation(boolean show) {
		ArrayList<Animator> animations = new ArrayList<>();
		AnimatorSet set = new AnimatorSet();

		for (int i = 0; i < ITEM_COUNT; i++) {
			animations.add(createTranslationAnimator(i, show));
			animations.add(createFadingAnimator(mItems[i].container, show));
			animations.add(createFadingAnimator(mItems[i].buttonText, show));
		}

		set.playTogether(animations);
		if (!show) {
			set.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Skipped if the menu was expanded again before this collapse finished, so
					// visible items are not hidden.
					if (!mExpanded) {
						updateVisibilities(false);
					}
				}
			});
		}
		set.start();
	}

	private Animator createTranslationAnimator(int item, boolean isShowing) {
		int itemPadding = getResources().getDimensionPixelSize(R.dimen.item_padding);
		ObjectAnimator animator;
		if (isShowing) {
			// Showing moves the container from its collapsed slot offset to itemPadding, the
			// expanded position; hiding runs the same two values the other way.
			animator = ObjectAnimator.ofFloat(mItems[item].container, View.TRANSLATION_Y, getOffsetForItem(item), itemPadding)
					.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
		} else {
			animator = ObjectAnimator.ofFloat(mItems[item].container, View.TRANSLATION_Y, itemPadding, getOffsetForItem(item))
					.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
		}

		return animator;
	}

	private Animator createFadingAnimator(View item, boolean isShowing) {
		ObjectAnimator animator;
		if (isShowing) {
			animator = ObjectAnimator.ofFloat(item, View.ALPHA, 0, 1)
					.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
		} else {
			animator = ObjectAnimator.ofFloat(item, View.ALPHA, 1, 0)
					.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
		}

		return animator;
	}

	/**
	 * Showing goes through updateItems, which picks each item's visibility; hiding sets all items
	 * GONE.
	 */
	private void updateVisibilities(boolean show) {
		if (show) {
			updateItems();
		} else {
			for (int i = 0; i < ITEM_COUNT; i++) {
				mItems[i].container.setVisibility(GONE);
			}
		}
	}


	/**
	 * Sets the main button's color
	 * @param color
	 */
	public void setMainButtonColor(int color) {
		mMainButton.setColorNormal(color);
		mMainButton.setColorPressed(color);
	}

	public void setCallback(ActionMenuCallback callback) {
		mCallback = callback;
	}

	public void collapse() {
		// No-op when already collapsed; mExpanded is cleared before onCollapse runs, so the
		// callback sees the collapsed state.
		if (mExpanded) {
			startAnimation(false);
			mMainButton.animate().rotation(0f);
			mExpanded = false;
			if (null != mCallback) {
				mCallback.onCollapse();
			}
		}
	}

	public void expand() {
		if (!mExpanded) {
			startAnimation(true);
			// The button's ViewPropertyAnimator keeps its duration and interpolator between calls,
			// so collapse's rotation back to 0 reuses the last ones set.
			mMainButton.animate()
					.rotation(45f)
					.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
					.setInterpolator(new OvershootInterpolator(4f))
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(Animator animation) {
							// Clears this listener as soon as it starts, so it is not left on the
							// button's shared animator for later animations.
							mMainButton.animate().setListener(null);
						}
					});
			mExpanded = true;
			if (null != mCallback) {
				mCallback.onExpand();
			}
		}
	}

	public void updateMargin(boolean showNavigationBar) {
		// The parent must be a CoordinatorLayout, or this cast throws; the params are changed in
		// place.
		final CoordinatorLayout.LayoutParams chlp = (CoordinatorLayout.LayoutParams) this.getLayoutParams();
		chlp.bottomMargin = this.getResources().getDimensionPixelSize(showNavigationBar ?
				R.dimen.fab_margin_software_keys : R.dimen.fab_margin_hardware_keys);
	}

	public void updateItems() {
		// Returns early until the offsets exist, leaving the items as they were.
		if (!mHasMeasuredOffsets) {
			return;
		}
		String packageNameCard = "com.ixlalor.card";
		boolean needCard = false;
		String packageNameNote = "com.ixlalor.note";
		String classNameNote = "com.ixlalor.note.ui.QuickNoteWidgetProvider";
		String packageNameCalendar = "com.ixlalor.calendar";
		boolean needCalendar = false;

		needCard = mProvider.containsWidget(packageNameCard); //quickpage has the widget
		mProvider.containsWidget(packageNameNote, classNameNote);
		needCalendar = mProvider.containsWidget(packageNameCalendar); //quickpage has the widget

		boolean supportCardWidget = false;
		boolean supportCalendarWidget = false;
		AppWidgetManagerCompat widgetManager = AppWidgetManagerCompat.getInstance(getContext().getApplicationContext());
		List<AppWidgetProviderInfo> widgetProviders = widgetManager.getAllProviders();
		// Scans every installed widget provider: a card or calendar provider marks that item as
		// supported, and any matching provider supplies the item's label text.
		for (AppWidgetProviderInfo info : widgetProviders) {
			if (null != info) {
				String packageName = info.provider.getPackageName();
				String className = info.provider.getClassName();
				PackageManager packageManager = getContext().getApplicationContext().getPackageManager();
				if(packageNameCard.equals(packageName)) {
					supportCardWidget = true;
					((TextView) mItems[MenuItem.CARD.index].buttonText).setText(info.loadLabel(packageManager));
				}
				if(packageNameNote.equals(packageName) && classNameNote.equals(className)) {
					((TextView) mItems[MenuItem.NOTE.index].buttonText).setText(info.loadLabel(packageManager));
				}
				if(packageNameCalendar.equals(packageName)) {
					supportCalendarWidget = true;
					((TextView) mItems[MenuItem.CALENDAR.index].buttonText).setText(info.loadLabel(packageManager));
				}
			}
		}
		// the widgets item is always shown
		mItems[MenuItem.WIDGETS.index].isRemoved = false;
		// QuickNotes widgets can't be created from this menu
		mItems[MenuItem.NOTE.index].isRemoved = true;
		// Removed when no calendar provider is installed or the page already holds a calendar
		// widget; for example, with a provider present and none on the page, false || false keeps
		// it shown.
		mItems[MenuItem.CALENDAR.index].isRemoved = !supportCalendarWidget || needCalendar;
		mItems[MenuItem.CARD.index].isRemoved = !supportCardWidget || needCard;
		// Hidden once the page already holds that panel; CONTACTS below follows the same rule.
		mItems[MenuItem.APPS.index].isRemoved = mProvider.contains(LauncherSettings.QuickPage.FREQUENT_APPS);
		mItems[MenuItem.CONTACTS.index].isRemoved = mProvider.contains(LauncherSettings.QuickPage.FAVORITE_CONTACTS);

		// memo is only available when the style supports it and no note panel exists yet
		mItems[MenuItem.MEMO.index].isRemoved = !StyleManager.getInstance().isSupportMemo()
				|| mProvider.getCreateNotePanelIndex() != -1;

		// Each container is also moved to its collapsed offset, so the next expand animation
		// starts from the right slot.
		for (int i = 0; i < ITEM_COUNT; i++) {
			mItems[i].container.setVisibility(mItems[i].isRemoved ? GONE : VISIBLE);
			mItems[i].container.setTranslationY(getOffsetForItem(i));
		}
	}

	public boolean hasReachedLimit() {
		// The limit counts every entry except notes and is met when that count is exactly 16.
		return mProvider.getCountExcludingNotes() == 16;
	}

	public void removeGlobalLayoutListeners() {
		// Lets a caller drop the offset listener if the first layout pass has not yet removed it.
		if (mOffsetListener != null) {
			getViewTreeObserver().removeOnGlobalLayoutListener(mOffsetListener);
		}
	}

	public interface ActionMenuCallback {
		void onButtonPressed(MenuItem action);
		void onCollapse();
		void onExpand();
	}

	/**
	 * This contains references to all views and object providing animation data for each item in this menu
	 */
	private class FloatingActionMenuItem {
		/**
		 * container and buttonText are bound by configureButton, offset by the layout listener,
		 * and isRemoved by updateItems.
		 */
		View container;
		View buttonText;
		float offset;
		boolean isRemoved;
	}
}
