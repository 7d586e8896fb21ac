/*
 * Extends ResourceLoader with a load call that also takes the representation key the caller
 * prefers for the loaded resource.
 */
package de.dorrevia.mtext.tonic.resource.loader;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.util.Date;

public interface PreferredRepresentationResourceLoader extends ResourceLoader {

    Resource loadResource(FolderName base, DocumentName name, Date validAt, Resource.RepresentationKey<?> preferredKey) throws ResourceLoaderException;
}
