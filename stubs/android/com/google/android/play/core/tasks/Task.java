// Stand-in for Google Play's in-app review API (Play Core), which needs the Play Store app: the
// result of a review call. Each call here succeeds when it returns, so listeners run at once.
package com.google.android.play.core.tasks;

public final class Task<T> {
    private final T result;

    private Task(T result) {
        this.result = result;
    }

    public static <T> Task<T> done(T result) {
        return new Task<>(result);
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return null;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
