/*
 * Stand-in: the document server's service interface that this part implements. The document
 * server is not in the code base; this interface holds just what the implementations here offer,
 * so that they compile and can be called as the server would call them.
 */
package de.dorrevia.mtext.server;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Prepares a document for showing its differences to a reference version.
 */
public interface ExternalDocumentDiffService
{
	boolean accepts(Content document, Content reference);

	Content prepareDocumentDiff(Content documentContent, Content referenceContent, List<Exception> errors,
			IResourceProvider resourceProvider, DocumentUserInformationProvider muserInformationProvider,
			Locale defaultLanguage) throws IOException;
}
