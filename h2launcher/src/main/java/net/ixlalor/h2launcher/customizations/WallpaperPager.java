/*
 * Builds a pager of customization cards whose list comes from the style's card type: three cards
 * (time widget, wallpapers, color) for SIMPLIFIED and only the wallpaper card for STANDARD. The
 * adapter creates each card on demand, tags it with its position and remembers the wallpaper and
 * color cards so they can be wired together. The wallpaper card gets the shared preview, and the
 * color card is registered as its colors listener. init() then either forwards an activity result
 * to the wallpaper card or loads the wallpaper and reloads both cards, and finally centers the
 * pager on the wallpaper card.
 */
package net.ixlalor.h2launcher.customizations;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.oos.StyleConfigurationInfo;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.Logger;

public class WallpaperPager extends BaseViewPager {

    private static final String TAG = WallpaperPager.class.getSimpleName();
    /**
     * Set by the adapter when the matching card is instantiated and null until then; init()
     * dereferences mWallpaperCard, so the wallpapers card must already exist when it is called.
     */
    private WallpaperCard mWallpaperCard;
    private WallpaperColorCustomizationCard mWallpaperColorCard;

    /**
     * Each page object is the card view itself, which is why isViewFromObject compares by
     * identity.
     */
    public class WallpaperPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mCustomizations.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context context = getContext();
            WallpapersContainerView wallpapersView = ((Launcher) context).getWallpapersView();
            WallpaperPreview preview = wallpapersView.getWallpaperPreview();
            BaseCustomizationCard customCard = null;
            // Positions map one to one onto mCustomizations, so the position must stay below
            // getCount().
            Customization customType = mCustomizations[position];

            switch (customType) {
                case TIME_WIDGET:
                    customCard = new TimeWidgetCustomizationCard(context);
                    break;
                case COLOR:
                    customCard = new WallpaperColorCustomizationCard(context);
                    mWallpaperColorCard = (WallpaperColorCustomizationCard) customCard;
                    // The listener link is made only if the wallpaper card was created earlier; in
                    // the SIMPLIFIED order WALLPAPERS (index 1) precedes COLOR (index 2).
                    if (preview != null && mWallpaperCard != null) {
                        mWallpaperCard.setWallpaperColorsListener(mWallpaperColorCard);
                    }
                    break;
                case WALLPAPERS:
                    customCard = new WallpaperCard(context);
                    mWallpaperCard = (WallpaperCard) customCard;
                    if (preview != null) {
                        mWallpaperCard.setWallpaperPreview(preview);
                    }
                    break;
                default:
                    Logger.w(TAG, "Unknown customization: " + customType);
                    break;
            }

            // For an unknown customization nothing is added and null is returned as the page
            // object.
            if (customCard != null) {
                // The tag holds the page position; WallpaperColorCustomizationCard.onLayout
                // compares it with the pager's current item.
                customCard.setTag(position);
                customCard.setTitle(customType.getTitleResId());
                customCard.setCardContainer(wallpapersView);
                container.addView(customCard);
            }

            return customCard;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    public WallpaperPager(Context context) {
        this(context, null);
    }

    public WallpaperPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCustomizations = getCustomizations();
        // Keeps every other page alive so no card is destroyed and recreated while paging; with
        // three cards the limit is 2.
        setOffscreenPageLimit(mCustomizations.length - 1);
        setAdapter(new WallpaperPagerAdapter());
    }

    @Override
    protected Customization[] getCustomizations() {
        Customization[] customizations = null;
        StyleConfigurationInfo.OptionCards cardType = StyleManager.getInstance().getCardType();

        if (cardType.equals(StyleConfigurationInfo.OptionCards.SIMPLIFIED)) {
            customizations = new Customization[]{
                    Customization.TIME_WIDGET,
                    Customization.WALLPAPERS,
                    Customization.COLOR
            };
        } else if (cardType.equals(StyleConfigurationInfo.OptionCards.STANDARD)) {
            customizations = new Customization[]{
                    Customization.WALLPAPERS
            };
        } else {
            // Any card type other than SIMPLIFIED or STANDARD fails construction.
            throw new RuntimeException("Invalid card type: " + cardType);
        }

        return customizations;
    }

    public void init(WallpaperPreview wallpaperPreview, int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "WallpaperPager init, requestCode:%d", requestCode);

        boolean isWallpaperScrollable = StyleManager.getInstance().isWallpaperScrollable();
        // The pair of request codes handled as results depends on scrollability: 15 and 16 when
        // not scrollable, 10 and 25 when scrollable.
        int reqCodeBeginCrop, reqCodeDelegateActivity;
        if (!isWallpaperScrollable) {
            reqCodeBeginCrop = 15;
            reqCodeDelegateActivity = 16;
        } else {
            reqCodeBeginCrop = 10;
            reqCodeDelegateActivity = 25;
        }

        if (requestCode == reqCodeBeginCrop || requestCode == reqCodeDelegateActivity) {
            // Handle action results. Recreate the related UI if the wallpaper card's memory
            // has been trimmed.
            if (mWallpaperCard.isMemoryTrimmed()) {
                ((Launcher) getContext()).updateWallpaperPreview();
                wallpaperPreview.selectPage(1, false);
                mWallpaperCard.setSlideOffset(0.0f);
                mWallpaperCard.loadWallpaper(wallpaperPreview);
                mWallpaperCard.performLoadThumbnails();
            }

            mWallpaperCard.onActivityResult(requestCode, resultCode, data);
        } else {
            // Some actions should be performed while initializing.
            wallpaperPreview.selectPage(1, true);
            mWallpaperCard.loadWallpaper(wallpaperPreview);
            mWallpaperCard.performLoadThumbnails();

            // Refresh all wallpaper cards in the pager view. Since when they are initializing,
            // child cards of this pager view may be not initialized yet, we have to refresh them
            // here once again.
            refreshWallpaperCards();
        }

        // Scroll the current wallpaper card into the center location.
        setCurrentItem(Arrays.asList(mCustomizations).indexOf(Customization.WALLPAPERS));
    }

    public WallpaperCard getWallpaperCard() {
        return mWallpaperCard;
    }

    public WallpaperColorCustomizationCard getWallpaperColorCard() {
        return mWallpaperColorCard;
    }

    /**
     * Both calls are null-guarded, so cards not yet instantiated are skipped.
     */
    private void refreshWallpaperCards() {
        if (getWallpaperCard() != null) {
            getWallpaperCard().reloadCustomizationSettings();
        }
        if (getWallpaperColorCard() != null) {
            getWallpaperColorCard().reloadCustomizationSettings();
        }
    }

}
