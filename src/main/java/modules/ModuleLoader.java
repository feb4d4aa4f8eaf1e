/*
 * Finds modules through the application manifest meta-data: each key whose value equals the string
 * MCommonsModule is taken as a class name, loaded by reflection through its no-argument
 * constructor and checked to implement ModuleContract. loadModules gathers these instances and
 * sorts them by descending getPriority; loadModule can also be called on its own for a single
 * class name.
 */
package modules;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.log.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads the {@link ModuleContract} implementations declared in the application
 * manifest meta-data.
 */
public final class ModuleLoader {
    public final Context context;

    /**
     * @param context Context used to read the application manifest meta-data.
     */
    public ModuleLoader(Context context) {
        this.context = context;
    }

    /**
     * Read the application manifest meta-data and instantiate every module
     * declared there.
     *
     * @return A list of loaded modules, highest priority first.
     */
    public List<ModuleContract> loadModules() {
        AppLogger.trace();

        final ArrayList<ModuleContract> modules = new ArrayList<ModuleContract>();

        try {
            final PackageManager packageManager = context.getPackageManager();
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Without meta-data there are no modules, and an empty immutable list is returned
            // without sorting.
            if (applicationInfo.metaData == null) {
                return Collections.emptyList();
            }

            for (String name : applicationInfo.metaData.keySet()) {
                if ("MCommonsModule".equals(applicationInfo.metaData.get(name))) {
                    modules.add(loadModule(name));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package is rethrown unchecked, with the cause kept.
            throw new RuntimeException("Unable to find metadata to parse mCommons module", e);
        }

        // Sorting after collection puts higher priorities first; e.g. modules with priorities 1,
        // 10 and 5 come back as 10, 5, 1.
        Collections.sort(modules, new ModulePriorityComparator());

        return modules;
    }

    public static ModuleContract loadModule(String className) {
        Class<?> clazz = null;
        Object instance = null;

        try {
            clazz = Class.forName(className);
            // newInstance needs an accessible no-argument constructor; an abstract class or
            // interface throws InstantiationException.
            instance = clazz.newInstance();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unable to find MCommonsModule implementation", e);
        } catch (InstantiationException e) {
            throw new RuntimeException("Unable to instantiate MCommonsModule implementation for " + clazz, e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Unable to instantiate MCommonsModule implementation for " + clazz, e);
        }

        // A class that loads but does not implement ModuleContract is rejected here rather than
        // failing later at the cast.
        if (! (instance instanceof ModuleContract)) {
            throw new RuntimeException("Expected instanceof MCommonsModule, but found: " + instance);
        }

        return (ModuleContract) instance;
    }

    /**
     * Orders {@link ModuleContract} instances by descending priority.
     */
    public static class ModulePriorityComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            // Subtracting lhs's priority from rhs's gives descending order; e.g. lhs 3 and rhs 7
            // returns 4, so rhs sorts first.
            return ((ModuleContract) rhs).getPriority() - ((ModuleContract) lhs).getPriority();
        }

        @Override
        public boolean equals(Object object) {
            // The comparator holds no state, so any two instances of this exact class are equal.
            return (object != null) && (ModulePriorityComparator.class.equals(object.getClass()));
        }
    }
}
