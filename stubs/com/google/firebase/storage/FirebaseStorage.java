// Stand-in for Firebase Storage, which no registry here serves: objects are kept under the app's
// files dir, in a folder named after the FirebaseApp's storage bucket.
package com.google.firebase.storage;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.io.File;

public final class FirebaseStorage {
    private final FirebaseApp app;

    private FirebaseStorage(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage(FirebaseApp.getInstance());
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    String getBucket() {
        return app.getOptions().getStorageBucket();
    }

    File getObjectFile(String path) {
        return new File(new File(app.getApplicationContext().getFilesDir(), getBucket()), path);
    }

    Context getContext() {
        return app.getApplicationContext();
    }
}
