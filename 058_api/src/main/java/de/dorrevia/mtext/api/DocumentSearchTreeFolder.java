package de.dorrevia.mtext.api;

/**
 * Special folder that contains the documents found in a search tree navigation,
 * optionally restricted by dynamic query parameters.
 */
public interface DocumentSearchTreeFolder extends Folder
{
  /** Gets a list of available dynamic query parameters in this navigation or {@code null} 
   *  in case there are no dynamic query parameters */
  DynamicQueryParameter[] getDynamicQueryParameters();
  
  /** Sets the values for the current dynamic query parameters */
  void setDynamicQueryValues(String[] queryValues);
  
  /** Gets the values for the current dynamic query parameters or {@code null} in case there
   * are no dynamic queries */ 
  String[] getDynamicQueryValues();
  
  /** Gets the description of this folder */
  String getDescription();
}
