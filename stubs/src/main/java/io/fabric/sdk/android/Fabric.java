/*
 * Stand-in for Fabric (crash reporting is a service that is not rebuilt here): starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
