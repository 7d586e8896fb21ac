/*
 * Keeps at most one configuration object per concrete class, keyed by its fully qualified class
 * name, so several command configurations can be stored together and fetched by class name.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.commands;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CombinedCommandExtensionConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;
    private Map<String, Serializable> configurationObjects = new HashMap<String, Serializable>();

    /**
     * Returns null when no object of that class was stored.
     */
    public Serializable getConfigurationObject(String className) {
        return configurationObjects.get(className);
    }

    public void putConfigurationObject(Serializable configurationOjbect) {
        // A second object of the same class replaces the first, and a null argument throws
        // NullPointerException.
        configurationObjects.put(configurationOjbect.getClass().getName(), configurationOjbect);
    }

}
