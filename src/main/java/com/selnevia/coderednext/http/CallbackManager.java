/*
 * Adapts Retrofit 1's Callback interface to two abstract hooks, onSuccess and onFailure, that
 * callers implement. Because CancelableCallback is an inner class, creating one needs an instance
 * of the outer class. No cancellation state is kept here.
 */
package com.selnevia.coderednext.http;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Creates the Retrofit 1 callbacks of the login (new CallbackManager().new CancelableCallback).
 */
public class CallbackManager {

    /**
     * Forwards Retrofit 1's success and failure to onSuccess and onFailure.
     */
    public abstract class CancelableCallback<T> implements Callback<T> {

        @Override
        public void success(T t, Response response) {
            onSuccess(t, response);
        }

        @Override
        public void failure(RetrofitError error) {
            onFailure(error);
        }

        public abstract void onSuccess(T t, Response response);

        protected abstract void onFailure(RetrofitError error);
    }
}
