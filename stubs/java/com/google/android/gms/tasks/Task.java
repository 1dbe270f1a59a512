/* Stand-in for Google Play services (location, tasks), which needs the Play services app: only the members this app calls. */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * A finished piece of work whose listeners are called later on the main looper, never inside the
 * call that adds them, after ANSWER_DELAY_MS as Play services takes a moment to answer.
 */
public final class Task<T> {
    public static final long ANSWER_DELAY_MS = 1000;

    private final T result;
    private final Exception exception;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (exception == null) {
            mainThread.postDelayed(() -> listener.onSuccess(result), ANSWER_DELAY_MS);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            mainThread.postDelayed(() -> listener.onFailure(exception), ANSWER_DELAY_MS);
        }
        return this;
    }
}
