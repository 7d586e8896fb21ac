package de.dorrevia.mtext.docstore.resource;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.resource.IDocumentResource;

/**
 * Document resource that also exposes its stored Content.
 */
public interface IContentDocumentResource extends IDocumentResource
{
    Content getContent();
}
