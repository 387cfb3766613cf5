/*
 * Shared instance holding the chosen school in a public field, null until assigned.
 */
package brameza.commerce.login;

import brameza.commerce.model.SelectSchoolListInfo;

public class SchoolManager {

    private static SchoolManager instance = new SchoolManager();
    public SelectSchoolListInfo school;

    public static SchoolManager getInstance() {
        return instance;
    }
}
