/*
 * Shows the installed app widget providers in a grid dialog and reports the component the user
 * taps through a callback. The constructor builds the adapter and dialog, and create() fills the
 * list shared with the adapter. Providers from one hard-coded package come first, then the rest,
 * minus a fixed set of packages and components. show() must get a non-null callback, which each
 * cell's click listener calls. invalidateWidgetList() rebuilds the list, and destroy() empties it.
 */
package net.ixlalor.h2launcher.quickpage.widget;

import android.app.Dialog;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import net.ixlalor.h2launcher.InvariantDeviceProfile;
import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.LauncherAppWidgetProviderInfo;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.WidgetPreviewLoader;
import net.ixlalor.h2launcher.compat.AppWidgetManagerCompat;
import net.ixlalor.h2launcher.model.WidgetItem;
import net.ixlalor.h2launcher.widget.WidgetCell;

public class WidgetPicker {
    public final static int PACKAGE_CHANGED_DELAY = 500;

    private Context mContext;
    private WidgetSelectionAdapter mAdapter;
    private AppWidgetManagerCompat mWidgetManager;
    private List<WidgetItem> mWidgetList;
    private Dialog mDialog;
    private boolean mShowing;
    private WidgetPreviewLoader mWidgetPreviewLoader;
    private WidgetPickerCallback mCallback;

    public WidgetPicker(Context context, AppWidgetManagerCompat manager) {
        mWidgetManager = manager;
        mContext = context;
        mWidgetList = new ArrayList<>();
        // The adapter is built over the same list instance that create() and
        // invalidateWidgetList() change, so changes appear after notifyDataSetChanged.
        mAdapter = new WidgetSelectionAdapter(context, mWidgetList);
        mWidgetPreviewLoader = LauncherAppState.getInstance().getWidgetCache();
        // The dialog's grid is given mAdapter, so the adapter must exist before this call.
        initDialog();
    }

    /**
     * create() only appends, so calling it again without clearing repeats every entry;
     * invalidateWidgetList clears first.
     */
    public void create() {
        PackageManager packageExplorer = mContext.getPackageManager();
        InvariantDeviceProfile profile = LauncherAppState.getInstance().getInvariantDeviceProfile();
        // get all widgets providers.
        List<AppWidgetProviderInfo> allWidgets = mWidgetManager.getAllProviders();

        String packageNameLDL = "cn.ledongli.ldl";
        String packageNameOPCard = "com.ixlalor.card";
        String packageNameOPNote = "com.ixlalor.note";
        String classNameOPNoteQuickNote = "com.ixlalor.note.ui.QuickNoteWidgetProvider";
        String classNameOPNoteDetail = "com.ixlalor.note.ui.DetailWidgetProvider";
        String packageNameOPCalendar = "com.ixlalor.calendar";
        ComponentName componentNameDigitalClock = new ComponentName(
                "com.ixlalor.deskclock",
                "com.ixlalor.alarmclock.DigitalAppWidgetProvider");
        ComponentName componentOnePlusWidget = new ComponentName(
                "net.ixlalor.widget",
                "net.ixlalor.widget.appwidget.WeatherWidgetProvider");
        // Put the widgets of the LDL package at the top of the list.
        for (AppWidgetProviderInfo info : allWidgets) {
            if (info != null) {
                String packageName = info.provider.getPackageName();
                if (packageNameLDL.equals(packageName)) {
                    LauncherAppWidgetProviderInfo rawInfo = LauncherAppWidgetProviderInfo
                            .fromProviderInfo(mContext, info);
                    mWidgetList.add(new WidgetItem(rawInfo, packageExplorer, profile));
                }
            }
        }

        // The second pass adds every other provider, skipping the excluded set and the package
        // already added in the first pass, so no provider appears twice.
        for (AppWidgetProviderInfo info : allWidgets) {
            if (info != null) {
                String packageName = info.provider.getPackageName();
                String className = info.provider.getClassName();

                // skip oneplus card, note widgets, calendar widgets, digital clock widget, weather widget,
                // and the LDL widgets that were already added above.
                if (packageNameOPCard.equals(packageName)
                        || (packageNameOPNote.equals(packageName)
                            && (classNameOPNoteQuickNote.equals(className)
                             || classNameOPNoteDetail.equals(className)))
                        || packageNameOPCalendar.equals(packageName)
                        || componentNameDigitalClock.equals(info.provider)
                        || componentOnePlusWidget.equals(info.provider)
                        || packageNameLDL.equals(packageName)) {
                    continue;
                }

                LauncherAppWidgetProviderInfo rawInfo = LauncherAppWidgetProviderInfo
                        .fromProviderInfo(mContext, info);
                mWidgetList.add(new WidgetItem(rawInfo, packageExplorer, profile));
            }
        }

        // The adapter is notified once, after both passes have filled the list.
        mAdapter.notifyDataSetChanged();
    }

