/*
 * Plain holder for the IM id and password filled by UserManager.parseImInfo.
 */
package brameza.commerce.model;

public class UserIMInfo {

    public String strIMId;
    public String strIMPwd;
}
