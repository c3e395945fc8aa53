/*
 * Adapts a list of AppData to grid cells that show each app's icon and title, reusing recycled
 * cells through a ViewHolder stored in the view tag. The list reference is kept as given, so
 * changes to it appear once the adapter is told the data changed.
 */
package net.ixlalor.h2launcher.globalsearch;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.ixlalor.h2launcher.R;

public class AppSearchHistoryAdapter extends BaseAdapter {
	static final String TAG="AppSearchHistoryAdapter";
	
	private final List<AppData> mHistoryList;
	private final LayoutInflater mInflater;
	/**
	 * Fallback bitmap, decoded once per adapter, for entries that have a component but no icon.
	 */
	Bitmap mUnknowAppIcon;
	
	public AppSearchHistoryAdapter(Context context, List<AppData> historyList) {
		mHistoryList = historyList;
		mInflater = LayoutInflater.from(context);
		mUnknowAppIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_unknow_app_icon);
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty; getItem does no such check and needs a valid position.
		return mHistoryList != null ? mHistoryList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mHistoryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		if(view == null) {
			// Inflated with a null parent, so the item root's layout parameters are not resolved
			// against the grid.
			view = mInflater.inflate(R.layout.app_search_gridview_item, null);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView)view.findViewById(R.id.grid_item_text);
			viewHolder.image = (ImageView)view.findViewById(R.id.grid_item_image);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)view.getTag();
		}
		
		AppData appData = (AppData)getItem(index);
		ComponentName componentName = appData.getComponentName();
		// Entries without a component, such as a blank AppData, use INVISIBLE rather than GONE, so
		// the image keeps its space and cells stay the same size.
		if(componentName == null) {
			viewHolder.image.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.image.setVisibility(View.VISIBLE);
			Bitmap itemIcon = appData.getIcon();
			if(itemIcon == null) {
				itemIcon = mUnknowAppIcon;
			}
			viewHolder.image.setImageBitmap(itemIcon);
		}
		viewHolder.title.setText(appData.getTitle());
		return view;
	}
	
	static class ViewHolder {
		private TextView title;
		private ImageView image;
	}
}