    public void destroy() {
        // The list is shared with the adapter, so clearing it also empties the grid.
        mShowing = false;
        mWidgetList.clear();
        mAdapter.destroy();
    }

    public void initDialog() {
        GridView root = (GridView) View.inflate(mContext, R.layout.quick_page_widget_dialog_gridview, null);
        root.setAdapter(mAdapter);
        // The column count comes from an integer resource, so it can vary by configuration.
        root.setNumColumns(mContext.getResources().getInteger(R.integer.config_widgetPickerColumns) );
        root.setBackgroundColor(mContext.getColor(R.color.widgets_cell_color));
        mDialog = new Dialog(mContext, R.style.QuickPageDialogStyle);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(true);
        mDialog.setContentView(root);
    }

    /**
     * The callback is kept until the next show and is called from cell click listeners. A null
     * callback throws IllegalArgumentException before the dialog opens.
     */
    public void show(WidgetPickerCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("WidgetPickerCallback can not be null!");
        }
        mCallback = callback;
        mShowing = true;
        mDialog.show();
    }

    public void dismiss() {
        mShowing = false;
        mDialog.dismiss();
    }

    public boolean isShowing() {
        // The flag follows calls to show, dismiss and destroy; it does not ask the dialog itself.
        return mShowing;
    }

    public void invalidateWidgetList() {
        mWidgetList.clear();
        create();
    }

    /**
     * Only the current list is searched, so excluded packages report false. packageName must not
     * be null because equals is called on it.
     */
    public boolean checkPackageContainsInWidgetList(String packageName) {
        boolean isExist = false;
        for (WidgetItem widgetItem : mWidgetList) {
            if (widgetItem != null
                     && widgetItem.componentName != null
                      && widgetItem.componentName.getPackageName() != null) {
                if (packageName.equals(widgetItem.componentName.getPackageName())) {
                    isExist = true;
                    break;
                }
            }
        }
        return isExist;
    }

    public boolean checkPackageIsWidget(String packageName) {
        boolean isExist = false;
        // get all widgets providers.
        List<AppWidgetProviderInfo> allWidgets = mWidgetManager.getAllProviders();
        for (AppWidgetProviderInfo info : allWidgets) {
            if (info == null) continue;
            String providerPackageName = info.provider.getPackageName();
            if (packageName.equals(providerPackageName)) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    public interface WidgetPickerCallback {
        void onWidgetPicked(ComponentName widgetComponent);
    }

    private class WidgetSelectionAdapter extends ArrayAdapter<WidgetItem> {
        private LayoutInflater mInflater;
        WidgetSelectionAdapter(Context context, List<WidgetItem> items) {
            super(context, R.layout.quick_page_widget_dialog_item, items);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        void destroy() {
            clear();
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            // Cells are recycled: a new view gets a holder stored in its tag, and a reused view's
            // WidgetCell is cleared before it is filled again.
            final ViewHolder viewHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.quick_page_widget_dialog_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.widget = (WidgetCell) convertView.findViewById(R.id.widget);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                viewHolder.widget.clear();
            }
            final WidgetItem widget = getItem(position);
            if (widget != null) {
                // The cell is filled from the item and then asked to make sure its preview is
                // loaded through the shared preview cache.
                viewHolder.widget.applyFromCellItem(widget, mWidgetPreviewLoader);
                viewHolder.widget.ensurePreview();
                // A new listener is set on each bind so that a recycled view reports the item now
                // shown, not the one it showed before.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCallback != null) {
                            mCallback.onWidgetPicked(widget.componentName);
                        }
                    }
                });
            }
            return convertView;
        }
    }

    private class ViewHolder {
        WidgetCell widget;
    }
}
