// Stands in for com.google.firebase.storage.UploadTask (Firebase Cloud Storage). A small
// replacement written for this project: the copy is already done when StorageReference.putFile
// returns, and this task hands every Task call on to the finished task of a TaskCompletionSource,
// so listeners and continuations run on the main thread as with Firebase.
package com.google.firebase.storage;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    private final Task<TaskSnapshot> task;

    UploadTask(Task<TaskSnapshot> task) {
        this.task = task;
    }

    /** What an upload reports: the reference written and how many bytes were copied. */
    public static class TaskSnapshot {
        private final StorageReference storage;
        private final long bytes;

        TaskSnapshot(StorageReference storage, long bytes) {
            this.storage = storage;
            this.bytes = bytes;
        }

        @NonNull
        public StorageReference getStorage() {
            return storage;
        }

        public long getBytesTransferred() {
            return bytes;
        }

        public long getTotalByteCount() {
            return bytes;
        }
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(@NonNull Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Nullable
    @Override
    public Exception getException() {
        return task.getException();
    }

    @NonNull
    @Override
    public UploadTask addOnSuccessListener(@NonNull OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnSuccessListener(@NonNull Executor executor, @NonNull OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnSuccessListener(@NonNull Activity activity, @NonNull OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnFailureListener(@NonNull OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnFailureListener(@NonNull Executor executor, @NonNull OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnFailureListener(@NonNull Activity activity, @NonNull OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnCompleteListener(@NonNull OnCompleteListener<TaskSnapshot> listener) {
        task.addOnCompleteListener(listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnCompleteListener(@NonNull Executor executor, @NonNull OnCompleteListener<TaskSnapshot> listener) {
        task.addOnCompleteListener(executor, listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnCompleteListener(@NonNull Activity activity, @NonNull OnCompleteListener<TaskSnapshot> listener) {
        task.addOnCompleteListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnCanceledListener(@NonNull OnCanceledListener listener) {
        task.addOnCanceledListener(listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnCanceledListener(@NonNull Executor executor, @NonNull OnCanceledListener listener) {
        task.addOnCanceledListener(executor, listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnCanceledListener(@NonNull Activity activity, @NonNull OnCanceledListener listener) {
        task.addOnCanceledListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public <R> Task<R> continueWith(@NonNull Continuation<TaskSnapshot, R> continuation) {
        return task.continueWith(continuation);
    }

    @NonNull
    @Override
    public <R> Task<R> continueWith(@NonNull Executor executor, @NonNull Continuation<TaskSnapshot, R> continuation) {
        return task.continueWith(executor, continuation);
    }

    @NonNull
    @Override
    public <R> Task<R> continueWithTask(@NonNull Continuation<TaskSnapshot, Task<R>> continuation) {
        return task.continueWithTask(continuation);
    }

    @NonNull
    @Override
    public <R> Task<R> continueWithTask(@NonNull Executor executor, @NonNull Continuation<TaskSnapshot, Task<R>> continuation) {
        return task.continueWithTask(executor, continuation);
    }

    @NonNull
    @Override
    public <R> Task<R> onSuccessTask(@NonNull SuccessContinuation<TaskSnapshot, R> continuation) {
        return task.onSuccessTask(continuation);
    }

    @NonNull
    @Override
    public <R> Task<R> onSuccessTask(@NonNull Executor executor, @NonNull SuccessContinuation<TaskSnapshot, R> continuation) {
        return task.onSuccessTask(executor, continuation);
    }
}
