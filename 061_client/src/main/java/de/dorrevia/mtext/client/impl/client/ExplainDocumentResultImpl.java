/*
 * Holds a document and the outcome of its explanation, both given once at construction and
 * returned unchanged by the two getters; neither value is checked for null.
 */
package de.dorrevia.mtext.client.impl.client;

import de.dorrevia.mtext.api.TextDocument;
import de.dorrevia.mtext.api.client.ExplainDocumentResult;
import de.dorrevia.mtext.api.client.ExplainResult;

/**
 * The explained document and how the explanation ended.
 */
class ExplainDocumentResultImpl implements ExplainDocumentResult
{
	private final TextDocument mDocument;
	private final ExplainResult mResult;

	/**
	 * Package-private, so only code in this package can build a result.
	 */
	ExplainDocumentResultImpl( TextDocument document, ExplainResult result )
	{
		mDocument = document;
		mResult = result;
	}

	public TextDocument getTextDocument()
	{
		return mDocument;
	}

	public ExplainResult getExplainResult()
	{
		return mResult;
	}
}
