/*
 * Turns a long URL into a short one by POSTing a JSON body to a shortener service and reading the
 * id field of its JSON answer. tryShorten is the entry point. It runs the blocking shorten on an
 * AsyncTask worker thread and hands the outcome to the listener from onPostExecute, which runs on
 * the main thread. shorten turns every failure into null, and tryShorten turns that null into the
 * unshortened URL with isShortened false, so the listener always receives a usable URL. Callers
 * share one object obtained from instance().
 */
package com.evlevik.common.google;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Shortens URLs through the URL-shortener service: a POST of {"longUrl": url} answered with
 * {"id": shortUrl}.
 */
public class UrlShortener {
    private static final String TAG = UrlShortener.class.getSimpleName();

    private static UrlShortener instance;

    public interface OnUrlListener {
        /**
         * Called on the main thread with the short URL, or with the given URL when shortening failed.
         */
        void onUrl(boolean isShortened, String url);
    }

    /**
     * Creates the shared object on first use; being synchronized, two threads calling at once
     * cannot each create one.
     */
    public static synchronized UrlShortener instance() {
        if (instance == null) {
            instance = new UrlShortener();
        }
        return instance;
    }

    /**
     * Asks the service off the main thread and calls the listener back on it.
     */
    public void tryShorten(Context ctx, final String url, final OnUrlListener listener) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return shorten(url);
            }

            @Override
            protected void onPostExecute(String shortUrl) {
                listener.onUrl(shortUrl != null, shortUrl != null ? shortUrl : url);
            }
        }.execute();
    }

    /**
     * Returns null when the service can't be reached or gives no id.
     */
    private String shorten(String url) {
        try {
            // A system property can replace the service address; without it the default endpoint
            // is used.
            String serviceUrl = System.getProperty("localguide.shortener.url",
                    "https://www.googleapis.com/urlshortener/v1/url");
            HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            try {
                // The body looks like {"longUrl":"..."} in UTF-8; closing the stream in finally
                // ends the request body before the answer is read.
                out.write(new JSONObject().put("longUrl", url).toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Reading the answer is what completes the exchange; an HTTP error status makes
            // getInputStream throw, which the catch turns into null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[1024];
                int n;
                // Copies the answer in 1024-byte chunks until read returns -1 at the end of the
                // stream.
                while ((n = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // getString throws when the answer has no id, so such an answer also ends in the catch
            // and yields null.
            return new JSONObject(answer.toString("UTF-8")).getString("id");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }
}
