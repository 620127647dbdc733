/*
 * Stand-in for Google's APK expansion zip library, which no registry serves.
 * Nothing opens an expansion file here (GameActivity.USE_EXTENSION_FILES is false),
 * so it holds no entries.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;

public class ZipResourceFile
{
	/**
	* Null, as for a missing entry
	*/
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath)
	{
		return null;
	}
}
