package modules;

import app.util.CommunicationClient;
import app.m1x.submit.BaseM1xTask;
import app.auth.ui.BaseApplication;

import java.util.Collection;
import java.util.List;

/**
 * ModuleLoader finds implementations through manifest meta-data and builds them by reflection, so
 * each needs an accessible no-argument constructor. getPriority sets load order, higher first.
 */
public interface ModuleContract {

    /**
     * Clients contributed by this module; each is given the application's model.
     */
    public List<CommunicationClient> getCommunicationClients();
    /**
     * Tasks contributed by this module.
     */
    public List<BaseM1xTask> getTasks();

    /**
     * Feature names contributed by this module.
     */
    public Collection<String> getFeatureNames();
    public Collection<String> getFeatureNames(boolean asset);

    /**
     * Register this module with the owning application.
     *
     * @param app The {@link BaseApplication} instance this module registers with.
     */
    public void register(BaseApplication app);

    /**
     * Trigger additional initialization specifically for this module.
     */
    public void initialize();

    /**
     * Return a priority used when defining the order of modules in which they
     * are loaded. Higher numbers have higher precedence.
     */
    public int getPriority();
    /**
     * Release any held resources.
     */
    public void release();
}
