/*
 * Cache key that identifies a dynamic icon drawable by resource name, asset pack name and user.
 * The hash is computed once from all three in the constructor, and equals compares the same three
 * fields, so equal keys share a hash.
 */
package net.ixlalor.h2launcher.util;

import java.util.Arrays;

import net.ixlalor.h2launcher.compat.UserHandleCompat;

public class DynamicIconDrawableKey {

    public final String assetPackName;
    public final String resource;
    public final UserHandleCompat user;

    /**
     * Cached so repeated map lookups skip rehashing; it stays consistent because all three fields
     * are final references.
     */
    private final int mHashCode;

    public DynamicIconDrawableKey(String resource, String assetPackName, UserHandleCompat user) {
        assert resource != null;
        assert assetPackName != null;
        assert user != null;

        this.assetPackName = assetPackName;
        this.resource = resource;
        this.user = user;
        mHashCode = Arrays.hashCode(new Object[] { resource, assetPackName, user });
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public boolean equals(Object o) {
        // Casts without a type check, so the argument must be a non-null DynamicIconDrawableKey; a
        // different type throws ClassCastException and a null throws NullPointerException.
        DynamicIconDrawableKey other = (DynamicIconDrawableKey) o;
        return other.resource.equals(resource) && other.user.equals(user)
                && other.assetPackName.equals(assetPackName);
    }
}
