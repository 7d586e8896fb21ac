/*
 * Declares loading a resource from a base folder at a validity date, additionally keyed by a
 * content hash string.
 */
package de.dorrevia.mtext.tonic.resource.loader;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.util.Date;

public interface ContentHashResourceLoader {

    Resource loadResource(FolderName base, DocumentName name, Date validAt, String hash) throws ResourceLoaderException;
}
