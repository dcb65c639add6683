/*
 * Stand-in for Play services Tasks, which no registry here serves: the result of work done on
 * another thread, handed to its listeners on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class Task<TResult> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final ArrayList<OnFailureListener> failureListeners = new ArrayList<>();

    // Listeners are added on the main thread right after the work starts; the result is handed
    // to them in a later turn of the main looper.
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        successListeners.add(listener);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        return this;
    }

    /**
     * A listener added after this posted run has executed is never called, unlike Play services,
     * which still calls it.
     */
    public void setResult(final TResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnSuccessListener<? super TResult> listener : successListeners) {
                    listener.onSuccess(result);
                }
            }
        });
    }

    public void setException(final Exception exception) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnFailureListener listener : failureListeners) {
                    listener.onFailure(exception);
                }
            }
        });
    }
}
