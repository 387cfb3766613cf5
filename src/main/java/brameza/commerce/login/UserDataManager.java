/*
 * One shared instance, made at class load, owns a private map that clear() empties; callers reach
 * it through getInstance().
 */
package brameza.commerce.login;

import java.util.HashMap;
import java.util.Map;

public class UserDataManager {

    private static UserDataManager instance = new UserDataManager();
    private final Map<String, Object> data = new HashMap<>();

    public static UserDataManager getInstance() {
        return instance;
    }

    public void clear() {
        data.clear();
    }
}
