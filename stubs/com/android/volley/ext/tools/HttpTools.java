/*
 * Stand-in for the Volley extension library's downloader (com.android.volley.ext.tools.HttpTools), which
 * no registry serves: a plain HttpURLConnection download with progress and resume, for AutoUpdatePlugin.
 */
package com.android.volley.ext.tools;

import android.content.Context;

import com.android.volley.ext.HttpCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** A plain HTTP downloader; it runs on the calling thread. */
public class HttpTools {

    public HttpTools(Context context) {
    }

    /**
     * Saves url to target, telling progress (total is -1 when the server gives no length) and, on
     * success, the saved path. With isResume a partly saved target is continued with a range request.
     */
    public void download(String url, String target, boolean isResume, HttpCallback callback) {
        callback.onStart();
        File file = new File(target);
        try {
            long have = isResume && file.exists() ? file.length() : 0;
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (have > 0) {
                    conn.setRequestProperty("Range", "bytes=" + have + "-");
                }
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                if (code == HttpURLConnection.HTTP_OK) {
                    have = 0;
                }
                long length = conn.getContentLengthLong();
                long total = length < 0 ? -1 : have + length;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, have > 0)) {
                    byte[] buffer = new byte[8192];
                    long current = have;
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        current += n;
                        callback.onLoading(total, current);
                    }
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            callback.onError(e);
            callback.onFinish();
            return;
        }
        callback.onResult(file.getAbsolutePath());
        callback.onFinish();
    }
}
