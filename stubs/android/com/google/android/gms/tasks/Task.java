/** Stand-in for the Play services Task (Firebase's AARs are on no Maven class path here): only the members this app calls. A listener runs after the caller returns, posted to the main Looper. */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public abstract class Task<T> {
    public abstract boolean isSuccessful();

    public abstract T getResult();

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
