/*
 * Base for one configured item: it keeps the asset pack name fixed at construction and the key a
 * subclass sets while parsing. It also defines the tag and attribute names that the container and
 * subclasses both match against.
 */
package net.ixlalor.h2launcher.dynamicicon;

import org.xmlpull.v1.XmlPullParser;

public abstract class DynamicIconItemBaseConfig {
    public static final String KEY_ITEM = "item";
    public static final String KEY_TYPE = "type";
    public static final String KEY_KEY = "key";

    public static final String DEFAULT_VALUE = "";

    private String mKey;
    protected final String mAssetPackName;

    public DynamicIconItemBaseConfig(String assetPackName){
        mAssetPackName = assetPackName;
    }

    public String getKey(){
        return mKey;
    }

    public void setKey(String key){
        this.mKey = key;
    }

    protected abstract boolean parseConfig(XmlPullParser parser);

    public String getAssetPackName(){
        return mAssetPackName;
    }
}
