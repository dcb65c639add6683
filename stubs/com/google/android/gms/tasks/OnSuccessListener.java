/*
 * Stand-in for Play services Tasks' success listener, which no registry here serves.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
