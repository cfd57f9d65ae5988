/*
 * Stand-in for the Volley extension library's transfer callback (com.android.volley.ext.HttpCallback),
 * which no registry serves: the calls that the stand-in HttpTools makes.
 */
package com.android.volley.ext;

/** What HttpTools tells about one transfer, in this order: start, loading..., result or error, finish. */
public interface HttpCallback {
    void onStart();

    void onResult(String result);

    void onFinish();

    void onError(Exception e);

    void onCancelled();

    void onLoading(long total, long current);
}
