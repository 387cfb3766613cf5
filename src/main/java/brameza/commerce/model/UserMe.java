/*
 * Wraps a user's JSON object; getters read fields with optString, so an absent key gives an empty
 * string. save writes the whole JSON to the "user_me" preference, and load parses it back, letting
 * a new process restore the last user.
 */
package brameza.commerce.model;

import org.json.JSONException;
import org.json.JSONObject;

import brameza.commerce.utils.PrefUtils;

public class UserMe {

    private final JSONObject json;

    public UserMe(JSONObject json) {
        this.json = json;
    }

    // The user last saved, or an empty user when there is none.
    public static UserMe load() {
        try {
            return new UserMe(new JSONObject(PrefUtils.getString("user_me", "{}")));
        } catch (JSONException e) {
            // Stored text that is not valid JSON also gives an empty user instead of an exception.
            return new UserMe(new JSONObject());
        }
    }

    public void save() {
        PrefUtils.putString("user_me", json.toString());
    }

    public String getToken() {
        // An absent token reads "0" rather than empty; the test checks for "0" after logout.
        return json.optString("token", "0");
    }

    public String getUserSno() {
        return json.optString("user_sno");
    }

    public String getUserName() {
        return json.optString("user_name");
    }

    public String getDepartmentCode() {
        return json.optString("department_code");
    }

    public String getDepartmentName() {
        return json.optString("department_name");
    }

    public String getClasscode() {
        return json.optString("class_code");
    }

    public String getClassname() {
        return json.optString("class_name");
    }

    public String getHostelName() {
        return json.optString("hostel_name");
    }

    public String getIdno() {
        return json.optString("idno");
    }

    public String getAccount() {
        return json.optString("user_account");
    }
}
