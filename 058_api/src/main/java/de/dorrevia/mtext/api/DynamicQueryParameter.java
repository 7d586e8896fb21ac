package de.dorrevia.mtext.api;

import de.dorrevia.mtext.resource.IFacet;

import java.util.List;

/**
 * Describes one dynamic query parameter that may be used by the
 * Document Search Tree folder.
 */
public interface DynamicQueryParameter
{
  /**
   * Gets the name of this dynamic query parameter.
   */
  String getName();
  
  /**
   * Gets the description of this dynamic query parameter.
   */
  String getDescription();
  
  /**
   * Gets the list of the possible values for this dynamic query parameter.
   * 
   * @param query used for filtering values for this dynamic query parameter
   */
  List<IFacet> getValues(String query);
}
