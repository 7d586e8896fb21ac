/*
 * Exposes environment variables to Tonic scripts as the node that SystemScriptable stores under
 * "environment". The constructor copies the properties of any registered
 * SystemEnvironmentPropertiesContext into a private map once. getDynamicProperties then serves
 * names and values from that copy through one lazily built Properties object. Each value lookup
 * first reports the currently registered context's properties hash to the listener.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.HashMap;
import java.util.Map;

public class SystemEnvironmentScriptable extends AbstractScriptable {
    private Properties mDynamicProperties = null;
    /**
     * Stays empty when no environment context is registered at construction, so getNames returns
     * an empty array and every get returns null.
     */
    private Map<String, String> mEnvironmentPropertiesMap = new HashMap<String, String>();
    private SystemScriptable.SystemPropertiesAccessListener mSystemPropertiesAccessListener;

    public SystemEnvironmentScriptable(SystemScriptable.SystemPropertiesAccessListener systemPropertiesAccessListener) {
        mSystemPropertiesAccessListener = systemPropertiesAccessListener;
        // Values are copied here once, so replacing the registered context afterwards does not
        // change what this instance returns.
        init();
    }

    /**
     * Initialize {@code $system.environment}
     */
    private void init() {
        SystemEnvironmentPropertiesContext envContext = ContextRegistry.getInstance().get(SystemEnvironmentPropertiesContext.class);
        if (envContext != null) {
            mEnvironmentPropertiesMap.putAll(envContext.getProperties());
        }
    }

    /**
     * Access environment
     * @return Properties handler for accessing environment variables from Tonic script.
     */
    @Override
    public Properties getDynamicProperties() {
        // Built on first call and cached; later calls return the same instance.
        if (mDynamicProperties == null) {
            mDynamicProperties = new Properties() {
                /**
                 * environment names
                 */
                public String[] getNames() {
                    // Order follows HashMap iteration and is unspecified.
                    String[] systemPropsNames = mEnvironmentPropertiesMap.keySet().toArray(new String[mEnvironmentPropertiesMap.keySet().size()]);
                    return systemPropsNames;
                }

                /**
                 * Dynamic Properties implementation, receiving environment variable values.
                 *
                 * @param scriptable Tonic scriptable
                 * @param name property name
                 * @return property for <code>name</code> or <code>null</code>, if name is invalid.
                 */
                public Object get(Scriptable scriptable, String name) {
                    // The listener is notified on every lookup, including names absent from the
                    // map. The context is fetched again at each call, so the reported hash belongs
                    // to whichever context is registered now.
                    if (mSystemPropertiesAccessListener != null) {
                        SystemEnvironmentPropertiesContext envContext = ContextRegistry.getInstance().get(SystemEnvironmentPropertiesContext.class);
                        if (envContext != null) {
                            mSystemPropertiesAccessListener.systemEnvPropertiesAccessed(envContext.getPropertiesHash());
                        }
                    }

                    // Names not copied in init yield null.
                    Object value = mEnvironmentPropertiesMap.get(name);
                    return value;
                }
            };
        }
        return mDynamicProperties;
    }
}
