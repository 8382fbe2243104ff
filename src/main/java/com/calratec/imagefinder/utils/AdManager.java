/*
 * Loads and shows ads through Google Mobile Ads when Google Play services is available, and
 * otherwise through Huawei Ads when HMS is available; with neither, nothing happens. The single
 * AdController in companion keeps no state, so callers pass the activity or context and own the ad
 * objects. Banners are found by view id, requested, and revealed only once they load.
 * Interstitials must go through loadInterstitial before showInterstitial, which shows an ad only
 * if it has finished loading. Both load methods skip all work when isAdFree is true.
 */
package com.calratec.imagefinder.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.calratec.imagefinder.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.HwAds;
import com.huawei.hms.ads.InterstitialAd;
import com.huawei.hms.ads.banner.BannerView;

public final class AdManager
{
    /**
     * The one shared controller; neither class holds any other state.
     */
    public static final AdController companion;
    
    static {
        companion = new AdController();
    }
    
    public static final class AdController
    {
        private AdController() {}

        /**
         * Google Play services is checked first, so on a device with both services only the Google
         * banner in R.id.gAdView is used. The Huawei banner in R.id.hAdView is used only when GMS
         * is absent and HMS is present.
         */
        public final void loadBanner(final Activity activity, final boolean isAdFree) {
            if (!isAdFree) {
                if (NetworkUtils.companion.isGmsAvailable(activity)) {
                    // The SDK is initialized on every call, just before the request is built.
                    MobileAds.initialize(activity);
                    final AdRequest adRequest = new AdRequest.Builder().build();
                    final AdView adView = activity.findViewById(R.id.gAdView);
                    adView.loadAd(adRequest);
                    adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdFailedToLoad(final LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            // Failures are only logged, so the banner keeps the visibility it had.
                            Log.d("Ads", "Google onAdFailedToLoad error code: " + loadAdError);
                        }
                        
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            // The banner is made visible only from this callback, never when the
                            // request is sent.
                            adView.setVisibility(View.VISIBLE);
                        }
                    });
                }
                else if (NetworkUtils.companion.isHmsAvailable(activity)) {
                    HwAds.init(activity);
                    final AdParam adParam = new AdParam.Builder().build();
                    final BannerView bannerView = activity.findViewById(R.id.hAdView);
                    bannerView.loadAd(adParam);
                    bannerView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailed(final int errorCode) {
                            super.onAdFailed(errorCode);
                            Log.d("Ads", "Huawei onAdFailed error code: " + errorCode);
                        }
                        
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            // Mirrors the Google branch: the Huawei banner appears only after a
                            // successful load.
                            bannerView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
        
        /**
         * Only the object for the detected service is touched, so the other one is left as is. The
         * ad unit id comes from string resources and is set before loadAd starts the request.
         */
        public final void loadInterstitial(final Context context, final boolean isAdFree, final com.google.android.gms.ads.InterstitialAd gInterstitialAd, final InterstitialAd hInterstitialAd) {
            if (!isAdFree) {
                if (NetworkUtils.companion.isGmsAvailable(context)) {
                    MobileAds.initialize(context);
                    final AdRequest adRequest = new AdRequest.Builder().build();
                    gInterstitialAd.setAdUnitId(context.getString(R.string.google_interstitial_ad_unit_id));
                    gInterstitialAd.loadAd(adRequest);
                }
                else if (NetworkUtils.companion.isHmsAvailable(context)) {
                    HwAds.init(context);
                    final AdParam adParam = new AdParam.Builder().build();
                    hInterstitialAd.setAdId(context.getString(R.string.huawei_interstitial_ad_unit_id));
                    hInterstitialAd.loadAd(adParam);
                }
            }
        }
        
        /**
         * There is no isAdFree check here; showing depends only on isLoaded, so a call made before
         * loading or while loading shows nothing. The service checks run in the same order as in
         * loadInterstitial, so show uses the same object that was loaded.
         */
        public final void showInterstitial(final Context context, final com.google.android.gms.ads.InterstitialAd gInterstitialAd, final InterstitialAd hInterstitialAd) {
            if (NetworkUtils.companion.isGmsAvailable(context)) {
                if (gInterstitialAd.isLoaded()) {
                    gInterstitialAd.show();
                }
            }
            else if (NetworkUtils.companion.isHmsAvailable(context) && hInterstitialAd.isLoaded()) {
                hInterstitialAd.show();
            }
        }
    }
}
