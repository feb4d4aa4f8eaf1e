/*
 * Builds one OkHttpClient on first use, with 30-second connect and read timeouts, and returns that
 * same instance while the field stays set. The synchronized getter keeps two threads from both
 * seeing null and building two clients.
 */
package core;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The shared HTTP client for plain web calls outside the app's request layer (the web geocoding
 * fallback of CachedGeocoder).
 */
public final class HttpClientProvider {
    public static OkHttpClient client;

    /**
     * Created on first use; every caller shares its connection pool.
     */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }
}
