/*
 * Card offering three search bar styles: default, transparent and hidden. It marks the stored
 * style, previews a tapped style on the customizations container and builds a save task only when
 * the pick differs from the stored style. The constructor finds the three Selection children and
 * registers this card as their click listener, then loads the stored style. Clicks move the mark
 * with animation and update the preview. getSaveCustomizationTask compares the current pick with
 * the style read at the last reload. mContent and mLauncher are inherited fields used during
 * construction.
 */
package net.ixlalor.h2launcher.customizations;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.util.AnalyticHelper;

public class SearchBarCustomizationCard extends BaseCustomizationCard implements View.OnClickListener {
    private static final String TAG = SearchBarCustomizationCard.class.getSimpleName();

    private CustomizationsContainerView mCustomizationsView;
    private Selection mSelectionDefault;
    private Selection mSelectionTransparent;
    private Selection mSelectionHidden;
    /**
     * The selection that is marked now. It follows the user's clicks, so until a save it can
     * differ from mSearchBarStyle.
     */
    private Selection mSelectionCurrent;

    /**
     * Style last read from preferences. getSaveCustomizationTask compares the current pick against
     * it to decide whether anything needs saving.
     */
    private PreferencesHelper.SearchBarStyle mSearchBarStyle;

    public SearchBarCustomizationCard(Context context) {
        this(context, null, 0);
    }

    public SearchBarCustomizationCard(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchBarCustomizationCard(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // setupContentView must fill the selection fields first, otherwise the switch in
        // reloadCustomizationSettings would assign null to mSelectionCurrent.
        setupContentView(mContent);
        reloadCustomizationSettings();
    }

    @Override
    protected View getContentView() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        return layoutInflater.inflate(R.layout.customization_search_bar, this, false);
    }

    @Override
    protected void reloadCustomizationSettings() {
        // The old mark is kept so it can be cleared once the new one is chosen. A duration of 0
        // switches marks and the preview without animation.
        final Selection lastSelection = mSelectionCurrent;

        mSearchBarStyle = PreferencesHelper.getSearchBarStyle(getContext());
        // A style outside these three cases leaves mSelectionCurrent as it was.
        switch (mSearchBarStyle) {
            case DEFAULT:
                mSelectionCurrent = mSelectionDefault;
                break;
            case TRANSPARENT:
                mSelectionCurrent = mSelectionTransparent;
                break;
            case HIDDEN:
                mSelectionCurrent = mSelectionHidden;
                break;
        }

        // If the stored style maps to the same selection as before, the mark is cleared and set
        // again. With duration 0 both steps jump straight to their end alpha, so the icon ends up
        // fully shown.
        if (lastSelection != null) {
            lastSelection.setSelected(false, 0);
        }
        if (mSelectionCurrent != null) {
            mSelectionCurrent.setSelected(true, 0);
        }

        if (mCustomizationsView != null) {
            PreferencesHelper.SearchBarStyle searchBarStyle = getSearchBarStyleFromView(mSelectionCurrent);
            mCustomizationsView.animateToPreview(searchBarStyle, 0);
        }
    }

    @Override
    protected SaveCustomizationTask getSaveCustomizationTask() {
        // Returns null when nothing changed. For example, if TRANSPARENT is stored and the
        // transparent selection is still current, no task is made.
        final PreferencesHelper.SearchBarStyle searchBarStyle = getSearchBarStyleFromView(mSelectionCurrent);
        if (searchBarStyle.equals(mSearchBarStyle)) {
            return null;
        } else {
            return new SaveCustomizationTask(TAG) {
                @Override
                public void run() {
                    // Persists the style first, then logs it as a digit string. A style outside
                    // the three cases is logged as "0".
                    PreferencesHelper.setSearchBarStyle(SearchBarCustomizationCard.this.getContext(), searchBarStyle);
                    // Log analytics event
                    String keyStyleValue = "0";
                    switch (searchBarStyle) {
                        case DEFAULT:
                            keyStyleValue = "0";
                            break;
                        case TRANSPARENT:
                            keyStyleValue = "1";
                            break;
                        case HIDDEN:
                            keyStyleValue = "2";
                            break;
                    }
                    AnalyticHelper.get().putAnalytics("launcher.options", "search_bar", keyStyleValue);
                }
            };
        }
    }

    private void setupContentView(View content) {
        // May be null, so reloadCustomizationSettings and onClick both check it before previewing.
        mCustomizationsView = mLauncher.getCustomizationsView();

        mSelectionDefault = (Selection) content.findViewById(R.id.selection_default);
        mSelectionTransparent = (Selection) content.findViewById(R.id.selection_transparent);
        mSelectionHidden = (Selection) content.findViewById(R.id.selection_hidden);

        View searchBarDefaultView = content.findViewById(R.id.search_bar_default_view);
        View searchBarTransparentView = content.findViewById(R.id.search_bar_transparent_view);

        // The mirrored backgrounds are used only in right-to-left layouts, and only when both
        // preview views exist.
        if (searchBarDefaultView != null && searchBarTransparentView != null) {
            boolean isRtl = Utilities.isRtl(getResources());

            searchBarDefaultView.setBackgroundResource(
                    isRtl ? R.drawable.search_bar_default_rtl : R.drawable.search_bar_default);
            searchBarTransparentView.setBackgroundResource(
                    isRtl ? R.drawable.search_bar_transparent_rtl : R.drawable.search_bar_transparent);
        }

        // Only direct children of the selections group that are Selection instances get this card
        // as their click listener.
        ViewGroup selections = (ViewGroup) content.findViewById(R.id.selections);
        if (selections != null) {
            int count = selections.getChildCount();
            for (int index = 0; index < count; ++index) {
                View child = selections.getChildAt(index);
                if (child instanceof Selection) {
                    child.setOnClickListener(this);
                }
            }
        }
    }

    private PreferencesHelper.SearchBarStyle getSearchBarStyleFromView(View selection) {
        PreferencesHelper.SearchBarStyle searchBarStyle;
        // Any view id other than the three selection ids throws IllegalArgumentException, so only
        // those views may be passed in.
        switch (selection.getId()) {
            case R.id.selection_default:
                searchBarStyle = PreferencesHelper.SearchBarStyle.DEFAULT;
                break;
            case R.id.selection_transparent:
                searchBarStyle = PreferencesHelper.SearchBarStyle.TRANSPARENT;
                break;
            case R.id.selection_hidden:
                searchBarStyle = PreferencesHelper.SearchBarStyle.HIDDEN;
                break;
            default:
                throw new IllegalArgumentException("Unknown view identifier.");
        }
        return searchBarStyle;
    }

    @Override
    public void onClick(View v) {
        // Uses the one-argument setSelected, which animates over 300 ms. Tapping the current
        // selection fades its mark out and then back in from zero, because the second call cancels
        // the first fade.
        if (mSelectionCurrent != null)
            mSelectionCurrent.setSelected(false);

        // The cast holds because setupContentView registers this listener only on Selection views.
        mSelectionCurrent = (Selection) v;
        mSelectionCurrent.setSelected(true);

        if (mCustomizationsView != null) {
            final PreferencesHelper.SearchBarStyle searchBarStyle =
                    getSearchBarStyleFromView(mSelectionCurrent);
            mCustomizationsView.animateToPreview(searchBarStyle);
        }
    }
}
