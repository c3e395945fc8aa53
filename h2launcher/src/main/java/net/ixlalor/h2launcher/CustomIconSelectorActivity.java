/*
 * Lets the user pick a drawable from an icon pack as the custom icon for one app, and returns the
 * chosen resource name in the result intent. onCreate reads the app and icon pack package names
 * from the intent, builds a letters-only English label for the app, and loads the pack's Resources
 * before starting IconLoaderTask. That task parses the pack's drawable.xml, from assets first and
 * then from res/xml, into a list of names that exist as drawables. While parsing, it collects
 * names that resemble the label or package into mMatchingResources. SelectorAdapter shows those
 * matches under a first header and every name under a second, loading each icon on its own
 * background task.
 */
package net.ixlalor.h2launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.ixlalor.h2launcher.stickygridheaders.StickyGridHeadersBaseAdapter;
import net.ixlalor.h2launcher.stickygridheaders.StickyGridHeadersGridView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CustomIconSelectorActivity extends Activity {

    private final static String DRAWABLE_ASSETS = "drawable.xml";
    private final static String DRAWABLE_RESOURCES = "drawable";
    private final static String DRAWABLE_ATTR = "drawable";
    private final static String ITEM_TAG = "item";
    /**
     * Filtered names shorter than this never match: "ic_1" filters to "ic", length 2, so it is
     * rejected before any comparison.
     */
    private final static int MIN_RES_NAME_LENGTH = 3; //Min length of the resource name for the matching algorithm

    /**
     * Key under which the chosen drawable name is returned with RESULT_OK.
     */
    public final static String RESOURCE_NAME_EXTRA = "res_name";

    private StickyGridHeadersGridView mAllIconsGridView;
    private SelectorAdapter mAllIconsAdapter;
    private String mIconPackPackageName;
    private String mFilteredLabel;
    private String mAppPackageName;
    private Resources mIconPackResources;
    private PackageManager mPackageManager;
    /**
     * Filled by getDrawableList as a side effect while parsing, and read in the same
     * doInBackground once parsing is done; every name here also appears in the full list.
     */
    private List<String> mMatchingResources;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mMatchingResources = new ArrayList<String>();

        setContentView(R.layout.icon_selector_layout);
        getActionBar().hide();

        getWindow().setStatusBarColor(getResources().getColor(R.color.icon_selector_status_bar_color));

        mPackageManager = getPackageManager();
        // The app package drives label matching, and the icon pack package is used for every
        // resource and identifier lookup below.
        mAppPackageName = getIntent().getStringExtra("app_package");
        mIconPackPackageName = getIntent().getStringExtra("icon_pack_package");

        //Filter out all non-english chars and compare them to the resource name
        mFilteredLabel = getFilteredLabel();

        mAllIconsGridView = (StickyGridHeadersGridView) findViewById(R.id.icons_grid);
        mAllIconsGridView.setAreHeadersSticky(false);

        // Execution continues after finish(), so the loader task still starts; its own lookup of
        // the same package then fails, and it reports failure through onPostExecute.
        try {
            mIconPackResources = mPackageManager.getResourcesForApplication(mIconPackPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(mContext, R.string.icon_selector_error_loading, Toast.LENGTH_SHORT).show();
            finish();
        }

        new IconLoaderTask().execute();

    }

    /**
     * Reads the app label under an English configuration, keeps only ASCII letters and lowercases
     * them, so "Maps 2" becomes "maps". Returns null when the package is not found or the label is
     * empty, and returns "" when the label has no letters.
     */
    private String getFilteredLabel() {
        String label;
        try {
            ApplicationInfo appInfo = mPackageManager.getApplicationInfo(mAppPackageName, PackageManager.GET_META_DATA);
            if (appInfo != null) {
                //Set the configuration locale to english so we can get the english label
                Configuration config = new Configuration();
                config.locale = Locale.ENGLISH;
                Resources appRes = mPackageManager.getResourcesForApplication(mAppPackageName);
                appRes.updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

                // A manifest label resource is read from the English-configured Resources;
                // getApplicationLabel does not use that configuration.
                if (appInfo.labelRes != 0) //If a label is specified in the manifest, return it
                    label = appRes.getString(appInfo.labelRes);
                else //Fallback to the default method for getting the label
                    label = (String) mPackageManager.getApplicationLabel(appInfo);

                if (label != null && !label.isEmpty())
                    return label.replaceAll("[^a-zA-Z]", "").toLowerCase();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the adapter off the UI thread; a true result means mAllIconsAdapter is ready to
     * attach.
     */
    private class IconLoaderTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Resources iconPackRes = mPackageManager.getResourcesForApplication(mIconPackPackageName);
                AssetManager assets = iconPackRes.getAssets();

                // findAssetsPath returns null when no candidate folder holds drawable.xml, which
                // makes this call return an empty array and triggers the res/xml fallback. Nothing
                // is added to the matches when the list comes back empty.
                String[] resourceList = getDrawableList(assets, findAssetsPath(assets), 0);
                if (resourceList.length == 0) { //If it can't navigate the assets folder
                    resourceList = getDrawableList(iconPackRes, null, findResourcesPathId(iconPackRes));

                    if (resourceList.length == 0) { //If it can't load any icons at all...
                        return false;
                    }
                }

                // The two-array constructor puts the matches in a first section ahead of the full
                // list.
                if (mMatchingResources.size() > 0) { //If we've found some matching icons
                    String[] matchingResources = mMatchingResources.toArray(new String[mMatchingResources.size()]);
                    mAllIconsAdapter = new SelectorAdapter(mContext, resourceList, matchingResources);
                } else
                    mAllIconsAdapter = new SelectorAdapter(mContext, resourceList);

                return true;
            } catch (PackageManager.NameNotFoundException | IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                //Start animating the gridview
                mAllIconsGridView.setVisibility(View.VISIBLE);
                // The grid is made visible and faded to full opacity, then the adapter is attached
                // on the UI thread.
                mAllIconsGridView.animate().alpha(1.0f);

                mAllIconsGridView.setAdapter(mAllIconsAdapter);
            } else {
                Toast.makeText(mContext, R.string.icon_selector_error_loading, Toast.LENGTH_SHORT).show();
                finish();
            }
            super.onPostExecute(success);
        }
    }

    // Find the assets path containing the drawable.xml
    private String findAssetsPath(AssetManager assets) throws IOException {
        String assetsPath = null;
        // Candidate folders come from this app's own string array and are tried in order; the
        // first that lists drawable.xml wins. An empty entry means the asset root and gets no
        // separator, while "icons" becomes "icons/".
        String[] assetsPaths = getResources().getStringArray(R.array.icon_pack_asset_paths);
        for (String path : assetsPaths) {
            List<String> list = Arrays.asList(assets.list(path));
            if (list.contains(DRAWABLE_ASSETS)) {
                assetsPath = path + ((path.equals("")) ? "" : File.separator);
                break;
            }
        }

        return assetsPath;
    }

    // Find the res/xml Id of the drawable.xml
    private int findResourcesPathId(Resources res) {
        // Returns 0 when the pack has no res/xml/drawable, which getDrawableList treats as an
        // empty list.
        return res.getIdentifier(DRAWABLE_RESOURCES, "xml", mIconPackPackageName);
    }

    /**
     * Parses every <item drawable="..."> element and keeps only names that resolve to a drawable
     * in the pack. The source depends on the first argument: an AssetManager with a non-null path,
     * or Resources with a nonzero id; otherwise the result is empty. On a parse error, the items
     * read so far are still returned.
     */
    private String[] getDrawableList(Object assetOrResource, String srcPath, int resourceId) {
        ArrayList<String> itemList = new ArrayList<String>();

        InputStream drawableInputStream = null;
        XmlPullParserFactory parserFactory;
        XmlPullParser xmlPullParser = null;

        try {
            parserFactory = XmlPullParserFactory.newInstance();

            if (assetOrResource instanceof AssetManager && srcPath != null) {
                // Open the file in the asset folder
                drawableInputStream = ((AssetManager) assetOrResource).open(srcPath + DRAWABLE_ASSETS);
                xmlPullParser = parserFactory.newPullParser();
                xmlPullParser.setInput(drawableInputStream, "UTF-8");
            } else if (assetOrResource instanceof Resources) {
                if (resourceId != 0)
                    xmlPullParser = ((Resources) assetOrResource).getXml(resourceId);
                else
                    return itemList.toArray(new String[itemList.size()]);
            }

            if (xmlPullParser != null) {
                int eventType = xmlPullParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String name = xmlPullParser.getName();
                        if (ITEM_TAG.equals(name)) {
                            // A missing attribute yields null, which isResourceDrawable rejects.
                            String resourceName = xmlPullParser.getAttributeValue(null, DRAWABLE_ATTR);
                            if (isResourceDrawable(resourceName)) {
                                itemList.add(resourceName);
                                if (isResourceMatching(resourceName))
                                    mMatchingResources.add(resourceName);
                            }
                        }
                    }
                    eventType = xmlPullParser.next();
                }
            }

        } catch (XmlPullParserException | IOException | Resources.NotFoundException e) {
            e.printStackTrace();
        } finally {
            // A parser from Resources.getXml is an XmlResourceParser and is closed here; the asset
            // branch instead closes its input stream.
            if (xmlPullParser instanceof XmlResourceParser)
                ((XmlResourceParser) xmlPullParser).close();
            if (drawableInputStream != null) {
                try {
                    drawableInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return itemList.toArray(new String[itemList.size()]);
    }

    /**
     * Filters the resource name the same way as the label, then matches when either string
     * contains the other or the package name contains it. With label "maps" and resource
     * "maps_icon", the filtered name "mapsicon" contains "maps", so it matches.
     */
    public boolean isResourceMatching(String resName) {
        boolean matches = false;

        String filteredResName = resName.replaceAll("[^a-zA-Z]", "").toLowerCase().trim();

        if (filteredResName.length() >= MIN_RES_NAME_LENGTH) {
            if (mFilteredLabel != null && mFilteredLabel.contains(filteredResName))
                matches = true;
            else if (mFilteredLabel != null && !mFilteredLabel.isEmpty() && filteredResName.contains(mFilteredLabel))
                matches = true;
            else if (mAppPackageName != null && mAppPackageName.contains(filteredResName))
                matches = true;
            else if (mAppPackageName != null && filteredResName.contains(mAppPackageName))
                matches = true;
        }

        return matches;
    }

    /**
     * Returns true only when a non-null name resolves to a drawable id in the icon pack.
     */
    private boolean isResourceDrawable(String resName) {
        boolean exists = false;
        if (resName != null) {
            int id = mIconPackResources.getIdentifier(resName, "drawable", mIconPackPackageName);
            if (id != 0)
                exists = true;
        }
        return exists;
    }

    /**
     * Resolves the name and loads it with this activity's theme, returning null when it is
     * missing. Locking on the String serializes loads that share the same instance, such as one
     * list entry bound twice.
     */
    private Drawable getDrawableFromName(String resName) {
        Drawable d = null;
        synchronized (resName) {
            try {
                int id = mIconPackResources.getIdentifier(resName, "drawable", mIconPackPackageName);
                if (id != 0)
                    d = mIconPackResources.getDrawable(id, getTheme());
            } catch (Resources.NotFoundException ignore) {

            }
            return d;
        }
    }

    /**
     * Exposes one flat list, the matches first and then all names, split into sections by the
     * header counts. Observers are ignored because the data never changes after construction.
     */
    private class SelectorAdapter implements StickyGridHeadersBaseAdapter {

        private List<String> mAllResources;
        private boolean mHasMatching; //Whether or not we have the mMatching array

        private int mMatchingLength;
        private int mExtraResourcesLength; //All the other resources

        private LayoutInflater mInflater;

        /**
         * resources[0] is the full list and the optional resources[1] the matches; at least one
         * array is required. With 3 matches and 40 names, positions 0-2 are matches and 3-42 are
         * the full list.
         */
        public SelectorAdapter(Context context, String[]... resources) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mAllResources = new ArrayList<String>();

            if (resources.length > 1) {
                List<String> matching = Arrays.asList(resources[1]);
                mMatchingLength = matching.size();
                mAllResources.addAll(matching);
                mHasMatching = true;
            }

            List<String> mainResources = Arrays.asList(resources[0]);
            mExtraResourcesLength = mainResources.size();
            mAllResources.addAll(mainResources);
        }

        @Override
        public int getCountForHeader(int header) {
            if (mHasMatching) {
                if (header == 0)
                    return mMatchingLength;
            }

            return mExtraResourcesLength;
        }

        @Override
        public int getNumHeaders() {
            return mHasMatching ? 2 : 1;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.icon_selector_header, null);
                holder = new HeaderHolder();
                holder.title = (TextView) convertView.findViewById(R.id.icon_selector_header);
                convertView.setTag(holder);
            } else {
                holder = (HeaderHolder) convertView.getTag();
            }

            holder.title.setText(mHasMatching && position == 0 ? R.string.icon_selector_matches : R.string.icon_selector_all_icons);

            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            return mExtraResourcesLength + (mHasMatching ? mMatchingLength : 0);
        }

        @Override
        public String getItem(int position) {
            return mAllResources.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the name's hash, so a name shown in both sections gets the same id.
            return getItem(position).hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IconHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.icon_selector_item, null);
                holder = new IconHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.selector_app_icon);
                convertView.setTag(holder);
            } else {
                holder = (IconHolder) convertView.getTag();
            }

            final String item = getItem(position);
            // The tag records the name most recently bound to this recycled ImageView, so the load
            // task can tell whether the view still shows its item.
            holder.icon.setTag(item);
            final ImageView icon = holder.icon;

            // We start loading the icon in an AsyncTask
            new AsyncTask<Void, Void, Drawable>() {
                Drawable drawable;

                @Override
                protected Drawable doInBackground(Void... params) {
                    synchronized (this) {
                        // Skips loading when the view has been rebound to another name before this
                        // task ran.
                        if (icon.getTag().equals(item))
                            drawable = getDrawableFromName(item);
                    }

                    return drawable;
                }

                @Override
                protected void onPostExecute(Drawable drawable) {
                    // A null result leaves whatever image the view already holds.
                    if (drawable != null)
                        icon.setImageDrawable(drawable);

                    super.onPostExecute(drawable);
                }
            }.execute();

            // The listener is replaced on every bind, so a click always returns the item currently
            // shown in this cell.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(RESOURCE_NAME_EXTRA, item);
                    setResult(CustomIconSelectorActivity.RESULT_OK, resultIntent);
                    finish();
                }
            });

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            // Matches are duplicates from the full list, so emptiness depends only on whether any
            // names were found.
            return mAllResources.isEmpty();
        }

        public class HeaderHolder {
            TextView title;
        }

        public class IconHolder {
            ImageView icon;
        }
    }
}
