/*
 * Checks whether a mobile-services package is installed on the device, through the static
 * companion instance, since Helper's constructor is private.
 */
package com.calratec.imagefinder.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells which mobile services, and so which ad network, this device has.
 */
public final class NetworkUtils
{
    public static final Helper companion;

    static {
        companion = new Helper();
    }

    public static final class Helper
    {
        private Helper() {}

        // Google Play services
        public final boolean isGmsAvailable(final Context context) {
            return isInstalled(context, "com.google.android.gms");
        }

        // Huawei Mobile Services
        public final boolean isHmsAvailable(final Context context) {
            return isInstalled(context, "com.huawei.hwid");
        }

        private boolean isInstalled(final Context context, final String packageName) {
            try {
                // A missing package throws NameNotFoundException, which becomes false; flags 0
                // asks for no extra package details.
                context.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            }
            catch (PackageManager.NameNotFoundException ex) {
                return false;
            }
        }
    }
}
