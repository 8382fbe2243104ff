package com.calratec.imagefinder;

import d.o.b;

/**
 * Application subclass that adds nothing to its base class's startup.
 */
public final class App extends b {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
