/*
 * Receives an operation's outcome as a type, a result code and optional data.
 */
package brameza.commerce.login;

public interface ResultCallback {

    void onResult(int type, int code, Object data);
}
