/*
 * Holds one contact for search history: its id, display name, photo URI and intent.
 */
package net.ixlalor.h2launcher.globalsearch;

import android.content.Intent;
import android.net.Uri;

public class ContactData {
	private String mId;
	private Uri mUri;
	private String mDisplayName;
	private Intent mIntent;
	
	public ContactData(String id, String displayName, Uri uri, Intent intent) {
		mId = id;
		mDisplayName = displayName;
		mUri = uri;
		mIntent = intent;
	}
	
	public String getId() {
		return mId;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}
	
	/**
	 * Returns the photo URI passed as uri, not a bitmap; ContactSearchHistoryAdapter loads or
	 * draws the image from it.
	 */
	public Uri getIcon() {
		return mUri;
	}
	
	public Intent getIntent() {
		return mIntent;
	}
}
