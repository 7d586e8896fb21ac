package de.dorrevia.mtext.api;

/**
 * Represents a single destination for a publish operation. A destination has 
 * a name and a MIME type.
 *
 */
public interface PrintDestination {

   /**
    * Returns the name of the destination.
    *
    * @return print destination name
    */
   public String getName();

   /**
    * Returns the destination-specific MIME type of the published document.
    *
    * @return destination MIME type for the document.
    */
   public String getMimeType();
}
