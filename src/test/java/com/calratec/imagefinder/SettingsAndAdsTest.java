/*
 * Drives the app under Robolectric to check that values picked on the preference screen are the
 * ones the engine and storage factories read, that ads follow the installed device services and
 * the purchase flag, and that the banner container slides up over a Snackbar and back once it
 * goes.
 */
package com.calratec.imagefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.calratec.imagefinder.resolver.BingSearchEngine;
import com.calratec.imagefinder.resolver.GoogleSearchEngine;
import com.calratec.imagefinder.resolver.SearchEngine;
import com.calratec.imagefinder.storage.BaseStorage;
import com.calratec.imagefinder.storage.GoogleStorage;
import com.google.android.material.snackbar.Snackbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class SettingsAndAdsTest extends AppTest {
    /**
     * The default SharedPreferences, the same store the preference screen writes and that
     * BaseStorage.Factory is handed below.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void settingsChosenOnTheScreenAreTheOnesTheAppReads() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Runs pending main-thread work so the preferences fragment is attached before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.preferences_container);
        ((ListPreference) screen.findPreference("search_engine_list")).setValue("3");
        ((ListPreference) screen.findPreference("safe_search_list")).setValue("1");
        ((ListPreference) screen.findPreference("process_list")).setValue("1");
        ((SwitchPreferenceCompat) screen.findPreference("multi_engines")).setChecked(false);

        // Each setValue persists into the default preferences, so the factories see it at once:
        // engine 3 gives Bing, safe search 1 gives Google's &safe=medium, and process 1 gives
        // GoogleStorage.
        assertTrue(SearchEngine.Factory.create(app) instanceof BingSearchEngine);
        assertTrue(new GoogleSearchEngine(app).buildSearchUrl("x").endsWith("&safe=medium"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(BaseStorage.Factory.create(main, preferences) instanceof GoogleStorage);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(PreferencesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Passing the activity as the storage Context makes it the upload callback, and a ready
        // link must open BrowseActivity; getNextStartedActivity pops intents in order, so this
        // sees only the intent after the settings one.
        main.onLinkReady(BrowseActivityTest.LINK);
        assertEquals(BrowseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private void assertAds(boolean google, boolean huawei) {
        BrowseActivity activity = start(BrowseActivity.class, BrowseActivityTest.LINK);
        assertEquals(google ? View.VISIBLE : View.GONE, activity.findViewById(R.id.gAdView).getVisibility());
        assertEquals(huawei ? View.VISIBLE : View.GONE, activity.findViewById(R.id.hAdView).getVisibility());
        // Reads the private interstitial fields; under the ads stubs isLoaded is true only once a
        // unit id was set and loadAd called.
        assertEquals(google, ReflectionHelpers.<com.google.android.gms.ads.InterstitialAd>getField(activity, "gInterstitialAd").isLoaded());
        assertEquals(huawei, ReflectionHelpers.<com.huawei.hms.ads.InterstitialAd>getField(activity, "hInterstitialAd").isLoaded());
    }

    @Test
    public void adsComeFromTheDevicesServicesUnlessPurchased() {
        // State builds up across the steps: no services, then the Huawei package, then the Google
        // package, where only Google ads are expected, and finally the purchase flag, which hides
        // both.
        assertAds(false, false);
        installPackage("com.huawei.hwid");
        assertAds(false, true);
        installPackage("com.google.android.gms");
        assertAds(true, false);
        // commit writes synchronously, so the next activity reads the flag.
        preferences.edit().putBoolean("PREF_SKU_PURCHASED", true).commit();
        assertAds(false, false);
    }

    @Test
    public void showingSnackbarMovesTheBannersUpUntilItGoes() {
        BrowseActivity activity = start(BrowseActivity.class, BrowseActivityTest.LINK);
        View banners = activity.findViewById(R.id.adContainer);
        CoordinatorLayout parent = (CoordinatorLayout) banners.getParent();
        CoordinatorLayout.Behavior<View> behavior = ((CoordinatorLayout.LayoutParams) banners.getLayoutParams()).getBehavior();
        assertTrue(behavior instanceof MoveUpBehavior);
        // The behavior ignores siblings such as the web view; only the Snackbar's view should move
        // the banners.
        assertFalse(behavior.layoutDependsOn(parent, banners, activity.findViewById(R.id.webView)));

        Snackbar snackbar = Snackbar.make(banners, "message", Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        // Two seconds of main-looper time let the Snackbar's show animation and layout finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View bar = snackbar.getView();
        assertTrue(behavior.layoutDependsOn(parent, banners, bar));
        assertTrue(bar.getHeight() > 0);
        // The banners end one bar height above their resting place, within half a pixel.
        assertEquals(-bar.getHeight(), banners.getTranslationY(), 0.5f);

        snackbar.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0f, banners.getTranslationY(), 0.01f);
    }
}
