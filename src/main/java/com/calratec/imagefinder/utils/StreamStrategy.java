package com.calratec.imagefinder.utils;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

// Opens the content that a Uri names, as a stream or as a file descriptor
abstract class StreamStrategy {
	/**
	 * Each subclass maps the Uri to its own source, and throws IOException when that source can't
	 * be opened.
	 */
	abstract InputStream openInputStream(Uri uri) throws IOException;

	abstract AssetFileDescriptor openAssetFile(Uri uri) throws IOException;
}
