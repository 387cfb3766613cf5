/*
 * Takes a school's id from JSON; a missing school_id yields "" through optString.
 */
package brameza.commerce.model;

import org.json.JSONObject;

public class SelectSchoolListInfo {

    private final String schoolId;

    public SelectSchoolListInfo(JSONObject json) {
        schoolId = json.optString("school_id");
    }

    public String getSchoolId() {
        return schoolId;
    }
}
