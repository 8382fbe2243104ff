/*
 * Builds Google reverse-image search links. The base URL comes from a string resource, and the
 * image URL is encoded twice. The device's language and a safe-search level taken from the
 * "safe_search_list" preference are then appended.
 */
package com.calratec.imagefinder.resolver;

import android.content.Context;
import android.net.Uri;

import com.calratec.imagefinder.R;

import java.util.Locale;

public final class GoogleSearchEngine extends SearchEngine {

    public GoogleSearchEngine(Context context) {
        super(context);
        setEngineName("GOOGLE");

        setBaseUrl(context.getResources().getString(R.string.google_search_url));
    }

    @Override
    protected String getLanguageParam() {
        // Uses the default locale's language code, so a device set to English yields "&hl=en".
        return "&hl=" + Locale.getDefault().getLanguage();
    }

    @Override
    protected String getSafeSearchParam() {
        // A missing preference yields "2". Mapping: "1" gives medium, "2" gives off, and anything
        // else keeps the high level set below.
        String filterValue = getPreferences().getString("safe_search_list", "2");

        String safeParam = "&safe=high";
        if (filterValue != null) {
            switch (filterValue) {
                case "1":
                    safeParam = "&safe=medium";
                    break;
                case "2":
                    safeParam = "&safe=off";
                    break;
                default:
                    break;
            }
        }
        return safeParam;
    }

    // The URL is encoded here and once more by the base class.
    @Override
    public String buildSearchUrl(String url) {
        String imageUrl = Uri.encode(url);

        return super.buildSearchUrl(imageUrl);
    }

}
