/*
 * Sends GET requests and form-encoded POST requests through CUrl.send, so the answer is decoded
 * and handed to the callback on the main thread, just as in CUrl.
 */
package vn.tordarix.vgame.network;

import android.content.Context;

import org.apache.http.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Like CUrl, with the POST body sent as form pairs.
 */
public class UrlHelper {

    /**
     * Extends CUrl's callback so that it can be passed straight to CUrl.send.
     */
    public interface CUrlCallback<T> extends CUrl.CUrlCallback<T> {
    }

    public static <T> void get(Context context, String url, Class<T> cls, ArrayList<NameValuePair> headers, CUrlCallback<T> callback) {
        CUrl.send(url, "GET", headers, null, null, cls, callback);
    }

    public static <T> void post(Context context, String url, ArrayList<NameValuePair> formParams, ArrayList<NameValuePair> headers,
                                Class<T> cls, CUrlCallback<T> callback) {
        StringBuilder form = new StringBuilder();
        try {
            // Builds name=value pairs joined by '&', with names and values URL-encoded as UTF-8
            // and a null value sent as empty. For example, (a, null) and (b, "x y") give a=&b=x+y.
            for (NameValuePair pair : formParams) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch is not reached in
            // practice.
            throw new IllegalStateException(e);
        }
        CUrl.send(url, "POST", headers, "application/x-www-form-urlencoded; charset=UTF-8", form.toString(), cls, callback);
    }
}
