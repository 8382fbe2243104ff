/*
 * Tests how SearchEngine.Factory maps the "search_engine_list" setting to an engine class, and the
 * search URLs that the Google and Bing engines build, including Google's language and safe-search
 * parameters.
 */
package com.calratec.imagefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.calratec.imagefinder.resolver.BingSearchEngine;
import com.calratec.imagefinder.resolver.GoogleSearchEngine;
import com.calratec.imagefinder.resolver.SearchEngine;
import com.calratec.imagefinder.resolver.TinEyeSearchEngine;
import com.calratec.imagefinder.resolver.YandexSearchEngine;
import com.calratec.imagefinder.storage.BaseStorage;

import org.junit.Test;

import java.util.Locale;

public class EngineRulesTest extends AppTest {
    private final Context context = app;
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    private SearchEngine engineFor(String value) {
        // commit writes synchronously, so the factory reads the new value.
        preferences.edit().putString("search_engine_list", value).commit();
        return SearchEngine.Factory.create(context);
    }

    @Test
    public void engineSettingPicksTheEngineAndUnknownValuesFallBackToGoogle() {
        assertTrue(engineFor("0") instanceof GoogleSearchEngine);
        assertTrue(engineFor("1") instanceof TinEyeSearchEngine);
        assertTrue(engineFor("2") instanceof YandexSearchEngine);
        assertTrue(engineFor("3") instanceof BingSearchEngine);
        // "9" matches no engine, so the factory falls back to Google.
        assertTrue(engineFor("9") instanceof GoogleSearchEngine);
        // The setting is still "9" from the line above; BaseStorage's factory falls back to Google
        // as well.
        assertTrue(BaseStorage.Factory.createSearchEngine(context, preferences) instanceof GoogleSearchEngine);
    }

    @Test
    public void googleEncodesTwiceAndAddsLanguageAndSafeSearch() {
        // Pins the language so the URL ends in "&hl=en".
        Locale.setDefault(Locale.ENGLISH);
        // Worked example: "a b?c" encoded once is a%20b%3Fc, and encoding again turns each % into
        // %25, giving a%2520b%253Fc.
        String base = context.getString(R.string.google_search_url) + "a%2520b%253Fc";
        // A null value removes the key, so an unset setting gives "off"; "0" gives high, "1"
        // medium and "2" off.
        String[][] cases = {{null, "off"}, {"0", "high"}, {"1", "medium"}, {"2", "off"}};
        for (String[] c : cases) {
            preferences.edit().putString("safe_search_list", c[0]).commit();
            assertEquals(base + "&hl=en&safe=" + c[1], new GoogleSearchEngine(context).buildSearchUrl("a b?c"));
        }
        // Bing encodes only once: the space becomes %20.
        assertEquals(context.getString(R.string.bing_search_url) + "a%20b",
                new BingSearchEngine(context).buildSearchUrl("a b"));
    }
}
