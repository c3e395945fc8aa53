/*
 * Holds one item of the strip, keeping the item's root group and the icon view that are passed in
 * when the holder is created.
 */
package net.ixlalor.h2launcher.iconrearrangement;

import android.view.ViewGroup;

import com.ixlalor.lib.widget.recyclerview.RecyclerView;

import net.ixlalor.h2launcher.BubbleTextView;

public class IconRearrangementRowViewHolder extends RecyclerView.ViewHolder {
    ViewGroup mContent;
    BubbleTextView mIconView;

    public IconRearrangementRowViewHolder(ViewGroup v, BubbleTextView iconView) {
        super(v);
        mContent = v;
        mIconView = iconView;
    }

    ViewGroup getContent() {
        return mContent;
    }
}
