package com.calratec.imagefinder;

import android.os.Bundle;

import androidx.fragment.app.r;
import androidx.preference.g_2;

import java.util.HashMap;

public final class PreferencesActivity extends androidx.appcompat.app.c {
    public static final class PreferencesFragment extends g_2 {
        private HashMap viewCache;

        @Override
        public void L1(Bundle bundle, String rootKey) {
            T1(R.xml.preferences, rootKey);
        }
        /**
         * Clears the view cache only if it was ever created; it stays null until something fills
         * it.
         */
        public void _$_clearFindViewByIdCache() {
            HashMap hashMap = this.viewCache;
            if (hashMap != null) {
                hashMap.clear();
            }
        }
        @Override
        public void r0() {
            super.r0();
            // Clears the cached views when the fragment's view is torn down so no stale references
            // survive.
            _$_clearFindViewByIdCache();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        r beginTransaction = z().i();
        // Adds a new fragment on every onCreate, including after recreation.
        beginTransaction.q(R.id.preferences_container, new PreferencesFragment());
        beginTransaction.i();
    }
}
