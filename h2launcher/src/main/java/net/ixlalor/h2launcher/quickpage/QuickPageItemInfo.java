/*
 * Plain record for one stored quick page item: its id, type, size, widget id, component, reminder
 * fields, content and modified time, with instances ordered by id.
 */
package net.ixlalor.h2launcher.quickpage;

@SuppressWarnings("WeakerAccess")
public class QuickPageItemInfo implements Comparable<QuickPageItemInfo> {
    static final int NO_ID = -1;

    public int id = NO_ID;
    public int type;
    public int size;
    public int widgetId;
    public String component;
    public long reminderTime;
    public long reminderId;
    public String content;
    public long modified;

    @Override
    public int compareTo(QuickPageItemInfo b) {
        // Orders by id difference, for example ids 3 and 7 give -4, so an unset NO_ID of -1 sorts
        // before any non-negative id.
        return id - b.id;
    }

    @Override
    public String toString() {
        return "Item(id=" + id
                + " type=" + type
                + " size=" + size
                + " widgetId=" + widgetId
                + " component=" + component
                + " reminderTime=" + reminderTime
                + " reminderId=" + reminderId
                + ")";
    }
}
