/*
 * Builds a parameter definition from a project's "project.metadata" document, which it reads
 * through a resource provider. It loads the metadata node, then converts it with a
 * DataModelConverter. During the conversion, a resource loader for the same provider is pushed as
 * the current ResourceLoaderContext and popped afterwards.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.io.IOException;

public class ResourceProviderMetadataDefinitionProvider implements MetadataDefinitionProvider
{
	private final IResourceProvider mResourceProvider;

	private final boolean mDocumentMetadataOnly;

	public ResourceProviderMetadataDefinitionProvider(IResourceProvider resourceProvider, boolean documentMetadataOnly)
	{
		mResourceProvider = resourceProvider;
		mDocumentMetadataOnly = documentMetadataOnly;
	}

	public ResourceProviderMetadataDefinitionProvider(IResourceProvider resourceProvider)
	{
		// Defaults to reading document metadata only.
		this(resourceProvider, true);
	}

	@Override
	public ParamDef provideDef(FolderName baseProject)
	{
		try
		{
			MetadataNodeInstance metadata = ResourceMetadataProvider.loadResourceMetadata(
					new DocumentName(baseProject, "project.metadata"),
					ResourceType.TONIC_TEMPLATE, mResourceProvider, mDocumentMetadataOnly, false, false, true, true);
			DataModelConverter converter = new DataModelConverter();
			// Pushed only for the conversion, so resource loading looked up from this context
			// during conversion uses the same provider; the pop in finally keeps the registry
			// stack balanced even when conversion throws.
			ContextRegistry.getInstance().push(ResourceLoaderContext.class,
					new ResourceProviderResourceLoader(mResourceProvider));
			try
			{
				return converter.convertToParamDef(metadata.getNode());
			}
			finally
			{
				ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
			}
		}
		catch (ProviderException | IOException e)
		{
			// Provider or I/O failures while loading return null rather than an exception, so
			// callers must handle a missing definition.
			return null;
		}
	}
}
