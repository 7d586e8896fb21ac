package de.dorrevia.mtext.api;

import java.security.Principal;
import java.sql.Timestamp;

/**
 * Information about a submitted print job.
 *
 */
public interface PrintoutInformation {

   /**
    * Returns the name of the document destination of the document that was submitted.
    * @return document destination of the submitted document
    */
   public String getDestination();
   
   /**
    * Returns the timestamp at which the document was published.
    * @return time at which publish operation happened
    */
   public Timestamp getTimestamp();
   
   /**
    * Returns the user who caused the document to be published.
    * @return user who printed the document
    */
   public Principal getUser();
   
   /**
    * Returns the name of all properties. Properties are additional information that were given by
    * the print operation caller.
    * @return array of property names
    */
   public String[] getPropertyNames();
   
   /**
    * Returns the number of property names returned by {@link #getPropertyNames}.
    * @return number of property entries
    */
   public int getPropertyCount();
   
   /**
    * Gets the value of a print operation property.
    * @param name property name
    * @return value of the property to which the specified name is mapped, or <code>null</code>
    *        if there is no mapping for the key
    */
   public String getProperty(String name);
}
