/*
 * Sends a POST body to a URL on a new thread and hands the answer text, or the failure, to a
 * listener on the main thread. doPost does the threading and post does the blocking HTTP exchange.
 * Each call starts its own thread and Handler, and the singleton holds no other state.
 */
package com.fl.saas.common.rest;

import android.os.Handler;
import android.os.Looper;

import com.fl.saas.config.http.HttpCallbackStringListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * posts on a background thread and answers the listener on the main looper
 */
public class AdHttpUtils {

    private static final AdHttpUtils sInstance = new AdHttpUtils();

    public static AdHttpUtils getInstance() {
        return sInstance;
    }

    /**
     * Any exception in post reaches onError, including a non-200 status or a null body failing in
     * getBytes. The listener must not be null, or the posted Runnable throws on the main thread.
     */
    public void doPost(final String url, final String body, final HttpCallbackStringListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String data = post(url, body);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(data);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        // Only 200 counts as success: a 204 or 404, for example, becomes IOException("HTTP 404")
        // and so reaches onError.
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + code);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1, in 4096-byte chunks, so an answer of any length is
            // collected whole before it is decoded as UTF-8.
            for (int n; (n = in.read(buffer)) != -1; ) {
                data.write(buffer, 0, n);
            }
            return data.toString("UTF-8");
        }
    }
}
