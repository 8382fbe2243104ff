/*
 * A WebView whose constructor replaces the given context on API 21 and 22 with one built by
 * createConfigurationContext from an empty Configuration. On other API levels the context passes
 * through unchanged.
 */
package com.calratec.imagefinder.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public final class LollipopFixedWebView extends WebView
{
    public static final Companion companion = new Companion();
    
    public LollipopFixedWebView(final Context context, final AttributeSet attrs) {
        // The adjustment runs inside the super call because that must be the constructor's first
        // statement.
        super(LollipopFixedWebView.companion.adjustContext(context), attrs);
    }
    
    public static final class Companion
    {
        private Companion() {}

        // On API 21 and 22 the WebView gets a context built from a fresh Configuration
        @SuppressLint("NewApi")
        public final Context adjustContext(Context context) {
            // Both bounds are inclusive, so only LOLLIPOP and LOLLIPOP_MR1 match.
            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT && Build.VERSION_CODES.LOLLIPOP_MR1 >= Build.VERSION.SDK_INT) {
                context = context.createConfigurationContext(new Configuration());
            }
            return context;
        }
    }
}
