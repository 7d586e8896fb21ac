/*
 * Models a stored resource: its identity, metadata, content hash and state, plus links to a
 * pristine resource it overlays, a list of its versions and a parent record. Instances are built
 * empty and filled by setters, built in one call through the full constructor, or copied from
 * another resource. The copy constructor follows the pristine link and the version list
 * recursively, so a copy owns its own pristine and version objects. State and parent are shared
 * with the source.
 */
package de.dorrevia.mtext.contenthubsupport.serverview;

import de.dorrevia.mtext.contenthubsupport.gwtcompatible.State;

import java.util.ArrayList;
import java.util.List;

public class ContentHubResource {
    private long mId;
    private boolean mOverlaid;
    /**
     * Flags whether this object is itself a version entry; it is separate from the mVersions list
     * and the numeric mActiveVersion.
     */
    private boolean mVersion;
    private String mPath;
    private String mName;
    private String mTitle;
    private String mDescription;
    private String mCreatedBy;
    private long mCreatedOn;
    private String mModifiedBy;
    private long mModifiedOn;
    private String mContentHash;
    /**
     * Number of the active version, changed through setActiveVersion; nothing in this class ties
     * it to the contents of mVersions.
     */
    private long mActiveVersion;
    private State mState;
    private ContentHubResource mPristine;
    private List<ContentHubResource> mVersions;
    private ContentHubResourceParent mResourceParent;

    public ContentHubResource() {
    }

    public ContentHubResource(long id, boolean overlaid, boolean version, String path, String name, String title, String description,
                              String createdBy, long createdOn, String modifiedBy, long modifiedOn, String contentHash, long activeVersion,
                              State state, ContentHubResource pristine, List<ContentHubResource> versions, ContentHubResourceParent resourceParent) {
        mId = id;
        mOverlaid = overlaid;
        mVersion = version;
        mPath = path;
        mName = name;
        mTitle = title;
        // Only this constructor turns a null description into an empty string. setDescription and
        // the copy constructor keep a null as given, so getDescription can still return null.
        mDescription = description != null ? description : "";
        mCreatedBy = createdBy;
        mCreatedOn = createdOn;
        mModifiedBy = modifiedBy;
        mModifiedOn = modifiedOn;
        mContentHash = contentHash;
        mActiveVersion = activeVersion;
        mState = state;
        mPristine = pristine;
        mVersions = versions;
        mResourceParent = resourceParent;
    }

    /**
     * Pristine and versions are copied through this same constructor, so a pristine that has its
     * own pristine and versions is copied all the way down. The recursion relies on these links
     * forming no cycle.
     */
    public ContentHubResource(ContentHubResource other) {
        mId = other.getId();
        mOverlaid = other.isOverlaid();
        mVersion = other.isVersion();
        mPath = other.getPath();
        mName = other.getName();
        mTitle = other.getTitle();
        mDescription = other.getDescription();
        mCreatedBy = other.getCreatedBy();
        mCreatedOn = other.getCreatedOn();
        mModifiedBy = other.getModifiedBy();
        mModifiedOn = other.getModifiedOn();
        mContentHash = other.getContentHash();
        mActiveVersion = other.getActiveVersion();
        // State and resource parent are copied as references, so the copy and its source share
        // those objects.
        mState = other.getState();
        if (other.getPristine() != null) {
            mPristine = new ContentHubResource(other.getPristine());
        } else {
            mPristine = null;
        }
        // The copy always gets a fresh list: a source whose versions are null gives an empty list,
        // and a source with two versions gives a new list of two new copies.
        mVersions = new ArrayList<>();
        if (other.getVersions() != null) {
            for (ContentHubResource version : other.getVersions()) {
                mVersions.add(new ContentHubResource(version));
            }
        }
        mResourceParent = other.getResourceParent();
    }

    public ContentHubResourceParent getResourceParent() {
        return mResourceParent;
    }

    public void setResourceParent(ContentHubResourceParent resourceParent) {
        mResourceParent = resourceParent;
    }

    public void setId(long id) {
        mId = id;
    }

    public boolean isVersion() {
        return mVersion;
    }

    public void setVersion(boolean version) {
        mVersion = version;
    }

    public void setOverlaid(boolean overlaid) {
        mOverlaid = overlaid;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }

    public void setCreatedOn(long createdOn) {
        mCreatedOn = createdOn;
    }

    public void setModifiedBy(String modifiedBy) {
        mModifiedBy = modifiedBy;
    }

    public void setModifiedOn(long modifiedOn) {
        mModifiedOn = modifiedOn;
    }

    public void setContentHash(String contentHash) {
        mContentHash = contentHash;
    }

    public void setActiveVersion(long activeVersion) {
        mActiveVersion = activeVersion;
    }

    public void setState(State state) {
        mState = state;
    }

    /**
     * Stores the given object directly; unlike the copy constructor, it makes no copy.
     */
    public void setPristine(ContentHubResource pristine) {
        mPristine = pristine;
    }

    public List<ContentHubResource> getVersions() {
        return mVersions;
    }

    public void setVersions(List<ContentHubResource> versions) {
        mVersions = versions;
    }

    public boolean isOverlaid() {
        return mOverlaid;
    }

    public long getId() {
        return mId;
    }

    public String getPath() {
        return mPath;
    }

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getCreatedBy() {
        return mCreatedBy;
    }

    public long getCreatedOn() {
        return mCreatedOn;
    }

    public String getModifiedBy() {
        return mModifiedBy;
    }

    public long getModifiedOn() {
        return mModifiedOn;
    }

    public String getContentHash() {
        return mContentHash;
    }

    /**
     * Pointer to the pristine version, if this resource is an overlay resource.
     */
    public ContentHubResource getPristine() {
        return mPristine;
    }

    public long getActiveVersion() {
        return mActiveVersion;
    }

    public State getState() {
        return mState;
    }
}
