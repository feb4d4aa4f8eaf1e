/*
 * Holds a failure's code and message as immutable fields; toString joins them, so code 401 with
 * message "Denied" gives "401: Denied".
 */
package app.network.model;

import java.io.Serializable;

/**
 * Why a request failed: an error code and its message, as the server or the transport gave them.
 */
public class NetworkError implements Serializable {
    public static final long serialVersionUID = 1L;

    public final int code;
    public final String message;

    public NetworkError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
