/*
 * Extends the document data binding with per-path provider type lookup, resolution of unknown
 * types against a document resource, and checks for optional data sources.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.resource.IDocumentResource;

import java.io.IOException;

public interface TypedDocumentDataBinding extends DocumentDataBinding
{
	public DataProviderType[] getDataProviderTypes(String path);
	
	public boolean resolveUnknownTypesAndInstances(IDocumentResource resource) throws IOException;
	
	public boolean isOptionalDataSource(String dataSourceLabel);
}
