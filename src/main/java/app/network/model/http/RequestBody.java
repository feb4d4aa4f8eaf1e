/*
 * Wraps a JSON payload string in an immutable field; toString returns it unchanged.
 */
package app.network.model.http;

/**
 * The JSON payload of a request, as the caller built it.
 */
public class RequestBody {
    public final String json;

    public RequestBody(String json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json;
    }
}
