/*
 * Immutable holder for an attachment's embedded object path, page count and size; all three are
 * set once in the constructor and are only read back.
 */
package de.dorrevia.mtext.tonic.data;

public class AttachmentInfoResult {
    private final String mEmbeddedObjectPath;

    private final int mPageCount;

    private final int mSize;

    public AttachmentInfoResult(String embeddedObjectPath, int pageCount, int size) {
        mEmbeddedObjectPath = embeddedObjectPath;
        mPageCount = pageCount;
        mSize = size;
    }

    public String getEmbeddedObjectPath() {
        return mEmbeddedObjectPath;
    }

    public int getPageCount() {
        return mPageCount;
    }

    public int getSize() {
        return mSize;
    }

}
