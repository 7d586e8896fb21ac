/*
 * Passes the resource provider's timestamp to post-processing by storing it in the extension
 * context's user data under OMSPostProcessor.RESOURCE_TIMESTAMP.
 */
package de.dorrevia.mtext.tonic.server.oms;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.mtext.docstore.provider.DefaultResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.format.ContextProvider;
import de.dorrevia.mtext.tonic.oms.OMSPostProcessor;
import de.dorrevia.mtext.tonic.view.DocumentView;

public class ResourceTimestampContextProvider implements ContextProvider
{

	@Override
	public void provideContext(Document document, DocumentView documentView,
			IResourceProvider resourceProvider, PostProcessor postProcessor,
			ExtensionContext context) throws ContextProviderException
	{
		// Only a DefaultResourceProvider with a non-null timestamp adds the entry. For any other
		// provider, the user data is left untouched.
		if (resourceProvider instanceof DefaultResourceProvider
				&& ((DefaultResourceProvider)resourceProvider).getTimestamp() != null)
		{
			context.getUserData().put(OMSPostProcessor.RESOURCE_TIMESTAMP, 
					((DefaultResourceProvider)resourceProvider).getTimestamp());
		}
	}
}
