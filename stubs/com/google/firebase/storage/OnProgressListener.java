// Stand-in for Firebase Storage, which no registry here serves: objects are kept under the app's
// files dir, in a folder named after the FirebaseApp's storage bucket.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
