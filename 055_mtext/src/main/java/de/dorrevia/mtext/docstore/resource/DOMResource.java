/*
 * Wraps a parsed XML DOM document as a resource. Once makeThreadSafe has been called, each thread
 * reads its own deep copy. Until then, getDocument returns the one shared document. Afterwards
 * copies are kept in a per-thread cache that holds threads weakly and can be capped in size by a
 * system property. Source and stream access both go through getDocument, so they follow the same
 * per-thread rule.
 */
package de.dorrevia.mtext.docstore.resource;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IDOMResource;
import de.dorrevia.mtext.resource.IReferencableResource;
import de.dorrevia.mtext.resource.ResourceReferencedBy;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;

public class DOMResource
	extends Resource
	implements IDOMResource, IReferencableResource
{
	private final Document mDocument;
	private final ResourceType mResourceType;
	/**
	 * Null until makeThreadSafe runs, and its null state is what switches getDocument between
	 * shared and per-thread mode.
	 */
	private Cache<Thread,Document> mThreadDocuments;
	private final ResourceReferencedBy mReferencedBy = new ResourceReferencedBy();

	/**
	 * -2 marks "not yet read from the system property"; -1 means no size limit.
	 */
	private static int mMaxThreadDocumentsSize = -2;
	
	private static int getProp(String key, int defaultValue) {
		String text = System.getProperty(key);
		if (text != null) {
			try {
				return Integer.parseInt(text);
			} catch(NumberFormatException e) {
				return defaultValue;
			}
		} else
			return defaultValue;
	}

	/**
	 * Reads the property once. A missing or non-numeric value gives 12, and so does any value
	 * below -1. For example "-7" gives 12, "-1" means no limit and "5" caps the cache at 5
	 * threads.
	 */
	private static int getMaxThreadDocumentsSize() {
		if (mMaxThreadDocumentsSize == -2) {
			int size = getProp("dorrevia.env.DOMResource.MaxThreadDocumentsSize", 12);
			if (size < -1)
				size = 12;

			mMaxThreadDocumentsSize = size;
		}
		return mMaxThreadDocumentsSize;
	}

	public DOMResource(ResourceType resourceType, DocumentName documentName, long documentId, long versionId, Date validSince, Document document, String contentHash) {
		super(documentName, documentId, versionId, validSince, contentHash);

		mDocument = document;
		mResourceType = resourceType;
	}

	@Override
	public void makeThreadSafe() {
		CacheBuilder<Object,Object> cacheBuilder = CacheBuilder.newBuilder();

		final int maxThreadDocumentsSize = getMaxThreadDocumentsSize();
		if (maxThreadDocumentsSize >= 0)
			cacheBuilder = cacheBuilder.maximumSize(maxThreadDocumentsSize);

		// Weak keys compare threads by identity and let an entry go once its thread is
		// garbage-collected.
		mThreadDocuments = cacheBuilder.weakKeys().build();
	}
	
	public Document getDocument() {
		if (mThreadDocuments == null)
			return mDocument;

		// If a thread's copy has been dropped because of the size limit, that thread gets a fresh
		// clone, and changes made to the earlier copy are not seen.
		Document doc = mThreadDocuments.getIfPresent(Thread.currentThread());
		if (doc == null) {
			// we have to synchronize access to mDocument!
			// FIXME: is mDocument.cloneNode() thread-safe w.r.t. mDocument changing or not?
			synchronized(mDocument) {
				doc = (Document)mDocument.cloneNode(true);
			}
			mThreadDocuments.put(Thread.currentThread(), doc);
		}

		return doc;
	}

	@Override
	public Source getSource() {
		return new DOMSource(getDocument());
	}

	@Override
	public InputStream getStream() throws IOException {
		return streamFromSource(getSource());
	}

	@Override
	public ResourceType getResourceType() {
		return mResourceType;
	}
	
	@Override
	public ResourceReferencedBy getReferencedBy() {
		return mReferencedBy;
	}
}
