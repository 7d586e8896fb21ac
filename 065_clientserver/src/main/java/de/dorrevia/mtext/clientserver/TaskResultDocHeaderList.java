/*
 * Carries the result of a document list task: an untyped list of document header objects plus an
 * optional list of fetched resources, each holding a name, document id, version, content hash and
 * content bytes. writeToStreamParser and readFromStreamParser handle the fields common to all task
 * results through the superclass, then hand the rest to a ParsingCompressor built around this
 * object. writeContentToStream and readContentFromStream define the body layout: the header list,
 * then a resource count, then each resource in order. Fetched resources are added from IResource
 * objects, and each resource's stream is read fully into memory.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Used for the document list tasks. Contains a list of document headers.
 * 
 */
public class TaskResultDocHeaderList extends TaskResult implements
    Compressable
{   
    // Object used to compress (not serializable):
    transient ParsingCompressor mParsingCompressor = null;
    // Information about the document/folders hierarchy.
    protected ArrayList mHeaders = new ArrayList();

    /**
     * Null until addFetchedResource runs, or until a read finds a positive count; a null list and
     * an empty one are both written as a count of zero.
     */
    private List<FetchedResource> mFetchedResources;

    public TaskResultDocHeaderList(String ident)
    {
        super(ident);
        
        // Created once per instance; both stream parser methods pass the body to it, so it must
        // exist before either is called.
        mParsingCompressor = new ParsingCompressor(this);
    }
    
    public int getCount()
    {
        return mHeaders.size();
    }
    
    public TaskResultDocHeader getHeader(int index)
    {
        // Casts the stored entry, so an entry of another type raises ClassCastException; an index
        // outside 0 to getCount()-1 raises IndexOutOfBoundsException.
        return (TaskResultDocHeader) mHeaders.get(index);
    }
    
    public TaskResultSimpleDocHeader getSimpleHeader(int index)
    {
        return (TaskResultSimpleDocHeader) mHeaders.get(index);
    }
    
    public void addHeader(TaskResultSimpleDocHeader value)
    {
        mHeaders.add(value);
    }

    public void writeContentToStream(OutputStream out, Object callerData)
        throws StreamParserException
    {
        // Write header list and fetched resources to stream.
        StreamParser tmpParser = new StreamParser(out);
        try {
            // The layout must match readContentFromStream step for step: the header list first,
            // then the resource count, then each resource.
            tmpParser.writeArrayListData(mHeaders);

            if (mFetchedResources != null) {
                tmpParser.writeIntData(mFetchedResources.size());
                for (FetchedResource r : mFetchedResources) {
                    r.writeToStreamParser(tmpParser);
                }
            } else {
                // With no list, a zero count still has to be written so the reader knows that no
                // resources follow.
                tmpParser.writeIntData(0);
            }
        } catch (StreamParserException ex) {
            // The failure is logged and then rethrown unchanged, so callers still see the
            // StreamParserException.
            Debug.reportException("Error getting uncompressed content.", ex, 2);
            throw ex;
        }
    }

    public void addFetchedResource(IResource resource) throws IOException {
        if (mFetchedResources == null) {
            mFetchedResources = new ArrayList<TaskResultDocHeaderList.FetchedResource>();
        }
        DocumentName name = resource.getName();
        // The metadata is read before the stream is opened; if any of these calls throws, nothing
        // is added, though the list may already have been created.
        String contentHash = resource.getContentHash(true);
        long id = resource.getDocumentId();
        long version = resource.getVersionNumber();
        InputStream stream = resource.getStream();
        try {
            // available() is used only as the initial buffer size.
            ByteArrayInputOutputStream out = new ByteArrayInputOutputStream(stream.available());
            out.readFrom(stream);
            mFetchedResources.add(new FetchedResource(name, id, version, contentHash, out.toByteArray()));
        } finally {
            // Closing in finally releases the resource stream even when reading or adding fails.
            stream.close();
        }
    }

    public Iterable<FetchedResource> getFetchedResources() {
        if (mFetchedResources == null) {
            // Returning an empty list instead of null lets callers loop without a null check.
            return Collections.emptyList();
        } else {
            return mFetchedResources;
        }
    }

    public void clearFetchedResources() {
        mFetchedResources = null;
    }

    public void readContentFromStream(InputStream stream, Object callerData)
        throws StreamParserException
    {
        // Read document/folder list from stream.
        StreamParser tmpParser = new StreamParser(stream);
        try {
            mHeaders = tmpParser.readArrayListData();
            int fetchedCount = tmpParser.readIntData();
            // With a count of zero or less no list is created, and any list already held stays as
            // it was.
            if (fetchedCount > 0) {
                mFetchedResources = new ArrayList<TaskResultDocHeaderList.FetchedResource>();
                for (int i = 0; i < fetchedCount; ++i) {
                    mFetchedResources.add(FetchedResource.readFromStreamParser(tmpParser));
                }
            }
        } catch (StreamParserException ex) {
            Debug.reportException("Error getting uncompressed content.", ex, 2);
            throw ex;
        }
    }
    
    public void readFromStreamParser(StreamParser parser)
        throws StreamParserException
    {
        // Read task result information common to all task results:
        super.readFromStreamParser(parser);

        // Must come after super.readFromStreamParser, matching the order in writeToStreamParser,
        // so the common fields are consumed before the body.
        mParsingCompressor.readFromStreamParser(parser, null);
    }
    
    public void writeToStreamParser(StreamParser parser)
        throws StreamParserException
    {
        // Write task result information common to all task results:
        super.writeToStreamParser(parser);

        mParsingCompressor.writeToStreamParser(parser, null);
    }
    
    public int getStreamParseableId()
    {
        return 3005;
    }

    /**
     * Holder for one fetched resource whose fields are final; the content array is stored and
     * returned as the same reference, not copied.
     */
    public static class FetchedResource {

        private final DocumentName mName;
        private final long mDocumentId;
        private final long mVersionId;
        private final String mContentHash;
        private final byte[] mContent;

        public FetchedResource(DocumentName name, long documentId, long versionId, String contentHash, byte[] content) {
            mName = name;
            mDocumentId = documentId;
            mVersionId = versionId;
            mContentHash = contentHash;
            mContent = content;
        }

        public static FetchedResource readFromStreamParser(StreamParser parser) throws StreamParserException {
            // The field order (name, id, version, hash, content) must match writeToStreamParser;
            // the name travels as its full-name string and is rebuilt with a new DocumentName.
            String name = parser.readStringData();
            long id = parser.readLongData();
            long versionId = parser.readLongData();
            String contentHash = parser.readStringData();
            byte[] content = parser.readBytesData();
            return new FetchedResource(new DocumentName(name), id, versionId, contentHash, content);
        }

        public void writeToStreamParser(StreamParser parser) throws StreamParserException {
            parser.writeStringData(mName.getFullName());
            parser.writeLongData(mDocumentId);
            parser.writeLongData(mVersionId);
            parser.writeStringData(mContentHash);
            parser.writeBytesData(mContent);
        }

        public DocumentName getName() {
            return mName;
        }

        public long getDocumentId() {
            return mDocumentId;
        }

        public long getVersionId() {
            return mVersionId;
        }

        public String getContentHash() {
            return mContentHash;
        }

        public byte[] getContent() {
            return mContent;
        }
    }
}
