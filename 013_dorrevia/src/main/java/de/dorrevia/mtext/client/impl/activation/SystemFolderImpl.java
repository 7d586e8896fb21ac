/*
 * Folder that lists its documents so that each entry whose header names a known ResourceType
 * becomes a SystemResourceInformationImpl carrying that type, and every other entry is built the
 * way the base document list builds it.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.client.impl.server.AbstractFolderImpl;
import de.dorrevia.mtext.client.impl.server.AbstractResourceInformationImpl;
import de.dorrevia.mtext.client.impl.server.DocumentInfoList;
import de.dorrevia.mtext.client.impl.server.FolderImpl;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.clientserver.TaskResultDocHeader;
import de.dorrevia.mtext.internalapi.activation.SystemFolder;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.misc.ProgressListener;

public class SystemFolderImpl extends ExtendedFolderImpl implements SystemFolder {

    SystemFolderImpl(
        MTextImpl mtext, AbstractFolderImpl parent, String name, long folderId)
    {
        super(mtext, parent, name, folderId);
    }

    @Override
    public DocumentInfoList createDocumentList(
            MTextImpl mtext, ProgressListener progress, int fetchSize, int sortBy, boolean ascending)
    {
        // The list type argument is fixed here rather than taken from the caller; the fetch size,
        // sort key and sort direction are passed through unchanged.
        return new DocumentInfoList(
            mtext, this, progress, 7, fetchSize, sortBy, ascending)
        {
            @Override
            protected AbstractResourceInformationImpl getResourceByType(
                MTextImpl mtext, FolderImpl folder, int listType, TaskResultDocHeader header) {
                try {
                    // valueOf needs an exact constant name, so a header type string that matches
                    // no ResourceType constant throws here and falls to the default branch below
                    // instead of failing the whole list.
                    ResourceType rt = ResourceType.valueOf(header.getResourceType());
                    return new SystemResourceInformationImpl(mtext, folder, header, null, null, rt);
                } catch (IllegalArgumentException e) {
                    return super.getResourceByType(mtext, folder, listType, header);
                }
            }
        };
    }

}
