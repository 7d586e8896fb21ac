/*
 * Stand-in: the document server's service interface that this part implements. The document
 * server is not in the code base; this interface holds just what the implementations here offer,
 * so that they compile and can be called as the server would call them.
 */
package de.dorrevia.mtext.server;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;

import java.io.IOException;
import java.util.List;

/**
 * Resolves the models (part references) of a document's content.
 */
public interface ExternalResolveDocumentModelService
{
	boolean accepts(Content content);

	Content resolveDocumentModels(Content content, boolean recursive, List<Exception> errors,
			IResourceProvider resourceProvider, DocumentUserInformationProvider muserInformationProvider)
			throws IOException;
}
