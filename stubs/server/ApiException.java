// Stand-in for the app's backend server (not available): a non-OK answer of the local HTTP stand-in.
package server;

/**
 * An answer with a Code other than "OK", e.g. new ApiException("NotFound", "用户不存在"). The HTTP
 * status stays 200 unless given (403 makes the app log the user out).
 */
public class ApiException extends Exception {
    public final String code;
    public final int status;

    public ApiException(String code, String message) {
        this(200, code, message);
    }

    public ApiException(int status, String code, String message) {
        super(message);
        this.code = code;
        this.status = status;
    }
}
