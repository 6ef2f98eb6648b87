package co.mellevel.lib.stat.util;

import com.google.gson.Gson;

public class JsonUtils {
    /** The object that the JSON text describes, or null when the text is not such an object. */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }
}
