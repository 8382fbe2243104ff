// Stand-in for cwac-provider's StreamProvider, which no registry here serves: androidx's
// FileProvider does the work.
package com.commonsware.cwac.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.calratec.imagefinder.utils.LegacyCompatCursorWrapper;

import java.io.File;

public class StreamProvider extends FileProvider {
    private static Context providerContext;

    @Override
    public boolean onCreate() {
        providerContext = getContext();
        return super.onCreate();
    }

    public static Uri getUriForFile(String authority, File file) {
        return FileProvider.getUriForFile(providerContext, authority, file);
    }

    // Adds the DATA and MIME_TYPE columns that some receivers ask for.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return new LegacyCompatCursorWrapper(super.query(uri, projection, selection, selectionArgs, sortOrder), getType(uri), uri);
    }
}
