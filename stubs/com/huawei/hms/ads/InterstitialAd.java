// Stand-in for Huawei Ads, which no registry here serves: no ad network is reached.
// An interstitial with its ad id set and loadAd called is loaded until it is shown.
package com.huawei.hms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void loadAd(AdParam param) {
        // Loads at once and synchronously, unlike HMS's network load.
        loaded = adId != null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}
