/*
 * Compares a document with a reference document, writes difference information into the document
 * and returns it as new content. The inherited init must run first, because it stores the error
 * list, the resource provider and the user information provider that are read later as
 * mResourceProvider and mMUserInformationProvider. Failures of the diff operation go into the
 * error list and do not stop the call, so content is still returned. Only serialization failures
 * end the call with IOException.
 */
package de.dorrevia.mtext.tonic.server;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.domdiff.DOMDiffUtil;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.MultipleExceptions;
import de.dorrevia.mtext.tonic.user.UserInformationProvider;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class TonicDocumentDiff extends AbstractDocumentManipulationService
{
	public Content prepareDocumentDiff(Content documentContent, Content referenceContent,
			List<Exception> errors, IResourceProvider resourceProvider, 
			DocumentUserInformationProvider muserInformationProvider, Locale defaultLanguage)
			throws IOException
	{
		init(errors, resourceProvider, muserInformationProvider);
		
		Document document = retrieveDocument(documentContent);
		Document reference = retrieveDocument(referenceContent);
		
		try
		{
			DOMDiffUtil.addDiffInfo(document.getRoot(), reference.getRoot(), 
					defaultLanguage == null ? null : Language.fromString(defaultLanguage.toString()), 
							new UserInformationProvider(mMUserInformationProvider),
					new ResourceProviderResourceLoader(mResourceProvider));
		}
		catch (OperationFailedException e)
		{
			// When the failure wraps several exceptions, each reason is added separately, so
			// callers see every individual error.
			if (e.getCause() instanceof MultipleExceptions)
			{
				MultipleExceptions me = (MultipleExceptions)e.getCause();
				for (Exception ex : me.getReasons())
					errors.add(ex);
			}
			else
				errors.add(e);
		}
		
		try
		{
			return createContent(document, documentContent);
		}
		catch (SerializationException | XMLStreamException e)
		{
			throw new IOException(e);
		}
	}
}
