/*
 * Shows the app's settings screen. onCreate inflates the activity layout and puts a new
 * PreferencesFragment into preferences_container, and the fragment builds its entries from the
 * preferences XML resource.
 */
package com.calratec.imagefinder;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

import java.util.HashMap;

public final class PreferencesActivity extends androidx.appcompat.app.AppCompatActivity {
    public static final class PreferencesFragment extends PreferenceFragmentCompat {
        private HashMap viewCache;

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            // A null rootKey builds the root screen. A non-null key roots the screen at the
            // preference with that key.
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
        public void clearFindViewByIdCache() {
            if (viewCache != null) {
                viewCache.clear();
            }
        }
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            clearFindViewByIdCache();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        // replace swaps out any fragment already in the container, including one restored after
        // recreation, for a fresh one.
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        beginTransaction.replace(R.id.preferences_container, new PreferencesFragment());
        beginTransaction.commit();
    }
}
