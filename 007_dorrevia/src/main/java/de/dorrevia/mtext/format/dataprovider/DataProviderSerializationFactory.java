/*
 * Declares a two-way contract: write a data provider to content data, and rebuild a provider of a
 * requested class from a reader using a resource provider.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.docstore.content.ContentDataReader;
import de.dorrevia.mtext.docstore.content.ContentDataWriter;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;

import java.io.IOException;

public interface DataProviderSerializationFactory {
	public void serialize(DataProvider node, ContentDataWriter writer) throws IOException;
	/**
	 * The type argument tells the factory which provider class to rebuild, and read failures
	 * surface as IOException.
	 */
	public DataProvider deserialize(Class<? extends DataProvider> type, ContentDataReader reader,
			IResourceProvider resourceProvider) throws IOException;
}
