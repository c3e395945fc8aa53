/*
 * Callbacks a wallpaper handler receives on launcher create and start, and on user switch.
 */
package net.ixlalor.h2launcher.wallpaper;

import android.content.Context;

interface WallpaperEventHandler {
	public void onLauncherCreate(Context ctx);
	public void onLauncherStart(Context ctx);
	public void onUserSwitched(Context ctx);
}
