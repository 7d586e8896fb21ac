package de.dorrevia.mtext.resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.xml.transform.Source;

/**
 * Common contract for repository resources. getSource and getStream give two views on the same
 * underlying data. getStream may return null, so callers must check before reading.
 */
public interface IResource {
	DocumentName getName();

	/**
	 * @return number which uniquely identifies this resource inside the repository
	 */
	long getDocumentId();

	/**
	 * Return a source object for the underlying data.
	 */
	Source getSource();

	/**
	 * Returns the binary data from where the source of this resource can be
	 * read.
	 * 
	 * @return An input stream providing the binary content of this resource. If
	 *         there's no source defined <code>null</code> will be returned.
	 */
	InputStream getStream() throws IOException;

	Date getValidSince();

	ResourceType getResourceType();

	ResourceVersion getVersion();

	long getVersionNumber();

	/**
	 * A resource implementation may add some user data object, e.g. this can be
	 * used by resource facets implementations to attach any additional data which is calculated
	 * for this resource.
	 * 
	 * @param userData
	 *            the userData object or <code>null</code> if none.
	 */
	void setUserData(final Object userData);

	Object getUserData();

	/**
	 * Calculate a hash of this resource which uniquely identifies all dependencies
	 * of this resource that may have changed.
	 * @param allDependencies false: only direct dependencies, true: hash of whole dependency tree
	 */
	String getContentHash(boolean allDependencies);
}
