/*
 * Receives an upload's percentage progress, its finished link, or an error message.
 */
package com.calratec.imagefinder.storage;

public interface StorageCallback {
    void onProgress(int progress);

    void onLinkReady(String link);

    void onError(String error);
}
