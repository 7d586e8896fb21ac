/*
 * Declares a yes/no lookup of a resource's insertion-point free-text info that can fail with
 * ResourceLoaderException.
 */
package de.dorrevia.mtext.tonic.resource.loader;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

public interface FreetextResourceInfoProvider {

    boolean loadInsertionPointFreeTextInfo(FolderName base, DocumentName name) throws ResourceLoaderException;
}
