/*
 * Wraps a parsed DOM Document as a resource of a given type. Until makeThreadSafe is called, every
 * caller shares the one Document. After that, each thread gets its own deep clone, kept in a
 * size-bounded cache keyed weakly by Thread, and getSource and getStream build on that per-thread
 * copy.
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

public class DOMResource extends Resource implements IDOMResource, IReferencableResource {
    private final Document mDocument;
    private final ResourceType mResourceType;
    /**
     * Stays null until makeThreadSafe runs; once it is set, getDocument switches to per-thread
     * copies.
     */
    private Cache<Thread, Document> mThreadDocuments;
    private final ResourceReferencedBy mReferencedBy = new ResourceReferencedBy();
    
    /**
     * -2 marks a value not read yet, and -1 means no size limit; the value is read lazily from a
     * system property and kept in this static field.
     */
    private static int mMaxThreadDocumentsSize = -2;

    private static int getProp(String name, int def) {
        String prop;
        prop = System.getProperty(name);
        if (prop != null) {
            try {
                def = Integer.parseInt(prop);
            } catch (NumberFormatException e) {
                // keep the default
            }
        }
        return def;
    }
    
    private static int getMaxThreadDocumentsSize() {
        if (mMaxThreadDocumentsSize == -2) {
            int prop = getProp("dorrevia.env.DOMResource.MaxThreadDocumentsSize", 12);
            // Values below -1 fall back to 12. For example, -7 gives 12, -1 stays unbounded, and 5
            // caps the cache at five threads; unparsable text also gives 12.
            if (prop < -1) {
                prop = 12;
            }
            mMaxThreadDocumentsSize = prop;            
        }
        return mMaxThreadDocumentsSize;
    }
    
    public DOMResource(ResourceType resourceType, DocumentName name, long documentId, long version, Date validSince, Document document, String contentHash) {
        super(name, documentId, version, validSince, contentHash);
        this.mDocument = document;
        this.mResourceType = resourceType;
    }

    @Override
    public void makeThreadSafe() {
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
        int maxSize = getMaxThreadDocumentsSize();
        if (maxSize >= 0) {
            builder = builder.maximumSize(maxSize);
        }
        // With weak keys, the copy for a thread that has been garbage collected drops out of the
        // cache; Guava compares weak keys by identity.
        mThreadDocuments = builder.weakKeys().build();
    }

    @Override
    public Document getDocument() {
        if (mThreadDocuments == null) {
            return mDocument;
        }
        Document document = mThreadDocuments.getIfPresent(Thread.currentThread());
        if (document == null) {
            // Cloning reads the shared original, so clones are serialized on it, while the put
            // happens outside the lock. A thread whose copy was evicted by the size limit gets a
            // fresh clone, without any edits it made to the old one.
            synchronized (mDocument) {
                document = (Document) mDocument.cloneNode(true);
            }
            mThreadDocuments.put(Thread.currentThread(), document);
        }
        return document;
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
        return this.mResourceType;
    }

    @Override
    public ResourceReferencedBy getReferencedBy() {
        return this.mReferencedBy;
    }
}
