/*
 * Presents a stored document, held as a Content object with an encoding, as a typed resource.
 * Container types, and metadata containers that lack main content, are handed out as the
 * compressed data stream. All other types are handed out as the main content, decoded with the
 * stored encoding for getSource and as raw bytes for getStream. Named entries and the size
 * estimate come straight from the Content.
 */
package de.dorrevia.mtext.docstore.resource;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

public class DocumentResource extends Resource implements IDocumentResource, IContentDocumentResource, Cache.ISizedContent {
	private final ResourceType mResourceType;
	private final String mTitle;
	private final String mDescription;
	private final Content mContent;
	private final String mEncoding;

	public DocumentResource(
		ResourceType resourceType, DocumentName documentName, long documentId,
		String title, String description, Content content, String encoding,
		long versionId, Date validSince, String contentHash)
	{
		super(documentName, documentId, versionId, validSince, contentHash);

		mResourceType = resourceType;

		mTitle = title;
		// The description is normalised through ResourceInfo before it is stored.
		mDescription = ResourceInfo.resourceDescription(description);
		mContent = content;
		mEncoding = encoding;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getTitle() {
		return mTitle;
	}

	@Override
	public Reader getTextContent() {
		try {
			return CharsetHelper.newInputStreamReader(mContent.getMainContentStream(), mEncoding);

		} catch (UnsupportedEncodingException e) {
			Debug.reportException("Error getting text content of " + getName(), e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Size estimation of this resource in bytes.
	 */
	@Override
	public long getSize() {
		// Returns -1 when the Content cannot report its size.
		try {
			return mContent.size();

		} catch(UnsupportedOperationException e) {
			return -1L;
		}
	}

	@Override
	public Source getSource() {
		// Must stay in step with the same test in getStream, or the Source and the stream would
		// show different data for one resource.
		boolean binaryData = ResourceType.DOCUMENT_CONTAINER.equals(mResourceType) || ResourceType.TONIC_DOCUMENT_CONTAINER.equals(mResourceType)
			|| (ResourceType.METADATA_CONTAINER.equals(mResourceType) && !mContent.hasMainContent());
		if (binaryData) 
			return new StreamSource(mContent.getCompressedDataStream());
		else {
			// Text is decoded with mEncoding here, while getStream returns the same main content
			// undecoded.
			return new StreamSource(getTextContent());
		}
	}

	@Override
	public InputStream getStream() throws IOException {
		boolean binaryData = ResourceType.DOCUMENT_CONTAINER.equals(mResourceType) || ResourceType.TONIC_DOCUMENT_CONTAINER.equals(mResourceType)
			|| (ResourceType.METADATA_CONTAINER.equals(mResourceType) && !mContent.hasMainContent());
		if (binaryData) 
			return mContent.getCompressedDataStream();
		else
			return mContent.getMainContentStream();
	}

	public byte[] getEntry(String entryName) {
		return mContent.getEntry(entryName);
	}

	public Iterator<String> getEntryNames() {
		return mContent.getEntryNames();
	}

	public InputStream getEntryStream(String entryName) {
		return mContent.getEntryStream(entryName);
	}

	@Override
	public Content getContent() {
		return mContent;
	}

	@Override
	public ResourceType getResourceType() {
		return mResourceType;
	}

	public String getEncoding() {
		return mEncoding;
	}
}
