/*
 * Offers the document diff only when both the document and the reference are present and carry
 * Tonic content. The diff itself is inherited.
 */
package de.dorrevia.mtext.tonic.server;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.server.ExternalDocumentDiffService;

public class TonicDocumentDiffService extends TonicDocumentDiff implements ExternalDocumentDiffService
{
	@Override
	public boolean accepts(Content document, Content reference)
	{
		return document != null && document.hasTonicContent() &&
				reference != null && reference.hasTonicContent();
	}
}
