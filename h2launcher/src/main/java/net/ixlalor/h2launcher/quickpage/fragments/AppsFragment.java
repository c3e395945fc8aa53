/*
 * Shows every launchable app in a list sorted by label, next to a side index of first characters
 * that jumps the list and highlights while it scrolls. onCreateView queries the package manager
 * for main launcher activities and sorts them. It then builds the label array that getIndexList
 * turns into mMapIndex, which maps each index character to its first list position. displayIndex
 * adds one TextView per map key and handles touches on the index. The list's scroll listener and
 * that touch handler both call highlightSelectedIndex, whose unhighlighted color mTextColor is set
 * in onActivityCreated, which runs after onCreateView.
 */
package net.ixlalor.h2launcher.quickpage.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.quickpage.view.util.ViewGroupUtils;

public class AppsFragment extends Fragment {
    private static final String NUMBER_SYMBOL = "#";

    private ListView mAppList;
    private Map<String, Integer> mMapIndex;
    private int mTextColor;

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip the lookups.
     */
    static class ViewHolder {
        TextView label;
        ImageView icon;
    }

    public class AppListAdapter extends ArrayAdapter<ResolveInfo> {
        private PackageManager packageManager;
        private LayoutInflater inflater;

        public AppListAdapter(Context context, List<ResolveInfo> values) {
            super(context, R.layout.drawer_app_list_item, values);
            // Uses the application context's package manager and inflater so the adapter does not
            // hold its own lookups on the activity.
            packageManager = context.getApplicationContext().getPackageManager();
            inflater = (LayoutInflater) context.getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder view;

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Not attached here because the ListView attaches the rows it returns.
                convertView = inflater.inflate(R.layout.drawer_app_list_item, parent, false);

                view = new ViewHolder();
                view.label = (TextView) convertView.findViewById(R.id.label);
                view.icon = (ImageView) convertView.findViewById(R.id.icon);

                // Cache the view holder in the tag
                convertView.setTag(view);
            } else {
                view = (ViewHolder) convertView.getTag();
            }

            // Display app name and icon
            ResolveInfo info = getItem(position);
            // Label and icon are loaded on every bind, including for recycled rows.
            view.label.setText(info.loadLabel(packageManager));
            view.icon.setImageDrawable(info.loadIcon(packageManager));

            return convertView;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTextColor = getActivity().getApplicationContext().getResources()
                .getColor(R.color.navigation_drawer_app_list_label_color);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootNavigationDrawerView = inflater.inflate(R.layout.drawer_app_list,
                container, false);

        final LinearLayout indexLayout = (LinearLayout) rootNavigationDrawerView
                .findViewById(R.id.side_index);

        // Get app info
        PackageManager pm = getActivity().getApplicationContext().getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        final List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);

        // String.compareTo is case-sensitive, so for example "Zoo" sorts before "apple", because
        // uppercase letters have smaller code points.
        Collections.sort(pkgAppsList, new ResolveInfoComparator(pm));

        // Labels are collected in the same sorted order, so an array index equals a list position,
        // which mMapIndex relies on.
        ArrayList<String> appList = new ArrayList<>();
        for (ResolveInfo info : pkgAppsList) {
            appList.add(info.loadLabel(pm).toString());
        }
        String[] apps = appList.toArray(new String[appList.size()]);

