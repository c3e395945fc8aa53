/*
 * Holds one drawable item as a map from value strings to resource names. parseConfig fills the map
 * while the shared parser is inside the item tag, and lookups fall back to the DEFAULT_VALUE
 * entry.
 */
package net.ixlalor.h2launcher.dynamicicon;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import net.ixlalor.h2launcher.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DynamicIconDrawableConfig extends DynamicIconItemBaseConfig{
    private HashMap<String, String> mDrawableMap;

    public static final String TYPE = "drawable";
    public static final String VALUE = "value";
    public static final String RES = "res";

    public static final String TAG = DynamicIconDrawableConfig.class.getSimpleName();

    public DynamicIconDrawableConfig(String assetPackName){
        super(assetPackName);
        mDrawableMap = new HashMap<>();
    }

    public void addDrawableResource(String value, String res){
        mDrawableMap.put(value, res);
    }

    /**
     * An explicitly mapped value wins; an unmatched value returns the DEFAULT_VALUE entry, or null
     * when that entry was not configured.
     */
    public String getDrawableResource(String value){
        if(mDrawableMap.containsKey(value)){
            return mDrawableMap.get(value);
        }else{
            return getDefaultDrawableResource();
        }
    }

    public String getDefaultDrawableResource(){
        return mDrawableMap.get(DEFAULT_VALUE);
    }

    @Override
    protected boolean parseConfig(XmlPullParser parser){
        try {
            int eventType = parser.getEventType();

            String key = parser.getAttributeValue(null, KEY_KEY);
            setKey(key);

            String valueAttr;
            String resAttr;

            eventType = parser.next();
            // read drawable tags until the end tag of the current item
            do {
                // Only child tags named like TYPE are read; any other child tag is skipped.
                if(eventType == XmlPullParser.START_TAG && TYPE.equalsIgnoreCase(parser.getName())){
                    valueAttr = parser.getAttributeValue(null, VALUE);
                    resAttr = parser.getAttributeValue(null, RES);

                    if(valueAttr != null && resAttr != null){
                        mDrawableMap.put(valueAttr, resAttr);
                    }
                }

                eventType = parser.next();
            } while(eventType != XmlPullParser.END_TAG || !parser.getName().equalsIgnoreCase(KEY_ITEM));
        }catch (XmlPullParserException e){
            Logger.w(TAG, "parse DynamicIcon drawable config xml error, message: " + e.getMessage());
        }catch (IOException e){
            Logger.w(TAG, "parse DynamicIcon drawable config io error, message: " + e.getMessage());
        }

        return true;
    }

    /**
     * Two values mapped to the same res give one entry in the returned set.
     */
    public HashSet<String> getResources(){
        HashSet<String> set = new HashSet<>();
        for(String res: mDrawableMap.values()){
            set.add(res);
        }

        return set;
    }
}
