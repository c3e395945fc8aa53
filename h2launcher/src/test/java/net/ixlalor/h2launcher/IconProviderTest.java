/*
 * Writes five icon rows for the same component through IconProvider.ICON_URI, then sets the
 * current icon pack in the app's shared preferences. It then queries EXTERNAL_ICON_URI for that
 * component and checks which rows come back and in what order. The expected result shows which
 * icon types and packs the outside view keeps, and that it reads the preference at query time.
 */
package net.ixlalor.h2launcher;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The icon provider's outside view of app_icons.db follows the current icon pack. */
@RunWith(RobolectricTestRunner.class)
public class IconProviderTest {

    /**
     * Every row gets profile 0 and a one-byte icon; only the component, type and pack name vary
     * between rows.
     */
    private static void insert(ContentResolver resolver, String component, int type, String pack) {
        ContentValues values = new ContentValues();
        values.put("componentName", component);
        values.put("profileId", 0);
        values.put("iconType", type);
        values.put("assetPackName", pack);
        values.put("icon", new byte[] {1});
        resolver.insert(IconProvider.ICON_URI, values);
    }

    @Test
    public void dataQueryGivesCustomThenCurrentPackThenDefaultIcons() {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        String alpha = IconPackTestSupport.ALPHA_MAIN.flattenToString();
        insert(resolver, alpha, 0, "SYSTEM_DEFAULT_ICONS");
        insert(resolver, alpha, 1, "SYSTEM_DEFAULT_ICONS");
        // Two type-2 rows from different packs; only the one named in the preference is expected
        // back.
        insert(resolver, alpha, 2, "com.example.red");
        insert(resolver, alpha, 2, "com.example.blue");
        insert(resolver, alpha, 3, "custom");
        // commit writes the preference synchronously, so it is in place before the query runs.
        app.getSharedPreferences("icon_pack_shared_preferences", Context.MODE_PRIVATE).edit()
                .putString("current_icon_pack", "com.example.red").commit();

        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(IconProvider.EXTERNAL_ICON_URI,
                new String[] {"iconType", "assetPackName"}, "componentName = ?",
                new String[] {alpha}, null)) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + ":" + c.getString(1));
            }
        }
        // The expected order is the custom type 3 row, then the current pack's type 2 row, then
        // the type 0 default; the type 1 default row and the other pack's row are absent.
        assertEquals(Arrays.asList("3:custom", "2:com.example.red", "0:SYSTEM_DEFAULT_ICONS"), rows);
    }
}
