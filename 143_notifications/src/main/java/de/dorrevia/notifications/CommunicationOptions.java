package de.dorrevia.notifications;

import de.dorrevia.mtext.util.misc.Options;
import de.dorrevia.util.context.Context;

import java.util.Iterator;
import java.util.Properties;

/**
 * Specific options for communication via Notification client connections.
 * 
 *
 */
public abstract class CommunicationOptions
{
   /**
    * Property path separator
    */
   protected final static String DELIM = ".";

   /**
    * Loaded context
    */
   protected Context mContext;
   
   /**
    * Additional properties to be added to communication environment properties
    */
   private Properties mAdditionalProperties = new Properties();
   
   /**
    * Returns the based property name in the correct format (used for lookup of properties).
    * 
    * @param thePath
    * @param theName
    * @return
    */
   protected String getPropertyName(String[] thePath, String theName)
   {
      // Builds lower-cased lookup keys: path {"Server","Http"} and name "Port" give
      // "dorrevia.env.server.http.port". An empty path gives "dorrevia.env.port". A null path element
      // or name throws.
      StringBuilder lResult = new StringBuilder();
      lResult.append("dorrevia.env.");
      for (String lString: thePath)
      {
         lResult.append(lString.toLowerCase());
         lResult.append('.');
      }
      lResult.append(theName.toLowerCase());
      
      return lResult.toString();
   }
   
   /**
    * Appends a string property to a debug string.
    * 
    * @param theStringBuffer debug string
    * @param thePath path to the property
    * @param theName name of the property
    * @param theValue value of the property
    */
   protected void prop2String(StringBuffer theStringBuffer, String thePath, String theName, String theValue)
   {
      // Writes one "path.name=value" line. The path is used as given and is not lower-cased,
      // unlike getPropertyName.
      theStringBuffer.append(thePath);
      theStringBuffer.append(".");
      theStringBuffer.append(theName);
      theStringBuffer.append("=");
      theStringBuffer.append(theValue);
      theStringBuffer.append("\n");
   }

   /**
    * Appends an integer property to a debug string.
    * 
    * @param theStringBuffer debug string
    * @param thePath path to the property
    * @param theName name of the property
    * @param theValue value of the property
    */
   protected void prop2String(StringBuffer theStringBuffer, String thePath, String theName, int theValue)
   {
      prop2String(theStringBuffer, thePath, theName, String.valueOf(theValue));
   }

   /**
    * Appends a boolean property to a debug string.
    * 
    * @param theStringBuffer debug string
    * @param thePath path to the property
    * @param theName name of the property
    * @param theValue value of the property
    */
   protected void prop2String(StringBuffer theStringBuffer, String thePath, String theName, boolean theValue)
   {
      prop2String(theStringBuffer, thePath, theName, String.valueOf(theValue));
   }

   /**
    * String representation of options.
    * 
    * @param theRootPath
    * 
    * @return debug string
    */
   public abstract String toString(String theRootPath);
   
   /**
    * Loads options from context. A new one will be loaded even if a context has already been loaded in a previous call.
    * 
    * @param theResourcePath
    * @param theRootPath
    */
   public void loadFromContext(String theResourcePath, String theRootPath)
   {
      // the resource locator might contain an absolute path
      mContext = Options.locateContext(theResourcePath);

      // Subclasses read through mContext, so it must be assigned before readFromContext runs.
      readFromContext(theRootPath);
   }
   
   /**
    * Loads options from the given context.
    * 
    * @param theRootPath
    */
   public void readContext(String theRootPath, Context theContext)
   {
      // The given context replaces any previously loaded one before reading.
      mContext = theContext;
      
      readFromContext(theRootPath);
   }

   /**
    * Read options from context.
    * 
    * @param theRootPath
    */
   public abstract void readFromContext(String theRootPath);
   
   /**
    * Read options from properties.
    * 
    * @param theRootPath
    */
   public abstract void setProperties(String theRootPath, Properties theProperties);

   /**
    * Returns true if the property is already used by the local Backend configuration.
    * 
    * @param theProperty
    * @return
    */
   protected abstract boolean isLocalProperty(String theProperty);

   /**
    * Remember additional properties (typically from Backend options).
    * Password entries are decrypted.
    * 
    * @param theRootPath
    * @param theProperties
    */
   public void setAdditionalProperties(String theRootPath, Properties theProperties)
   {
      // Every key is cast to String, so a non-string key in the Properties fails here. Entries are
      // only ever added, never cleared. Repeated calls accumulate, and a later value overwrites
      // one with the same stripped key.
      Iterator lIterator = theProperties.keySet().iterator();
      final int lLength = theRootPath.length();
      
      while (lIterator.hasNext())
      {
         String lKey = (String) lIterator.next();
         // Only keys under the root path are kept, with the prefix cut off: root "backend." and
         // key "backend.user" give "user". A root without its trailing separator leaves the
         // separator on the stripped key.
         if (!lKey.startsWith(theRootPath))
         {
            continue;
         }
         String lKeyStripped = lKey.substring(lLength);
         // Keys the subclass already handles as its own options are skipped, so they are not
         // carried twice.
         if (isLocalProperty(lKeyStripped))
         {
            continue;
         }
         // Whether the value is treated as a password entry is decided from the stripped key, not
         // the full one.
         String lValue = Options.decryptPasswordEntry(lKeyStripped, theProperties.getProperty(lKey));
         mAdditionalProperties.put(lKeyStripped, lValue);
      }
   }

   /**
    * Returns additional properties (typically from Backend options).
    * 
    * @return properties
    */
   public Properties getAdditionalProperties()
   {
      // Returns the live object, so changes made by the caller affect these options.
      return mAdditionalProperties;
   }

   
   /**
    * Hash and equality cover only the additional properties. equals also requires the exact same
    * runtime class. Subclass fields are ignored unless a subclass overrides both methods.
    */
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
   public boolean equals(Object theObject)
   {
      if (this == theObject)
         return true;
      if (theObject == null)
         return false;
      if (getClass() != theObject.getClass())
         return false;
      CommunicationOptions lOther = (CommunicationOptions) theObject;
      if (mAdditionalProperties == null)
      {
         if (lOther.mAdditionalProperties != null)
            return false;
      }
      else if (!mAdditionalProperties.equals(lOther.mAdditionalProperties))
         return false;
      return true;
   }
}
