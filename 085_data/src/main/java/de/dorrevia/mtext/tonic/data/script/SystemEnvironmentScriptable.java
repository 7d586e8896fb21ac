/*
 * Exposes environment properties to scripts as dynamic properties. At construction, the properties
 * of the registered SystemEnvironmentPropertiesContext are copied into a local map, and later
 * lookups read that snapshot. Each property read also passes the context's current hash to an
 * optional listener before the value is returned.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * A scriptable which can be used to access arbitrary environment properties.
 */
public class SystemEnvironmentScriptable extends AbstractScriptable
{
  private Properties mDynamicProperties = null;
  private Map<String, String> mEnvironmentPropertiesMap = new HashMap<>();
  private SystemScriptable.SystemPropertiesAccessListener mSystemPropertiesAccessListener;

  public SystemEnvironmentScriptable(SystemScriptable.SystemPropertiesAccessListener systemPropertiesAccessListener)
  {
    mSystemPropertiesAccessListener = systemPropertiesAccessListener;
    // The listener is stored first. If no context is registered, the map stays empty and every
    // lookup returns null.
    init();
  }

  private void init()
  {
    SystemEnvironmentPropertiesContext contextValue = ContextRegistry.getInstance().get(SystemEnvironmentPropertiesContext.class);
    if (contextValue != null)
    {
      mEnvironmentPropertiesMap.putAll(contextValue.getProperties());
    }
  }

  @Override
  public Properties getDynamicProperties()
  {
    // The Properties object is created on first request and the same instance is returned
    // afterwards.
    if (mDynamicProperties == null)
    {
      mDynamicProperties = new Properties()
      {
        @Override
        public String[] getNames()
        {
          // Lists only the keys copied at construction.
          String systemPropsNames[] = mEnvironmentPropertiesMap.keySet().toArray(new String[mEnvironmentPropertiesMap.keySet().size()]);
          return systemPropsNames;
        }

        @Override
        public Object get(Scriptable scriptable, String name)
        {
          if (mSystemPropertiesAccessListener != null)
          {
            // The context is looked up again at read time rather than reusing the construction
            // snapshot, so the listener gets whatever hash is currently registered, including one
            // replaced through setPropertiesHashes.
            SystemEnvironmentPropertiesContext contextValue = ContextRegistry.getInstance().get(SystemEnvironmentPropertiesContext.class);
            if (contextValue != null)
            {
              mSystemPropertiesAccessListener.systemEnvPropertiesAccessed(contextValue.getPropertiesHash());
            }
          }
          // An unknown name yields null.
          Object value = mEnvironmentPropertiesMap.get(name);

          return value;
        }
      };
    }
    return mDynamicProperties;
  }
}
