/*
 * Builds the list of tiles once, in the constructor, from the clock widget singleton, then binds
 * one tile view per position on demand. The list is never refreshed, so the count stays at the
 * number of styles known at construction. When no clock widget instance exists, the adapter stays
 * empty and shows nothing.
 */
package net.ixlalor.h2launcher.customizations.timewidget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.internalwidget.clock.ClockWidget;

/**
 * The clock styles offered on the time-widget card, one tile per style of the clock widget, in
 * style order. A tile shows the style's thumbnail; a style without one (the blank style) shows
 * its name instead.
 */
public class TimeWidgetAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    /**
     * Filled only in the constructor; index i holds style i, so positions and style numbers line
     * up.
     */
    private final List<TimeWidgetTileInfo> mTiles = new ArrayList<TimeWidgetTileInfo>();

    public TimeWidgetAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        ClockWidget clockWidget = ClockWidget.getInstance();
        // getInstance can yield null here; the adapter then reports a count of 0 instead of
        // failing.
        if (clockWidget != null) {
            for (int style = 0; style < clockWidget.getCount(); style++) {
                mTiles.add(new TimeWidgetTileInfo(style, clockWidget.getThumbnail(style)));
            }
        }
    }

    @Override
    public int getCount() {
        return mTiles.size();
    }

    @Override
    public TimeWidgetTileInfo getItem(int position) {
        return mTiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Because tiles are added for styles 0, 1, 2… in order, the id of each position equals the
        // position itself.
        return mTiles.get(position).clockStyle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view may still carry the other tile state, so both branches below set the
        // image, the label and both visibilities.
        View tile = convertView != null ? convertView
                : mInflater.inflate(R.layout.time_widget_tile, parent, false);
        TimeWidgetTileInfo info = getItem(position);
        ImageView thumbnail = (ImageView) tile.findViewById(R.id.time_widget_thumbnail);
        TextView label = (TextView) tile.findViewById(R.id.time_widget_label);
        if (info.thumbnailResId != 0) {
            thumbnail.setImageResource(info.thumbnailResId);
            thumbnail.setVisibility(View.VISIBLE);
            label.setVisibility(View.GONE);
        } else {
            // Clearing the drawable stops a recycled tile from showing an earlier thumbnail;
            // INVISIBLE, unlike GONE, keeps the image's space in the layout.
            thumbnail.setImageDrawable(null);
            thumbnail.setVisibility(View.INVISIBLE);
            label.setText(R.string.time_widget_style_none);
            label.setVisibility(View.VISIBLE);
        }
        // The spoken number is one-based: style 0 is announced with the argument 1.
        tile.setContentDescription(label.getResources().getString(R.string.time_widget_style_format,
                info.clockStyle + 1));
        return tile;
    }
}
