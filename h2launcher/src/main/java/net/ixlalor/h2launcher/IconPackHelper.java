/*
 * Discovers installed icon packs and, once one is chosen, maps app components to that pack's
 * drawables, dynamic-icon XML, mask, back and upon layers, and icon scale. getIconPackList queries
 * the package manager for activities that match known theme actions and categories, and returns
 * parallel label and package arrays for a picker. loadIconPack must run before any lookup: it
 * resets per-pack state, opens the pack's Resources, and fills both component maps and the layer
 * name lists from the pack's appfilter XML, or from a string array when no XML can be parsed.
 * Lookups resolve a ComponentName to a resource name, falling back to a package-only key. The
 * layer getters build their LayerDrawables on first use and cache them.
 */
package net.ixlalor.h2launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.WallpaperUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPackHelper {

    static final String TAG = "IconPackHelper";

    public static final String SYSTEM_DEFAULT_ICONS = "SYSTEM_DEFAULT_ICONS";

    /**
     * Packs whose activity metadata under the launcher key equals this value are left out of the
     * picker list.
     */
    private static final String IGNORE_ICONPACK_LAUNCHER_VERSION = "OPLauncher2";


    private static final String ICONPACK_METADATA_KEY_LAUNCHER = "launcher";

    /**
     * Tag names are matched case-insensitively in appfilter. Each attribute value of the mask,
     * back and upon tags is taken as a drawable name for a layer, and the first attribute of the
     * scale tag is read as a float.
     */
    private static final String ICON_MASK_TAG = "iconmask";
    private static final String ICON_BACK_TAG = "iconback";
    private static final String ICON_UPON_TAG = "iconupon";
    private static final String ICON_SCALE_TAG = "scale";

    private final Context mContext;

    /**
     * Keys are component strings as written in appfilter (ComponentInfo{package/class}) or
     * flattened ComponentName strings from the array fallback; values are drawable resource names
     * in the pack.
     */
    private Map<String, String> mIconPackResourceMap;
    /**
     * Same key forms as the static map, but the values name raw resources that hold dynamic-icon
     * XML.
     */
    private Map<String, String> mDynamicIconPackResourceMap;
    /**
     * Set only at the end of a successful loadIconPack and null until then, which isIconPackLoaded
     * checks.
     */
    private Resources mLoadedIconPackResource;
    private String mLoadedIconPackName;

    /**
     * Drawable names collected from appfilter. The extract methods append to these lists, so
     * loadIconPack clears them before reparsing.
     */
    private ArrayList<String> mIconMaskLayers = new ArrayList<>();
    private ArrayList<String> mIconBackLayers = new ArrayList<>();
    private ArrayList<String> mIconUponLayers = new ArrayList<>();

    /**
     * Cache flags for the LayerDrawables below: true means the getter already ran for the current
     * pack, even if it produced null because no layer resolved.
     */
    private boolean mIconMaskLayerDrawableReady = false;
    private boolean mIconBackLayerDrawableReady = false;
    private boolean mIconUponLayerDrawableReady = false;

    public static final String SHARED_PREFERENCES = "icon_pack_shared_preferences";

    /**
     * Read from the StyleManager singleton once, when this class is initialized.
     */
    public static final String CUSTOM_SYSTEM_DEFAULT_ICONS = StyleManager.getInstance().getSystemDefaultIcons();

    public static final String ICON_PACK_PACKAGE_NAME_SAVED = "icon_pack_saved";

    public static final String CURRENT_ICON_PACK_PACKAGE_NAME = "current_icon_pack";
    public static final String CURRENT_ICON_SIZE = "current_icon_size";

    private LayerDrawable mIconMaskLayerDrawable = null;
    private LayerDrawable mIconBackLayerDrawable = null;
    private LayerDrawable mIconUponLayerDrawable = null;

    /**
     * Reset to 1.0 on each load and overwritten by the scale tag's value if the pack has one.
     */
    private float mIconScale = 1.0f;

    /**
     * Packages listed here come first in the picker, in this order, ahead of all other installed
     * packs.
     */
    private static final CharSequence[] DEFAULT_ORDER_ICON_PACK_LIST = {
            "com.ixlalor.iconpack.oneplus",
            "com.ixlalor.iconpack.o2default",
            "com.ixlalor.iconpack.circle",
            "com.ixlalor.iconpack.square",
            "com.ixlalor.iconpack.h2default",
            "com.ixlalor.iconpack.h2light",
            "com.ixlalor.iconpack.h2folio",
            "com.ixlalor.iconpack.dives",
            "com.ixlalor.iconpack.rifon"
    };

    /**
     * Starts with empty maps and no Resources, so isIconPackLoaded stays false until loadIconPack
     * succeeds.
     */
    public IconPackHelper(Context context) {
        mContext = context;
        mIconPackResourceMap = new HashMap<>();
        mDynamicIconPackResourceMap = new HashMap<>();
    }

    /**
     * Pairs a string-array resource holding intent action names with the category sent alongside
     * each of those actions.
     */
    private static class IntentCategory {
        int actionId;
        String categoryString;
        public IntentCategory(int id, String category) {
            actionId = id;
            categoryString = category;
        }
    }

    /**
     * Returns two parallel arrays: index 0 holds display labels and index 1 the package names to
     * store as values. With includeDefault, the system-default entry comes first. It is labelled
     * with that package's own label if the package is installed as a pack, and with the
     * icon_pack_system_default string otherwise.
     */
    public static CharSequence[][] getIconPackList(Context context, boolean includeDefault) {
        List<ResolveInfo> infos = new ArrayList<ResolveInfo>();
        PackageManager packageManager = context.getPackageManager();

        for (IntentCategory category : new IntentCategory[] {
                new IntentCategory(R.array.action_type1, Intent.CATEGORY_DEFAULT),
                new IntentCategory(R.array.action_type2, "com.anddoes.launcher.THEME"),
                new IntentCategory(R.array.action_type2, "com.teslacoilsw.launcher.THEME") }) {

            // A fresh Intent per category: each query asks for its own category alone.
            Intent intent = new Intent();
            intent.addCategory(category.categoryString);

            // Each action in the array is queried in turn with the same category.
            String[] actionList
                    = context.getResources().getStringArray(category.actionId);

            for (String action : actionList) {
                // Reusing the Intent only swaps the action, so every query carries one action and
                // this category.
                intent.setAction(action);
                // Results from all queries are pooled, so one package can appear here many times.
                infos.addAll(packageManager.queryIntentActivities(intent,
                        PackageManager.GET_META_DATA | PackageManager.GET_RESOLVED_FILTER));
            }
        }

        // Keyed by package name, so duplicates from several actions or categories collapse to one
        // entry holding the last label seen.
        HashMap<CharSequence, CharSequence> iconPacksMap = new HashMap<CharSequence, CharSequence>();

        for (ResolveInfo info : infos) {

            boolean ignore = false;

            // metaData is null when the activity declares none, so it is checked before the
            // launcher key is read.
            if (info.activityInfo.metaData != null &&
                    IGNORE_ICONPACK_LAUNCHER_VERSION.equals(info.activityInfo.metaData.get(ICONPACK_METADATA_KEY_LAUNCHER))) {
                ignore = true;
            }

            if (!ignore) {
                iconPacksMap.put(info.activityInfo.packageName, info.loadLabel(packageManager));
            }
        }

        ArrayList<CharSequence> entriesList = new ArrayList<>();
        ArrayList<CharSequence> entryValuesList = new ArrayList<>();
        if (includeDefault) {
            CharSequence label = iconPacksMap.get(StyleManager.getInstance().getSystemDefaultIcons());
            if (label != null) {
                entriesList.add(label);
            } else {
                entriesList.add(context.getResources().getString(R.string.icon_pack_system_default));
            }
            entryValuesList.add(StyleManager.getInstance().getSystemDefaultIcons());
        }

        // Known packs are removed from the map as they are added in the fixed order, so the loop
        // below only adds the rest.
        for (CharSequence key : DEFAULT_ORDER_ICON_PACK_LIST) {
            if (iconPacksMap.containsKey(key)) {
                entryValuesList.add(key);
                entriesList.add(iconPacksMap.get(key));
                iconPacksMap.remove(key);
            }
        }

        // The remaining packs follow in HashMap iteration order, which is not sorted.
        for (CharSequence key : iconPacksMap.keySet()) {
            entryValuesList.add(key);
            entriesList.add(iconPacksMap.get(key));
        }

        return new CharSequence[][] {
                entriesList.toArray(new CharSequence[entriesList.size()]),
                entryValuesList.toArray(new CharSequence[entryValuesList.size()]) };
    }

    /**
     * Adds every item tag that has both a component and a drawable attribute. A continue inside a
     * do-while jumps to the while condition, so parser.next() still runs and skipped events cannot
     * stall the loop.
     */
    private void loadResourcesFromXmlParser(XmlPullParser parser,
                                            Map<String, String> iconPackResources) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        do {

            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equalsIgnoreCase("item")) {
                String component = parser.getAttributeValue(null, "component");
                String drawable = parser.getAttributeValue(null, "drawable");

                // Validate component/drawable exist
                if (TextUtils.isEmpty(component) || TextUtils.isEmpty(drawable)) {
                    continue;
                }

                // Validate format/length of component
                if (!component.startsWith("ComponentInfo{")
                        || !component.endsWith("}")
                        || component.length() < 16) {
                    // ComponentInfo{ is 14 characters and the closing brace one more. The
                    // 16-character minimum therefore needs at least one character between the
                    // braces: ComponentInfo{a} passes, while ComponentInfo{} is dropped here.
                    continue;
                }

                // Validate length of drawable
                if (drawable.length() == 0) {
                    continue;
                }

                // A later item for the same component replaces an earlier one.
                iconPackResources.put(component, drawable);
            }
        } while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Works like the static loader but reads the xml attribute, whose value is later resolved as a
     * raw resource rather than a drawable.
     */
    private void loadDynamicIconResourcesFromXmlParser(XmlPullParser parser,
                                                       Map<String, String> iconPackResources) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        do {

            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equalsIgnoreCase("item")) {
                String component = parser.getAttributeValue(null, "component");
                String xml = parser.getAttributeValue(null, "xml");

                // Validate component/xml exist
                if (TextUtils.isEmpty(component) || TextUtils.isEmpty(xml)) {
                    continue;
                }

                // Validate format/length of component
                if (!component.startsWith("ComponentInfo{")
                        || !component.endsWith("}")
                        || component.length() < 16) {
                    continue;
                }

                // Validate length of xml
                if (xml.length() == 0) {
                    continue;
                }

                iconPackResources.put(component, xml);
            }
        } while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Every attribute value of each iconmask tag is appended, whatever its attribute name, so
     * several tags or attributes give several layers in document order.
     */
    private void extractIconMaskLayers(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();

        do {
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equalsIgnoreCase(ICON_MASK_TAG)) {
                int count = parser.getAttributeCount();
                for (int i = 0; i < count; ++i) {
                    mIconMaskLayers.add(parser.getAttributeValue(i));
                }
            }
        } while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT);
    }

    private void extractIconBackLayers(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();

        do {
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equalsIgnoreCase(ICON_BACK_TAG)) {
                int count = parser.getAttributeCount();
                for (int i = 0; i < count; ++i) {
                    mIconBackLayers.add(parser.getAttributeValue(i));
                }
            }
        } while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT);
    }

    private void extractIconUponLayers(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();

        do {
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equalsIgnoreCase(ICON_UPON_TAG)) {
                int count = parser.getAttributeCount();
                for (int i = 0; i < count; ++i) {
                    mIconUponLayers.add(parser.getAttributeValue(i));
                }
            }
        } while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Reads only the first attribute. When several scale tags appear, the last one parsed wins,
     * and a value Float.valueOf cannot parse throws NumberFormatException.
     */
    private void extractIconScale(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();

        do {
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equalsIgnoreCase(ICON_SCALE_TAG)) {
                int count = parser.getAttributeCount();
                if (count > 0) {
                    mIconScale = Float.valueOf(parser.getAttributeValue(0));
                }
            }
        } while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Resets layer lists, scale and cached drawables first, because the extract methods append to
     * the lists and the layer getters reuse their cached results. The fields naming the new pack
     * are assigned only after both maps are built.
     */
    public void loadIconPack(String packageName) throws PackageManager.NameNotFoundException {
        mIconBackLayers.clear();
        mIconMaskLayers.clear();
        mIconUponLayers.clear();
        mIconScale = 1.0f;
        mIconMaskLayerDrawableReady = false;
        mIconBackLayerDrawableReady = false;
        mIconUponLayerDrawableReady = false;
        mIconMaskLayerDrawable = null;
        mIconBackLayerDrawable = null;
        mIconUponLayerDrawable = null;

        // Throws NameNotFoundException for a package that is not installed. By then the layers,
        // scale and caches are already reset, while the previous maps, Resources and name stay in
        // place.
        Context context = mContext.createPackageContext(packageName,
                Context.CONTEXT_IGNORE_SECURITY);
        Resources res = context.getResources();

        // Must follow the clears above, because this call also appends layer names and sets
        // mIconScale.
        mIconPackResourceMap = getIconResMapFromXml(res, packageName);
        mDynamicIconPackResourceMap = getDynamicIconResMapFromXml(res, packageName);

        mLoadedIconPackResource = res;
        mLoadedIconPackName = packageName;
        Logger.d(TAG, "IconPack " + packageName + " was loaded !");
    }

    public boolean isIconPackLoaded() {
        return mLoadedIconPackResource != null
                && mLoadedIconPackName != null
                && mIconPackResourceMap != null;
    }

    public String getIconPackPkg() {
        return mLoadedIconPackName;
    }

    public float getIconScale() {
        return mIconScale;
    }

    /**
     * Built once per loaded pack. The first call resolves each mask name at iconDpi and keeps only
     * the names found, and later calls return the cached result even for another iconDpi. Returns
     * null when nothing resolved, for example in a pack with no iconmask tag.
     */
    public LayerDrawable getIconMaskLayerDrawable(int iconDpi) {
        if (!mIconMaskLayerDrawableReady) {
            ArrayList<Drawable> iconMaskDrawablesList = new ArrayList<>();
            for (String res: mIconMaskLayers) {
                Drawable d = getDrawable(res, iconDpi);
                if (d != null) {
                    iconMaskDrawablesList.add(d);
                }
            }

            // LayerDrawable takes an array, so the resolved drawables are copied into one of the
            // same size, keeping document order.
            Drawable[] iconMaskDrawables = new Drawable[iconMaskDrawablesList.size()];
            for (int i = 0; i < iconMaskDrawables.length; i++) {
                iconMaskDrawables[i] = iconMaskDrawablesList.get(i);
            }

            mIconMaskLayerDrawable = null;
            // A LayerDrawable is built only when at least one layer exists; with zero layers the
            // field stays null for callers to test.
            if (iconMaskDrawables.length > 0) {
                mIconMaskLayerDrawable = new LayerDrawable(iconMaskDrawables);
            }
            mIconMaskLayerDrawableReady = true;
        }
        return mIconMaskLayerDrawable;
    }

    /**
     * Same build-once caching as the mask getter, applied to iconback names.
     */
    public LayerDrawable getIconBackLayerDrawable(int iconDpi) {
        if (!mIconBackLayerDrawableReady) {
            ArrayList<Drawable> iconBackDrawablesList = new ArrayList<>();
            for (String res: mIconBackLayers) {
                Drawable d = getDrawable(res, iconDpi);
                if (d != null) {
                    iconBackDrawablesList.add(d);
                }
            }

            Drawable[] iconBackDrawables = new Drawable[iconBackDrawablesList.size()];
            for (int i = 0; i < iconBackDrawables.length; i++) {
                iconBackDrawables[i] = iconBackDrawablesList.get(i);
            }

            mIconBackLayerDrawable = null;
            if (iconBackDrawables.length > 0) {
                mIconBackLayerDrawable = new LayerDrawable(iconBackDrawables);
            }
            mIconBackLayerDrawableReady = true;
        }
        return mIconBackLayerDrawable;
    }

    /**
     * Same build-once caching as the mask getter, applied to iconupon names.
     */
    public LayerDrawable getIconUponLayerDrawable(int iconDpi) {
        if (!mIconUponLayerDrawableReady) {
            ArrayList<Drawable> iconUponDrawablesList = new ArrayList<>();
            for (String res: mIconUponLayers) {
                Drawable d = getDrawable(res, iconDpi);
                if (d != null) {
                    iconUponDrawablesList.add(d);
                }
            }

            Drawable[] iconUponDrawables = new Drawable[iconUponDrawablesList.size()];
            for (int i = 0; i < iconUponDrawables.length; i++) {
                iconUponDrawables[i] = iconUponDrawablesList.get(i);
            }

            mIconUponLayerDrawable = null;
            if (iconUponDrawables.length > 0) {
                mIconUponLayerDrawable = new LayerDrawable(iconUponDrawables);
            }
            mIconUponLayerDrawableReady = true;
        }
        return mIconUponLayerDrawable;
    }

    /**
     * Reads appfilter in five passes, each on a fresh parser because a pull parser only moves
     * forward: item mappings first, then back, mask and upon layers, then scale. An
     * XmlPullParserException or IOException drops to the array fallback, keeping any items and
     * layers already gathered.
     */
    private Map<String, String> getIconResMapFromXml(Resources res, String packageName) {
        Map<String, String> iconPackResources = new HashMap<>();

        XmlPullParser parser = null;
        // getIdentifier returns 0 when the pack has no res/xml/appfilter, and resetParser then
        // tries the asset copy instead.
        int resId = res.getIdentifier("appfilter", "xml", packageName);
        parser = resetParser(res, resId);

        if (parser != null) {
            try {
                // Load Static Icons
                loadResourcesFromXmlParser(parser, iconPackResources);
                // Extract Icon back/upon/mask/scale
                closeParser(parser);
                // Each XmlResourceParser is closed before the next one opens; parsers built from
                // the asset bytes need no close.
                parser = resetParser(res, resId);
                extractIconBackLayers(parser);
                closeParser(parser);
                parser = resetParser(res, resId);
                extractIconMaskLayers(parser);
                closeParser(parser);
                parser = resetParser(res, resId);
                extractIconUponLayers(parser);
                closeParser(parser);
                parser = resetParser(res, resId);
                extractIconScale(parser);
                return iconPackResources;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the last parser opened, whether the passes finished or threw.
                if (parser instanceof XmlResourceParser) {
                    ((XmlResourceParser) parser).close();
                }
            }
        }
        // Fallback for packs without a parsable appfilter. Names in the theme_iconpack array, or
        // in icon_pack if that array is absent, serve as both the drawable name and the source of
        // component keys.
        int arrayId = res.getIdentifier(
                "theme_iconpack", "array", packageName);
        if (arrayId == 0) {
            arrayId = res.getIdentifier(
                    "icon_pack", "array", packageName);
        }
        if (arrayId != 0) {
            String[] iconPack = res.getStringArray(arrayId);
            for (String entry : iconPack) {
                if (TextUtils.isEmpty(entry)) {
                    continue;
                }
                // Kept unchanged as the drawable name; the rewritten copy below only builds keys.
                String icon = entry;
                // Worked example: com_example_app_main becomes com.example.app.main and is stored
                // as a package-only key. The last dot then splits it into package com.example.app
                // and class com.example.app.main, stored as a second key. Both keys map to
                // drawable com_example_app_main.
                entry = entry.replaceAll("_", ".");
                // Always add the whole entry as a package-only component
                ComponentName compName = new ComponentName(entry.toLowerCase(), "");
                iconPackResources.put(compName.flattenToString(), icon);
                int activityIndex = entry.lastIndexOf(".");
                // Skips the split when there is no dot, or the dot is first or last, since one
                // side would be empty.
                if (activityIndex <= 0 || activityIndex == entry.length() - 1) {
                    continue;
                }
                String iconPackage = entry.substring(0, activityIndex);
                if (TextUtils.isEmpty(iconPackage)) {
                    continue;
                }
                String iconActivity = entry.substring(activityIndex + 1);
                if (TextUtils.isEmpty(iconActivity)) {
                    continue;
                }
                // Both parts are lower-cased, as was the package-only key above.
                iconPackage = iconPackage.toLowerCase();
                iconActivity = iconActivity.toLowerCase();
                iconActivity = iconPackage + "." + iconActivity;

                ComponentName activityName = new ComponentName(iconPackage, iconActivity);
                iconPackResources.put(activityName.flattenToString(), icon);
            }
        }
        return iconPackResources;
    }

    /**
     * Makes a single pass over appfilter collecting item-to-xml mappings. On a parse or IO error
     * it returns whatever was collected before the failure, and it has no array fallback.
     */
    private Map<String, String> getDynamicIconResMapFromXml(Resources res, String packageName) {
        Map<String, String> iconPackResources = new HashMap<>();

        XmlPullParser parser = null;
        int resId = res.getIdentifier("appfilter", "xml", packageName);
        parser = resetParser(res, resId);

        if (parser != null) {
            try {
                // Load Dynamic Icons
                loadDynamicIconResourcesFromXmlParser(parser, iconPackResources);
                return iconPackResources;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (parser instanceof XmlResourceParser) {
                    ((XmlResourceParser) parser).close();
                }
            }
        }
        return iconPackResources;
    }

    /**
     * Returns a parser at the start of appfilter. A nonzero resId gives the compiled XML resource;
     * otherwise the icons/res/xml/appfilter.xml asset is read into memory and parsed as UTF-8.
     * Returns null if the asset is missing or unreadable, since every exception is caught.
     */
    private XmlPullParser resetParser(Resources res, int resId) {
        XmlPullParser parser = null ;
        if (resId != 0) {
            parser = res.getXml(resId);
        } else {
            try {
                InputStream iStream = res.getAssets().open("icons/res/xml/appfilter.xml");
                byte[] data;
                try {
                    data = WallpaperUtils.readStream(iStream);
                } finally {
                    // The stream is closed even if reading fails; the in-memory bytes outlive it
                    // and feed the parser.
                    iStream.close();
                }
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                parser = factory.newPullParser();
                parser.setInput(new ByteArrayInputStream(data), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return parser;
    }

    /**
     * Only an XmlResourceParser needs closing; other parsers are left as they are.
     */
    private void closeParser(XmlPullParser parser) {
        if (parser instanceof XmlResourceParser) {
            ((XmlResourceParser) parser).close();
        }
    }

    /**
     * Precondition: loadIconPack has succeeded, because mLoadedIconPackResource is used without a
     * check. Returns 0 when the pack has no drawable of that name.
     */
    public int getResourceIdForDrawable(String resource) {
        return  mLoadedIconPackResource.getIdentifier(resource, "drawable",
                mLoadedIconPackName);
    }

    /**
     * Tries compName.toString(), the ComponentInfo{package/class} form used in appfilter, then a
     * package-only key built from the lower-cased package. Returns 0 when no pack is loaded,
     * neither key matches, or the mapped name is no drawable in the pack.
     */
    public int getResourceIdForComponentNameIcon(ComponentName compName) {
        int id = 0;
        if (isIconPackLoaded()) {
            String drawable = mIconPackResourceMap.get(compName.toString());
            if (drawable == null) {
                // Fall back to a package-only entry
                ComponentName cnd = new ComponentName(
                        compName.getPackageName().toLowerCase(), "");
                drawable = mIconPackResourceMap.get(cnd.flattenToString());
                if (drawable == null) {
                    return 0;
                }
            }
            id = getResourceIdForDrawable(drawable);
        }
        return id;
    }

    /**
     * The density is passed to getDrawableForDensity, which picks the pack's resource for that
     * density. Returns null when the component has no icon.
     */
    public Drawable getDrawableForComponentNameWithDensity(ComponentName componentName ,int density) {
        int id = getResourceIdForComponentNameIcon(componentName);
        return id == 0 ? null : mLoadedIconPackResource.getDrawableForDensity(id, density);
    }

    /**
     * Resolves a drawable name from the pack, as the layer getters do for mask, back and upon
     * names. Returns null when no pack is loaded or the name is unknown.
     */
    public Drawable getDrawable(String resource, int density) {
        Drawable drawable = null;
        if (isIconPackLoaded()) {
            int id = getResourceIdForDrawable(resource);
            if (id != 0) {
                drawable = mLoadedIconPackResource.getDrawableForDensity(id, density);
            }
        }
        return drawable;
    }

    /**
     * Dynamic icons are raw resources, so names resolve under the raw type. Same loaded-pack
     * precondition as getResourceIdForDrawable.
     */
    private int getResourceIdForDynamicIcon(String resource) {
        return  mLoadedIconPackResource.getIdentifier(resource, "raw",
                mLoadedIconPackName);
    }

    /**
     * Same two-key lookup as for static icons, run against the dynamic map, returning a raw
     * resource id or 0.
     */
    public int getResourceIdForComponentNameDynamicIcon(ComponentName compName) {
        int id = 0;
        if (isIconPackLoaded()) {
            String dynamicIcon = mDynamicIconPackResourceMap.get(compName.toString());
            if (dynamicIcon == null) {
                // Fall back to a package-only entry
                ComponentName cnd = new ComponentName(
                        compName.getPackageName().toLowerCase(), "");
                dynamicIcon = mDynamicIconPackResourceMap.get(cnd.flattenToString());
                if (dynamicIcon == null) {
                    return 0;
                }
            }
            id = getResourceIdForDynamicIcon(dynamicIcon);
        }
        return id;
    }

    /**
     * Returns the mapped raw resource name without resolving it. Returns null if no pack is loaded
     * or neither key matches.
     */
    public String getResourceForComponentNameDynamicIcon(ComponentName compName) {
        String dynamicIcon = null;
        if (isIconPackLoaded()) {
            dynamicIcon = mDynamicIconPackResourceMap.get(compName.toString());
            if (dynamicIcon == null) {
                // Fall back to a package-only entry
                ComponentName cnd = new ComponentName(
                        compName.getPackageName().toLowerCase(), "");
                dynamicIcon = mDynamicIconPackResourceMap.get(cnd.flattenToString());
                if (dynamicIcon == null) {
                    return null;
                }
            }
        }
        return dynamicIcon;
    }

    /**
     * Returns null when the component has no dynamic icon or its raw resource cannot be read or
     * parsed.
     */
    public XmlPullParser getDynamicIconForComponentName(ComponentName componentName) {
        int id = getResourceIdForComponentNameDynamicIcon(componentName);
        return id == 0 ? null : getDynamicIcon(id);
    }

    public XmlPullParser getDynamicIcon(String resource) {
        XmlPullParser parser = null;
        if (isIconPackLoaded()) {
            int id = getResourceIdForDynamicIcon(resource);
            if (id != 0) {
                parser = getDynamicIcon(id);
            }
        }
        return parser;
    }

    /**
     * Reads the raw resource fully into memory and returns a new UTF-8 pull parser over those
     * bytes, so the resource stream is already closed when the parser is handed out. Any failure
     * yields null.
     */
    private XmlPullParser getDynamicIcon(int id) {
        XmlPullParser parser = null;
        // The raw resource is read in full, and the parser is given exactly the bytes read.
        byte[] buffer;
        if (id != 0) {
            try {
                InputStream iStream = mLoadedIconPackResource.openRawResource(id);
                try {
                    buffer = WallpaperUtils.readStream(iStream);
                } finally {
                    iStream.close();
                }
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                parser = factory.newPullParser();
                parser.setInput(bais, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                parser = null;
            }
        }
        return parser;
    }

    /**
     * Only IOException is caught here, so an id that openRawResource cannot find raises
     * Resources.NotFoundException to the caller. It also needs a loaded pack.
     */
    public byte[] getDynamicIconByte(int id) {
        // Returns the bytes of the raw resource, or null on IOException.
        byte[] buffer;
        try {
            InputStream iStream = mLoadedIconPackResource.openRawResource(id);
            try {
                buffer = WallpaperUtils.readStream(iStream);
            } finally {
                iStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            buffer = null;
        }
        return buffer;
    }
}
