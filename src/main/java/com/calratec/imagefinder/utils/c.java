package com.calratec.imagefinder.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class c extends a {
	private String a=null;
	private Context b=null;

	c(Context context, String assetFolder) {
		this.a = assetFolder;
		// The application context is kept instead of the caller's, so this object holds no
		// activity.
		b = context.getApplicationContext();
	}

	@Override
	InputStream n(Uri uri) throws IOException {
		return b.getAssets().open(p(uri));
	}

	@Override
	public AssetFileDescriptor o(Uri uri) throws IOException {
		return b.getAssets().openFd(p(uri));
	}

	// Maps the first path segment to the asset folder, or drops it when there is none
	private String p(Uri uri) {
		// The segments are copied because they are edited below. An empty path makes remove or set
		// throw IndexOutOfBoundsException.
		List<String> segments=new ArrayList<String>(uri.getPathSegments());

		if (a == null) {
			segments.remove(0);
		} else {
			// For example, the path /x/img/a.png with folder "web" opens "web/img/a.png"; with a
			// null folder it opens "img/a.png".
			segments.set(0, a);
		}

		return TextUtils.join("/", segments);
	}
}
