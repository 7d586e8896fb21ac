/*
 * Carries one resource's content bytes together with its resource id, its version number and an
 * int type code.
 */
package de.dorrevia.mtext.contenthubsupport.serverview;

public class ContentHubResourceBlob {
    /**
     * These fields have package access, so code in the same package can read and write them
     * without the accessors.
     */
    long mResourceId;
    long mResourceVersion;
    int mType;
    byte[] mResourceContent;

    public ContentHubResourceBlob() {
    }

    public ContentHubResourceBlob(long resourceId, long resourceVersion, int type, byte[] resourceContent) {
        mResourceId = resourceId;
        mResourceVersion = resourceVersion;
        mType = type;
        // The array is stored as passed, and getResourceContent returns that same array, so a
        // change to it shows through both.
        mResourceContent = resourceContent;
    }

    public long getResourceId() {
        return mResourceId;
    }

    public long getResourceVersion() {
        return mResourceVersion;
    }

    public int getType() {
        return mType;
    }

    public byte[] getResourceContent() {
        return mResourceContent;
    }

    public void setResourceId(long resourceId) {
        mResourceId = resourceId;
    }

    public void setResourceVersion(long resourceVersion) {
        mResourceVersion = resourceVersion;
    }

    public void setType(int type) {
        mType = type;
    }

    public void setResourceContent(byte[] resourceContent) {
        mResourceContent = resourceContent;
    }
}
