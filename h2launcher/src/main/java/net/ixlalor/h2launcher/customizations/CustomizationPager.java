/*
 * Shows the launcher's customization cards as pages of a pager, choosing which cards appear from
 * the style manager's card type. The constructor fills the inherited mCustomizations list first,
 * then sizes the offscreen limit and installs the adapter. The adapter turns each entry into a new
 * card view, which serves both as the page view and as its key.
 */
package net.ixlalor.h2launcher.customizations;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.oos.StyleConfigurationInfo;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.Logger;

public class CustomizationPager extends BaseViewPager {

    private static final String TAG = CustomizationPager.class.getSimpleName();

    public CustomizationPager(Context context) {
        this(context, null);
    }

    public CustomizationPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCustomizations = getCustomizations();
        // The limit equals the number of other pages, so once created, every card stays within
        // range and is not destroyed when the user swipes.
        setOffscreenPageLimit(mCustomizations.length - 1);
        // The adapter is set last because getCount and instantiateItem read mCustomizations.
        setAdapter(new CustomizationPagerAdapter());
    }

    @Override
    protected Customization[] getCustomizations() {
        Customization[] customizations;
        StyleConfigurationInfo.OptionCards cards = StyleManager.getInstance().getCardType();
        if (cards.equals(StyleConfigurationInfo.OptionCards.SIMPLIFIED)) {
            customizations = new Customization[] { Customization.ICONS };
        } else if (cards.equals(StyleConfigurationInfo.OptionCards.STANDARD)) {
            if (StyleManager.getInstance().showSearchBarInOptions()) {
                customizations = new Customization[] { Customization.SEARCH_BAR, Customization.ICONS };
            } else {
                customizations = new Customization[] { Customization.ICONS };
            }
        } else {
            throw new RuntimeException("Invalid card type: " + cards);
        }
        return customizations;
    }

    public class CustomizationPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mCustomizations.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches by identity, because instantiateItem returns the card view itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Customization customization = mCustomizations[position];
            BaseCustomizationCard card = null;
            switch (customization) {
                case SEARCH_BAR:
                    card = new SearchBarCustomizationCard(getContext());
                    break;
                case ICONS:
                    card = new IconCustomizationCard(getContext());
                    break;
                // An unhandled value returns null, so nothing is added to the container for that
                // position.
                default:
                    Logger.w(TAG, "Unknown customization: " + customization);
                    break;
            }
            if (card != null) {
                // The position is stored as the view tag, so a card can be mapped back to its
                // page.
                card.setTag(position);
                card.setTitle(customization.getTitleResId());
                // Requires the view's context to be a Launcher; any other context makes this cast
                // throw.
                card.setCardContainer(((Launcher)getContext()).getCustomizationsView());
                container.addView(card);
            }
            return card;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the card that instantiateItem added; its key object is that same view.
            container.removeView((View) object);
        }
    }
}
