/*
 * Abstract base for option sets that subclasses fill from a Context and write out as
 * "section.key=value" lines. loadFromContext or readContext first sets mContext and then calls
 * readFromContext, so subclasses can read from it there. setAdditionalProperties copies prefixed
 * entries that the subclass does not claim as local. Equality and hashing depend only on those
 * additional properties and the exact runtime class.
 */
package de.dorrevia.notifications;

import de.dorrevia.mtext.util.misc.Options;
import de.dorrevia.util.context.Context;

import java.util.Iterator;
import java.util.Properties;

public abstract class CommunicationOptions
{
  /**
   * Separator placed between the two id parts of each line written by prop2String.
   */
  protected static final String DELIM = ".";  //$NON-NLS-1$
  
  /**
   * Assigned just before readFromContext runs, by either of the two loading methods.
   */
  protected Context mContext;
  private Properties mAdditionalProperties = new Properties();

  public abstract String toString(String rootSection);
  public abstract void setProperties(String section, Properties props);
  public abstract void readFromContext(String path);
  
  /**
   * Builds "dorrevia.env." followed by each id and the option, lowercased and joined by dots. For
   * example, ids {"Mail","Smtp"} with option "Host" gives "dorrevia.env.mail.smtp.host", and empty
   * ids give "dorrevia.env.host".
   */
  protected String getPropertyName(String[] ids, String option)
  {
    StringBuilder result = new StringBuilder();
    result.append("dorrevia.env."); //$NON-NLS-1$
    for (String id : ids)
    {
      result.append(id.toLowerCase());
      result.append('.');
    }
    result.append(option.toLowerCase());
    
    return result.toString();
  }
  /**
   * Appends one unescaped line; for example ("mail", "port", "25") gives "mail.port=25\n".
   */
  protected void prop2String(StringBuffer res, String id2, String id3, String val)
  {
    res.append(id2);
    res.append(DELIM);
    res.append(id3);
    res.append("="); //$NON-NLS-1$
    res.append(val);
    res.append("\n"); //$NON-NLS-1$
  }
  /**
   * The int and boolean overloads go through String.valueOf, so 25 becomes "25" and true becomes
   * "true".
   */
  protected void prop2String(StringBuffer res, String id2, String id3, int val)
  {
    prop2String(res, id2, id3, String.valueOf(val));
  }
  protected void prop2String(StringBuffer res, String id2, String id3, boolean val)
  {
    prop2String(res, id2, id3, String.valueOf(val));
  }
  public void loadFromContext(String resourceLocator, String path)
  {
    mContext = Options.locateContext(resourceLocator);
    readFromContext(path);
  }
  public void readContext(String path, Context ctx)
  {
    mContext = ctx;
    readFromContext(path);
  }
  
  protected abstract boolean isLocalProperty(String subKey);
  
  /**
   * Strips the prefix from each matching key; for example, prefix "mail." and key "mail.timeout"
   * give "timeout". Keys without the prefix are ignored, and an empty prefix takes every key.
   * Repeated calls add to or overwrite entries in the same map without clearing it. A key that is
   * not a String fails the cast with ClassCastException.
   */
  public void setAdditionalProperties(String prefix, Properties props)
  {
    Iterator it = props.keySet().iterator();
    int cutLength = prefix.length();
    while (it.hasNext())
    {
      String key = (String)it.next();
      if (key.startsWith(prefix))
      {
        String newKey = key.substring(cutLength);
        if (!isLocalProperty(newKey))
        {
          // The stored value is whatever decryptPasswordEntry returns for the stripped key and the
          // raw value.
          String prop = Options.decryptPasswordEntry(newKey, props.getProperty(key));
          mAdditionalProperties.put(newKey, prop);
        }
      }
    }

  }
  /**
   * Returns the live map, so caller changes also alter equals and hashCode.
   */
  public Properties getAdditionalProperties()
  {
    return mAdditionalProperties;
  }
  
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((mAdditionalProperties == null) ? 0 : mAdditionalProperties.hashCode());
    return result;
  }
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Exact class match, so two different subclasses are never equal; subclass fields are not
    // compared.
    if (getClass() != obj.getClass())
      return false;
    CommunicationOptions other = (CommunicationOptions)obj;
    if (mAdditionalProperties == null)
    {
      if (other.mAdditionalProperties != null)
        return false;
    }
    else if (!mAdditionalProperties.equals(other.mAdditionalProperties))
      return false;
    return true;
  }
  
  
}
