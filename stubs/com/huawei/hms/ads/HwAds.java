// Stand-in for Huawei Ads, which no registry here serves: no ad network is reached.
package com.huawei.hms.ads;

import android.content.Context;

public final class HwAds {
    private HwAds() {
    }

    /**
     * Does nothing here, unlike HMS, which starts its SDK.
     */
    public static void init(Context context) {
    }
}
