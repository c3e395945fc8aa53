/*
 * Holds one style's launcher settings as plain mutable fields. StyleConfigurationLoader creates an
 * instance, sets fields through the setters as it reads configuration entries, and hands it to
 * StyleManager, whose accessors read it back through the getters. Fields the loader never sets
 * keep their declared or Java default values. Two getters derive their result instead of returning
 * a field: getCardType maps the stored text to an enum, and getShowSearchBarInOptions also
 * requires StyleManager.isO2Device.
 */
package net.ixlalor.h2launcher.oos;

public class StyleConfigurationInfo {
    /**
     * Card types a style can name; getType is the exact text a configuration must hold to select
     * SIMPLIFIED or STANDARD.
     */
    public enum OptionCards {
        SIMPLIFIED("Simplified"), STANDARD("Standard"), UNDEFINED("Undefined");

        private String mCardType;

        OptionCards(String card) {
            mCardType = card;
        }

        public String getType() {
            return mCardType;
        }
    }

    /**
     * Fields without an initializer start as false, 0, 0.0f or null; of the booleans, only
     * mShowDynamicIcon, mShowIconRearrangement and mShowStandardFolderIconShape start true, so a
     * configuration must set them false explicitly to turn them off.
     */
    private boolean mShowSearchBar = false;
    private boolean mShowInternalClock = false;
    private boolean mShowAllApps = false;
    private boolean mShowHotSeat = false;
    private boolean mShowWidgetsButton = false;
    /**
     * StyleManager.showWidgetsButton consults the saved user preference only when this is true.
     */
    private boolean mShowWidgetsConfigurable = false; // Whether the widgets button can be toggled by the user
    private boolean mShowClearButton = false;
    private int mWorkspaceRows;
    private int mWorkspaceColumns;
    /**
     * Kept as raw text; getCardType converts it to an enum on each call.
     */
    private String mCardType;
    private boolean mShowSearchBarInOptions;
    /**
     * Stays 0.0f when the configuration never supplies a scale.
     */
    private float mWorkspaceScreenScaleInOptions;
    private boolean mCaptureEntireScreen = false;
    private boolean mDrawWallpaperColorMask = false;
    private boolean mScrollableWallpaper;
    private boolean mAddExtraWorkspaceItems = false;
    private boolean mShowDynamicIcon = true;
    private boolean mShowIconRearrangement = true;
    private boolean mShowStandardFolderIconShape = true;
    private boolean mWorkspaceAllowReorderingHomeScreen;
    private boolean mDisallowSameIconOnDesktop = false;

    public boolean getShowSearchBar() {
        return mShowSearchBar;
    }
    public boolean getShowInternalClock() {
        return mShowInternalClock;
    }
    public boolean getShowAllApps() {
        return mShowAllApps;
    }
    public boolean getShowHotSeat() {
        return mShowHotSeat;
    }
    public boolean getShowWidgetsButton() {
        return mShowWidgetsButton;
    }
    public boolean getShowWidgetsConfigurable() {
        return mShowWidgetsConfigurable;
    }
    public boolean getShowClearButton() {
        return mShowClearButton;
    }
    public int getWorkspaceRows() {
        return mWorkspaceRows;
    }
    public int getWorkspaceColumns() {
        return mWorkspaceColumns;
    }
    public boolean getWorkspaceAllowReorderingHomeScreen() { return mWorkspaceAllowReorderingHomeScreen; }

    public boolean captureEntireScreen() {
        return mCaptureEntireScreen;
    }

    public boolean getDrawWallpaperColorMask() {
        return mDrawWallpaperColorMask;
    }

    public boolean getScrollableWallpaper() {
        return mScrollableWallpaper;
    }

    public boolean getAddExtraWorkspaceItems() {
        return mAddExtraWorkspaceItems;
    }

    /**
     * Compares case-sensitively against each enum's text, so "Standard" yields STANDARD while
     * "standard", null or any other text yields UNDEFINED.
     */
    public OptionCards getCardType() {
        if (OptionCards.SIMPLIFIED.getType().equals(mCardType)) {
            return OptionCards.SIMPLIFIED;
        } else if (OptionCards.STANDARD.getType().equals(mCardType)) {
            return OptionCards.STANDARD;
        } else {
            return OptionCards.UNDEFINED;
        }
    }

    /**
     * The stored flag alone is not enough: with isO2Device returning false, this returns false
     * whatever was loaded.
     */
    public boolean getShowSearchBarInOptions() {
        return mShowSearchBarInOptions && StyleManager.isO2Device();
    }

    public float getWorkspaceScreenScaleInOptions() {
        return mWorkspaceScreenScaleInOptions;
    }

    public boolean getShowDynamicIcon() { return mShowDynamicIcon; }

    public boolean getShowIconRearrangement() { return mShowIconRearrangement; }

    public boolean getShowStandardFolderIconShape() { return mShowStandardFolderIconShape; }

    public boolean getDisallowSameIconOnDesktop() { return mDisallowSameIconOnDesktop; }

    public void setShowSearchBar(boolean show) {
        mShowSearchBar = show;
    }

    public void setShowInternalClock(boolean show) {
        mShowInternalClock = show;
    }

    public void setShowAllApps(boolean show) {
        mShowAllApps = show;
    }

    public void setShowHotSeat(boolean show) {
        mShowHotSeat = show;
    }

    public void setShowWidgetsButton(boolean show) {
        mShowWidgetsButton = show;
    }

    public void setShowWidgetsConfigurable(boolean configurable) {
        mShowWidgetsConfigurable = configurable;
    }

    public void setShowClearButton(boolean show) {
        mShowClearButton = show;
    }

    public void setWorkspaceRows(int rows) {
        mWorkspaceRows = rows;
    }

    public void setWorkspaceColumns(int columns) {
        mWorkspaceColumns = columns;
    }

    public void setWorkspaceAllowReorderingHomeScreen(boolean allowReordering) {
        mWorkspaceAllowReorderingHomeScreen = allowReordering;
    }

    public void setCardType(String type) {
        mCardType = type;
    }

    public void setShowSearchBarInOptions(boolean show) {
        mShowSearchBarInOptions = show;
    }

    public void setWorkspaceScreenScaleInOptions(float scale) {
        mWorkspaceScreenScaleInOptions = scale;
    }

    public void setCaptureEntireScreen(boolean capture) {
        mCaptureEntireScreen = capture;
    }

    public void setDrawWallpaperColorMask(boolean draw) {
        mDrawWallpaperColorMask = draw;
    }

    public void setScrollableWallpaper(boolean scrollable) {
        mScrollableWallpaper = scrollable;
    }

    public void setShowDynamicIcon(boolean show) {
        mShowDynamicIcon = show;
    }

    public void setShowStandardFolderIconShape(boolean show) {
        mShowStandardFolderIconShape = show;
    }

    public void setAddExtraWorkspaceItems(boolean add) {
        mAddExtraWorkspaceItems = add;
    }

    public void setShowIconRearrangement(boolean show) {
        mShowIconRearrangement = show;
    }

    public void setDisallowSameIconOnDesktop(boolean disallow) {
        mDisallowSameIconOnDesktop = disallow;
    }
}
