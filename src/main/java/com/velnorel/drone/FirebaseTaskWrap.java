package com.velnorel.drone;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * A task whose result can be given up: after {@link #cancel()} or a {@link #timeOut} that ran
 * out, its listeners are no longer called.
 */
public class FirebaseTaskWrap<T> {

    public interface OnTimeOutCallback {
        void onTimeOut();
    }

    private final Task<T> task;
    /**
     * Set once and never cleared, so a dropped wrap stays dropped for every listener.
     */
    private boolean dropped;

    public FirebaseTaskWrap(Task<T> task) {
        this.task = task;
    }

    public FirebaseTaskWrap<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        task.addOnCompleteListener(unlessDropped(listener));
        return this;
    }

    public FirebaseTaskWrap<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        task.addOnCompleteListener(activity, unlessDropped(listener));
        return this;
    }

    private OnCompleteListener<T> unlessDropped(final OnCompleteListener<T> listener) {
        return new OnCompleteListener<T>() {
            @Override
            public void onComplete(@NonNull Task<T> completed) {
                // Checked when the result arrives, not when the listener was added, so a later
                // cancel still drops it.
                if (!dropped) {
                    listener.onComplete(completed);
                }
            }
        };
    }

    /**
     * Gives the task that many seconds; without a result by then the callback, if any, is called
     * and a later result is dropped.
     */
    public void timeOut(int seconds, final OnTimeOutCallback callback) {
        // The delay is computed as a long: 30 seconds gives 30000 ms without int overflow.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // A result that came in time wins, and the callback then never runs.
                if (dropped || task.isComplete()) {
                    return;
                }
                dropped = true;
                if (callback != null) {
                    callback.onTimeOut();
                }
            }
        }, seconds * 1000L);
    }

    /** Drops the result and the timeout. */
    public void cancel() {
        // A pending timeout still fires but returns at once.
        dropped = true;
    }
}
