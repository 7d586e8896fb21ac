/*
 * Entry point that opens the metadata of a workspace file, building a new Metadata on each call.
 */
package de.dorrevia.mtext.workbench.metadata.api;

import de.dorrevia.mtext.workbench.metadata.api.impl.Metadata;

import org.eclipse.core.resources.IFile;

public class MetadataService {

    public static IMetadata getMetadata(IFile file) throws MetadataException {
        return new Metadata(file);
    }

}
