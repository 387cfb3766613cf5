/*
 * Adds a fixed school code and a millisecond timestamp to the given map in place, returning that
 * map.
 */
package brameza.commerce.utils;

import java.util.HashMap;

public class ParamUtils {

    // The common fields of every app-server request.
    public static HashMap<String, String> buildParams(HashMap<String, String> map) {
        map.put("school_code", "9910758");
        map.put("timestamp", String.valueOf(System.currentTimeMillis()));
        return map;
    }
}
