package de.dorrevia.notifications.client.resource;

import de.dorrevia.notifications.client.XmlSerializer;

import java.util.List;

import javax.xml.transform.TransformerConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Serializes resource changes into the generic notification format of the notification client.
 * 
 */
public class ResourceNotificationSerializer
{
  /**
   * Shared by all calls and passed for every element without attributes, so it must never be
   * modified.
   */
  private static final AttributesImpl EMPTY_ATTS = new AttributesImpl();

  /**
   * Serializes the notification.
   * 
   * @param changedResources A list of resource names. May be <code>null</code> if
   *          <code>invalidateCaches</code> is set.
   * @param invalidateCaches If set, the <code>changedResources</code> contain only the information
   *          that "all" resources have changed. The receivers should simply invalidate the
   *          respective caches. If this is set, <code>changedResources</code> is ignored.
   * @return The serialized XML.
   */
  public byte[] serialize(List<String> changedResources, boolean invalidateCaches)
          throws TransformerConfigurationException,
            SAXException
  {
    XmlSerializer helper = new XmlSerializer();
    // For ["a", "b"] this yields chr containing r n="a" and r n="b"; with invalidateCaches it
    // yields chr containing a single empty i.
    helper.startElement("", "chr", "chr", EMPTY_ATTS);

    if (!invalidateCaches)
    {
      // A null list throws NullPointerException unless invalidateCaches is set; an empty list
      // gives chr with no children.
      for (String resource : changedResources)
      {
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", "n", "n", "CDATA", resource);

        helper.startElement("", "r", "r", atts);
        helper.endElement("", "r", "r");
      }
    }
    else
    {
      helper.startElement("", "i", "i", EMPTY_ATTS);
      helper.endElement("", "i", "i");
    }
    helper.endElement("", "chr", "chr");

    return helper.close();
  }

}
