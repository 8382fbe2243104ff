/*
 * Uploads an image to Firebase Cloud Storage under the signed-in user's folder and returns a
 * direct download link. The constructor looks up the current user through FirebaseRestAuth and
 * fixes one random object path. upload sends the file to that path and streams percentage progress
 * to the callback. It then requests the download URL and rebuilds it as a media link. Failures,
 * including having no signed-in user, are logged and passed to the callback's onError.
 */
package com.calratec.imagefinder.storage;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.calratec.imagefinder.auth.FirebaseRestAuth;
import com.calratec.imagefinder.auth.FirebaseRestAuthUser;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.Objects;
import java.util.UUID;

public final class FirebaseStorage extends BaseStorage {
    private StorageReference storageRef;

    public FirebaseStorage(Context context) {
        super(context);
        setName("FireStorage");

        com.google.firebase.storage.FirebaseStorage storage = com.google.firebase.storage.FirebaseStorage.getInstance();

        FirebaseRestAuth auth = FirebaseRestAuth.Companion.getInstance(FirebaseApp.getInstance());
        FirebaseRestAuthUser user = auth.getCurrentUser();

        if (user != null) {
            // The name is chosen once per instance, so every upload through the same instance
            // writes to the same object, users/<user id>/<uuid>.jpg.
            String fileName = UUID.randomUUID().toString() + ".jpg";

            this.storageRef = storage.getReference().child("users").child(user.getUserId()).child(fileName);
        }
    }

    @Override
    public void upload(Uri uri) {
        super.upload(uri);

        Log.i("IMAGESEARCH", "Uploading...");

        // With no user signed in at construction there is no reference. The error is reported only
        // if a callback exists, and nothing is uploaded either way.
        if (storageRef == null) {
            if (getCallback() != null) {
                resetNotification();
                getCallback().onError("Not Authorized!");
            }
            return;
        }

        // A null uri throws NullPointerException here, before any upload task exists.
        UploadTask uploadTask = storageRef.putFile(Objects.requireNonNull(uri));
        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Scales to 0 to 100. A total of zero throws ArithmeticException.
                int progress = (int) (100 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());

                if (getCallback() != null)
                    getCallback().onProgress(progress);
            }
        });

        // Requests the download URL only after the upload has stored the file. The listeners below
        // attach to this chained task, so a failure at either stage reaches onFailure.
        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (task.isSuccessful()) {
                    return storageRef.getDownloadUrl();
                }
                // A failed upload ends the chain with its own exception, which onFailure reports.
                throw task.getException();
            }
        }).addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri downloadUri) {
                // Keeps only the encoded path of the download URI and places it on the fixed
                // storage host, so escapes such as %2F in the object name survive. The URI's own
                // query is dropped and replaced by alt=media.
                String link = "https://firebasestorage.googleapis.com" + downloadUri.getEncodedPath() + "?alt=media";

                if (getCallback() != null) {
                    completeNotification();
                    getCallback().onLinkReady(link);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (getCallback() != null) {
                    resetNotification();
                    getCallback().onError(e.getMessage());
                }
            }
        });
    }

    @Override
    public void uploadFile(File file) {
        super.uploadFile(file);
        upload(Uri.fromFile(file));
    }

}
