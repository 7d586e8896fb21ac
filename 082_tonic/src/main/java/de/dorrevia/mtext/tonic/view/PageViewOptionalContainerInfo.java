package de.dorrevia.mtext.tonic.view;

/**
 * Tells that a region of a page may take an optional container, and whether one was inserted
 * there. Stored in the page view's {@code OPTIONAL_CONTAINER_REGIONS} property; two infos are
 * equal when name and inserted state are equal.
 */
public class PageViewOptionalContainerInfo {

    private final String mName;
    private boolean mInserted;

    public PageViewOptionalContainerInfo(String name) {
        mName = name;
    }

    /** The name of the region. */
    public String getName() {
        return mName;
    }

    public boolean isInserted() {
        return mInserted;
    }

    public void setInserted(boolean inserted) {
        mInserted = inserted;
    }

    @Override
    public int hashCode() {
        return 31 * (mName == null ? 0 : mName.hashCode()) + (mInserted ? 1 : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PageViewOptionalContainerInfo)) {
            return false;
        }
        PageViewOptionalContainerInfo other = (PageViewOptionalContainerInfo) obj;
        return mInserted == other.mInserted && (mName == null ? other.mName == null : mName.equals(other.mName));
    }
}
