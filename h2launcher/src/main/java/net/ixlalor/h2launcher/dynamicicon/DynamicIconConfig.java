/*
 * Loads a dynamic icon configuration from XML and keeps its items in two maps keyed by each item's
 * key attribute, one for drawable items and one for text items. Each parseConfig overload ends in
 * parseXmlConfig. That method walks the document and creates a drawable or text item config for
 * every item tag whose type it recognises. It then hands the parser to that item so the item can
 * consume its own children. The validity flag is written by parsing and can be overridden later
 * through setValid, as DynamicIconManager.verifyConfig does.
 */
package net.ixlalor.h2launcher.dynamicicon;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

import net.ixlalor.h2launcher.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DynamicIconConfig {

    private static final String TAG = DynamicIconConfig.class.getSimpleName();
    /**
     * Size of the read buffer in bytes: 100 * 1024 * 4 = 409600.
     */
    public static final int MAX_FILE_SIZE = 100 * 1024 * 4;

    public static final String KEY_DEFAULT_DRAWABLE_BACKGROUND = "background";
    public static final String KEY_DEFAULT_TEXT = "text";

    private byte[] mData;
    private boolean mValid;
    /**
     * Drawable and text items are stored separately, so one key may appear once in each map; a
     * repeated key within one type replaces the earlier item.
     */
    private HashMap<String, DynamicIconDrawableConfig> mDrawableConfigMap;
    private HashMap<String, DynamicIconTextConfig> mTextConfigMap;

    private String mAssetPackName;

    public DynamicIconConfig(String assetPackName) {
        mDrawableConfigMap = new HashMap<>();
        mTextConfigMap = new HashMap<>();

        mAssetPackName = assetPackName;
        mData = null;
        mValid = false;
    }

    public DynamicIconDrawableConfig getBackgroundDrawableConfig(){
        return mDrawableConfigMap.get(KEY_DEFAULT_DRAWABLE_BACKGROUND);
    }

    /**
     * Each lookup returns null when no item of that type was parsed under the key.
     */
    public DynamicIconDrawableConfig getDrawableConfig(String key) {
        return mDrawableConfigMap.get(key);
    }

    public DynamicIconTextConfig getTextConfig(String key) {
        return mTextConfigMap.get(key);
    }

    /**
     * The stream must be able to reset() back to its start, because it is read into a buffer first
     * and then parsed again from the beginning. A stream that cannot reset throws IOException,
     * which is logged and gives false with the config marked invalid. The read takes at most
     * MAX_FILE_SIZE bytes.
     */
    public boolean parseConfig(InputStream inputStream) {
        // read all configure file data
        byte[] fileData = new byte[MAX_FILE_SIZE];
        boolean result = false;
        try {
            inputStream.read(fileData);
            inputStream.reset();

            result = parseConfigFromStream(inputStream);
        } catch (IOException e) {
            Logger.w(TAG, "parseConfig fail");
            mValid = false;
        }

        return result;
    }

    /**
     * A null array is not parsed; the result is false and the validity flag is left unchanged.
     */
    public boolean parseConfig(byte[] data) {
        boolean result = false;
        if (data != null) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);

            result = parseConfigFromStream(byteArrayInputStream);
        }

        return result;
    }

    /**
     * Uses the caller's parser at its current position, so its input must already be set.
     */
    public boolean parseConfig(XmlPullParser parser) {
        mValid = parseXmlConfig(parser);

        return mValid;
    }

    private boolean parseConfigFromStream(InputStream inputStream) {
        XmlPullParser parser;
        boolean result = false;

        try {
            XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
            parser = pullFactory.newPullParser();
            // The bytes are decoded as UTF-8.
            parser.setInput(inputStream, "UTF-8");


            mValid = parseXmlConfig(parser);
            result = mValid;

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    public boolean isValid() {
        return this.mValid;
    }

    /**
     * Starts from the parser's current event. For each item start tag it reads the type and key
     * attributes. It stores a new item config in the matching map before that item parses, then
     * lets the item read its children. A false return from the item stops the walk with false.
     * Other tags, and items of unknown type, are passed over by advancing one event.
     */
    private boolean parseXmlConfig(XmlPullParser parser) {

        try {
            mValid = true;
            if (parser == null) {
                return false;
            }
            int eventType = parser.getEventType();
            String xmlName;
            String keyType = "";
            DynamicIconItemBaseConfig iconItemBaseConfig = null;
            do {
                // default add up
                boolean forceAdNext = true;

                switch (eventType) {
                    case XmlPullParser.START_TAG:

                        xmlName = parser.getName();

                        // Tag and type names are compared ignoring case, so "ITEM" or "Drawable"
                        // also match.
                        if (DynamicIconItemBaseConfig.KEY_ITEM.equalsIgnoreCase(xmlName)) {
                            keyType = parser.getAttributeValue(null, DynamicIconItemBaseConfig.KEY_TYPE);
                            String itemKey = parser.getAttributeValue(null, DynamicIconItemBaseConfig.KEY_KEY);


                            if (DynamicIconDrawableConfig.TYPE.equalsIgnoreCase(keyType)) {
                                DynamicIconDrawableConfig drawableConfig = new DynamicIconDrawableConfig(mAssetPackName);
                                iconItemBaseConfig = drawableConfig;

                                // A missing key attribute gives a null key, which HashMap stores
                                // like any other key.
                                mDrawableConfigMap.put(itemKey, drawableConfig);
                            } else if (DynamicIconTextConfig.TYPE.equalsIgnoreCase(keyType)) {
                                DynamicIconTextConfig textConfig = new DynamicIconTextConfig(mAssetPackName);
                                iconItemBaseConfig = textConfig;

                                mTextConfigMap.put(itemKey, textConfig);
                            } else {
                                // do not know this type, do nothing, add next
                                break;
                            }


                            if(iconItemBaseConfig == null || !iconItemBaseConfig.parseConfig(parser)){
                                return false;
                            }

                            // has parsed some tags, do not add next, for it is at XmlPullParser.END_TAG
                            forceAdNext = false;
                        }

                        break;
                }
                if (forceAdNext) {
                    eventType = parser.next();
                }
            } while (eventType != XmlPullParser.END_DOCUMENT);
        }catch (XmlPullParserException e){
            Logger.w(TAG, "parse DynamicIcon config xml XmlPullParserException, message: " + e.getMessage());
        }catch (IOException e){
            Logger.w(TAG, "parse DynamicIcon config IOException, message: " + e.getMessage());
        }

        return true;
    }

    /**
     * Joins the res strings of every drawable item into one set, so a resource named by several
     * values or items appears once.
     */
    public HashSet<String> getAllDrawableResource() {
        HashSet<String> resourceSet = new HashSet<>();

        for (DynamicIconDrawableConfig drawableConfig: mDrawableConfigMap.values()) {
            resourceSet.addAll(drawableConfig.getResources());
        }

        return resourceSet;
    }

    public void setValid(boolean valid){
        mValid = valid;
    }

    public String getAssetPackName(){
        return mAssetPackName;
    }
}
