package de.dorrevia.mtext.resource;

import java.io.IOException;
import java.io.InputStream;

/**
 * A plain resource that also tracks which documents reference it.
 */
public interface IGenericResource extends IResource, IReferencableResource {
	/**
	 * A generic resource typically has no associated data, but is defined by its raw stream contents
	 */
	InputStream getRawStream() throws IOException;

	/**
	 * A generic resource might provide some special object which holds some useful context data
	 * @return the data or null if none
	 */
	Object getData();
}
