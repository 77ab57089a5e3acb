// Stand-in for android-networking's ANRequest and its builders: one HTTP request sent through the
// JDK's HttpURLConnection on a worker thread. JSON bodies and answers are read with org.json, and
// every listener is called on the main thread. An HTTP status of 400 or more, a failed connection or
// an answer that does not parse ends in onError with an ANError (status, body, detail).
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ANRequest {

    private static final String TAG = "AndroidNetworking";
    private static final String CONNECTION_ERROR = "connectionError";
    private static final String RESPONSE_FROM_SERVER_ERROR = "responseFromServerError";
    private static final String PARSE_ERROR = "parseError";

    /**
     * Unlike the real library's fixed-size executor, this cached pool starts a new thread whenever
     * none is idle, so requests never wait in a queue.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String method;
    private final String url;
    private final Map<String, String> headers;
    private final String body;
    private final String dirPath;
    private final String fileName;
    private DownloadProgressListener downloadProgressListener;

    private ANRequest(String method, String url, Map<String, String> headers, String body,
                      String dirPath, String fileName) {
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        request(new Answer() {
            @Override
            public Runnable read(String text) throws JSONException {
                final JSONObject response = new JSONObject(text);
                return new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(response);
                    }
                };
            }

            @Override
            public void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    public void getAsJSONArray(final JSONArrayRequestListener listener) {
        request(new Answer() {
            @Override
            public Runnable read(String text) throws JSONException {
                final JSONArray response = new JSONArray(text);
                return new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(response);
                    }
                };
            }

            @Override
            public void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        this.downloadProgressListener = listener;
        return this;
    }

    /**
     * Writes the answer to dirPath/fileName, reporting progress after each block.
     */
    public void startDownload(final DownloadListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download();
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadComplete();
                        }
                    });
                } catch (final ANError error) {
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                }
            }
        });
    }

    /**
     * How one kind of listener reads the answer's text and hears of a failure.
     */
    private interface Answer {
        Runnable read(String text) throws JSONException;

        void onError(ANError error);
    }

    private void request(final Answer answer) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ANError error;
                try {
                    deliver(answer.read(send()));
                    return;
                } catch (ANError e) {
                    error = e;
                } catch (JSONException e) {
                    error = failure(e, 0, null, PARSE_ERROR);
                }
                final ANError failed = error;
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        answer.onError(failed);
                    }
                });
            }
        });
    }

    private HttpURLConnection open() throws IOException {
        // No connect or read timeout is set, so the JDK default of none applies and a server that
        // never answers holds this worker thread; the real library's default OkHttp client times
        // out.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (body != null) {
            connection.setDoOutput(true);
            if (!headers.containsKey("Content-Type")) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            }
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        }
        return connection;
    }

    /**
     * Returns the answer's text, or throws the ANError for a failed connection or status >= 400.
     */
    private String send() throws ANError {
        HttpURLConnection connection = null;
        try {
            connection = open();
            int code = connection.getResponseCode();
            log(code);
            if (code >= 400) {
                String errorBody = read(connection.getErrorStream());
                throw failure(null, code, errorBody, RESPONSE_FROM_SERVER_ERROR);
            }
            return read(connection.getInputStream());
        } catch (IOException e) {
            throw failure(e, 0, null, CONNECTION_ERROR);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void download() throws ANError {
        HttpURLConnection connection = null;
        try {
            connection = open();
            int code = connection.getResponseCode();
            log(code);
            if (code >= 400) {
                String errorBody = read(connection.getErrorStream());
                throw failure(null, code, errorBody, RESPONSE_FROM_SERVER_ERROR);
            }
            final long total = connection.getContentLengthLong();
            File dir = new File(dirPath);
            dir.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(new File(dir, fileName));
            try {
                byte[] buffer = new byte[8192];
                long written = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                    final long done = written;
                    final DownloadProgressListener progress = downloadProgressListener;
                    if (progress != null) {
                        deliver(new Runnable() {
                            @Override
                            public void run() {
                                progress.onProgress(done, total);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            throw failure(e, 0, null, CONNECTION_ERROR);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static ANError failure(Throwable cause, int code, String errorBody, String detail) {
        ANError error = cause == null ? new ANError(detail) : new ANError(cause);
        error.setErrorCode(code);
        error.setErrorBody(errorBody);
        error.setErrorDetail(detail);
        return error;
    }

    private void log(int code) {
        if (AndroidNetworking.isLoggingEnabled()) {
            Log.d(TAG, method + " " + url + " -> " + code);
        }
    }

    private static void deliver(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static class GetRequestBuilder {
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public GetRequestBuilder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest("GET", url, headers, null, null, null);
        }
    }

    public static class PostRequestBuilder {
        private final String method;
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private String body;

        public PostRequestBuilder(String url) {
            this(url, "POST");
        }

        PostRequestBuilder(String url, String method) {
            this.url = url;
            this.method = method;
        }

        public PostRequestBuilder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject jsonObject) {
            body = jsonObject == null ? null : jsonObject.toString();
            return this;
        }

        public ANRequest build() {
            return new ANRequest(method, url, headers, body, null, null);
        }
    }

    public static class PutRequestBuilder extends PostRequestBuilder {
        public PutRequestBuilder(String url) {
            super(url, "PUT");
        }
    }

    public static class DeleteRequestBuilder extends PostRequestBuilder {
        public DeleteRequestBuilder(String url) {
            super(url, "DELETE");
        }
    }

    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        /**
         * This stand-in cancels nothing by tag, so the tag is not kept.
         */
        public DownloadBuilder setTag(Object tag) {
            return this;
        }

        /**
         * Every request starts as soon as a worker thread is free, so the priority is not kept.
         */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest("GET", url, new LinkedHashMap<String, String>(), null, dirPath, fileName);
        }
    }
}
