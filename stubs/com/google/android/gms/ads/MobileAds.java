// Stand-in for Google Mobile Ads, which no registry here serves: no ad network is reached.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    /**
     * Empty body; the real call initializes the SDK.
     */
    public static void initialize(Context context) {
    }
}
