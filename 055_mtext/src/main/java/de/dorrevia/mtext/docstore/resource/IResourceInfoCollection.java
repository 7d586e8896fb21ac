package de.dorrevia.mtext.docstore.resource;

import de.dorrevia.mtext.resource.ResourceInfo;

import java.util.Collection;

/**
 * Receiver for ResourceInfo entries, which are added one at a time or as a collection.
 */
public interface IResourceInfoCollection
{
    boolean add( ResourceInfo info );

    void addAll( Collection<ResourceInfo> infos );
}
