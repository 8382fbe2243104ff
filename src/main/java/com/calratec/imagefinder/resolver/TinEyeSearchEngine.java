/*
 * TinEye reverse-image search: the base URL comes from a string resource with no language or
 * safe-search fragment, so links are that base plus the encoded image URL.
 */
package com.calratec.imagefinder.resolver;

import android.content.Context;

import com.calratec.imagefinder.R;

public final class TinEyeSearchEngine extends SearchEngine {

    public TinEyeSearchEngine(Context context) {
        super(context);
        setEngineName("TINEYE");
        setBaseUrl(context.getResources().getString(R.string.tineye_search_url));
    }
}
