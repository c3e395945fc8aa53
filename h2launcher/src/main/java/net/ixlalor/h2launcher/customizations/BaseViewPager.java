/*
 * A ViewPager that shows customization cards side by side, using a negative page margin so
 * neighbouring cards overlap the current one. Its transformer fades each page by its distance from
 * the centre and passes a margin-adjusted scroll to the card so it collapses as it leaves. The
 * public notify, reload and gather methods fan one call out to every card child through
 * iterateOverCards. The current card is found by an Integer tag equal to the current item. When
 * scrolling goes idle, only that card is enabled and snapped.
 */
package net.ixlalor.h2launcher.customizations;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.ixlalor.h2launcher.R;

public class BaseViewPager extends ViewPager {
    protected Customization[] mCustomizations;

    public BaseViewPager(Context context) {
        this(context, null);
    }

    public BaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    
        Resources r = getResources();
        // The margin is the negated sum of the card side padding and the side reveal, so adjacent
        // pages overlap by that much. Turning off clipToPadding lets them draw into the padding.
        int defaultPageMargin = -(
                r.getDimensionPixelSize(R.dimen.customization_card_padding_sides) +
                r.getDimensionPixelSize(R.dimen.customization_card_side_reveal));
        setClipToPadding(false);
        setPageMargin(defaultPageMargin);
        setPageTransformer(false, new CustomizationPageTransformer());
        addOnPageChangeListener(new OnBasePageChangeListener());

        // Disable over scrolling effect
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    // Skip saving the default instance state
    @Override
    public Parcelable onSaveInstanceState() {
        // The superclass still runs, but null is returned, so no saved state exists for this
        // pager.
        super.onSaveInstanceState();
        return null;
    }

    public void reloadCustomizations() {
        iterateOverCards(new CardOperation() {
            @Override
            public void perform(int index, BaseCustomizationCard card) {
                card.reloadCustomizationSettings();
            }
        });
    }

    public List<BaseCustomizationCard.SaveCustomizationTask> gatherSaveCustomizationTasks() {
        // Cards that return no task are left out, and the list keeps the child order.
        final List<BaseCustomizationCard.SaveCustomizationTask> tasks = new ArrayList<>();
        iterateOverCards(new CardOperation() {
            @Override
            public void perform(int index, BaseCustomizationCard card) {
                BaseCustomizationCard.SaveCustomizationTask task = card.getSaveCustomizationTask();
                if (task != null) {
                    tasks.add(task);
                }
            }
        });
        return tasks;
    }

    public void notifyLeavingCustomizations() {
        iterateOverCards(new CardOperation() {
            @Override
            public void perform(int index, BaseCustomizationCard card) {
                card.onLeavingCustomization();
            }
        });
    }

    public void notifyLeftCustomizations() {
        iterateOverCards(new CardOperation() {
            @Override
            public void perform(int index, BaseCustomizationCard card) {
                card.onLeftCustomization();
            }
        });
    }

    public void notifyShowCustomizations() {
        iterateOverCards(new CardOperation() {
            @Override
            public void perform(int index, BaseCustomizationCard card) {
                // Only the card whose position tag equals the current item is enabled. All others
                // swallow touches.
                card.setEnabled(card == getCurrentCustomizationCard());
                card.onShowCustomization();
            }
        });
    }

    public void notifySystemOnLowMemory(final int level) {
        iterateOverCards(new CardOperation() {
            @Override
            public void perform(int index, BaseCustomizationCard card) {
                card.trimMemory(level);
            }
        });
    }

    /**
     * Finds the smallest top among the card views. Each top is relative to the card view's own
     * parent inside its card, and the result is 0 when no card view exists.
     */
    public int getMinCardTop() {
        int minCardTop = Integer.MAX_VALUE;
        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof BaseCustomizationCard) {
                View card = child.findViewById(R.id.card);
                if (card != null) {
                    int top = card.getTop();
                    if (top < minCardTop) {
                        minCardTop = top;
                    }
                }
            }
        }

        if (minCardTop == Integer.MAX_VALUE) {
            minCardTop = 0;
        }

        return minCardTop;
    }

    /**
     * Each entry carries the string resource for its title.
     */
    protected static enum Customization {
        SEARCH_BAR(R.string.action_search),
        ICONS(R.string.customization_title_icons),
        APP_DRAWER(R.string.customization_title_app_drawer),
        WALLPAPERS(R.string.customization_title_wallpapers),
        COLOR(R.string.customization_title_color),
        TIME_WIDGET(R.string.customization_title_time_widget),
        ICON_REARRANGEMENT(R.string.customization_title_icon_rearrangement);

        private int mTitleResId;

        Customization(int titleResId) {
            mTitleResId = titleResId;
        }

        public int getTitleResId() {
            return mTitleResId;
        }
    }

    protected Customization[] getCustomizations() {
        // Subclasses have to override this before it is called.
        throw new UnsupportedOperationException("Not implemented.");
    }

    protected BaseCustomizationCard getCurrentCustomizationCard() {
        return getCustomizationCardAt(getCurrentItem());
    }

    /**
     * Matches children by an Integer tag equal to the page position; untagged children are
     * skipped. It returns null when no child matches.
     */
    private BaseCustomizationCard getCustomizationCardAt(int position) {
        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof BaseCustomizationCard) {
                Object tag = child.getTag();
                if (tag != null && ((Integer) tag).intValue() == position) {
                    return (BaseCustomizationCard) child;
                }
            }
        }
        return null;
    }

    /**
     * The index passed on is the child index, not the page position.
     */
    private void iterateOverCards(final CardOperation operation) {
        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof BaseCustomizationCard && operation != null) {
                operation.perform(i, (BaseCustomizationCard) child);
            }
        }
    }

    private void notifyPageScrolled(View page, float position) {
        if (page instanceof BaseCustomizationCard) {
            // |position| is stretched by |margin| / width to account for the overlapping pages.
            // For example, a width of 1000 px and a margin of -100 px turn 0.5 into 0.55.
            float pageMarginOffset = Math.abs((float) getPageMargin() / page.getWidth());
            float scrollingPage = Math.abs(position);
            float alternatePageScroll = scrollingPage + scrollingPage * pageMarginOffset;
            ((BaseCustomizationCard) page).onPageScrolled(alternatePageScroll);
        }
    }

    private interface CardOperation {
        public void perform(int index, BaseCustomizationCard card);
    }

    public class CustomizationPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            // Alpha is 1 at the centre and falls linearly to 0.5 at one page away (a position of
            // -0.4 gives 0.8). Pages further out are hidden, and only pages within one page get
            // scroll notifications.
            if (position < -1) {
                page.setAlpha(0);
            } else if (position <= 0) {
                page.setAlpha(0.5f * position + 1);
                notifyPageScrolled(page, position);
            } else if (position <= 1) {
                page.setAlpha(1 - 0.5f * position);
                notifyPageScrolled(page, position);
            } else {
                page.setAlpha(0);
            }
        }
    }

    public class OnBasePageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When scrolling settles, every card except the current one is disabled and swallows
            // touches, and the current card snaps to collapsed or expanded.
            if (state == SCROLL_STATE_IDLE) {
                iterateOverCards(new CardOperation() {
                    @Override
                    public void perform(int index, BaseCustomizationCard card) {
                        card.setEnabled(card == getCurrentCustomizationCard());
                        if (card == getCurrentCustomizationCard()) {
                            card.onPageIdle();
                        }
                    }
                });
            }
        }
    }
}
