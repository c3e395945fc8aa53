/*
 * Wraps one row container for a RecyclerView item and keeps it in mContent, which getContent
 * returns for filling.
 */
package net.ixlalor.h2launcher.widget;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class WidgetsRowViewHolder extends RecyclerView.ViewHolder {
    ViewGroup mContent;

    public WidgetsRowViewHolder(ViewGroup content) {
        super(content);
        mContent = content;
    }

    ViewGroup getContent() {
        return mContent;
    }
}
