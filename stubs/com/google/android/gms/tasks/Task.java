/* Stand-in for Play services' Task API (not served here): a task that is already complete, with its result or error. */
package com.google.android.gms.tasks;

public class Task<T> {
    private final boolean successful;
    private T result;
    private Exception error;

    public Task(boolean successful) {
        this.successful = successful;
    }

    Task(T result, Exception error) {
        this(error == null);
        this.result = result;
        this.error = error;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forError(Exception error) {
        return new Task<>(null, error);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (successful) {
            listener.onSuccess(result);
        }
        return this;
    }

    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (error != null) {
            if (type.isInstance(error)) {
                throw type.cast(error);
            }
            throw new IllegalStateException(error);
        }
        return result;
    }
}
