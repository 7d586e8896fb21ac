/*
 * Creates the UpdateInfo for a parsed document element: list type 0 gives a DocumentUpdateInfo and
 * type 1 a RemoveDocumentUpdateInfo. The element's attributes are then applied to the new object.
 */
package de.dorrevia.mtext.clientserver.updates;

import de.dorrevia.mtext.resource.ResourceType;

import org.xml.sax.Attributes;

public class UpdateInfoFactory
{
	public static UpdateInfo createUpdateInfo(int infoType, Attributes attribs)
	{
		// 0: update list, 1: remove list
		switch (infoType)
		{
			case 0:
				return createUpdateInfo(attribs, false);
			case 1:
				return createUpdateInfo(attribs, true);
			default:
				// Any other list type throws, so callers must filter out unknown lists first, as
				// UpdateContentBuilder does with -1.
				throw new RuntimeException("Invalid update list type " + infoType);
		}
	}

	public static UpdateInfo createUpdateInfo(Attributes attrs, boolean remove)
	{
		String resourceTypeStr = attrs.getValue(UpdateInfo.ATTRIB_RESOURCE_TYPE);
		ResourceType type;
		// A missing resourceType defaults to IMAGE. An unknown name makes Enum.valueOf throw
		// IllegalArgumentException.
		if (resourceTypeStr == null)
			type = ResourceType.IMAGE;
		else
			type = ResourceType.valueOf(resourceTypeStr);
		UpdateInfo result = remove ?
			new RemoveDocumentUpdateInfo(type) :
			new DocumentUpdateInfo(type);
		// Dispatches to the subclass override, so a remove entry reads title and location but not
		// crc.
		result.setFromAttributes(attrs);
		return result;
	}
}
