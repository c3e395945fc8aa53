/*
 * Provides a customization card where the user picks an icon size from three option buttons and an
 * icon pack from a grid, previewing each choice before it is saved. Choices are held as temp
 * values: a pack click stores the temp pack in shared preferences and broadcasts a preview change,
 * while a size click rescales only the current workspace page. getSaveCustomizationTask copies the
 * temp values to the saved keys. reloadCustomizationSettings, run from the constructor and
 * overriding a base-class hook, restores the saved state and undoes any unsaved preview. Package
 * add and remove callbacks rebuild the pack list, and a removal can reset to the default pack.
 */
package net.ixlalor.h2launcher.customizations;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ixlalor.h2launcher.IconPackHelper;
import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.Workspace;
import net.ixlalor.h2launcher.compat.LauncherAppsCompat;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.AnalyticHelper;

public class IconCustomizationCard extends BaseCustomizationCard
        implements View.OnClickListener, AdapterView.OnItemClickListener,
        LauncherAppsCompat.OnAppsChangedCallbackCompat {
    /**
     * Log tag, also passed as the name of the save task.
     */
    private static final String TAG = IconCustomizationCard.class.getSimpleName();

    // Retrieve default system icons pack name.
    private static final String DEFAULT_SYSTEM_ICON_PACK = IconPackHelper.CUSTOM_SYSTEM_DEFAULT_ICONS;

    /**
     * Means no grid position is known to hold the temp pack yet; getView or a click records one.
     */
    private static final int INVALID_SELECTED_POSITION = -1;

    /**
     * Size codes stored under KEY_CURRENT_ICON_SIZE and carried as each size button's tag.
     */
    public static final int ICON_SIZE_UNKNOWN = -1;
    public static final int ICON_SIZE_SMALL = 1;
    public static final int ICON_SIZE_STANDARD = 2;
    public static final int ICON_SIZE_LARGE = 3;
    public static final int GRID_VIEW_NUM_COLUMNS = 3;

    public static final float ICON_SIZE_SCALE_SMALL = .80f;
    public static final float ICON_SIZE_SCALE_STANDARD = 1;
    public static final float ICON_SIZE_SCALE_LARGE = 1.13f;

    // Shared preferences of temp icon pack.
    private static final String KEY_TEMP_ICON_PACK = "current_icon_pack";
    /**
     * Key for the committed pack, written only by the save task and onPackageRemoved, while
     * KEY_TEMP_ICON_PACK holds the previewed one.
     */
    private static final String KEY_CURRENT_ICON_PACK = "icon_pack_saved";
    /**
     * Committed size code, read with ICON_SIZE_STANDARD as fallback and written only by the save
     * task.
     */
    private static final String KEY_CURRENT_ICON_SIZE = "current_icon_size";

    // Icon size buttons.
    private OptionButton mSmallIconButton;
    private OptionButton mStandardIconButton;
    private OptionButton mLargeIconButton;
    /**
     * Null until the first reloadCustomizationSettings, which uses that to tell first setup from
     * later reloads.
     */
    private OptionButton mSelectedIconButton;
    /**
     * Possibly unsaved size code; the save task compares it against KEY_CURRENT_ICON_SIZE.
     */
    private int mSelectedIconSize;

    // Grid view for icon pack list.
    private GridView mGridView;
    private IconPackAdapter mIconPackAdapter;

    // Save the current icon pack name.
    private String mCurrentIconPackValue = "";
    // Save the temp icon pack name.
    private String mTempIconPackValue = "";
    // Save the selected position in the grid view.
    private int mTempSelection = INVALID_SELECTED_POSITION;

    // Shared preference to store and retrieve temp icon pack name.
    private SharedPreferences mIconPackSharedPrefs;

    /**
     * Set by getSaveCustomizationTask when the temp pack differs from the saved one; the next
     * reload re-applies the pack as a full change and clears it.
     */
    private boolean mIconPackChanged;
    /**
     * Same for size: set when saving a new size, cleared once the next reload has re-applied it to
     * all pages.
     */
    private boolean mIconSizeChanged;

    public IconCustomizationCard(Context context) {
        this(context, null);
    }

    public IconCustomizationCard(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Registers for package callbacks so the pack list follows installs and removals;
     * removeOnAppsChangedCallback undoes this.
     */
    public IconCustomizationCard(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final LauncherAppsCompat launcherApps = LauncherAppsCompat.getInstance(context);
        launcherApps.addOnAppsChangedCallback(this);

        // One private preferences file holds the temp pack, the saved pack and the saved size.
        mIconPackSharedPrefs = context.getSharedPreferences(
                "icon_pack_shared_preferences", Context.MODE_PRIVATE);

        // Initialize the content view that will be displayed for this card.
        setupContentView(mContent);
        // Must follow setupContentView, since it selects one of the size buttons and refreshes the
        // adapter created there.
        reloadCustomizationSettings();
    }

    @Override
    protected View getContentView() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot is false, so the card is used only to build layout params for the inflated
        // view.
        return inflater.inflate(R.layout.icon_settings, this, false);
    }

    private void setupContentView(View content) {
        mSmallIconButton = (OptionButton) content.findViewById(R.id.small);
        mStandardIconButton = (OptionButton) content.findViewById(R.id.standard);
        mLargeIconButton = (OptionButton) content.findViewById(R.id.large);

        // Set up the icon settings type buttons.
        setupIconButton(mSmallIconButton, ICON_SIZE_SMALL);
        setupIconButton(mStandardIconButton, ICON_SIZE_STANDARD);
        setupIconButton(mLargeIconButton, ICON_SIZE_LARGE);

        setupGridView(content);
    }

    /**
     * The tag set here is read back in onClick to learn the size; buttons missing from the layout
     * are skipped.
     */
    private void setupIconButton(Button iconSizeButton, int iconSizeType) {
        if (iconSizeButton != null) {
            iconSizeButton.setSelected(false);
            iconSizeButton.setTag(iconSizeType);
            iconSizeButton.setOnClickListener(this);
        }
    }

    /**
     * Grid view of icon pack list
     */
    private void setupGridView(View view) {
        mGridView = (GridView) view.findViewById(R.id.icon_pack_list);
        // The adapter builds its pack list at once in its constructor, even if the grid view is
        // missing.
        mIconPackAdapter = new IconPackAdapter(getContext(), R.layout.grid_item);

        if (mGridView != null) {
            mGridView.setNumColumns(GRID_VIEW_NUM_COLUMNS);
            mGridView.setFocusable(false);
            mGridView.setOnItemClickListener(this);
            mGridView.setAdapter(mIconPackAdapter);
        }
    }

    /**
     * Handles only the size buttons and previews without saving; for example, tapping the large
     * button sets mSelectedIconSize to 3 and rescales the current page.
     */
    @Override
    public void onClick(View v) {
        // Unselect previously selected button.
        if (mSelectedIconButton != null) {
            mSelectedIconButton.setSelected(false);
        }

        mSelectedIconButton = (OptionButton) v;
        mSelectedIconButton.setSelected(true);
        mSelectedIconSize = (Integer) v.getTag();
        updateIconSize(true);
    }

    /**
     * With preview true only the current workspace page is rescaled; otherwise every page is, plus
     * the hotseat and all-apps view when the style shows them. The drop target bar is updated in
     * both cases.
     */
    private void updateIconSize(boolean preview) {
        Context context = getContext();
        Utilities.setSelectedIconSize(mSelectedIconSize);
        Utilities.setFolderScaledLayoutParams(context, mLauncher.getDeviceProfile());

        // Update icons in Workspace
        Workspace workspace = mLauncher.getWorkspace();
        float iconScale = Utilities.getIconScaleValue(context);
        if (preview) {
            int currentPage = mLauncher.getWorkspace().getCurrentPage();
            workspace.updateShortcutIconSizeInPage(currentPage, iconScale, null);
        } else {
            workspace.updateAllShortcutIconSize(iconScale, null);

            if (StyleManager.getInstance().showHotSeat()
                    && mLauncher.getHotseat() != null) {
                // Update icons in Hotseat
                mLauncher.getHotseat().updateAllAppsButtonIconSize();
            }

            if (StyleManager.getInstance().showAllApps()
                    && mLauncher.getAppsView() != null) {
                // Update icons in AppsView
                int numCols = Utilities.getAppsViewNumCols(context);
                // The column count for the new size is stored in the device profile before the
                // apps view rebuilds.
                mLauncher.getDeviceProfile().updateAppsViewNumCols(numCols);
                mLauncher.getAppsView().updateAllAppsFromCustomizations();
                mLauncher.getAppsView().getAdapter().setIconSizeScale(iconScale);
            }
        }

        // Update Drop Target Bar
        workspace.updateIconSize(iconScale);
    }

    /**
     * Any code other than small or large, ICON_SIZE_UNKNOWN included, maps to the standard button.
     */
    private OptionButton getSelectedButton() {
        switch (mSelectedIconSize) {
            case ICON_SIZE_SMALL:
                return mSmallIconButton;
            case ICON_SIZE_STANDARD:
                return mStandardIconButton;
            case ICON_SIZE_LARGE:
                return mLargeIconButton;
            default:
                return mStandardIconButton;
        }
    }

    /**
     * Resets the current and temp icon pack name to default system icon pack.
     */
    private void setDefaultIconPackValue() {
        mTempIconPackValue = DEFAULT_SYSTEM_ICON_PACK;
        mCurrentIconPackValue = DEFAULT_SYSTEM_ICON_PACK;
    }

    /**
     * Process the item's click action in the grid view.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // mTempSelection is set here or by getView when it draws the row whose value matches
        // mTempIconPackValue.
        if (position == mTempSelection) {
            // Return if this item is already selected.
            return;
        }

        // Unselect the correspondingly selected item.
        int childCount = parent.getChildCount();
        // Only visible rows are children, and each selection view's tag holds its adapter
        // position, so the old row is matched by position, not child index. If it is scrolled off,
        // getView clears it when redrawn, because mTempIconPackValue changes below.
        for (int i = 0; i < childCount; i++) {
            View otherView = parent.getChildAt(i);
            final View tmpSelected = otherView.findViewById(R.id.selection);
            if (tmpSelected != null) {
                // Handle for item selection state.
                int idx = (Integer) tmpSelected.getTag();
                if (idx == mTempSelection) {
                    tmpSelected.setSelected(false);
                    break;
                }
            }
        }

        // Select this item
        final View selected = view.findViewById(R.id.selection);
        if (selected != null) {
            selected.setSelected(true);
        }
        mTempSelection = position;

        // Mark icon pack selection state in shared preferences, and when launcher re-open or user
        // cancel, the state will be recovered.
        mTempIconPackValue = ((IconPackAdapter.IconPack) mIconPackAdapter.getItem(position)).value;
        // apply writes asynchronously; reloadCustomizationSettings reads this key back to detect
        // an unsaved preview.
        mIconPackSharedPrefs.edit().putString(KEY_TEMP_ICON_PACK, mTempIconPackValue).apply();

        // Just preview all-apps icons
        notifyIconPackChanged(true);

        // Clear all-apps cache so which will be reloaded next time
        if (StyleManager.getInstance().showAllApps()) {
            // Dropping the adapter makes all-apps rebuild with the previewed pack's icons.
            mLauncher.getAllAppsViewController().setAppsAdapter(null);
            mLauncher.getAllAppsViewController().setUpdateIconsInBackground(true);
        }
    }

    /**
     * Restore the icon pack list selection state.
     */
    @Override
    protected void reloadCustomizationSettings() {
        // If still can't retrieve icon pack name from shared preference by key
        // KEY_TEMP_ICON_PACK, then use default system icons pack.
        mTempIconPackValue = mIconPackSharedPrefs.getString(KEY_TEMP_ICON_PACK, DEFAULT_SYSTEM_ICON_PACK);
        // Both keys fall back to the default pack, so with nothing stored they compare equal and
        // the re-apply branch is skipped.
        mCurrentIconPackValue = mIconPackSharedPrefs.getString(KEY_CURRENT_ICON_PACK, DEFAULT_SYSTEM_ICON_PACK);
        // Also taken right after a save, when temp already equals saved but mIconPackChanged is
        // true, so the committed pack is broadcast as a full apply.
        if (!mTempIconPackValue.equals(mCurrentIconPackValue) || mIconPackChanged) {
            // The icon pack has been uninstalled or need change to default on modify workspace
            // Case: modify workspace -> icon customization dialog -> uninstall the icon pack which is
            // applied -> reset to default icon pack
            // Reset tmp icon pack to current icon pack and re-apply icon pack
            mTempIconPackValue = mCurrentIconPackValue;
            mIconPackSharedPrefs.edit().putString(KEY_TEMP_ICON_PACK, mCurrentIconPackValue).apply();
            notifyIconPackChanged(false);
            mIconPackChanged = false;
        }
        // Update icons with new icon pack for modifying workspace
        if (mTempIconPackValue.equals(mCurrentIconPackValue)) {
            // After the branch above temp always equals saved, so this cache refresh runs on every
            // reload.
            LauncherAppState.getInstance().getAssetCache().updateDbIconsForIconPackChanged();
        }

        // Reload icon size
        int iconSize = mIconPackSharedPrefs.getInt(KEY_CURRENT_ICON_SIZE, ICON_SIZE_STANDARD);
        if (mSelectedIconButton == null) {
            mSelectedIconSize = iconSize;
            mSelectedIconButton = getSelectedButton();
            mSelectedIconButton.setSelected(true);
        } else if (mSelectedIconSize != iconSize || mIconSizeChanged) {
            mSelectedIconButton.setSelected(false);
            mSelectedIconSize = iconSize;
            mSelectedIconButton = getSelectedButton();
            mSelectedIconButton.setSelected(true);
            // A non-preview update rescales every page, replacing the current-page-only preview.
            updateIconSize(false);
            mIconSizeChanged = false;
        }

        if (mIconPackAdapter != null) {
            mIconPackAdapter.notifyDataSetChanged();
        }
        if (mGridView != null) {
            // Scrolls the grid back to the top on every reload.
            mGridView.smoothScrollToPosition(0);
        }
    }

    /**
     * Save the currently selected icon pack into shared preference.
     */
    @Override
    protected SaveCustomizationTask getSaveCustomizationTask() {
        // Both flags are computed now and read by run and by the next reload; null is returned
        // when neither changed.
        mIconPackChanged = !mCurrentIconPackValue.equals(mTempIconPackValue);
        mIconSizeChanged = mSelectedIconSize !=
                mIconPackSharedPrefs.getInt(KEY_CURRENT_ICON_SIZE, ICON_SIZE_STANDARD);
        if (mIconPackChanged || mIconSizeChanged) {
            return new SaveCustomizationTask(TAG) {
                @Override
                public void run() {
                    final SharedPreferences.Editor editor = mIconPackSharedPrefs.edit();
                    Map<String, String> data = new HashMap<String, String>();
                    if (mIconPackChanged) {
                        // The temp pack becomes current only when the task runs, not when it is
                        // created.
                        mCurrentIconPackValue = mTempIconPackValue;
                        editor.putString(KEY_CURRENT_ICON_PACK, mCurrentIconPackValue);
                        editor.apply();
                        // Analytics record 0 for the default pack, compared ignoring case, and 1
                        // for any other.
                        data.put("icon_pack", DEFAULT_SYSTEM_ICON_PACK.equalsIgnoreCase(mCurrentIconPackValue) ? "0" : "1");
                    }
                    if (mIconSizeChanged) {
                        editor.putInt(KEY_CURRENT_ICON_SIZE, mSelectedIconSize);
                        editor.apply();
                        data.put("icon_size", String.valueOf(mSelectedIconSize));
                    }
                    // data holds one or both entries, since the task exists only if at least one
                    // flag is set.
                    AnalyticHelper.get().putAnalytics("launcher.options", data);
                }
            };
        }
        return null;
    }

    /**
     * Resets to the default pack only when the launcher has flagged that the applied pack must
     * change; writing both keys makes the next reload see temp equal to saved. The pack list is
     * rebuilt on every removal.
     */
    @Override
    public void onPackageRemoved(String packageName, UserHandleCompat user) {
        if (packageName != null && mLauncher.isIconPackNeedChangeToDefault()) {
            // Apply default system icon pack on workspace
            setDefaultIconPackValue();
            // Save selected temp icon pack
            final SharedPreferences.Editor editor = mIconPackSharedPrefs.edit();
            editor.putString(KEY_TEMP_ICON_PACK, mTempIconPackValue);
            editor.putString(KEY_CURRENT_ICON_PACK, mCurrentIconPackValue);
            editor.apply();
            notifyIconPackChanged(false);
            // Clearing the flag makes the reset happen once per request.
            mLauncher.setIconPackNeedChangeToDefault(false);
        }

        if (mIconPackAdapter != null) {
            mIconPackAdapter.loadIconPackList();
            mIconPackAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the list so a newly installed pack can appear.
     */
    @Override
    public void onPackageAdded(String packageName, UserHandleCompat user) {
        if (mIconPackAdapter != null) {
            mIconPackAdapter.loadIconPackList();
            mIconPackAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Change, availability and suspension callbacks leave the pack list untouched.
     */
    @Override
    public void onPackageChanged(String packageName, UserHandleCompat user) {
        // Do nothing
    }

    @Override
    public void onPackagesAvailable(String[] packageNames, UserHandleCompat user, boolean replacing) {
        // Do nothing
    }

    @Override
    public void onPackagesUnavailable(String[] packageNames, UserHandleCompat user, boolean replacing) {
        // Do nothing
    }

    @Override
    public void onPackagesSuspended(String[] packageNames, UserHandleCompat user) {
        // Do nothing
    }

    @Override
    public void onPackagesUnsuspended(String[] packageNames, UserHandleCompat user) {
        // Do nothing
    }

    /**
     * Undoes the registration made in the constructor, for use when the card is discarded.
     */
    public void removeOnAppsChangedCallback() {
        final LauncherAppsCompat launcherApps = LauncherAppsCompat.getInstance(getContext());
        launcherApps.removeOnAppsChangedCallback(this);
    }

    /**
     * The grid view is the scrollable part of this card.
     */
    @Override
    protected View getScrollableView() {
        return mGridView;
    }

    /**
     * Last visible child of the grid view, if any.
     */
    @Override
    protected View getBottommostViewInScrollableView() {
        if (mGridView != null) {
            int childCount = mGridView.getChildCount();
            if (childCount > 0) {
                return mGridView.getChildAt(childCount - 1);
            }
        }
        // Falls back to the base class when the grid is missing or has no children.
        return super.getBottommostViewInScrollableView();
    }

    /**
     * Cancels any icon pack being applied and broadcasts the icon pack change locally.
     */
    private void notifyIconPackChanged(boolean preview) {
        mLauncher.cancelApplyingIconPack();
        // Receivers tell a preview from a full apply by the boolean extra preview, which is absent
        // for a full apply.
        final Intent intent = new Intent("icon_pack_changed");
        if (preview) {
            intent.putExtra("preview", true);
        }
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Helper class that will fetch available and valid icon packs.
     */
    public class IconPackAdapter extends BaseAdapter {

        /**
         * Row data: value is looked up as a package name for the icon and compared with the temp
         * pack, name is the shown label.
         */
        private class IconPack {
            String value;
            String name;
            Drawable icon;

            public IconPack(String name, String value) {
                this.name = name;
                this.value = value;

                try {
                    icon = mPackageManager.getApplicationIcon(value);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w(TAG, "IconPackName " + value + " not found");
                }

                // Any pack whose package is not found gets the style's system default icon.
                if (icon == null) {
                    // Icon not found, use the system default icons drawable.
                    int launcher = mStyleManager.getResourceId("system_default_icons");
                    icon = getContext().getDrawable(launcher);
                }
            }
        }

        /**
         * Both are rebuilt together; the set drops repeated values so each pack appears once.
         */
        private List<IconPack> mIconPacks = new ArrayList<>();
        private Set<String> mIconPackValueSet = new HashSet<>();

        private final LayoutInflater mInflater;
        private final int mLayoutResourceId;
        private final PackageManager mPackageManager;
        private final StyleManager mStyleManager;

        public IconPackAdapter(Context context, int resource) {
            mInflater = LayoutInflater.from(context);
            mLayoutResourceId = resource;
            mPackageManager = context.getPackageManager();
            mStyleManager = StyleManager.getInstance();

            loadIconPackList();
        }

        /**
         * Reads the helper's result as row 0 labels and row 1 values at matching indexes, keeping
         * the first label seen for each value. Callers call notifyDataSetChanged afterwards.
         */
        public void loadIconPackList() {
            if (mIconPacks != null && mIconPackValueSet != null) {
                mIconPacks.clear();
                mIconPackValueSet.clear();
            }

            CharSequence[][] iconPacks = IconPackHelper.getIconPackList(getContext(), true);
            for (int i = 0; i < iconPacks[1].length; i++) {
                String iconPackName = iconPacks[0][i].toString();
                String iconPackValue = iconPacks[1][i].toString();
                if (!mIconPackValueSet.contains(iconPackValue)) {
                    mIconPackValueSet.add(iconPackValue);
                    mIconPacks.add(new IconPack(iconPackName, iconPackValue));
                }
            }
        }

        public int getCount() {
            return mIconPacks.size();
        }

        public Object getItem(int index) {
            return mIconPacks.get(index);
        }

        public long getItemId(int index) {
            // The item id is just the position.
            return index;
        }

        /**
         * Recycles rows through ViewHolder; it also checks the row whose value equals
         * mTempIconPackValue and records its position in mTempSelection, which restores the grid
         * selection after a reload.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View view;

            if (convertView == null) {
                view = mInflater.inflate(mLayoutResourceId, parent, false);

                holder = new ViewHolder();

                holder.selection = (Selection) view.findViewById(R.id.selection);
                holder.icon = (ImageView) view.findViewById(R.id.icon_pack_image);
                holder.title = (TextView) view.findViewById(R.id.icon_pack_name);

                view.setTag(holder);

            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            IconPack iconPack = (IconPack) getItem(position);

            holder.icon.setImageDrawable(iconPack.icon);
            holder.title.setText(iconPack.name);

            if (holder.selection != null) {
                boolean checked = iconPack.value.equals(mTempIconPackValue);
                holder.selection.setSelected(checked, 0);
                // The tag lets onItemClick find this row's selection view by adapter position.
                holder.selection.setTag(position);

                if (checked) {
                    // Has checked, mark mTempSelection
                    mTempSelection = position;
                }
            }

            return view;
        }

        private class ViewHolder {
            Selection selection = null;
            ImageView icon = null;
            TextView title = null;
        }
    }
}
