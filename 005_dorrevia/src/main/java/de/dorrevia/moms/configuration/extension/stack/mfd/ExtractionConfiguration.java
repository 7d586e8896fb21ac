/*
 * Describes one extraction as a Node: an id, a flag fixed at construction telling whether an
 * attachment list is extracted, a ParameterInfo carrying a name and a type, and a target resource
 * name with a persistence flag. The name and type accessors delegate to the single ParameterInfo,
 * creating it lazily on first write. As a result, setParameterName and setParameterType fill the
 * same object in either order, while setParameterInfo swaps both at once.
 */
package de.dorrevia.moms.configuration.extension.stack.mfd;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;

/**
 * stores the information for an extraction 
 * 
 */
public class ExtractionConfiguration extends Node implements Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * Has no setter, so the value passed to the constructor holds for the object's whole life.
   */
  private boolean isExtractAttachmentList = false;
  private String extractionId;

  //holds the information about the parameter, e.g. name, type, value,..
  private ParameterInfo parameterInfo;
  private String resourceName;
  private boolean storeResourcePersistent;


  public ExtractionConfiguration(boolean isExtractAttachmentList)
  {
    this.isExtractAttachmentList = isExtractAttachmentList;
    
  }

  public String getExtractionId()
  {
    return extractionId;
  }

  public void setExtractionId(String extractionId)
  {
    this.extractionId = extractionId;
  }

  public String getParameterName()
  {
    // Returns null while no ParameterInfo exists instead of failing; getParameterType behaves the
    // same way.
    return parameterInfo == null ? null: parameterInfo.name;
  }

  public void setParameterName(String parameterName)
  {
    // Lazy creation lets either setter be called first without losing the other's value.
    if(parameterInfo == null) {
      parameterInfo = new ParameterInfo();
    }
    parameterInfo.name = parameterName;
  }

  public ParameterInfo.Type getParameterType()
  {
    return parameterInfo == null ? null: parameterInfo.type;
  }

  public void setParameterType(ParameterInfo.Type parameterType)
  {
    if(parameterInfo == null) {
      parameterInfo = new ParameterInfo();
    }
    parameterInfo.type = parameterType;
  }

  public ParameterInfo getParameterInfo()
  {
    return parameterInfo;
  }

  public void setParameterInfo(ParameterInfo parameterInfo)
  {
    // Replacing the object discards any name or type set earlier; passing null makes both getters
    // return null again until the next setter creates a fresh instance.
    this.parameterInfo = parameterInfo;
  }

  public String getResourceName()
  {
    return resourceName;
  }

  public void setResourceName(String resourceName)
  {
    this.resourceName = resourceName;
  }

  public boolean isStoreResourcePersistent()
  {
    return storeResourcePersistent;
  }

  public void setStoreResourcePersistent(boolean storeResourcePersistent)
  {
    this.storeResourcePersistent = storeResourcePersistent;
  }

  public boolean isExtractAttachmentList()
  {
    return isExtractAttachmentList;
  }

  @Override
  public String toString()
  {
    return "ExtractionConfiguration[extractionId="+extractionId+", isExtractAttachmentList="+ isExtractAttachmentList
            + ", parameterInfo=" + parameterInfo + ", resourceName="+resourceName+", storeResourcePersistent="+storeResourcePersistent+"]";
  }

}
