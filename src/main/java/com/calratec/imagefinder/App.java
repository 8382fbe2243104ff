/*
 * Application class that extends MultiDexApplication and adds nothing to its onCreate.
 */
package com.calratec.imagefinder;

import androidx.multidex.MultiDexApplication;

public final class App extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
