/*
 * Identifies an app by its component name together with its user, and either part may be null. Two
 * keys are equal when both parts are equal or both are null. The hash is worked out once in the
 * constructor, because both fields are final.
 */
package net.ixlalor.h2launcher.util;

import android.content.ComponentName;

import java.util.Arrays;

import net.ixlalor.h2launcher.compat.UserHandleCompat;

/**
 * A component of one user: the key of an app in lists and caches.
 */
public class ComponentKey {

    public final ComponentName componentName;
    public final UserHandleCompat user;

    private final int mHashCode;

    public ComponentKey(ComponentName componentName, UserHandleCompat user) {
        this.componentName = componentName;
        this.user = user;
        // Arrays.hashCode counts a null element as 0, so a key with null parts still hashes.
        mHashCode = Arrays.hashCode(new Object[] {componentName, user});
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof ComponentKey)) {
            return false;
        }
        ComponentKey other = (ComponentKey) o;
        return equalsOrBothNull(componentName, other.componentName)
                && equalsOrBothNull(user, other.user);
    }

    private static boolean equalsOrBothNull(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return (componentName != null ? componentName.flattenToString() : "null") + "#" + user;
    }
}
