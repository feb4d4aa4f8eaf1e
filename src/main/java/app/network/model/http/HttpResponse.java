/*
 * Wraps the answer text in an immutable field, and toString returns that text unchanged.
 */
package app.network.model.http;

/**
 * What the server answered to a request: the text of its result data (a JSON object).
 */
public class HttpResponse {
    public final String body;

    public HttpResponse(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return body;
    }
}
