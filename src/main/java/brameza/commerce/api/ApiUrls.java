/*
 * Builds request URLs from the stored server address, a path part and a numeric code.
 */
package brameza.commerce.api;

import brameza.commerce.utils.PrefUtils;

public class ApiUrls {

    // The server address is the setting "server_url".
    private static String server() {
        return PrefUtils.getString("server_url", "");
    }

    public static String getUrl(int code) {
        // With no stored address, code 62 gives just "/app/62".
        return server() + "/app/" + code;
    }

    public static String getServiceUrl(int code) {
        return server() + "/service/" + code;
    }
}
