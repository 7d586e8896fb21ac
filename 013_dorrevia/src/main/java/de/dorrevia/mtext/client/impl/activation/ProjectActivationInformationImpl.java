/*
 * Wraps one project activation package record as a read-only view. It holds the ids, dates,
 * creator, type, folder and project name given at construction, and maps the stored version number
 * to a package state. Package group information and the parsed content structure are fetched from
 * the activation server object on first request and then cached in mutable fields. The raw content
 * stream is fetched again on every call. refreshPackageInformation clears only the cached group
 * information, so the content structure stays cached for the life of the object.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.activation.ActivationPackageType;
import de.dorrevia.mtext.clientserver.ResultPackageInfo;
import de.dorrevia.mtext.clientserver.updates.UpdatePackageContent;
import de.dorrevia.mtext.internalapi.activation.ActivationPackageInformation;
import de.dorrevia.mtext.internalapi.activation.PackageState;
import de.dorrevia.mtext.internalapi.activation.ProjectActivationInformation;
import de.dorrevia.mtext.internalapi.activation.ReadPackageContentException;
import de.dorrevia.mtext.internalapi.activation.UpdatePackageContentStructure;

import java.io.InputStream;
import java.util.Date;

class ProjectActivationInformationImpl implements ProjectActivationInformation {

    private final MTextActivationServerImpl mMText;

    private final long mPackageId;

    private final long mGroupId;

    private final long mVersion;

    private final Date mActivationDate;

    private final Date mCreationDate;

    private final String mCreatorGuid;

    private final ActivationPackageType mPackageType;

    private final long mFolderId;

    private ActivationPackageInformation mPackageGroup;

    private UpdatePackageContent mPackageContent;

    private UpdatePackageContentStructureImpl mPackageContentStructure;

    private final String mProjectName;

    /**
     * Negative sentinel values stored in place of a real version number; getState turns each one
     * into a package state.
     */
    private static final long VERSION_NUMBER_UNKNOWN = -1;

    private static final long VERSION_NUMBER_INPROGRESS = -2;

    private static final long VERSION_NUMBER_INSTALLED = -3;

    private static final long VERSION_NUMBER_INVALID = -4;

    private static final long VERSION_NUMBER_UNDONE = -5;

    ProjectActivationInformationImpl(MTextActivationServerImpl mtext, long packageId,
            long groupId, long version, Date activationDate, Date creationDate,
            String creatorGuid, ActivationPackageType packageType, long folderId,
            String projectName) {
        mMText = mtext;
        mPackageId = packageId;
        mGroupId = groupId;
        mVersion = version;
        mActivationDate = activationDate;
        mCreationDate = creationDate;
        mCreatorGuid = creatorGuid;
        mPackageType = packageType;
        mFolderId = folderId;
        mProjectName = projectName;
    }

    /**
     * Takes every value from the result record, except that the stored package type goes through
     * packageTypeFromDatabaseValue to become the API enum.
     */
    public ProjectActivationInformationImpl(MTextActivationServerImpl mtext, ResultPackageInfo data) {
        this(mtext, data.getPackageId(), data.getGroupId(), data.getVersion(), data.getActivationDate(),
                data.getCreationDate(), data.getCreatorGuid(), MTextActivationServerImpl.packageTypeFromDatabaseValue(data
                        .getPackageType()), data.getFolderId(), data.getProjectName());
    }

    public long getProjectPackageId() {
        return mPackageId;
    }

    /**
     * Returns the group id, not the package id, which getProjectPackageId exposes; the group id is
     * also the key used to load the package group information.
     */
    public long getPackageId() {
        return mGroupId;
    }

    /**
     * A positive version is a real activation version, and non-positive values are status codes.
     * For example, -2 and -3 both give ACTIVATION_IN_PROGRESS and -4 gives ERROR, while 0 or
     * anything below -5 falls through to ACTIVATED.
     */
    public PackageState getState() {
        if (mVersion > 0) {
            return PackageState.ACTIVATED;
        }

        if (mVersion == VERSION_NUMBER_UNKNOWN) {
            return PackageState.PREPARED;
        }

        if (mVersion == VERSION_NUMBER_INPROGRESS || mVersion == VERSION_NUMBER_INSTALLED) {
            return PackageState.ACTIVATION_IN_PROGRESS;
        }

        if (mVersion == VERSION_NUMBER_INVALID) {
            return PackageState.ERROR;
        }

        if (mVersion == VERSION_NUMBER_UNDONE) {
            return PackageState.UNDONE;
        }

        return PackageState.ACTIVATED;
    }

    public Date getActivationDate() {
        return mActivationDate;
    }

    /**
     * The creation date is reported as the scheduled date, in the same way that getSchedulerGuid
     * returns the creator guid.
     */
    public Date getScheduledDate() {
        return mCreationDate;
    }

    public String getSchedulerGuid() {
        return mCreatorGuid;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public ActivationPackageType getPackageType() {
        return mPackageType;
    }

    /**
     * Asks the server only while the cache is empty; if the server returns null the cache stays
     * empty, so the next call asks again.
     */
    private void loadPackageInformation() {
        if (mPackageGroup == null) {
            mPackageGroup = mMText.retrievePackageGroupInfo(getPackageId());
        }
    }

    public ActivationPackageInformation getPackageInformation() {
        loadPackageInformation();

        return mPackageGroup;
    }

    public void refreshPackageInformation() {
        // Force re-loading
        mPackageGroup = null;
    }

    /**
     * The check is on the structure field, so the XML and its parsed structure are cached
     * together. If retrieval throws, neither field is assigned, and a later call retries.
     */
    private void loadPackageContentStructure() throws ReadPackageContentException {
        if (mPackageContentStructure == null) {
            mPackageContent = mMText.retrievePackageContentXml(mPackageId);
            mPackageContentStructure = new UpdatePackageContentStructureImpl(mPackageContent);
        }
    }

    public UpdatePackageContentStructure getUpdatePackageContentStructure()
            throws ReadPackageContentException {
        loadPackageContentStructure();

        return mPackageContentStructure;
    }

    public String getProjectName() {
        return mProjectName;
    }

    /**
     * Not cached: each call requests a fresh stream from the server for the project package id.
     */
    public InputStream getContents() {
        return mMText.retrievePackageContentData(mPackageId);
    }

}
