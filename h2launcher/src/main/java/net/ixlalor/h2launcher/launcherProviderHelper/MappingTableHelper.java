/*
 * Builds a map from source app components to replacement components out of the JSON asset
 * appCnMapping.json, whose "app" array holds objects with "src" and "dst" component strings. A
 * missing or unreadable asset, or a parse error, yields an empty or partly filled map instead of
 * an exception.
 */
package net.ixlalor.h2launcher.launcherProviderHelper;

import android.content.ComponentName;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MappingTableHelper {

    private static final String TAG = "MappingTableHelper";

    public static final String APP_CM_MAPPING_JSON = "appCnMapping.json";
    public static final String KEY_APP = "app";
    public static final String KEY_SRC = "src";
    public static final String KEY_DST = "dst";
    public static final String VALUE_DELETE = "delete";

    /**
     * Entries without a parsable src are skipped; an entry with no dst maps its src to null, so
     * callers must tell a null value apart from an absent key. A later entry with the same src
     * replaces an earlier one.
     */
    public static HashMap<ComponentName, ComponentName> createAppMappingTable(Context context) {
        String json = loadJSONFromAsset(context);
        HashMap<ComponentName, ComponentName> hashMapping = new HashMap<>();
        if (json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                JSONArray componentArray = obj.getJSONArray(KEY_APP);
                for (int i = 0; i < componentArray.length(); ++i) {
                    JSONObject appObj = componentArray.getJSONObject(i);
                    String strSrc = appObj.optString(KEY_SRC, null);
                    String strDst = appObj.optString(KEY_DST, null);
                    ComponentName cnSrc = null;
                    if (strSrc != null) {
                        // unflattenFromString returns null for a string with no '/', and such an
                        // entry is then dropped.
                        cnSrc = ComponentName.unflattenFromString(strSrc);
                    }
                    ComponentName cnDst = null;
                    if (strDst != null) {
                        cnDst = ComponentName.unflattenFromString(strDst);
                    } else if (strDst == VALUE_DELETE) {
                        cnDst = null;
                    }
                    if (cnSrc != null) {
                        hashMapping.put(cnSrc, cnDst);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hashMapping;
    }

    /**
     * Sizes the buffer from available() and reads it in one call, then decodes it as UTF-8; an
     * IOException is logged and gives null.
     */
    private static String loadJSONFromAsset(Context context) {
        String json = null;
        try {
            InputStream inputStream = context.getAssets().open(APP_CM_MAPPING_JSON);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }
}
