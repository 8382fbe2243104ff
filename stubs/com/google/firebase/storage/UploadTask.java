// Stand-in for Firebase Storage, which no registry here serves: objects are kept under the app's
// files dir, in a folder named after the FirebaseApp's storage bucket.
package com.google.firebase.storage;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Copies the file on its own thread; progress and the outcome reach the main thread in order.
 */
public final class UploadTask {
    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<TaskSnapshot>> progressListeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    UploadTask(ContentResolver resolver, Uri uri, File target) {
        // Unlike Firebase's UploadTask, this one offers no pause, resume or cancel: the copy
        // starts on a new thread as soon as the task is built and runs to the end.
        new Thread(() -> copy(resolver, uri, target)).start();
    }

    public UploadTask addOnProgressListener(OnProgressListener<TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    public <R> Task<R> continueWithTask(Continuation<TaskSnapshot, Task<R>> continuation) {
        return source.getTask().continueWithTask(continuation);
    }

    private void copy(ContentResolver resolver, Uri uri, File target) {
        try {
            ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r");
            if (descriptor == null) {
                throw new FileNotFoundException("Cannot open " + uri);
            }
            long total = descriptor.getStatSize();
            long transferred = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    transferred += count;
                    TaskSnapshot snapshot = new TaskSnapshot(transferred, total);
                    mainHandler.post(() -> {
                        for (OnProgressListener<TaskSnapshot> listener : progressListeners) {
                            listener.onProgress(snapshot);
                        }
                    });
                }
            }
            TaskSnapshot result = new TaskSnapshot(transferred, total);
            mainHandler.post(() -> source.setResult(result));
        } catch (Exception e) {
            mainHandler.post(() -> source.setException(e));
        }
    }

    /**
     * Carries only the two byte counts, while Firebase's snapshot also exposes the task, storage,
     * metadata and session Uri.
     */
    public final class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
