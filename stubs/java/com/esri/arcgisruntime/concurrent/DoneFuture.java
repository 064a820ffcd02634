// Stand-in for Esri's ArcGIS Runtime SDK for Android (100.x), written from the app's calls.
package com.esri.arcgisruntime.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A future whose result is already known. Done listeners run on the main thread, as the SDK runs
 * them on Android.
 */
public class DoneFuture<V> implements ListenableFuture<V> {

    private final V mResult;
    private final List<Runnable> mDoneListeners = new ArrayList<>();

    public DoneFuture(V result) {
        mResult = result;
    }

    @Override
    public void addDoneListener(final Runnable listener) {
        mDoneListeners.add(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mDoneListeners.contains(listener)) {
                    listener.run();
                }
            }
        });
    }

    @Override
    public boolean removeDoneListener(Runnable listener) {
        return mDoneListeners.remove(listener);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public V get() {
        return mResult;
    }

    @Override
    public V get(long timeout, TimeUnit unit) {
        return mResult;
    }
}
