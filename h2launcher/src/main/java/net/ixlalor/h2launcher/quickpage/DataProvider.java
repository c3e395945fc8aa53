/*
 * Keeps the ordered list of quick page entries (a header, the stored panels, a footer) and mirrors
 * the panels into the launcher database through LauncherModel. The constructor reads the stored
 * rows, builds a panel for each known type, and rewrites the table when a widget fails validation.
 * Later edits keep the list and the table in step. Inserts and moves change the list and then
 * renumber every row, appends write one row, and removal deletes a row and shifts the ids after
 * it. A panel's stored id is its list position minus one, because position 0 holds the header.
 */
package net.ixlalor.h2launcher.quickpage;

import net.ixlalor.h2launcher.LauncherSettings;
import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.ixlalor.h2launcher.AssetCache;
import net.ixlalor.h2launcher.LauncherAppWidgetHost;
import net.ixlalor.h2launcher.LauncherModel;
import net.ixlalor.h2launcher.Stats;
import net.ixlalor.h2launcher.quickpage.view.util.AbstractDataProvider;
import net.ixlalor.h2launcher.quickpage.widget.WidgetPanel;
import net.ixlalor.h2launcher.util.Logger;

public class DataProvider extends AbstractDataProvider {
    private static final String TAG = DataProvider.class.getSimpleName();

    /**
     * Compared against getCountExcludingNotes, which also counts the header and footer. A non-note
     * add is therefore ignored while that count equals 16, which is reached with 14 such panels.
     */
    public static final int PANEL_COUNT_LIMIT = 16;

    private Context mContext;
    private Stats mStats;
    private AssetCache mAssetCache;
    private SchemeHelper mSchemeHelper;
    private QuickPageItem.ActivityCallback mCallback;
    private LauncherAppWidgetHost mWidgetHost;

    /**
     * After loading, this always starts with a HeaderItem and ends with a FooterItem. Positions 1
     * to getCount()-2 hold the QuickPageItem panels that the casts below expect.
     */
    private List<Data> mData;

    public DataProvider(Context context,
                        LauncherAppWidgetHost widgetHost,
                        Stats stats,
                        AssetCache assetCache,
                        SchemeHelper schemeHelper) {
        mContext = context;
        mWidgetHost = widgetHost;
        mStats = stats;
        mAssetCache = assetCache;
        mSchemeHelper = schemeHelper;
        // The context must implement QuickPageItem.ActivityCallback, or this cast throws
        // ClassCastException.
        mCallback = (QuickPageItem.ActivityCallback) context;

        loadFromDatabase();
    }

    private void loadFromDatabase() {
        ArrayList<QuickPageItemInfo> items = LauncherModel.loadQuickPageDb(mContext);

        boolean needValidate = false;
        mData = new LinkedList<>();
        mData.add(new HeaderItem());
        for (QuickPageItemInfo info : items) {
            final int id = info.id;
            final int size = info.size;
            QuickPageItem panel = null;

            // item types: 0 = frequent apps, 1 = favorite contacts, 2 = widget, 4 = note
            switch (info.type) {
                case LauncherSettings.QuickPage.FREQUENT_APPS:
                    panel = new FrequentAppsGrid(mContext, mStats, mAssetCache, mSchemeHelper,
                            size, id);
                    break;

                case LauncherSettings.QuickPage.FAVORITE_CONTACTS:
                    panel = new FavoriteContactsGrid(mContext,
                            size, id);
                    break;

                case LauncherSettings.QuickPage.WIDGET:
                    // A widget row with no stored component yields no panel and does not trigger
                    // the rewrite.
                    if (info.component != null) {
                        WidgetPanel widgetPanel = (WidgetPanel) createWidgetPanel(id,
                                info.widgetId, info.component, size);
                        // When the stored row has no widget id but the panel now holds one, the id
                        // is written back, so later loads pass it to createWidgetPanel.
                        if (info.widgetId == -1
                                && widgetPanel.getWidgetId() != -1) {
                            Logger.d(TAG,
                                    "need update widget with info id: %d, widget id: %d ",
                                    info.widgetId, widgetPanel.getWidgetId());
                            updateItemWidgetId(widgetPanel, widgetPanel.getWidgetId());
                        }
                        // An invalid widget is kept out of mData, so the rewrite after the loop,
                        // which rebuilds the table from mData, drops its row.
                        if (!widgetPanel.isValid()) {
                            needValidate = true;
                        } else {
                            panel = widgetPanel;
                        }
                    }
                    break;

                case LauncherSettings.QuickPage.NOTE:
                    panel = new NotePanel(mContext, info.content,
                            info.reminderTime, info.reminderId, info.modified,
                            size, id, true);
                    break;

                default:
                    break;
            }

            if (panel != null) {
                panel.setCallback(mCallback);

                mData.add(panel);
            }
        }
        mData.add(new FooterItem());

        if (needValidate) {
            // remove the invalid quick page item from db
            recreateDatabase();
        }
    }

