/*
 * One shared instance, made at class load, holds a private map that clear() empties.
 */
package brameza.commerce.login;

import java.util.HashMap;
import java.util.Map;

public class AppStateManager {

    private static AppStateManager instance = new AppStateManager();
    private final Map<String, Object> data = new HashMap<>();

    public static AppStateManager getInstance() {
        return instance;
    }

    public void clear() {
        data.clear();
    }
}
