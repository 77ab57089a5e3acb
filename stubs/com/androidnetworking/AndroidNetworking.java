// Stand-in for android-networking's AndroidNetworking: the entry point that makes request builders.
// Requests go out through the JDK's HttpURLConnection on worker threads (see ANRequest).
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    private static boolean loggingEnabled = false;

    private AndroidNetworking() {
    }

    /**
     * Connections are opened per request, so there is nothing to set up here.
     */
    public static void initialize(Context context) {
    }

    /**
     * From now on each request and its HTTP status are written to the log.
     */
    public static void enableLogging() {
        // Unlike the real library, which adds an OkHttp logging interceptor, this only sets a flag
        // that ANRequest reads.
        loggingEnabled = true;
    }

    /**
     * Read by ANRequest (this stand-in's own accessor).
     */
    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.PutRequestBuilder put(String url) {
        return new ANRequest.PutRequestBuilder(url);
    }

    public static ANRequest.DeleteRequestBuilder delete(String url) {
        return new ANRequest.DeleteRequestBuilder(url);
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }
}
