/*
 * Encodes a notification as XML with a "chr" root. For invalidation the root holds one empty "i"
 * element; otherwise it holds one "r" element per changed resource, named in attribute "n".
 */
package de.dorrevia.notifications.client.resource;

import de.dorrevia.notifications.client.XmlSerializer;

import java.util.List;

import javax.xml.transform.TransformerConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ResourceNotificationSerializer
{
	private final static AttributesImpl EMPTY_ATTS = new AttributesImpl();

	public ResourceNotificationSerializer()
	{
	}

	public byte[] serialize(List<String> changedResources, boolean invalidateCaches) throws TransformerConfigurationException, SAXException
	{
		XmlSerializer helper = new XmlSerializer();
		helper.startElement("", "chr", "chr", EMPTY_ATTS);
		// With invalidateCaches true the list is never read, so null is allowed. With false the
		// list must be non-null, and an empty list gives an empty root.
		if (invalidateCaches)
		{
			helper.startElement("", "i", "i", EMPTY_ATTS);
			helper.endElement("", "i", "i");
		}
		else
		{
			for (String changedResource : changedResources)
			{
				AttributesImpl atts = new AttributesImpl();
				atts.addAttribute("", "n", "n", "CDATA", changedResource);
				helper.startElement("", "r", "r", atts);
				helper.endElement("", "r", "r");
			}
		}
		helper.endElement("", "chr", "chr");
		return helper.close();
	}
}
