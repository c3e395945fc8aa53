/*
 * Plain holder for one favorites row: an id, an intent string, an item type and a widget provider,
 * each set and read through its own setter and getter, with no checks on the values.
 */
package net.ixlalor.h2launcher.launcherProviderHelper;

public class FavoriteItem {

    private int id;
    private String intent;
    private int itemType;
    private String appWidgetProvider;

    public void setId(int id) {
        this.id = id;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setAppWidgetProvider(String appWidgetProvider) {
        this.appWidgetProvider = appWidgetProvider;
    }

    public int getId() {
        return id;
    }

    public String getIntent() {
        return intent;
    }

    public int getItemType() {
        return itemType;
    }

    public String getAppWidgetProvider() {
        return appWidgetProvider;
    }

    @Override
    public String toString() {
        // The widget provider is left out, so two items that differ only there print the same.
        return "FavoriteItem(id=" + this.id + " type=" + this.itemType + " intent=" + this.intent + ")";
    }
}
