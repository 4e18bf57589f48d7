/*
 * Holds one app row for the chooser sheet: a fixed name, package and icon, plus mutable promoted,
 * certified and installed flags that are used to sort rows, mark them and pick buttons.
 */
package com.evvofen.writer.internal.view;

import android.graphics.drawable.Drawable;

public class AppItem {
	public final Drawable mAppIcon;
	public final String mAppName;
	public final String mPackageName;
	public boolean mIsPromoted;
	public boolean mIsCertified;
	public boolean mIsInstalled;

	public AppItem(String appName, String packageName, Drawable appIcon,
			boolean isPromoted, boolean isCertified, boolean isInstalled) {
		this.mAppName = appName;
		this.mAppIcon = appIcon;
		this.mPackageName = packageName;
		this.mIsPromoted = isPromoted;
		this.mIsCertified = isCertified;
		this.mIsInstalled = isInstalled;
	}
}
