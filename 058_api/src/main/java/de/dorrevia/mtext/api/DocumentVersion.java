package de.dorrevia.mtext.api;

import java.security.Principal;
import java.sql.Timestamp;

/**
 * The representative of one version of a document.
 */
public interface DocumentVersion
{
  /**
   * Gets the associated document information or {@code null} if the
   * document information is not supported for this object.
   * 
   * @return the associated document information or {@code null} if the
   *         document information is not supported for this object.
   */
  DocumentInformation getDocumentInformation();
  
  /**
   * Gets the version identifier.
   */
  long getVersionId();
  
  /**
   * Gets the description.
   */
  String getDescription();
  
   /**
     * Returns the timestamp when this version was created.
     *
     * @return The timestamp when this revision was created.
     * @exception  MTextInstanceClosedException - if this instance was closed or the underlying session was logged out
     */
    public abstract Timestamp getCreationTimestamp ()
        throws  MTextInstanceClosedException  ;      
    
   /**
    * Returns the principal of the user who created this
    * revision of this object.
    *
    * @return The principal who created this version.
    * @exception  MTextInstanceClosedException - if this instance was closed or the underlying session was logged out
    */
   public abstract Principal getCreationPrincipal ()
       throws  MTextInstanceClosedException  ;
}
