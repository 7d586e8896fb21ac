/*
 * Reads paper-source settings into the inherited mapping, keyed by name, with the default stored
 * under a null key. Each stored value joins the element text and the media-type attribute as
 * "value;mediaType".
 */
package de.dorrevia.mtext.fop.render.pcl;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.fop.render.PaperSourceMapper;

import java.io.IOException;

import org.apache.fop.render.intermediate.IFDocumentHandler;

/**
 * paper source mapper for PCL printer
 */
public class PCLPaperSourceMapper extends PaperSourceMapper
{

  public PCLPaperSourceMapper(IFDocumentHandler handler)
  {
    super(handler);
  }

  /**
   * A paper-source element needs a name and at least a value or a media type; a missing part
   * throws ConfigurationException.
   */
  @Override
  protected void addPaperSource(Configuration paperSourceCfg) throws ConfigurationException, IOException
  {
    if (null == paperSourceCfg)
    {
      throw new ConfigurationException("Configuration element '<paper-source..." + "' is missing");
    }
    String name = paperSourceCfg.getAttribute("name");
    if (null == name)
    {
      throw new ConfigurationException("paper-source configuration attribute 'name=' is missing");
    }
    String mediaType = paperSourceCfg.getAttribute("media-type", null);
    String value = paperSourceCfg.getValue(null);
    if (null == value && null == mediaType)
    {
      throw new ConfigurationException("paper-source(" + name + ") configuration value or media type is missing");
    }
    put(name, makeCombinedValue(value, mediaType));
  }

  @Override
  public void put(Configuration cfg) throws ConfigurationException, IOException
  {
    // The default entry is optional; when present it is stored under the null key before the named
    // sources.
    Configuration defaultPaperSource = cfg.getChild("default-paper-source", false);
    if (null != defaultPaperSource)
    {
      String mediaType = defaultPaperSource.getAttribute("media-type", null);
      String value = defaultPaperSource.getValue(null);
      if (null == value && null == mediaType)
      {
        throw new ConfigurationException("default-paper-source configuration value" + " or media type is missing");
      }
      put((String) null, makeCombinedValue(value, mediaType));
    }
    Configuration[] paperSources = cfg.getChildren("paper-source");
    for (Configuration paperSource : paperSources) {
      addPaperSource(paperSource);
    }
  }

  /**
   * Either part may be null. Value "2" with media type "Plain" gives "2;Plain", media type alone
   * gives ";Plain", and value alone gives "2".
   */
  private String makeCombinedValue(String paperSource, String mediaType)
  {
    StringBuilder result = new StringBuilder();
    if (paperSource != null)
    {
      result.append(paperSource);
    }
    if (mediaType != null)
    {
      result.append(";" + mediaType);
    }
    return result.toString();
  }

}
