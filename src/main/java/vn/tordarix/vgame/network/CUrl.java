package vn.tordarix.vgame.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import vn.tordarix.vgame.logcat.CLog;

/**
 * HTTP calls of the API. The request runs on a worker thread and the callback on the main
 * thread, with the answer decoded into the given class (String gives the raw body), or null when
 * there is no answer or it can't be read.
 */
public class CUrl {
    private static final String TAG = CUrl.class.getSimpleName();
    private static final int TIMEOUT = 15000;
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface CUrlCallback<T> {
        void onResponse(T result);
    }

    public static <T> void get(Context context, String url, Class<T> cls, CUrlCallback<T> callback) {
        get(context, url, null, cls, callback);
    }

    public static <T> void get(Context context, String url, ArrayList<NameValuePair> headers, Class<T> cls, CUrlCallback<T> callback) {
        send(url, "GET", headers, null, null, cls, callback);
    }

    public static <T> void post(Context context, String url, String jsonBody, Class<T> cls, CUrlCallback<T> callback) {
        post(context, url, null, jsonBody, cls, callback);
    }

    public static <T> void post(Context context, String url, ArrayList<NameValuePair> headers, String jsonBody, Class<T> cls, CUrlCallback<T> callback) {
        send(url, "POST", headers, "application/json; charset=UTF-8", jsonBody, cls, callback);
    }

    /**
     * Sends the request off the main thread and hands the decoded answer to callback on the main
     * thread.
     */
    static <T> Future<?> send(final String url, final String method, final ArrayList<NameValuePair> headers,
                              final String contentType, final String body, final Class<T> cls, final CUrlCallback<T> callback) {
        return EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                final T result = JsonHelper.decode(request(url, method, headers, contentType, body), cls);
                if (!Thread.currentThread().isInterrupted()) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result);
                        }
                    });
                }
            }
        });
    }

    /**
     * The URL as Android's HTTP stack sends it: spaces, non-ASCII letters and the other characters
     * a URL can't hold percent-encoded (UTF-8); what is already encoded stays as it is.
     */
    static String encodeUrl(String url) throws IOException {
        StringBuilder encoded = new StringBuilder();
        for (byte b : url.getBytes("UTF-8")) {
            if (b > ' ' && b < 127 && "\"<>\\^`{|}".indexOf(b) < 0) {
                encoded.append((char) b);
            } else {
                encoded.append(String.format("%%%02X", b & 0xFF));
            }
        }
        return encoded.toString();
    }

    /**
     * @return the body of the answer, also for an HTTP error status, or null when the server can't
     * be reached
     */
    static String request(String url, String method, ArrayList<NameValuePair> headers, String contentType, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(method);
            if (headers != null) {
                for (NameValuePair header : headers) {
                    connection.setRequestProperty(header.getName(), header.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            CLog.e(TAG, method + " " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
