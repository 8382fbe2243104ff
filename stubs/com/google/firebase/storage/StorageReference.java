// Stand-in for Firebase Storage, which no registry here serves: objects are kept under the app's
// files dir, in a folder named after the FirebaseApp's storage bucket.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public final class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /**
     * Copies the file's bytes into this reference's object on a background thread.
     */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(storage.getContext().getContentResolver(), uri, storage.getObjectFile(path));
    }

    /**
     * The object's URL in Firebase's form; fails when nothing was uploaded here.
     */
    public Task<Uri> getDownloadUrl() {
        File file = storage.getObjectFile(path);
        if (!file.isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        // Unlike Firebase's download URLs, this one carries no alt=media or access-token query.
        return Tasks.forResult(Uri.parse("https://firebasestorage.googleapis.com/v0/b/" + storage.getBucket()
                + "/o/" + Uri.encode(path)));
    }
}
