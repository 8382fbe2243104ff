/*
 * Turns an image URL into a reverse-image-search link for one of several engines, and picks the
 * engine from preferences. Each subclass constructor sets its base URL from a string resource.
 * buildSearchUrl then appends the encoded image URL followed by the language and safe-search
 * fragments. Those fragments are empty here and filled in only by subclasses that override them.
 * Preferences are loaded once per instance and exposed so such overrides can read settings.
 */
package com.calratec.imagefinder.resolver;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

public abstract class SearchEngine {
    /**
     * Shared factory instance; its private constructor means only SearchEngine itself can create
     * one.
     */
    public static final SearchEngineFactory Factory = new SearchEngineFactory();

    private String baseUrl;
    private Context context;
    private SharedPreferences preferences;

    public SearchEngine(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected String getLanguageParam() {
        return "";
    }

    protected String getSafeSearchParam() {
        return "";
    }

    public final void setEngineName(String engineName) {
    }

    /**
     * Plain concatenation with no separator, so the base URL must end exactly where the image URL
     * belongs. If a subclass never calls setBaseUrl, the result starts with the text "null".
     * Example: url "a b" becomes base + "a%20b" + language + safe-search.
     */
    public String buildSearchUrl(String url) {
        return baseUrl + Uri.encode(url) + getLanguageParam() + getSafeSearchParam();
    }

    protected final SharedPreferences getPreferences() {
        return preferences;
    }

    protected final void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static final class SearchEngineFactory {
        private SearchEngineFactory() {
        }

        /**
         * Unknown values fall back to Google.
         */
        public final SearchEngine create(Context context) {
            // Reads the same "search_engine_list" key as StorageFactory.createSearchEngine. A
            // missing key yields "0", which selects Google.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String engine = preferences.getString("search_engine_list", "0");
            if (engine != null) {
                switch (engine) {
                    case "0":
                        return new GoogleSearchEngine(context);
                    case "1":
                        return new TinEyeSearchEngine(context);
                    case "2":
                        return new YandexSearchEngine(context);
                    case "3":
                        return new BingSearchEngine(context);
                    default:
                        break;
                }
            }

            return new GoogleSearchEngine(context);
        }
    }
}