        mAppList = (ListView) rootNavigationDrawerView.findViewById(R.id.app_list);
        AppListAdapter adapter = new AppListAdapter(getActivity(), pkgAppsList);
        mAppList.setAdapter(adapter);
        mAppList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Ignores positions outside the app list before reading a label.
                if (firstVisibleItem < 0 || firstVisibleItem >= pkgAppsList.size()) {
                    return;
                }
                CharSequence label = pkgAppsList.get(firstVisibleItem).loadLabel(pm);
                if (label.length() == 0) {
                    return;
                }
                // The first character of the top visible label selects the index entry;
                // highlightSelectedIndex maps a non-letter to the "#" entry.
                String index = label.subSequence(0, 1).toString();
                highlightSelectedIndex(indexLayout, index);
            }
        });

        getIndexList(apps);
        displayIndex(inflater, indexLayout);

        return rootNavigationDrawerView;
    }

    private class ResolveInfoComparator implements Comparator<ResolveInfo> {
        final PackageManager packageManager;

        public ResolveInfoComparator(PackageManager packageManager) {
            this.packageManager = packageManager;
        }

        @Override
        public int compare(ResolveInfo lhs, ResolveInfo rhs) {
            String appLabel1 = lhs.loadLabel(packageManager).toString();
            String appLabel2 = rhs.loadLabel(packageManager).toString();
            return appLabel1.compareTo(appLabel2);
        }
    }

    /**
     * Fills mMapIndex with the first list position of each index character; the LinkedHashMap
     * keeps insertion order, so the side index follows the list order. For example, the labels
     * "3D", "Alarm", "Atlas" and "Books" give "#" at 0, "A" at 1 and "B" at 3. An empty label is
     * skipped, but its position still counts.
     */
    private void getIndexList(String[] apps) {
        mMapIndex = new LinkedHashMap<>();

        for (int i = 0; i < apps.length; i++) {
            String app = apps[i];
            if (app.isEmpty()) {
                continue;
            }
            String ch = String.valueOf(app.charAt(0));

            // Every label starting with a non-letter (digit, symbol and so on) shares the single
            // "#" entry.
            if (!Character.isLetter(app.charAt(0))) {
                ch = NUMBER_SYMBOL;
            }

            // Only the first occurrence is kept, so a later "Atlas" does not move the "A" jump
            // target away from "Alarm".
            if (mMapIndex.get(ch) == null) {
                mMapIndex.put(ch, i);
            }
        }
    }

    private void displayIndex(final LayoutInflater inflater, final LinearLayout layout) {
        // The index is one touch target; the touched entry is found from the touch position rather
        // than by a listener on each letter.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // Hit-tests the index children against the raw screen coordinates of the
                        // touch.
                        View child = ViewGroupUtils.findViewAtPosition(v, (int)event.getRawX(),
                                (int)event.getRawY());
                        if (child instanceof TextView) {
                            TextView tv = (TextView) child;
                            highlightSelectedIndex(layout, tv.getText().toString());
                            mAppList.setSelection(mMapIndex.get(tv.getText()));
                        }

                        break;
                }
                // Consumes every event, including ACTION_DOWN, so that move events keep arriving
                // while a finger drags along the index.
                return true;
            }
        });

        // Creates one index view per key, in the same order as the app list.
        List<String> indexList = new ArrayList<>(mMapIndex.keySet());
        for (String index : indexList) {
            TextView textView = (TextView) inflater.inflate(R.layout.drawer_app_list_index_item, null);
            textView.setText(index);
            layout.addView(textView);
        }
    }

    /**
     * Colors the matching index entry white and every other entry with mTextColor; a non-letter
     * character lights the "#" entry. For example, a top label "3D" passes "3", which is not a
     * letter, so "#" turns white. The string passed in must not be empty.
     */
    private void highlightSelectedIndex(ViewGroup parent, String letter) {
        final boolean currentDisplayedIsLetter = Character.isLetter(letter.charAt(0));

        for (int i = 0; i < parent.getChildCount(); ++i) {
            if (parent.getChildAt(i) instanceof TextView) {
                TextView textView = (TextView) parent.getChildAt(i);
                if (letter.equals(textView.getText()) || (NUMBER_SYMBOL.equals(textView.getText())
                        && !currentDisplayedIsLetter)) {
                    textView.setTextColor(Color.WHITE);
                } else {
                    textView.setTextColor(mTextColor);
                }
            }
        }
    }
}
