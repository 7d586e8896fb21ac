package de.dorrevia.mtext.afpbox.tools.extractresources;

/**
 * The AFP extract resource worker decision maker for extraction of a dedicated AFP
 * resource.
 */

public interface AFPExtractResourcesDecisionMaker
{

  /**
   * Tells, whether a resource representing this information should be extracted.
   * 
   * @param resourceInfo
   *          the information about the resource
   *
   * @return <code>true</code>, in the case the resource should be extracted.
   */
  boolean shouldExtract(AFPExtractResourceInfo resourceInfo);

}
