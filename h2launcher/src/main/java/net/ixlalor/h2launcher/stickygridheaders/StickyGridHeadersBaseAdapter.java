/*
 * Extends a list adapter with header grouping: it reports how many headers exist and how many
 * items fall under each one, and it builds each header's view.
 */
package net.ixlalor.h2launcher.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersBaseAdapter extends ListAdapter {

    public abstract int getCountForHeader(int header);

    public abstract int getNumHeaders();

    public abstract View getHeaderView(int position, View convertView,
            ViewGroup parent);
}
