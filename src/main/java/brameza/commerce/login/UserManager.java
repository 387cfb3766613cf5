/*
 * Holds the signed-in user and IM credentials in one shared instance. setUser persists the user
 * through UserMe.save; clear swaps in an empty user, whose token reads "0", and drops the IM info.
 */
package brameza.commerce.login;

import org.json.JSONObject;

import brameza.commerce.model.UserIMInfo;
import brameza.commerce.model.UserMe;

public class UserManager {

    private static UserManager instance = new UserManager();
    public UserIMInfo imInfo;
    private UserMe user = new UserMe(new JSONObject());

    public static UserManager getInstance() {
        return instance;
    }

    public void setUser(UserMe user) {
        this.user = user;
        user.save();
    }

    public UserMe getUser() {
        return user;
    }

    public String getToken() {
        return getUser().getToken();
    }

    public boolean parseImInfo(JSONObject data) {
        // Both keys are required; with either missing, imInfo keeps its old value and false is
        // returned.
        if (!data.has("user_imid") || !data.has("user_impassword")) {
            return false;
        }
        imInfo = new UserIMInfo();
        imInfo.strIMId = data.optString("user_imid");
        imInfo.strIMPwd = data.optString("user_impassword");
        return true;
    }

    // The saved user stays for UserMe.load().
    public void clear() {
        user = new UserMe(new JSONObject());
        imInfo = null;
    }
}
