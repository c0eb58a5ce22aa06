/** Stand-in for the Play services OnCompleteListener (Firebase's AARs are on no Maven class path here): told when a Task has completed. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
