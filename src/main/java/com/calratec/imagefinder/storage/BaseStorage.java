/*
 * Holds what every upload backend shares: the context, a display name, the result callback, the
 * upload key and URL, and an analytics tracker. Subclass constructors run this constructor first
 * and then fill in their name and upload settings. They override upload or uploadFile, report
 * through the callback, and log the outcome with completeNotification or resetNotification. The
 * nested factory maps the "process_list" preference to a backend and the "search_engine_list"
 * preference to a search engine.
 */
package com.calratec.imagefinder.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.calratec.imagefinder.resolver.BingSearchEngine;
import com.calratec.imagefinder.resolver.GoogleSearchEngine;
import com.calratec.imagefinder.resolver.SearchEngine;
import com.calratec.imagefinder.resolver.TinEyeSearchEngine;
import com.calratec.imagefinder.resolver.YandexSearchEngine;
import com.calratec.imagefinder.utils.AnalyticsTracker;

import java.io.File;
import java.util.Objects;

public abstract class BaseStorage {
    public static final StorageFactory Factory = new StorageFactory();

    private Context context;
    private String name;
    private StorageCallback callback;
    private String uploadKey;
    private String uploadUrl;
    private AnalyticsTracker notifier;
    private SharedPreferences preferences;

    public BaseStorage(Context context) {
        this.context = context;
        // Placeholder display name, kept until a subclass calls setName. It also prefixes the
        // per-backend analytics events.
        this.name = "Generic BaseStorage";

        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.preferences.getBoolean("multi_engines", true);

        Factory.createSearchEngine(this.context, this.preferences);

        // The context passed in must implement StorageCallback; otherwise this cast throws
        // ClassCastException and no storage is built. All upload results reach the caller through
        // this callback.
        callback = (StorageCallback) this.context;
        this.notifier = new AnalyticsTracker(this.context);
    }

    protected final Context getContext() {
        return context;
    }

    public final String getName() {
        return name;
    }

    protected final StorageCallback getCallback() {
        return callback;
    }

    protected final String getUploadKey() {
        return uploadKey;
    }

    protected final String getUploadUrl() {
        return uploadUrl;
    }

    public void upload(Uri uri) {
    }

    public void uploadFile(File file) {
    }

    /**
     * Logs one upload failure twice: once under the generic uploading-status action, and once with
     * this storage's name and a space prefixed to it.
     */
    public final void resetNotification() {
        notifier.logFailure(AnalyticsTracker.AnalyticsAction.uploadingStatus);
        notifier.logFailure(this.name + " " + AnalyticsTracker.AnalyticsAction.uploadingStatus);
    }

    /**
     * Logs success the same two ways as resetNotification: one generic event and one prefixed with
     * the storage's name.
     */
    public final void completeNotification() {
        notifier.logSuccess(AnalyticsTracker.AnalyticsAction.uploadingStatus);
        notifier.logSuccess(this.name + " " + AnalyticsTracker.AnalyticsAction.uploadingStatus);
    }

    public final void setName(String name) {
        this.name = name;
    }

    protected final void setEngine(SearchEngine engine) {
    }

    public final void setProgressEnabled(boolean enabled) {
    }

    protected final void setUploadKey(String uploadKey) {
        this.uploadKey = uploadKey;
    }

    protected final void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public static final class StorageFactory {

        private StorageFactory() {
        }

        public final BaseStorage create(Context context, SharedPreferences sharedPrefs) {
            // Reads the stored backend index as text and parses it. A missing key yields 0, and a
            // non-numeric stored value throws NumberFormatException.
            int remoteStorage = Integer.parseInt(Objects.requireNonNull(sharedPrefs.getString("process_list", "0")));

            // An index that isSupported rejects is replaced by the next one in the cycle and
            // written back, so later calls read the replacement. apply saves asynchronously.
            if (!isSupported(remoteStorage)) {
                remoteStorage = nextProcess(remoteStorage);

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("process_list", String.valueOf(remoteStorage));
                editor.apply();
            }

            // Only index 1 selects GoogleStorage; 0, 2 and any other number give FirebaseStorage.
            // Example: "1" → GoogleStorage, "2" → FirebaseStorage.
            switch (remoteStorage) {
                case 1:
                    return new GoogleStorage(context);
                default:
                    return new FirebaseStorage(context);
            }
        }

        /**
         * Returns the index after currentProcess in the cycle 0, 1, 2, wrapping from 2 back to 0
         * and recursing past indexes isSupported rejects. Example: 0 gives 1, 1 gives 2, 2 gives
         * 0. Values outside the cycle just add one, so 5 gives 6.
         */
        public final int nextProcess(int currentProcess) {
            int nextProcess;

            if (currentProcess == 2)
                nextProcess = 0;
            else
                nextProcess = currentProcess + 1;

            if (!isSupported(nextProcess))
                nextProcess = nextProcess(nextProcess);

            return nextProcess;
        }

        // Every process is currently supported.
        private boolean isSupported(int process) {
            return true;
        }

        /**
         * Same mapping as SearchEngine.Factory.
         */
        public final SearchEngine createSearchEngine(Context context, SharedPreferences prefs) {
            // Each branch passes the context through requireNonNull, so a null context throws
            // NullPointerException instead of building an engine.
            String engine = prefs.getString("search_engine_list", "0");
            if (engine != null) {
                switch (engine) {
                    case "0":
                        return new GoogleSearchEngine(Objects.requireNonNull(context));
                    case "1":
                        return new TinEyeSearchEngine(Objects.requireNonNull(context));
                    case "2":
                        return new YandexSearchEngine(Objects.requireNonNull(context));
                    case "3":
                        return new BingSearchEngine(Objects.requireNonNull(context));
                    default:
                        break;
                }
            }

            return new GoogleSearchEngine(Objects.requireNonNull(context));
        }
    }
}
