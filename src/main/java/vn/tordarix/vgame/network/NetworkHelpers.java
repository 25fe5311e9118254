package vn.tordarix.vgame.network;

import android.app.Activity;
import android.content.Context;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * GET calls that also hand the callback the last good answer for the same URL, so a screen can
 * show it when the network fails.
 */
public class NetworkHelpers {
    private static final Map<String, String> CACHE = new HashMap<>();
    private static final Map<String, List<Future<?>>> PENDING = new HashMap<>();

    public interface CUrlCallback<T> {
        /**
         * @param result      the answer, null when there is none or it can't be read
         * @param resultCache the last good answer for the same URL, null when there is none
         */
        boolean onResponse(T result, T resultCache);
    }

    public static <T> void get(Context context, String url, Class<T> cls, CUrlCallback<T> callback) {
        get(context, url, null, cls, callback, null);
    }

    public static <T> void get(Context context, String url, Class<T> cls, CUrlCallback<T> callback, Activity activity) {
        get(context, url, null, cls, callback, activity);
    }

    /**
     * The request is tagged with its URL. When activity is given and has finished by the time the
     * answer comes, the callback is not called.
     */
    public static <T> void get(Context context, final String url, ArrayList<NameValuePair> headers, final Class<T> cls,
                               final CUrlCallback<T> callback, final Activity activity) {
        Future<?> future = CUrl.send(url, "GET", headers, null, null, String.class, new CUrl.CUrlCallback<String>() {
            @Override
            public void onResponse(String body) {
                T result = JsonHelper.decode(body, cls);
                T resultCache;
                synchronized (CACHE) {
                    resultCache = JsonHelper.decode(CACHE.get(url), cls);
                    if (result != null) {
                        CACHE.put(url, body);
                    }
                }
                if (activity == null || !activity.isFinishing()) {
                    callback.onResponse(result, resultCache);
                }
            }
        });
        synchronized (PENDING) {
            List<Future<?>> futures = PENDING.get(url);
            if (futures == null) {
                futures = new ArrayList<>();
                PENDING.put(url, futures);
            }
            for (Iterator<Future<?>> it = futures.iterator(); it.hasNext(); ) {
                if (it.next().isDone()) {
                    it.remove();
                }
            }
            futures.add(future);
        }
    }

    /**
     * Cancels the requests sent under tag that have not answered yet; their callbacks are not
     * called.
     */
    public static void cancelRequestByTag(String tag) {
        synchronized (PENDING) {
            List<Future<?>> futures = PENDING.remove(tag);
            if (futures != null) {
                for (Future<?> future : futures) {
                    future.cancel(true);
                }
            }
        }
    }
}
