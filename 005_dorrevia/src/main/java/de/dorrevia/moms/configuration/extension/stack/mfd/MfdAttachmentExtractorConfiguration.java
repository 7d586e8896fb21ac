/*
 * Groups the extractions handled by one extractor as a Node: a ParameterInfo for the source
 * resource, an int event, a group name and a list of ExtractionConfiguration entries. The list is
 * owned by this object but exposed directly, so it is filled through the getter or replaced
 * wholesale through the setter.
 */
package de.dorrevia.moms.configuration.extension.stack.mfd;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * stores the configuration for a mfdExtractor
 * <p>
 * holds a list of ExtractionConfiguration
 * 
 *
 */
public class MfdAttachmentExtractorConfiguration extends Node implements Serializable
{
  private static final long serialVersionUID = 1L;
  private ParameterInfo mfdResourceParameter;
 private int event;
  private String groupName;
  /**
   * Starts as an empty mutable list, so callers can add entries through
   * getExtractionConfigurations without calling the setter first.
   */
  private List<ExtractionConfiguration> extractionConfigurations = new ArrayList<ExtractionConfiguration>();

  public ParameterInfo getMfdResourceParameter()
  {
    return mfdResourceParameter;
  }

  public void setMfdResourceParameter(ParameterInfo mfdResourceParameter)
  {
    this.mfdResourceParameter = mfdResourceParameter;
  }

  public int getEvent()
  {
    return event;
  }

  public void setEvent(int event)
  {
    this.event = event;
  }

  public String getGroupName()
  {
    return groupName;
  }

  public void setGroupName(String groupName)
  {
    this.groupName = groupName;
  }

  public List<ExtractionConfiguration> getExtractionConfigurations()
  {
    // Returns the live list, not a copy; changes made by the caller are seen by this object and by
    // toString.
    return extractionConfigurations;
  }

  public void setExtractionConfigurations(List<ExtractionConfiguration> extractionConfigurations)
  {
    // Replaces the reference; a null here makes the getter return null rather than an empty list.
    this.extractionConfigurations = extractionConfigurations;
  }


  @Override
  public String toString()
  {
    return "MfdAttachmentExtractorConfiguration[mfdResourceParameter=" + mfdResourceParameter
            + ", event=" + event
            + ", groupName=" + groupName
            + ", extractionConfigurations=" + extractionConfigurations + "]";
  }
}
