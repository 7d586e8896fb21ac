/*
 * Declares a context held in the ContextRegistry that builds value-change operations for metadata,
 * either from the metadata alone or with explicit old and new values; get() fetches the registered
 * implementation from the registry singleton.
 */
package de.dorrevia.mtext.tonic.dom.operation;

import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public interface MetadataProviderContext extends Context {

	DataNodeValueChangeOperation provideMetadataValueOperation(Metadata metadata);

	DataNodeValueChangeOperation provideMetadataValueOperation(Metadata metadata, Object oldValue, Object newValue);

	/**
	 * Returns the object the registry holds under this interface.
	 */
	public static MetadataProviderContext get() {
		return ContextRegistry.getInstance().get(MetadataProviderContext.class);
	}

}
