/*
 * Stand-in for the host platform's API (kd.bos): a plain in-memory version of the members this
 * module calls, not the platform itself.
 */
package kd.bos.dataentity.serialization;

import com.google.gson.Gson;

public final class SerializationUtils {

    private static final Gson GSON = new Gson();

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return GSON.toJson(value);
    }
}
