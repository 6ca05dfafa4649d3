package fr.evvizo.android.vvm.callback;

/**
 * An interface used to unpack success and failure results from
 * attempted asynchronous operations.
 *
 */
public interface ResultCallback<T> {

    /**
     * Signals error in async operation
     */
    void onFailure(Exception t);

    /**
     * Signals success for async operation
     */
    void onSuccess(T result);
}