    /**
     * ComponentName.unflattenFromString returns null for a string not in package/class form, and
     * that value is passed to the panel as is.
     */
    public Data createWidgetPanel(int id, int widgetId, String component, int size) {
        return new WidgetPanel(
                mContext, mWidgetHost, ComponentName.unflattenFromString(component),
                widgetId, size, id);
    }

    /**
     * Fields that belong to one panel type are stored as -1, or as a null component, for the other
     * types. A widget whose info is null also gets a null component.
     */
    private void addToDatabase(QuickPageItem item, int itemId) {
        int type = item.getViewType();
        int size = item.getSize();
        String content = item.getContent();
        int widgetId = type == LauncherSettings.QuickPage.WIDGET
                ? ((WidgetPanel) item).getWidgetId()
                : -1;
        String componentName = (type == LauncherSettings.QuickPage.WIDGET &&
                ((WidgetPanel) item).getWidgetInfo() != null)
                ? ((WidgetPanel) item).getWidgetInfo().provider.flattenToString()
                : null;
        long reminderTime = type == LauncherSettings.QuickPage.NOTE
                ? ((NotePanel) item).getReminderTime()
                : -1;
        long reminderId = type == LauncherSettings.QuickPage.NOTE
                ? ((NotePanel) item).getReminderId()
                : -1;

        LauncherModel.addQuickPageItem(mContext, itemId, type, size, content,
                widgetId, componentName, reminderTime, reminderId);
    }

    /**
     * Must run before the entry leaves mData, since it reads the following panels at their current
     * positions. It deletes row position-1, then moves each later id down by one and updates mId
     * to match. Example: with [header, A(0), B(1), C(2), footer] and position 2, row 1 is deleted,
     * row 2 becomes 1, and C (still at index 3) gets mId 1.
     */
    private void removeFromDatabase(int position) {
        int itemId = position - 1;
        LauncherModel.removeQuickPageItem(mContext, itemId);

        for (int i = position; i < getCount() - 1; i++) {
            itemId = i - 1;
            LauncherModel.updateQuickPageItemId(mContext, i, itemId);
            if (i + 1 < getCount() - 1) ((QuickPageItem) mData.get(i + 1)).mId = itemId;
        }
    }

    /**
     * Writes every valid panel again with consecutive ids from 0, so no gaps remain. For [header,
     * A, W (invalid widget), B, footer], A gets 0, B gets 1, and W is afterwards dropped from the
     * list.
     */
    public void recreateDatabase() {
        ArrayList<Data> invalidList = new ArrayList<>();

        LauncherModel.clearQuickPageDb(mContext);

        int itemId = 0;
        for (int i = 1; i < getCount() - 1; i++) {
            QuickPageItem panel = (QuickPageItem) mData.get(i);

            if (panel.getViewType() == LauncherSettings.QuickPage.WIDGET &&
                    !((WidgetPanel) panel).isValid()) {
                invalidList.add(panel);
            } else {
                panel.mId = itemId;
                addToDatabase(panel, itemId);
                itemId++;
            }
        }

        // Invalid widgets are removed after the loop so that positions stay fixed while the list
        // is walked.
        for (Data it : invalidList) {
            mData.remove(it);
        }
    }

    /**
     * The row is found by item.getIndex(), so the panel's id must already match its row.
     */
    public void updateItemContent(QuickPageItem item) {
        int itemId = item.getIndex();

        LauncherModel.updateQuickPageItemContent(mContext, itemId, item.getContent());
    }

    public void updateItemWidgetId(QuickPageItem item, int widgetId) {
        int itemId = item.getIndex();

        LauncherModel.updateQuickPageItemWidgetId(mContext, itemId, widgetId);
    }

    /**
     * Every current panel gets onRemove, then the list is rebuilt from the table.
     */
    public void validateContent() {
        clear();
        loadFromDatabase();
    }

    public boolean contains(int viewType) {
        for (Data data : mData) {
            if (viewType == data.getViewType()) {
                return true;
            }
        }
        return false;
    }

