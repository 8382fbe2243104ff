// Stand-in for Huawei Ads, which no registry here serves: no ad network is reached.
// A banner's loadAd posts onAdLoaded to its listener on the main thread.
package com.huawei.hms.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;

public final class BannerView extends FrameLayout {
    private AdListener adListener;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdParam param) {
        post(() -> {
            if (adListener != null) {
                // Every load succeeds here, so onAdFailed is never called, unlike HMS.
                adListener.onAdLoaded();
            }
        });
    }
}
