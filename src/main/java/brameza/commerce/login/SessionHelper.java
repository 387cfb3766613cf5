/*
 * Keeps session state in one static map shared by the whole process, not per instance.
 */
package brameza.commerce.login;

import java.util.HashMap;
import java.util.Map;

public class SessionHelper {

    private static final Map<String, Object> session = new HashMap<>();

    // Starts the session state anew.
    public static void reset() {
        session.clear();
    }
}
