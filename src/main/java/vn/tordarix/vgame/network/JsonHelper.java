package vn.tordarix.vgame.network;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonHelper {
    private static final Gson GSON = new Gson();

    /**
     * @return json decoded into cls (a String stays as it is), or null when json is null or can't
     * be decoded into cls
     */
    @SuppressWarnings("unchecked")
    public static <T> T decode(String json, Class<T> cls) {
        if (json == null || cls == String.class) {
            return (T) json;
        }
        try {
            return GSON.fromJson(json, cls);
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }
}
