/*
 * Holds one app entry for search history: its component, icon, title, package and launch intent,
 * copied from an AppInfo or left blank. There are no setters, so values are fixed after
 * construction.
 */
package net.ixlalor.h2launcher.globalsearch;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;

import net.ixlalor.h2launcher.AppInfo;

public class AppData {
	private Bitmap mIcon;
	private String mTitle;
	private ComponentName mComponentName;
	private String mPackageName;
	private Intent mIntent;
	
	public AppData(AppInfo appInfo) {
		mComponentName = appInfo.componentName;
		mIcon = appInfo.iconBitmap;
		// appInfo.title must be non-null, because toString() is called on it.
		mTitle = appInfo.title.toString();
		mPackageName = appInfo.getPkgName();
		mIntent = appInfo.intent;
	}
	
	/**
	 * Blank entry: the title is an empty string rather than null, and the null component makes
	 * AppSearchHistoryAdapter hide the icon.
	 */
	public AppData() {
		mTitle = "";
		mIcon = null;
		mComponentName = null;
		mPackageName = null;
		mIntent = null;
	}
	
	public ComponentName getComponentName() {
		return mComponentName;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public Bitmap getIcon() {
		return mIcon;
	}
	
	public String getPkgName() {
		return mPackageName;
	}
	
	public Intent getIntent() {
		return mIntent;
	}
}
