/*
 * Bing reverse-image search: the base URL comes from a string resource and nothing else is added,
 * so a search link is that base plus the encoded image URL.
 */
package com.calratec.imagefinder.resolver;

import android.content.Context;

import com.calratec.imagefinder.R;

public final class BingSearchEngine extends SearchEngine {

    public BingSearchEngine(Context context) {
        super(context);
        setEngineName("BING");
        setBaseUrl(context.getResources().getString(R.string.bing_search_url));
    }
}
