/*
 * Text document information that also records the ResourceType resolved for the entry, so callers
 * listing system folders can tell resources apart by that type.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.client.impl.server.DocumentImpl;
import de.dorrevia.mtext.client.impl.server.DocumentInformationImpl;
import de.dorrevia.mtext.client.impl.server.FolderImpl;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.client.impl.server.TextDocumentInformationImpl;
import de.dorrevia.mtext.clientserver.TaskResultDocHeader;
import de.dorrevia.mtext.internalapi.activation.FavouriteInformation;
import de.dorrevia.mtext.resource.ResourceType;

public class SystemResourceInformationImpl extends TextDocumentInformationImpl
    implements FavouriteInformation
{
    private final ResourceType mResourceType;

    public SystemResourceInformationImpl(
        MTextImpl mtext, FolderImpl folder, TaskResultDocHeader data, DocumentImpl document,
        DocumentInformationImpl defaults, ResourceType rt)
    {
        // The fourth superclass argument is always null here; the header, document and defaults
        // are forwarded as given, and the type is stored separately.
        super(mtext, folder, data, null, document, defaults);
        mResourceType = rt;
    }

    public ResourceType getResourceType() {
        return mResourceType;
    }

}
