package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for Firebase Storage's StorageReference: one path in the in-memory store. Uploads and
 * deletes are done at once and return a finished task, whose listeners run on the main looper.
 * getBytes answers later, as a download does: its task is completed in a post to the main looper.
 */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String childPath) {
        StringBuilder joined = new StringBuilder(path);
        for (String part : childPath.split("/")) {
            if (part.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(part);
        }
        return new StorageReference(storage, joined.toString());
    }

    public UploadTask putBytes(byte[] bytes) {
        synchronized (storage) {
            storage.files.put(path, bytes.clone());
        }
        return new UploadTask(null);
    }

    /** Reads a file:// Uri; a missing file fails the upload. */
    public UploadTask putFile(Uri uri) {
        try {
            // Only the Uri's path is read as a file, whereas Firebase also reads content Uris.
            return putBytes(Files.readAllBytes(new File(uri.getPath()).toPath()));
        } catch (IOException e) {
            return new UploadTask(e);
        }
    }

    /** Fails when nothing is stored at this path or it is larger than maxBytes. */
    public Task<byte[]> getBytes(long maxBytes) {
        TaskCompletionSource<byte[]> download = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            byte[] bytes;
            synchronized (storage) {
                bytes = storage.files.get(path);
            }
            // Firebase fails with StorageException here and in delete, not plain IOExceptions.
            if (bytes == null) download.setException(new FileNotFoundException("Object does not exist at " + path));
            else if (bytes.length > maxBytes) download.setException(new IOException(path + " is larger than " + maxBytes + " bytes"));
            else download.setResult(bytes.clone());
        });
        return download.getTask();
    }

    /** Fails when nothing is stored at this path. */
    public Task<Void> delete() {
        synchronized (storage) {
            if (storage.files.remove(path) != null) return Tasks.forResult(null);
        }
        return Tasks.forException(new FileNotFoundException("Object does not exist at " + path));
    }
}
