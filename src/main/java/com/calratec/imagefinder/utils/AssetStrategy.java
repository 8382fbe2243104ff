/*
 * Serves content URIs from the app's bundled assets, as a stream or as a file descriptor. Both
 * paths rewrite the URI path into an asset path first.
 */
package com.calratec.imagefinder.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class AssetStrategy extends StreamStrategy {
	private String assetFolder=null;
	private Context appContext=null;

	AssetStrategy(Context context, String assetFolder) {
		this.assetFolder = assetFolder;
		// Only the application context is kept, so no activity is held.
		appContext = context.getApplicationContext();
	}

	@Override
	InputStream openInputStream(Uri uri) throws IOException {
		return appContext.getAssets().open(getAssetPath(uri));
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri) throws IOException {
		return appContext.getAssets().openFd(getAssetPath(uri));
	}

	// Maps the first path segment to the asset folder, or drops it when there is none
	private String getAssetPath(Uri uri) {
		// Example: for the path /root/img/a.png with assetFolder "pics" the result is
		// "pics/img/a.png", and with no folder it is "img/a.png". The segments are copied so they
		// can be edited. A URI with no path segments throws here.
		List<String> segments=new ArrayList<String>(uri.getPathSegments());

		if (assetFolder == null) {
			segments.remove(0);
		} else {
			segments.set(0, assetFolder);
		}

		return TextUtils.join("/", segments);
	}
}
