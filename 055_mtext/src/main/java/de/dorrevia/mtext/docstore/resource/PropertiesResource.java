/*
 * Properties resource that adds no behavior of its own. It is a GenericResource marked by
 * IPropertiesResource, so data unwrapping and stream access are inherited, and the resource type
 * comes from the caller.
 */
package de.dorrevia.mtext.docstore.resource;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IPropertiesResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Date;

public class PropertiesResource extends GenericResource implements IPropertiesResource
{
    public PropertiesResource(
            ResourceType resourceType,
            DocumentName documentName,
            long documentId,
            long versionId,
            Date validSince,
            Object data,
            String contentHash )
    {
        super( resourceType, documentName, documentId, versionId, validSince, data, contentHash );
    }
}
