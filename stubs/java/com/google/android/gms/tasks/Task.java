// Stand-in for Google Play services' Task, which can't be had here: a task that is complete when
// it is made, with only the members that the app calls.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) { this.result = result; }

    /** The task is already complete, so the listener is called at once. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    /** The stand-in's tasks never fail. */
    public boolean isSuccessful() { return true; }

    public T getResult() { return result; }
}