    public boolean containsWidget(String packageName) {
        for (Data data : mData) {
            if (data == null) {
                continue;
            }
            if (data.getViewType() == LauncherSettings.QuickPage.WIDGET &&
                    ((WidgetPanel) data).getWidgetInfo() != null &&
                    ((WidgetPanel) data).getWidgetInfo().provider != null &&
                    ((WidgetPanel) data).getWidgetInfo().provider.getPackageName() != null &&
                    ((WidgetPanel) data).getWidgetInfo().provider.getPackageName().
                            equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsWidget(String packageName, String className) {
        for (Data data : mData) {
            if (data == null) {
                continue;
            }
            if (data.getViewType() == LauncherSettings.QuickPage.WIDGET &&
                    ((WidgetPanel) data).getWidgetInfo() != null &&
                    ((WidgetPanel) data).getWidgetInfo().provider != null &&
                    ((WidgetPanel) data).getWidgetInfo().provider.getPackageName() != null &&
                    ((WidgetPanel) data).getWidgetInfo().provider.getPackageName().
                            equals(packageName) &&
                    ((WidgetPanel) data).getWidgetInfo().provider.getClassName().
                            equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns one more than the largest panel index: indices 0 and 3 give 4, and no panels, or a
     * single panel at index 0, give 1.
     */
    public int getNextAvailableId() {
        int id = 0;
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i) instanceof QuickPageItem) {
                int index = mData.get(i).getIndex();
                if (index > id) {
                    id = index;
                }
            }
        }

        return id + 1;
    }

    /**
     * The result is a position in mData, header counted, or -1 when no empty note exists.
     */
    public int getCreateNotePanelIndex() {
        for (int i = 0; i < mData.size(); i++) {
            Data data = mData.get(i);
            if (LauncherSettings.QuickPage.NOTE == data.getViewType() &&
                    ((QuickPageItem) data).isEmpty()) {
                return i;
            }
        }

        return -1;
    }

    public void notifyContainerVisibilityChanged(boolean isVisible) {
        for (Data data : mData) {
            if (data instanceof QuickPageItem) {
                ((QuickPageItem) data).onContainerVisibilityChanged(isVisible);
            }
        }
    }

    public void notifyUiComponentChanged() {
        for (Data data : mData) {
            if (data instanceof QuickPageItem) {
                ((QuickPageItem) data).onUiComponentChanged();
            }
        }
    }

    /**
     * The argument is used as a position in mData, header included, not as a panel id.
     */
    public void notifyUiComponentChanged(int id) {
        ((QuickPageItem) mData.get(id)).onUiComponentChanged();
    }

    public void notifyPermissionsChanged() {
        for (Data data : mData) {
            if (data instanceof QuickPageItem) {
                ((QuickPageItem) data).onPermissionsChanged();
            }
        }
    }

    /**
     * Leaves mData empty, without header or footer, until loadFromDatabase runs again.
     */
    public void clear() {
        for (Data data : mData) {
            if (data instanceof QuickPageItem) {
                ((QuickPageItem) data).onRemove();  // recycle
            }
        }
        mData.clear();
    }

    /**
     * Header and footer are counted, so a list holding only them gives 2.
     */
    public int getCountExcludingNotes() {
        int count = 0;
        for (Data data : mData) {
            if (!(data instanceof NotePanel)) {
                count++;
            }
        }

        return count;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Data getItem(int index) {
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException("index = " + index);
        }

        return mData.get(index);
    }

    /**
     * Every row is renumbered, because all panels after the insert position shift by one.
     */
    public void addItemToPosition(Data data, int position) {
        if ((getCountExcludingNotes() == PANEL_COUNT_LIMIT) && !(data instanceof NotePanel)) {
            return;
        }
        mData.add(position, data);
        recreateDatabase();
    }

    /**
     * Gives the panel id size-2, its new position minus one, and places it just before the footer.
     * With [header, A, B, footer] it gets id 2 and lands at position 3. The row is written before
     * the list grows, so the id comes from the old size.
     */
    @Override
    public void addItem(Data data) {
        if ((getCountExcludingNotes() == PANEL_COUNT_LIMIT) && !(data instanceof NotePanel)) {
            return;
        }
        ((QuickPageItem) data).mId = mData.size() - 2;
        addToDatabase((QuickPageItem) data, mData.size() - 2);

        mData.add(getCount() - 1, data);
    }

    /**
     * Moving from 1 to 3 in [header, A, B, C, footer] gives [header, B, C, A, footer], and the
     * rewrite stores B, C, A with ids 0, 1, 2.
     */
    @Override
    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }

        final Data item = mData.remove(fromPosition);

        mData.add(toPosition, item);
        recreateDatabase();
    }

    /**
     * The table is updated first because removeFromDatabase needs the list as it was. A removed
     * widget also releases its id from the widget host.
     */
    @Override
    public void removeItem(int position) {
        removeFromDatabase(position);

        final Data removedItem = mData.remove(position);
        if (removedItem != null) {
            ((QuickPageItem) removedItem).onRemove();
            Logger.d(TAG, "removed quick page item = " + removedItem);

            if (removedItem instanceof WidgetPanel) {
                int id = ((WidgetPanel) removedItem).getWidgetId();
                Logger.d(TAG, "removed widget id = %d ", id);
                mWidgetHost.deleteAppWidgetId(id);
            }
        }
    }
}
