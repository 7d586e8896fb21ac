package de.dorrevia.mtext.docstore.provider;

import java.util.Date;

/**
 * Extends the interface of a resource provider with the timestamp of the
 * resource storage.
 */
public interface IResourcesTimestampProvider extends IResourceProvider {

	/**
	 * Returns the current timestamp of the resource storage.
	 * @return timestamp of the resource storage
	 */
	Date getCurrentResourceStoreTimestamp();
}
