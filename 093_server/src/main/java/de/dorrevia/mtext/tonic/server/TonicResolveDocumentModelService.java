/*
 * Replaces the part references in a Tonic document with the parts they point to and returns the
 * result as new content. resolveDocumentModels runs the inherited init first, parses the content
 * and resolves all part references. It then serializes the document back against the original
 * content.
 */
package de.dorrevia.mtext.tonic.server;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.server.ExternalResolveDocumentModelService;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.element.PartResolveOperator;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

public class TonicResolveDocumentModelService extends AbstractDocumentManipulationService implements ExternalResolveDocumentModelService
{
	@Override
	public boolean accepts(Content content)
	{
		return content != null && content.hasTonicContent();
	}

	@Override
	public Content resolveDocumentModels(Content content, boolean recursive, 
			List<Exception> errors, IResourceProvider resourceProvider, 
			DocumentUserInformationProvider muserInformationProvider) throws IOException
	{
		init(errors, resourceProvider, muserInformationProvider);
		
		try
		{
			Document document = retrieveDocument(content);
			
			PartResolveOperator resolveOp = new PartResolveOperator();
			// The recursive flag is passed to the operator unchanged. The document object itself
			// is then serialized, so the resolution has to take effect on it.
			resolveOp.resolveAllPartsRef(document, recursive);
			
			return createContent(document, content);
		}
		catch (SerializationException | XMLStreamException | OperationFailedException e)
		{
			Debug.reportException("Unexpected serialization exception when resolving model." + e.getMessage(), e);
			throw new IOException("Unexpected serialization exception when resolving model." + e.getMessage(), e);
		}
	}

}
