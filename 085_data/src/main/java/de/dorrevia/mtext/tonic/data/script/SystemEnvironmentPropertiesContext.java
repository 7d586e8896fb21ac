/*
 * Holds a map of environment properties for script execution, together with a hash string computed
 * once from every key and value when the object is built. The setter can later replace that hash.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.hasher.Hasher;
import de.dorrevia.mtext.tonic.data.hasher.HasherFactory;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.Map;

public class SystemEnvironmentPropertiesContext implements Context
{
  private Map<String, String> mProperties;
  private String mPropertiesHashes;

  public SystemEnvironmentPropertiesContext(Map<String, String> properties)
  {
    // The map reference is kept as passed, so later changes to it show through getProperties but
    // do not alter the hash computed below.
    mProperties = properties;

    // compute hash of properties and their names
    HasherFactory factory = ServiceRegistry.getInstance().getService(HasherFactory.class);
    Hasher hasher = factory.createSlowHasher();
    // Keys and values are fed alternately to the hasher in the map's iteration order.
    for (Map.Entry<String, String> e : properties.entrySet())
    {
      hasher.addString(e.getKey());
      hasher.addString(e.getValue());
    }
    mPropertiesHashes = hasher.computeHash();
  }

  /**
   * Overwrites the computed hash; nothing here ties the new value to the stored map.
   */
  public void setPropertiesHashes(String hash)
  {
    mPropertiesHashes = hash;
  }

  public Map<String, String> getProperties()
  {
    return mProperties;
  }

  public String getPropertiesHash()
  {
    return mPropertiesHashes;
  }
}
