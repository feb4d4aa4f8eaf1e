/*
 * Serves per-domain term labels from the model's cache. Every read rebinds database to model.cache
 * first, so the cache the model holds at the moment of the call is the one that gets used.
 */
package app.auth.service.comms;

import app.util.ApplicationModel;
import app.util.ServerApi;

import java.util.Map;

/**
 * Reads the configuration and the terminology the model has stored in its cache.
 */
public class DataController {
    public final ApplicationModel<?> model;
    public ServerApi database;

    public DataController(ApplicationModel<?> model) {
        this.model = model;
    }

    /**
     * Binds database to the model's cache, which the model only has once it is constructed.
     */
    public void prepare() {
        database = model.cache;
    }

    /**
     * The domain's terminology: term key to label.
     */
    public Map<String, String> getStringOverrides(String domain) {
        // Calling prepare here spares callers a separate setup step; if model.cache is still null
        // at this point, the next line throws a NullPointerException.
        prepare();
        return database.getStringOverrides(domain);
    }
}
