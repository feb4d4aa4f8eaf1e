package stubs.server;

/**
 * An application error of the stand-in for the company's back-end web service (for tests and the
 * start command), answered as {"success": false, "error": {"code", "message"}}. Codes: 1 bad
 * credentials, 2 session invalid, 3 session expired, 4 bad request, 5 not found, 6 password rules
 * not met.
 */
public class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public final int code;

    public ApiError(int code, String message) {
        super(message);
        this.code = code;
    }
}
