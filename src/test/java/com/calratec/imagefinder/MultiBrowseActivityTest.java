/*
 * Tests MultiBrowseActivity, which shows the search results in a ViewPager with one tab per
 * engine. The engine setting picks the selected tab, each tab's WebView loads its own engine's
 * search for the link, and the menu, image actions and back handling go through ResultScreens on
 * whichever page is shown. currentPage finds that page as the resumed fragment whose view sits
 * directly in the pager.
 */
package com.calratec.imagefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MultiBrowseActivityTest extends AppTest {
    private static final String LINK = BrowseActivityTest.LINK;

    private static WebView currentPage(MultiBrowseActivity activity) {
        ViewPager pager = activity.findViewById(R.id.container);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The pager holds more than one page fragment; the shown one is taken as the resumed
            // fragment attached to the pager.
            if (fragment.isResumed() && fragment.getView() != null && fragment.getView().getParent() == pager) {
                return fragment.getView().findViewById(R.id.webView);
            }
        }
        // Fails the test if no fragment matches.
        throw new AssertionError("no page shown");
    }

    @Test
    public void tabsShowEachEnginesSearchAndSelectTheChosenOne() {
        // "2" is Yandex, which must be the selected tab at position 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("search_engine_list", "2").commit();
        MultiBrowseActivity activity = start(MultiBrowseActivity.class, LINK);

        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Three tabs although the setting has four values: TinEye gets no tab.
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        assertEquals(1, tabs.getSelectedTabPosition());
        Set<String> loaded = new HashSet<>();
        // A set, so the order in which the fragments were made doesn't matter; three distinct URLs
        // must be loaded.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            loaded.add(shadowOf((WebView) fragment.getView().findViewById(R.id.webView)).getLastLoadedUrl());
        }
        Set<String> expected = new HashSet<>();
        // safe_search_list is unset here, so Google's URL ends in "&safe=off".
        expected.add(app.getString(R.string.google_search_url) + Uri.encode(Uri.encode(LINK))
                + "&hl=" + Locale.getDefault().getLanguage() + "&safe=off");
        expected.add(app.getString(R.string.yandex_search_url) + Uri.encode(LINK));
        expected.add(app.getString(R.string.bing_search_url) + Uri.encode(LINK));
        assertEquals(expected, loaded);
        // The pager's shown page is also Yandex, so the selected tab and the visible page agree.
        assertEquals(app.getString(R.string.yandex_search_url) + Uri.encode(LINK), currentPage(activity).getUrl());
    }

    @Test
    public void menuSharesCopiesAndOpensTheShownPage() {
        MultiBrowseActivity activity = start(MultiBrowseActivity.class, LINK);
        ResultScreens.checkPageMenu(activity, currentPage(activity));
    }

    @Test
    public void imageInThePageIsCopiedSavedAndShared() throws Exception {
        MultiBrowseActivity activity = start(MultiBrowseActivity.class, LINK);
        ResultScreens.checkImageActions(activity, currentPage(activity));
        ResultScreens.checkDownloadedShare(activity, currentPage(activity));
    }

    @Test
    public void backWalksTheShownPagesHistoryThenShowsTheInterstitialAndCloses() {
        installPackage("com.google.android.gms");
        MultiBrowseActivity activity = start(MultiBrowseActivity.class, LINK);
        WebView webView = currentPage(activity);
        // The interstitial's field name differs from BrowseActivity's.
        ResultScreens.checkBack(activity, webView, "googleInterstitialAd");
    }
}
