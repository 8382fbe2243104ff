// Stand-in for Huawei Ads, which no registry here serves: no ad network is reached.
package com.huawei.hms.ads;

public class AdListener {
    public void onAdFailed(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
