/*
 * Compares Android component identities given as ComponentName objects, flattened strings,
 * ResolveInfo entries or package and class pairs. String forms are parsed with
 * ComponentName.unflattenFromString, and most checks end in ComponentName.equals. isSamePackage
 * compares only the package part.
 */
package net.ixlalor.h2launcher.util;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

public class ComponentNameHelper {

    /**
     * Builds the component from activityInfo and returns null when that field is absent on the
     * ResolveInfo.
     */
    public static ComponentName getBroadcastReceiverComponent(ResolveInfo info) {
        ActivityInfo activityInfo = info.activityInfo;
        if(activityInfo == null) {
            return null;
        }
        else {
            return new ComponentName(activityInfo.packageName, activityInfo.name);
        }
    }

    /**
     * Compares only the package part of a flattened component such as pkg/.Cls with packageName.
     */
    public static boolean isSamePackage(String componentForCompare, String packageName) {
        ComponentName cn = ComponentName.unflattenFromString(componentForCompare);
        String selectedPkg = cn.getPackageName();
        return selectedPkg.equals(packageName);
    }

    public static boolean isSameComponent(String comp1, String comp2) {
        ComponentName cComp1 = (comp1 == null) ? null : ComponentName.unflattenFromString(comp1);
        return isSameComponent(cComp1, comp2);
    }

    public static boolean isSameComponent(ResolveInfo info, String comp2) {
        ComponentName cComp1 = getBroadcastReceiverComponent(info);
        return isSameComponent(cComp1, comp2);
    }

    /**
     * Two nulls, or a single null, give false, and only two non-null equal components give true. A
     * string that unflattenFromString cannot parse is treated as null.
     */
    public static boolean isSameComponent(ComponentName comp1, String comp2) {

        ComponentName cComp2 = (comp2 != null) ? ComponentName.unflattenFromString(comp2) : null;
        final boolean bBothNull = comp1 == null && cComp2 == null;
        final boolean bothNotNull = comp1 != null && cComp2 != null;
        return !bBothNull && bothNotNull && comp1.equals(cComp2);
    }

    /**
     * Unlike the string overload, a null pkg2 or component2 returns true when comp1 is also null.
     */
    public static boolean isSameComponent(ComponentName comp1, String pkg2, String component2) {

        if (pkg2 != null && component2 != null) {
            ComponentName cComp2 = new ComponentName(pkg2, component2);
            if(comp1 == null || !comp1.equals(cComp2)) {
                return false;
            }
            return true;
        }
        else {
            return comp1 == null;
        }
    }
}
