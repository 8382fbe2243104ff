/*
 * Tests BrowseActivity opened by AppTest.start for one fixed upload link: the search URL that the
 * WebView loads for each engine setting, then the page menu, image context actions and back
 * handling through ResultScreens, which MultiBrowseActivityTest shares.
 */
package com.calratec.imagefinder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import org.junit.Test;

import java.util.Locale;

public class BrowseActivityTest extends AppTest {
    /**
     * The link already contains %2F, so the expected URLs show how often each engine encodes it:
     * Google's twice turns %2F into %25252F, the others' once into %252F.
     */
    static final String LINK = "https://firebasestorage.googleapis.com/v0/b/bucket/o/users%2Fu%2Fa.jpg?alt=media";
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    private WebView open() {
        return start(BrowseActivity.class, LINK).findViewById(R.id.webView);
    }

    @Test
    public void opensTheChosenEnginesSearchForTheLink() {
        // Safe-search "0" must add "&safe=high" to the Google URL.
        preferences.edit().putString("safe_search_list", "0").commit();
        String[][] engines = {
                {"0", app.getString(R.string.google_search_url) + Uri.encode(Uri.encode(LINK))
                        + "&hl=" + Locale.getDefault().getLanguage() + "&safe=high"},
                {"1", app.getString(R.string.tineye_search_url) + Uri.encode(LINK)},
                {"2", app.getString(R.string.yandex_search_url) + Uri.encode(LINK)},
                {"3", app.getString(R.string.bing_search_url) + Uri.encode(LINK)}};
        // Each value gets a new activity, so every load reflects the setting committed just
        // before.
        for (String[] engine : engines) {
            preferences.edit().putString("search_engine_list", engine[0]).commit();
            assertEquals(engine[1], shadowOf(open()).getLastLoadedUrl());
        }
    }

    @Test
    public void menuSharesCopiesAndOpensThePage() {
        BrowseActivity activity = start(BrowseActivity.class, LINK);
        ResultScreens.checkPageMenu(activity, activity.findViewById(R.id.webView));
    }

    @Test
    public void imageInThePageIsCopiedSavedAndShared() throws Exception {
        BrowseActivity activity = start(BrowseActivity.class, LINK);
        ResultScreens.checkImageActions(activity, activity.findViewById(R.id.webView));
        ResultScreens.checkDownloadedShare(activity, activity.findViewById(R.id.webView));
    }

    @Test
    public void backWalksTheHistoryThenShowsTheInterstitialAndCloses() {
        // Makes the Google Play services package look installed, the package NetworkUtils checks;
        // checkBack then expects the interstitial in gInterstitialAd to be loaded.
        installPackage("com.google.android.gms");
        BrowseActivity activity = start(BrowseActivity.class, LINK);
        WebView webView = activity.findViewById(R.id.webView);
        ResultScreens.checkBack(activity, webView, "gInterstitialAd");
    }
}
