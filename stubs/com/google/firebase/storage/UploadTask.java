package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Storage's UploadTask: a finished upload whose listeners run on the main
 * looper; each add returns the same UploadTask so that callers can chain them.
 */
public class UploadTask {
    /**
     * Unlike Firebase's UploadTask, this is not a Task itself.
     */
    private final Task<TaskSnapshot> task;

    /** A successful upload when failure is null. */
    UploadTask(Exception failure) {
        task = failure == null ? Tasks.forResult(new TaskSnapshot()) : Tasks.forException(failure);
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    /** The state of a finished upload; the callers read nothing from it. */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
